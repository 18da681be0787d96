/*
 * Robolectric tests of xkDebug's debug-mode gate and of xkFileMan's cache paths. Logging is
 * checked with debug mode off and on, including which tags reach the daily file. Each path call
 * must also leave a .nomedia marker in its folder.
 */
package com.zenrarex.xk.commonlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class CommonLibTest {
    @Test
    public void debugModeWritesTheDailyLogFile() throws Exception {
        // Today's file under Downloads/xkLog, named ExportedLog_ plus the date as yyyyMMdd.
        File log = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "xkLog/ExportedLog_" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".txt");
        xkDebug.WriteDebugLog("LOC_RUNNING_PKG_CHECKER", "top %s", "com.example.off");
        xkDebug.d("Net", "off");
        assertFalse(log.exists());

        xkDebug.SetDebugMode(true);
        try {
            xkDebug.WriteDebugLog("LOC_RUNNING_PKG_CHECKER", "top %s", "com.example.game");
            xkDebug.WriteDebugLog("Other", "top %s", "com.example.other");
            xkDebug.d("Net", "on");
        } finally {
            // Reset in finally so a failed call does not leave debug mode on for later tests.
            xkDebug.SetDebugMode(false);
        }
        // Only the call made while debug mode is on reaches logcat, under the tag prefixed with
        // "xk ".
        assertEquals(1, ShadowLog.getLogsForTag("xk Net").size());
        assertEquals("on", ShadowLog.getLogsForTag("xk Net").get(0).msg);
        String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        // The file holds exactly one line: the LOC_RUNNING_PKG_CHECKER entry with its format
        // argument filled in. The "Other" tag is not written.
        assertTrue(text, text.matches("\\[\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\] \\[LOC_RUNNING_PKG_CHECKER\\] top com.example.game\n"));
    }

    @Test
    public void cachePathsCreateTheirFolders() {
        Application app = RuntimeEnvironment.getApplication();
        File icon = new File(xkFileMan.GetAppIconFilePath(app, "com.example.game"));
        assertEquals(new File(app.getCacheDir(), "AppIcon/com.example.game.png"), icon);
        File noMedia = new File(icon.getParentFile(), ".nomedia");
        assertTrue(noMedia.isFile());
        // With the marker deleted, a second call recreates it, so the marker is ensured on each
        // call and not only when the folder is first made.
        noMedia.delete();
        xkFileMan.GetAppIconFilePath(app, "com.example.game");
        assertTrue(noMedia.isFile());

        File shot = new File(xkFileMan.GetLiveScreenPath(app, "shot"));
        assertEquals(new File(app.getCacheDir(), "LiveScreen/shot.jpg"), shot);
        assertTrue(new File(shot.getParentFile(), ".nomedia").isFile());
        // A name already ending in .jpg is not given a second extension.
        assertTrue(xkFileMan.GetLiveScreenPath(app, "shot.jpg").endsWith("/LiveScreen/shot.jpg"));
    }
}
