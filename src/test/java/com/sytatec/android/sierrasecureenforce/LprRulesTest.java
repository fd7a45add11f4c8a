/*
 * Checks the offline tyre chalk decisions of TireChalkHelper and CSVReader's lookup of a plate in
 * the ANPR vehicle list. Each chalk test loads lot 101 through a login, saves chalks directly
 * through SQLDataManager with chalk(), and changes the loaded LotItem's reset option and time or
 * the offline preference. Each assertion then turns on a single input.
 */
package com.sytatec.android.sierrasecureenforce;

import android.os.Environment;
import android.preference.PreferenceManager;

import com.sytatec.android.sierrasecureenforce.data.SQLDataManager;
import com.sytatec.android.sierrasecureenforce.types.LPRServiceItem;
import com.sytatec.android.sierrasecureenforce.types.LotItem;
import com.sytatec.android.sierrasecureenforce.types.PlateActivity;
import com.sytatec.android.sierrasecureenforce.types.TireChalk;
import com.sytatec.android.sierrasecureenforce.utils.CSVReader;
import com.sytatec.android.sierrasecureenforce.utils.TireChalkHelper;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.junit.Test;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules plate recognition rests on: the lot's tyre chalk reset offline, and the ANPR vehicle list's columns. */
public class LprRulesTest extends AppTestBase {
    /**
     * One hour in milliseconds: 3600 seconds times 1000.
     */
    private static final long HOUR = 3600_000L;

    private static void chalk(String plate, long at) {
        // Stores a chalk for lot 101 made at the given time, with its second time one hour later.
        SQLDataManager.getInstance().saveTireChalk(new TireChalk(101, plate, 0, 0, 0, at, at + HOUR, true));
    }

    @Test
    public void offlineAChalkIsDeniedWhileTheLotsLastOneHasNotReset() {
        // Logging in loads lot 101 into the database; the menu screen is then closed.
        logIn("officer1", "patrol123").finish();
        LotItem lot = SQLDataManager.getInstance().getLot(101);
        long now = System.currentTimeMillis();
        // Reset after 24 hours: the newest chalk decides.
        assertTrue(TireChalkHelper.allowTireChalkSession("RST1", lot));
        chalk("RST1", now - 25 * HOUR);
        // With no chalk the session is allowed; a chalk 25 hours ago is past the 24 hour reset, so
        // it is allowed again.
        assertTrue(TireChalkHelper.allowTireChalkSession("RST1", lot));
        chalk("RST1", now - 23 * HOUR);
        // A chalk 23 hours ago is newer and inside the 24 hours, so the session is refused even
        // though the older chalk is stored too.
        assertFalse(TireChalkHelper.allowTireChalkSession("RST1", lot));
        // denyTireChalk is false online despite the refusal, and turns true only once the offline
        // preference is set.
        assertFalse(TireChalkHelper.denyTireChalk("RST1", lot));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.preference_offline_key), true).commit();
        assertTrue(TireChalkHelper.denyTireChalk("RST1", lot));

        // Reset at a time of day, here an hour ago: only chalks since then count.
        lot.setLPRTireChalkingResetOption(2);
        lot.setLPRTireChalkingResetTime(SecureParkApplication.getDateTimeParser().format(new Date(now - HOUR)));
        // With option 2 and a reset an hour ago, the chalk from 23 hours ago predates the reset
        // and denies nothing.
        assertFalse(TireChalkHelper.denyTireChalk("RST1", lot));
        chalk("RST1", now - HOUR / 2);
        // A chalk half an hour ago falls after the reset, so the chalk is denied.
        assertTrue(TireChalkHelper.denyTireChalk("RST1", lot));
    }

    @Test
    public void aLotsResetTimeOfDayStartsItsChalkWindow() {
        logIn("officer1", "patrol123").finish();
        LotItem lot = SQLDataManager.getInstance().getLot(101);
        long now = System.currentTimeMillis();
        // Without a reset time the reset hours apply.
        assertFalse(TireChalkHelper.containsActiveTireChalkWithinTime("TOD1", lot));
        // Reset at the time of day 13 hours ago: a chalk before it has lapsed, one after it is active.
        lot.setLPRTireChalkingResetTime(SecureParkApplication.getDateTimeParser().format(new Date(now - 13 * HOUR)));
        chalk("TOD1", now - 14 * HOUR);
        // With the reset 13 hours ago, the chalk 14 hours ago is before it and has lapsed.
        assertFalse(TireChalkHelper.containsActiveTireChalkWithinTime("TOD1", lot));
        chalk("TOD1", now - 12 * HOUR);
        // The chalk 12 hours ago is after the reset, so it counts as active.
        assertTrue(TireChalkHelper.containsActiveTireChalkWithinTime("TOD1", lot));
    }

    @Test
    public void vehicleListRowsAreReadByTheirColumns() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "Securepark_HH_LPR");
        // The folder must exist before the CSV writer creates the file in it.
        folder.mkdirs();
        List<Map<String, String>> rows = List.of(
                Map.of("Plate", "CSV100", "Confidence", "87", "Date", "2024.05.01", "Time", "10:15:00",
                        "Latitude", "43.1", "Longitude", "-79.1"),
                Map.of("Plate", "CSV200", "Confidence", "55", "Date", "2024.05.01", "Time", "10:15:00",
                        "Latitude", "43.1", "Longitude", "-79.1", "ActivityDate", "2024.05.02", "ActivityTime", "11:20:30",
                        "ActivityLatitude", "43.2", "ActivityLongitude", "-79.2"));
        // The header is LPRServiceItem's fields, and each row is written in that field order.
        try (CSVPrinter out = new CSVPrinter(new FileWriter(new File(folder, "vehicleList.csv")),
                CSVFormat.DEFAULT.withHeader(LPRServiceItem.getFields()))) {
            for (Map<String, String> row : rows) {
                List<String> values = new ArrayList<>();
                // Fields missing from a row's map are written as empty strings, so every record
                // has the header's column count.
                for (String field : LPRServiceItem.getFields()) values.add(row.getOrDefault(field, ""));
                out.printRecord(values);
            }
        }
        // Matches the Date and Time columns joined by a space, for example "2024.05.01 10:15:00".
        SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
        PlateActivity seen = CSVReader.getPlateActivityFromVehicleListCSV("CSV100");
        // CSV100 has no activity columns, so its confidence, date, time and longitude come from
        // the plain columns.
        assertEquals(87, seen.getLPRConfidenceLevel());
        assertEquals(format.parse("2024.05.01 10:15:00"), seen.getEventDate());
        assertEquals("-79.1", seen.getLocLong());
        // A row with a local activity is read from the activity's columns.
        PlateActivity again = CSVReader.getPlateActivityFromVehicleListCSV("CSV200");
        assertEquals(format.parse("2024.05.02 11:20:30"), again.getEventDate());
        assertEquals("43.2", again.getLocLat());
        // A plate not in the list gives a PlateActivity whose plate number is null, not a null
        // result.
        assertNull(CSVReader.getPlateActivityFromVehicleListCSV("CSV300").getPlateNumber());
    }
}
