package com.zenrarex.xk.devicemanager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import com.zenrarex.xk.commonlib.xkUtil;

/**
 * Process-wide singleton running the admin check worker and the 5 second keep-alive alarm.
 */
public class xkDeviceManager {

    // 싱글톤 인스턴스
    private static xkDeviceManager instance = null;
    // 컨텍스트 객체
    private Context context = null;
    private Service service = null; // AlarmManager 를 위해

    private volatile boolean running = false; // 작업 쓰레드 실행 여부
    private volatile boolean screenOn = false;
    private Thread worker = null;

    private AdminFilter adminFilter = null;

    public static boolean adminDisabledFlag = false;

    private xkDeviceManager(Context context, Service service) {
        this.context = context;
        this.service = service;
        this.screenOn = xkUtil.IsScreenOn();
        this.worker = null;
        AdminMan.Init(context);
        this.adminFilter = new AdminFilter(this.context);
    }

    /**
     * Later calls never replace an existing context or service, they only fill a null one.
     */
    public static xkDeviceManager GetInstance(Context context, Service service) {
        if (instance == null) {
            instance = new xkDeviceManager(context, service);
        }
        if (instance.context == null) {
            instance.context = context;
        }
        if (instance.service == null && service != null) {
            instance.service = service;
        }
        return instance;
    }


    public boolean Start() {
        if (running) {
            return false;
        }
        running = true;
        AdminReceiver.SetRun(true);
        startWorker();
        scheduleKeepAlive();
        return true;
    }

    public void Stop() {
        running = false;
        AdminReceiver.SetRun(false);
        if (worker != null) {
            worker.interrupt();
            worker = null;
        }
        // Clears the singleton, so the next GetInstance builds a fresh manager and AdminFilter.
        instance = null;
    }

    public void SetScreenOnOff(boolean screenOn) {
        this.screenOn = screenOn;
        if (this.screenOn) {
            // 화면 키졌을 때 작업 쓰레드 명령 깨우기
            if (worker != null) {
                // The interrupt wakes the worker from its long sleep; the catch continues the
                // loop, so it reads screenOn again.
                worker.interrupt();
            } else {
                Start();
            }
            scheduleKeepAlive();
        } else {
            // 화면 꺼졌을 때 알람 해제
            cancelKeepAlive();
        }
    }


    private void startWorker() {
        if (worker != null) {
            return;
        }

        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                // Screen on: check every 100 ms. Screen off: one 10 minute sleep, then exit unless
                // interrupted first.
                while (running) {
                    try {
                        if (screenOn) {
                            Thread.sleep(100);
                            adminFilter.CheckAdmin();
                            continue;
                        }
                        // 화면이 꺼진 채 10분 동안 깨워지지 않으면 작업 쓰레드를 종료한다.
                        Thread.sleep(10 * 60 * 1000);
                    } catch (Exception e) {
                        // Any exception from CheckAdmin also keeps the loop running.
                        continue;
                    }
                    break;
                }

                // A worker that ends by itself calls Stop, which clears running and the singleton;
                // after an earlier Stop, a newer manager is left running.
                worker = null;
                if (instance == xkDeviceManager.this) Stop();
            }
        });

        worker.start();
    }

    public boolean IsAdmin() {
        return AdminMan.IsAdmin();
    }

    public void SetAdminDisable() {
        AdminMan.SetAdminDisable();
    }

    public void SetDisableRequestedMessage(String message) {
        AdminReceiver.SetMessage(message);
    }

    // 5초마다 서비스에 KeepAlive 를 보내는 알람을 등록하고 서비스를 시작한다.
    private void scheduleKeepAlive() {
        Intent intent = new Intent();
        intent.setClass(service, service.getClass());
        intent.setAction("KeepAlive");
        // Request code 700 and action "KeepAlive" must match cancelKeepAlive so both get the same
        // PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getService(service, 700, intent, 0);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // First alarm 5000 ms from now, then every 5000 ms; RTC_WAKEUP wakes the device to deliver
        // it.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 5 * 1000, 5 * 1000, pendingIntent);

        xkUtil.startService(service, intent);
    }

    private void cancelKeepAlive() {
        Intent intent = new Intent();
        intent.setClass(service, service.getClass());
        intent.setAction("KeepAlive");
        PendingIntent pendingIntent = PendingIntent.getService(service, 700, intent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }
}
