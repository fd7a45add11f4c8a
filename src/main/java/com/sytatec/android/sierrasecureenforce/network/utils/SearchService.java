/*
 * Declares four Retrofit calls, one each for hangtag, location, patroller and plate search. Each
 * posts the given map as form-encoded fields and returns the reply as one Gson JSON object.
 */
package com.sytatec.android.sierrasecureenforce.network.utils;

import com.google.gson.JsonObject;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface SearchService {

    @FormUrlEncoded
    @POST("search/hangtag")
    Call<JsonObject> searchHangtag(@FieldMap HashMap<String, Object> params);

    @FormUrlEncoded
    @POST("search/location")
    Call<JsonObject> searchLocation(@FieldMap HashMap<String, Object> params);

    @FormUrlEncoded
    @POST("search/patroller")
    Call<JsonObject> searchPatroller(@FieldMap HashMap<String, Object> params);

    @FormUrlEncoded
    @POST("search/plate")
    Call<JsonObject> searchPlate(@FieldMap HashMap<String, Object> params);
}
