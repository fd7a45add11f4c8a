/*
 * Runs an embedded Apache FtpServer as a started service, reached through the static start and
 * stop helpers. Each start command saves every FsSettings user into the one shared user manager,
 * and builds and starts the server only on the first command. Results go out as package-scoped
 * broadcasts that the AutoConnect and NsdService receivers act on. Each finished upload raises a
 * local broadcast from the ftplet.
 */
package com.sytatec.android.sierrasecureenforce.ftp;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sytatec.android.sierrasecureenforce.ContextHolder;
import com.sytatec.android.sierrasecureenforce.ftp.server.FtpUser;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerConfigurationException;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.filesystem.nativefs.NativeFileSystemFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.Ftplet;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Runs the FTP server the LPR camera uploads to. Each finished upload is announced with a local
 * "NEW_FILE" broadcast carrying the file's absolute path in "path".
 */
public class FsService extends Service {
    /**
     * These go out through sendAction. STARTED follows every successful start command, STOPPED
     * only the stop of a server that was running, and FAILEDTOSTART a start that threw.
     */
    public static final String ACTION_STARTED = "com.promode.proftp.FTPSERVER_STARTED";
    public static final String ACTION_STOPPED = "com.promode.proftp.FTPSERVER_STOPPED";
    public static final String ACTION_FAILEDTOSTART = "com.promode.proftp.FTPSERVER_FAILEDTOSTART";
    private static final String TAG = "FsService";

    /**
     * Lives as long as the service, so accounts saved by earlier start commands stay in it and the
     * server checks logins against them.
     */
    private final UserManager userManager = new PropertiesUserManagerFactory().createUserManager();
    private FtpServer server;

    public static void start() {
        // ContextHolder.setContext must have run first, or this throws a NullPointerException.
        Context context = ContextHolder.getInstance().getContext();
        context.startService(new Intent(context, FsService.class));
    }

    public static void stop() {
        Context context = ContextHolder.getInstance().getContext();
        context.stopService(new Intent(context, FsService.class));
    }

    /**
     * The first non-loopback IPv4 address of the device, or null when there is none.
     */
    public static InetAddress getLocalInetAddress() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address)
                        return address;
                }
            }
        } catch (SocketException e) {
            Log.e(TAG, "Cannot list the network interfaces", e);
        }
        return null;
    }

    /**
     * Users added since the last start are saved into the running server, so a start request
     * also refreshes the accounts.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            for (FtpUser ftpUser : FsSettings.getUsers()) {
                BaseUser user = new BaseUser();
                user.setName(ftpUser.getUsername());
                user.setPassword(ftpUser.getPassword());
                user.setHomeDirectory(ftpUser.getChrootDir());
                // WritePermission lets each user upload into its home folder. Without it, the
                // server would refuse the camera's uploads.
                user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
                userManager.save(user);
            }
            // The server is built once per service instance and later start commands skip this
            // block. A port changed in FsSettings therefore applies only after the service is
            // destroyed and started again.
            if (server == null) {
                FtpServerFactory serverFactory = new FtpServerFactory();
                ListenerFactory listenerFactory = new ListenerFactory();
                listenerFactory.setPort(FsSettings.getPortNumber());
                serverFactory.addListener("default", listenerFactory.createListener());
                serverFactory.setUserManager(userManager);
                NativeFileSystemFactory fileSystemFactory = new NativeFileSystemFactory();
                fileSystemFactory.setCreateHome(true);
                serverFactory.setFileSystem(fileSystemFactory);
                // A mutable map: the server clears it when it stops.
                Map<String, Ftplet> ftplets = new HashMap<>();
                ftplets.put("upload", new UploadFtplet());
                serverFactory.setFtplets(ftplets);
                FtpServer newServer = serverFactory.createServer();
                newServer.start();
                // Assigned only after start() returns, so a failed start leaves server null.
                // onDestroy then sends no STOPPED, which keeps AutoConnect from restarting the
                // server in a loop.
                server = newServer;
            }
            sendAction(ACTION_STARTED);
        } catch (FtpException | FtpServerConfigurationException e) {
            Log.e(TAG, "The FTP server failed to start", e);
            sendAction(ACTION_FAILEDTOSTART);
            stopSelf();
        }
        // Sticky: after the process is killed, the system recreates the service and calls this
        // again, possibly with a null intent, which is never read here.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (server != null) {
            server.stop();
            server = null;
            sendAction(ACTION_STOPPED);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void sendAction(String action) {
        // Package-scoped, so only this app's receivers, such as the two ServerActionsReceiver
        // classes, get the action.
        sendBroadcast(new Intent(action).setPackage(getPackageName()));
    }

    private class UploadFtplet extends DefaultFtplet {
        @Override
        public FtpletResult onUploadEnd(FtpSession session, FtpRequest request) throws FtpException {
            // The argument is resolved through the session's file system view, so a path relative
            // to the user's home folder maps to the real file. The cast holds because the native
            // file system backs the view.
            File file = (File) session.getFileSystemView().getFile(request.getArgument()).getPhysicalFile();
            LocalBroadcastManager.getInstance(FsService.this)
                    .sendBroadcast(new Intent("NEW_FILE").putExtra("path", file.getAbsolutePath()));
            return FtpletResult.DEFAULT;
        }
    }
}
