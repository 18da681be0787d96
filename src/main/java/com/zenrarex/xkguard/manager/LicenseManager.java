/*
 * Keeps a license check going for a host Service. Start registers an hourly wake-up alarm and
 * starts the service at once; both deliver an Intent with action "License" and Type "Interval"
 * back to the same service class. Stop cancels that alarm. CheckLicense runs one background
 * request at a time: it waits for connectivity, posts device and product details as JSON through
 * Retrofit, and reports the verdict by starting the service again with Type "Success", "Expire" or
 * "Fail". The running flag gates Start and Stop, and the checkThread field gates CheckLicense.
 */
package com.zenrarex.xkguard.manager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.zenrarex.xk.commonlib.xkUtil;
import com.zenrarex.xkguard.retrofit.CheckoutMan;
import com.zenrarex.xkguard.retrofit.CheckoutRequest;
import com.zenrarex.xkguard.retrofit.response.LicenseResponse;
import com.zenrarex.xkguard.xkInfo;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Response;
import retrofit2.Retrofit;

public class LicenseManager {

    private Context context = null;
    private Service service = null;

    private Thread       checkThread = null;
    /**
     * One hour in milliseconds (60*60*1000 = 3,600,000). It is both the delay before the first
     * alarm and the repeat period.
     */
    private final int    checkInterval = 60*60*1000;

    /**
     * Set by Start and cleared by Stop, so each call acts only on a change of state. The license
     * check thread never touches it.
     */
    private boolean running = false;

    public LicenseManager(Context context, Service service ) {
        this.context = context;
        this.service = service;
    }

    public void Start() {
        // A second Start while running returns early, so the alarm is registered once per
        // Start/Stop cycle.
        if( running) return;
        running = true;

        try {
            Intent mainTask = new Intent();
            mainTask.setClass(service, service.getClass());
            mainTask.setAction("License");
            mainTask.putExtra("Type", "Interval");

            PendingIntent mRequester;
            // Request code 101 together with this Intent's class and action identify the
            // PendingIntent. Stop rebuilds the same pair so AlarmManager can match and cancel it;
            // extras are not part of that match.
            mRequester = PendingIntent.getService(service, 101, mainTask, 0);
            AlarmManager mAlartManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // RTC_WAKEUP wakes the device. The first alarm fires one interval after now, so the
            // immediate start below covers the first check.
            mAlartManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+checkInterval, checkInterval, mRequester );

            xkUtil.startService(context, mainTask);

            Intent task = new Intent();
            task.setClass(service, service.getClass());
            task.setAction("License");
            task.putExtra("Type", "Interval");

            xkUtil.startService(context, task);
        }catch(Exception e) {
        }
    }

    public void Stop() {
        if( !running ) return;
        running = false;

        try {
            Intent mainTask = new Intent();
            mainTask.setClass(service, service.getClass());
            mainTask.setAction("License");
            mainTask.putExtra("Type", "Interval");

            PendingIntent mRequester;
            // Built with the same request code, target class and action as in Start, which is what
            // lets cancel below find the registered alarm.
            mRequester = PendingIntent.getService(service, 101, mainTask, 0);

            AlarmManager mAlartManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            mAlartManager.cancel(mRequester);
        }catch(Exception e) {
        }
    }

    public void CheckLicense() {
        // Only one check thread at a time. The field is cleared by the thread itself when it ends,
        // or by CheckLicenseStop.
        if( checkThread != null ) return;

        checkThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Polls connectivity every 10 seconds (10000 ms), with no upper limit, before
                    // sending the request. An interrupt during the sleep is caught here and
                    // polling goes on.
                    while (isNetworkAvailable() == false)
                    {
                        try
                        {
                            Thread.sleep(10000);
                        }
                        catch(InterruptedException ex)
                        {
                        }
                    }

                    // Payload holds the product id, phone number, Firebase instance token, app
                    // version, OS version and device model. It is serialized to a JSON string and
                    // sent as a text/plain body.
                    JsonObject gson = new JsonObject();
                    gson.addProperty( "Product", xkInfo.GetProduct() );
                    gson.addProperty( "PhoneNumber", xkInfo.GetCTelNum() );
                    gson.addProperty( "Token", FirebaseInstanceId.getInstance().getToken() );
                    gson.addProperty( "AppVersion", xkUtil.GetAppVersion() );
                    gson.addProperty( "OSVersion", xkUtil.GetOSVersion() );
                    gson.addProperty( "DevModel", xkUtil.GetDeviceModel() );
                    String strJson = new Gson().toJson( gson );

                    RequestBody body = RequestBody.create( MediaType.parse("text/plain"), strJson );

                    Retrofit retrofit = CheckoutMan.getRetrofit();
                    CheckoutRequest request = retrofit.create( CheckoutRequest.class );

                    // execute() makes the call synchronously on this worker thread. A non-2xx
                    // status is turned into an exception, so it lands in the same silent catch as
                    // network errors and no result Intent is sent.
                    Response<LicenseResponse> response = request.requestLicense( body ).execute();
                    if( response.isSuccessful() == false ) {
                        throw new Exception("");
                    }
                    else {
                        // A null body makes getResult() throw, and the outer catch swallows that
                        // too.
                        LicenseResponse resObj = response.body();

                        // Result "Success" with an expire of 0 or more gives Type "Success";
                        // "Success" with a negative expire (e.g. -1) gives "Expire"; any other
                        // result gives "Fail". Both non-success cases forward the server message.
                        if( resObj.getResult().equals("Success")) {
                            if( resObj.getExpire() >= 0 ) {
                                Intent task = new Intent();
                                task.setClass(service, service.getClass());
                                task.setAction("License");
                                task.putExtra("Type", "Success");

                                xkUtil.startService(context, task);
                            }
                            else {
                                Intent task = new Intent();
                                task.setClass(service, service.getClass());
                                task.setAction("License");
                                task.putExtra("Type", "Expire");

                                task.putExtra("Message", resObj.getMessage());

                                xkUtil.startService(context, task);
                            }
                        }
                        else {
                            Intent task = new Intent();
                            task.setClass(service, service.getClass());
                            task.setAction("License");
                            task.putExtra("Type", "Fail");

                            task.putExtra("Message", resObj.getMessage());

                            xkUtil.startService(context, task);
                        }
                    }
                } catch (Exception e) {
                }

                // Reached after success and after any swallowed failure, so a later CheckLicense
                // call can start a new thread.
                checkThread = null;
            }
        });

        checkThread.start();
    }

    public void CheckLicenseStop() {
        if( checkThread != null ) {
            // The interrupt only ends a sleep or blocking call. The field is cleared at once, so
            // the next CheckLicense call starts a fresh thread.
            checkThread.interrupt();
            checkThread = null;
        }
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager mCM = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = mCM.getActiveNetworkInfo();

        // With no active network the answer is false; otherwise it is whether that network reports
        // itself connected.
        if (activeNetwork == null) return false;

        return activeNetwork.isConnected();
    }
}
