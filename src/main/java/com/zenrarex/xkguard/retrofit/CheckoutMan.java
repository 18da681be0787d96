/*
 * Builds a fresh Retrofit client with Gson conversion and 60-second connect and read timeouts,
 * taking the base URL from the xkguard.api.url system property or else a built-in default.
 */
package com.zenrarex.xkguard.retrofit;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class CheckoutMan {
    /**
     * Nothing is cached, so each call creates a new OkHttp client.
     */
    public static Retrofit getRetrofit(){
        Retrofit.Builder builder = new Retrofit.Builder();

        // change your base URL
        builder.baseUrl(System.getProperty("xkguard.api.url", "https://api.example"));

        builder.addConverterFactory(GsonConverterFactory.create());
        OkHttpClient.Builder okhttpbuilder = new OkHttpClient.Builder();
        okhttpbuilder.readTimeout(60, TimeUnit.SECONDS);
        okhttpbuilder.connectTimeout(60, TimeUnit.SECONDS);
        builder.client(okhttpbuilder.build());
        return builder.build();
    }
}
