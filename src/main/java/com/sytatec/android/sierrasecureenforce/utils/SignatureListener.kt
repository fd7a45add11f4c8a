/*
 * Events a signature handler reports for fetching, saving and checking signatures, each delivered
 * without a return value.
 */
package com.sytatec.android.sierrasecureenforce.utils

interface SignatureListener {
    fun SignatureSentCallback()
    fun SignatureRetrievedCallback()
    fun SignatureNotFound(allowCancel : Boolean)
    fun SignatureNotFoundOnDevice(issuingViolation : Boolean)
    fun SignatureRetrievedNetworkError()
    fun SignatureSaveNetworkError()
}
