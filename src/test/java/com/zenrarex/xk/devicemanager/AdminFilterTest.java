/*
 * Runs ServiceClass under Robolectric and follows the guard views it puts in its overlay window,
 * driving it with alternating Host.deliver and Host.run. It first waits until
 * View_Block_Accessibility shows. With this app's accessibility service reported enabled, it waits
 * until the overlay is gone. A device-admin-disabled broadcast must then bring up View_BlockAdmin,
 * and the test ends by stopping the service and joining its detector thread.
 */
package com.zenrarex.xk.devicemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;

import com.zenrarex.xk.commonlib.service.xkAccessibilityService;
import com.zenrarex.xkguard.Host;
import com.zenrarex.xkguard.R;
import com.zenrarex.xkguard.service.ServiceClass;
import com.zenrarex.xkguard.ui.block.View_BlockAdmin;
import com.zenrarex.xkguard.ui.block.View_Block_Accessibility;
import com.zenrarex.xkguard.ui.xkViewManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AdminFilterTest {
    /** The running service's watch notices accessibility going off and on, and device admin going off, and the guards follow. */
    @Test
    public void watch() throws Exception {
        Host.server();
        Application app = RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        ServiceController<ServiceClass> service = Host.startService();
        // Read before the service stops, so the thread can still be joined at the end.
        Thread detector = ServiceClass.appDetector;

        // Bounded wait of at most 40 rounds of Host.run(100); if no view appears, the assertion
        // below fails instead of the test hanging.
        for (int i = 0; i < 40 && !xkViewManager.IsView(); i++) {
            Host.deliver(service);
            Host.run(100);
        }
        assertEquals(View_Block_Accessibility.class, guard().getClass());

        // Builds an entry naming this app's xkAccessibilityService and reports it as the only
        // enabled accessibility service.
        ServiceInfo ours = new ServiceInfo();
        ours.packageName = app.getPackageName();
        ours.name = xkAccessibilityService.class.getName();
        ResolveInfo resolved = new ResolveInfo();
        resolved.serviceInfo = ours;
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        info.setResolveInfo(resolved);
        shadowOf((AccessibilityManager) app.getSystemService(Context.ACCESSIBILITY_SERVICE)).setEnabledAccessibilityServiceList(Collections.singletonList(info));
        // At most 20 rounds for the guard to be taken down once accessibility is on.
        for (int i = 0; i < 20 && xkViewManager.IsView(); i++) {
            Host.deliver(service);
            Host.run(100);
        }
        assertFalse(xkViewManager.IsView());

        new AdminReceiver().onReceive(app, new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED));
        // A single deliver after the broadcast is enough for the admin guard to be on top.
        Host.deliver(service);
        assertEquals(View_BlockAdmin.class, guard().getClass());
        guard().findViewById(R.id.btn_OK).performClick();

        ServiceClass.StopService(app);
        service.destroy();
        // Waits at most 3000 ms for the detector thread to end.
        detector.join(3000);
    }

    /** The guard on top of the one overlay window. */
    private static View guard() {
        // Exactly one overlay is expected; the last child of rl_View is the one drawn on top.
        assertEquals(1, Host.overlays().size());
        ViewGroup content = Host.overlays().get(0).findViewById(R.id.rl_View);
        return content.getChildAt(content.getChildCount() - 1);
    }
}
