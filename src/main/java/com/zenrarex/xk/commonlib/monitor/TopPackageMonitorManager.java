package com.zenrarex.xk.commonlib.monitor;

import android.app.AppOpsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Build;
import android.os.Process;

/**
 * Finds the foreground app from the usage-stats event log, which needs the usage access grant.
 * Each call reads only the events since the previous one; with no new event the last foreground
 * app stays.
 */
public class TopPackageMonitorManager {
    private final UsageStatsManager usageStatsManager;
    // The first read looks back one hour for the app already in front.
    private long lastQueryTime = System.currentTimeMillis() - 60 * 60 * 1000L;
    private String topPkg = "";
    private String topCls = "";

    public TopPackageMonitorManager(Context context) {
        usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
    }

    public static boolean hasUsageStatsManager(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && context.getSystemService(Context.USAGE_STATS_SERVICE) != null;
    }

    public static boolean canGetUsageStats(Context context) {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        return appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName()) == AppOpsManager.MODE_ALLOWED;
    }

    /**
     * Both pkg and cls are "" until a foreground event has been seen.
     */
    public synchronized void getCurrentResult(Result result) {
        long now = System.currentTimeMillis();
        UsageEvents events = usageStatsManager.queryEvents(lastQueryTime, now);
        UsageEvents.Event event = new UsageEvents.Event();
        while (events.hasNextEvent()) {
            events.getNextEvent(event);
            // MOVE_TO_FOREGROUND is ACTIVITY_RESUMED under its older name.
            if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                topPkg = event.getPackageName();
                topCls = event.getClassName();
            }
        }
        // Events reach the log a little after their time stamp, so the next read overlaps by 2 s.
        lastQueryTime = now - 2000;
        result.pkg = topPkg;
        result.cls = topCls;
    }

    public static class Result {
        private String pkg = "";
        private String cls = "";

        public String getPkg() {
            return pkg;
        }

        public String getCls() {
            return cls;
        }
    }
}
