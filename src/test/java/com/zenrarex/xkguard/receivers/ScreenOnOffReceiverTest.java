/*
 * Follows one screen-off/screen-on cycle through ScreenOnOffReceiver with the service running.
 * Screen off must clear screenOn and cancel the 5 s keep-alive alarm, and an adult app coming to
 * the front must then go unblocked. Screen on must reschedule the alarm, empty all four verdict
 * caches and let the detector block the app again. A second screen-on in the same half-day window
 * must leave freshly filled caches alone.
 */
package com.zenrarex.xkguard.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.zenrarex.xk.devicemanager.xkDeviceManager;
import com.zenrarex.xkguard.Host;
import com.zenrarex.xkguard.service.ServiceClass;
import com.zenrarex.xkguard.ui.Activity_Block;
import com.zenrarex.xkguard.xkInfo;

import io.realm.Realm;

import kr.co.zenrarex.privacy.util.cache.RealmCache;
import kr.co.zenrarex.privacy.util.cache.app.AdultAppCache;
import kr.co.zenrarex.privacy.util.cache.movie.AdultMovieCache;
import kr.co.zenrarex.privacy.util.cache.site.AdultCache;
import kr.co.zenrarex.privacy.util.cache.ucc.AdultUccCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ScreenOnOffReceiverTest {
    private Application app;
    private ServiceController<ServiceClass> service;

    /** Screen off puts the detector and the device-admin watch to sleep; screen on wakes both and clears the verdict caches once per half-day. */
    @Test
    public void screenOffAndOn() throws Exception {
        Host.server();
        app = RuntimeEnvironment.getApplication();
        // The window last cleared is kept in memory only: a fresh process has cleared none.
        Field cleared = ScreenOnOffReceiver.class.getDeclaredField("m_strLastClearedCacheTime");
        cleared.setAccessible(true);
        cleared.set(null, null);
        xkInfo.SetBlockXApp(true);
        xkInfo.SetDetectBrowser(false);
        ComponentName adult = new ComponentName("com.adult.example", "com.adult.example.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(adult);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(adult, launcher);
        service = Host.startService();
        // Kept so the thread can be joined at the end even after StopService.
        Thread detector = ServiceClass.appDetector;

        assertNotNull(Host.alarm(5000)); // the device-admin watch's keep-alive
        broadcast(Intent.ACTION_SCREEN_OFF);
        assertFalse(ScreenOnOffReceiver.screenOn);
        // The broadcast must cancel the keep-alive alarm, not just let it lapse.
        assertNull(Host.alarm(5000));
        xkDeviceManager.GetInstance(app, null).Stop(); // what its worker does after ten minutes of screen off
        // Gives the detector 1.5 s to settle into its sleeping state before the caches and the
        // event are added.
        Host.run(1500);
        fillCaches();
        UsageStatsManager usage = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        shadowOf(usage).addEvent(ShadowUsageStatsManager.EventBuilder.buildEvent().setPackage(adult.getPackageName())
                .setClass(adult.getClassName()).setTimeStamp(System.currentTimeMillis()).setEventType(UsageEvents.Event.ACTIVITY_RESUMED).build());
        // The adult app was put in front while the screen was off, so no block may appear in the 3
        // s blocked() waits.
        assertFalse(blocked());

        broadcast(Intent.ACTION_SCREEN_ON);
        assertTrue(ScreenOnOffReceiver.screenOn);
        assertNotNull(Host.alarm(5000));
        // All four entries fillCaches made are gone, because this is the first screen-on since the
        // field was reset.
        assertEquals(0, cached());
        // The woken detector picks up the resumed adult app; its own verdict may land in
        // AdultAppCache, which cached() ignores.
        assertTrue(blocked());

        fillCaches();
        broadcast(Intent.ACTION_SCREEN_ON);
        // Same window as the last clear, so all four new entries survive.
        assertEquals(4, cached());

        ServiceClass.StopService(app);
        service.destroy();
        detector.join(3000);
    }

    /**
     * Sends the broadcast, runs the main looper so the receiver's onReceive executes, then
     * delivers any service intents the receiver queued.
     */
    private void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
        Host.deliver(service);
    }

    /** Whether the detector has opened the app block, waited for up to 3 s. */
    private boolean blocked() {
        // Up to 30 rounds of 100 ms. Each round drains every started activity and skips intents
        // with no component, such as the home intent.
        for (int i = 0; i < 30; i++) {
            for (Intent intent = shadowOf(app).getNextStartedActivity(); intent != null; intent = shadowOf(app).getNextStartedActivity()) {
                if (intent.getComponent() != null && intent.getComponent().getClassName().equals(Activity_Block.class.getName())) return true;
            }
            Host.run(100);
        }
        return false;
    }

    /**
     * Replaces the contents of all four caches with one entry each. The fixed "app" key lets
     * cached() tell this entry apart from verdicts the detector writes.
     */
    private void fillCaches() {
        Realm realm = RealmCache.getInstance(app).getRealm();
        realm.beginTransaction();
        realm.where(AdultCache.class).findAll().deleteAllFromRealm();
        realm.where(AdultUccCache.class).findAll().deleteAllFromRealm();
        realm.where(AdultAppCache.class).findAll().deleteAllFromRealm();
        realm.where(AdultMovieCache.class).findAll().deleteAllFromRealm();
        realm.createObject(AdultCache.class, "site").setSiteType(1);
        realm.createObject(AdultUccCache.class).setType(1);
        realm.createObject(AdultAppCache.class, "app").setType(1);
        realm.createObject(AdultMovieCache.class);
        realm.commitTransaction();
    }

    /** How many of the four entries fillCaches made are still there (the detector may add its own verdict meanwhile). */
    private long cached() {
        // Returns 4 when nothing was cleared and 0 after a clear; the AdultAppCache count only
        // matches the "app" key.
        Realm realm = RealmCache.getInstance(app).getRealm();
        return realm.where(AdultCache.class).count() + realm.where(AdultUccCache.class).count()
                + realm.where(AdultAppCache.class).equalTo("hash", "app").count() + realm.where(AdultMovieCache.class).count();
    }
}
