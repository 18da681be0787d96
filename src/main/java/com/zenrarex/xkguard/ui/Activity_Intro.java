/*
 * Launch screen that picks where the app starts, from the registration, password and admin state
 * stored in xkInfo. An unregistered user gets the carrier list from the server and goes on to
 * registration. A registered user with no stored password goes to the password screen, and one who
 * is not admin goes to a permission screen, each after a 1.5 second splash. An admin user first
 * fetches the configuration, copies its block, manager and notification settings into xkInfo, then
 * starts the service and the main screen. Network results are posted to the handler as Messages,
 * and their what code picks the branch in handleMessage.
 */
package com.zenrarex.xkguard.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.zenrarex.xk.commonlib.handler.OnHandlerMessage;
import com.zenrarex.xk.commonlib.handler.xkHandler;
import com.zenrarex.xk.commonlib.xkUtil;
import com.zenrarex.xkguard.R;
import com.zenrarex.xkguard.retrofit.CheckoutMan;
import com.zenrarex.xkguard.retrofit.CheckoutRequest;
import com.zenrarex.xkguard.retrofit.response.CarrierInfo;
import com.zenrarex.xkguard.retrofit.response.GetConfigResponse;
import com.zenrarex.xkguard.service.ServiceClass;
import com.zenrarex.xkguard.struct.TelecomInfo;
import com.zenrarex.xkguard.xkInfo;
import com.zenrarex.xkguard.xkMan;

