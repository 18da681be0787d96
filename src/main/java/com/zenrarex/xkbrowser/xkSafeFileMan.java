/*
 * Stores and loads thumbnail images as PNG files in three folders: tab snapshots, history icons
 * and bookmark thumbnails. CreateFolder and GetPath put these folders under
 * android/data/<package>/ on external storage, or under the app's internal files directory once
 * the shared externalStorageAvailable flag has been cleared. The public methods call CreateFolder
 * before GetPath. Files are named "Tab" plus an index, "His" plus a history id, or a bookmark
 * name, and GetLoadImage uses those prefixes to pick a folder. Bookmark thumbnails are saved in
 * two calls: ReadyBookMarkItem captures the image, then SetBookMarkItem writes it out.
 */
package com.zenrarex.xkbrowser;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;

import com.zenrarex.xkguard.R;
import com.zenrarex.xkguard.xkDBMan;
import com.zenrarex.xkguard.xkMan;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class xkSafeFileMan {
	private static String tabListFolder = "TabList";
	private static String historyFolder = "History";
	private static String bookMarkFolder = "BookMark";
	/**
	 * Starts true and is set false only when CreateFolder fails to create .nomedia in a newly made
	 * external folder. Nothing resets it, so every later path is internal for the rest of the
	 * process.
	 */
	private static boolean externalStorageAvailable = true;

	/**
	 * Holds the capture from ReadyBookMarkItem until SetBookMarkItem writes it. It is recycled and
	 * nulled after a successful write, or when a newer capture replaces it.
	 */
	private static Bitmap bookMarkThumbnail;

	public static void CreateFolder(String folderName) {
		if (externalStorageAvailable == false) {
			createInternalFolder(folderName);
			return;
		}
		String packageName = xkMan.GetContext().getPackageName();
		String root = Environment.getExternalStorageDirectory()
				.getAbsolutePath();
		String path = root + "/android/data/" + packageName + "/" + folderName
				+ "/";
		File mkFolder = new File(path);
		// An existing folder only gets its .nomedia marker re-created, and createNewFile leaves a
		// marker that is already there untouched.
		if (mkFolder.isDirectory()) {
			String nomediaPath = path + "/.nomedia";
			File nomedia = new File(nomediaPath);
			try {
				nomedia.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return;
		} else {
			String appFolderPath = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/android/data/" + packageName;
			File appFolder = new File(appFolderPath);
			// The package folder is made first because mkdir creates a single level, so the
			// folderName mkdir would fail if android/data/<package> were missing.
			appFolder.mkdir();

			String folderPath = Environment.getExternalStorageDirectory()
					.getAbsolutePath()
					+ "/android/data/" + packageName + "/" + folderName;
			File folder = new File(folderPath);
			folder.mkdir();
			String nomediaPath = folderPath + "/.nomedia";
			File nomedia = new File(nomediaPath);
			try {
				nomedia.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				// A failed marker creation is taken to mean external storage is unusable. The
				// folder is made internally instead, and the flag switch sends all later calls
				// straight to createInternalFolder.
				createInternalFolder(folderName);
				externalStorageAvailable = false;
			}
		}
	}

	/**
	 * Follows the same two branches as CreateFolder but under getFilesDir. I/O errors here are
	 * only printed, and no fallback is tried.
	 */
	private static void createInternalFolder(String folderName) {
		String path = xkMan.GetContext().getFilesDir().getPath()+"/"+folderName+"/";
		
		File mkFolder = new File(path);
		if (mkFolder.isDirectory()) {
			String nomediaPath = path + "/.nomedia";
			File nomedia = new File(nomediaPath);
			try {
				nomedia.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return;
		}
		
		String folderPath = xkMan.GetContext().getFilesDir().getPath()+"/"+folderName;
		File folder = new File(folderPath);
		folder.mkdir();
		String nomediaPath = folderPath + "/.nomedia";
		File nomedia = new File(nomediaPath);
		try {
			nomedia.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the folder path with a trailing slash so callers can append a file name directly,
	 * e.g. GetPath("History") + "His12". It does not create the folder.
	 */
	public static String GetPath(String folderName) {
		String packageName = xkMan.GetContext().getPackageName();
		String root = null;
		if (externalStorageAvailable) {
			root = Environment.getExternalStorageDirectory().getAbsolutePath()
				+ "/android/data/" + packageName + "/" + folderName + "/";
		} else {
			root = xkMan.GetContext().getFilesDir().getPath()+"/"+folderName+"/";
		}
		return root;
	}

	public static boolean IsExistExterStorage() {
		return externalStorageAvailable;
	}

	/**
	 * The prefix picks both the folder and the decode format: "Tab" files decode as RGB_565 (2
	 * bytes per pixel), while "His" and "Book" files decode as ARGB_8888 (4 bytes per pixel).
	 */
	public static Bitmap GetLoadImage(String fileName) {
		String absolutefilePath = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		if (fileName.startsWith("Tab")) {
			CreateFolder(tabListFolder);
			absolutefilePath = GetPath(tabListFolder) + fileName;
			options.inPreferredConfig = Bitmap.Config.RGB_565;
		} else if (fileName.startsWith("His")) {
			CreateFolder(historyFolder);
			absolutefilePath = GetPath(historyFolder) + fileName;
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		} else if (fileName.startsWith("Book")) {
			CreateFolder(bookMarkFolder);
			absolutefilePath = GetPath(bookMarkFolder) + fileName;
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		}
		options.inDither = false;
		Bitmap loadimage = BitmapFactory.decodeFile(absolutefilePath, options);

		// A missing or undecodable tab file gives an in-memory 1x1 white bitmap that is never
		// saved. Any other name falls back to SetDefaultImage, which can return null.
		if (loadimage == null) {
			if (fileName.startsWith("Tab")) {
				loadimage = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
				Canvas canvas = new Canvas(loadimage);
				canvas.drawColor(Color.WHITE);
			} else {
				loadimage = SetDefaultImage(absolutefilePath);
			}
		}
		return loadimage;
	}

	public static Bitmap GetHisItem(String strUrl) { // history정보를 얻어오기
		final float scale = xkMan.GetContext().getResources()
				.getDisplayMetrics().density;
		// 48 dp converted to pixels, e.g. density 2.0 gives a 96 x 96 icon.
		int pixel = (int) (scale * 48.0f);
		Bitmap bitmap = null;
		CreateFolder(historyFolder);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;

		int historyId = xkDBMan.SelectHistoryId(strUrl); // historyID 얻기

		bitmap = BitmapFactory.decodeFile(GetPath(historyFolder) + "His"
				+ String.valueOf(historyId), options);
		// Returns null when no file decodes for that id. Otherwise the image is scaled to a
		// square, ignoring its aspect ratio.
		if (bitmap == null)
			return null;
		bitmap = Bitmap.createScaledBitmap(bitmap, pixel, pixel, true);
		return bitmap;
	}

	public static void SetTabListItemImage(View listView, WebView webview,
			int clickedTabNum) {
		CreateFolder(tabListFolder);
		// Measuring with UNSPECIFIED and laying out at the measured size gives the WebView its
		// natural size, so draw() has content even if it is not currently attached.
		webview.measure(
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		webview.layout(0, 0, webview.getMeasuredWidth(),
				webview.getMeasuredHeight());
		webview.setDrawingCacheEnabled(true);
		webview.buildDrawingCache();
		Bitmap cropimage = null;
		// Portrait captures at the list view's full width by height, while landscape captures a
		// width by width square.
		if (xkMan.IsPortrait()) {
			if (listView.getMeasuredHeight() > 0) {
				cropimage = Bitmap.createBitmap(listView.getMeasuredWidth(),
						listView.getMeasuredHeight(), Bitmap.Config.RGB_565);
			} // 파라미터로 비트맵 사이즈 설정
		} else {
			if (listView.getMeasuredWidth() > 0)
				cropimage = Bitmap.createBitmap(listView.getMeasuredWidth(),
						listView.getMeasuredWidth(), Bitmap.Config.RGB_565);
			// 파라미터로 비트맵 사이즈 설정
		}
		// a null bitmap (view not measured yet) ends in the NullPointerException handler
		try {
			Canvas cropcanvas = new Canvas(cropimage);
			webview.draw(cropcanvas);
			Matrix matrix = new Matrix();
			// Halves each side, e.g. a 720 x 1280 capture becomes 360 x 640.
			matrix.postScale(0.5f, 0.5f);
			Bitmap scaledimage = Bitmap.createBitmap(cropimage, 0, 0,
					cropimage.getWidth(), cropimage.getHeight(), matrix, true);
			cropimage.recycle();
			if (scaledimage != null) {
				String path = GetPath(tabListFolder);
				FileOutputStream fileOutputStream;
				try {
					// The image loader gets its own copy because scaledimage is recycled right
					// after it is written.
					Bitmap loaderCopy = Bitmap.createBitmap(scaledimage);
					xkMan.imageLoader.setDisplayBitmap("Tab"
							+ String.valueOf(clickedTabNum), loaderCopy);
					// Passing false makes the stream overwrite any earlier snapshot for this tab
					// index instead of appending to it.
					fileOutputStream = new FileOutputStream(path + "Tab"
							+ clickedTabNum, false);
					scaledimage.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
					fileOutputStream.close();
					scaledimage.recycle();
				
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes the blank drawable to the path so the next load finds a file; returns null if the
	 * file cannot be opened or written.
	 */
	public static Bitmap SetDefaultImage(String absolutefilePath) {
		CreateFolder(historyFolder);
		Bitmap defaultImage = null;
		try {
			defaultImage = BitmapFactory.decodeResource(xkMan.GetContext().getResources(), R.drawable.sb_ic_blank);
			FileOutputStream fileOutputStream = new FileOutputStream(
					absolutefilePath, false);
			defaultImage.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
			fileOutputStream.close();

		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return defaultImage;
	}

	public static void SetHistoryItem(Bitmap reCaptureBmp, String strUrl) {
		CreateFolder(historyFolder);
		int historyId = xkDBMan.SelectHistoryId(strUrl);
		// Nothing is written when the bitmap is null or the URL has no history id (-1). The folder
		// is still created and the sleep still runs.
		if (reCaptureBmp != null && historyId != -1) {
			String path = GetPath(historyFolder); // address
			FileOutputStream fileOutputStream;
			try {
				// The loader receives this same bitmap, not a copy, and the bitmap is not recycled
				// here, so the caller still owns it.
				xkMan.imageLoader.setDisplayBitmap("His"
						+ String.valueOf(historyId), reCaptureBmp);
				fileOutputStream = new FileOutputStream(path + "His"
						+ historyId, false);
				reCaptureBmp.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
				fileOutputStream.flush();
				fileOutputStream.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		try {
			// Blocks the calling thread for 300 ms on every call, whether or not a file was
			// written.
			Thread.sleep(300);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Captures the WebView the same way as SetTabListItemImage but scales it to one eighth, e.g.
	 * 720 x 1280 becomes 90 x 160. The result is kept in bookMarkThumbnail rather than written;
	 * SetBookMarkItem saves it later.
	 */
	public static void ReadyBookMarkItem(View listView, WebView webview) {
		// Releases an earlier capture that was never saved before a new one replaces it.
		if (bookMarkThumbnail != null) {
			bookMarkThumbnail.recycle();
			bookMarkThumbnail = null;
		}

		webview.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		webview.layout(0, 0, webview.getMeasuredWidth(), webview.getMeasuredHeight());
		webview.setDrawingCacheEnabled(true);
		webview.buildDrawingCache();
		Bitmap cropimage = null;
		if (xkMan.IsPortrait()) {
			cropimage = Bitmap.createBitmap(listView.getMeasuredWidth(), listView.getMeasuredHeight(), Bitmap.Config.RGB_565);
		} else {
			cropimage = Bitmap.createBitmap(listView.getMeasuredWidth(), listView.getMeasuredWidth(), Bitmap.Config.RGB_565);
		}
		Canvas cropcanvas = new Canvas(cropimage);
		webview.draw(cropcanvas);
		Matrix matrix = new Matrix();
		matrix.postScale(0.125f, 0.125f);
		bookMarkThumbnail = Bitmap.createBitmap(cropimage, 0, 0,
				cropimage.getWidth(), cropimage.getHeight(), matrix, true);
	}

	/**
	 * Writes only when the database has a bookmark for itemText and a capture is pending. The file
	 * name is the bookmark's name field, the same key passed to the image loader.
	 */
	public static void SetBookMarkItem(String itemText) { // define thumbnail of
															// bookmark
		CreateFolder(bookMarkFolder);
		if (xkDBMan.hasBookMark(itemText)) {
			xkStruct.BookMarkData bookMarkData = xkDBMan
					.SelectBookMark(itemText);
			if (bookMarkThumbnail != null && bookMarkData != null) {
				String path = GetPath(bookMarkFolder);
				FileOutputStream fileOutputStream;
				try {
					// The loader needs a separate copy because bookMarkThumbnail is recycled after
					// the write.
					Bitmap uiBookMarkThumbnail = Bitmap
							.createBitmap(bookMarkThumbnail);
					xkMan.imageLoader.setDisplayBitmap(bookMarkData.name,
							uiBookMarkThumbnail);
					fileOutputStream = new FileOutputStream(path
							+ bookMarkData.name, false);
					bookMarkThumbnail.compress(Bitmap.CompressFormat.PNG, 100,
							fileOutputStream);
					fileOutputStream.close();
					// Clearing the capture means a second call writes nothing until
					// ReadyBookMarkItem runs again. After an IOException the capture is kept for a
					// retry.
					bookMarkThumbnail.recycle();
					bookMarkThumbnail = null;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Checks only whether a file with that name exists in the bookmark folder; the file's contents
	 * are not read.
	 */
	public static boolean HasBookMarkItem(String fileName) { // has bookmark item
		CreateFolder(bookMarkFolder);
		String filePath = GetPath(bookMarkFolder);
		File refreshFile = new File(filePath, fileName);
		if (refreshFile.exists()) {
			return true;
		} else {
			return false;
		}

	}

	public static boolean DeleteHistoryItem(int historyId) {
		CreateFolder(historyFolder);
		String path = GetPath(historyFolder);
		File file = new File(path + "His" + historyId);
		// File.delete returns false when no file with that name exists.
		return file.delete();
	}

	public static boolean DeleteAllHistoryItem() {
		CreateFolder(historyFolder);
		String path = GetPath(historyFolder);
		File file = new File(path);
		if (file.isDirectory()) {
			// Each file is deleted first because File.delete cannot remove a non-empty directory.
			// The folder itself is then removed, and the next CreateFolder call makes it again.
			for (File item : file.listFiles())
				item.delete();
			return file.delete();
		}
		return false;
	}

	public static boolean DeleteBookMarkItem(String strTitle) {
		CreateFolder(bookMarkFolder);
		String path = GetPath(bookMarkFolder);
		File file = new File(path + strTitle);
		return file.delete();
	}

	public static boolean DeleteTabItem(int index) {
		CreateFolder(tabListFolder);
		String path = GetPath(tabListFolder);
		File file = new File(path + "Tab" + index);
		return file.delete();
	}

	public static boolean DeleteAllTabItem() {
		CreateFolder(tabListFolder);
		String path = GetPath(tabListFolder);
		File file = new File(path);
		if (file.isDirectory()) {
			// Same approach as DeleteAllHistoryItem: empty the folder, then remove it.
			for (File item : file.listFiles())
				item.delete();
			return file.delete();
		}
		return false;
	}
}
