/*
 * Robolectric tests of the issued-violation history, its details screen and reprint, offline mode,
 * the resubmission of work stored while offline, and the amounts a ViolationTypeItem derives.
 * Violations are stored as unsubmitted rows in SQLDataManager, and the history is opened from the
 * main menu's card. Resubmission starts from the history's main button or from the offline
 * banner's refresh button, and the tests check the server object, the local counts and the dialogs
 * and toasts shown. Offline mode is forced by pointing the server URL preference at a closed
 * loopback port. Printing is watched through a Robolectric Bluetooth socket whose output is read
 * on a daemon thread.
 */
package com.sytatec.android.sierrasecureenforce;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;
import android.widget.TextView;

import com.sytatec.android.sierrasecureenforce.activity.IssuedViolationsActivity;
import com.sytatec.android.sierrasecureenforce.activity.LoginActivity;
import com.sytatec.android.sierrasecureenforce.activity.MainMenuActivity;
import com.sytatec.android.sierrasecureenforce.activity.ViolationDetailsActivity;
import com.sytatec.android.sierrasecureenforce.data.SQLDataManager;
import com.sytatec.android.sierrasecureenforce.network.Reachability;
import com.sytatec.android.sierrasecureenforce.network.RetrofitClientInstance;
import com.sytatec.android.sierrasecureenforce.types.ConditionMet;
import com.sytatec.android.sierrasecureenforce.types.IssuedViolationItem;
import com.sytatec.android.sierrasecureenforce.types.PlateActivity;
import com.sytatec.android.sierrasecureenforce.types.PlateActivityType;
import com.sytatec.android.sierrasecureenforce.types.TireChalk;
import com.sytatec.android.sierrasecureenforce.types.ViolationTypeItem;
import com.sytatec.android.sierrasecureenforce.utils.ZPLFileHelper;
import com.sytatec.android.sierrasecureenforce.zeebra.util.SettingsHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J15 issued violations, J16 violation details and reprint, J24 offline mode and resubmission. */
public class ViolationHistoryJobsTest extends AppTestBase {
    /**
     * Guid of a violation the server object holds for this login; its Issued time feeds the date
     * search.
     */
    private static final String HIST001 = "5d9e2f60-1c2b-4a3d-8e4f-000000000001";

    /** Stores a violation as IssueViolationActivity does when its submission fails. */
    private IssuedViolationItem storeUnsubmitted(String plate) {
        // Defaults to lot 101, issued now.
        return storeUnsubmitted(plate, 101, System.currentTimeMillis());
    }

    private IssuedViolationItem storeUnsubmitted(String plate, int lotId, long issued) {
        IssuedViolationItem v = new IssuedViolationItem();
        v.setGuid(UUID.randomUUID().toString());
        v.setPlate(plate);
        v.setLotId(lotId);
        v.setTypeId(1);
        v.setIssued("now");
        v.setIssuedLong(issued);
        v.setIssuedEpoch(issued);
        // getIssuedViolationCount(false) counts rows with submitted 0, so each row stored here
        // adds one until a resubmission succeeds; two such rows count 2 later on.
        v.setSubmitted(0);
        SQLDataManager.getInstance().addIssuedViolation(v);
        return v;
    }

    private IssuedViolationsActivity openHistory(MainMenuActivity menu) {
        menu.findViewById(R.id.violation_history_card).performClick();
        IssuedViolationsActivity history = next(menu, IssuedViolationsActivity.class);
        // Waits until at least one submitted violation is stored, so the searches also see the
        // fetched rows.
        waitFor(() -> SQLDataManager.getInstance().getIssuedViolationCount(true) > 0);
        return history;
    }

    private static String count(IssuedViolationsActivity history) {
        return ((TextView) history.findViewById(R.id.issued_violations_search_count)).getText().toString();
    }

