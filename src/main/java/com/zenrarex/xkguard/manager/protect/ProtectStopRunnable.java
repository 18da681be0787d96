/*
 * Stops every detector of the given ProtectManager and then empties its list, ignoring any
 * exception. StopProtect runs it inline.
 */
package com.zenrarex.xkguard.manager.protect;

import android.util.Log;

class ProtectStopRunnable implements Runnable {

    ProtectManager manager;

    @Override
    public void run() {
        try {
            manager.StopObserver();
            manager.DeleteObserver();
            Log.e("protect", "StopOpenEventDetector()");
        } catch (Exception ignored) {
        }
    }
}
