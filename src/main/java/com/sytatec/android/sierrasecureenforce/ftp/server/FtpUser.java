package com.sytatec.android.sierrasecureenforce.ftp.server;

/**
 * An FTP account: name, password and the folder it is confined to.
 */
public class FtpUser {
    private final String username;
    private final String password;
    private final String chrootDir;

    public FtpUser(String username, String password, String chrootDir) {
        this.username = username;
        this.password = password;
        this.chrootDir = chrootDir;
    }

    public String getUsername() { return username; }

    public String getPassword() { return password; }

    public String getChrootDir() { return chrootDir; }
}
