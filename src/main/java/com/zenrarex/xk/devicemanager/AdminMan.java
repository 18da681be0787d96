package com.zenrarex.xk.devicemanager;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

/**
 * Static holder: Init must run before IsAdmin or SetAdminDisable, or they throw
 * NullPointerException.
 */
public class AdminMan {

    private static DevicePolicyManager policyManager;
    private static ComponentName adminComponent;

    public static void Init(Context context) {
        // Only the first call's context is used; later calls do nothing.
        if (policyManager == null) {
            policyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            adminComponent = new ComponentName(context, AdminReceiver.class);
        }
    }

    public static boolean IsAdmin() {
        return policyManager.isAdminActive(adminComponent);
    }

    public static void SetAdminDisable() {
        policyManager.removeActiveAdmin(adminComponent);
    }
}
