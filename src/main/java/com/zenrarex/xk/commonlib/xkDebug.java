package com.zenrarex.xk.commonlib;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Static logging helpers. Output goes to logcat or a daily file only when the debug and logcat
 * flags and the tag allow it.
 */
public class xkDebug {
    public static String tag = "xk";
    private static Context context;
    private static boolean debugMode = false;
    private static boolean logcatEnabled = false;
    private static java.text.SimpleDateFormat dateFormat = new java.text.SimpleDateFormat("[yyyy-MM-dd HH:mm:ss]");
    private static String lineFormat = "%s %s\n";
    private static java.util.List<String> allowedTags = null;

    public static void setLogcatEnable(boolean flag) {
        logcatEnabled = flag;
    }

    public static void SetDebugMode(boolean flag) {
        debugMode = flag;
    }

    public static boolean IsDebugMode() {
        return debugMode;
    }

    public static void SetContext(Context ctx) {
        context = ctx;
    }

    public static void d(String s) {
        if (IsDebugMode()) {
            // Log rejects a null message, so it is replaced with the text "null".
            if (s == null)
                s = "null";
            Log.d(tag, s);
        }
    }

    public static void d(String s, String s1) {
        if (IsDebugMode()) {
            if (s1 == null)
                s1 = "null";
            // The tag is the shared tag, a space and s. For example, tag "xk" and s "Net" give "xk
            // Net".
            Log.d((new StringBuilder(String.valueOf(tag))).append(" ").append(s).toString(), s1);
        }
    }

    public static void e(String s) {
        if (IsDebugMode()) {
            if (s == null)
                s = "null";
            Log.e(tag, s);
        }
    }

    public static void e(String s, String s1) {
        if (IsDebugMode()) {
            if (s1 == null)
                s1 = "null";
            Log.e((new StringBuilder(String.valueOf(tag))).append(" ").append(s).toString(), s1);
        }
    }

    public static void WriteBrowserLog(String s, Object... aobj) {
    }

    public static void writeLocationLog(String s, Object... aobj) {
    }

    public static void WriteFileLog(String s) {
        if (IsDebugMode())
            appendFileLog(s);
    }

    // Only these tags are written out to the log file and logcat.
    private static boolean isAllowedTag(String s) {
        // Built and sorted once, on first use. binarySearch needs the list to be sorted.
        if (allowedTags == null) {
            allowedTags = new ArrayList<>();
            allowedTags.add("LOC_RUNNING_PKG_CHECKER");
            allowedTags.add("LOG_DEFAULT_PKG_CHECKER");
            Collections.sort(allowedTags);
        }
        return Collections.binarySearch(allowedTags, s) >= 0;
    }

    public static void WriteDebugLog(String s, String s1, Object... aobj) {

        try {
            boolean flag;
            boolean flag2;

            flag = IsDebugMode();
            // A null tag or message writes nothing.
            if (s == null || s1 == null) {
                return;
            }

            // With both outputs off the message is not formatted. flag2 only lets the checks below
            // run, and both of them fail.
            if (!flag && !logcatEnabled) {
                flag2 = true;
            } else {
                flag2 = isAllowedTag(s);
                // Arguments are applied only when given, so a message containing % with no
                // arguments is written as is. Tag "A" and message "x" become "[yyyy-MM-dd
                // HH:mm:ss] [A] x" plus a newline.
                if (aobj!=null && aobj.length>0)
                    s1 = String.format(s1, aobj);
                s1 = String.format("[%s] %s", s, s1);
                if (dateFormat!=null && lineFormat!=null && s1!=null)
                    s1 = String.format(lineFormat, dateFormat.format(Long.valueOf(System.currentTimeMillis())), s1);
            }

            // The file needs debug mode and an allowed tag. There is one file per day,
            // Downloads/xkLog/ExportedLog_yyyyMMdd.txt, opened in append mode.
            if (flag && flag2) {
                java.io.File file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                String s3 = file.getAbsolutePath();
                java.text.SimpleDateFormat date = new java.text.SimpleDateFormat("yyyyMMdd");
                java.io.File file1 = new java.io.File(s3, "xkLog");
                if (!file1.exists() && !file1.mkdirs()) {
                    return;
                }
                java.io.File file2= new java.io.File(file1, (new StringBuilder("ExportedLog_")).append(date.format(Long.valueOf(System.currentTimeMillis()))).append(".txt").toString());
                if (!file2.exists())
                    file2.createNewFile();
                java.io.FileOutputStream fos = new java.io.FileOutputStream(file2, true);
                java.io.OutputStreamWriter outStream = new java.io.OutputStreamWriter(fos);
                java.io.BufferedWriter bw = new java.io.BufferedWriter(outStream);
                try {
                    bw.write(s1);
                    bw.flush();
                } finally {
                    bw.close();
                    outStream.close();
                    fos.close();
                }
            }
            // Logcat output needs logcatEnabled and an allowed tag.
            if (logcatEnabled && flag2) {
                Log.d("xkDebug", s1);
            }
        }
        catch (Exception exception) {
            // Exceptions are printed and not rethrown to the caller.
            exception.printStackTrace();
        }
    }

    /**
     * Ignores debugMode and logcatEnabled. Only allowed tags go to the daily file, but every
     * non-null message goes to logcat whatever its tag.
     */
    public static void WriteDebugLogForce(String s, String s1, Object... aobj) {

        if (s!=null && s1!=null) {
            try {
                boolean flag2;

                flag2 = isAllowedTag(s);
                if (aobj!=null && aobj.length>0)
                    s1 = String.format(s1, aobj);
                s1 = String.format("[%s] %s", s, s1);
                if (dateFormat!=null && lineFormat!=null && s1!=null)
                    s1 = String.format(lineFormat, dateFormat.format(Long.valueOf(System.currentTimeMillis())), s1);

                if (flag2) {
                    java.io.File file = Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_DOWNLOADS);
                    String s3 = file.getAbsolutePath();
                    java.text.SimpleDateFormat date = new java.text.SimpleDateFormat("yyyyMMdd");
                    java.io.File file1 = new java.io.File(s3, "xkLog");
                    if (!file1.exists() && !file1.mkdirs()) {
                        return;
                    }
                    java.io.File file2 = new java.io.File(file1, (new StringBuilder("ExportedLog_")).append(
                            date.format(Long.valueOf(System.currentTimeMillis())))
                            .append(".txt").toString());
                    if (!file2.exists())
                        file2.createNewFile();
                    java.io.FileOutputStream fos = new java.io.FileOutputStream(file2, true);
                    java.io.OutputStreamWriter outStream = new java.io.OutputStreamWriter(fos);
                    java.io.BufferedWriter bw = new java.io.BufferedWriter(outStream);
                    try {
                        bw.write(s1);
                        bw.flush();
                    } finally {
                        bw.close();
                        outStream.close();
                        fos.close();
                    }
                }

                Log.d("xkDebug", s1);
            }
            catch (Exception exception1) {
                exception1.printStackTrace();
            }
        }
    }

    public static void ShowToast(String s) {
    }

    private static void appendFileLog(String s) {

    }

    public static void WriteFileLogForce(String s) {
        appendFileLog(s);
    }
}
