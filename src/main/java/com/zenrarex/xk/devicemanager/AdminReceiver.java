package com.zenrarex.xk.devicemanager;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.zenrarex.xk.commonlib.xkDebug;
import com.zenrarex.xk.commonlib.xkUtil;
import com.zenrarex.xkguard.service.ServiceClass;

/**
 * Device admin receiver; its static state is shared with xkDeviceManager and AdminFilter.
 */
public class AdminReceiver extends DeviceAdminReceiver {

    private static String disableMessage = "기기관리자가 비활성화됩니다.\n\n비활성화 하면 애플리케이션이 삭제될 수 있습니다.\n\n[취소]를 눌러 기기관리자를 유지하세요.";
    /**
     * Set by xkDeviceManager Start and Stop; onDisabled reacts only while monitoring runs.
     */
    private static boolean runFlag = false;

    public static void SetRun(boolean run) {
        runFlag = run;
    }

    public static void SetMessage(String message) {
        disableMessage = message;
    }

    @Override
    public void onEnabled(Context context, Intent intent) {
        xkDebug.d("onEnabled");
        AdminMan.Init(context);
        // Re-enabling cancels any report still pending in AdminFilter.
        xkDeviceManager.adminDisabledFlag = false;
    }

    @Override
    public void onDisabled(Context context, Intent intent) {
        xkDebug.d("onDisabled");
        AdminMan.Init(context);
        // Notifies the service at once and leaves adminDisabledFlag for AdminFilter to report when
        // the user leaves settings.
        if (runFlag) {
            Intent serviceIntent = new Intent(context, ServiceClass.class);
            serviceIntent.setAction("ACTION_DEVICEADMIN_AFTER_DISABLED");
            xkUtil.startService(context, serviceIntent);
            xkDeviceManager.adminDisabledFlag = true;
        }
    }

    @Override
    public void onPasswordChanged(Context context, Intent intent) {
    }

    @Override
    public void onPasswordFailed(Context context, Intent intent) {
    }

    @Override
    public void onPasswordSucceeded(Context context, Intent intent) {
    }

    @Override
    public CharSequence onDisableRequested(Context context, Intent intent) {
        return disableMessage;
    }

    @Override
    public DevicePolicyManager getManager(Context context) {
        return super.getManager(context);
    }

    @Override
    public ComponentName getWho(Context context) {
        return super.getWho(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
    }

    @Override
    public IBinder peekService(Context myContext, Intent service) {
        return super.peekService(myContext, service);
    }
}
