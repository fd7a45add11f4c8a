/*
 * Static helpers that read app settings from the default SharedPreferences through ContextHolder's
 * context and decide whether the server can be reached. Each settings getter returns a fixed
 * fallback when no context is held. isConnected reports false in offline mode; otherwise
 * isInternetConnected checks the active network and then sends HEAD pings to the server's login
 * page. enableOfflineModeOnFailure runs the same check and, on failure, turns on the offline
 * preference that OfflineModeInterceptor reads before each request. The ping uses blocking network
 * I/O. On Android's main thread that call is rejected, and the caught exception counts as a failed
 * ping.
 */
package com.sytatec.android.sierrasecureenforce.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.sytatec.android.sierrasecureenforce.ContextHolder;
import com.sytatec.android.sierrasecureenforce.R;
import com.sytatec.android.sierrasecureenforce.utils.Utils;

import java.net.HttpURLConnection;
import java.net.URL;

public class Reachability {
    public static boolean offlineModeEnabled()
    {
        Context sysContext = ContextHolder.getInstance().getContext();
        if(sysContext == null)
            return false;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(sysContext);
        return sharedPref.getBoolean(sysContext.getString(R.string.preference_offline_key), false);
    }

    public static boolean lightOnDarkEnabled()
    {
        Context sysContext = ContextHolder.getInstance().getContext();
        if(sysContext == null)
            return false;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(sysContext);
        return sharedPref.getBoolean(sysContext.getString(R.string.preference_light_on_dark), false);
    }

    public static String getRegion()
    {
        Context sysContext = ContextHolder.getInstance().getContext();
        if(sysContext == null)
            return "";
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(sysContext);
        return sharedPref.getString(sysContext.getString(R.string.preference_region_key), "All regions: no restriction");
    }

    public static String getLPROrientation()
    {
        Context sysContext = ContextHolder.getInstance().getContext();
        if(sysContext == null)
            return "";
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(sysContext);
        // The stored value is lower-cased, so callers can compare against "portrait"; with no
        // context, "" is returned instead.
        return sharedPref.getString(sysContext.getString(R.string.orientation_type_key), "portrait").toLowerCase();
    }

    public static boolean resizeFocusBox()
    {
        Context sysContext = ContextHolder.getInstance().getContext();
        if(sysContext == null)
            return false;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(sysContext);
        return sharedPref.getBoolean(sysContext.getString(R.string.preference_resize_focus_box), false);
    }

    public static boolean showTorch()
    {
        Context sysContext = ContextHolder.getInstance().getContext();
        if(sysContext == null)
            return false;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(sysContext);
        return sharedPref.getBoolean(sysContext.getString(R.string.preference_show_torch), false);
    }

    public static int getScanTimeout()
    {
        Context sysContext = ContextHolder.getInstance().getContext();
        // 60 is both the no-context fallback and the default for an unset key, so callers see the
        // same value either way.
        if(sysContext == null)
            return 60;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(sysContext);
        return sharedPref.getInt(sysContext.getString(R.string.preference_continous_scan_timeout), 60);
    }

    public static boolean isConnected()
    {
        // Offline mode returns early, before any network probe, so no ping is sent while it is on.
        if(offlineModeEnabled())
            return false;
        return isInternetConnected();
    }

    public static boolean isInternetConnected()
    {
        Context sysContext = ContextHolder.getInstance().getContext();
        // With no context or no ConnectivityManager, the check assumes a connection rather than
        // blocking requests.
        if(sysContext == null)
            return true;
        ConnectivityManager cm = (ConnectivityManager) sysContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if(cm == null)
            return true;
        NetworkInfo activeInfo = cm.getActiveNetworkInfo();
        // A connected network interface is not enough: the server must also answer a ping.
        if (activeInfo != null && activeInfo.isConnected()) {
            boolean connected = false;
            // Up to four pings, stopping at the first success. Each can wait 4 s to connect and 4
            // s to read, so timeouts alone can stretch a failed check to about 32 s.
            for(int i = 0; i < 4; i ++){
                if (PingServer()) {
                    connected = true;
                    break;
                }
            }
            if(!connected) {
                Utils.log("Reachability Network Info ping failure.",Utils.nowTicks(),"", null, null ,"");
            }
            return connected;
        } else {
            if(activeInfo == null) {
                Utils.log("Reachability Network Info null.",Utils.nowTicks(),"", null, null ,"");
            }
            else {
                Utils.log("Reachability Network Info not connected.",Utils.nowTicks(),"", null, null ,"");
            }
            return false;
        }
    }

    private static boolean PingServer() {
        URL url = null;
        HttpURLConnection urlConnection = null;
        // Starting at 500 means any exception before a response arrives leaves the result false.
        int code = HttpURLConnection.HTTP_INTERNAL_ERROR;
        try {
            url = new URL(new URL(RetrofitClientInstance.serverUrl()), "/Account/Login.aspx");
            urlConnection = (HttpURLConnection) url.openConnection();
            // HEAD asks only for the status and headers, so no page body is downloaded.
            urlConnection.setRequestMethod("HEAD");
            urlConnection.setConnectTimeout(4000);
            urlConnection.setReadTimeout(4000);
            urlConnection.connect();
            code = urlConnection.getResponseCode();
        } catch (Exception e) {
            Utils.log("Reachability Network Info Ping Server failure - 500.",Utils.nowTicks(),"", null, null ,e.toString());
        } finally {
            // Disconnecting in finally releases the connection whether the ping succeeded or
            // threw.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        // Only 2xx counts as reachable; a 302 or a 404, for example, gives false.
        return code >= 200 && code < 300;
    }

    public static void enableOfflineModeOnFailure()
    {
        // If offline mode is already on there is nothing to do, and another round of pings is
        // avoided.
        if(!offlineModeEnabled())
        {
            Context context = ContextHolder.getInstance().getContext();
            if(context == null)
                return;
            if(!isInternetConnected())
            {
                Utils.log("Offline mode enabled",Utils.nowTicks(),"", null, null ,"System");
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putBoolean(context.getString(R.string.preference_offline_key), true);
                // commit writes synchronously, so the next offlineModeEnabled call, including
                // OfflineModeInterceptor's on its next request, already sees true.
                editor.commit();

                // A toast needs a looper: off the main thread it is shown from the main thread.
                Runnable toast = () -> Toast.makeText(context, R.string.offline_mode_enabled, Toast.LENGTH_SHORT).show();
                if (Looper.myLooper() == Looper.getMainLooper())
                    toast.run();
                else
                    new Handler(Looper.getMainLooper()).post(toast);
            }
        }
    }

    public static void logMessage(String message) {
    }

}
