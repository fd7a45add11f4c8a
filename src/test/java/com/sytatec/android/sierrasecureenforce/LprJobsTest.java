/*
 * Drives the plate recognition jobs end to end under Robolectric, from login through lot or LPR
 * enforcement to the scan screen. The test also plays the external ANPR app: it writes that app's
 * images and vehicle list into the shared folder, fires PlateScanActivity's static folder
 * observer, and returns activity results that echo the launch extras. Assertions check what
 * reaches the test server (plate activities, chalk requests), toasts, started intents, stored
 * chalks and preferences. installAnprApp must run before a scan screen opens, or the install offer
 * appears instead. anprLaunch empties the started-activity queues, so each later peek sees only
 * what was started after it.
 */
package com.sytatec.android.sierrasecureenforce;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.location.LocationManager;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.sytatec.android.sierrasecureenforce.activity.CameraSettingsActivity;
import com.sytatec.android.sierrasecureenforce.activity.LPREnforcementActivity;
import com.sytatec.android.sierrasecureenforce.activity.LicensePlateSearchActivity;
import com.sytatec.android.sierrasecureenforce.activity.MainMenuActivity;
import com.sytatec.android.sierrasecureenforce.activity.PlateScanActivity;
import com.sytatec.android.sierrasecureenforce.activity.PowerEnforcementActivity;
import com.sytatec.android.sierrasecureenforce.activity.SecureParkLPRActivity;
import com.sytatec.android.sierrasecureenforce.data.SQLDataManager;
import com.sytatec.android.sierrasecureenforce.types.LPRServiceItem;
import com.sytatec.android.sierrasecureenforce.types.TireChalk;
import com.sytatec.android.sierrasecureenforce.utils.TireChalkHelper;
import com.sytatec.android.sierrasecureenforce.views.BadgePreference;
import com.sytatec.android.sierrasecureenforce.views.ListBadgePreference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J6 scan inside power enforcement, J7 tyre chalking, J8 LPR enforcement, J9 the ANPR licence and install,
 * J19 LPR settings; the test plays the part of the ANPR app (another program) and of the system around it.
 */
public class LprJobsTest extends AppTestBase {

    /** From the main menu, power enforcement in Main Street Lot (lot 101, chalking on). */
    private PowerEnforcementActivity openLot(MainMenuActivity menu) {
        // The loop has no break, so every row is checked; the click on the matching row starts
        // power enforcement for that lot.
        ListView lots = menu.findViewById(R.id.body_list);
        for (int i = 0; i < lots.getAdapter().getCount(); i++) {
            if ("Main Street Lot".equals(lots.getAdapter().getItem(i))) lots.performItemClick(null, i, 0);
        }
        return next(menu, PowerEnforcementActivity.class);
    }

