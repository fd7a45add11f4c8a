/*
 * Holds an OkHttp HttpLoggingInterceptor set to Level.NONE, so adding it to a client logs no
 * request or response data.
 */
package com.sytatec.android.sierrasecureenforce.network;

import okhttp3.Interceptor;
import okhttp3.logging.HttpLoggingInterceptor;

public class LoggingInterceptor {

    private HttpLoggingInterceptor httpLoggingInterceptor;

    public LoggingInterceptor() {
        this.httpLoggingInterceptor = new HttpLoggingInterceptor();
        this.httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.NONE);
    }

    public Interceptor getHttpLoggingInterceptor() {
        return httpLoggingInterceptor;
    }
}
