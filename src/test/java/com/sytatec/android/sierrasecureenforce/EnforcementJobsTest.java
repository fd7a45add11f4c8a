/*
 * Drives the lot, card list, plate-search, scanned-plate ignore and hang-tag screens after logging
 * in against a local BackendServer. It reads results off views, SQLDataManager caches, toasts,
 * dialogs, LocationManager shadows and the reasons the server recorded. Helpers read each card's
 * plate and background drawable, open a lot through the menu's filter, and wait for a plate search
 * to show its body. To reach the offline paths, two tests point the stored server URL at a port
 * that was just freed, so every request is refused. Every test starts from the fresh app state
 * AppTestBase sets up.
 */
package com.sytatec.android.sierrasecureenforce;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sytatec.android.sierrasecureenforce.activity.HangTagSearchActivity;
import com.sytatec.android.sierrasecureenforce.activity.LicensePlateSearchActivity;
import com.sytatec.android.sierrasecureenforce.activity.MainMenuActivity;
import com.sytatec.android.sierrasecureenforce.activity.PowerEnforcementActivity;
import com.sytatec.android.sierrasecureenforce.data.SQLDataManager;
import com.sytatec.android.sierrasecureenforce.network.Reachability;
import com.sytatec.android.sierrasecureenforce.network.RetrofitClientInstance;
import com.sytatec.android.sierrasecureenforce.types.LotItem;
import com.sytatec.android.sierrasecureenforce.types.PowerEnforcementItem;
import com.sytatec.android.sierrasecureenforce.utils.TicketBookSync;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J5 lots and the power-enforcement list, J11 plate search, J12 ignore a scanned plate, J17 hang-tag search, with
 * the rules they rest on.
 */
public class EnforcementJobsTest extends AppTestBase {

    /**
     * Counts the unused ticket numbers stored locally for one invoice configuration; the tests
     * poll this because the books fill while the screens run.
     */
    private static int unusedTickets(int invoiceConfiguration) {
        return SQLDataManager.getInstance().getTicketBookUnusedNumberCount(invoiceConfiguration);
    }

