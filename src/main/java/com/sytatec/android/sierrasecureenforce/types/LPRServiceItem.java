package com.sytatec.android.sierrasecureenforce.types;

/**
 * Column layout of the LPR vehicle list CSV, as CSVReader reads it by position: the record held
 * centrally (6..11) and the latest local activity (12..17).
 */
public class LPRServiceItem {

    public static String[] getFields() {
        return new String[] {
                "Plate", "Province", "Make", "Color", "Permit", "Confidence",
                "Date", "Time", "Lot", "Latitude", "Longitude", "Status",
                "ActivityDate", "ActivityTime", "ActivityLot", "ActivityLatitude", "ActivityLongitude", "ActivityStatus"
        };
    }
}