    /** The lot's scan button. */
    private ActivityController<PlateScanActivity> openScan(MainMenuActivity menu) {
        PowerEnforcementActivity enforcement = openLot(menu);
        enforcement.findViewById(R.id.btnLaunchScanner).performClick();
        // The scanner click starts PlateScanActivity asynchronously; the started intent is then
        // used to build it, and setup() runs it through create, start and resume.
        waitFor(() -> shadowOf(enforcement).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(PlateScanActivity.class, shadowOf(enforcement).getNextStartedActivity()).setup();
    }

    @Test
    public void scanSendsEachWatchedReadShowsTheResultWithItsPermitThenConfirmsOrDeletes() throws Exception {
        // The ANPR package must be known before the scan screen opens, or the screen offers the
        // install, as the licence test shows.
        installAnprApp();
        PlateScanActivity scan = openScan(logIn("officer1", "patrol123")).get();
        Intent launch = anprLaunch(scan);
        assertEquals("com.talvaren.anprPlatformUS.TalvarenParkingEnforcer", launch.getComponent().getClassName());
        // The default good-read confidence of 80 goes to the ANPR app as a string extra.
        assertEquals("80", launch.getStringExtra("preferences_confGoodread"));
        assertEquals(anprFolder().getCanonicalPath(), launch.getStringExtra("preferences_saveimages_path"));
        // The alert list starts with a header of LPRServiceItem's fields, and watched plates
        // follow as rows with only the plate filled in.
        List<String> alerts = Files.readAllLines(new File(anprFolder(), "alerts.csv").toPath());
        assertEquals(String.join(",", LPRServiceItem.getFields()), alerts.get(0));
        assertTrue(alerts.contains("ABC123,,,,,,,,,,,,,,,,,"));

        // Each read the ANPR app saves goes to the backend with its condition: confident (>= 80) or not,
        // with a valid permit or paid session (ABC123, XYZ789) or not.
        String[][] reads = {{"CND002", "79", "4"}, {"XYZ789", "79", "3"}, {"CND001", "80", "2"}, {"ABC123", "80", "1"}};
        // Expected conditions by confidence and permit: CND002 (79, none) gives 4, XYZ789 (79,
        // paid) gives 3, CND001 (80, none) gives 2, ABC123 (80, permit) gives 1. So 80 is the
        // confident threshold.
        for (String[] read : reads) {
            JsonObject sent = watch(read[0], Integer.parseInt(read[1]));
            // The plate is the assertion message, so a failure names which read went wrong.
            assertEquals(read[0], read[2], sent.get("ConditionMet").getAsString());
            assertEquals("31", sent.get("ActivityType").getAsString());
            // The latitude comes from the vehicle list row that watch writes.
            assertEquals("43.6535", sent.get("Latitude").getAsString());
            assertFalse(sent.get("CroppedImage").getAsString().isEmpty());
        }
        // A result with confidence 91 fills the screen with the plate, ABC123's permit hashtag and
        // "91%".
        returnPlate(scan, launch, "ABC123", 91);
        assertEquals("ABC123", text(scan, R.id.tvScannedPlateNumber));
        assertEquals("HT-1001", text(scan, R.id.permitHashtagTv));
        assertEquals("91%", text(scan, R.id.confidenceLvlTv));
        // A confident read with a valid permit needs nothing more: its images go, the screen stays.
        scan.findViewById(R.id.btnConfirm).performClick();
        // Confirming removes the read's cut-out image and starts nothing new.
        assertFalse(new File(anprFolder(), "anpr_ABC123.jpg").exists());
        assertNull(shadowOf(scan).getNextStartedActivity());

        // DEL100 has no permit, so confirming is not used; the delete path asks first and needs
        // the positive button.
        watch("DEL100", 88);
        returnPlate(scan, launch, "DEL100", 88);
        scan.findViewById(R.id.btnDelete).performClick();
        click(waitForDialog(), DialogInterface.BUTTON_POSITIVE);
        // After the delete the context image is gone too; the next line waits for the ANPR app to
        // be started again.
        assertFalse(new File(anprFolder(), "anprContext_DEL100.jpg").exists());
        anprLaunch(scan);
    }

    @Test
    public void correctedReadIsSentAsPscrThenChalkedThenSearched() throws Exception {
        installAnprApp();
        PlateScanActivity scan = openScan(logIn("officer1", "patrol123")).get();
        watch("NOP4521", 64);
        // A read at 64 is below the 80 threshold, so the officer may correct the plate before
        // confirming.
        returnPlate(scan, anprLaunch(scan), "NOP4521", 64);
        type(scan, R.id.tvScannedPlateNumber, "NOP4527");
        scan.findViewById(R.id.btnConfirm).performClick();
        waitFor(() -> ShadowToast.showedToast(app.getString(R.string.lpr_tirechalk_success)));
        JsonObject correction = server.plateActivities().stream()
                .filter(a -> a.get("PlateNumber").getAsString().equals("NOP4527")).findFirst().get();
        // The corrected plate is sent with activity type 39 and the corrected flag, separately
        // from the original read.
        assertEquals("39", correction.get("ActivityType").getAsString());
        assertEquals("true", correction.get("PlateNumberCorrected").getAsString());
        // The chalk request uses the corrected plate, not the one the ANPR app read.
        assertEquals("NOP4527", last(server.chalkRequests()).get("PlateNumber").getAsString());

        // The ANPR app is started again; the same plate once more is already chalked: plate search.
        Intent again = anprLaunch(scan);
        watch("NOP4527", 95);
        returnPlate(scan, again, "NOP4527", 95);
        scan.findViewById(R.id.btnConfirm).performClick();
        waitFor(() -> shadowOf(scan).peekNextStartedActivity() != null);
        Intent search = shadowOf(scan).getNextStartedActivity();
        // Because the plate is already chalked, confirming opens the plate search with the plate
        // number and the "talvaren_page" source.
        assertEquals("NOP4527", search.getStringExtra(LicensePlateSearchActivity.PLATE_NUMBER_KEY));
        assertEquals("talvaren_page", search.getStringExtra("source"));
        // Two extra images are passed: the cut-out and the context image that watch wrote for
        // NOP4527.
        assertEquals(2, ((List<?>) search.getSerializableExtra("extra_images")).size());
    }

    @Test
    public void scanScreenHoldsOneGpsListenerWhileShownAndNoneOnceClosed() {
        installAnprApp();
        ActivityController<PlateScanActivity> scan = openScan(logIn("officer1", "patrol123"));
        // The count after setup includes the screen's own listener.
        int shown = gpsRequests();
        // Each return from the ANPR app pauses and resumes the screen.
        scan.pause().resume().pause().resume();
        // Pause and resume cycles leave the count unchanged, so resuming adds no second listener.
        assertEquals(shown, gpsRequests());
        scan.pause().stop().destroy();
        // Destroying the screen removes exactly its one listener.
        assertEquals(shown - 1, gpsRequests());
    }

    @Test
    public void licenceRequestIsRefusedAndTheMissingAppIsInstalled() throws Exception {
        // No installAnprApp here, so the package manager does not know the ANPR app.
        ActivityController<PlateScanActivity> controller = openScan(logIn("officer1", "patrol123"));
        PlateScanActivity scan = controller.get();
        // The ANPR app is missing: the officer is offered its install, first the unknown-sources grant.
        AlertDialog offer = waitForDialog();
        click(offer, DialogInterface.BUTTON_POSITIVE);
        // startedForResult drops the next plain start and returns the next start made for a
        // result.
        ShadowActivity.IntentForResult grant = startedForResult(scan);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, grant.intent.getAction());
        // Granting the install permission and reporting RESULT_OK lets the app go on to its
        // install confirmation.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(scan).receiveResult(grant.intent, Activity.RESULT_OK, null);
        click(waitForDialog(), DialogInterface.BUTTON_POSITIVE);
        PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        // Confirming opens exactly one installer session; marking it successful makes the
        // installer fire the app's status intent.
        assertEquals(1, installer.getAllSessions().size());
        shadowOf(installer).setSessionSucceeds(installer.getAllSessions().get(0).getSessionId());
        // The installer reports its outcome through the app's PendingIntent, with the status it fills in.
        Intent status = startedForResult(scan).intent;
        assertEquals(app.getPackageName() + ".SESSION_API_PACKAGE_INSTALLED", status.getAction());
        installAnprApp();
        // The package is installed before the status arrives, then the status reaches the screen
        // through newIntent with STATUS_SUCCESS added.
        controller.newIntent(status.putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        assertEquals("Immense platform installed.", ShadowToast.getTextOfLatestToast());

        // Without a licence key the ANPR app answers 100 with its device id; the licence server refuses.
        Intent launch = anprLaunch(scan);
        // No licence key is stored yet, so the launch carries none.
        assertFalse(launch.hasExtra("licensekey"));
        // Result message 100 with a device id asks for a licence; the test server refuses it, and
        // the offline reminder toast follows.
        shadowOf(scan).receiveResult(launch, Activity.RESULT_OK,
                new Intent().putExtras(launch).putExtra("message", 100).putExtra("duid", "DUID-77"));
        waitFor(() -> ShadowToast.showedToast(app.getString(R.string.error_network_offline_mode_reminder)));
        // The device id is still kept in the app preferences under TalvarenID, while the login
        // keeps no Talvaren key.
        assertEquals("DUID-77", app.getSharedPreferences(app.getString(R.string.application_preferences), 0)
                .getString("TalvarenID", null));
        assertNull(SQLDataManager.getInstance().getLoginItem().getTalvarenKey());
    }

    @Test
    public void lprEnforcementUpdatesTheCacheAndScansOnlineAndFromTheCache() throws Exception {
        installAnprApp();
        MainMenuActivity menu = logIn("officer1", "patrol123");
        menu.findViewById(R.id.lpr_enforcement_card).performClick();
        LPREnforcementActivity lpr = next(menu, LPREnforcementActivity.class);
        Spinner lots = lpr.findViewById(R.id.lpr_location);
        // Selecting the lot in the spinner only takes effect once the main looper runs the
        // selection listener, hence the idle after the loop.
        for (int i = 0; i < lots.getCount(); i++) {
            if ("Main Street Lot".equals(lots.getItemAtPosition(i))) lots.setSelection(i);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Updating the cache stores the lot's enforcement items offline; ABC123 comes back with
        // hangtag HT-1001.
        lpr.findViewById(R.id.btn_update_cache).performClick();
        waitFor(() -> ShadowToast.showedToast("Offline data for Main Street Lot updated."));
        assertEquals("HT-1001", SQLDataManager.getInstance().getCachedPowerEnforcementItemsByPlateNumberOnly("ABC123").get(0).getHangtag());

        // Online: a fresh fetch, the alert list, then the ANPR app; a doubtful read is confirmed, then chalked.
        lpr.findViewById(R.id.body_main_button).performClick();
        // A read at 60 is doubtful, so a dialog with an edit field asks the officer to confirm or
        // retype the plate.
        returnPlate(lpr, anprLaunch(lpr), "LPR8801", 60);
        AlertDialog confirm = waitForDialog();
        ((EditText) shadowOf(confirm).getView()).setText("lpr8802");
        click(confirm, DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> ShadowToast.showedToast(app.getString(R.string.lpr_tirechalk_success)));
        // Nothing is left in the stored chalks, so the chalk went to the server rather than being
        // kept for resending.
        assertTrue(TireChalkHelper.getStoredTireChalks().isEmpty());
        Intent again = anprLaunch(lpr);

        // A confident read of a plate already chalked goes to the plate search.
        returnPlate(lpr, again, "LPR8802", 95);
        waitFor(() -> shadowOf(lpr).peekNextStartedActivity() != null);
        assertEquals("LPR8802", shadowOf(lpr).getNextStartedActivity().getStringExtra(LicensePlateSearchActivity.PLATE_NUMBER_KEY));

        // Offline (every request fails): straight from the cache.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.preference_offline_key), true).commit();
        lpr.findViewById(R.id.body_main_button).performClick();
        assertEquals("com.talvaren.anprPlatformUS", anprLaunch(lpr).getComponent().getPackageName());
        // The server holds exactly two chalk requests for LPR8802.
        assertEquals(2, server.chalkRequests().stream().filter(c -> c.get("PlateNumber").getAsString().equals("LPR8802")).count());
    }

    @Test
    public void tyreChalkOnlineFromTheEmptyCardThenOfflineFromAScan() throws Exception {
        installAnprApp();
        PowerEnforcementActivity enforcement = openLot(logIn("officer1", "patrol123"));
        // The plate filter text feeds the empty card, whose allowance button sends a chalk for
        // CHK701.
        type(enforcement, R.id.power_filter_plate, "CHK701");
        submitAllowance(enforcement);
        waitFor(() -> ShadowToast.showedToast(app.getString(R.string.lpr_tirechalk_success)));
        assertEquals("CHK701", last(server.chalkRequests()).get("PlateNumber").getAsString());

        // Offline the lot's reset rule decides on this device: CHK703, chalked 3 hours ago and past its
        // allowance, is not chalked again but searched; a new plate is chalked and kept for the resend.
        long now = System.currentTimeMillis();
        SQLDataManager.getInstance().saveTireChalk(new TireChalk(101, "CHK703", 0, 0, 0, now - 3 * 3600_000L, now - 3600_000L, true));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.preference_offline_key), true).commit();
        // The request count before going offline is the baseline for the check that offline work
        // sends nothing.
        int requests = server.chalkRequests().size();
        enforcement.findViewById(R.id.btnLaunchScanner).performClick();
        PlateScanActivity scan = Robolectric.buildActivity(PlateScanActivity.class, shadowOf(enforcement).getNextStartedActivity()).setup().get();
        returnPlate(scan, anprLaunch(scan), "CHK703", 97);
        scan.findViewById(R.id.btnConfirm).performClick();
        Intent search = shadowOf(scan).getNextStartedActivity();
        assertEquals("CHK703", search.getStringExtra(LicensePlateSearchActivity.PLATE_NUMBER_KEY));
        // Cancelling the search brings the officer back to the scan, which starts the ANPR app
        // again for the next read.
        shadowOf(scan).receiveResult(search, Activity.RESULT_CANCELED, null);
        returnPlate(scan, anprLaunch(scan), "CHK704", 97);
        scan.findViewById(R.id.btnConfirm).performClick();
        anprLaunch(scan);
        // CHK704 is kept locally for resending, is added to the cache with source "TireChalk", and
        // no request is sent.
        assertTrue(TireChalkHelper.getStoredTireChalks().stream().anyMatch(c -> c.getPlateNumber().equals("CHK704")));
        assertEquals("TireChalk", SQLDataManager.getInstance().getCachedPowerEnforcementItemsByPlateNumberOnly("CHK704").get(0).getSource());
        assertEquals(requests, server.chalkRequests().size());
    }

