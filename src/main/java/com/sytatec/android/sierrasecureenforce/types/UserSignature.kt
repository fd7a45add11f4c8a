/*
 * Gson model of a stored signature whose SerializedName keys match the server's JSON, with the
 * base64 image held in signatureImage.
 */
package com.sytatec.android.sierrasecureenforce.types

import com.google.gson.annotations.SerializedName

class UserSignature(

    @SerializedName("id")
    var id : Int? = null,

    @SerializedName("RefId")
    var refId : String? = "",

    @SerializedName("UserId")
    var userId : String? = "",

    @SerializedName("PatrollerId")
    var patrollerId : String? = "",

    @SerializedName("SignatureImage")
    var signatureImage : String? = "",

    @SerializedName("DBFileName")
    var DBFileName : String? = ""

) {

    /**
     * The no-argument form sets id to 0, while the primary constructor's default for id is null.
     */
    constructor() : this(0, "", "", "", "", "")

    /**
     * Builds the form fields for the add or update endpoints; each !! throws if userId or
     * signatureImage is null.
     */
    fun getHashMap() : HashMap<String, Any> {
        var hashMap : HashMap<String, Any> =  hashMapOf()
        hashMap["UserID"] = userId!!
        hashMap["SignatureImage"] = signatureImage!!
        return hashMap
    }

}
