/*
 * OkHttp interceptor that can add an ApiKey header and a PatrollerId header, then tags the
 * thread's traffic and forwards the request. intercept builds the request through createRequest,
 * which calls getBasicCredentials first. Both headers are added only when that credential is
 * non-empty, so the patroller id is never sent on its own. When includeAuth is false, every
 * request passes through unchanged. Network failures are rethrown as a new IOException that keeps
 * the original exception as its cause.
 */
package com.sytatec.android.sierrasecureenforce.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.TrafficStats;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.sytatec.android.sierrasecureenforce.ContextHolder;
import com.sytatec.android.sierrasecureenforce.R;
import com.sytatec.android.sierrasecureenforce.utils.CryptData;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class AuthInterceptor implements Interceptor {

    /**
     * Set on the calling thread so that sockets opened while this request runs are counted under
     * this tag in TrafficStats.
     */
    private static final int THREAD_STATS_TAG = 10000001;
    /**
     * Read on every request; when false, getBasicCredentials returns "" and no headers are added.
     */
    boolean includeAuth;

    AuthInterceptor(boolean includeAuth) {
        this.includeAuth = includeAuth;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = createRequest(chain);
        TrafficStats.setThreadStatsTag(THREAD_STATS_TAG);
        try {
            return chain.proceed(request);
        } catch (IOException e) {
            e.printStackTrace();
            // Wrapping keeps OkHttp's IOException contract while preserving the underlying failure
            // as the cause.
            throw new IOException("Network error", e);
        }
    }

    private Request createRequest(Chain chain) {
        String auth = getBasicCredentials();
        // Both null (no stored key) and "" (auth disabled) leave the request exactly as it
        // arrived.
        return TextUtils.isEmpty(auth) ?
                chain.request() :
                chain.request().newBuilder()
                        .addHeader("ApiKey", auth)
                        .addHeader("PatrollerId", getPatrollerId())
                        .build();
    }

    /**
     * Return enteredPatrollerId from SharedPreferenceManager
     */
    private String getPatrollerId() {
        Context sysContext = ContextHolder.getInstance().getContext();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(sysContext);
        String enteredPatrollerId = sharedPref.getString(sysContext.getString(R.string.patroller_id), "");
        // An unset id gives an empty PatrollerId header value; the header is still added.
        if (TextUtils.isEmpty(enteredPatrollerId))
            return "";
        return enteredPatrollerId;
    }

    private String getBasicCredentials() {
        if (includeAuth) {
            Context context = ContextHolder.getInstance().getContext();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            String encryptedAuth = prefs.getString(context.getString(R.string.encrypted_api_key), "");
            // An empty stored value means no key was saved, so null is returned and createRequest
            // adds no headers.
            if (TextUtils.isEmpty(encryptedAuth))
                return null;
            try {
                return CryptData.decrypt(encryptedAuth);
            } catch (Throwable e) {
                e.printStackTrace();
                // Stored value could not be decrypted; send it as a bearer token
                prefs.edit().remove(context.getString(R.string.encrypted_api_key));
                return "Bearer " + encryptedAuth;
            }
        } else {
            return "";
        }
    }
}
