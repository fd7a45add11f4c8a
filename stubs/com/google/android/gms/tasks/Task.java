// Stand-in for the Google Play services Tasks API (part of a service SDK that can't be had here): a completed result.
package com.google.android.gms.tasks;

import android.app.Activity;

public class Task<T> {
    private final T result;

    public Task(T result) {
        this.result = result;
    }

    public Task<T> addOnSuccessListener(Activity activity, OnSuccessListener<? super T> listener) {
        activity.runOnUiThread(() -> listener.onSuccess(result));
        return this;
    }
}