    @Test
    public void historyListsFetchedAndStoredViolationsAndResubmits() {
        MainMenuActivity menu = logIn("officer1", "patrol123");
        IssuedViolationItem stored = storeUnsubmitted("NEW150");
        IssuedViolationsActivity history = openHistory(menu);
        SearchView search = history.findViewById(R.id.searchView);
        // Matching ignores case: "hist" finds HIST001 and "new150" finds the stored NEW150, one
        // result each.
        search.setQuery("hist", false);
        assertEquals("1 result", count(history));
        search.setQuery("new150", false);
        assertEquals("1 result", count(history));
        // Formats the server's Issued millis as month-day-year in a fixed zone, so the day query
        // doesn't depend on the machine's zone; exactly one row must match.
        SimpleDateFormat day = new SimpleDateFormat("MM-dd-yyyy");
        day.setTimeZone(TimeZone.getTimeZone("America/Toronto"));
        search.setQuery(day.format(server.violation(HIST001).get("Issued").getAsLong()), false);
        assertEquals("1 result", count(history));

        // The main button resubmits the stored rows; afterwards none is left unsubmitted, and the
        // server holds NEW150 under the stored guid.
        history.findViewById(R.id.body_main_button).performClick();
        // The main menu may ask for the officer's signature first; the resubmission ends with its own dialog.
        waitFor(() -> app.getString(R.string.violation_history_submitted)
                .equals(String.valueOf(shadowOf(waitForDialog()).getTitle())));
        assertEquals(0, SQLDataManager.getInstance().getIssuedViolationCount(false));
        assertEquals("NEW150", server.violation(stored.getGuid()).get("Plate").getAsString());
    }

