package com.zenrarex.xkguard.commonlib.jaredrummler;

import android.app.ActivityManager;
import android.content.Context;

/**
 * Kills a package's background processes. Call it off the UI thread: it sleeps between tries.
 */
public class ProcessManagerUtil {
    private static ProcessManagerUtil instance = null;

    public static synchronized ProcessManagerUtil getInstance() {
        if (instance == null)
            instance = new ProcessManagerUtil();
        return instance;
    }

    /**
     * Asks tries times, 200 ms apart, since the app only becomes killable once it has left the
     * foreground.
     */
    public void killPackageForce(Context context, String pkg, int tries) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (int i = 0; i < tries; i++) {
            am.killBackgroundProcesses(pkg);
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
