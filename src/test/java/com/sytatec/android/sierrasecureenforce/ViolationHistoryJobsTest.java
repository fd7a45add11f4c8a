package com.sytatec.android.sierrasecureenforce;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;
import android.widget.TextView;

import com.sytatec.android.sierrasecureenforce.activity.IssuedViolationsActivity;
import com.sytatec.android.sierrasecureenforce.activity.MainMenuActivity;
import com.sytatec.android.sierrasecureenforce.activity.ViolationDetailsActivity;
import com.sytatec.android.sierrasecureenforce.data.SQLDataManager;
import com.sytatec.android.sierrasecureenforce.types.IssuedViolationItem;
import com.sytatec.android.sierrasecureenforce.utils.ZPLFileHelper;
import com.sytatec.android.sierrasecureenforce.zeebra.util.SettingsHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J15 issued violations, J16 violation details and reprint, J24 offline mode and resubmission. */
public class ViolationHistoryJobsTest extends AppTestBase {

    /** Stores a violation as IssueViolationActivity does when its submission fails. */
    private IssuedViolationItem storeUnsubmitted(String plate) {
        IssuedViolationItem v = new IssuedViolationItem();
        v.setGuid(UUID.randomUUID().toString());
        v.setPlate(plate);
        v.setLotId(101);
        v.setTypeId(1);
        v.setIssued("now");
        v.setIssuedLong(System.currentTimeMillis());
        v.setIssuedEpoch(System.currentTimeMillis());
        v.setSubmitted(0);
        SQLDataManager.getInstance().addIssuedViolation(v);
        return v;
    }

    private IssuedViolationsActivity openHistory(MainMenuActivity menu) {
        menu.findViewById(R.id.violation_history_card).performClick();
        IssuedViolationsActivity history = next(menu, IssuedViolationsActivity.class);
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
        search.setQuery("hist", false);
        assertEquals("1 result", count(history));
        search.setQuery("new150", false);
        assertEquals("1 result", count(history));

        history.findViewById(R.id.body_main_button).performClick();
        AlertDialog done = waitForDialog();
        assertEquals(app.getString(R.string.violation_history_submitted), shadowOf(done).getTitle().toString());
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
        waitFor(() -> details.findViewById(R.id.detail_image).getVisibility() == View.VISIBLE);

        // HIST001 was printed on a Bixolon printer (it has no ZPL), so the Zebra printer refuses it.
        details.findViewById(R.id.body_main_button).performClick();
        assertEquals("Incorrect Printer", shadowOf(waitForDialog()).getTitle().toString());
        SettingsHelper.setCurrentPrinterType(app, app.getString(R.string.printer_type_bixolon));

        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:19:01:42:17:0A");
        shadowOf(printer).setName("SPP-R310");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Set.of(printer));
        InputStream sink = shadowOf(printer.createRfcommSocketToServiceRecord(UUID.randomUUID())).getOutputStreamSink();
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        Thread reader = new Thread(() -> {
            try {
                for (int b; (b = sink.read()) >= 0; ) printed.write(b);
            } catch (IOException ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        details.findViewById(R.id.body_main_button).performClick();
        waitFor(() -> printed.toString(StandardCharsets.ISO_8859_1).contains("Amount due:"));
        String ticket = printed.toString(StandardCharsets.ISO_8859_1);
        assertTrue(ticket.contains("DTN4820017") && ticket.contains("HIST001") && ticket.contains("$75.00 CAD"));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