    @Test
    public void detailsShowTheAmountsAndImagesAndReprintOnTheBixolonPrinter() throws Exception {
        MainMenuActivity menu = logIn("officer1", "patrol123");
        // The vendor has a ZPL template, so the main menu selects the Zebra printer.
        waitFor(ZPLFileHelper.Companion::isZebraSelected);
        IssuedViolationsActivity history = openHistory(menu);
        ((SearchView) history.findViewById(R.id.searchView)).setQuery("HIST001", false);
        ((ViewGroup) history.findViewById(R.id.issued_violations_wrapper)).getChildAt(0).performClick();
        ViolationDetailsActivity details = next(history, ViolationDetailsActivity.class);
        assertEquals("HIST001", text(details, R.id.detail_plate));
        assertEquals("75.00", text(details, R.id.detail_noticeAmount));
        assertEquals("45.00", text(details, R.id.detail_withinAmount));
        assertEquals("14", text(details, R.id.detail_withinDays));
        // The image arrives after the screen opens, so the test polls until it is visible.
        waitFor(() -> details.findViewById(R.id.detail_image).getVisibility() == View.VISIBLE);

        // HIST001 was printed on a Bixolon printer (it has no ZPL), so the Zebra printer refuses it.
        details.findViewById(R.id.body_main_button).performClick();
        assertEquals("Incorrect Printer", shadowOf(waitForDialog()).getTitle().toString());
        // With printer_type_bixolon selected, the next tap reprints HIST001.
        SettingsHelper.setCurrentPrinterType(app, app.getString(R.string.printer_type_bixolon));

        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // Before the tap, BLUETOOTH_CONNECT is granted, the adapter switched on and this device
        // listed as its only bonded one.
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:19:01:42:17:0A");
        shadowOf(printer).setName("SPP-R310");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Set.of(printer));
        // getOutputStreamSink yields the bytes the app writes to a socket of this device.
        InputStream sink = shadowOf(printer.createRfcommSocketToServiceRecord(UUID.randomUUID())).getOutputStreamSink();
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Reading the sink blocks until data comes, so a daemon thread copies it into printed
        // without keeping the JVM alive; read returning -1 or an IOException ends the loop.
        Thread reader = new Thread(() -> {
            try {
                for (int b; (b = sink.read()) >= 0; ) printed.write(b);
            } catch (IOException ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        details.findViewById(R.id.body_main_button).performClick();
        // The reason, the description of the violation's type in its lot, is printed after the amounts.
        waitFor(() -> printed.toString(StandardCharsets.ISO_8859_1).contains("Parked at an expired meter"));
        String ticket = printed.toString(StandardCharsets.ISO_8859_1);
        // The printout holds the ticket number, the plate and the amount with its currency.
        assertTrue(ticket.contains("DTN4820017") && ticket.contains("HIST001") && ticket.contains("$75.00 CAD"));
    }

    @Test
    public void zebraReprintLeavesNoThreadOfTheDetailsScreenWaiting() throws Exception {
        logIn("officer1", "patrol123");
        waitFor(ZPLFileHelper.Companion::isZebraSelected);
        // This row carries its own ZPL text, unlike HIST001, so the printer_type_zebra selected
        // here may reprint it.
        IssuedViolationItem ticket = new IssuedViolationItem();
        ticket.setGuid(UUID.randomUUID().toString());
        ticket.setPlate("ZEB500");
        ticket.setLotId(101);
        ticket.setIssuedEpoch(System.currentTimeMillis());
        ticket.setZPL("^XA^FDZEB500^FS^XZ");
        SQLDataManager.getInstance().addIssuedViolation(ticket);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothDevice printer = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Set.of(printer));
        InputStream sink = shadowOf(printer.createRfcommSocketToServiceRecord(UUID.randomUUID())).getOutputStreamSink();
        // The saved address is that of the bonded device, so the reprint goes to its socket.
        SettingsHelper.setZebraMacAddress(app, "00:11:22:33:44:55");
        ViolationDetailsActivity details = Robolectric.buildActivity(ViolationDetailsActivity.class,
                new Intent(app, ViolationDetailsActivity.class).putExtra(ViolationDetailsActivity.GUID_KEY, ticket.getGuid())).setup().get();
        // After the tap the test passes once the printer has bytes and no thread runs code of
        // ViolationDetailsActivity; startsWith also catches its nested and anonymous classes,
        // whose names begin with it.
        details.findViewById(R.id.body_main_button).performClick();
        // The printer receives the ticket from PrintTaskZebra's thread, which the details screen's thread started.
        waitFor(() -> available(sink) > 0 && Thread.getAllStackTraces().values().stream().noneMatch(stack -> Arrays.stream(stack)
                .anyMatch(frame -> frame.getClassName().startsWith(ViolationDetailsActivity.class.getName()))));
    }

    /**
     * Wraps available so it can be called in the waitFor lambda; an IOException fails the test.
     */
    private static int available(InputStream sink) {
        try {
            return sink.available();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void offlineWorkIsResubmittedWhenTheBannerFindsTheBackendAgain() throws Exception {
        MainMenuActivity menu = logIn("officer1", "patrol123");
        IssuedViolationItem first = storeUnsubmitted("OFF241");
        IssuedViolationItem second = storeUnsubmitted("OFF242");
        // Besides the two violations, one plate read and one tire chalk for OFF241 are stored
        // locally, the chalk ending 3,600,000 ms, one hour, after now.
        PlateActivity read = new PlateActivity();
        read.setGuid(UUID.randomUUID().toString());
        read.setLotId("101");
        read.setPlateNumber("OFF241");
        read.setActivityType(PlateActivityType.PQMA);
        read.setConditionMet(ConditionMet.C1);
        SQLDataManager.getInstance().savePlateActivity(read);
        long now = System.currentTimeMillis();
        SQLDataManager.getInstance().saveTireChalk(new TireChalk(101, "OFF241", 0, 0, 0, now, now + 3600_000L));

        // Kept so the backend can be restored after the offline part.
        String online = server.baseUrl();
        setServerUrl(closedUrl());
        menu.findViewById(R.id.violation_history_card).performClick();
        // The intent the card started is built through a controller, so the screen can be
        // destroyed before going back online.
        ActivityController<IssuedViolationsActivity> screen = Robolectric.buildActivity(IssuedViolationsActivity.class,
                shadowOf(menu).getNextStartedActivity()).setup();
        IssuedViolationsActivity history = screen.get();
        // The failing call to the closed port turns offline mode on.
        waitFor(Reachability::offlineModeEnabled);
        ((SearchView) history.findViewById(R.id.searchView)).setQuery("OFF24", false);
        // Both stored rows, OFF241 and OFF242, match the query.
        assertEquals("2 results", count(history));
        // A tap while offline must only show the offline toast: the latest dialog is still the one
        // shown before it.
        Dialog shown = ShadowDialog.getLatestDialog();
        history.findViewById(R.id.body_main_button).performClick();
        assertEquals(app.getString(R.string.error_network_offline_mode_enabled), ShadowToast.getTextOfLatestToast());
        assertSame(shown, ShadowDialog.getLatestDialog());
        screen.pause().stop().destroy();

        setServerUrl(online);
        // Back on the real address, the banner's refresh button turns offline mode off and
        // resubmits the stored work.
        menu.findViewById(R.id.btnRefreshOffline).performClick();
        // The main menu may ask for the officer's signature first; the resubmission ends with its own dialog.
        waitFor(() -> app.getString(R.string.violation_history_submitted)
                .equals(String.valueOf(shadowOf(waitForDialog()).getTitle())));
        assertFalse(Reachability.offlineModeEnabled());
        assertEquals(0, SQLDataManager.getInstance().getIssuedViolationCount(false));
        assertEquals("OFF241", server.violation(first.getGuid()).get("Plate").getAsString());
        assertEquals("OFF242", server.violation(second.getGuid()).get("Plate").getAsString());
        // The plate read and the chalk each reach the server exactly once; they may come after the
        // dialog, hence the wait.
        waitFor(() -> server.plateActivities().stream().filter(a -> a.get("PlateNumber").getAsString().equals("OFF241")).count() == 1 && server.chalks("OFF241") == 1);
    }

    @Test
    public void aRefusedViolationStopsTheResubmissionAfterTheInterceptorsRetries() {
        MainMenuActivity menu = logIn("officer1", "patrol123");
        // Lot 999, issued a minute before NEXT302; the test expects this row to be refused and the
        // resubmission to stop there.
        storeUnsubmitted("BAD301", 999, System.currentTimeMillis() - 60_000);
        IssuedViolationItem waiting = storeUnsubmitted("NEXT302");
        IssuedViolationsActivity history = openHistory(menu);
        int before = server.requests("violation/batch");
        history.findViewById(R.id.body_main_button).performClick();
        waitFor(() -> app.getString(R.string.error_network_offline_mode_reminder).equals(ShadowToast.getTextOfLatestToast()));
        // The one tap leads to six batch requests in all, counted from before it.
        assertEquals(6, server.requests("violation/batch") - before);
        // Both rows stay unsubmitted and NEXT302 never reaches the server; the refusal shows the
        // reminder toast but doesn't turn offline mode on.
        assertEquals(2, SQLDataManager.getInstance().getIssuedViolationCount(false));
        assertNull(server.violation(waiting.getGuid()));
        assertFalse(Reachability.offlineModeEnabled());
    }

    @Test
    public void aProbeFailingOffTheMainThreadTurnsOfflineModeOnAndSaysSo() throws Exception {
        // With nothing listening, the probe fails; it runs on its own thread to check that failing
        // off the main thread throws nothing.
        setServerUrl(closedUrl());
        Throwable[] thrown = new Throwable[1];
        Thread probe = new Thread(Reachability::enableOfflineModeOnFailure);
        // Any uncaught exception of the probe thread lands in thrown, which must stay null.
        probe.setUncaughtExceptionHandler((thread, e) -> thrown[0] = e);
        probe.start();
        probe.join();
        assertNull(thrown[0]);
        assertTrue(Reachability.offlineModeEnabled());
        // The toast is posted to the main looper, so it appears only after idling it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.offline_mode_enabled), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void offlineModeFailsCallsBeforeTheNetworkUntilTheLoginScreenClearsIt() {
        MainMenuActivity menu = logIn("officer1", "patrol123");
        // Offline mode is set straight in the preference; opening the history then fails its call
        // with the offline toast and no search/patroller request.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.preference_offline_key), true).commit();
        int before = server.requests("search/patroller");
        menu.findViewById(R.id.violation_history_card).performClick();
        next(menu, IssuedViolationsActivity.class);
        waitFor(() -> app.getString(R.string.error_network_offline_mode_enabled).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(before, server.requests("search/patroller"));
        // Creating the login screen switches offline mode off.
        Robolectric.setupActivity(LoginActivity.class);
        assertFalse(Reachability.offlineModeEnabled());
    }

    @Test
    public void withoutAnOverdueCostTheCostIsDueWithNoEarlyPayment() {
        ViolationTypeItem type = new ViolationTypeItem();
        type.setCost(45);
        type.setCostOverdue(75);
        type.setOverdueIncrement(14);
        type.setOverdueIncrement2(30);
        // With increments of 14 and 30 days, the latest payment day is the second one, 30.
        assertEquals(30, type.getMaximumPaymentDays(), 0);
        type.setCostOverdue(0);
        type.setOverdueIncrement(0);
        // With no overdue cost and no first increment, the amount due is the plain cost of 45, and
        // there is no early payment: amount 0 and days 0.
        assertEquals(45, type.getAmoutDue(), 0);
        assertEquals(0, type.getEarlyPaymentAmount(), 0);
        assertEquals(0, type.getEarlyPaymentDays(), 0);
    }

    private void setServerUrl(String url) {
        // commit writes synchronously, so the address is stored before the next step runs.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(RetrofitClientInstance.SERVER_URL_KEY, url).commit();
    }

    /** The address of a port on this machine that nothing listens on. */
    private static String closedUrl() throws IOException {
        // Port 0 lets the system pick a free loopback port; the socket closes when the try block
        // ends, so nothing listens there afterwards.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/api/";
        }
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