    /** The cards' plates and the drawable of each card's background, in list order. */
    private List<String> cards(PowerEnforcementActivity lot) {
        ListView list = lot.findViewById(R.id.body_list);
        List<String> cards = new ArrayList<>();
        // Starting at the header count skips header rows the adapter also counts; a null
        // convertView makes getView build a fresh card each time.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            View card = list.getAdapter().getView(i, null, list);
            cards.add(((TextView) card.findViewById(R.id.plate_value)).getText() + " " + colour(card));
        }
        return cards;
    }

    private String colour(View card) {
        // The shadow keeps the resource id the background was loaded from, and its entry name
        // (e.g. plate_bg_blue) is what the assertions compare.
        return app.getResources().getResourceEntryName(shadowOf(card.findViewById(R.id.layoutCard).getBackground()).getCreatedFromResId());
    }

    private int gpsRequests() {
        // Number of location requests registered for the GPS provider, used as a baseline that
        // must return after a screen is destroyed.
        return shadowOf(app.getSystemService(LocationManager.class)).getLocationRequests(LocationManager.GPS_PROVIDER).size();
    }

    /** Types the filter on the main menu's lot list and opens the first lot it leaves. */
    private PowerEnforcementActivity openLot(MainMenuActivity menu, String filter) {
        type(menu, R.id.etSearchLocation, filter);
        // Lets the filter apply on the main looper before position 0 is clicked, so the click hits
        // the first lot that is left.
        shadowOf(Looper.getMainLooper()).idle();
        ((ListView) menu.findViewById(R.id.body_list)).performItemClick(null, 0, 0);
        return next(menu, PowerEnforcementActivity.class);
    }

    /** Waits for a plate search the app opened to show its result. */
    private static LicensePlateSearchActivity searchOpenedBy(Activity from) {
        LicensePlateSearchActivity search = next(from, LicensePlateSearchActivity.class);
        // The body becomes visible only once the search result has arrived, so the rows read next
        // are filled.
        waitFor(() -> search.findViewById(R.id.plate_search_body).getVisibility() == View.VISIBLE);
        return search;
    }

    /** The text of the view with that id in the first row added to a plate-search section. */
    private static String row(LicensePlateSearchActivity search, int section, int id) {
        // Reads the first child of the section, so it sees only the top row added there.
        return ((TextView) ((ViewGroup) search.findViewById(section)).getChildAt(0).findViewById(id)).getText().toString();
    }

    @Test
    public void lotPickedInTheFilteredMenuListShowsItsCardsAndTopsUpItsTicketBook() {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(43.6640);
        fix.setLongitude(-79.3960);
        // The fix is set before login so the menu has a location when it builds its lot list.
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        MainMenuActivity menu = logIn("officer2", "patrol456");
        assertEquals("North Campus Garage", ((ListView) menu.findViewById(R.id.body_list)).getAdapter().getItem(0));
        // After login, both invoice configurations 1 and 2 hold 100 unused numbers.
        waitFor(() -> unusedTickets(1) == 100 && unusedTickets(2) == 100);
        // Using up book 1 first means that the wait below passes only if opening the lot tops that
        // book back up to 100.
        TicketBookSync.markAllTicketBookUsed(1);

        PowerEnforcementActivity lot = openLot(menu, "main");
        waitFor(() -> unusedTickets(1) == 100);
        waitFor(() -> cards(lot).size() == 3);
        // Cards come in list order; XYZ789 has no hang tag and is green, while the two hang-tag
        // cards are blue.
        assertEquals(List.of("ABC123 plate_bg_blue", "ABD124 plate_bg_blue", "XYZ789 plate_bg_green"), cards(lot));
        // The same three cards are cached locally for lot 101.
        assertEquals(3, SQLDataManager.getInstance().getCachedPowerEnforcementItems(101, true).size());
        // Lower-case "xyz" still matches XYZ789, so the plate filter ignores case.
        type(lot, R.id.power_filter_plate, "xyz");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("XYZ789 plate_bg_green"), cards(lot));
    }

    @Test
    public void mainMenuHoldsOneGpsUpdaterWhileResumedAndNoneOnceClosed() {
        logIn("officer1", "patrol123");
        LocationManager manager = app.getSystemService(LocationManager.class);
        // Login's own menu may still hold a listener, so the count is compared against this
        // baseline.
        int before = shadowOf(manager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size();
        ActivityController<MainMenuActivity> menu = Robolectric.buildActivity(MainMenuActivity.class).setup();
        // A pause and resume must not add a second listener: the count rises by exactly one.
        menu.pause().resume();
        assertEquals(before + 1, shadowOf(manager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
        // Destroying the menu removes its listener, bringing the count back to the baseline.
        menu.pause().stop().destroy();
        assertEquals(before, shadowOf(manager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
    }

    @Test
    public void cardColourFollowsTheExpiry() {
        LotItem lot = new LotItem();
        lot.setTimeZone("America/Toronto");
        ArrayList<PowerEnforcementItem> items = new ArrayList<>();
        // Each row is the minutes until expiry and the hang tag.
        for (Object[] card : new Object[][]{{-30, ""}, {10, ""}, {60, "HT-1001"}, {60, ""}}) {
            PowerEnforcementItem item = new PowerEnforcementItem();
            item.setExpiryDate("in force");
            // The extra 30 s keeps each expiry off a minute boundary: −30 minutes becomes 29.5
            // minutes ago and reads "29 minutes ago", and +10 minutes reads "10 minutes".
            item.setExpiryDateEpoch(System.currentTimeMillis() + (int) card[0] * 60_000L + 30_000);
            item.setHangtag((String) card[1]);
            items.add(item);
        }
        PowerEnforcementAdapter adapter = new PowerEnforcementAdapter(app, items, lot);
        List<String> seen = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            View card = adapter.getView(i, null, new ListView(app));
            seen.add(colour(card) + (i < 2 ? " " + ((TextView) card.findViewById(R.id.expires_value)).getText() : ""));
        }
        // Expired gives red, ten minutes left gives yellow, an hour left with a hang tag gives
        // blue, and an hour left without one gives green.
        assertEquals(List.of("plate_bg_red Expired 29 minutes ago", "plate_bg_yellow Expiring in 10 minutes", "plate_bg_blue", "plate_bg_green"), seen);
    }

    @Test
    public void failedRefreshTurnsOfflineAndShowsTheCachedCardsAndPlates() throws Exception {
        MainMenuActivity menu = logIn("officer1", "patrol123");
        PowerEnforcementActivity lot = openLot(menu, "main");
        waitFor(() -> cards(lot).size() == 3);
        int closedPort;
        // Binding port 0 and closing it leaves a local port that nothing listens on, so requests
        // to it are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(RetrofitClientInstance.SERVER_URL_KEY, "http://127.0.0.1:" + closedPort + "/api/").commit();
        lot.findViewById(R.id.btnRefresh).performClick();
        // The failed refresh switches the app to offline mode, and the three cached cards stay on
        // screen.
        waitFor(Reachability::offlineModeEnabled);
        assertEquals(3, cards(lot).size());
        // The offline toast reports 0 with its update_cache_offline text.
        assertEquals(app.getString(R.string.update_cache_offline, 0), ShadowToast.getTextOfLatestToast());
        ((ListView) lot.findViewById(R.id.body_list)).performItemClick(null, 5, 0);
        // Opened while offline, the plate search still shows a validation row whose source is Pay
        // Station.
        LicensePlateSearchActivity cached = searchOpenedBy(lot);
        assertEquals("Pay Station", row(cached, R.id.plate_search_validations_priority_content, R.id.plate_search_validation_source));

        // The library lot was never cached, so it shows no cards and a toast naming "Library Lot".
        PowerEnforcementActivity library = openLot(menu, "library");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, cards(library).size());
        assertEquals(app.getString(R.string.offline_cache_empty_error, "Library Lot"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void lotScreenWithNoLotPickedYetScansAndReloadsNothingAndDropsItsGpsListener() {
        logIn("officer1", "patrol123").finish();
        // Baseline of GPS requests before this screen exists.
        int requests = gpsRequests();
        // Built without lot extras, so the screen has no lot.
        ActivityController<PowerEnforcementActivity> screen = Robolectric.buildActivity(PowerEnforcementActivity.class).setup();
        screen.get().findViewById(R.id.btnLaunchScanner).performClick();
        screen.get().findViewById(R.id.btnRefresh).performClick();
        // Neither the scanner button nor refresh starts an activity when no lot is picked.
        assertNull(shadowOf(screen.get()).getNextStartedActivity());
        screen.pause().stop().destroy();
        // Destroying the screen leaves the GPS request count where it started.
        assertEquals(requests, gpsRequests());
    }

    @Test
    public void loginWithoutGroupsIsToldTheAccountIsNotConfigured() {
        logIn("officer1", "patrol123").finish();
        // Emptying the groups before the menu is created makes the menu treat the account as not
        // configured.
        SecureParkApplication.getLoginItem().setGroups(new ArrayList<>());
        MainMenuActivity menu = Robolectric.setupActivity(MainMenuActivity.class);
        // The menu's request to add a signature may come up over it.
        String notConfigured = app.getString(R.string.error_account_not_configured_for_issuing_title);
        AlertDialog[] dialog = new AlertDialog[1];
        // Searches every shown dialog by its message, because another dialog may be the latest
        // one.
        waitFor(() -> (dialog[0] = (AlertDialog) ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog
                && notConfigured.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))).findFirst().orElse(null)) != null);
        click(dialog[0], DialogInterface.BUTTON_POSITIVE);
        // Confirming the dialog finishes the menu.
        assertTrue(menu.isFinishing());
    }

    @Test
    public void cardOpensThePlateSearchWithItsPermitInThisLot() {
        PowerEnforcementActivity lot = openLot(logIn("officer1", "patrol123"), "main");
        waitFor(() -> cards(lot).size() == 3);
        ((ListView) lot.findViewById(R.id.body_list)).performItemClick(null, 3, 0);
        LicensePlateSearchActivity search = searchOpenedBy(lot);
        // The permit row carries hang tag HT-1001 and the make Toyota, and the header counts one
        // permit.
        assertEquals("HT-1001", row(search, R.id.plate_search_permit_parking_priority_content, R.id.plate_search_permit_parking_hang_tag));
        assertEquals("Toyota", row(search, R.id.plate_search_permit_parking_priority_content, R.id.plate_search_permit_parking_make));
        assertEquals("Permit parking [1]", ((TextView) search.findViewById(R.id.permitParkingHeader)).getText().toString());
        assertEquals(View.VISIBLE, search.findViewById(R.id.plate_alert_parking_none).getVisibility());
    }

    @Test
    public void searchedPlatesShowTowAlertExpiredSessionAndOutstandingViolation() {
        PowerEnforcementActivity lot = openLot(logIn("officer1", "patrol123"), "main");
        waitFor(() -> cards(lot).size() == 3);
        Map<String, LicensePlateSearchActivity> searches = new HashMap<>();
        for (String plate : new String[]{"TOW999", "LATE55", "HIST001"}) {
            // The typed plate goes into the filter field; issuing a violation then opens a plate
            // search for that plate.
            type(lot, R.id.power_filter_plate, plate);
            lot.findViewById(R.id.btn_issue_violation).performClick();
            searches.put(plate, searchOpenedBy(lot));
        }
        // TOW999 shows the alert wrapper, LATE55 an expired session, and HIST001 an unpaid
        // "Expired Meter" violation.
        assertEquals(View.VISIBLE, searches.get("TOW999").findViewById(R.id.plate_search_alert_wrapper).getVisibility());
        assertTrue(row(searches.get("LATE55"), R.id.plate_search_validations_priority_content, R.id.plate_search_validation_expires)
                .matches("(?s)EXPIRED \\d+ minutes ago.*"));
        assertEquals("Expired Meter", row(searches.get("HIST001"), R.id.plate_search_violations_priority_content, R.id.plate_search_violation_name));
        // HIST001's paid violation is not outstanding: the only row is the unpaid one.
        assertEquals(1, ((ViewGroup) searches.get("HIST001").findViewById(R.id.plate_search_violations_priority_content)).getChildCount());
    }

    @Test
    public void scannedPlateIgnoredWithAReasonIsSentAndItsImagesDeleted() throws Exception {
        logIn("officer1", "patrol123").finish();
        // A temporary file that is handed to the search as a scan image; it must be gone once the
        // plate is ignored.
        File image = File.createTempFile("anpr_", ".jpg");
        // The plate search as PlateScanActivity.showLicensePlateDetailActivity opens it after a scan.
        Intent scanned = new Intent(app, LicensePlateSearchActivity.class)
                .putExtra(LicensePlateSearchActivity.PLATE_NUMBER_KEY, "ZZZ111")
                .putExtra(LicensePlateSearchActivity.VENDOR_ID_KEY, SecureParkApplication.getLoginItem().getVendorId())
                .putExtra("lot_id", 101).putExtra("group_id", 10).putExtra("source", "talvaren_page")
                .putExtra("extra_images", new ArrayList<>(List.of(image)));
        LicensePlateSearchActivity search = Robolectric.buildActivity(LicensePlateSearchActivity.class, scanned).setup().get();
        waitFor(() -> search.findViewById(R.id.plate_search_body).getVisibility() == View.VISIBLE);
        // Leaving a scanned plate asks whether to ignore it; confirming opens a dialog whose view
        // is an EditText for the reason.
        search.onBackPressed();
        click(waitForDialog(), DialogInterface.BUTTON_POSITIVE);
        AlertDialog reason = waitForDialog();
        ((EditText) shadowOf(reason).getView()).setText("visitor pass");
        click(reason, DialogInterface.BUTTON_POSITIVE);
        waitFor(search::isFinishing);
        // The reason reaches the server upper-cased.
        assertEquals("VISITOR PASS", server.ignoreReason("ZZZ111"));
        // The ignore deletes the scan images it was handed.
        assertFalse(image.exists());
    }

    @Test
    public void plateSearchOpensWithoutALotAndIgnoresAScannedPlateHandedNoImages() {
        logIn("officer1", "patrol123").finish();
        Intent plate = new Intent(app, LicensePlateSearchActivity.class)
                .putExtra(LicensePlateSearchActivity.PLATE_NUMBER_KEY, "ZZZ222")
                .putExtra(LicensePlateSearchActivity.VENDOR_ID_KEY, SecureParkApplication.getLoginItem().getVendorId());
        // A copy of the intent without lot extras, so this search runs without a lot and still
        // shows its body.
        LicensePlateSearchActivity noLot = Robolectric.buildActivity(LicensePlateSearchActivity.class, new Intent(plate)).setup().get();
        waitFor(() -> noLot.findViewById(R.id.plate_search_body).getVisibility() == View.VISIBLE);

        // putExtra changes plate itself, so this search gets the lot, the group and the source but
        // no extra_images; the ignore must still go through.
        LicensePlateSearchActivity search = Robolectric.buildActivity(LicensePlateSearchActivity.class,
                plate.putExtra("lot_id", 101).putExtra("group_id", 10).putExtra("source", "talvaren_page")).setup().get();
        waitFor(() -> search.findViewById(R.id.plate_search_body).getVisibility() == View.VISIBLE);
        search.onBackPressed();
        click(waitForDialog(), DialogInterface.BUTTON_POSITIVE);
        AlertDialog reason = waitForDialog();
        ((EditText) shadowOf(reason).getView()).setText("resident");
        click(reason, DialogInterface.BUTTON_POSITIVE);
        waitFor(search::isFinishing);
        // As with images, the reason is recorded upper-cased.
        assertEquals("RESIDENT", server.ignoreReason("ZZZ222"));
    }

    @Test
    public void hangTagSearchThatCannotReachTheBackendClosesItsSearchingDialog() throws Exception {
        logIn("officer1", "patrol123").finish();
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(RetrofitClientInstance.SERVER_URL_KEY, "http://127.0.0.1:" + closedPort + "/api/").commit();
        // The hang-tag search starts against the refused port, using vendor id "7".
        Robolectric.buildActivity(HangTagSearchActivity.class, new Intent(app, HangTagSearchActivity.class)
                .putExtra(HangTagSearchActivity.HANG_TAG_KEY, "HT-1001").putExtra(HangTagSearchActivity.VENDOR_ID_KEY, "7")).setup();
        waitFor(Reachability::offlineModeEnabled);
        // Once the app has gone offline, the searching dialog must no longer be showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void permitRowOfThePlateSearchListsTheMonthlyParkersOfItsHangTag() {
        PowerEnforcementActivity lot = openLot(logIn("officer1", "patrol123"), "main");
        waitFor(() -> cards(lot).size() == 3);
        ((ListView) lot.findViewById(R.id.body_list)).performItemClick(null, 3, 0);
        LicensePlateSearchActivity search = searchOpenedBy(lot);
        ((ViewGroup) search.findViewById(R.id.plate_search_permit_parking_priority_content)).getChildAt(0).performClick();
        HangTagSearchActivity hangTag = next(search, HangTagSearchActivity.class);
        ListView list = hangTag.findViewById(R.id.body_list);
        // The list is ready once its two header rows are added, so the count of 3 includes them
        // and position 2 is the single parker row.
        waitFor(() -> list.getAdapter() != null && list.getHeaderViewsCount() == 2);
        assertEquals(3, list.getAdapter().getCount());
        ViewGroup vehicles = list.getAdapter().getView(2, null, list).findViewById(R.id.hang_tag_search_row_vehicles);
        List<String> plates = new ArrayList<>();
        for (int i = 0; i < vehicles.getChildCount(); i++) {
            plates.add(((TextView) vehicles.getChildAt(i).findViewById(R.id.hang_tag_search_row_vehicle_plate)).getText().toString());
        }
        // That parker's vehicles are listed in order: ABC123, then ABD124.
        assertEquals(List.of("ABC123", "ABD124"), plates);
    }
}
