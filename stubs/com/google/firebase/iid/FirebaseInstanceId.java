// Stand-in for Firebase Instance ID (an analytics service that can't be had here): a random id kept in preferences.
package com.google.firebase.iid;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.tasks.Task;
import com.sytatec.android.sierrasecureenforce.ContextHolder;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final String KEY = "firebase_instance_id";
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    // Created on first use and kept in the app's default preferences, so it stays the same.
    public synchronized Task<InstanceIdResult> getInstanceId() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ContextHolder.getInstance().getContext());
        String id = prefs.getString(KEY, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(KEY, id).apply();
        }
        final String instanceId = id;
        return new Task<>(() -> instanceId);
    }
}
