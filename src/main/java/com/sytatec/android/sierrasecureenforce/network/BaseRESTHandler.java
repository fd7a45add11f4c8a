/*
 * Base for response handlers: each subclass overrides the parse overload that matches its reply's
 * JSON shape. The helpers read string members and the first server error message without throwing
 * on missing data.
 */
package com.sytatec.android.sierrasecureenforce.network;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.json.JSONObject;

public abstract class BaseRESTHandler {

    /**
     * Each handler overrides the form its reply takes; the others return null.
     */
    public Object parse(JsonObject response) {
        return null;
    }

    public Object parse(JsonArray response) {
        return null;
    }

    public Object parse(JsonObject response, String username) {
        return null;
    }

    public String parseError(JSONObject errorOBJ) {
        String errorText = null;
        try {
            // Takes the first entry of the "errors" array; a missing or empty array, a null object
            // or any other exception leaves the result null.
            errorText = errorOBJ.getJSONArray("errors").getString(0);
        } catch (Exception e) {
            //ignore
        }
        return errorText;
    }

    public String getJsonElementString(JsonObject jsonObject, String memberName){
        // A null object, a JSON-null object, an absent member and a JSON-null member all yield
        // null instead of throwing.
        if(jsonObject == null || jsonObject.isJsonNull())
            return null;
        JsonElement jsonElement = jsonObject.get(memberName);
        if(jsonElement == null || jsonElement.isJsonNull())
            return null;
        return jsonElement.getAsString();
    }

    public boolean jsonElementExists(JsonObject jsonObject, String memberName){
        // Unlike getJsonElementString, this does not check jsonObject, so callers must pass a
        // non-null object.
        JsonElement jsonElement = jsonObject.get(memberName);
        return !(jsonElement == null || jsonElement.isJsonNull());
    }

}
