/*
 * Declares the POST endpoints for account, carrier, license and configuration requests. Retrofit
 * generates the implementation through create(), and each method returns a Call that the caller
 * must execute or enqueue. Every method sets Content-Type to application/json, and that header
 * overrides the media type of the RequestBody passed in.
 */
package com.zenrarex.xkguard.retrofit;

import com.zenrarex.xkguard.retrofit.response.CarrierInfo;
import com.zenrarex.xkguard.retrofit.response.DeleteResponse;
import com.zenrarex.xkguard.retrofit.response.FindPWResponse;
import com.zenrarex.xkguard.retrofit.response.GetConfigResponse;
import com.zenrarex.xkguard.retrofit.response.LicenseResponse;
import com.zenrarex.xkguard.retrofit.response.RegisterResponse;
import com.zenrarex.xkguard.retrofit.response.SetConfigResponse;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public interface CheckoutRequest {
    /**
     * A path starting with "/" resolves from the host root, so any path segment in the base URL is
     * dropped.
     */
    @Headers({"Content-Type: application/json"})
    @POST("/Account/FindPassword")
    Call<FindPWResponse> requestFindPassword(@Body RequestBody payload);

    @Headers({"Content-Type: application/json"})
    @POST("/Account/Register")
    Call<RegisterResponse> requestRegister(@Body RequestBody payload);

    @Headers({"Content-Type: application/json"})
    @POST("/Account/Delete")
    Call<DeleteResponse> requestDelete(@Body RequestBody payload);

    @Headers({"Content-Type: application/json"})
    @POST("/Account/CarrierInfo")
    Call<CarrierInfo> requestCarrierInfo();

    @Headers({"Content-Type: application/json"})
    @POST("/License")
    Call<LicenseResponse> requestLicense(@Body RequestBody payload);

    /**
     * BootUpReceiver.init calls this with a JSON body holding Product and PhoneNumber and expects
     * a result plus block, deletable and manager fields in reply.
     */
    @Headers({"Content-Type: application/json"})
    @POST("/Config/Get")
    Call<GetConfigResponse> requestConfig(@Body RequestBody payload);

    @Headers({"Content-Type: application/json"})
    @POST("/Config/Set")
    Call<SetConfigResponse> requestConfigSet(@Body RequestBody payload);

}
