/*
 * Retrofit definition that posts the caller's map as form fields to the lookup endpoint and
 * returns the raw JSON object.
 */
package com.sytatec.android.sierrasecureenforce.network.utils;

import com.google.gson.JsonObject;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * Lookup service definition
 */
public interface LookupService {
    @FormUrlEncoded
    @POST("lookup/")
    Call<JsonObject> lookup(@FieldMap HashMap<String, Object> params);
}
