/*
 * Loads installed-app icons into list ImageViews in the background. DisplayImage records which
 * package each view should show, then either sets a cached bitmap at once or submits a
 * PhotosLoader to a five-thread pool. The loader renders the icon through the PackageManager,
 * caches it under the package name and posts a BitmapDisplayer to the handler. Both stages check
 * photoViews, so a view rebound in the meantime keeps its newer image.
 */
package com.zenrarex.xkguard.ui.report;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.widget.ImageView;

import com.zenrarex.xkguard.commonlib.MemoryCache;
import com.zenrarex.xkguard.xkMan;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class XAppImageLoader 
{
	MemoryCache memoryCache = new MemoryCache();
	/**
	 * Holds the latest package requested for each view. Weak keys let discarded views be
	 * collected, and the synchronized wrapper lets worker threads read the map while the UI thread
	 * writes it.
	 */
	private Map<ImageView, String> photoViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	/**
	 * Bound to the looper of the thread that constructs the loader, and BitmapDisplayer touches
	 * views on that thread.
	 */
	Handler handler = new Handler();
	ExecutorService executor = Executors.newFixedThreadPool(5); 
	
	public XAppImageLoader(Context context)
	{	
	}
	
	public void DestroyXAppImageLoader()
	{	
		// shutdown lets queued loads finish but refuses new ones; with the reference dropped,
		// DisplayImage must not miss the cache afterwards.
		executor.shutdown();
		executor = null;
		
		clearCache();
	}
	
	public void DisplayImage(String packageName, ImageView resView)
	{
		// Recorded first, so any load still running for this view's previous package sees the
		// change and discards its result.
		photoViews.put(resView, packageName);
		
		Bitmap localBitmap = memoryCache.get(packageName);
		if (localBitmap != null) 
		{
			resView.setImageBitmap(localBitmap);
		} 
		else 
		{
			// On a miss the view keeps its previous image until the load completes.
			queuePhoto(packageName, resView);
		}
	}
	
	private void queuePhoto(String packageName, ImageView resView)
	{
		PhotoToLoad element = new PhotoToLoad(packageName, resView);
		
		executor.submit(new PhotosLoader(element));
	}
	
	private Bitmap loadAppIcon(String packageName)
	{
		Bitmap appIcon = null;
		try 
		{
			PackageManager pm = xkMan.GetContext().getPackageManager();

            final Drawable d = pm.getApplicationIcon(packageName);
            // Draws the drawable at its intrinsic size into a new bitmap, so any Drawable type can
            // be cached as a Bitmap.
            appIcon = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(appIcon);
            d.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            d.draw(canvas);
            
            return appIcon;
		} 
		catch (PackageManager.NameNotFoundException e) 
		{	
		} 
		catch (Throwable t) 
		{
			// Out of memory frees the cached bitmaps; every other failure also falls through to
			// the return below.
			if (t instanceof OutOfMemoryError) 
			{
				memoryCache.clear();
			}
		}
		// Null for an unknown package, or when the failure came before the bitmap was created.
		return appIcon;
	}
	
	boolean isViewReused(PhotoToLoad photoToLoad) 
	{
		String tag = photoViews.get(photoToLoad.imageView);
		// For example, a row view asked for package a and was then rebound to b; the pending load
		// for a finds b here and reports the view as reused.
		if (tag == null || !tag.equals(photoToLoad.url))
			return true;
		return false;
	}
	
	public void clearCache() 
	{
		memoryCache.clear();
	}
	
	class BitmapDisplayer implements Runnable 
	{
		Bitmap bitmap;
		PhotoToLoad photoToLoad;

		public BitmapDisplayer(Bitmap b, PhotoToLoad p)
		{
			bitmap = b;
			photoToLoad = p;
		}

		public void run() 
		{
			if (isViewReused(photoToLoad))
				return;
			// A null bitmap clears the view rather than leaving the previous row's icon in place.
			if (bitmap != null)
				photoToLoad.imageView.setImageBitmap(bitmap);
			else
				photoToLoad.imageView.setImageDrawable(null);
		}
	}
	
	private class PhotoToLoad 
	{
		/**
		 * Holds a package name, not a URL.
		 */
		public String url;
		public ImageView imageView;

		public PhotoToLoad(String packageName, ImageView resView) {
			this.url = packageName;
			this.imageView = resView;
		}
	}
	
	class PhotosLoader implements Runnable 
	{
		PhotoToLoad photoToLoad;

		PhotosLoader(PhotoToLoad photoToLoad) 
		{
			this.photoToLoad = photoToLoad;
		}

		public void run() 
		{
			try 
			{
				// Checked before loading, again before posting, and once more on the UI thread,
				// since the row can be rebound at any of these points.
				if (isViewReused(photoToLoad)) 
				{
					return;
				}
				
				Bitmap bmp = loadAppIcon(photoToLoad.url);
				
				// Cached before the reuse check, so later requests for the same package benefit
				// even when this view has moved on.
				memoryCache.put(photoToLoad.url, bmp);
				if (isViewReused(photoToLoad))
				{
					return;
				}
				
				BitmapDisplayer bmpDisplayer = new BitmapDisplayer(bmp, photoToLoad);
				handler.post(bmpDisplayer);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}
}
