/*
 * Checks the guard views that the service puts over the screen when device admin, accessibility or
 * usage access is turned off. Intents with those actions are started on ServiceClass, and each
 * guard is found as the top child of the single overlay window. With overlay drawing allowed a
 * guard shows at once. Without it, Activity_CheckOverlayPermission is started and asks the system
 * overlay settings for a result; only a granted return shows the waiting guard, and a later
 * request replaces an earlier one. Guard buttons close the overlay and open the matching settings
 * or permission screen.
 */
package com.zenrarex.xkguard.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenrarex.xkguard.Host;
import com.zenrarex.xkguard.R;
import com.zenrarex.xkguard.service.ServiceClass;
import com.zenrarex.xkguard.ui.block.ViewRequestSettingsAccessibility;
import com.zenrarex.xkguard.ui.block.ViewRequestSettingsUsageStatsManager;
import com.zenrarex.xkguard.ui.block.View_BlockAdmin;
import com.zenrarex.xkguard.ui.block.View_Block_Accessibility;
import com.zenrarex.xkguard.xkInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class OverlayGuardTest {
    private Application app;
    /**
     * One service instance, created in setUp, receives every intent that send starts.
     */
    private ServiceController<ServiceClass> service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(ServiceClass.class).create();
    }

    /** Each guard opens over the screen when its permission goes off; its buttons close it or lead to the settings. */
    @Test
    public void guardsOpenAndClose() {
        // Overlay drawing is granted, so each guard opens directly without the asking screen.
        ShadowSettings.setCanDrawOverlays(true);

        send("ACTION_DEVICEADMIN_AFTER_DISABLED");
        // The admin-disabled guard also raises the admin block flag, and pressing its button
        // clears it.
        assertTrue(xkInfo.IsAdminBlockWindow());
        shown(View_BlockAdmin.class).findViewById(R.id.btn_Permission).performClick();
        assertTrue(Host.overlays().isEmpty());
        assertFalse(xkInfo.IsAdminBlockWindow());
        // The admin guard's button opens the system permission screen with Type BlockInvalidation.
        Intent permission = shadowOf(app).getNextStartedActivity();
        assertEquals(RequestSystemPermissionActivity.class.getName(), permission.getComponent().getClassName());
        assertEquals("BlockInvalidation", permission.getStringExtra("Type"));

        send("ACTION_ACCESSIBILITY_SERVICE_DISABLED");
        View_Block_Accessibility accessibility = shown(View_Block_Accessibility.class);
        assertEquals(app.getString(R.string.Invalidation_Accessibility), ((TextView) accessibility.findViewById(R.id.tv_Contents)).getText().toString());
        // Turning accessibility back on closes its guard with no screen started.
        send("ACTION_ACCESSIBILITY_SERVICE_ENABLED");
        assertTrue(Host.overlays().isEmpty());
        assertNull(shadowOf(app).getNextStartedActivity());

        send("ACTION_USAGESTATS_MANAGER_DISABLED");
        shown(ViewRequestSettingsUsageStatsManager.class).findViewById(R.id.btn_Permission).performClick();
        assertTrue(Host.overlays().isEmpty());
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        // The accessibility request guard can also be opened through this static call, not only by
        // a service action.
        Activity_CheckOverlayPermission.showRequestSettingsAccessibility(app);
        shown(ViewRequestSettingsAccessibility.class).findViewById(R.id.btn_Permission).performClick();
        assertTrue(Host.overlays().isEmpty());
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        // Accessibility settings open together with the Accessibility_Message toast.
        assertEquals(app.getString(R.string.Accessibility_Message), ShadowToast.getTextOfLatestToast());
    }

    /** Without the overlay permission the guard first asks for it: granted, the guard opens; refused, nothing does. */
    @Test
    public void overlayPermissionFirst() throws Exception {
        // Without overlay permission the service starts the asking screen instead of showing a
        // guard.
        ShadowSettings.setCanDrawOverlays(false);

        send("ACTION_ACCESSIBILITY_SERVICE_DISABLED");
        Activity ask = Host.launch(shadowOf(app).getNextStartedActivity());
        Intent settings = shadowOf(ask).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        // The settings request names this package, so the system page opens for this app.
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        // A cancelled result finishes the asking screen and shows no guard.
        shadowOf(ask).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertTrue(ask.isFinishing());
        assertTrue(Host.overlays().isEmpty());

        send("ACTION_DEVICEADMIN_DISABLED");
        ask = Host.launch(shadowOf(app).getNextStartedActivity());
        settings = shadowOf(ask).getNextStartedActivityForResult().intent;
        // The permission is granted before the OK result arrives, as when the user enables it on
        // the settings page; the admin guard then shows.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(ask).receiveResult(settings, Activity.RESULT_OK, null);
        // The admin guard's OK button also closes the overlay.
        shown(View_BlockAdmin.class).findViewById(R.id.btn_OK).performClick();
        assertTrue(Host.overlays().isEmpty());
    }

    /** A second request while the permission is asked for replaces the first one. */
    @Test
    public void laterRequestReplacesTheWaitingOne() {
        ShadowSettings.setCanDrawOverlays(false);
        send("ACTION_DEVICEADMIN_DISABLED");
        // The asking screen is built by hand so the second request can be delivered to it as a new
        // intent instead of opening a fresh screen.
        ActivityController<Activity_CheckOverlayPermission> ask = Robolectric.buildActivity(Activity_CheckOverlayPermission.class, shadowOf(app).getNextStartedActivity()).setup();
        send("ACTION_USAGESTATS_MANAGER_DISABLED");
        // Arrives while the first request is waiting; after the grant only the usage access guard
        // shows, so the admin request was replaced.
        ask.newIntent(shadowOf(app).getNextStartedActivity());

        Intent settings = shadowOf(ask.get()).getNextStartedActivityForResult().intent;
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(ask.get()).receiveResult(settings, Activity.RESULT_OK, null);
        shown(ViewRequestSettingsUsageStatsManager.class).findViewById(R.id.btn_Permission).performClick();
        assertTrue(Host.overlays().isEmpty());
    }

    /**
     * Starts the service with the action, then has Host deliver that started intent to the service
     * built in setUp, because startService alone does not run the service under Robolectric.
     */
    private void send(String action) {
        app.startService(new Intent(app, ServiceClass.class).setAction(action));
        Host.deliver(service);
    }

    /** The guard on top of the one overlay window. */
    private static <T extends View> T shown(Class<T> type) {
        // Fails unless exactly one overlay window is open; the last child of its rl_View is taken
        // as the guard on top.
        assertEquals(1, Host.overlays().size());
        ViewGroup content = Host.overlays().get(0).findViewById(R.id.rl_View);
        return type.cast(content.getChildAt(content.getChildCount() - 1));
    }
}