    @Test
    public void lprSettingsGoIntoTheScanAndOpenTheCameraSettings() {
        installAnprApp();
        MainMenuActivity menu = logIn("officer1", "patrol123");
        menu.findViewById(R.id.overflow_button).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The menu item is clicked through the popup's listener, as the shadow does not show the
        // popup.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.lpr_item));
        SecureParkLPRActivity settings = next(menu, SecureParkLPRActivity.class);
        ListView list = settings.findViewById(android.R.id.list);
        // Row 1 opens the confidence picker; the value set there later appears in the preference
        // title and in the launch extras.
        list.performItemClick(null, 1, 0);
        AlertDialog confidence = waitForDialog();
        ((NumberPicker) shadowOf(confidence).getView()).setValue(65);
        click(confidence, DialogInterface.BUTTON_POSITIVE);
        // Rows 2 and 3 are list preferences picked by item index through choose; row 4 is clicked
        // once.
        choose(list, 2, 2);
        choose(list, 3, 1);
        list.performItemClick(null, 4, 0);
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.layoutContent);
        // The confidence preference's title shows the picked value after the dialog is accepted.
        assertEquals("LPR confidence : 65", fragment.findPreference("LPR_Confidence_Key").getTitle().toString());
        assertEquals("Canada", fragment.findPreference(app.getString(R.string.preference_region_key)).getSummary().toString());

