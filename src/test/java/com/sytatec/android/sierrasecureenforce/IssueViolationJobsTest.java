package com.sytatec.android.sierrasecureenforce;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;
import android.widget.TextView;

import com.sytatec.android.sierrasecureenforce.activity.BaseActivity;
import com.sytatec.android.sierrasecureenforce.activity.IssueViolationActivity;
import com.sytatec.android.sierrasecureenforce.activity.LicensePlateSearchActivity;
import com.sytatec.android.sierrasecureenforce.activity.MainMenuActivity;
import com.sytatec.android.sierrasecureenforce.activity.PowerEnforcementActivity;
import com.sytatec.android.sierrasecureenforce.data.SQLDataManager;
import com.sytatec.android.sierrasecureenforce.fragment.AdditionalPhotosFragment;
import com.sytatec.android.sierrasecureenforce.types.DialogChoice;
import com.sytatec.android.sierrasecureenforce.types.IssuedViolationItem;
import com.sytatec.android.sierrasecureenforce.types.LoginItem;
import com.sytatec.android.sierrasecureenforce.types.ViolationTypeItem;
import com.sytatec.android.sierrasecureenforce.utils.PrintModel;
import com.sytatec.android.sierrasecureenforce.utils.PrintTaskZebra;
import com.sytatec.android.sierrasecureenforce.utils.TicketBookSync;
import com.sytatec.android.sierrasecureenforce.utils.ZPLGenerator;
import com.sytatec.android.sierrasecureenforce.zeebra.TicketPrinterUtil;
import com.sytatec.android.sierrasecureenforce.zeebra.dialog.SelectZeebraPrinterDialog;
import com.sytatec.android.sierrasecureenforce.zeebra.util.SettingsHelper;
import com.sytatec.android.sierrasecureenforce.zeebra.util.UIHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J13 issue a violation, J14 print the ticket. */
@Config(shadows = IssueViolationJobsTest.GeocoderAnswer.class)
public class IssueViolationJobsTest extends AppTestBase {

    /** Logs in; the officer may then pick the other printer type in Settings. */
    private MainMenuActivity logIn(String user, String password, int printer) {
        MainMenuActivity menu = logIn(user, password);
        // The main menu fetches the stand-in's ZPL template, which selects the Zebra printer.
        waitFor(() -> SettingsHelper.getCurrentPrinterType(app).equals(app.getString(R.string.printer_type_zebra)));
        SettingsHelper.setCurrentPrinterType(app, app.getString(printer));
        return menu;
    }

    /** Opens the issue screen as the officer does: lot, plate, plate search, "Issue violation". */
    private IssueViolationActivity openIssueScreen(MainMenuActivity menu, String lot, String plate) {
        ListView lots = menu.findViewById(R.id.body_list);
        for (int i = 0; i < lots.getAdapter().getCount(); i++) {
            if (lot.equals(lots.getAdapter().getItem(i))) lots.performItemClick(null, i, i);
        }
        PowerEnforcementActivity enforcement = next(menu, PowerEnforcementActivity.class);
        type(enforcement, R.id.power_filter_plate, plate);
        enforcement.findViewById(R.id.btn_issue_violation).performClick();
        LicensePlateSearchActivity search = next(enforcement, LicensePlateSearchActivity.class);
        waitFor(() -> search.findViewById(R.id.plate_search_body).getVisibility() == View.VISIBLE);
        search.findViewById(R.id.body_main_button).performClick();
        return next(search, IssueViolationActivity.class);
    }

    /** The issue screen as the plate search opens it for a plate of group 10; lot 0 is no lot. */
    private ActivityController<IssueViolationActivity> issueScreen(String plate, int lot) {
        return Robolectric.buildActivity(IssueViolationActivity.class, new Intent(app, IssueViolationActivity.class)
                .putExtra("search_key", plate).putExtra("group_id", 10).putExtra("lot_id", lot)).setup();
    }

    private int gpsUpdaters() {
        return shadowOf(app.getSystemService(LocationManager.class)).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size();
    }

    /** The vehicle and violation, then "Submit & print" (the province and lot come from the lot). */
    private static void submit(IssueViolationActivity issue, String violation) {
        pick(issue, R.id.spn_veh_make, "Ford");
        pick(issue, R.id.spn_veh_color, "Blue");
        pick(issue, R.id.spn_violation, violation);
        issue.findViewById(R.id.violation_SubmitAndPrint).performClick();
    }

