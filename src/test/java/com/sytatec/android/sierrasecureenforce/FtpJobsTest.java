package com.sytatec.android.sierrasecureenforce;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.sytatec.android.sierrasecureenforce.activity.MainMenuActivity;
import com.sytatec.android.sierrasecureenforce.activity.PowerEnforcementActivity;
import com.sytatec.android.sierrasecureenforce.activity.ShowFtpDataActivity;
import com.sytatec.android.sierrasecureenforce.data.SQLDataManager;
import com.sytatec.android.sierrasecureenforce.ftp.FsService;
import com.sytatec.android.sierrasecureenforce.ftp.FsSettings;
import com.sytatec.android.sierrasecureenforce.types.FtpDataItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J10 plate reads from an LPR camera over FTP, with the rules they rest on. */
public class FtpJobsTest extends AppTestBase {
    private ServiceController<FsService> ftpService;
    private ActivityController<ShowFtpDataActivity> screen;
    private PowerEnforcementActivity lot;
    private Intent opened;
    private File folder;
    private int port, sentBefore;

    @Before
    public void newProcessHasNoFtpUsers() {
        FsSettings.getUsers().clear();
    }

    /** Closes the screen, whose receivers would outlive the test, and stops the server. */
    @After
    public void closeFtpScreen() {
        if (screen != null) screen.pause().stop().destroy();
        if (ftpService != null) ftpService.destroy();
    }

    /** On the camera's Wi-Fi, opens lot 101 from the main menu and presses scan. */
    private ShowFtpDataActivity openFtpScreen() throws IOException {
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("portNum", port).commit();
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("SPMR");
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);

