// Stand-in for Firebase Crashlytics (a crash-report service that can't be had here): writes to logcat.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void log(String message) {
        Log.d(TAG, message);
    }

    public void setUserId(String userId) {
        Log.d(TAG, "user id " + userId);
    }
}
