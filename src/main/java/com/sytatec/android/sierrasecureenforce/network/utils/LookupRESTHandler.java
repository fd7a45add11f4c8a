/*
 * Collects the vehicle colors, makes and province/state entries from the lookup response into one
 * container. It saves the container to the local database unless a utility check reports it empty,
 * and returns it either way. Each loader parses its rows one at a time and skips any row that is
 * not an object or whose ID is not numeric.
 */
package com.sytatec.android.sierrasecureenforce.network.utils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sytatec.android.sierrasecureenforce.data.SQLDataManager;
import com.sytatec.android.sierrasecureenforce.network.BaseRESTHandler;
import com.sytatec.android.sierrasecureenforce.types.ColorItem;
import com.sytatec.android.sierrasecureenforce.types.LookUpsItem;
import com.sytatec.android.sierrasecureenforce.types.MakeItem;
import com.sytatec.android.sierrasecureenforce.types.ProvinceItem;
import com.sytatec.android.sierrasecureenforce.utils.Utils;

public class LookupRESTHandler extends BaseRESTHandler {

    /**
     * Created once per handler and never cleared, so a second parse on the same instance adds to
     * the lists from the first.
     */
    LookUpsItem mLookUps = new LookUpsItem();

    @Override
    public Object parse(JsonObject response) {
        // A missing key makes getAsJsonArray return null, and iterating that throws outside the
        // per-row try. All three arrays must therefore be present.
        loadColors(response.getAsJsonArray("VehicleColors"));
        loadMakes(response.getAsJsonArray("VehicleMakes"));
        loadProvinces(response.getAsJsonArray("ProvinceStates"));

        // save to database.
        if (!Utils.isLookUpEmpty(mLookUps))
            SQLDataManager.getInstance().saveLookUpsItem(mLookUps);

        return mLookUps;
    }

    private void loadColors(JsonArray colors) {
        for (JsonElement element : colors) {
            // The try covers a single row. A failure drops only that color, and the loop goes on.
            try {
                JsonObject color = element.getAsJsonObject();
                ColorItem item = new ColorItem();
                item.setName(getJsonElementString(color, "Name"));
                item.setId(Integer.parseInt(getJsonElementString(color, "ID")));
                mLookUps.getVehicleColors().add(item);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Follows the same per-row skip rule as the colors.
     */
    private void loadMakes(JsonArray makes) {
        for (JsonElement element : makes) {
            try {
                JsonObject make = element.getAsJsonObject();
                MakeItem item = new MakeItem();
                item.setName(getJsonElementString(make, "Name"));
                item.setId(Integer.parseInt(getJsonElementString(make, "ID")));
                mLookUps.getVehicleMakes().add(item);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Follows the same per-row skip rule. Names are kept as sent, and IDs must parse as integers.
     */
    private void loadProvinces(JsonArray provinces) {
        for (JsonElement element : provinces) {
            try {
                JsonObject province = element.getAsJsonObject();
                ProvinceItem item = new ProvinceItem();
                item.setName(getJsonElementString(province, "Name"));
                item.setId(Integer.parseInt(getJsonElementString(province, "ID")));
                mLookUps.getProvinces().add(item);
            } catch (Exception ex) {
            }
        }
    }
}
