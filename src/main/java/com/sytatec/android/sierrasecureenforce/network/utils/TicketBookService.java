/*
 * Declares two Retrofit GET calls keyed by device and invoice configuration. One fetches the
 * ticket book as a JSON object; the other checks a prefix and ticket number and returns a Boolean.
 */
package com.sytatec.android.sierrasecureenforce.network.utils;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface TicketBookService {
    @GET("ticketbook")
    Call<JsonObject> getTicketBook(@Query("deviceId") String deviceId, @Query("invoiceConfigurationId") String invoiceConfigurationId);

    @GET ("ticketbook/check")
    Call<Boolean> checkTicketBook(@Query("deviceId") String deviceId, @Query("invoiceConfigurationId") String invoiceConfigurationId, @Query("prefix") String prefix, @Query("ticketNumber") String ticketNumber);
}
