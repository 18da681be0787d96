/*
 * Registers a detector on the external storage root and starts watching it. StartProtect runs this
 * off the caller's thread, and any exception is swallowed.
 */
package com.zenrarex.xkguard.manager.protect;

import android.os.Environment;

class ProtectStartRunnable implements Runnable {
    ProtectManager manager;

    @Override
    public void run() {
        try {
            String cardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            manager.SetFileObserver(cardPath);
            manager.StartObserver();
        } catch (Exception ignored) {
        }
    }
}
