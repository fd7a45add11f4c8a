/*
 * Retrofit call that posts a UserName body to resetpassword; the Void result type means only the
 * status code matters.
 */
package com.sytatec.android.sierrasecureenforce.network.utils

import com.sytatec.android.sierrasecureenforce.types.UserName

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

interface ForgotPasswordService {

    @POST("resetpassword")
    fun resetPassword(@Body userName: UserName): Call<Void>;

}
