package com.sytatec.android.sierrasecureenforce.ftp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;

/**
 * Keeps the FTP server running while the "autoconnect_preference" setting is on.
 */
public class AutoConnect {
    private static final String TAG = "AutoConnect";

    public static void maybeStartService(Context context) {
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("autoconnect_preference", false)) {
            FsService.start();
        }
    }

    /**
     * Logs each server action. A stopped server is started again when autoconnect is on; a
     * failed start is not retried, as it would fail the same way.
     */
    public static class ServerActionsReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "FTP server action: " + intent.getAction());
            if (FsService.ACTION_STOPPED.equals(intent.getAction())) {
                maybeStartService(context);
            }
        }
    }
}
