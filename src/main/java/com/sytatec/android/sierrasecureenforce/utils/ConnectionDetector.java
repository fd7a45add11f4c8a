/*
 * Tracks network availability and reports the current transport. The constructor registers a
 * callback: for the default network on N and later, or for Internet-capable networks from Lollipop
 * up to N. On each availability change the callback writes an offline flag into the default
 * SharedPreferences and sends a local broadcast with an isOffline extra. getConnectionType reports
 * 0 for none or other, 1 for cellular and 2 for Wi-Fi, and the boolean checks are built on it.
 */
package com.sytatec.android.sierrasecureenforce.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sytatec.android.sierrasecureenforce.ContextHolder;
import com.sytatec.android.sierrasecureenforce.R;

public class ConnectionDetector {

    private Context context;

    public ConnectionDetector(Context context) {
        this.context = context;
        // Stays null below Lollipop, where neither registration branch runs, so no offline updates
        // are sent there.
        ConnectivityManager.NetworkCallback connectivityManagerNetworkCallback = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            connectivityManagerNetworkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    changeOfflineValue(false);
                }

                @Override
                public void onLost(Network network) {
                    changeOfflineValue(true);
                }
            };
        } 
        
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            cm.registerDefaultNetworkCallback(connectivityManagerNetworkCallback);
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);

            cm.registerNetworkCallback(builder.build(), connectivityManagerNetworkCallback);
        }

    }

    private void changeOfflineValue(boolean value) {
        // Uses the context held by ContextHolder, not the one given to the constructor.
        Context context = ContextHolder.getInstance().getContext();
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
        prefs.putBoolean(context.getString(R.string.preference_offline_key), value);
        // commit writes synchronously, so the preference is already stored when the broadcast goes
        // out.
        prefs.commit();
        // Receivers registered for the internet_broadcast action string get the new state in the
        // isOffline boolean extra.
        Intent intent = new Intent(context.getString(R.string.internet_broadcast));
        intent.putExtra("isOffline", value);
        LocalBroadcastManager.getInstance(context)
                .sendBroadcast(intent);
    }

    public int getConnectionType() {

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {

            if (cm == null)
                return 0;

            // Wi-Fi is checked before cellular, so a network with both transports reports 2. Other
            // transports, such as Ethernet alone, fall through to 0.
            NetworkCapabilities nc = cm.getNetworkCapabilities(cm.getActiveNetwork());

            if (nc != null) {
                if (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
                    return 2;

                if (nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))
                    return 1;
            }
        }
        else {

            if (cm == null)
                return 0;

            // Before M, the NetworkInfo type is mapped to the same 0, 1 and 2 codes.
            NetworkInfo nInfo = cm.getActiveNetworkInfo();

            if (nInfo == null)
                return 0;

            if (nInfo.getType() == ConnectivityManager.TYPE_WIFI) // Wifi.
                return 2;

            if (nInfo.getType() == ConnectivityManager.TYPE_MOBILE) // Mobile data.
                return 1;
        }

        return 0;
    }

    public boolean isConnectingToInternet() {
        // True only for cellular or Wi-Fi, codes 1 and 2.
        return getConnectionType() == 1 || getConnectionType() == 2;
    }

    public boolean isConnectedToWifi() {
        return getConnectionType() == 2;
    }

    /**
     * Returns the SSID from WifiManager's connection info whenever a WifiManager exists, connected
     * or not. An empty string comes back only when that service is absent.
     */
    public String getSSID() {

        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            return wifiInfo.getSSID();
        }

        return "";
    }
}
