/*
 * Runs a foreground-app monitor loop for as long as xkMan.isAppDetectorRunning stays true. It
 * polls the top package every second while the screen is on and every ten minutes while it is off.
 * When browser detection is on, a browser found in the cached list of http handlers is replaced by
 * this app's Activity_Main, and its process is killed on a separate thread. When app blocking is
 * on, each non-exempt package is hashed and classified through a Realm cache or a server lookup;
 * an adult app is recorded and blocked by sending the user home and showing the block screen. The
 * static lastPackage stops the same foreground app from being rechecked until another app comes to
 * the front or a hit resets it.
 */
package com.zenrarex.xkguard.manager.xapp;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;

import com.zenrarex.xk.commonlib.monitor.TopPackageMonitorManager;
import com.zenrarex.xk.commonlib.xkUtil;
import com.zenrarex.xkbrowser.ui.Activity_Main;
import com.zenrarex.xkguard.commonlib.MD5;
import com.zenrarex.xkguard.commonlib.jaredrummler.ProcessManagerUtil;
import com.zenrarex.xk.commonlib.xkVerCheck;
import com.zenrarex.xkguard.receivers.ScreenOnOffReceiver;
import com.zenrarex.xkguard.retrofit.XUccMan;
import com.zenrarex.xkguard.xkDBMan;
import com.zenrarex.xkguard.xkInfo;
import com.zenrarex.xkguard.xkMan;

import io.realm.Realm;

import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import kr.co.zenrarex.privacy.util.cache.RealmCache;
import kr.co.zenrarex.privacy.util.cache.app.AdultAppCache;

public class XAppDetectkMan extends Thread {

    /**
     * Empty string after a browser redirect or a block, so the same package is checked again on
     * its next poll.
     */
    private static String lastPackage = "";
    /**
     * Lower-cased browser package names, sorted by Collator. Being static, the list is filled once
     * and reused by every instance.
     */
    private static List<String> cachedPackages = new ArrayList<>();

    private Context context = null;
    private TopPackageMonitorManager.Result topResult;

    public static boolean blocking;

