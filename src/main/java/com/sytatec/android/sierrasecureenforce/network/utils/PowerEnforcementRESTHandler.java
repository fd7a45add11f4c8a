/*
 * Turns a plate search result array into one search response. The response holds a restriction
 * flag and one enforcement item for each row that parses. The flag is read from the first row
 * only. Each row is parsed in its own try, so a row with a non-numeric count or timestamp is
 * dropped and the rest are kept.
 */
package com.sytatec.android.sierrasecureenforce.network.utils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sytatec.android.sierrasecureenforce.network.BaseRESTHandler;
import com.sytatec.android.sierrasecureenforce.types.PowerEnforcementItem;
import com.sytatec.android.sierrasecureenforce.types.SearchPowerEnforcementItem;

/**
 * PowerEnforcement RESTHandler
 */
public class PowerEnforcementRESTHandler extends BaseRESTHandler {

    @Override
    public Object parse(JsonArray results) {

        // A null array gives null rather than an empty response, so callers must handle both.
        if(results == null)
            return null;

        SearchPowerEnforcementItem response = new SearchPowerEnforcementItem();
        // An empty array leaves the flag as the response set it and adds no items.
        if(results.size() > 0) {
            JsonObject item = results.get(0).getAsJsonObject();
            // restriction flag is read from the first result; anything but "true" counts as false.
            String isRestricted = getJsonElementString(item, "IsRestricted");
            response.setRestricted(isRestricted == null ? false : isRestricted.equalsIgnoreCase("true"));
        }

        for (JsonElement element : results) {
            try {
                JsonObject result = element.getAsJsonObject();
                PowerEnforcementItem item = new PowerEnforcementItem();

                item.setPlateNumber(getJsonElementString(result, "PlateNumber"));
                item.setExpiryDate(getJsonElementString(result, "ExpiryDate"));
                item.setCreated(getJsonElementString(result, "CreatedDate"));
                item.setMake(getJsonElementString(result, "VehicleMake"));
                item.setColor(getJsonElementString(result, "VehicleColor"));
                item.setStallNumber(getJsonElementString(result, "StallNumber"));

                item.setSource(getJsonElementString(result, "Source"));
                item.setHangtag(getJsonElementString(result, "Hangtag"));
                // Both counts must parse as integers, or the outer catch drops the row.
                item.setTowCount(Integer.parseInt(getJsonElementString(result, "TowCount")));
                item.setViolationCount(Integer.parseInt(getJsonElementString(result, "ViolationCount")));
                item.setReference(getJsonElementString(result, "Reference"));
                // The timestamp is multiplied by 1000, e.g. 1700000000 becomes 1700000000000. The
                // product is a long, so it does not overflow.
                item.setExpiryDateEpoch(Long.parseLong(getJsonElementString(result, "ExpiryDateUnixTimestamp")) * 1000);

                // A non-numeric LotID leaves the location at 0 and keeps the row, unlike the count
                // fields above.
                int location = 0;
                try {
                    location = Integer.parseInt(getJsonElementString(result, "LotID"));
                } catch (NumberFormatException ex)
                {
                    ex.printStackTrace();
                }
                // The source is compared ignoring letter case: "TireChalk" gives source ID 7,
                // anything else gives 0. If the source is null, the call throws and the outer
                // catch drops the row.
                item.setSourceID(item.getSource().equalsIgnoreCase("TireChalk") ? 7 : 0);
                item.setLocation(location);

                response.addEnforcementItem(item);
            } catch (Exception ex) {
            }
        }

        return response;
    }
}
