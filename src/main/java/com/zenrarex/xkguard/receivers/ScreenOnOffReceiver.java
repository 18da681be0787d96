/*
 * Keeps a static screenOn flag current and, on each screen-on, restarts ServiceClass with the
 * action, interrupts its appDetector thread and wipes four Realm cache tables at most once per
 * half-day window. RegisterReceivers seeds the flag from PowerManager and registers one shared
 * receiver for screen on and off. bRegistered keeps repeated calls from registering twice, and
 * UnregisterReceiver clears it. These screen broadcasts reach only receivers registered at
 * runtime, so registration must happen from running code.
 */
package com.zenrarex.xkguard.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;
import android.util.Log;

import com.zenrarex.xk.commonlib.xkUtil;
import com.zenrarex.xkguard.service.ServiceClass;

import io.realm.Realm;

import java.util.Calendar;

import kr.co.zenrarex.privacy.util.cache.RealmCache;
import kr.co.zenrarex.privacy.util.cache.app.AdultAppCache;
import kr.co.zenrarex.privacy.util.cache.movie.AdultMovieCache;
import kr.co.zenrarex.privacy.util.cache.site.AdultCache;
import kr.co.zenrarex.privacy.util.cache.ucc.AdultUccCache;

public class ScreenOnOffReceiver {
    /**
     * Defaults to true until RegisterReceivers reads the real state.
     */
    public static boolean screenOn = true;
    /**
     * Key of the window last cleared: the year followed by a two-digit month, day and either 06 or
     * 18. It lives only in memory, so a new process clears again on its first screen-on.
     */
    private static String m_strLastClearedCacheTime = null;
    public static boolean bRegistered = false;
    
    /**
     * A single static instance, so unregisterReceiver receives the same object that was
     * registered.
     */
    private static final BroadcastReceiver screenReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            // The service hands the screen state on to the device-admin watch it owns.
            xkUtil.startService(context, new Intent(intent.getAction(), null, context, ServiceClass.class));
            if ( Intent.ACTION_SCREEN_ON.equals( intent.getAction()))
            {
                screenOn = true;
                // The detector thread may not exist yet, so it is interrupted only when present.
                if(ServiceClass.appDetector != null)
                    ServiceClass.appDetector.interrupt();
                System.gc();
                // The boolean result is ignored; it only reports whether the tables were wiped.
                clearCache(context);

            }
            else if ( Intent.ACTION_SCREEN_OFF.equals( intent.getAction()))
            {
                screenOn = false;
            }
        }
    };

    public static void RegisterReceivers(Context context){
        if(bRegistered)
            return;
        try {
            bRegistered = true;
            final PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            @SuppressWarnings( "deprecation" )
            boolean screen_on = pm.isScreenOn(); // 실행 시점에 화면이 켜져있었는지?

            if ( screen_on == true )
                screenOn = true;
            else
                screenOn = false;

            IntentFilter screenFilter = new IntentFilter();
            screenFilter.addAction( Intent.ACTION_SCREEN_ON );
            screenFilter.addAction( Intent.ACTION_SCREEN_OFF );
            // The registration belongs to the given context and ends with it unless
            // UnregisterReceiver is called first.
            context.registerReceiver( screenReceiver, screenFilter );
        } catch ( Exception e ) {
            e.printStackTrace();
        }
    }

    /***
     * unregister receivers
     */
    public static void UnregisterReceiver(Context context){
        // Unregistering a receiver that is not registered throws, and the catch below absorbs it.
        try {
            bRegistered = false;
            context.unregisterReceiver( screenReceiver );
        } catch ( Exception e ) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true when this call wiped the caches and false when the current window was already
     * cleared. Hours 6–17 map to the day's 06 window, and every other hour maps to that calendar
     * day's 18 window. For example, 23:00 on one day and 01:00 the next give different keys and
     * both clear, while 01:00 and 19:00 on the same day share the 18 key, so only the first one
     * clears.
     */
    private static boolean clearCache(final Context requestContext)
    {
        Calendar calendar = Calendar.getInstance();
        int nYear = calendar.get(Calendar.YEAR);
        // Calendar months count from zero, hence the +1.
        int nMonth = calendar.get(Calendar.MONTH) + 1;
        int nDay = calendar.get(Calendar.DAY_OF_MONTH);
        int nHour = calendar.get(Calendar.HOUR_OF_DAY);

        Log.d("cacheclear", "m_strLastClearedCacheTime : " + m_strLastClearedCacheTime);
        if (nHour >= 6 && nHour < 18) {
            String strTime = String.format("%d%02d%02d%02d", nYear, nMonth, nDay, 6);

            if (m_strLastClearedCacheTime != null && m_strLastClearedCacheTime.equals(strTime)) {
                Log.d("cacheclear", "1");
                return false;
            } else {
                Realm realmCache = RealmCache.getInstance(requestContext).getRealm();
                try {
                    // All four deletions share one transaction, so they are kept or rolled back
                    // together.
                    realmCache.beginTransaction();
                    realmCache.where(AdultCache.class).findAll().deleteAllFromRealm();
                    realmCache.where(AdultUccCache.class).findAll().deleteAllFromRealm();
                    realmCache.where(AdultAppCache.class).findAll().deleteAllFromRealm();
                    realmCache.where(AdultMovieCache.class).findAll().deleteAllFromRealm();
                    realmCache.commitTransaction();
                } catch (Exception ex) {
                    realmCache.cancelTransaction();
                }

                // The key is recorded even if the transaction was cancelled, so a failed wipe is
                // not retried in the same window.
                m_strLastClearedCacheTime = strTime;
                Log.d("cacheclear", "2");
                return true;
            }
        } else {
            // Evening and the early morning hours 0–5 both fall under the current date's 18
            // window.
            String strTime = String.format("%d%02d%02d%02d", nYear, nMonth, nDay, 18);

            if (m_strLastClearedCacheTime != null && m_strLastClearedCacheTime.equals(strTime)) {
                Log.d("cacheclear", "3");
                return false;
            } else {
                Realm realmCache = RealmCache.getInstance(requestContext).getRealm();
                try {
                    realmCache.beginTransaction();
                    realmCache.where(AdultCache.class).findAll().deleteAllFromRealm();
                    realmCache.where(AdultUccCache.class).findAll().deleteAllFromRealm();
                    realmCache.where(AdultAppCache.class).findAll().deleteAllFromRealm();
                    realmCache.where(AdultMovieCache.class).findAll().deleteAllFromRealm();
                    realmCache.commitTransaction();
                } catch (Exception ex) {
                    realmCache.cancelTransaction();
                }

                m_strLastClearedCacheTime = strTime;
                Log.d("cacheclear", "4");
                return true;
            }
        }
    }
}
