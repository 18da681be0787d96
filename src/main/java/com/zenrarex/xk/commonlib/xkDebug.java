/*
 * Static logging helpers share one set of switches that callers set first. debugMode gates d, e
 * and the daily file written by WriteDebugLog, and logcatEnabled gates its logcat copy. Both
 * WriteDebugLog and WriteDebugLogForce build a timestamped, tag-prefixed line and append it to a
 * per-day file under the public Downloads folder, but only for tags in the sorted allowlist kept
 * by isAllowedTag. The Force variant ignores both switches, so the allowlist alone decides the
 * file write and it always sends the line to logcat.
 */
package com.zenrarex.xk.commonlib;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;

public class xkDebug {
    /**
     * Public and mutable, so any caller can change the logcat tag that d and e use from then on.
     */
    public static String tag = "xk";
    private static Context context;
    /**
     * Starts false, so d, e and the file output of WriteDebugLog stay silent until
     * SetDebugMode(true) is called.
     */
    private static boolean debugMode = false;
    /**
     * Starts false, and only WriteDebugLog reads it; WriteDebugLogForce logs to logcat regardless.
     */
    private static boolean logcatEnabled = false;
    /**
     * Produces the bracketed timestamp, to the second, that starts every line both WriteDebugLog
     * methods write.
     */
    private static java.text.SimpleDateFormat dateFormat = new java.text.SimpleDateFormat("[yyyy-MM-dd HH:mm:ss]");
    /**
     * Timestamp, a space, the message and a newline, so each appended entry ends on its own line
     * in the file.
     */
    private static String lineFormat = "%s %s\n";
    /**
     * Built on first use by isAllowedTag and kept for the life of the process.
     */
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

    /**
     * A null message is replaced with the text null so the call still produces a log line.
     */
    public static void d(String message) {
        if (IsDebugMode()) {
            if (message == null)
                message = "null";
            Log.d(tag, message);
        }
    }

    public static void d(String subTag, String message) {
        if (IsDebugMode()) {
            if (message == null)
                message = "null";
            // The tag is the shared tag, a space and subTag. For example, tag "xk" and subTag "Net"
            // give "xk Net".
            Log.d((new StringBuilder(String.valueOf(tag))).append(" ").append(subTag).toString(), message);
        }
    }

    public static void e(String message) {
        if (IsDebugMode()) {
            if (message == null)
                message = "null";
            Log.e(tag, message);
        }
    }

    /**
     * Builds the tag the same way as d(String, String), so both levels show the same combined tag.
     */
    public static void e(String subTag, String message) {
        if (IsDebugMode()) {
            if (message == null)
                message = "null";
            Log.e((new StringBuilder(String.valueOf(tag))).append(" ").append(subTag).toString(), message);
        }
    }

    public static void WriteBrowserLog(String message, Object... args) {
    }

    public static void writeLocationLog(String message, Object... args) {
    }

    public static void WriteFileLog(String message) {
        if (IsDebugMode())
            appendFileLog(message);
    }

    // Only these tags are written out to the log file and logcat.
    private static boolean isAllowedTag(String logTag) {
        // The list must be sorted because Collections.binarySearch gives no reliable answer on
        // unsorted input; adding a tag without sorting again would break lookups.
        if (allowedTags == null) {
            allowedTags = new ArrayList<>();
            allowedTags.add("LOC_RUNNING_PKG_CHECKER");
            allowedTags.add("LOG_DEFAULT_PKG_CHECKER");
            Collections.sort(allowedTags);
        }
        // Matches only exact, case-sensitive tag strings; binarySearch returns a negative
        // insertion point when the tag is absent.
        return Collections.binarySearch(allowedTags, logTag) >= 0;
    }

