// Stand-in for the Google Play services Tasks API (part of a service SDK that can't be had here): told of a result.
package com.google.android.gms.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
