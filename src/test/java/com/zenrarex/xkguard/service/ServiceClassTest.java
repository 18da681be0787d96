/*
 * Tests ServiceClass directly. It checks start and stop, with the detector thread, the screen
 * receiver and the hourly and 5 s alarms. It checks revival of a dead detector by the keep-alive
 * alarm, recording of licence results sent as "License" intents, and the site check behind
 * startServiceDetectSite. setUp prepares Host.server() and keeps the shadow AlarmManager for tests
 * that fire alarms. Tests that build the service by hand deliver intents themselves through
 * send(), because Robolectric doesn't run onStartCommand for app.startService.
 */
package com.zenrarex.xkguard.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenrarex.xkguard.Host;
import com.zenrarex.xkguard.receivers.ScreenOnOffReceiver;
import com.zenrarex.xkguard.retrofit.XUccUtil;
import com.zenrarex.xkguard.ui.Activity_Block;
import com.zenrarex.xkguard.xkInfo;
import com.zenrarex.xkguard.xkMan;

import io.realm.Realm;
import kr.co.zenrarex.privacy.util.cache.RealmCache;
import kr.co.zenrarex.privacy.util.cache.site.AdultCache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class ServiceClassTest {
    private Application app;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() throws Exception {
        Host.server();
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** StartService starts the protection and keeps the flag; StopService ends it and clears the flag. */
    @Test
    public void startAndStop() throws Exception {
        // Starting must switch on each piece: the stored flag, a live detector thread, the
        // registered screen receiver, and the hourly and 5 s alarms.
        ServiceController<ServiceClass> service = Host.startService();
        Thread detector = ServiceClass.appDetector;
        assertTrue(xkInfo.IsStartService());
        assertTrue(detector.isAlive());
        assertTrue(ScreenOnOffReceiver.bRegistered);
        assertNotNull(Host.alarm(AlarmManager.INTERVAL_HOUR));
        assertNotNull(Host.alarm(5000));

        stop(service, detector);
        assertFalse(xkInfo.IsStartService());
        assertFalse(detector.isAlive());
        assertFalse(ScreenOnOffReceiver.bRegistered);
        // The hourly alarm is cancelled on stop.
        assertNull(Host.alarm(AlarmManager.INTERVAL_HOUR));
    }

    /** The keep-alive alarm brings back a stopped detector; once the service is switched off it only stops it again. */
    @Test
    public void keepAlive() throws Exception {
        ServiceController<ServiceClass> service = Host.startService();
        Thread stopped = ServiceClass.appDetector;
        // Clearing the running flag and interrupting the thread make the detector end as if it had
        // died; the join ensures it has ended before the alarm fires.
        xkMan.isAppDetectorRunning = false;
        stopped.interrupt();
        stopped.join(3000);

        // Firing the alarm queues its service intent, which Host.deliver passes to the running
        // service.
        alarms.fireAlarm(Host.alarm(5000));
        Host.deliver(service);
        Host.polling();
        // A new thread object, not the old one restarted, must now be running.
        assertTrue(ServiceClass.appDetector != stopped && ServiceClass.appDetector.isAlive());

        stop(service, ServiceClass.appDetector);
        // The alarm's own intent: the device-admin watch may have queued others meanwhile.
        Intent keepAlive = shadowOf(Host.alarm(5000).operation).getSavedIntent();
        // A fresh service instance gets the alarm's intent after the service was switched off,
        // with start id 1.
        ServiceController<ServiceClass> woken = Robolectric.buildService(ServiceClass.class, keepAlive).create().startCommand(0, 1);
        // With the service off, the keep-alive only makes the service stop itself and starts no
        // detector.
        assertTrue(shadowOf(woken.get()).isStoppedBySelf());
        assertNull(ServiceClass.appDetector);
    }

    /** Each licence outcome LicenseManager reports is recorded with its message. */
    @Test
    public void licenceResults() throws Exception {
        // Created without a start command, so only the intents passed through send() reach
        // onStartCommand.
        ServiceController<ServiceClass> service = Robolectric.buildService(ServiceClass.class).create();
        // "Expire" and "Fail" both clear the licence and store their message; "Success" sets it.
        send(service, new Intent(app, ServiceClass.class).setAction("License").putExtra("Type", "Expire").putExtra("Message", "만료"));
        assertFalse(xkInfo.IsLicense());
        assertEquals("만료", xkInfo.GetLicenseMessage());
        send(service, new Intent(app, ServiceClass.class).setAction("License").putExtra("Type", "Success"));
        assertTrue(xkInfo.IsLicense());
        send(service, new Intent(app, ServiceClass.class).setAction("License").putExtra("Type", "Fail").putExtra("Message", "거부"));
        assertFalse(xkInfo.IsLicense());
        assertEquals("거부", xkInfo.GetLicenseMessage());
        service.destroy();
    }

    /** An adult page is logged and covered by the site block once, until the block screen clears it; a safe page is left alone. */
    @Test
    public void siteCheck() throws Exception {
        xkInfo.SetBlockXSite(true);
        ServiceController<ServiceClass> service = Robolectric.buildService(ServiceClass.class).create();
        String adult = "http://adult.example/page";

        // The page is reported as coming from this app's own package; the safe page is given 1.5 s
        // and must start nothing.
        ServiceClass.startServiceDetectSite(app, app.getPackageName(), "http://safe.example/");
        Host.run(1500);
        assertNull(shadowOf(app).getNextStartedActivity());

        ServiceClass.startServiceDetectSite(app, app.getPackageName(), adult);
        Intent block = Host.started();
        assertEquals(Activity_Block.class.getName(), block.getComponent().getClassName());
        // 3000 is the site block type, with the URL as its content.
        assertEquals(3000, block.getIntExtra("BlockType", 0));
        assertEquals(adult, block.getStringExtra("BlockContent"));
        // The adult page is written once to BlockSiteLog.
        assertEquals(1, logged(adult));

        // The same URL again is not blocked a second time while it is still the last blocked one.
        ServiceClass.startServiceDetectSite(app, app.getPackageName(), adult);
        Host.run(1500);
        assertNull(shadowOf(app).getNextStartedActivity());

        // The action the block screen's close button sends resets the last URL, so the same page
        // blocks again.
        send(service, new Intent(app, ServiceClass.class).setAction("ACTION_CLEAR_LAST_SITE_URL"));
        ServiceClass.startServiceDetectSite(app, app.getPackageName(), adult);
        assertEquals(adult, Host.started().getStringExtra("BlockContent"));
        service.destroy();
    }

    /** A page's cached safe verdict is used without asking again; a domain seen safe doesn't cover its listed pages. */
    @Test
    public void cachedSafeVerdicts() throws Exception {
        xkInfo.SetBlockXSite(true);
        Realm realm = RealmCache.getInstance(app).getRealm();
        realm.beginTransaction();
        // The key is the MD5 of scheme, host and explicit port; -1 caches the domain as safe, so
        // its root page passes without a block.
        realm.createObject(AdultCache.class, XUccUtil.md5Hex("http://adult-videos.example:80")).setSiteType(-1);
        realm.commitTransaction();
        ServiceClass.startServiceDetectSite(app, app.getPackageName(), "http://adult-videos.example/");
        Host.run(1500);
        assertNull(shadowOf(app).getNextStartedActivity());

        // portal.example's root is judged safe, yet its /adult page still opens the block: a safe
        // domain verdict doesn't cover pages checked on their own.
        ServiceClass.startServiceDetectSite(app, app.getPackageName(), "http://portal.example/");
        Host.run(1500);
        assertNull(shadowOf(app).getNextStartedActivity());
        ServiceClass.startServiceDetectSite(app, app.getPackageName(), "http://portal.example/adult");
        assertEquals("http://portal.example/adult", Host.started().getStringExtra("BlockContent"));
    }

    /**
     * Stops through the public static call, destroys the controller, then waits up to 3 s for the
     * detector to end.
     */
    private void stop(ServiceController<ServiceClass> service, Thread detector) throws InterruptedException {
        ServiceClass.StopService(app);
        service.destroy();
        detector.join(3000);
    }

    /**
     * Queues the intent the usual way, then hands it to this controller's service.
     */
    private void send(ServiceController<ServiceClass> service, Intent intent) {
        app.startService(intent);
        Host.deliver(service);
    }

    /**
     * Counts BlockSiteLog rows for the URL; the database is read-only and closed in finally.
     */
    private int logged(String url) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("xkSafeDB.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor rows = db.rawQuery("SELECT Hash FROM BlockSiteLog WHERE Url = ?", new String[] {url})) {
            return rows.getCount();
        } finally {
            db.close();
        }
    }
}
