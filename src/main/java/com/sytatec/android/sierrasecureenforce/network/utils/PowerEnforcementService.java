/*
 * Declares a Retrofit call that posts the given map as form fields to the power-enforcement search
 * endpoint and returns the reply as a Gson JSON array.
 */
package com.sytatec.android.sierrasecureenforce.network.utils;

import com.google.gson.JsonArray;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface PowerEnforcementService {
    @FormUrlEncoded
    @POST("powerenforcement/search")
    Call<JsonArray> search(@FieldMap HashMap<String, Object> params);
}
