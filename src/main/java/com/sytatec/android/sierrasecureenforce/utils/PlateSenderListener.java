package com.sytatec.android.sierrasecureenforce.utils;

/**
 * Reports how a send ended. fromOffline says whether the send came from stored offline activities.
 */
public interface PlateSenderListener {
    void PlateSenderCallback(boolean fromOffline);
    void PlateSenderNetworkError(boolean fromOffline);
}
