/*
 * Maps each plate activity kind to the numeric id that PlateActivity.getHashMap sends as
 * ActivityType, and maps each id back to its kind.
 */
package com.sytatec.android.sierrasecureenforce.types;

import java.util.HashMap;
import java.util.Map;

public enum PlateActivityType {
    PQMA(22),
    PSHL(31),
    PSML(32),
    PSCR(39),
    PEFC(55);
    private int activityTypeId;
    private static Map<Integer, PlateActivityType> map = new HashMap<>();
    static {
        for (PlateActivityType activityType : PlateActivityType.values()) {
            map.put(activityType.activityTypeId, activityType);
        }
    }

    PlateActivityType(final int activityTypeId) { this.activityTypeId = activityTypeId; }

    public int getActivityTypeId() { return this.activityTypeId; }

    /**
     * Reverse lookup through the map filled in the static block: valueOf(31) gives PSHL, and an
     * unlisted id such as 30 gives null.
     */
    public static PlateActivityType valueOf(int activityType) { return map.get(activityType); }
}