import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Activity_Intro extends Activity implements OnHandlerMessage {
    /**
     * Delay in milliseconds before the routes that need no network (codes 30 and 60) fire, so the
     * intro layout stays visible for 1.5 seconds.
     */
    private final int splashDelay = 1500;
    private int messageCode = 0;

    private xkProgress progressDialog = null;

    /**
     * Built with this activity as its OnHandlerMessage target; the Retrofit callbacks post their
     * results here instead of starting activities themselves.
     */
    private xkHandler handler = new xkHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);

        // Orientation is left unspecified only on API level 26; every other level is locked to
        // portrait.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        progressDialog = new xkProgress(this);

        // No registration is stored yet, so the carrier list must be fetched before the
        // registration screen can open; the progress dialog stays up until code 50 or 513
        // dismisses it.
        if (!xkInfo.IsUserInfoRegist()) {
            progressDialog.show();

            CheckoutMan.getRetrofit().create(CheckoutRequest.class).requestCarrierInfo().enqueue(new Callback<CarrierInfo>() {
                @Override
                public void onResponse(Call<CarrierInfo> call, Response<CarrierInfo> response) {
                    if (response.isSuccessful()) {
                        CarrierInfo info = response.body();
                        // Only the exact, case-sensitive result "Success" counts; any other value
                        // sends the server's message as the error text.
                        if (info.getResult().equals("Success")) {
                            List<CarrierInfo.Carrier> list = info.getCarriers();
                            List<TelecomInfo> telecomList = new ArrayList<>();
                            for (CarrierInfo.Carrier carrier : list) {
                                // Carrier codes arrive as strings and are turned into ints, so
                                // each must be a decimal integer; "5" gives 5, while a non-numeric
                                // code makes Integer.parseInt throw NumberFormatException.
                                int carrierCode = Integer.parseInt(carrier.getCarrier());
                                telecomList.add(new TelecomInfo(carrierCode, carrier.getName()));
                            }

                            // The list is built as an ArrayList so that handleMessage can cast
                            // msg.obj back to ArrayList<TelecomInfo> and put it in an Intent
                            // extra.
                            Message msg = handler.obtainMessage();
                            msg.what = 50;
                            msg.obj = telecomList;

                            handler.sendMessage(msg);
                        } else {
                            Message msg = handler.obtainMessage();
                            msg.what = 513;
                            msg.obj = info.getMessage();

                            handler.sendMessage(msg);
                        }
                    } else {
                        // A non-2xx HTTP status carries no server message, so the toast gets no
                        // text.
                        Message msg = handler.obtainMessage();
                        msg.what = 513;
                        msg.obj = "";

                        handler.sendMessage(msg);
                    }
                }

                @Override
                public void onFailure(Call<CarrierInfo> call, Throwable t) {
                    // Retrofit calls onFailure for transport and conversion errors, and all of
                    // them map to the generic network error string.
                    Message msg = handler.obtainMessage();
                    msg.what = 513;
                    msg.obj = getString(R.string.Message_Network_Error);

                    handler.sendMessage(msg);
                }
            });
        } else {
            // A registered user with an empty stored password goes to the password screen (code
            // 30) after the splash delay.
            if ("".equalsIgnoreCase(xkInfo.GetPassword())) {
                handler.sendEmptyMessageDelayed(30, splashDelay);
            } else {
                // A password is stored but the admin flag is off, so code 60 picks a permission
                // screen after the delay.
                if (!xkInfo.IsAdmin()) {
                    handler.sendEmptyMessageDelayed(60, splashDelay);
                } else {
                    // On the admin path the configuration request runs under the progress dialog,
                    // and only a successful reply reaches the main screen.
                    progressDialog.show();

                    // The body is the JSON object with Product and PhoneNumber, serialized by Gson
                    // and sent as text/plain.
                    JsonObject jsonObject = new JsonObject();
                    jsonObject.addProperty("Product", xkInfo.GetProduct());
                    jsonObject.addProperty("PhoneNumber", xkInfo.GetCTelNum());

                    CheckoutMan.getRetrofit().create(CheckoutRequest.class).requestConfig(RequestBody.create(MediaType.parse("text/plain"), new Gson().toJson(jsonObject))).enqueue(new Callback<GetConfigResponse>() {
                        @Override
                        public void onResponse(Call<GetConfigResponse> call, Response<GetConfigResponse> response) {
                            if (response.isSuccessful()) {
                                GetConfigResponse result = response.body();
                                if (result.getResult().equals("Success")) {
                                    // Each block flag is on unless the server value equals "OFF"
                                    // ignoring case: "off" gives false, while "ON", any other text
                                    // or a null field gives true.
                                    xkInfo.SetBlockXApp(!"OFF".equalsIgnoreCase(result.getBlockApp()));
                                    xkInfo.SetBlockXMovie(!"OFF".equalsIgnoreCase(result.getBlockVideo()));
                                    xkInfo.SetBlockXSite(!"OFF".equalsIgnoreCase(result.getBlockSite()));
                                    xkInfo.SetBlockXUcc(!"OFF".equalsIgnoreCase(result.getBlockUCC()));
                                    xkInfo.SetDetectBrowser(!"OFF".equalsIgnoreCase(result.getBlockOtherBrowser()));
                                    // Deletable sets the admin flag the other way round: "ON" in
                                    // any case clears it and anything else sets it. For example,
                                    // Deletable "on" leads to SetAdmin(false) and then to
                                    // SetAdminDisable just below.
                                    xkInfo.SetAdmin(!"ON".equalsIgnoreCase(result.getDeletable()));

                                    // This reads back the flag just written, so admin rights are
                                    // disabled only when the server marked the app deletable.
                                    if (!xkInfo.IsAdmin()) {
                                        xkMan.SetAdminDisable();
                                    }

                                    GetConfigResponse.Manager manager = result.getManager();
                                    // The manager's email and phone number are written only when
                                    // they differ from the stored values, ignoring case.
                                    if (!xkInfo.GetEmail().equalsIgnoreCase(manager.getEmail())) {
                                        xkInfo.SetEmail(manager.getEmail());
                                    }

                                    if (!xkInfo.GetPTelNum().equalsIgnoreCase(manager.getPhoneNumber())) {
                                        xkInfo.SetPTelNum(manager.getPhoneNumber());
                                    }

                                    // Notification channels follow the same rule as the block
                                    // flags: each is enabled unless its value is "OFF".
                                    xkInfo.SetReceivePush(!"OFF".equalsIgnoreCase(manager.getByPush()));
                                    xkInfo.SetReceiveEmail(!"OFF".equalsIgnoreCase(manager.getByEmail()));
                                    xkInfo.SetReceiveSMS(!"OFF".equalsIgnoreCase(manager.getBySMS()));

                                    // Code 40 opens the main screen, so every setting must be
                                    // stored before this point; the main screen reads the block
                                    // flags in its onCreate.
                                    handler.sendEmptyMessage(40);
                                } else {
                                    // A non-Success reply still starts ServiceClass with the
                                    // License action and Interval type before the error is shown;
                                    // HTTP errors and network failures below do the same.
                                    Intent intent = new Intent(Activity_Intro.this, ServiceClass.class);
                                    intent.setAction("License");
                                    intent.putExtra("Type", "Interval");
                                    xkUtil.startService(Activity_Intro.this, intent);

                                    Message msg = handler.obtainMessage();
                                    msg.what = 513;
                                    msg.obj = result.getMessage();

                                    handler.sendMessage(msg);
                                }
                            } else {
                                Intent intent = new Intent(Activity_Intro.this, ServiceClass.class);
                                intent.setAction("License");
                                intent.putExtra("Type", "Interval");
                                xkUtil.startService(Activity_Intro.this, intent);

                                Message msg = handler.obtainMessage();
                                msg.what = 513;
                                msg.obj = "";

                                handler.sendMessage(msg);
                            }
                        }

                        @Override
                        public void onFailure(Call<GetConfigResponse> call, Throwable t) {
                            Intent intent = new Intent(Activity_Intro.this, ServiceClass.class);
                            intent.setAction("License");
                            intent.putExtra("Type", "Interval");
                            xkUtil.startService(Activity_Intro.this, intent);

                            Message msg = handler.obtainMessage();
                            msg.what = 513;
                            msg.obj = getString(R.string.Message_Network_Error);

                            handler.sendMessage(msg);
                        }
                    });
                }
            }
        }
    }

    @Override
    protected void onPause() {
        if (handler.hasMessages(messageCode)) handler.removeMessages(messageCode);

        // A visible progress dialog is dismissed whenever the activity leaves the foreground; code
        // 40 never dismisses it and relies on this.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        super.onPause();
    }

    /**
     * Carries out the route that onCreate chose. Every code except 40 calls finish, so going back
     * does not return to the intro.
     */
    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 30) {
            Intent intent = new Intent(this, Activity_Password.class);

            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Password_Switch is 1000 here, while Activity_Main passes 1002 together with a
            // Password_Check extra.
            intent.putExtra("Password_Switch", 1000);
            startActivity(intent);

            this.finish();
        } else if (msg.what == 50) {
            progressDialog.dismiss();

            // The cast matches the ArrayList built in the carrier callback; generics are erased at
            // runtime, hence the suppressed unchecked warning.
            @SuppressWarnings("unchecked")
            ArrayList<TelecomInfo> list = (ArrayList<TelecomInfo>) msg.obj;

            Intent intent = new Intent(this, Activity_Regist.class);

            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("Data", list);
            startActivity(intent);

            this.finish();
        } else if (msg.what == 60) {
            // If not every runtime permission is granted, RequestPermissionActivity comes first;
            // otherwise the system permission screen is next.
            if (!RequestPermissionActivity.isAllGranted(this)) {
                Intent intent = new Intent(this, RequestPermissionActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            } else {
                Intent intent = new Intent(this, RequestSystemPermissionActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }

            this.finish();
        } else if (msg.what == 40) {
            ServiceClass.StartService(this);

            Intent mainIntent = new Intent(this, Activity_Main.class);
            // NEW_TASK with CLEAR_TASK removes this intro from the back stack, which is why this
            // branch does not call finish.
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            startActivity(mainIntent);
        } else if (msg.what == 513) {
            progressDialog.dismiss();

            // msg.obj holds the error text set by the callback that failed: the server message,
            // the network error string or an empty value.
            xkUtil.ShowToast(msg.obj.toString());

            this.finish();
        }
    }
}