    /**
     * Writes to the file only when debugMode is on and the tag is allowed, and to logcat only when
     * logcatEnabled is on and the tag is allowed. Every failure is swallowed.
     */
    public static void WriteDebugLog(String logTag, String message, Object... args) {

        try {
            boolean debug;
            boolean tagAllowed;

            debug = IsDebugMode();
            // A null tag or message returns before any formatting or output.
            if (logTag == null || message == null) {
                return;
            }

            // With both outputs off the message is not formatted. tagAllowed only lets the checks
            // below run, and both of them fail.
            if (!debug && !logcatEnabled) {
                tagAllowed = true;
            } else {
                tagAllowed = isAllowedTag(logTag);
                // Placeholders are filled only when args are given, so with no args a percent sign
                // in the message is kept as written. For example, tag LOC_RUNNING_PKG_CHECKER,
                // message "count %d" and args {3} give "[timestamp] [LOC_RUNNING_PKG_CHECKER]
                // count 3" plus a newline.
                if (args!=null && args.length>0)
                    message = String.format(message, args);
                message = String.format("[%s] %s", logTag, message);
                if (dateFormat!=null && lineFormat!=null && message!=null)
                    message = String.format(lineFormat, dateFormat.format(System.currentTimeMillis()), message);
            }

            // The file is written only when debug mode is on, even if logcat output is enabled.
            if (debug && tagAllowed) {
                java.io.File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                String downloadsPath = downloads.getAbsolutePath();
                java.text.SimpleDateFormat dayFormat = new java.text.SimpleDateFormat("yyyyMMdd");
                java.io.File logDir = new java.io.File(downloadsPath, "xkLog");
                // If the folder can't be created the method returns here, so the logcat copy below
                // is skipped too.
                if (!logDir.exists() && !logDir.mkdirs()) {
                    return;
                }
                // The name comes from the current day, so all writes on one day append to the same
                // file and a new day starts a new one.
                java.io.File logFile= new java.io.File(logDir, (new StringBuilder("ExportedLog_")).append(dayFormat.format(System.currentTimeMillis())).append(".txt").toString());
                if (!logFile.exists())
                    logFile.createNewFile();
                // Opened in append mode, so earlier entries in the day's file are kept.
                java.io.FileOutputStream fos = new java.io.FileOutputStream(logFile, true);
                java.io.OutputStreamWriter outStream = new java.io.OutputStreamWriter(fos);
                java.io.BufferedWriter bw = new java.io.BufferedWriter(outStream);
                // The finally block closes the writer chain even when write or flush throws.
                try {
                    bw.write(message);
                    bw.flush();
                } finally {
                    bw.close();
                    outStream.close();
                    fos.close();
                }
            }
            if (logcatEnabled && tagAllowed) {
                // Uses the fixed tag xkDebug, not the shared tag field.
                Log.d("xkDebug", message);
            }
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Does the same formatting as WriteDebugLog but ignores debugMode and logcatEnabled; the tag
     * allowlist gates only the file write.
     */
    public static void WriteDebugLogForce(String logTag, String message, Object... args) {

        if (logTag!=null && message!=null) {
            try {
                boolean tagAllowed;

                tagAllowed = isAllowedTag(logTag);
                if (args!=null && args.length>0)
                    message = String.format(message, args);
                message = String.format("[%s] %s", logTag, message);
                if (dateFormat!=null && lineFormat!=null && message!=null)
                    message = String.format(lineFormat, dateFormat.format(System.currentTimeMillis()), message);

                if (tagAllowed) {
                    java.io.File downloads = Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_DOWNLOADS);
                    String downloadsPath = downloads.getAbsolutePath();
                    java.text.SimpleDateFormat dayFormat = new java.text.SimpleDateFormat("yyyyMMdd");
                    java.io.File logDir = new java.io.File(downloadsPath, "xkLog");
                    // A folder that can't be created returns before the logcat line, so nothing is
                    // logged at all.
                    if (!logDir.exists() && !logDir.mkdirs()) {
                        return;
                    }
                    java.io.File logFile = new java.io.File(logDir, (new StringBuilder("ExportedLog_")).append(
                            dayFormat.format(System.currentTimeMillis()))
                            .append(".txt").toString());
                    if (!logFile.exists())
                        logFile.createNewFile();
                    java.io.FileOutputStream fos = new java.io.FileOutputStream(logFile, true);
                    java.io.OutputStreamWriter outStream = new java.io.OutputStreamWriter(fos);
                    java.io.BufferedWriter bw = new java.io.BufferedWriter(outStream);
                    try {
                        bw.write(message);
                        bw.flush();
                    } finally {
                        bw.close();
                        outStream.close();
                        fos.close();
                    }
                }

                // Runs for every tag, allowed or not, once formatting and any file write have
                // succeeded.
                Log.d("xkDebug", message);
            }
            catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    public static void ShowToast(String message) {
    }

    private static void appendFileLog(String message) {

    }

    public static void WriteFileLogForce(String message) {
        appendFileLog(message);
    }
}
