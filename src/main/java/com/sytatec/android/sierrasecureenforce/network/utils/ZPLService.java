/*
 * Declares a Retrofit GET that fetches the ZPL file as a string.
 */
package com.sytatec.android.sierrasecureenforce.network.utils;

import retrofit2.Call;
import retrofit2.http.GET;

public interface ZPLService {

    @GET("ZPL/Get")
    Call<String>getZPLFile();
}
