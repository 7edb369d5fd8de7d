/*
 * Retrofit GET calls whose full path is passed per call via @Url; one returns the init response,
 * the other an ad response.
 */
package com.brarinex.connectadsdk.interfaces;

import com.brarinex.connectadsdk.models.ApiResponse;
import com.brarinex.connectadsdk.models.InitApiResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Url;

public interface ApiInterface {
    @GET
    Call<InitApiResponse> getInitResponse(@Url String path);

    @GET
    Call<ApiResponse> getAdResponse(@Url String url);
}
