/*
 * Keeps a user's signature in step between the local SQL store and the server, and reports each
 * outcome to a SignatureListener. Server calls are enqueued with Retrofit, so results arrive later
 * in callbacks, and fetches and saves that return an image write the server's copy to the local
 * store before notifying. The class implements SignatureListener itself and forwards each event to
 * the wrapped listener. Its open members let subclasses replace storage and checks, and the
 * companion offers static lookups against the local store for callers that have no handler.
 */
package com.sytatec.android.sierrasecureenforce.utils

import android.graphics.Bitmap
import android.os.AsyncTask

import com.sytatec.android.sierrasecureenforce.ContextHolder
import com.sytatec.android.sierrasecureenforce.R
import com.sytatec.android.sierrasecureenforce.data.SQLDataManager
import com.sytatec.android.sierrasecureenforce.network.Reachability
import com.sytatec.android.sierrasecureenforce.network.RetrofitClientInstance
import com.sytatec.android.sierrasecureenforce.network.utils.SignatureService
import com.sytatec.android.sierrasecureenforce.types.UserSignature
import com.sytatec.android.sierrasecureenforce.zeebra.util.SettingsHelper

import java.io.IOException

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

open class SignatureHandler(var signatureListener: SignatureListener) : SignatureListener {

    /**
     * Reads the locally stored signature; hasSignature and checkHasSignature rely on it, so
     * overriding it changes their answers.
     */
    open fun getSignature(userId: String?) : UserSignature? {
        return SQLDataManager.getInstance().getSignature(userId)
    }

    /**
     * Writes the server's copy to the local store; it runs before the retrieved or sent callback
     * fires.
     */
    open fun storeSignature(userSignature: UserSignature?) {
        SQLDataManager.getInstance().updateSignature(userSignature)
    }

    companion object {

        fun getSignature(userId: String?) : UserSignature? {
            return SQLDataManager.getInstance().getSignature(userId)
        }

        /**
         * A null, empty or blank image yields a 1x1 bitmap, because Bitmap.createBitmap rejects
         * zero sizes; otherwise the base64 string and maxDimension are passed to BitmapHelper.
         */
        fun getImageFromSignature(userSignature: UserSignature?, maxDimension : Float) : Bitmap {
            if(userSignature?.signatureImage.isNullOrBlank()) {
                // Bitmaps must be at least 1x1
                return Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8)
            }
            return BitmapHelper.base64Decode(userSignature?.signatureImage, maxDimension)
        }

