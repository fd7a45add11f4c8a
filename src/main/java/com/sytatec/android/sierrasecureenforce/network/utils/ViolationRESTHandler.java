/*
 * Reads server replies to violation uploads. parseIssue compares the first returned guid with the
 * expected one. parseResubmit collects every returned guid and marks those violations as submitted
 * in the local database.
 */
package com.sytatec.android.sierrasecureenforce.network.utils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.sytatec.android.sierrasecureenforce.data.SQLDataManager;
import com.sytatec.android.sierrasecureenforce.network.BaseRESTHandler;

import java.util.ArrayList;

public class ViolationRESTHandler extends BaseRESTHandler {

    private String violationGuid;


    /**
     * The comparison ignores letter case. An empty array throws from get(0).
     */
    public Object parseIssue(JsonArray v, String violationGuid) {

        // confirm the guid is correct
        String guid = v.get(0).getAsString();

        if (guid.equalsIgnoreCase(violationGuid)) {
            return true;
        } else {
            return false;
        }
    }

    public Object parseResubmit(JsonArray guids) {

        ArrayList<String> returnedGuids = new ArrayList<>();

        for (JsonElement e : guids) {
            returnedGuids.add(e.getAsString());
        }

        // The database is touched only when the reply holds at least one guid.
        if (returnedGuids.size() > 0) {
            // mark the returned guids as submitted
            SQLDataManager.getInstance().setViolationsSubmitted(returnedGuids);

        }
        return returnedGuids;
    }
}
