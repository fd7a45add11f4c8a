package com.sytatec.android.sierrasecureenforce;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.sytatec.android.sierrasecureenforce.activity.MainMenuActivity;
import com.sytatec.android.sierrasecureenforce.activity.PowerEnforcementActivity;
import com.sytatec.android.sierrasecureenforce.activity.ShowFtpDataActivity;
import com.sytatec.android.sierrasecureenforce.data.SQLDataManager;
import com.sytatec.android.sierrasecureenforce.ftp.FsService;
import com.sytatec.android.sierrasecureenforce.ftp.FsSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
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
import java.util.Set;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** J10 plate reads from an LPR camera over FTP, with the rules they rest on. */
public class FtpJobsTest extends AppTestBase {
    private ServiceController<FsService> ftpService;
    private ActivityController<ShowFtpDataActivity> screen;
    private int port;

    @Before
    public void newProcessHasNoFtpUsers() {
        FsSettings.getUsers().clear();
    }

    @After
    public void stopFtpServer() {
        if (ftpService != null) ftpService.destroy();
    }

    /** On the camera's Wi-Fi, opens lot 101 from the main menu, presses scan and presses the collect button. */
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

        MainMenuActivity menu = logIn("officer1", "patrol123");
        type(menu, R.id.etSearchLocation, "main");
        shadowOf(Looper.getMainLooper()).idle();
        ((ListView) menu.findViewById(R.id.body_list)).performItemClick(null, 0, 0);
        PowerEnforcementActivity lot = next(menu, PowerEnforcementActivity.class);
        waitFor(() -> !SQLDataManager.getInstance().getCachedPowerEnforcementItemsByPlateNumberOnly("ABC123").isEmpty());
        lot.findViewById(R.id.btnLaunchScanner).performClick();
        Intent opened = shadowOf(lot).getNextStartedActivity();
        screen = Robolectric.buildActivity(ShowFtpDataActivity.class, opened).setup();
        ShowFtpDataActivity ftp = screen.get();
        ftp.findViewById(R.id.btn_mobile_lpr_pause).performClick();
        return ftp;
    }

    private static byte[] jpeg() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** The camera's part: one image stored by FTP. */
    private void upload(String name) throws IOException {
        URLConnection connection = new URL("ftp://lpr_user:FTP_PASSWORD_PLACEHOLDER@127.0.0.1:" + port + "/" + name + ";type=i").openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(jpeg());
        }
    }

    private static List<String> rows(ShowFtpDataActivity ftp) {
        ListView list = ftp.findViewById(R.id.body_list);
        List<String> rows = new ArrayList<>();
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            TextView plate = list.getAdapter().getView(i, null, list).findViewById(R.id.ftp_row_plate);
            rows.add(plate.getText().toString());
        }
        return rows;
    }

    @Test
    public void twoReadsUploadedByTheCameraAreListedAndSent() throws Exception {
        ShowFtpDataActivity ftp = openFtpScreen();
        ftpService = Robolectric.buildService(FsService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);

        upload("CAM1_2024-05-06_14-37-05_ABC123_090_CTX.jpg");
        upload("CAM1_2024-05-06_14-37-05_ABC123_090.jpg");
        upload("CAM1_2024-05-06_14-39-10_ZZZ999_085.jpg");
        waitFor(() -> server.plateActivities().size() == 2);
        assertEquals(List.of("ABC123", "ZZZ999"), rows(ftp));

        JsonObject permitted = server.plateActivities().get(0), unknown = server.plateActivities().get(1);
        assertEquals("ABC123 32 1 101 90", permitted.get("PlateNumber").getAsString() + " " + permitted.get("ActivityType").getAsString() + " "
                + permitted.get("ConditionMet").getAsString() + " " + permitted.get("LotID").getAsString() + " " + permitted.get("LPRConfidenceLevel").getAsString());
        assertFalse(permitted.get("ContextImage").getAsString().isEmpty());
        assertFalse(unknown.get("CroppedImage").getAsString().isEmpty());
        assertEquals("ZZZ999 2", unknown.get("PlateNumber").getAsString() + " " + unknown.get("ConditionMet").getAsString());

        screen.pause().resume();
        assertEquals(Set.of("ABC123", "ZZZ999"), new HashSet<>(rows(ftp)));
    }
}
