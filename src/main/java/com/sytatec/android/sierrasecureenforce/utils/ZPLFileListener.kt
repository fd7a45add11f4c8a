/*
 * Callbacks a ZPL template fetch uses to report found, missing or failed results.
 */
package com.sytatec.android.sierrasecureenforce.utils

interface ZPLFileListener {
    fun ZPLRetrievedCallback()
    fun ZPLNotFound()
    fun ZPLRetrievedNetworkError()
}
