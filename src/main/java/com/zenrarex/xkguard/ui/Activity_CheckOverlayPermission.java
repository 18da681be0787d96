/*
 * Gates four kinds of screens shown by xkViewManager behind the draw-over-other-apps permission.
 * Each static entry point shows its screen at once when the permission is present. Otherwise it
 * launches this activity in a new task with a Type extra. The activity opens the system overlay
 * settings page for this package. When that page returns, the activity re-checks the permission,
 * runs the screen matching Type if it was granted, and finishes either way. Every path sets the
 * admin block window flag in xkInfo before showing a screen.
 */
package com.zenrarex.xkguard.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import com.zenrarex.xkguard.xkInfo;

//마시멜로 이상의 버전에서 Overlay 권한이 있는지 체크한다.
public class Activity_CheckOverlayPermission extends Activity
{
    /**
     * Used as the request code for the settings screen. It has the same value as
     * ACTION_BLOCK_ACCESSIBILITY, but that one travels only in the "Type" extra, so the two never
     * meet.
     */
    private static final int OVERLAY_REQUEST_CODE = 100;

    //------------------------------------------
    //타입
    //------------------------------------------
    private static final int ACTION_BLOCK_ACCESSIBILITY = 100;
    /**
     * ACTION_APPUSAGE_SHOW is 206 and ACTION_ACCESSIBILITY_SHOW is 207. Any other Type, including
     * the default 0 when the extra is missing, makes handleRequestType do nothing.
     */
    private static final int ACTION_BLOCK_ADMIN = 101;
    private static final int ACTION_APPUSAGE_SHOW = 206;
    private static final int ACTION_ACCESSIBILITY_SHOW = 207;

    //-----------------------------------
    //초기 Admin 차단
    //-----------------------------------
    public static void blockAdmin(Context context)
    {
        // With the permission already granted, the screen is shown directly and this activity is
        // never started.
        if (isCanOverlayPermission(context))
        {
            xkInfo.SetAdminBlockWindow(true);
            xkViewManager.BlockAdmin();
        }
        else
        {
            // Otherwise the request is deferred: the Type extra tells onActivityResult which
            // screen to show once the user grants the permission.
            Intent intent = createOverlayIntent(context);
            intent.putExtra("Type", ACTION_BLOCK_ADMIN);
            context.startActivity(intent);
        }
    }

    //-----------------------------------
    //초기 Accessibility 차단
    //-----------------------------------
    public static void blockAccessibility(Context context, String strType)
    {
        if (isCanOverlayPermission(context))
        {
            xkInfo.SetAdminBlockWindow(true);
            xkViewManager.BlockAccessibility(strType);
        }
        else
        {
            Intent intent = createOverlayIntent(context);
            intent.putExtra("Type", ACTION_BLOCK_ACCESSIBILITY);
            // StrType travels with the Intent so BlockAccessibility gets the same argument after
            // the round trip through settings.
            intent.putExtra("StrType", strType);
            context.startActivity(intent);
        }
    }

    //-----------------------------------
    //접근성 설정을 요청한다.
    //-----------------------------------
    public static void showRequestSettingsAccessibility(Context context)
    {
        if (isCanOverlayPermission(context))
        {
            xkInfo.SetAdminBlockWindow(true);
            xkViewManager.showRequestSettingsAccessibility();
        }
        else
        {
            Intent intent = createOverlayIntent(context);
            intent.putExtra("Type", ACTION_ACCESSIBILITY_SHOW);
            context.startActivity(intent);
        }
    }

    //-----------------------------------
    //사용경과정보접근성 설정을 요청한다.
    //-----------------------------------
    public static void showRequestSettingsUsageStatsManager(Context context)
    {
        if (isCanOverlayPermission(context))
        {
            xkInfo.SetAdminBlockWindow(true);
            xkViewManager.showRequestSettingsUsageStatsManager();
        }
        else
        {
            Intent intent = createOverlayIntent(context);
            intent.putExtra("Type", ACTION_APPUSAGE_SHOW);
            context.startActivity(intent);
        }
    }

    private static Intent createOverlayIntent(Context context)
    {
        Intent intent = new Intent(context, Activity_CheckOverlayPermission.class);
        // FLAG_ACTIVITY_NEW_TASK lets callers start this activity from a non-activity context such
        // as a service.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    //---------------------------------------
    //Overlay 권한 여부
    //---------------------------------------
    public static boolean isCanOverlayPermission(Context context)
    {
        // Returns true below M without asking the system; from M on, Settings.canDrawOverlays
        // reports the current state.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)  //Build.VERSION_CODES.M 이상에서는 Overlay 권한 필요
        {
            return Settings.canDrawOverlays(context);
        }
        else
        {
            return true;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Android 8.0 exactly gets an unspecified orientation; every other version is locked to
        // portrait.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // The settings page opens immediately, since this activity sets no layout of its own.
        requestOverlayPermission(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        // A new launch while this activity exists replaces the request and opens the overlay
        // settings screen again.
        setIntent(intent);
        requestOverlayPermission(getIntent());
    }

    private void requestOverlayPermission(Intent oldIntent)
    {
        // The package: URI opens this app's own entry in the overlay settings; the request type is
        // read later from getIntent in onActivityResult.
        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
        settingsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // startActivityForResult brings control back to onActivityResult with OVERLAY_REQUEST_CODE
        // when the user leaves the settings page.
        startActivityForResult(settingsIntent, OVERLAY_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == OVERLAY_REQUEST_CODE)
        {
            // The permission is re-checked rather than relying on resultCode; if the user backs
            // out without granting it, nothing is shown.
            if (isCanOverlayPermission(this))
            {
                handleRequestType(getIntent());
            }

            // finish runs whether or not the permission was granted, so each launch makes a single
            // trip to settings.
            finish();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    //-----------------------------------------
    //넘어온 타입으로 화면을 표시해준다.
    //-----------------------------------------
    private void handleRequestType(Intent intent)
    {
        // A missing Type gives 0, which matches no case.
        int type = intent.getIntExtra("Type", 0);

        switch (type)
        {
            case ACTION_BLOCK_ACCESSIBILITY:
            {
                // StrType may be null if the launching Intent lacked it; it is passed on as it is.
                String strType = intent.getStringExtra("StrType");
                xkInfo.SetAdminBlockWindow(true);
                xkViewManager.BlockAccessibility(strType);
            }
            break;

            case ACTION_BLOCK_ADMIN:
            {
                xkInfo.SetAdminBlockWindow(true);
                xkViewManager.BlockAdmin();
            }
            break;

            case ACTION_ACCESSIBILITY_SHOW:
            {
                xkInfo.SetAdminBlockWindow(true);
                xkViewManager.showRequestSettingsAccessibility();
            }
            break;

            case ACTION_APPUSAGE_SHOW:
            {
                xkInfo.SetAdminBlockWindow(true);
                xkViewManager.showRequestSettingsUsageStatsManager();
            }
            break;
        }
    }
}