    @Override
    public void run() {
        xkMan xkman = null;

        this.context = xkMan.GetContext();

        xkMan.isAppDetectorRunning = true;

        // The cache is filled only when empty. UpdateCache leaves it empty when fewer than two
        // http handlers exist, so it is retried on the next start.
        if (cachedPackages.size() == 0) {
            UpdateCache();
        }

        Log.e("XAppThr", "Start XAppThread");
        while(xkMan.isAppDetectorRunning) {
            // Screen off: sleep 10 minutes (600,000 ms); screen on: 1 second. An interrupt cuts
            // the sleep short, and the loop goes on while isAppDetectorRunning is true.
            if( ScreenOnOffReceiver.screenOn == false ) {
                try {
                    sleep(10 * 60 * 1000);
                } catch (InterruptedException ex) {
                }
            }
            else {
                try {
                    sleep(1000);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
            xkman = (xkMan) xkMan.GetContext().getApplicationContext();

            if (topResult == null)
            {
                // Created once and refilled by each poll.
                topResult = new TopPackageMonitorManager.Result();
            }
            xkman.getCurrentTopPackageMonitorResult(topResult);

            String pkg = topResult.getPkg();
            String cls = topResult.getCls();

            // Same package as last time, compared ignoring case, skips both checks.
            if (pkg.equalsIgnoreCase(lastPackage))
            {
                continue;
            }

            if( xkInfo.IsDetectBrowser()) {
                if( isBrowserPackage(pkg)) {
                    xkInfo.SetInit(true);
                    // Reset so the browser is handled again if it comes back to the front.
                    lastPackage = "";

                    Intent intent = new Intent(context, Activity_Main.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    context.startActivity(intent);

                    CreateKillThread(pkg);
                }
                else {
                    lastPackage = pkg;
                }
            }

            // This check also runs after a browser hit above; its lastPackage assignment then
            // gives the final value.
            if ( xkInfo.IsBlockXApp() && !IsExceptionApp(pkg, cls) ) {
                String hash = GetHash(pkg);
                if (CheckAdult(hash, pkg)) {
                    lastPackage = "";
                    // Stores the hash, package and label of the app before it is blocked.
                    xkDBMan.InsertXAppInfo(hash, pkg, xkMan.GetPackageNameToLabelName(pkg) );
                    blockApp(pkg);
                } else {
                    lastPackage = pkg;
                }
            }
        }
        Log.i("XAppThr", "Exit XAppThread");
        super.run();
    }

    @Override
    public synchronized void start() {
        super.start();
    }

    @Override
    public void interrupt() {
        super.interrupt();
    }

    private void blockApp(final String pkg) {
        xkMan.GoHome("App");

        // Waits after sending the user home before showing the block screen: 2000 ms when
        // IsOS_Low(11) holds, 500 ms otherwise.
        if( xkVerCheck.IsOS_Low(11) ) {
            try {
                sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        else {
            try {
                sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        xkMan.ShowBlockActivity(1000, pkg);
    }

    public boolean CheckAdult(String hash, String pkg) {
        boolean result = true;

        // cached type: 1 adult, -1 normal
        AdultAppCache adultAppCache = RealmCache.getInstance(context).getRealm().where(AdultAppCache.class).equalTo("hash", hash).findFirst();
        // Only type 1 or -1 decides from the cache. A missing entry, or any other stored type,
        // falls through to the server.
        if( adultAppCache != null ) {
            if( adultAppCache.getType() == 1 ) {
                return true;
            }

            if( adultAppCache.getType() == -1 ) {
                return false;
            }
        }

        try {
            // The server verdict is stored with the hash as primary key. If the transaction fails
            // it is cancelled, and the verdict is still returned, just uncached.
            if( XUccMan.checkApp( pkg ) ) {
                Realm adultAppInfoRealm = RealmCache.getInstance(context).getRealm();
                try {
                    adultAppInfoRealm.beginTransaction();
                    AdultAppCache appCache = adultAppInfoRealm.createObject(AdultAppCache.class, hash);
                    appCache.setType(1);
                    adultAppInfoRealm.commitTransaction();
                } catch (Exception e) {
                    adultAppInfoRealm.cancelTransaction();
                }

                result = true;
            }
            else {
                Realm adultAppInfoRealm = RealmCache.getInstance(context).getRealm();
                try {
                    adultAppInfoRealm.beginTransaction();
                    AdultAppCache appCache = adultAppInfoRealm.createObject(AdultAppCache.class, hash);
                    appCache.setType(-1);
                    adultAppInfoRealm.commitTransaction();
                } catch (Exception e) {
                    adultAppInfoRealm.cancelTransaction();
                }

                result = false;
            }
        } catch (IOException e) {
            // An I/O failure reports the app as not adult and caches nothing, so the lookup is
            // repeated on a later poll.
            e.printStackTrace();

            result = false;
        }

        return result;
    }

    public boolean IsExceptionApp( String pkg, String cls ) {
        boolean exception = false;

        // The own package is always exempt. The xkUtil checks below exempt the settings home
        // screen, system messaging, contacts and caller apps in that order, returning on the first
        // match.
        if (pkg.equalsIgnoreCase( xkMan.GetContext().getPackageName() ) )
            return true;

        //스마트폰 설정 홈화면 예외
        exception = xkUtil.IsSettingHomeScreen( pkg, cls );
        if( exception ) {
            return true;
        }

        exception = xkUtil.isSystemMessageApp( context, pkg );
        if( exception ) {
            return true;
        }

        exception = xkUtil.isContactsApps( context, pkg, cls );
        if( exception ) {
            return true;
        }

        exception = xkUtil.isCallerApp( context, pkg, cls );
        if( exception ) {
            return true;
        }

        PackageManager pm = context.getPackageManager();
        // Apps with no launch intent are treated as exempt, except flipboard.boxer.app, which
        // stays subject to the adult check.
        if( pm != null && pkg != null ) {
            if( pkg.equals("flipboard.boxer.app") == false ) {
                Intent intent = pm.getLaunchIntentForPackage(pkg);
                if( intent == null) {
                    exception = true;
                }
            }
        }

        return exception;
    }

    public String GetHash( String pkg ) {
        // MD5 of the package name. The same string keys the Realm cache and the blocked-app
        // record.
        return MD5.GetMD5(pkg);
    }

    private boolean isBrowserPackage(String pkg) {
        // Lookup uses the lower-cased name and the Collator order, matching how UpdateCache stores entries.
        if( Collections.binarySearch(cachedPackages, pkg.toLowerCase(), Collator.getInstance()) >= 0 ) { //존재하는지 조사
            // binarySearch returns a negative insertion point when the name is absent, so only a
            // non-negative index means a match.
            return true;
        }

        return false;
    }

    public static boolean UpdateCache() {
        cachedPackages.clear();

        Intent activityIntent = new Intent(Intent.ACTION_VIEW);
        activityIntent.setData( Uri.parse("http://www.sample-site.example/") );
        PackageManager pm = xkMan.GetContext().getPackageManager();

        List<ResolveInfo> apps = pm.queryIntentActivities( activityIntent, 0 );
        // Index of the last handler. Fewer than two handlers (size 1 gives index 0) returns false
        // with the list left empty.
        int joinBrowserIndex = apps.size() - 1;
        if ( joinBrowserIndex < 1 ) {
            return false;
        }
        ResolveInfo app;
        for (int i = 0; i <= joinBrowserIndex; i++ )
        {
            app = apps.get( i );
            ActivityInfo info = app.activityInfo;

            // This app is left out, so it is never treated as a browser to redirect.
            if( info.packageName.equalsIgnoreCase( xkMan.GetContext().getPackageName() ) == false ) {
                cachedPackages.add( info.packageName.toLowerCase() );
            }
        }

        Comparator<String> comparator = new Comparator<String>( )
        {
            @Override
            public int compare( String lhs, String rhs )
            {
                return Collator.getInstance().compare( lhs, rhs );
            }
        };
        try
        {
            Collections.sort( cachedPackages, comparator );
        }
        catch ( ArrayIndexOutOfBoundsException exception )
        {
            // If sorting throws ArrayIndexOutOfBoundsException, the whole cache is rebuilt by a
            // recursive call, which clears the list first.
            UpdateCache();
        }

        return true;
    }

    // Kills the detected browser's process.
    public void CreateKillThread( final String packageName ) {
        // Runs on its own thread so the monitor loop does not wait for the kill. Null or empty
        // names are skipped.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if( packageName != null && packageName.length() > 0 ) {
                    ProcessManagerUtil.getInstance().killPackageForce( xkMan.GetContext(), packageName, 10 );
                }
            }
        }).start();
    }
}
