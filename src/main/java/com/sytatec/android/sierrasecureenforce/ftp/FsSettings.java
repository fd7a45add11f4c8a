/*
 * Reads the FTP port from the default SharedPreferences through ContextHolder. Accounts are kept
 * in a static in-memory list, so they must be added again after each process start.
 */
package com.sytatec.android.sierrasecureenforce.ftp;

import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.sytatec.android.sierrasecureenforce.ContextHolder;
import com.sytatec.android.sierrasecureenforce.ftp.server.FtpUser;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * FTP server settings. Users are kept in memory for the life of the process.
 */
public class FsSettings {
    private static final List<FtpUser> users = new ArrayList<>();

    public static File getDefaultChrootDir() {
        return Environment.getExternalStorageDirectory();
    }

    /**
     * Returns the first account whose name matches exactly and case-sensitively, or null. addUser
     * does not reject duplicates.
     */
    public static FtpUser getUser(String username) {
        for (FtpUser user : users) {
            if (user.getUsername().equals(username))
                return user;
        }
        return null;
    }

    public static void addUser(FtpUser user) {
        users.add(user);
    }

    public static List<FtpUser> getUsers() {
        // Returns the list itself, so changes made by a caller are seen by FsService on its next
        // start command.
        return users;
    }

    public static int getPortNumber() {
        return getPreferences().getInt("portNum", 2121);
    }

    public static void setExternalStorageUri(String treeUri) {
        getPreferences().edit().putString("externalStorageUri", treeUri).apply();
    }

    private static SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(ContextHolder.getInstance().getContext());
    }
}
