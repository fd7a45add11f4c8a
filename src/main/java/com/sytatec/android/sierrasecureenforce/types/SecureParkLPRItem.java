/*
 * Holds the enabled switch, server URL and token for the LPR service as plain fields. They default
 * to false or null until set.
 */
package com.sytatec.android.sierrasecureenforce.types;

public class SecureParkLPRItem {
    private boolean Enabled;
    private String ServerURL;
    private String Token;

    public void setEnabled(boolean aBool) { Enabled = aBool; }
    public boolean getEnabled() { return Enabled; }

    public String getServerURL() { return ServerURL; }
    public void setServerURL(String aString) { ServerURL = aString; }

    public String getToken() { return Token; }
    public void setToken(String aString) { Token = aString; }
}
