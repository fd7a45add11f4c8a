/*
 * Retrofit definition that posts the caller's map as form fields to the login endpoint and returns
 * the raw JSON object.
 */
package com.sytatec.android.sierrasecureenforce.network.utils;

import com.google.gson.JsonObject;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * Login service definition
 */
public interface LoginService {
    @FormUrlEncoded
    @POST("authentication/login")
    Call<JsonObject> authenticate(@FieldMap HashMap<String, Object> params);
}