        fun hasSignature(userId: String?) : Boolean {
            return getSignature(userId) != null
        }

    }

    /**
     * Clears the local entry for the user, then posts the signature as a new record through the
     * add endpoint rather than the update endpoint.
     */
    open fun updateSignature(userSignature: UserSignature?) {
        SQLDataManager.getInstance().deleteSignature(userSignature?.userId)
        addSignatureToServer(userSignature)
    }

    /**
     * Unlike the companion version, this one hands blank images straight to BitmapHelper.
     */
    open fun getImageFromSignature(userSignature: UserSignature?, maxDimension : Float) : Bitmap {
        return BitmapHelper.base64Decode(userSignature?.signatureImage, maxDimension)
    }

    /**
     * issuingViolation is passed on as SignatureNotFound's allowCancel flag when neither the
     * server nor the device has a signature.
     */
    fun getSignatureFromServer(userId: String?, issuingViolation: Boolean) {

        val signatureCall: Call<UserSignature>? = RetrofitClientInstance.getRetrofitInstance()
                .create(SignatureService::class.java)
                .getSignature(userId)

        if (signatureCall != null) {

            signatureCall.enqueue(object : Callback<UserSignature> {



                override fun onResponse(
                    call: Call<UserSignature>,
                    response: Response<UserSignature>
                ) {


                    // Both 200 and 201 count as success; any other HTTP code is reported as a
                    // retrieval network error.
                    if (response.code() == 200 || response.code() == 201) {
                        val signature: UserSignature? = response.body()

                        // A body without an image counts as not found, even with a success code.
                        if(signature?.signatureImage != null) {

                            Utils.log("Signature - Signature Retrieved", Utils.nowTicks(),"", null, null, String.format(" UserId: %1s. ImageName: %2s ", userId, signature.DBFileName))

                            storeSignature(signature)

                            SignatureRetrievedCallback()
                        } else {

                            Utils.log("Signature - Signature Not Found", Utils.nowTicks(),"", null, null, String.format(" UserId: %s", userId))

                            // The not-found event fires only if the device also lacks a signature,
                            // so a locally stored copy suppresses it.
                            if(!hasSignature(userId)) {
                                SignatureNotFound(issuingViolation)
                            }
                        }

                    }
                    else{

                        Utils.log("Signature - Get Signature Error", Utils.nowTicks(),"", null, null, response.code().toString())
                        SignatureRetrievedNetworkError()
                    }

                }

                override fun onFailure(call: Call<UserSignature>, t: Throwable) {
                    // Every transport failure switches on offline mode here, whereas the add path
                    // does so only for a plain IOException while there is no connection.
                    Reachability.enableOfflineModeOnFailure()
                    Utils.log("Signature - Get Signature Network Error", Utils.nowTicks(),"", null , null,  t.localizedMessage)
                    SignatureRetrievedNetworkError()
                }

            })
        }
    }

    /**
     * A null signature returns at once, with no listener callback.
     */
    fun addSignatureToServer(userSignature: UserSignature?) {

        if(userSignature == null) return

        Utils.log("Signature - Add Signature Activity", Utils.nowTicks(),"", null , null,  String.format("UserId: %s", userSignature.userId))

        val service: SignatureService = RetrofitClientInstance.getRetrofitInstance()
            .create(SignatureService::class.java)

        // Building the request runs off the calling thread; the call is then enqueued, so its
        // result arrives through Retrofit's callback.
        AsyncTask.execute {

            val body: HashMap<String, Any> = userSignature.getHashMap()
            val call: Call<UserSignature?>? = service.addSignature(body)

            call?.enqueue(object : Callback<UserSignature?> {
                override fun onResponse(
                    call: Call<UserSignature?>,
                    response: Response<UserSignature?>
                ) {

                    if(response.code() == 200 || response.code() == 201) {
                        Utils.log("Signature - Send Signature Activity Success", Utils.nowTicks(),"", null, null, String.format("UserId: %s", userSignature.userId))

                        val signature: UserSignature? = response.body()
                        // A success code without an image in the body is reported as a save error,
                        // and nothing is stored.
                        if(signature?.signatureImage == null){
                            signatureListener.SignatureSaveNetworkError()
                            return
                        }
                        else {
                            storeSignature(signature)
                        }
                        SignatureSentCallback()
                    } else {

                        Utils.log("Signature - Send Signature Activity Error", Utils.nowTicks(),"", null, null, response.code().toString())
                        signatureListener.SignatureSaveNetworkError()
                    }
                }

                override fun onFailure(call: Call<UserSignature?>, t: Throwable) {
                    Utils.log("Signature - Send Signature Activity Error ", Utils.nowTicks(),"", null , null,  t.message)

                    // The check matches the exact IOException class, so subclasses such as
                    // timeouts do not enable offline mode.
                    if (t.javaClass == IOException::class.java && !Reachability.isInternetConnected()) {
                        Reachability.enableOfflineModeOnFailure()
                    }
                    signatureListener.SignatureSaveNetworkError()
                }
            })
        }

    }

    /**
     * Overridable local-store check that decides whether checkHasSignature reports a missing
     * signature.
     */
    open fun hasSignature(userId: String?) : Boolean {
        return getSignature(userId) != null
    }

    open fun checkHasSignature(userId: String?, issuingViolation: Boolean) {
        if(!hasSignature(userId)) {
            // Only a missing local signature triggers this event; when one exists, nothing is
            // reported.
            SignatureNotFoundOnDevice(issuingViolation)
        }
    }

    open fun getRequiresSignature() : Boolean {
        // A signature is required only when the current printer type equals the Zebra printer
        // string resource, ignoring case.
        return SettingsHelper.getCurrentPrinterType(ContextHolder.getInstance().getContext()).equals(ContextHolder.getInstance().getContext().getString(R.string.printer_type_zebra), ignoreCase = true)
    }


    open fun getSignatureIfExists(userId: String?) {
        getSignature(userId)
    }

    /**
     * Each override forwards its event unchanged to the wrapped listener.
     */
    override fun SignatureSentCallback() {
        signatureListener.SignatureSentCallback()
    }

    override fun SignatureRetrievedCallback() {
        signatureListener.SignatureRetrievedCallback()
    }

    override fun SignatureNotFound(allowCancel: Boolean) {
        signatureListener.SignatureNotFound(allowCancel)
    }

    override fun SignatureNotFoundOnDevice(issuingViolation: Boolean) {
        signatureListener.SignatureNotFoundOnDevice(issuingViolation)
    }

    override fun SignatureRetrievedNetworkError() {
        signatureListener.SignatureRetrievedNetworkError()
    }

    override fun SignatureSaveNetworkError() {
        signatureListener.SignatureSaveNetworkError()
    }
}