        sentBefore = server.plateActivities().size();
        MainMenuActivity menu = logIn("officer1", "patrol123");
        type(menu, R.id.etSearchLocation, "main");
        shadowOf(Looper.getMainLooper()).idle();
        ((ListView) menu.findViewById(R.id.body_list)).performItemClick(null, 0, 0);
        lot = next(menu, PowerEnforcementActivity.class);
        waitFor(() -> !SQLDataManager.getInstance().getCachedPowerEnforcementItemsByPlateNumberOnly("ABC123").isEmpty());
        lot.findViewById(R.id.btnLaunchScanner).performClick();
        opened = shadowOf(lot).getNextStartedActivity();
        screen = Robolectric.buildActivity(ShowFtpDataActivity.class, opened).setup();
        folder = new File(Environment.getExternalStorageDirectory(), "Securepark_Mobile_LPR");
        return screen.get();
    }

    /** The system's part: runs the FTP service the screen started. */
    private void startFtpService() {
        ftpService = Robolectric.buildService(FsService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    private static byte[] jpeg() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** The camera's part: one image stored by FTP; the session ends after the server has announced the file. */
    private void upload(String name) throws IOException {
        URLConnection connection = new URL("ftp://lpr_user:FTP_PASSWORD_PLACEHOLDER@127.0.0.1:" + port + "/" + name + ";type=i").openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(jpeg());
        }
    }

    /** An image the camera uploaded while this screen was away. */
    private void storeEarlier(String name) throws IOException {
        try (FileOutputStream out = new FileOutputStream(new File(folder, name))) {
            out.write(jpeg());
        }
    }

    private static View row(ShowFtpDataActivity ftp, int index) {
        ListView list = ftp.findViewById(R.id.body_list);
        return list.getAdapter().getView(list.getHeaderViewsCount() + index, null, list);
    }

    private static List<String> rows(ShowFtpDataActivity ftp) {
        ListView list = ftp.findViewById(R.id.body_list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount() - list.getHeaderViewsCount(); i++) {
            rows.add(((TextView) row(ftp, i).findViewById(R.id.ftp_row_plate)).getText().toString());
        }
        return rows;
    }

    /** The plate activities the stand-in backend received during this test. */
    private List<JsonObject> sent() {
        List<JsonObject> all = server.plateActivities();
        return all.subList(sentBefore, all.size());
    }

    private JsonObject sent(String plate, int activityType) {
        for (JsonObject activity : sent()) {
            if (activity.get("PlateNumber").getAsString().equals(plate) && activity.get("ActivityType").getAsInt() == activityType)
                return activity;
        }
        return null;
    }

    @Test
    public void twoReadsUploadedByTheCameraAreListedAndSent() throws Exception {
        ShowFtpDataActivity ftp = openFtpScreen();
        startFtpService();
        upload("CAM1_2024-05-06_14-30-00_TOW999_095.jpg");
        waitFor(() -> folder.list().length == 0);
        ftp.findViewById(R.id.btn_mobile_lpr_pause).performClick();

        upload("CAM1_2024-05-06_14-37-05_ABC123_090_CTX.jpg");
        upload("CAM1_2024-05-06_14-37-05_ABC123_090.jpg");
        upload("CAM1_2024-05-06_14-39-10_ZZZ999_085.jpg");
        waitFor(() -> sent().size() == 2);
        assertEquals(List.of("ABC123", "ZZZ999"), rows(ftp));
        assertTrue(((TextView) ftp.findViewById(R.id.power_enforcement_search_count)).getText().toString().endsWith(" on port " + port + "\n2 Results"));
        JsonObject permitted = sent("ABC123", 32), unknown = sent("ZZZ999", 32);
        assertEquals("1 101 90", permitted.get("ConditionMet").getAsString() + " " + permitted.get("LotID").getAsString()
                + " " + permitted.get("LPRConfidenceLevel").getAsString());
        assertFalse(permitted.get("ContextImage").getAsString().isEmpty());
        assertFalse(unknown.get("CroppedImage").getAsString().isEmpty());
        assertEquals("2", unknown.get("ConditionMet").getAsString());

        screen.pause().resume();
        assertEquals(Set.of("ABC123", "ZZZ999"), new HashSet<>(rows(ftp)));
        assertEquals(2, sent().size());
    }

    @Test
    public void closedScreenDropsItsGpsListener() throws Exception {
        openFtpScreen();
        LocationManager gps = app.getSystemService(LocationManager.class);
        int shown = shadowOf(gps).getLocationRequests(LocationManager.GPS_PROVIDER).size();
        screen.pause().stop().destroy();
        screen = null;
        assertEquals(shown - 1, shadowOf(gps).getLocationRequests(LocationManager.GPS_PROVIDER).size());
    }

    @Test
    public void aCorrectedPlateIsSentLinkedToItsReadAndCheckedAgainstItsOwnPermit() throws Exception {
        ShowFtpDataActivity ftp = openFtpScreen();
        startFtpService();
        ftp.findViewById(R.id.btn_mobile_lpr_pause).performClick();
        upload("CAM1_2024-05-06_14-37-05_ABD12A_070.jpg");
        waitFor(() -> SQLDataManager.getInstance().loadLatestPlateActivityByPlate("ABD12A").getPlateActivityRecordId() > 0);
        assertEquals("4", sent("ABD12A", 32).get("ConditionMet").getAsString());

        row(ftp, 0).findViewById(R.id.ftp_row_edit).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.ftp_dialog_plate)).setText("ABD-124");
        dialog.findViewById(R.id.ftp_dialog_confirm).performClick();
        waitFor(() -> sent().size() == 3);
        JsonObject corrected = sent("ABD124", 39), confirmed = sent("ABD124", 32);
        assertEquals(sent("ABD12A", 32).get("Id").getAsString() + " 1 true", corrected.get("PlateActivityRecordId").getAsString() + " "
                + corrected.get("ConditionMet").getAsString() + " " + corrected.get("PlateNumberCorrected").getAsString());
        assertEquals("1 100", confirmed.get("ConditionMet").getAsString() + " " + confirmed.get("LPRConfidenceLevel").getAsString());
        assertEquals(List.of(), rows(ftp));
        assertEquals(0, folder.list().length);
        assertNull(shadowOf(ftp).getNextStartedActivity());
    }

    @Test
    public void namesOfReadsStoredEarlierAreParsedWhenTheListIsBuiltAgain() throws Exception {
        ShowFtpDataActivity ftp = openFtpScreen();
        storeEarlier("CAM1_2024-05-06_14-37-05_ABC123_087_lotid-102_groupid-10.jpg");
        storeEarlier("CAM2_2024-05-06_09-05-00_XYZ789_090.jpg");
        storeEarlier("CAM2_2024-05-06_09-05-00_XYZ789_090_CTX.jpg");
        storeEarlier("CAM1_2024-05-06_14-3x-05_BAD1_090.jpg");
        storeEarlier("CAM1_2024-0x-06_14-37-05_BAD2_090.jpg");
        screen.pause().resume();

        ListView list = ftp.findViewById(R.id.body_list);
        Set<String> reads = new HashSet<>();
        for (int i = 0; i < rows(ftp).size(); i++) {
            FtpDataItem read = (FtpDataItem) list.getAdapter().getItem(list.getHeaderViewsCount() + i);
            reads.add(read.getPlateNumber() + " " + read.getLocationId() + " " + read.getGroupId() + " "
                    + ((TextView) row(ftp, i).findViewById(R.id.ftp_row_read)).getText() + " " + read.getHangtag());
        }
        assertEquals(Set.of("ABC123 102 10 Confidence 87%, 05-06-2024 14:37 PM HT-1001",
                "XYZ789 101 10 Confidence 90%, 05-06-2024 09:05 AM "), reads);
        assertEquals(Set.of("CAM1_2024-05-06_14-37-05_ABC123_087_lotid-102_groupid-10.jpg", "CAM2_2024-05-06_09-05-00_XYZ789_090.jpg",
                "CAM2_2024-05-06_09-05-00_XYZ789_090_CTX.jpg", "CAM1_2024-05-06_14-3x-05_BAD1_090.jpg"), Set.of(folder.list()));
        assertEquals(List.of(), sent());
    }

    @Test
    public void rowAndDialogActions() throws Exception {
        ShowFtpDataActivity ftp = openFtpScreen();
        storeEarlier("CAM1_2024-05-06_14-37-05_ZZZ999_090_CTX.jpg");
        storeEarlier("CAM1_2024-05-06_14-37-05_ZZZ999_090.jpg");
        storeEarlier("CAM1_2024-05-06_14-38-05_DEL111_090.jpg");
        storeEarlier("CAM1_2024-05-06_14-39-05_QQQ222_090.jpg");
        screen.pause().resume();

        row(ftp, rows(ftp).indexOf("DEL111")).findViewById(R.id.ftp_row_delete).performClick();
        click(waitForDialog(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(rows(ftp).contains("DEL111") || new File(folder, "CAM1_2024-05-06_14-38-05_DEL111_090.jpg").exists());

        row(ftp, rows(ftp).indexOf("ZZZ999")).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        for (int button : new int[]{R.id.ftp_dialog_details, R.id.ftp_dialog_issue_violation}) {
            dialog.findViewById(button).performClick();
            Intent next = shadowOf(ftp).getNextStartedActivity();
            assertEquals("ZZZ999 101 2", next.getStringExtra(next.hasExtra("search_key") ? "search_key" : "PlateNumber") + " "
                    + next.getIntExtra("lot_id", 0) + " " + ((List<?>) next.getSerializableExtra("extra_images")).size());
        }
        dialog.findViewById(R.id.ftp_dialog_confirm).performClick();
        waitFor(() -> !rows(ftp).contains("ZZZ999"));
        assertTrue(ShadowToast.showedToast("Plate not whitelisted") && ShadowToast.showedToast(app.getString(R.string.lpr_tirechalk_success)));
        assertEquals(1, server.chalkRequests().stream().filter(c -> c.get("PlateNumber").getAsString().equals("ZZZ999")).count());
        assertNull(shadowOf(ftp).getNextStartedActivity());

        row(ftp, rows(ftp).indexOf("QQQ222")).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ftp_dialog_search).performClick();
        assertTrue(ftp.isFinishing());
        shadowOf(lot).receiveResult(opened, shadowOf(ftp).getResultCode(), shadowOf(ftp).getResultIntent());
        assertEquals("QQQ222", ((TextView) lot.findViewById(R.id.power_filter_plate)).getText().toString());
    }
}
