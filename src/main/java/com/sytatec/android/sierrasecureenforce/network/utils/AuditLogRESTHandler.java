/*
 * Turns the audit-log batch response, a JSON array of strings, into a list of strings. When that
 * list has entries, it marks them as submitted in the local database. The list is returned either
 * way.
 */
package com.sytatec.android.sierrasecureenforce.network.utils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.sytatec.android.sierrasecureenforce.data.SQLDataManager;
import com.sytatec.android.sierrasecureenforce.network.BaseRESTHandler;

import java.util.ArrayList;

/**
 * Audit Log transaction RESTHandler
 */
public class AuditLogRESTHandler extends BaseRESTHandler {
    @Override
    public Object parse(JsonArray items) {
        ArrayList<String> submittedAuditLogs = new ArrayList<>();
        // getAsString fails on an object or array element, and that stops the whole parse.
        for(JsonElement item : items)
            submittedAuditLogs.add(item.getAsString());
        if (submittedAuditLogs.size() > 0)
            SQLDataManager.getInstance().setAuditLogsSubmitted(submittedAuditLogs);
        return submittedAuditLogs;
    }
}
