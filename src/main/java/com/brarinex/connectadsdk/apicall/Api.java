package com.brarinex.connectadsdk.apicall;

import com.brarinex.connectadsdk.interfaces.ApiInterface;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class Api {
    private static Retrofit retrofit;
    // Base URL of the ad server's init call; an app or a test may point it at another server.
    public static String initBaseUrl = "http://203.0.113.10/";

    public static ApiInterface getClient(String baseUrl) {
        retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        return retrofit.create(ApiInterface.class);
    }

    public static ApiInterface getInitClient() {
        retrofit = new Retrofit.Builder()
                .baseUrl(initBaseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        return retrofit.create(ApiInterface.class);
    }
}
