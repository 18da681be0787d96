/*
 * Builds file paths for per-category media folders (app icons, video thumbnails and samples,
 * screenshots) and makes sure each folder exists with a .nomedia marker before its path is handed
 * out. One package name gets folders under external storage's android/data tree, and every other
 * package uses the app cache dir. ensureNoMediaDir and GetPath build the same folder path, so each
 * getter creates the folder first and then appends the file name and extension.
 */
package com.zenrarex.xk.commonlib;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

public class xkFileMan {
    // Creates the directory if needed and puts a .nomedia file in it.
    private static void ensureNoMediaDir(Context context, String dirName) {
        String packageName = context.getPackageName();
        String dirPath;
        // Only the one package name checked here uses external storage; every other package gets a
        // folder inside its own cache dir.
        if (packageName.equals("com.zenrarex.xkeeperMobile")) {
            dirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/android/data/" + packageName + "/" + dirName + "/";
        } else {
            dirPath = context.getCacheDir().getAbsolutePath() + "/" + dirName + "/";
        }

        // For an existing folder only the marker is ensured; createNewFile returns false without
        // throwing when it already exists.
        if (new File(dirPath).isDirectory()) {
            File noMedia = new File(dirPath + "/.nomedia");
            try {
                noMedia.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return;
        }

        String newDirPath;
        if (packageName.equals("com.zenrarex.xkeeperMobile")) {
            String packageDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/android/data/" + packageName;
            // mkdir creates one level only, so the package folder is made first and the category
            // folder inside it next.
            new File(packageDir).mkdir();
            newDirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/android/data/" + packageName + "/" + dirName;
        } else {
            newDirPath = context.getCacheDir().getAbsolutePath() + "/" + dirName;
        }
        // The mkdir result is not checked; if it fails, createNewFile below throws and the
        // exception is only printed.
        new File(newDirPath).mkdir();
        File noMedia = new File(newDirPath + "/.nomedia");
        try {
            noMedia.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the directory with a trailing slash, without creating it. For example, dirName
     * "AppIcon" gives <cacheDir>/AppIcon/ for other packages.
     */
    public static String GetPath(Context context, String dirName) {
        // Must match the path ensureNoMediaDir builds, or the getters would return paths in
        // folders that were never created.
        String packageName = context.getPackageName();
        if (packageName.equals("com.zenrarex.xkeeperMobile"))
            return Environment.getExternalStorageDirectory().getAbsolutePath() + "/android/data/" + packageName + "/" + dirName + "/";
        else
            return context.getCacheDir().getAbsolutePath() + "/" + dirName + "/";
    }

    /**
     * A file in the app's files folder, through the context given to xkUtil.SetContext. The file is
     * not created.
     */
    public static String GetDataFilePath(String name) {
        return new File(xkUtil.context.getFilesDir(), name).getAbsolutePath();
    }

    /**
     * For name "abc" this returns <folder>/AppIcon/abc.png, after the folder and its marker exist.
     */
    public static String GetAppIconFilePath(Context context, String name) {
        ensureNoMediaDir(context, "AppIcon");
        String dir = GetPath(context, "AppIcon");
        return new StringBuilder(String.valueOf(dir)).append(name).append(".png").toString();
    }

    public static String GetVideoThumbnailPath(Context context, String name) {
        ensureNoMediaDir(context, "VideoThumbnail");
        String dir = GetPath(context, "VideoThumbnail");
        return new StringBuilder(String.valueOf(dir)).append(name).append(".png").toString();
    }

    public static String GetVideoSamplePath(Context context, String name) {
        ensureNoMediaDir(context, "VideoSample");
        String dir = GetPath(context, "VideoSample");
        return new StringBuilder(String.valueOf(dir)).append(name).append(".mp4").toString();
    }

    public static String GetUCCThumbnailPath(Context context, String name) {
        ensureNoMediaDir(context, "UCCThumbnail");
        String dir = GetPath(context, "UCCThumbnail");
        // The extension here is .avi, unlike the .png used for the other thumbnails.
        return new StringBuilder(String.valueOf(dir)).append(name).append(".avi").toString();
    }

    /**
     * Unlike the other getters, the extension is added only when missing.
     */
    public static String GetLiveScreenPath(Context context, String name) {
        String path;

        ensureNoMediaDir(context, "LiveScreen");
        path = GetPath(context, "LiveScreen");

        path = path+name;
        // The check looks anywhere in the path: "shot" becomes "shot.jpg", "a.jpg" is kept, and
        // "x.jpg.tmp" is also returned unchanged.
        if (path.contains(".jpg"))
            return path;
        else
            return path+".jpg";
    }
}
