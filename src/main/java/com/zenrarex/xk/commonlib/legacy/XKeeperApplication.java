package com.zenrarex.xk.commonlib.legacy;

import android.app.Application;

import com.zenrarex.xk.commonlib.monitor.TopPackageMonitorManager;

public abstract class XKeeperApplication extends Application {

    public abstract TopPackageMonitorManager getTopPackageMonitorManager();

    /**
     * Fills result with the package and class now in the foreground.
     */
    public void getCurrentTopPackageMonitorResult(TopPackageMonitorManager.Result result) {
        getTopPackageMonitorManager().getCurrentResult(result);
    }
}
