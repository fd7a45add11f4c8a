/*
 * Makes every request fail at once while offline mode is on. Otherwise it sends the request and,
 * while the response is unsuccessful, closes it and sends it again, up to five retries. After the
 * fifth retry it asks Reachability.isConnected. It throws IOException when the server is
 * unreachable and otherwise returns the last response, even if that response is unsuccessful.
 */
package com.sytatec.android.sierrasecureenforce.network;

import com.sytatec.android.sierrasecureenforce.utils.Utils;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class OfflineModeInterceptor implements Interceptor {

    public OfflineModeInterceptor() {
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        if(Reachability.offlineModeEnabled()) {
            // Throwing here means no request is sent while offline mode is on.
            throw new IOException();
        }
        else {
            Request request = chain.request();
            Response res = chain.proceed(request);
            int tryCount = 0;
            while (!res.isSuccessful() && tryCount < 5) {
                Utils.log("Intercept ",Utils.nowTicks(),"",null, null ,"Request failed - " + tryCount);
                tryCount++;
                // retry the request
                res.close();
                res = chain.proceed(request);
            }
            //tryCount == 5 =>  we have attempted 5 times without success
            //&& reachability is not connected
            if(tryCount == 5 && !Reachability.isConnected()) {
                // isConnected can run up to four blocking pings, so this path can add many seconds
                // to the call.
                Utils.log("OfflineModeInterceptor - Reachability is not connected.", Utils.nowTicks(), "", null, null, "");
                throw new IOException();
            }
            return res;
        }
    }
}
