/*
 * Receives the outcome of a tire chalk send: an HTTP code with plate and allowance flag, or a
 * network failure.
 */
package com.sytatec.android.sierrasecureenforce.utils;

public interface TireChalkSenderListener {
    void TireChalkSenderCallback(int responseCode, String Plate,boolean isAllowanceCall);
    void TireChalkSenderNetworkError(Throwable t);
    void TireChalkSenderCallbackFromOffline(int responseCode, String Plate, boolean isAllowanceAddCall);
}
