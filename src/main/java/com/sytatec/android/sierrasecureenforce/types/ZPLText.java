/*
 * Mutable pair of two strings, a patroller id and a ZPL text. It is built either empty and filled
 * through setters, or in one step. No value is checked or defaulted, so unset fields stay null.
 */
package com.sytatec.android.sierrasecureenforce.types;

/**
 * Holds ZPL text together with the patroller id.
 */
public class ZPLText {

    private String patrollerId;
    private String zplText;

    public ZPLText() {
    }

    public ZPLText(String patrollerId, String zplText) {
        this.patrollerId = patrollerId;
        this.zplText = zplText;
    }

    public String getPatrollerId() {
        return patrollerId;
    }

    public void setPatrollerId(String patrollerId) {
        this.patrollerId = patrollerId;
    }

    public String getZplText() {
        return zplText;
    }

    public void setZplText(String zplText) {
        this.zplText = zplText;
    }
}
