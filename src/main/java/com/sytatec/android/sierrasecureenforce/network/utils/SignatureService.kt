/*
 * Retrofit endpoints for reading, adding, updating and deleting a user's signature on the server.
 * Add and update send form-encoded fields, so callers pass a map such as the one
 * UserSignature.getHashMap builds. Get and delete send the user id as a query parameter.
 */
package com.sytatec.android.sierrasecureenforce.network.utils

import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.sytatec.android.sierrasecureenforce.types.UserSignature

import retrofit2.Call
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface SignatureService  {

    @GET("usersignature/get")
    fun getSignature(@Query("userid") userId: String?) : Call<UserSignature>

    @FormUrlEncoded
    @POST("usersignature/update")
    fun updateSignature(@FieldMap body: HashMap<String, Any>) : Call<JsonObject?>

    @FormUrlEncoded
    @POST("usersignature/add")
    fun addSignature(@FieldMap body: HashMap<String, Any>) : Call<UserSignature?>

    @POST("usersignature/delete")
    fun deleteSignature(@Query("userid") userId: String) : Call<JsonPrimitive>

}