        // Row 0 starts the camera settings screen.
        list.performItemClick(null, 0, 0);
        next(settings, CameraSettingsActivity.class);

        // A scan opened afterwards from the same menu passes every setting to the ANPR app as a
        // string extra.
        Intent launch = anprLaunch(openScan(menu).get());
        assertEquals("65", launch.getStringExtra("preferences_confGoodread"));
        assertEquals("Canada", launch.getStringExtra("preferences_region"));
        assertEquals("landscape", launch.getStringExtra("orientation"));
        assertEquals("true", launch.getStringExtra("preferences_trylightondark"));
    }

    @Test
    public void badgePreferencesWithoutABadgeShowNone() {
        // An attribute set with no attributes means neither preference gets a badge.
        AttributeSet noBadge = Robolectric.buildAttributeSet().build();
        for (Preference preference : new Preference[]{new BadgePreference(app, noBadge), new ListBadgePreference(app, noBadge)}) {
            View row = preference.getView(null, new ListView(app));
            // Index 2 of getCompoundDrawables is the end (right) drawable, where a badge would be
            // drawn; null means none.
            assertNull(((TextView) row.findViewById(android.R.id.title)).getCompoundDrawables()[2]);
        }
    }

    private int gpsRequests() {
        // Counts the GPS requests the shadow LocationManager holds, which is how the listener
        // count is measured.
        return shadowOf(app.getSystemService(LocationManager.class)).getLocationRequests(LocationManager.GPS_PROVIDER).size();
    }

    /** Picks an item of a list preference; its dialog is closed by hand, as the preference posts that to its window. */
    private static void choose(ListView settings, int row, int item) {
        // Clicking the row opens the preference's list dialog; picking an item alone leaves it
        // open under Robolectric.
        settings.performItemClick(null, row, 0);
        AlertDialog dialog = waitForDialog();
        shadowOf(dialog).clickOnItem(item);
        dialog.dismiss();
        // Idling runs whatever the preference posted to the looper, so its new value is applied
        // before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The empty card's button; the card is one of the list's headers. */
    private static void submitAllowance(PowerEnforcementActivity enforcement) {
        ListView list = enforcement.findViewById(R.id.body_list);
        // Only header positions are checked; each gets a fresh view from the adapter, and any
        // header with an allowance button is clicked.
        for (int i = 0; i < list.getHeaderViewsCount(); i++) {
            View button = list.getAdapter().getView(i, null, list).findViewById(R.id.btnSubmitAllowance);
            if (button != null) button.performClick();
        }
    }

    // ---- the ANPR app's part ----

    /** The ANPR app as the package manager knows it once installed; the shared storage it writes to. */
    private void installAnprApp() {
        // Mounted external storage lets the app and the test use the shared folder under the
        // external storage directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PackageInfo anpr = new PackageInfo();
        anpr.packageName = "com.talvaren.anprPlatformUS";
        anpr.setLongVersionCode(51);
        anpr.applicationInfo = new ApplicationInfo();
        anpr.applicationInfo.packageName = anpr.packageName;
        // Registers the package with the shadow package manager, so the app finds the ANPR app as
        // installed.
        shadowOf(app.getPackageManager()).installPackage(anpr);
    }

    private static File anprFolder() {
        // The shared folder both the app and the ANPR app use for images and CSV files.
        return new File(Environment.getExternalStorageDirectory(), "Securepark_HH_LPR");
    }

    /** Waits for the app to start the ANPR app (request 55); what was started before is cleared. */
    private static Intent anprLaunch(Activity activity) {
        // A one-element array lets the lambda hand out the intent, since it may only capture
        // effectively final locals.
        Intent[] launch = new Intent[1];
        waitFor(() -> {
            // Drains every start made for a result; only request code 55 counts, and if several
            // have it the last one wins.
            for (ShadowActivity.IntentForResult r; (r = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
                if (r.requestCode == 55) launch[0] = r.intent;
            }
            return launch[0] != null;
        });
        // Empties the queue of plain starts, so a later peek for a started activity sees only new
        // starts.
        while (shadowOf(activity).getNextStartedActivity() != null) { }
        return launch[0];
    }

    private static ShadowActivity.IntentForResult startedForResult(Activity activity) {
        // The plain start is dropped first, so the result-start queue is read on its own.
        shadowOf(activity).getNextStartedActivity();
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /** The ANPR app saves a read (cut-out, context image, vehicle list row); the folder watch reports the cut-out. */
    private static JsonObject watch(String plate, int confidence) throws Exception {
        // Both images are 40 by 20 pixel blank JPEGs; only their existence and names matter to the
        // app.
        for (String name : new String[]{"anpr_" + plate + ".jpg", "anprContext_" + plate + ".jpg"}) {
            ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "jpg", new File(anprFolder(), name));
        }
        // The file is overwritten with one row: plate first, confidence as the sixth column, then
        // date, time, latitude 43.6535 and longitude -79.3840.
        Files.writeString(new File(anprFolder(), "vehicleList.csv").toPath(),
                plate + ",,,,," + confidence + ",2024.05.01,10:15:00,,43.6535,-79.3840,,,,,,,,,\n");
        int before = server.plateActivities().size();
        // Calls the static observer directly with CLOSE_WRITE on the cut-out, as the ANPR app
        // finishing its write would.
        PlateScanActivity.observer.onEvent(FileObserver.CLOSE_WRITE, "anpr_" + plate + ".jpg");
        // Waits until the server has one more plate activity, then returns that newest one.
        waitFor(() -> server.plateActivities().size() > before);
        // last reads size minus one, so it throws on an empty list.
        return last(server.plateActivities());
    }

    /** The ANPR app's result for a plate not on its alert list; it hands back the extras it was started with. */
    private static void returnPlate(Activity scan, Intent launch, String plate, int confidence) {
        // Message 101 reports a plate that is not on the alert list, with its confidence, together
        // with the extras the launch carried.
        shadowOf(scan).receiveResult(launch, Activity.RESULT_OK, new Intent().putExtras(launch).putExtra("message", 101)
                .putExtra("anpr_not_in_whitelist", plate).putExtra("anpr_not_in_whitelist_conf", confidence));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static <T> T last(List<T> list) {
        return list.get(list.size() - 1);
    }
}
