/*
 * Static helpers that launch the home screen, report screen, version and device details, match a
 * package against the apps that handle system intents, check whether this app's accessibility
 * service is enabled, and show toasts. Helpers without a Context argument read the static field,
 * so SetContext must run before them or they throw NullPointerException. Helpers that take a
 * Context use that one and do not touch the field.
 */
package com.zenrarex.xk.commonlib;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.accessibility.AccessibilityManager;
import android.widget.Toast;

import com.zenrarex.xk.commonlib.exception.ActivityManagerNullPointerException;
import com.zenrarex.xk.commonlib.service.xkAccessibilityService;
import com.zenrarex.xk.commonui.toast.xkToast;

/**
 * Static helpers working on the application context given to SetContext.
 */
public class xkUtil {
    /**
     * Null until SetContext runs; every later SetContext call replaces it.
     */
    static Context context = null;

    public static void SetContext(Context ctx) {
        context = ctx;
    }

    /**
     * Falls back to the package name when the package is not installed.
     */
    public static String GetPackageNameToLabelName(String PackageName) {
        // getApplicationInfo throws NameNotFoundException for a package that is not installed,
        // which sends control to the fallback below.
        PackageManager pm = context.getPackageManager();
        try {
            return pm.getApplicationLabel(pm.getApplicationInfo(PackageName, 0)).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return PackageName;
        }
    }

    public static void GoHome() {
        GoHome(2, 500, "");
    }

    public static void GoHome(int nType, long nDelay, String PackageName) {
        xkDebug.d("xkUtil", "GoHome " + nType + " " + PackageName);
        // ACTION_MAIN with CATEGORY_HOME resolves to the launcher; NEW_TASK is required because
        // the stored context is not an activity.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static boolean IsScreenOn() {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // isInteractive is true while the screen is on and the device accepts input.
        return pm.isInteractive();
    }

    /**
     * True only for the activity that opens for Settings.ACTION_SETTINGS.
     */
    public static boolean IsSettingHomeScreen(String pkg, String cls) {
        // resolveActivity gives null when nothing handles ACTION_SETTINGS, so the null check makes
        // the method return false then.
        ComponentName home = new Intent(Settings.ACTION_SETTINGS).resolveActivity(context.getPackageManager());
        return home != null && home.getPackageName().equals(pkg) && home.getClassName().equals(cls);
    }

    public static boolean isSystemMessageApp(Context context, String pkg) {
        // Any installed app that can send SMS to an "smsto:" URI counts, not only the default
        // messaging app.
        return isHandler(context, new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:")), pkg);
    }

    public static boolean isContactsApps(Context context, String pkg, String cls) {
        // Matches by package only, against apps that declare the contacts launcher category.
        return isHandler(context, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_CONTACTS), pkg);
    }

    public static boolean isCallerApp(Context context, String pkg, String cls) {
        // Matches by package only, against every app that handles ACTION_DIAL.
        return isHandler(context, new Intent(Intent.ACTION_DIAL), pkg);
    }

    private static boolean isHandler(Context context, Intent intent, String pkg) {
        // With flag 0 the query lists every matching activity. The loop stops at the first one
        // from pkg; an empty list gives false.
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(intent, 0)) {
            if (info.activityInfo.packageName.equals(pkg))
                return true;
        }
        return false;
    }

    public static String GetAppVersion() {
        try {
            // Reads versionName from this app's own package info, looked up by its own package
            // name.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String GetOSVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String GetDeviceModel() {
        return Build.MODEL;
    }

    public static void startService(Context context, Intent intent) {
        context.startService(intent);
    }

    /**
     * True while the system lists this app's xkAccessibilityService as enabled.
     */
    public static boolean canUseAccessibilityService(Context context) throws ActivityManagerNullPointerException {
        // A null manager is reported by the checked exception rather than as false, so callers can
        // tell "cannot check" apart from "not enabled".
        AccessibilityManager am = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        if (am == null)
            throw new ActivityManagerNullPointerException();
        // FEEDBACK_ALL_MASK lists enabled services of every feedback type. This reads the system's
        // enabled list, unlike IsAccessibilityEnabled, which only tracks whether the service is
        // bound.
        for (AccessibilityServiceInfo info : am.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)) {
            ServiceInfo service = info.getResolveInfo().serviceInfo;
            // Both the package and the fully qualified class name must match, so a service of the
            // same name in another app does not count.
            if (service.packageName.equals(context.getPackageName()) && service.name.equals(xkAccessibilityService.class.getName()))
                return true;
        }
        return false;
    }

    public static void ShowToast(String message) {
        // Uses the app's own xkToast rather than a plain system toast.
        new xkToast(context).ShowToast(message);
    }

    /**
     * Plain long toast, for guidance read while a system settings screen is in front.
     */
    public static void ShowAccessToast(String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
}
