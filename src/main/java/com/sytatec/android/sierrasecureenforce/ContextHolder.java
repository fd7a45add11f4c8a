package com.sytatec.android.sierrasecureenforce;

import android.content.Context;

/**
 * Holds the application context for static helpers; null until setContext is called.
 */
public class ContextHolder {
    private static final ContextHolder instance = new ContextHolder();
    private Context context;

    public static ContextHolder getInstance() {
        return instance;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }
}
