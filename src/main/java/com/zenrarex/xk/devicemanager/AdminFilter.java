package com.zenrarex.xk.devicemanager;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;

import com.zenrarex.xk.commonlib.exception.ActivityManagerNullPointerException;
import com.zenrarex.xk.commonlib.monitor.TopPackageMonitorManager;
import com.zenrarex.xk.commonlib.xkUtil;
import com.zenrarex.xkguard.service.ServiceClass;
import com.zenrarex.xkguard.ui.xkViewManager;
import com.zenrarex.xkguard.xkMan;

/**
 * Polled by the worker about every 100 ms while the screen is on; compares the foreground app
 * against permission and admin state and asks ServiceClass to react.
 */
public class AdminFilter {
    private Context context = null;
    private boolean wasOwnForeground = false;
    private boolean accessibilityEnabled;
    private boolean usageStatsEnabled = false;
    /**
     * Shared by the accessibility and usage-stats alerts, so at most one alert of either kind
     * starts per 2000 ms.
     */
    private long lastAlertTime = 0L;
    private static String lastText = "";
    private final TopPackageMonitorManager.Result topResult = new TopPackageMonitorManager.Result();

    /**
     * Records the starting permission states so CheckAdmin reports only changes; below Jelly Bean
     * accessibility is treated as always available.
     */
    AdminFilter(Context context) {
        this.context = context;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            boolean canUseAccessibility;
            try {
                canUseAccessibility = xkUtil.canUseAccessibilityService(getContext());
            } catch (ActivityManagerNullPointerException e) {
                // A failed lookup counts as unavailable.
                canUseAccessibility = false;
            }

            accessibilityEnabled = canUseAccessibility;
        } else {
            accessibilityEnabled = true;
        }

