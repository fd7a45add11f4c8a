/*
 * Retrofit definition that posts an array of audit-log items as the JSON body and gets a JSON
 * array back.
 */
package com.sytatec.android.sierrasecureenforce.network.utils;

import com.google.gson.JsonArray;
import com.sytatec.android.sierrasecureenforce.types.AuditLogItem;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Audit Log Batch service definition
 */
public interface AuditLogService {
    @POST("androidauditlog/batch")
    Call<JsonArray> batch(@Body AuditLogItem[] items);
}
