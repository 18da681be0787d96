package com.zenrarex.xk.commonlib.service;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;

/**
 * The app's accessibility service. The system binds it once the user turns it on; its being
 * connected is what the permission screens check.
 */
public class xkAccessibilityService extends AccessibilityService {
    private static boolean connected = false;

    public static boolean IsAccessibilityEnabled() {
        return connected;
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        connected = true;
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    public boolean onUnbind(Intent intent) {
        connected = false;
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        connected = false;
        super.onDestroy();
    }
}
