package com.sytatec.android.sierrasecureenforce.network.utils;

import com.google.gson.JsonObject;
import com.sytatec.android.sierrasecureenforce.network.BaseRESTHandler;

/**
 * LPRService RESTHandler
 */
public class LPRRESTHandler extends BaseRESTHandler {
    @Override
    public Object parse(JsonObject response) {
       // Returns only the TalvarenKey string; nothing is stored here.
       return getJsonElementString(response, "TalvarenKey");
    }
}