        // Stays false without a UsageStatsManager, so the first grant later sends ENABLED.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && TopPackageMonitorManager.hasUsageStatsManager(getContext())) {
            usageStatsEnabled = TopPackageMonitorManager.canGetUsageStats(getContext());
        }
    }

    private Context getContext() {
        return context;
    }

    /**
     * Permission checks run on every call, before the own-package early return below.
     */
    public void CheckAdmin() {
        String cls;
        String pkg;
        ((xkMan) getContext().getApplicationContext()).getCurrentTopPackageMonitorResult(topResult);
        pkg = topResult.getPkg();
        cls = topResult.getCls();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            boolean canUseAccessibility;
            try {
                canUseAccessibility = xkUtil.canUseAccessibilityService(getContext());
                // Only a false-to-true change sends ENABLED; true-to-false just records the state
                // and the alert below takes over.
                if (accessibilityEnabled != canUseAccessibility) {
                    accessibilityEnabled = canUseAccessibility;
                    if (accessibilityEnabled) {
                        Intent serviceIntent = new Intent(getContext(), ServiceClass.class);
                        serviceIntent.setAction("ACTION_ACCESSIBILITY_SERVICE_ENABLED");
                        xkUtil.startService(getContext(), serviceIntent);
                    }
                }
                if (!canUseAccessibility && pkg != null) {
                    boolean isSettingPkg = isAccessibilitySettingPackage(pkg);
                    boolean viewAlive = xkViewManager.IsView();
                    boolean isOurPkg = pkg.equals(getContext().getPackageName());
                    // Alert only outside the accessibility settings, outside this app, and while
                    // no xkViewManager view is up.
                    if (!isSettingPkg && !isOurPkg && !viewAlive) {
                        long now = SystemClock.elapsedRealtime();
                        // Example: last alert at 8500, now 10000, gap 1500, skipped; the next one
                        // can start after 10500.
                        if (now - lastAlertTime > 2000) {
                            lastAlertTime = now;
                            Intent serviceIntent = new Intent(getContext(), ServiceClass.class);
                            serviceIntent.setAction("ACTION_ACCESSIBILITY_SERVICE_DISABLED");
                            xkUtil.startService(getContext(), serviceIntent);
                        }
                    }
                }
            } catch (ActivityManagerNullPointerException e) {
            }
        }

        // No SDK check here; hasUsageStatsManager alone decides.
        if (TopPackageMonitorManager.hasUsageStatsManager(getContext())) {
            boolean canUseUsageStatsEnabled = TopPackageMonitorManager.canGetUsageStats(getContext());
            if (canUseUsageStatsEnabled) {
                if (!usageStatsEnabled) {
                    usageStatsEnabled = true;
                    Intent serviceIntent = new Intent(getContext(), ServiceClass.class);
                    serviceIntent.setAction("ACTION_USAGESTATS_MANAGER_ENABLED");
                    xkUtil.startService(getContext(), serviceIntent);
                }
            } else {
                if (usageStatsEnabled) {
                    usageStatsEnabled = false;
                }
            }
            // Same rule and shared 2000 ms throttle as the accessibility alert.
            if (!canUseUsageStatsEnabled && pkg != null) {
                boolean isSettingPkg = isUsageAccessSettingPackage(pkg);
                boolean viewAlive = xkViewManager.IsView();
                boolean isOurPkg = pkg.equals(getContext().getPackageName());
                if (!isSettingPkg && !isOurPkg && !viewAlive) {
                    long now = SystemClock.elapsedRealtime();
                    if (now - lastAlertTime > 2000) {
                        lastAlertTime = now;
                        Intent serviceIntent = new Intent(getContext(), ServiceClass.class);
                        serviceIntent.setAction("ACTION_USAGESTATS_MANAGER_DISABLED");
                        xkUtil.startService(getContext(), serviceIntent);
                    }
                }
            }
        }

        // This app in front: remember it and stop; the rules below apply only to other packages.
        if (pkg.equals(getContext().getPackageName())) {
            wasOwnForeground = true;
            return;
        }

        if (wasOwnForeground) {
            if (pkg.equals(getContext().getPackageName())) {
                xkUtil.GoHome();
                return;

            } else {
                // The first other package after this app clears the flag.
                wasOwnForeground = false;
            }
        }

        // onDisabled sets adminDisabledFlag; the report is sent once the user is out of settings,
        // then cleared so it fires once.
        if (!(isSettingPackage(pkg))) {
            if (xkDeviceManager.adminDisabledFlag) {
                Intent serviceIntent = new Intent(getContext(), ServiceClass.class);
                serviceIntent.setAction("ACTION_DEVICEADMIN_DISABLED");
                xkUtil.startService(getContext(), serviceIntent);
                xkDeviceManager.adminDisabledFlag = false;
                return;
            }
        }

        // The settings home screen is never acted on.
        if (xkUtil.IsSettingHomeScreen(pkg, cls)) {
            return;
        }

        if (isSettingPackage(pkg)) {
            // Only below API 14: the installed-app and power-usage detail pages are replaced by
            // the main settings screen, then the user is sent home.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                if (cls.equalsIgnoreCase("com.android.settings.applications.InstalledAppDetails") ||
                        cls.equalsIgnoreCase("com.android.settings.InstalledAppDetails")) {
                    Intent intent = new Intent(Settings.ACTION_SETTINGS);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    getContext().startActivity(intent);
                    xkUtil.GoHome();
                } else if (cls.equalsIgnoreCase("com.android.settings.fuelgauge.PowerUsageDetail")) {
                    Intent intent = new Intent(Settings.ACTION_SETTINGS);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    getContext().startActivity(intent);
                    xkUtil.GoHome();
                }
            }
        } else {
            // On this app manager, its app info activity sends the user home.
            if (pkg.equalsIgnoreCase("com.pantech.app.apkmanager")) {
                if (cls.equalsIgnoreCase("com.pantech.app.apkmanager.activity.StationAppInfoActivity")) {
                    xkUtil.GoHome();
                }
            }
        }
    }

    /**
     * 접근성 설정 화면의 패키지인지 확인
     */
    private boolean isAccessibilitySettingPackage(final String pkg) {
        if (pkg.equals("com.android.settingsaccessibility")) {
            return true;
        }

        // Otherwise match the package that handles the accessibility settings intent; any resolve
        // failure counts as no match.
        Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
        PackageManager pm = getContext().getPackageManager();

        try {
            ComponentName component = intent.resolveActivity(pm);
            if (component.getPackageName().equals(pkg)) {
                return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * 모델 별 설정 패키지가 다를 경우 처리
     */
    public boolean isSettingPackage(final String pkg) {
        // Fixed names first, then whatever package resolves ACTION_SETTINGS on this model.
        if (pkg.equals("com.android.settings") || pkg.equals("com.lge.settings.easy")) {
            return true;
        }

        Intent intent = new Intent(Settings.ACTION_SETTINGS);
        PackageManager pm = getContext().getPackageManager();

        try {
            ComponentName component = intent.resolveActivity(pm);
            if (component.getPackageName().equals(pkg)) {
                return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * 사용 기록 접근 설정 화면의 패키지인지 확인
     */
    private boolean isUsageAccessSettingPackage(final String pkg) {
        // Same fixed name as the accessibility check, then the package handling the usage access
        // intent.
        if (pkg.equals("com.android.settingsaccessibility")) {
            return true;
        }

        Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
        PackageManager pm = getContext().getPackageManager();

        try {
            ComponentName component = intent.resolveActivity(pm);
            if (component.getPackageName().equals(pkg)) {
                return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }
}
