/*
 * Declares Retrofit calls that post a batch of violations as the request body and get a JSON array
 * back, and that fetch one violation's images by guid.
 */
package com.sytatec.android.sierrasecureenforce.network.utils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sytatec.android.sierrasecureenforce.types.RESTViolationItem;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface ViolationService {
    @POST("violation/batch")
    Call<JsonArray> batch(@Body RESTViolationItem[] violations);

    @GET("violation/images/{guid}")
    Call<JsonObject>getImages(@Path("guid") String guid);

}
