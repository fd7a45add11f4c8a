/*
 * Retrofit endpoints for plate-recognition work: license generation, tire-chalk checks and
 * additions, and plate-activity posting. Each call sends the caller's map as form-encoded fields.
 * License generation returns a JSON object; the other calls return a single JSON primitive.
 */
package com.sytatec.android.sierrasecureenforce.network.utils;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface LPRService {
    @FormUrlEncoded
    @POST("lpr/generatelicense")
    Call<JsonObject> generatelicense(@FieldMap HashMap<String, Object> body);

    @FormUrlEncoded
    @POST("lpr/tirechalk")
    Call<JsonPrimitive> tirechalk (@FieldMap HashMap<String, Object> body);

    @FormUrlEncoded
    @POST("lpr/tirechalk/add")
    Call<JsonPrimitive> tirechalkFromOffline (@FieldMap HashMap<String, Object> body);

    @FormUrlEncoded
    @POST("plateactivity/add")
    Call<JsonPrimitive> sendActivity (@FieldMap HashMap<String, Object> body);

    @FormUrlEncoded
    @POST("lpr/plateactivity")
    Call<JsonPrimitive> plateactivity (@FieldMap HashMap<String, Object> body);
}
