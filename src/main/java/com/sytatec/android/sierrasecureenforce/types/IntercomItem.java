/*
 * Plain holder for intercom settings: an enabled flag, a secure-mode flag, an HMAC string and user
 * data. Unlike the other items it does not extend GeneralItem, so it has no id or name, and its
 * string getters return null until set.
 */
package com.sytatec.android.sierrasecureenforce.types;

public class IntercomItem {

    private boolean enabled;
    private boolean secureModeEnabled;
    private String HMAC;
    private String userData;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public void setSecureModeEnabled(boolean secureModeEnabled) {
        this.secureModeEnabled = secureModeEnabled;
    }

    public boolean getSecureModeEnabled() {
        return secureModeEnabled;
    }

    public void setHMAC(String hMAC) {
        this.HMAC = hMAC;
    }

    public String getHMAC() {
        return HMAC;
    }

    public void setUserData(String userData) {
        this.userData = userData;
    }

    public String getUserData() {
        return this.userData;
    }
}
