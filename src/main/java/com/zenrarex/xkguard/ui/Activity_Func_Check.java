/*
 * Shows the setup screen where the user registers this app as a device administrator and, on
 * Android 5.0 and later, enables its accessibility service. Each state check updates a button and
 * a flag. onResume re-runs the checks after the user returns from a system settings page. The
 * start-service row appears only when both flags are true, and tapping it records the admin
 * setting in xkInfo and moves to Activity_Intro. Below Android 5.0, accessibility counts as done.
 */
package com.zenrarex.xkguard.ui;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.zenrarex.xk.commonlib.handler.OnHandlerMessage;
import com.zenrarex.xk.commonlib.handler.xkHandler;
import com.zenrarex.xk.commonlib.service.xkAccessibilityService;
import com.zenrarex.xk.commonlib.xkUtil;
import com.zenrarex.xk.commonlib.xkVerCheck;
import com.zenrarex.xk.devicemanager.AdminReceiver;
import com.zenrarex.xk.devicemanager.xkDeviceManager;
import com.zenrarex.xkguard.R;
import com.zenrarex.xkguard.xkInfo;

public class Activity_Func_Check extends Activity implements View.OnClickListener, OnHandlerMessage
{
    /**
     * Obtained in initViews; its IsAdmin result drives the admin button and flag.
     */
    private xkDeviceManager deviceManager = null;

    private xkHandler handler = new xkHandler(this);

    private Button accessibilityButton;
    private Button deviceManagerButton;

    /**
     * Set by the update methods, or forced true for accessibility below 5.0, and read by onResume
     * and onBackPressed.
     */
    private boolean adminRegistered;
    private boolean accessibilityRegistered;

    private xkProgress progress;

    private LinearLayout serviceStartLayout;
    private LinearLayout accessibilityLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_function_check);

        initViews();
    }

    private void initViews() {
        progress = new xkProgress(this);
        accessibilityLayout = findViewById(R.id.ll_Accessibility);
        serviceStartLayout = findViewById(R.id.ll_Start_Service);
        deviceManager = xkDeviceManager.GetInstance(this, null);

        deviceManagerButton = findViewById(R.id.btn_Regist_DeviceManager);
        // onResume repeats this check each time the screen comes back, which picks up a
        // registration made in system settings.
        updateDeviceManagerState();

        //안드로이드 5.0 이상
        if (xkVerCheck.IsOS_EqualHigh(Build.VERSION_CODES.LOLLIPOP)) {
            accessibilityLayout.setVisibility(View.VISIBLE);
            findViewById(R.id.ll_Accessibility_Info).setVisibility(View.VISIBLE);
            // accessibilityButton is looked up only on 5.0 and later; below that it stays null, so
            // updateAccessibilityState must not be called there.
            accessibilityButton = findViewById(R.id.btn_Regist_Accessibility);
            updateAccessibilityState();
        } else {
            accessibilityLayout.setVisibility(View.GONE);
            findViewById(R.id.ll_Accessibility_Info).setVisibility(View.GONE);
            // Marking accessibility as registered below 5.0 lets the start-service row appear with
            // device admin alone.
            accessibilityRegistered = true;
        }

        findViewById(R.id.ll_btn_Service_Start).setOnClickListener(this);
    }

    private void updateDeviceManagerState() {
        if(deviceManager.IsAdmin()) {
            deviceManagerButton.setEnabled(false);
            deviceManagerButton.setText(R.string.FuncCheck_Regist_Success);
            adminRegistered = true;
        } else {
            deviceManagerButton.setEnabled(true);
            deviceManagerButton.setText(R.string.FuncCheck_Regist_Need);
            // The click listener is attached only while registration is still needed.
            deviceManagerButton.setOnClickListener(this);
            adminRegistered = false;
        }
    }

    private void updateAccessibilityState() {
        if (xkAccessibilityService.IsAccessibilityEnabled()) {
            accessibilityButton.setEnabled(false);
            accessibilityButton.setText(R.string.FuncCheck_Regist_Success);
            accessibilityRegistered = true;
        } else {
            accessibilityButton.setEnabled(true);
            accessibilityButton.setText(R.string.FuncCheck_Regist_Need);
            accessibilityButton.setOnClickListener(this);
            accessibilityRegistered = false;
        }
    }


    @Override
    public void onBackPressed() {
        // Once both registrations are done, back only shows a toast, so the screen can be left
        // only through the start-service row; before that, back closes it.
        if (adminRegistered && accessibilityRegistered)
            xkUtil.ShowToast(getString(R.string.FuncCheck_Back_Message));
        else
            finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateDeviceManagerState();

        //안드로이드 5.0 이상
        if (xkVerCheck.IsOS_EqualHigh(Build.VERSION_CODES.LOLLIPOP)) {
            updateAccessibilityState();
        }

        // Both flags must be true; below 5.0, accessibilityRegistered is already true from
        // initViews.
        if (adminRegistered && accessibilityRegistered) {
            serviceStartLayout.setVisibility(View.VISIBLE);
        } else {
            serviceStartLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.btn_Regist_DeviceManager) {
            // Opens the system device-admin prompt for AdminReceiver with an explanation string.
            // The outcome is picked up by the check in onResume, not by an activity result.
            Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
            intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN,
                    new ComponentName(this, AdminReceiver.class));
            intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                    getString(R.string.DeviceAdmin_Add_Extra));
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            startActivity(intent);

        } else if (viewId == R.id.btn_Regist_Accessibility) {
            // Opens the system accessibility settings, then shows the Accessibility_Message text
            // through xkUtil.ShowAccessToast.
            Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);

            xkUtil.ShowAccessToast(getString(R.string.Accessibility_Message));

        } else if (viewId == R.id.ll_btn_Service_Start) {
            xkInfo.SetAdmin(true);

            Intent intent = new Intent(Activity_Func_Check.this, Activity_Intro.class);
            // FLAG_ACTIVITY_CLEAR_TOP reuses an existing Activity_Intro in the task and clears the
            // activities above it; finish then removes this screen.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }

    }

    /**
     * Required by OnHandlerMessage; every message sent through handler is ignored here.
     */
    @Override
    public void handleMessage(Message msg) {
    }
}
