/*
 * Looks up a plate number in a vehicle list CSV on external storage and fills a PlateActivity from
 * the matching row. Every row is scanned, and each match overwrites the fields set by an earlier
 * one, so the last matching row wins. If no row matches, the empty PlateActivity is returned. Any
 * failure is logged, and the object is returned as far as it was filled.
 */
package com.sytatec.android.sierrasecureenforce.utils;

import android.os.Environment;

import com.sytatec.android.sierrasecureenforce.types.PlateActivity;

import java.io.File;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

public class CSVReader {

    /**
     * Find a plate number in the vehicle list CSV file on external storage.
     */
    public static PlateActivity getPlateActivityFromVehicleListCSV(String searchStr){
        PlateActivity plateActivity = new PlateActivity();
        try {
            File file = new File(Environment.getExternalStorageDirectory() + "/Securepark_HH_LPR" + "/vehicleList.csv");
            Iterable<CSVRecord> records = CSVParser.parse(file, Charset.defaultCharset(), CSVFormat.DEFAULT);
            for (CSVRecord record : records) {
                String plateNumber = record.get(0);
                if(plateNumber.equals(searchStr)){
                    plateActivity.setPlateNumber(searchStr);
                    // A non-numeric confidence column throws NumberFormatException, which ends the
                    // whole scan through the catch below.
                    int confidenceLevel = Integer.parseInt(record.get(5));
                    plateActivity.setLPRConfidenceLevel(confidenceLevel);

                    //should cover cases where activities list might be empty
                    boolean isActivityOnCentralDatabase =  record.get(12).length()==0;

                    String activityDate = isActivityOnCentralDatabase ? record.get(6) : record.get(12);
                    String activityTime = isActivityOnCentralDatabase ? record.get(7) : record.get(13);

                    // The date and time columns are joined with one space and must fit this
                    // pattern. A mismatch throws ParseException, which stops the scan and leaves
                    // the event date and location unset for that row.
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
                    Date sqlDate = formatter.parse(activityDate +" "+ activityTime );
                    plateActivity.setEventDate(sqlDate);

                    String latitude = isActivityOnCentralDatabase  ? record.get(9) : record.get(15);
                    plateActivity.setLocLat(latitude);

                    String longitude = isActivityOnCentralDatabase ? record.get(10) : record.get(16);
                    plateActivity.setLocLong(longitude);
                }
            }
        } catch (Exception e) {
            Utils.log("Error while reading Securepark_HH_LPR/vehicleList.csv ", Utils.nowTicks(), "", null, null, e.toString() );
            e.printStackTrace();
        }
        return plateActivity;
    }
}
