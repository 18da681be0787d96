/*
 * On boot completion, init clears the admin block-window flag and, only when
 * xkInfo.IsStartService() is true, starts ServiceClass and posts the product and the caller's
 * phone number to /Config/Get. The request runs asynchronously, so init returns before any
 * settings change; the callback later copies the returned block switches, deletable flag, manager
 * contact and notification channels into xkInfo. init is static, so it can be called without a
 * receiver instance.
 */
package com.zenrarex.xkguard.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.zenrarex.xkguard.retrofit.CheckoutMan;
import com.zenrarex.xkguard.retrofit.CheckoutRequest;
import com.zenrarex.xkguard.retrofit.response.GetConfigResponse;
import com.zenrarex.xkguard.service.ServiceClass;
import com.zenrarex.xkguard.xkInfo;
import com.zenrarex.xkguard.xkMan;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BootUpReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts with any other action are ignored.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()))
            init(context);
    }

    public static void init(Context context){
        // This flag is reset on every call, even when the service is not started.
        xkInfo.SetAdminBlockWindow(false);
        if(xkInfo.IsStartService()){
            ServiceClass.StartService(context);
            //설정 서버에서 읽어오기

            JsonObject data = new JsonObject();
            // The posted JSON has just two keys, for example {"Product": ..., "PhoneNumber": ...}.
            data.addProperty("Product", xkInfo.GetProduct());
            data.addProperty("PhoneNumber", xkInfo.GetCTelNum());

            // Retrofit replaces this text/plain media type with the Content-Type header declared
            // on requestConfig, so the body goes out as application/json.
            RequestBody body = RequestBody.create(
                    MediaType.parse("text/plain"),
                    new Gson().toJson(data));

            CheckoutRequest service = CheckoutMan.getRetrofit().create(CheckoutRequest.class);
            Call<GetConfigResponse> call = service.requestConfig(body);
            call.enqueue( new Callback<GetConfigResponse>() {
                @Override
                public void onResponse(Call<GetConfigResponse> call, Response<GetConfigResponse> response) {
                    // A non-2xx reply leaves every stored setting as it was.
                    if(response.isSuccessful()){
                        GetConfigResponse body = response.body();
                        // Settings are applied only when the result is exactly "Success", compared
                        // case-sensitively.
                        if(body.getResult().equals("Success")){
                            // Anything but "OFF" in any case turns the switch on, so "off" gives
                            // false while "On", an unknown word or a null field gives true. The
                            // same rule holds for the switches below.
                            if(!"OFF".equalsIgnoreCase(body.getBlockApp()))
                                xkInfo.SetBlockXApp(true);
                            else
                                xkInfo.SetBlockXApp(false);

                            if(!"OFF".equalsIgnoreCase(body.getBlockVideo()))
                                xkInfo.SetBlockXMovie(true);
                            else
                                xkInfo.SetBlockXMovie(false);

                            if(!"OFF".equalsIgnoreCase(body.getBlockSite()))
                                xkInfo.SetBlockXSite(true);
                            else
                                xkInfo.SetBlockXSite(false);

                            if(!"OFF".equalsIgnoreCase(body.getBlockUCC()))
                                xkInfo.SetBlockXUcc(true);
                            else
                                xkInfo.SetBlockXUcc(false);

                            if(!"OFF".equalsIgnoreCase(body.getBlockOtherBrowser()))
                                xkInfo.SetDetectBrowser(true);
                            else
                                xkInfo.SetDetectBrowser(false);

                            // This mapping is inverted and stricter: only "ON" in any case clears
                            // the admin flag, and any other value, null included, sets it.
                            if("ON".equalsIgnoreCase(body.getDeletable()))
                                xkInfo.SetAdmin(false);
                            else
                                xkInfo.SetAdmin(true);

                            // The flag is read back after the write, so the admin is disabled
                            // exactly when Deletable was "ON".
                            if(!xkInfo.IsAdmin())
                                xkMan.SetAdminDisable();

                            GetConfigResponse.Manager manager = body.getManager();
                            // The email is stored only when it differs ignoring case, so a change
                            // in letter case alone is not saved.
                            if(!xkInfo.GetEmail().equalsIgnoreCase(manager.getEmail()))
                                xkInfo.SetEmail(manager.getEmail());

                            if(!xkInfo.GetPTelNum().equalsIgnoreCase(manager.getPhoneNumber()))
                                xkInfo.SetPTelNum(manager.getPhoneNumber());

                            if(!"OFF".equalsIgnoreCase(manager.getByPush()))
                                xkInfo.SetReceivePush(true);
                            else
                                xkInfo.SetReceivePush(false);
                            
                            if(!"OFF".equalsIgnoreCase(manager.getByEmail()))
                                xkInfo.SetReceiveEmail(true);
                            else
                                xkInfo.SetReceiveEmail(false);

                            if(!"OFF".equalsIgnoreCase(manager.getBySMS()))
                                xkInfo.SetReceiveSMS(true);
                            else
                                xkInfo.SetReceiveSMS(false);
                        }
                    }
                }

                // Failures are dropped silently, and the previously stored configuration stays in
                // force until a later successful call.
                @Override
                public void onFailure(Call<GetConfigResponse> call, Throwable t) {

                }
            });

        }
    }
}
