package com.zenrarex.xkguard.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.zenrarex.xk.commonlib.xkDebug;
import com.zenrarex.xk.commonlib.xkUtil;
import com.zenrarex.xk.devicemanager.xkDeviceManager;
import com.zenrarex.xkguard.manager.LicenseManager;
import com.zenrarex.xkguard.manager.protect.ProtectManager;
import com.zenrarex.xkguard.manager.xapp.XAppDetectkMan;
import com.zenrarex.xkguard.manager.xsite.SiteCheckTask;
import com.zenrarex.xkguard.receivers.ScreenOnOffReceiver;
import com.zenrarex.xkguard.ui.Activity_CheckOverlayPermission;
import com.zenrarex.xkguard.ui.xkViewManager;
import com.zenrarex.xkguard.xkDBMan;
import com.zenrarex.xkguard.xkInfo;
import com.zenrarex.xkguard.xkMan;

/**
 * Background protection service. While the stored service flag is on it runs the licence check,
 * the device-admin watch, the app detector, the screen receiver and the APK-open watch, and it
 * reacts to the intents those parts send back.
 */
public class ServiceClass extends Service {

    public static Thread appDetector = null;

    /**
     * The URL last sent to the block screen. Activity_Block clears it when it closes.
     */
    private static String lastSiteUrl = null;

    private Context context = null;
    private LicenseManager licenseManager = null;
    private ProtectManager protectManager = null;
    private boolean running = false;

    public static void StartService(Context context) {
        // The flag is stored first: the service starts its parts only while it is on.
        xkInfo.SetServiceStatus(true);
        xkUtil.startService(context, new Intent(context, ServiceClass.class));
    }

    public static void StopService(Context context) {
        xkInfo.SetServiceStatus(false);
        context.stopService(new Intent(context, ServiceClass.class));
    }

    /**
     * Checks a finished page off the UI thread. An adult page is logged and covered by the block
     * screen, once per URL until ACTION_CLEAR_LAST_SITE_URL.
     */
    public static void startServiceDetectSite(Context context, final String pkg, String url) {
        if (!xkInfo.IsBlockXSite() || url.equals(lastSiteUrl)) return;

        new SiteCheckTask(new Handler(Looper.getMainLooper()), context, pkg, url, true, false, new SiteCheckTask.OnSiteCheckResultListener() {
            @Override
            public void onSiteCheckResult(int code, String checkedUrlS, String checkedUrl, String host, String ucc) {
                if (code == 10 && !checkedUrl.equals(lastSiteUrl)) {
                    lastSiteUrl = checkedUrl;
                    xkDBMan.InsertXSiteInfo(host, checkedUrl);
                    xkMan.ShowBlockActivity(3000, checkedUrl, pkg);
                }
            }
        }).start();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        licenseManager = new LicenseManager(context, this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers a null intent.
        String action = (intent != null && intent.getAction() != null) ? intent.getAction() : "";
        xkDebug.d("ServiceClass", "onStartCommand " + action);

        if (action.equals("") || action.equals("KeepAlive")) {
            // A plain start, a sticky restart and the keep-alive alarm bring back whatever has
            // stopped. The alarm outlives the service, so with the flag off it only stops it again.
            if (xkInfo.IsStartService()) StartProtect();
            else stopSelf();
        } else if (action.equals("License")) {
            String type = intent.getStringExtra("Type");
            if ("Interval".equals(type)) {
                licenseManager.CheckLicense();
            } else if ("Success".equals(type)) {
                xkInfo.SetLicense(true, "");
            } else if ("Expire".equals(type) || "Fail".equals(type)) {
                xkInfo.SetLicense(false, intent.getStringExtra("Message"));
            }
        } else if (action.equals("ACTION_DEVICEADMIN_DISABLED") || action.equals("ACTION_DEVICEADMIN_AFTER_DISABLED")) {
            Activity_CheckOverlayPermission.blockAdmin(this);
        } else if (action.equals("ACTION_ACCESSIBILITY_SERVICE_DISABLED")) {
            Activity_CheckOverlayPermission.blockAccessibility(this, "DisableAccessibility");
        } else if (action.equals("ACTION_USAGESTATS_MANAGER_DISABLED")) {
            Activity_CheckOverlayPermission.showRequestSettingsUsageStatsManager(this);
        } else if (action.equals("ACTION_ACCESSIBILITY_SERVICE_ENABLED") || action.equals("ACTION_USAGESTATS_MANAGER_ENABLED")) {
            xkInfo.SetAdminBlockWindow(false);
            xkViewManager.Finish(false);
        } else if (action.equals("ACTION_CLEAR_LAST_SITE_URL")) {
            lastSiteUrl = null;
        } else if (action.equals(Intent.ACTION_SCREEN_ON) || action.equals(Intent.ACTION_SCREEN_OFF)) {
            // From ScreenOnOffReceiver: the device-admin watch sleeps while the screen is off.
            if (running) xkDeviceManager.GetInstance(context, this).SetScreenOnOff(action.equals(Intent.ACTION_SCREEN_ON));
        }

        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        StopProtect();
        super.onDestroy();
    }

    /**
     * Starts whatever is not running yet, so it can be called again to bring back a part that has
     * stopped.
     */
    private void StartProtect() {
        running = true;

        licenseManager.Start();
        xkDeviceManager.GetInstance(context, this).Start();

        if (appDetector == null || !appDetector.isAlive()) {
            appDetector = new XAppDetectkMan();
            appDetector.start();
        }

        ScreenOnOffReceiver.RegisterReceivers(context);

        if (protectManager == null) {
            protectManager = new ProtectManager(context);
            protectManager.StartProtect();
        }
    }

    private void StopProtect() {
        if (!running) return;
        running = false;

        licenseManager.Stop();
        licenseManager.CheckLicenseStop();
        xkDeviceManager.GetInstance(context, this).Stop();

        // XAppDetectkMan loops while this flag is set.
        xkMan.isAppDetectorRunning = false;
        if (appDetector != null) {
            appDetector.interrupt();
            appDetector = null;
        }

        ScreenOnOffReceiver.UnregisterReceiver(context);

        if (protectManager != null) {
            protectManager.StopProtect();
            protectManager = null;
        }
    }
}
