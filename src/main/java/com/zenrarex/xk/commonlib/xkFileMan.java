package com.zenrarex.xk.commonlib;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

public class xkFileMan {
    // Creates the directory if needed and puts a .nomedia file in it.
    private static void ensureNoMediaDir(Context context, String s) {
        String s1 = context.getPackageName();
        String s2;
        if (s1.equals("com.zenrarex.xkeeperMobile")) {
            s2 = Environment.getExternalStorageDirectory().getAbsolutePath() + "/android/data/" + s1 + "/" + s + "/";
        } else {
            s2 = context.getCacheDir().getAbsolutePath() + "/" + s + "/";
        }

        // An existing directory still gets .nomedia. createNewFile leaves an existing file as it
        // is.
        if (new File(s2).isDirectory()) {
            File file = new File(s2 + "/.nomedia");
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return;
        }

        String s8;
        if (s1.equals("com.zenrarex.xkeeperMobile")) {
            // mkdir creates one level only, so the package directory is made before the
            // subdirectory.
            String s5 = Environment.getExternalStorageDirectory().getAbsolutePath() + "/android/data/" + s1;
            new File(s5).mkdir();
            s8 = Environment.getExternalStorageDirectory().getAbsolutePath() + "/android/data/" + s1 + "/" + s;
        } else {
            s8 = context.getCacheDir().getAbsolutePath() + "/" + s;
        }
        new File(s8).mkdir();
        File file1 = new File(s8 + "/.nomedia");
        try {
            file1.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the directory with a trailing slash, without creating it. For example, s "AppIcon"
     * gives <cacheDir>/AppIcon/ for other packages.
     */
    public static String GetPath(Context context, String s) {
        String s1 = context.getPackageName();
        if (s1.equals("com.zenrarex.xkeeperMobile"))
            return Environment.getExternalStorageDirectory().getAbsolutePath() + "/android/data/" + s1 + "/" + s + "/";
        else
            return context.getCacheDir().getAbsolutePath() + "/" + s + "/";
    }

    /**
     * A file in the app's files folder, through the context given to xkUtil.SetContext. The file is
     * not created.
     */
    public static String GetDataFilePath(String s) {
        return new File(xkUtil.context.getFilesDir(), s).getAbsolutePath();
    }

    public static String GetAppIconFilePath(Context context, String s) {
        // Creates the directory before the path is built. Name "abc" gives <dir>/abc.png.
        ensureNoMediaDir(context, "AppIcon");
        String s1 = GetPath(context, "AppIcon");
        StringBuilder stringbuilder = new StringBuilder(String.valueOf(s1));
        return stringbuilder.append(s).append(".png").toString();
    }

    public static String GetVideoThumbnailPath(Context context, String s) {
        ensureNoMediaDir(context, "VideoThumbnail");
        String s1 = GetPath(context, "VideoThumbnail");
        StringBuilder stringbuilder = new StringBuilder(String.valueOf(s1));
        return stringbuilder.append(s).append(".png").toString();
    }

    public static String GetVideoSamplePath(Context context, String s) {
        ensureNoMediaDir(context, "VideoSample");
        String s1 = GetPath(context, "VideoSample");
        StringBuilder stringbuilder = new StringBuilder(String.valueOf(s1));
        return stringbuilder.append(s).append(".mp4").toString();
    }

    public static String GetUCCThumbnailPath(Context context, String s) {
        ensureNoMediaDir(context, "UCCThumbnail");
        String s1 = GetPath(context, "UCCThumbnail");
        StringBuilder stringbuilder = new StringBuilder(String.valueOf(s1));
        return stringbuilder.append(s).append(".avi").toString();
    }

    public static String GetLiveScreenPath(Context context, String s) {
        String s1;

        ensureNoMediaDir(context, "LiveScreen");
        s1 = GetPath(context, "LiveScreen");

        s1 = s1+s;
        // .jpg is added unless the name already contains it anywhere. For example, "a.jpg.tmp" is
        // returned unchanged.
        if (s1.contains(".jpg"))
            return s1;
        else
            return s1+".jpg";
    }
}
