package com.zenrarex.xkguard.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;

import com.zenrarex.xkguard.Host;
import com.zenrarex.xkguard.service.ServiceClass;
import com.zenrarex.xkguard.xkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class LicenseManagerTest {
    /** The hourly alarm's check reaches /License, which refuses: the service records the refusal and its message. */
    @Test
    public void hourlyCheckRecordsRefusal() throws Exception {
        Host.server();
        Application app = RuntimeEnvironment.getApplication();
        xkInfo.SetLicense(true, "");
        ServiceController<ServiceClass> service = Host.startService();
        // The start's own checks are left out: the alarm's check is the one under test.
        shadowOf(app).clearStartedServices();

        shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).fireAlarm(Host.alarm(AlarmManager.INTERVAL_HOUR));
        for (int i = 0; i < 50 && xkInfo.IsLicense(); i++) {
            Host.deliver(service);
            Host.run(100);
        }

        assertFalse(xkInfo.IsLicense());
        assertEquals("라이선스가 확인되지 않았습니다.", xkInfo.GetLicenseMessage());
        ServiceClass.StopService(app);
        service.destroy();
    }
}
