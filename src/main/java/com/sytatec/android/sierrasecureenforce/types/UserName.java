/*
 * Wraps one user name, which Gson writes under the JSON key UserName; the class provides no
 * getter.
 */
package com.sytatec.android.sierrasecureenforce.types;

import com.google.gson.annotations.SerializedName;

public class UserName extends GeneralItem {
    @SerializedName("UserName")
    private String username;
    public UserName(String username){
        this.username = username;
    }
}
