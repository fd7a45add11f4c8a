/*
 * Registers the FTP server as a DNS-SD service through NsdManager while this service runs. Its
 * ServerActionsReceiver starts it on the FTP server's STARTED broadcast and stops it on STOPPED.
 * The start command registers once, and onDestroy unregisters with the same listener, as
 * NsdManager requires.
 */
package com.sytatec.android.sierrasecureenforce.ftp;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

/**
 * Announces the running FTP server on the local network (DNS-SD type "_ftp._tcp.").
 */
public class NsdService extends Service {
    private static final String TAG = "NsdService";

    private NsdManager nsdManager;
    private NsdManager.RegistrationListener registrationListener;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Null only until the first start command, so repeated STARTED broadcasts while the
        // service runs do not register a second time.
        if (registrationListener == null) {
            NsdServiceInfo serviceInfo = new NsdServiceInfo();
            // The device model is the advertised name. The system may change it to resolve a name
            // conflict, and onServiceRegistered logs the name actually used.
            serviceInfo.setServiceName(Build.MODEL);
            serviceInfo.setServiceType("_ftp._tcp.");
            // Read from the same setting FsService listens on, at registration time only.
            serviceInfo.setPort(FsSettings.getPortNumber());
            registrationListener = new NsdManager.RegistrationListener() {
                @Override
                public void onServiceRegistered(NsdServiceInfo info) {
                    Log.i(TAG, "Registered as " + info.getServiceName());
                }

                @Override
                public void onRegistrationFailed(NsdServiceInfo info, int errorCode) {
                    Log.e(TAG, "Registration failed: " + errorCode);
                }

                @Override
                public void onServiceUnregistered(NsdServiceInfo info) {
                    Log.i(TAG, "Unregistered " + info.getServiceName());
                }

                @Override
                public void onUnregistrationFailed(NsdServiceInfo info, int errorCode) {
                    Log.e(TAG, "Unregistration failed: " + errorCode);
                }
            };
            nsdManager = (NsdManager) getSystemService(Context.NSD_SERVICE);
            nsdManager.registerService(serviceInfo, NsdManager.PROTOCOL_DNS_SD, registrationListener);
        }
        // Not sticky: after the process is killed, the announcement returns only with the next
        // STARTED broadcast.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Unregisters only when a registration was made; nsdManager is set in the same block as
        // the listener.
        if (registrationListener != null) {
            nsdManager.unregisterService(registrationListener);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Starts the announcement when the FTP server starts and ends it when the server stops.
     */
    public static class ServerActionsReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (FsService.ACTION_STARTED.equals(intent.getAction())) {
                context.startService(new Intent(context, NsdService.class));
            } else if (FsService.ACTION_STOPPED.equals(intent.getAction())) {
                context.stopService(new Intent(context, NsdService.class));
            }
        }
    }
}
