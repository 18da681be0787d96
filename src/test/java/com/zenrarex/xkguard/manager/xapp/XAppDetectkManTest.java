/*
 * Checks the foreground-app detector end to end under Robolectric. Each test installs fake
 * packages in the shadow package manager and adds a resumed usage event to bring one to the front.
 * It then starts ServiceClass and reads the outcome from three places: the activities started, the
 * Realm AdultAppCache verdicts and the BlockAppLog table. setUp empties the verdict cache so an
 * earlier test's verdict can't decide a later one. tearDown stops the service and joins the
 * detector thread so it doesn't run on into the next test.
 */
package com.zenrarex.xkguard.manager.xapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenrarex.xkguard.Host;
import com.zenrarex.xkguard.commonlib.MD5;
import com.zenrarex.xkguard.service.ServiceClass;
import com.zenrarex.xkguard.ui.Activity_Block;
import com.zenrarex.xkguard.xkInfo;

import io.realm.Realm;

import kr.co.zenrarex.privacy.util.cache.RealmCache;
import kr.co.zenrarex.privacy.util.cache.app.AdultAppCache;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowUsageStatsManager;


@RunWith(RobolectricTestRunner.class)
public class XAppDetectkManTest {
    private Application app;
    private ServiceController<ServiceClass> service;

    @Before
    public void setUp() throws Exception {
        Host.server();
        app = RuntimeEnvironment.getApplication();
        // Verdicts live in Realm and persist across tests in the same process, so every
        // AdultAppCache row is deleted inside one transaction before each test.
        Realm realm = RealmCache.getInstance(app).getRealm();
        realm.beginTransaction();
        realm.where(AdultAppCache.class).findAll().deleteAllFromRealm();
        realm.commitTransaction();
    }

    @After
    public void tearDown() throws InterruptedException {
        // The thread is read before StopService because stopping can leave
        // ServiceClass.appDetector null, as keepAlive in ServiceClassTest asserts; the join then
        // waits at most 3 s.
        Thread detector = ServiceClass.appDetector;
        ServiceClass.StopService(app);
        service.destroy();
        detector.join(3000);
    }

    /** An app the filter server judges adult comes to the front: logged, cached, sent home and blocked. */
    @Test
    public void adultAppIsBlocked() throws Exception {
        xkInfo.SetBlockXApp(true);
        xkInfo.SetDetectBrowser(false);
        // Install and bring to front before start(), so the resumed event is already recorded when
        // the detector first looks.
        install("com.adult.example", new IntentFilter(Intent.ACTION_MAIN));
        toFront("com.adult.example");
        start();

        // The home intent is started before the block screen; Host.started() is read in that
        // order, so swapping these two reads would fail.
        Intent home = Host.started();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        Intent block = Host.started();
        assertEquals(Activity_Block.class.getName(), block.getComponent().getClassName());
        // 1000 is the block type for apps; Activity_BlockTest uses 2000 for videos and 3000 for
        // sites.
        assertEquals(1000, block.getIntExtra("BlockType", 0));
        assertEquals("com.adult.example", block.getStringExtra("BlockContent"));
        // verdict() returns 1 for a cached adult verdict, -1 for a cached safe one and 0 when
        // nothing was cached.
        assertEquals(1, verdict("com.adult.example"));
        assertEquals(1, logged("com.adult.example"));
    }

    /** With app blocking switched off an adult app is neither asked about nor blocked. */
    @Test
    public void blockingOff() throws Exception {
        xkInfo.SetBlockXApp(false);
        xkInfo.SetDetectBrowser(false);
        install("com.adult.example", new IntentFilter(Intent.ACTION_MAIN));
        toFront("com.adult.example");
        start();
        // Absence can only be shown after waiting, so the detector is given 2.5 s before the
        // checks.
        Host.run(2500);
        assertNull(shadowOf(app).getNextStartedActivity());
        // 0 means no cache row at all, so the package was never judged.
        assertEquals(0, verdict("com.adult.example"));
    }

