// Stand-in for Play Core in-app updates (an app store service that can't be had here): the result of a request.
package com.google.android.play.core.tasks;

public abstract class Task<T> {
    public abstract T getResult();
}
