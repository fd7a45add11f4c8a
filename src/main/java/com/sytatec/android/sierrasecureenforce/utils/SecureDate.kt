/*
 * Provides a clock that, once seeded with a server date, moves forward by the time elapsed since
 * boot rather than by the device's wall clock. A single shared instance lives in the companion,
 * and until initServerDate receives a non-null date, date returns the device time.
 */
package com.sytatec.android.sierrasecureenforce.utils

import android.os.SystemClock

import java.util.Calendar
import java.util.Date
import java.util.Locale

public class SecureDate {

    companion object {
        @JvmStatic val instance : SecureDate = SecureDate()

    }

    //region Fields
    private var mElapsedRealtime: Long = 0
    private var mServerDate: Date? = null
    //endregion
    //region Properties
    val date: Date
        get() {
            if(mServerDate == null) {
                var calendar = Calendar.getInstance(Locale.ENGLISH)
                return calendar.getTime()
            } else {
                // Example: seeded with server time T when elapsedRealtime reads 10,000 ms, a read
                // at 15,000 ms returns T plus 5 seconds, even if the device clock was changed in
                // between.
                val delta = SystemClock.elapsedRealtime() - mElapsedRealtime
                return Date(mServerDate!!.getTime() + delta)
            }
        }
    val isSyncDate : Boolean
        get() = mServerDate != null
    //endregion
    //region Methods
    fun initServerDate( pServerDate : Date?) {
        mElapsedRealtime = SystemClock.elapsedRealtime()
        mServerDate = pServerDate
    }
}
