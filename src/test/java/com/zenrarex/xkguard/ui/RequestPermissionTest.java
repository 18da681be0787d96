/*
 * Walks the setup permission screens: the runtime permission list, the system permission list and
 * the function check screen. Each request button is pressed and its grant is then faked through
 * Robolectric shadows: runtime grants, the AppOps usage mode, a Host switch for device admin and
 * an accessibility service created and connected by hand. A pause and resume makes a screen
 * re-read those states. Next or start stays hidden until the needed rows are granted, and start
 * marks the app as admin in xkInfo and opens the intro screen. setUp and tearDown reset admin,
 * accessibility and usage access so no test inherits another's grants.
 */
package com.zenrarex.xkguard.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.zenrarex.xk.commonlib.service.xkAccessibilityService;
import com.zenrarex.xkguard.Host;
import com.zenrarex.xkguard.R;
import com.zenrarex.xkguard.xkInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RequestPermissionTest {
    private Application app;
    /**
     * Kept so tearDown can destroy the accessibility service a test turned on.
     */
    private ServiceController<xkAccessibilityService> accessibility;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Host.deviceAdmin(false);
        // The system unbinds the accessibility service, whatever an earlier test left bound.
        Robolectric.buildService(xkAccessibilityService.class).create().destroy();
        // Usage access starts as ignored, so its row begins as needing registration.
        usageAccess(AppOpsManager.MODE_IGNORED);
    }

    @After
    public void tearDown() {
        if (accessibility != null) {
            accessibility.destroy();
        }
        Host.deviceAdmin(false);
    }

    private void accessibilityOn() {
        accessibility = Robolectric.buildService(xkAccessibilityService.class).create();
        // onServiceConnected is called directly because creating the service does not connect it
        // here; afterwards the screens report accessibility as on.
        ReflectionHelpers.callInstanceMethod(accessibility.get(), "onServiceConnected");
    }

    private void usageAccess(int mode) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), mode);
    }

    private static Button row(Activity activity, int index) {
        // Each child of LinearLayoutContents is one permission row with its own
        // ButtonPermissionRequest, and index picks the row in layout order.
        return (Button) ((ViewGroup) activity.findViewById(R.id.LinearLayoutContents)).getChildAt(index).findViewById(R.id.ButtonPermissionRequest);
    }

    private String action() {
        return shadowOf(app).getNextStartedActivity().getAction();
    }

    private void answer(Activity activity, int result) {
        // Answers the last request the screen made; on a grant the permissions are first granted
        // to the app, so later checks by the screen find them held.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (result == PackageManager.PERMISSION_GRANTED) {
            shadowOf(app).grantPermissions(request.requestedPermissions);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {result, result});
    }

    @Test
    public void runtimePermissionsRequestedThenNextOpensSystemPermissions() throws Exception {
        Activity screen = Host.launch(new Intent(app, RequestPermissionActivity.class));
        View next = screen.findViewById(R.id.ll_Next);
        assertEquals(app.getString(R.string.PermissionGrant), row(screen, 0).getText().toString());
        // Next is hidden while the runtime rows are not granted.
        assertEquals(View.GONE, next.getVisibility());

        row(screen, 0).performClick();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        // After the grant, row 0 reads PermissionGranted and is disabled, yet next stays hidden
        // because the location row is still open.
        answer(screen, PackageManager.PERMISSION_GRANTED);
        assertEquals(app.getString(R.string.PermissionGranted), row(screen, 0).getText().toString());
        assertFalse(row(screen, 0).isEnabled());
        assertEquals(View.GONE, next.getVisibility());

        row(screen, 1).performClick();
        // A denial shows the never-again toast formatted with the permission's label and keeps
        // next hidden, while the row can still be pressed again.
        answer(screen, PackageManager.PERMISSION_DENIED);
        assertEquals(app.getString(R.string.PermissionDenyNeverAgain, "위치"), Host.toast());
        assertEquals(View.GONE, next.getVisibility());

        row(screen, 1).performClick();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        answer(screen, PackageManager.PERMISSION_GRANTED);
        // With rows 0 and 1 granted, next appears.
        assertEquals(View.VISIBLE, next.getVisibility());

        screen.findViewById(R.id.ll_btn_Service_Start).performClick();
        assertTrue(Host.next() instanceof RequestSystemPermissionActivity);
    }

    @Test
    public void systemPermissionsEachRequestedThenStartSetsSetupDone() throws Exception {
        ActivityController<RequestSystemPermissionActivity> controller = Robolectric.buildActivity(RequestSystemPermissionActivity.class).setup();
        Activity screen = controller.get();
        View start = screen.findViewById(R.id.ll_Start_Service);
        // All three system rows start as needing registration, because setUp turned admin,
        // accessibility and usage access off.
        for (int i = 0; i < 3; i++) {
            assertEquals(app.getString(R.string.FuncCheck_Regist_Need), row(screen, i).getText().toString());
        }
        assertEquals(View.GONE, start.getVisibility());

        row(screen, 0).performClick();
        Intent admin = shadowOf(app).getNextStartedActivity();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, admin.getAction());
        Host.deviceAdmin(true);
        // The pause and resume make the screen re-read the admin state, as it would on returning
        // from the system page.
        controller.pause().resume();
        assertEquals(app.getString(R.string.FuncCheck_Regist_Success), row(screen, 0).getText().toString());
        // Start stays hidden while only admin is granted.
        assertEquals(View.GONE, start.getVisibility());

        row(screen, 1).performClick();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, action());
        // Accessibility settings open with the Accessibility_Message toast; the service is then
        // turned on and picked up by the next resume.
        assertEquals(app.getString(R.string.Accessibility_Message), Host.toast());
        accessibilityOn();
        row(screen, 2).performClick();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, action());
        usageAccess(AppOpsManager.MODE_ALLOWED);
        // One resume picks up both accessibility and usage access, after which all three rows are
        // granted and start appears.
        controller.pause().resume();
        assertEquals(app.getString(R.string.FuncCheck_Regist_Success), row(screen, 2).getText().toString());
        assertEquals(View.VISIBLE, start.getVisibility());

        // Start sets the admin flag, opens the intro screen and finishes this screen.
        screen.findViewById(R.id.ll_btn_Service_Start).performClick();
        assertTrue(xkInfo.IsAdmin());
        Intent intro = shadowOf(app).getNextStartedActivity();
        assertEquals(Activity_Intro.class.getName(), intro.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void funcCheckRequestsAdminAndAccessibilityThenStartSetsSetupDone() throws Exception {
        ActivityController<Activity_Func_Check> controller = Robolectric.buildActivity(Activity_Func_Check.class).setup();
        Activity screen = controller.get();
        View start = screen.findViewById(R.id.ll_Start_Service);
        assertEquals(View.GONE, start.getVisibility());

        // Each button starts its system page: first the admin request, then the accessibility
        // settings.
        screen.findViewById(R.id.btn_Regist_DeviceManager).performClick();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, action());
        screen.findViewById(R.id.btn_Regist_Accessibility).performClick();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, action());
        Host.deviceAdmin(true);
        accessibilityOn();
        // Both grants are made before a single resume; start then appears even though usage access
        // was left ignored by setUp.
        controller.pause().resume();
        assertEquals(app.getString(R.string.FuncCheck_Regist_Success), ((Button) screen.findViewById(R.id.btn_Regist_Accessibility)).getText().toString());
        assertEquals(View.VISIBLE, start.getVisibility());

        screen.findViewById(R.id.ll_btn_Service_Start).performClick();
        assertTrue(xkInfo.IsAdmin());
        assertEquals(Activity_Intro.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
