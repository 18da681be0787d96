/*
 * Declares the two filter-server endpoints that XUccMan calls. Both POST a prepared body with a
 * JSON content type; one returns a ForMobileResponse and the other a SiteFilterResponse.
 */
package com.zenrarex.xkguard.retrofit;

import com.zenrarex.xkguard.retrofit.response.ForMobileResponse;
import com.zenrarex.xkguard.retrofit.response.SiteFilterResponse;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public interface XUccRequest {

    @Headers( { "Content-Type: application/json" } )
    @POST("/forMobile.php")
    Call<ForMobileResponse> requestForMobile(@Body RequestBody param);

    @Headers( { "Content-Type: application/json" } )
    @POST("/check/site")
    Call<SiteFilterResponse> requestSiteFilter(@Body RequestBody param);
}