    /** Chooses an item of one of the issue screen's pickers. */
    private static void pick(Activity activity, int id, String name) {
        activity.findViewById(id).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.List);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(list.getAdapter().getItem(i))) list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        }
        assertEquals(name, ((TextView) activity.findViewById(id)).getText().toString());
    }

    /** Waits for "Did the ticket print correctly?", which the print thread shows. */
    private AlertDialog printConfirmation() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        AlertDialog[] found = new AlertDialog[1];
        waitFor(() -> {
            for (int i = shown.size() - 1; i >= 0 && found[0] == null; i--) {
                if (shown.get(i).isShowing() && shown.get(i) instanceof AlertDialog && app.getString(R.string.print_success_confirm)
                        .equals(shadowOf((AlertDialog) shown.get(i)).getMessage())) found[0] = (AlertDialog) shown.get(i);
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** What the printer received over its Bluetooth socket (the shadow's own pipe would wait for a reader). */
    private static class Received extends PipedOutputStream {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        @Override public void write(int b) { bytes.write(b); }
        @Override public void write(byte[] b, int off, int len) { bytes.write(b, off, len); }
        @Override public void flush() { }
        String text() { return new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1); }
    }

    /** Bonds a printer and returns what it will receive. */
    private Received bondPrinter(String name) throws Exception {
        BluetoothManager manager = app.getSystemService(BluetoothManager.class);
        shadowOf(manager.getAdapter()).setEnabled(true);
        BluetoothDevice device = manager.getAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName(name);
        shadowOf(manager.getAdapter()).setBondedDevices(Collections.singleton(device));
        Received received = new Received();
        // Robolectric hands every RFCOMM connection the same socket.
        shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID())).setOutputStream(received);
        return received;
    }

    @Test
    public void issueViolationSubmitsSavesAndPrints() throws Exception {
        Received printer = bondPrinter("SPP-R310");
        IssueViolationActivity issue = openIssueScreen(logIn("officer1", "patrol123", R.string.printer_type_bixolon), "Main Street Lot", "QRS456");
        // Vehicle: the province comes from the lot.
        assertEquals("Ontario", ((TextView) issue.findViewById(R.id.spn_plateprovince)).getText().toString());
        issue.findViewById(R.id.btnMoveToStep2).performClick();
        assertEquals(app.getString(R.string.error_incomplete_form), shadowOf(waitForDialog()).getMessage());
        click(waitForDialog(), AlertDialog.BUTTON_POSITIVE);
        pick(issue, R.id.spn_veh_make, "Honda");
        pick(issue, R.id.spn_veh_color, "Red");
        // The plate's expiry month: the year's twelve months, December the last.
        pick(issue, R.id.spn_veh_plate_exp_month, "December");
        assertEquals(12, ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.List)).getAdapter().getCount());
        issue.findViewById(R.id.btnMoveToStep2).performClick();
        // Location: the lot chosen on the main menu, the address from the location fix.
        assertEquals("Main Street Lot", ((TextView) issue.findViewById(R.id.spn_lot)).getText().toString());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(43.6535);
        fix.setLongitude(-79.384);
        fix.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        issue.findViewById(R.id.btn_get_reverse_geo).performClick();
        waitFor(() -> ((TextView) issue.findViewById(R.id.violation_address)).getText().toString().equals("120 Main Street, Downtown"));
        issue.findViewById(R.id.btnMoveToStep3).performClick();
        // Violation, comment and a photo from the camera.
        pick(issue, R.id.spn_violation, "Expired Meter");
        type(issue, R.id.edt_comment, "Meter flashing");
        takePhoto(issue, R.id.violation_camera_button, (View) issue.findViewById(R.id.violation_image).getParent());
        takePhoto(issue, R.id.additional_photo_button, issue.findViewById(R.id.additional_photos));
        issue.findViewById(R.id.btnShowPreview).performClick();
        Dialog preview = ShadowDialog.getLatestDialog();
        assertEquals("$75.00 CAD", ((TextView) preview.findViewById(R.id.tvAmountsDue)).getText().toString());
        preview.findViewById(R.id.btnSubmit).performClick();
        AlertDialog printed = printConfirmation();
        IssuedViolationItem saved = SQLDataManager.getInstance().getIssuedViolations(true, true).get(0);
        assertTrue(saved.getInvoice().matches("DTN[0-9A-Z]{7}"));
        assertTrue(saved.getImage().length() > 0);
        // Cost 45, 75 after 14 days, 100 after 30 days.
        for (String part : new String[]{"QRS456", "Main Street Lot", "Expired Meter", saved.getInvoice(), "Amount due:",
                "$75.00 CAD", "If paid within 14 days:", "$45.00 CAD", "Pay within 30 days."}) {
            assertTrue(part, printer.text().contains(part));
        }
        // The printer's callback builds the dialog on the print thread, where its buttons answer.
        printed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(issue::isFinishing);
        assertEquals(10001, shadowOf(issue).getResultCode());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the signature's pixels
    public void zebraPrintsTheStoredTemplateFilledWithTheTicket() throws Exception {
        Received printer = bondPrinter("ZQ520");
        storeSignatureOnServer("0b6f3c1e-5a7d-4e21-9c3b-1f2a3b4c5d01");
        submit(openIssueScreen(logIn("officer1", "patrol123", R.string.printer_type_zebra), "Main Street Lot", "ZEB321"), "No Valid Permit");
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof SelectZeebraPrinterDialog && ShadowDialog.getLatestDialog().isShowing());
        RecyclerView printers = ShadowDialog.getLatestDialog().findViewById(R.id.recyclerView);
        printers.measure(0, 0);
        printers.layout(0, 0, 500, 500);
        printers.findViewHolderForAdapterPosition(0).itemView.performClick();
        printConfirmation();
        assertEquals("00:11:22:33:44:55", SettingsHelper.getZebraMacAddress(app));
        IssuedViolationItem saved = SQLDataManager.getInstance().getIssuedViolations(true, true).get(0);
        // The stored format holds the filled template with the signature, then the printer prints it.
        for (String part : new String[]{"^DFE:SPTICKET.ZPL^FS", "ZEB321", "120 Main Street", "No Valid Permit", saved.getInvoice(),
                "Fine: CAD $ 60.00", "After 14 days: $ 90.00", "After 30 days: $ 120.00"}) {
            assertTrue(part, printer.text().contains(part));
        }
        assertTrue(printer.text().matches("(?s).*\\^GFA,5360,5360,67,[^,:].*\\^XZ\\s*\\^XA\\^XFE:SPTICKET.ZPL\\^FS\\^XZ"));
    }

    @Test
    public void finalCheckFindsAValidationAndTheLotAsksToConfirmThePlate() {
        MainMenuActivity menu = logIn("officer1", "patrol123", R.string.printer_type_bixolon);
        LoginItem login = SecureParkApplication.getLoginItem();
        login.getGroup(10).getLot(101).setEnablePlateConfirm(true);
        SQLDataManager.getInstance().saveLoginItem(login);
        IssueViolationActivity issue = openIssueScreen(menu, "Main Street Lot", "XYZ789");
        submit(issue, "Expired Meter");
        AlertDialog validation = waitForDialog();
        assertEquals(app.getString(R.string.issue_violation_active_validation), shadowOf(validation).getMessage());
        click(validation, AlertDialog.BUTTON_NEGATIVE);
        issue.findViewById(R.id.violation_SubmitAndPrint).performClick();
        click(waitForDialog(), AlertDialog.BUTTON_POSITIVE);
        AlertDialog confirm = waitForDialog();
        EditText typed = (EditText) shadowOf(confirm).getView();
        typed.setText("XYZ788");
        click(confirm, AlertDialog.BUTTON_POSITIVE);
        assertTrue(confirm.isShowing());
        assertEquals(app.getString(R.string.plate_confirm_mismatch), typed.getError().toString());
        typed.setText("xyz-789");
        click(confirm, AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> SQLDataManager.getInstance().getIssuedViolationCount(true) == 1);
        List<DialogChoice> choices = SQLDataManager.getInstance().getIssuedViolations(true, true).get(0).getDialogChoices();
        assertEquals("No", choices.get(0).choice);
        assertEquals("Yes", choices.get(1).choice);
    }

    @Test
    public void screenOpenedWithoutALotAsksForThePlateConfirmationOfTheLotPicked() {
        logIn("officer1", "patrol123", R.string.printer_type_bixolon);
        LoginItem login = SecureParkApplication.getLoginItem();
        login.getGroup(10).getLot(101).setEnablePlateConfirm(true);
        SQLDataManager.getInstance().saveLoginItem(login);
        IssueViolationActivity issue = issueScreen("NEW777", 0).get();
        pick(issue, R.id.spn_lot, "Main Street Lot");
        pick(issue, R.id.spn_plateprovince, "Ontario");
        submit(issue, "Expired Meter");
        assertTrue(shadowOf(waitForDialog()).getView() instanceof EditText);
    }

    @Test
    public void locationSettingsOpenFromTheScreenAndItsGpsUpdatesEndWithIt() {
        logIn("officer1", "patrol123", R.string.printer_type_bixolon);
        int before = gpsUpdaters();
        ActivityController<IssueViolationActivity> screen = issueScreen("QRS456", 101);
        assertEquals(before + 1, gpsUpdaters());
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(false);
        screen.get().findViewById(R.id.btn_get_reverse_geo).performClick();
        click(waitForDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(screen.get()).getNextStartedActivity().getAction());
        screen.pause().stop().destroy();
        assertEquals(before, gpsUpdaters());
    }

    @Test
    public void refusedLocationIsNotAskedForAgainOnResume() {
        logIn("officer1", "patrol123", R.string.printer_type_bixolon);
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<IssueViolationActivity> screen = issueScreen("QRS456", 101);
        ShadowActivity.PermissionsRequest asked = shadowOf(screen.get()).getLastRequestedPermission();
        int[] refused = new int[asked.requestedPermissions.length];
        Arrays.fill(refused, PackageManager.PERMISSION_DENIED);
        // The permission screen returns the refusal, as on a device.
        shadowOf(screen.get()).receiveResult(shadowOf(screen.get()).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, refused));
        screen.pause().resume();
        assertSame(asked, shadowOf(screen.get()).getLastRequestedPermission());
    }

    @Test
    public void restrictedLotRefusesAPlateWithAValidation() {
        IssueViolationActivity issue = openIssueScreen(logIn("officer1", "patrol123", R.string.printer_type_bixolon), "North Campus Garage", "UNI808");
        submit(issue, "Fire Lane");
        AlertDialog refused = waitForDialog();
        assertEquals(app.getString(R.string.issue_violation_active_validation_restricted), shadowOf(refused).getMessage());
        click(refused, AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, SQLDataManager.getInstance().getIssuedViolationCount(true) + SQLDataManager.getInstance().getIssuedViolationCount(false));
    }

    @Test
    public void offlineFinalCheckUsesTheCacheAndAFailedSubmitSavesAndPrints() throws Exception {
        Received printer = bondPrinter("SPP-R310");
        IssueViolationActivity issue = openIssueScreen(logIn("officer1", "patrol123", R.string.printer_type_bixolon), "Main Street Lot", "ABC123");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.preference_offline_key), true).commit();
        submit(issue, "No Valid Permit");
        AlertDialog permit = waitForDialog();
        assertEquals(app.getString(R.string.issue_violation_active_monthly_parker), shadowOf(permit).getMessage());
        click(permit, AlertDialog.BUTTON_POSITIVE);
        AlertDialog failed = waitForDialog();
        assertEquals(app.getString(R.string.error_network_offline_mode_title), shadowOf(failed).getTitle());
        click(failed, AlertDialog.BUTTON_NEUTRAL);
        printConfirmation();
        IssuedViolationItem saved = SQLDataManager.getInstance().getIssuedViolations(false, true).get(0);
        assertEquals("ABC123", saved.getPlate());
        assertTrue(printer.text().contains(saved.getInvoice()));
        // The history and details screens show this epoch as the issue date.
        assertTrue(Math.abs(System.currentTimeMillis() - saved.getIssuedEpoch()) < 60_000);
    }

    @Test
    public void ticketBookOfficerIssuesTheNextTicketNumber() {
        MainMenuActivity menu = logIn("officer2", "patrol456", R.string.printer_type_bixolon);
        waitFor(() -> TicketBookSync.getNextAvailableTicket(1) != null);
        String ticket = TicketBookSync.getNextAvailableTicket(1).fullTicketNumber();
        submit(openIssueScreen(menu, "Main Street Lot", "TKT100"), "Expired Meter");
        waitFor(() -> SQLDataManager.getInstance().getIssuedViolationCount(true) == 1);
        assertEquals(ticket, SQLDataManager.getInstance().getIssuedViolations(true, true).get(0).getInvoice());
        assertNotEquals(ticket, TicketBookSync.getNextAvailableTicket(1).fullTicketNumber());
    }

    @Test
    public void zplFillTakesTheEarlyAmountOnlyWithAnOverdueIncrement() {
        logIn("officer1", "patrol123");
        ViolationTypeItem type = new ViolationTypeItem();
        type.setCost(50);
        PrintModel model = PrintModel.testModel(app);
        model.location = "Lot 5, Eastside";
        String template = "[[FINE]]/[[OVERDUETIER1]]/||/[[LOCATION1]]/[[ATORNEAR]]/[[OFFICERNUMBER]]";
        model.amountDue = type.getAmoutDue();
        model.earlyPaymentAmount = type.getEarlyPaymentAmount();
        assertEquals("CAD $ 50.00/ 50.00/$/Lot 5\\2c Eastside/Address1\\2c Address2\\2c Address3/B-101",
                ZPLGenerator.Companion.getPrintableText(template, model));
        type.setCostOverdue(80);
        type.setOverdueIncrement(14);
        model.amountDue = type.getAmoutDue();
        model.earlyPaymentAmount = type.getEarlyPaymentAmount();
        assertEquals("CAD $ 50.00/ 80.00", ZPLGenerator.Companion.getPrintableText("[[FINE]]/[[OVERDUETIER1]]", model));
        assertEquals(" 50.00", ZPLGenerator.Companion.getPrintableText("[[VIOLATIONAMOUNT]]", model));
    }

    @Test
    public void zebraTaskDiscoversBondedPrintersAndClosesAConnectionThatFails() throws Exception {
        MainMenuActivity menu = logIn("officer1", "patrol123");
        bondPrinter("ZQ520");
        boolean[] notFound = {false};
        PrintTaskZebra task = new PrintTaskZebra(new UIHelper(menu), new PrintTaskZebra.ZebraPrintServiceDelegate() {
            @Override public void print() { }
            @Override public void showNoZebraPrinterFound() { notFound[0] = true; }
            @Override public void showPrintCompleteDialog() { }
            @Override public BaseActivity getActivity() { return menu; }
            @Override public void printComplete() { }
        });
        task.initialize();
        // The count is read on the discovery thread, before the UI thread has added the printer.
        waitFor(() -> ShadowToast.showedToast(" Discovered 0 printers") || ShadowToast.showedToast(" Discovered 1 printers"));

        BluetoothSocket socket = app.getSystemService(BluetoothManager.class).getAdapter()
                .getRemoteDevice("00:11:22:33:44:55").createRfcommSocketToServiceRecord(UUID.randomUUID());
        shadowOf(socket).setOutputStream(new PipedOutputStream() {
            @Override public void write(byte[] b, int off, int len) throws IOException { throw new IOException("out of paper"); }
        });
        task.sendFile("00:11:22:33:44:55", "^XA^XZ");
        assertTrue(notFound[0]);
        assertFalse(socket.isConnected());
    }

    @Test
    public void ticketTextComesFromThePrintModelAlsoAfterALogout() {
        LoginItem login = new LoginItem();
        login.setId(7);
        login.setFirstName("Ann");
        login.setLastName("Lee");
        login.setInvoiceDateTimeFormat("MM/dd/yyyy hh:mm aa");
        SQLDataManager.getInstance().saveLoginItem(login);
        assertEquals("XXXXXXXXX BNF0672 Alberta Ann Lee", TicketPrinterUtil.getInstance()
                .getPrintableText("[[INVOICENO]] [[PLATENO]] [[PROVINCE]] [[NAME]]", PrintModel.testModel(app)));

        // A reprint once the officer has been logged out.
        SecureParkApplication.getInvoiceDateTimeFormat();
        SecureParkApplication.clearLoginItem();
        IssuedViolationItem violation = new IssuedViolationItem();
        violation.setPlate("LGT100");
        assertEquals("LGT100", PrintModel.loadModel(violation).licensePlate);
    }

    @Test
    public void previewWithoutAViolationTypeShowsTheRestOfTheViolation() {
        IssuedViolationItem item = new IssuedViolationItem();
        item.setPlate("QRS456");
        Dialog preview = new PreviewVoilationDialog(Robolectric.setupActivity(Activity.class), item, null, null);
        preview.show();
        assertEquals("QRS456", ((TextView) preview.findViewById(R.id.tvLicensePlateNo)).getText().toString());
        assertEquals(View.GONE, preview.findViewById(R.id.tvReasonDescription).getVisibility());
    }

    private static AdditionalPhotosFragment photos(Activity issue) {
        return (AdditionalPhotosFragment) issue.getFragmentManager().findFragmentById(R.id.issue_violation_additional_photos_fragment);
    }

    @Test
    public void additionalPhotosAreHeldOnceWhenTheScreenOrItsViewIsMadeAgain() throws Exception {
        logIn("officer1", "patrol123");
        File photo = new File(app.getCacheDir(), "scan.jpg");
        try (OutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // A photo handed over by the plate search stays one photo when the screen is turned.
        ActivityController<IssueViolationActivity> issue = Robolectric.buildActivity(IssueViolationActivity.class,
                new Intent().putExtra("search_key", "QRS456").putExtra("lot_id", 101).putExtra("group_id", 10)
                        .putExtra("extra_images", new ArrayList<>(List.of(photo)))).setup();
        assertEquals(1, photos(issue.get()).getBase64EncodedImages().length);
        issue.recreate();
        assertEquals(1, photos(issue.get()).getBase64EncodedImages().length);

        // Arguments without images keep the intent's; after the view is made again its delete button removes the photo.
        String image = Base64.getEncoder().encodeToString(Files.readAllBytes(photo.toPath()));
        Activity host = Robolectric.buildActivity(Activity.class, new Intent()
                .putExtra(AdditionalPhotosFragment.BASE_64_ENCODED_IMAGES_KEY, new String[]{image})).setup().get();
        AdditionalPhotosFragment fragment = new AdditionalPhotosFragment();
        fragment.setArguments(new Bundle());
        AdditionalPhotosFragment.AdditionalPhotosDelegate delete = fragment::deletePhoto;
        fragment.setDelegate(delete);
        host.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        assertEquals(1, fragment.getBase64EncodedImages().length);
        host.getFragmentManager().beginTransaction().detach(fragment).commitNow();
        host.getFragmentManager().beginTransaction().attach(fragment).commitNow();
        fragment.getView().findViewById(R.id.additional_photo_remove).performClick();
        assertEquals(0, fragment.getBase64EncodedImages().length);
    }

    /** A signature the officer saved earlier, kept by the backend. */
    private void storeSignatureOnServer(String userId) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap signature = Bitmap.createBitmap(200, 40, Bitmap.Config.ARGB_8888);
        signature.eraseColor(Color.BLACK);
        signature.compress(Bitmap.CompressFormat.PNG, 100, png);
        HttpURLConnection post = (HttpURLConnection) new URL(server.baseUrl() + "usersignature/add").openConnection();
        post.setDoOutput(true);
        post.setRequestProperty("ApiKey", "key-officer1-7c41d2");
        post.getOutputStream().write(("UserID=" + userId + "&SignatureImage="
                + URLEncoder.encode(Base64.getEncoder().encodeToString(png.toByteArray()), "UTF-8")).getBytes());
        assertEquals(201, post.getResponseCode());
    }

    /** Plays the camera: the photo is written where the media store's row says, then RESULT_OK. */
    private void takePhoto(IssueViolationActivity issue, int button, View shown) throws Exception {
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, filter);
        issue.findViewById(button).performClick();
        Intent capture = shadowOf(issue).getNextStartedActivityForResult().intent;
        File photo;
        try (Cursor row = app.getContentResolver().query((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT),
                new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            row.moveToFirst();
            photo = new File(row.getString(0));
        }
        photo.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(issue).receiveResult(capture, Activity.RESULT_OK, null);
        waitFor(() -> shown.getVisibility() == View.VISIBLE);
    }

    /** Answers the reverse geocoding lookup, as the platform's geocoder would. */
    @Implements(Geocoder.class)
    public static class GeocoderAnswer {
        @Implementation
        protected static boolean isPresent() { return true; }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            Address address = new Address(Locale.CANADA);
            address.setFeatureName("120");
            address.setThoroughfare("Main Street");
            address.setSubLocality("Downtown");
            return Collections.singletonList(address);
        }
    }
}