    /** A safe app is cached and left alone; a cached verdict is used without asking the server. */
    @Test
    public void verdictsAreCached() throws Exception {
        xkInfo.SetBlockXApp(true);
        xkInfo.SetDetectBrowser(false);
        Realm realm = RealmCache.getInstance(app).getRealm();
        realm.beginTransaction();
        // The row is keyed by the MD5 of the package name, the same key verdict() looks up; type 1
        // marks it adult before the detector ever sees it.
        realm.createObject(AdultAppCache.class, MD5.GetMD5("com.cached.example")).setType(1);
        realm.commitTransaction();
        install("com.safe.example", new IntentFilter(Intent.ACTION_MAIN));
        install("com.cached.example", new IntentFilter(Intent.ACTION_MAIN));
        toFront("com.safe.example");
        start();
        Host.run(2500);
        // -1 is the cached safe verdict for the package the server judged.
        assertEquals(-1, verdict("com.safe.example"));
        assertNull(shadowOf(app).getNextStartedActivity());

        toFront("com.cached.example");
        // The first started intent is the home screen; only the second, the block screen, is
        // checked.
        Host.started();
        assertEquals("com.cached.example", Host.started().getStringExtra("BlockContent"));
    }

    /** Another browser in front: the app's own browser opens and the other one is killed. */
    @Test
    public void otherBrowserIsRedirected() throws Exception {
        xkInfo.SetBlockXApp(false);
        xkInfo.SetDetectBrowser(true);
        IntentFilter browser = new IntentFilter(Intent.ACTION_VIEW);
        browser.addCategory(Intent.CATEGORY_DEFAULT);
        browser.addDataScheme("http");
        install("com.other.browser", browser);
        // Called after the browser is installed, so the cache it builds can see the new package.
        XAppDetectkMan.UpdateCache();
        toFront("com.other.browser");
        start();

        Intent opened = Host.started();
        assertEquals("com.zenrarex.xkbrowser.ui.Activity_Main", opened.getComponent().getClassName());
        Host.run(1000);
        // Robolectric's ShadowActivityManager records the package last passed to
        // killBackgroundProcesses, so this shows the other browser was killed; the 1 s run leaves
        // time for that after the redirect.
        assertEquals("com.other.browser", shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).getBackgroundPackage());
    }

    /** The browser list is sorted by Collator: a browser is found there whatever its name. */
    @Test
    public void browserFoundWhateverItsName() throws Exception {
        xkInfo.SetBlockXApp(false);
        xkInfo.SetDetectBrowser(true);
        IntentFilter browser = new IntentFilter(Intent.ACTION_VIEW);
        browser.addDataScheme("http");
        // Two names that differ only by a hyphen, so a lookup that assumed any order other than
        // the list's Collator order could miss com.x-y.web.
        install("com.xy.web", browser);
        install("com.x-y.web", browser);
        XAppDetectkMan.UpdateCache();
        toFront("com.x-y.web");
        start();

        assertEquals("com.zenrarex.xkbrowser.ui.Activity_Main", Host.started().getComponent().getClassName());
    }

    /**
     * The controller is kept in the field so tearDown can destroy it.
     */
    private void start() throws InterruptedException {
        service = Host.startService();
    }

    /**
     * Registers a pkg.Main activity with the given filter. A MAIN filter also gets
     * CATEGORY_LAUNCHER so the package counts as a launchable app. The filter object is changed in
     * place.
     */
    private void install(String pkg, IntentFilter filter) throws Exception {
        ComponentName activity = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(activity);
        if (filter.hasAction(Intent.ACTION_MAIN)) filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(activity, filter);
    }

    /**
     * Adds an ACTIVITY_RESUMED event stamped with the current time, which the detector reads as
     * the app now in front.
     */
    private void toFront(String pkg) {
        UsageStatsManager usage = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        shadowOf(usage).addEvent(ShadowUsageStatsManager.EventBuilder.buildEvent()
                .setPackage(pkg).setClass(pkg + ".Main")
                .setTimeStamp(System.currentTimeMillis())
                .setEventType(UsageEvents.Event.ACTIVITY_RESUMED).build());
    }

    /**
     * Looks the package up by the MD5 of its name and returns the stored type, or 0 when there is
     * no row.
     */
    private int verdict(String pkg) {
        AdultAppCache cache = RealmCache.getInstance(app).getRealm().where(AdultAppCache.class).equalTo("hash", MD5.GetMD5(pkg)).findFirst();
        return cache == null ? 0 : cache.getType();
    }

    /**
     * Counts the BlockAppLog rows for the package in xkSafeDB.db. The database is opened read-only
     * and closed in finally; try-with-resources closes the cursor.
     */
    private int logged(String pkg) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("xkSafeDB.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor rows = db.rawQuery("SELECT Hash FROM BlockAppLog WHERE PackageName = ?", new String[] {pkg})) {
            return rows.getCount();
        } finally {
            db.close();
        }
    }
}
