/*
 * Shows licence plate reads that arrive as image files through an embedded FTP server, and lets
 * the user act on each one. onCreate adds an FTP user whose home is the scan folder, starts
 * FsService and listens for a local NEW_FILE broadcast. Each new image is renamed to carry the lot
 * and group ids, then either parsed from its file name into an FtpDataItem and sent on, or deleted
 * when scanning is paused. Because the date, time, plate and confidence live in the file names,
 * the list is rebuilt from disk on every onResume. Row actions check the plate against cached
 * enforcement items and either report a match or hand the row to tire chalking or the plate detail
 * screen. The UI callbacks, the receivers and the sender callbacks all share list, selectedItem,
 * isScanning and the static last GPS location.
 */
package com.sytatec.android.sierrasecureenforce.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonPrimitive;
import com.sytatec.android.sierrasecureenforce.ContextHolder;
import com.sytatec.android.sierrasecureenforce.FtpDataAdapter;
import com.sytatec.android.sierrasecureenforce.FtpDataDialog;
import com.sytatec.android.sierrasecureenforce.ListItemClickListener;
import com.sytatec.android.sierrasecureenforce.R;
import com.sytatec.android.sierrasecureenforce.SecureParkApplication;
import com.sytatec.android.sierrasecureenforce.data.SQLDataManager;
import com.sytatec.android.sierrasecureenforce.ftp.AutoConnect;
import com.sytatec.android.sierrasecureenforce.ftp.FsService;
import com.sytatec.android.sierrasecureenforce.ftp.FsSettings;
import com.sytatec.android.sierrasecureenforce.ftp.server.FtpUser;
import com.sytatec.android.sierrasecureenforce.ftp.utils.CommandLogger;
import com.sytatec.android.sierrasecureenforce.network.Reachability;
import com.sytatec.android.sierrasecureenforce.network.RetrofitClientInstance;
import com.sytatec.android.sierrasecureenforce.network.utils.LPRService;
import com.sytatec.android.sierrasecureenforce.types.ConditionMet;
import com.sytatec.android.sierrasecureenforce.types.FtpDataItem;
import com.sytatec.android.sierrasecureenforce.types.LoginItem;
import com.sytatec.android.sierrasecureenforce.types.LotItem;
import com.sytatec.android.sierrasecureenforce.types.PlateActivity;
import com.sytatec.android.sierrasecureenforce.types.PlateActivityType;
import com.sytatec.android.sierrasecureenforce.types.PowerEnforcementItem;
import com.sytatec.android.sierrasecureenforce.types.TireChalk;
import com.sytatec.android.sierrasecureenforce.utils.BaseActivitySettings;
import com.sytatec.android.sierrasecureenforce.utils.PlateSender;
import com.sytatec.android.sierrasecureenforce.utils.PlateSenderListener;
import com.sytatec.android.sierrasecureenforce.utils.TireChalkHelper;
import com.sytatec.android.sierrasecureenforce.utils.TireChalkSenderListener;
import com.sytatec.android.sierrasecureenforce.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.vrallev.android.cat.Cat;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ShowFtpDataActivity extends BaseActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener, PlateSenderListener, TireChalkSenderListener
{
    /**
     * Request code that onActivityResult checks for a storage tree picked by the user; results for
     * any other request take the other branches.
     */
    private static final int ACTION_OPEN_DOCUMENT_TREE = 42;


    FtpDataAdapter ftpDataAdapter;
    /**
     * Scan folder under external storage. getDataFromImages reads this path, while
     * deletePreviousScanImages builds the same folder path on its own, so the two must change
     * together.
     */
    String folderName = "Securepark_Mobile_LPR";
    String path = Environment.getExternalStorageDirectory().toString() + "/" + folderName;
    /**
     * Rows behind ftpDataAdapter. onResume and reloads clear it and refill it from disk, and new
     * uploads append to it. After changing it, call notifyDataSetChanged and setCountText so the
     * view and the count label match.
     */
    ArrayList<FtpDataItem> list;
    private View searchCount;
    /**
     * Row last acted on. tireChalk, plateValidation, the tire chalk callback and getExtraImgFiles
     * all read it, so it must be set before any of them runs.
     */
    FtpDataItem selectedItem;
    FtpDataDialog ftpDataDialog;
    /**
     * Read from the launching intent. When true, a row that does not meet condition 1 is chalked
     * instead of opening the detail screen straight away.
     */
    boolean isTireChalkEnabled = false;

    /**
     * Lot and group from the intent, 0 when absent. They are used for rows whose file name has no
     * lotid-/groupid- parts and are appended to the names of new uploads.
     */
    private int GroupId;
    private int LotId;
    /**
     * Static, so the last GPS fix is shared by every instance of this screen. It is null until the
     * first fix, and senders then use 0.0 coordinates.
     */
    protected static Location LPRLastLocation;
    private LocationListener locationListener;

    private Button btnPlay;
    private Button btnPause;
    private Button btnUpdateCache;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Images left from an earlier session are removed before the list and the server start, so
        // the first onResume shows only new reads.
        deletePreviousScanImages();

        final BaseActivitySettings settings = new BaseActivitySettings();
        settings.Title = getIntent().getStringExtra("lotName");
        settings.BackgroundDrawable = R.drawable.img_bg_banner_powerenforcement;
        settings.reloadIconDrawable = R.drawable.ic_reload;
        settings.UseListAdapter = true;
        settings.ShowSettingsButton = false;
        settings.ShowReloadOptions = false;
        settings.ShowMenuOptions = true;
        setLayout(0, settings);

        list = new ArrayList<>();

        isTireChalkEnabled = getIntent().getBooleanExtra("tire_chalk_enabled",false);
        LotId = getIntent().getIntExtra("lot_id", 0);
        GroupId = getIntent().getIntExtra("group_id", 0);
        
        // The adapter and its count header must exist before the receivers are registered, because
        // setCountText and the NEW_FILE handler both use them.
        setFtpDataAdapter();

        startLocationUpdater();

        btnPlay = findViewById(R.id.btn_mobile_lpr_play);
        btnPause = findViewById(R.id.btn_mobile_lpr_pause);

        // The FTP user's home is the scan folder under FsSettings' default chroot directory, the
        // same place getDataFromImages reads from.
        String defaultRoot = FsSettings.getDefaultChrootDir().getPath();
        String targetPath = defaultRoot +  "/" + folderName;
        String user = "lpr_user";
        String pass = "FTP_PASSWORD_PLACEHOLDER";

        // The user is added only when it is missing, so later launches reuse the stored account
        // with its existing password and home.
        FtpUser ftpUser = FsSettings.getUser(user);
        if(ftpUser == null) {
            FsSettings.addUser(new FtpUser(user, pass, targetPath));

        }

        // Start FTP service
        FsService.start();

        // Server start, stop and failure broadcasts go to mFsActionsReceiver; only a failed start
        // is acted on there.
        Cat.d("onResume: Registering the FTP server actions");
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.promode.proftp.FTPSERVER_STARTED");
        filter.addAction("com.promode.proftp.FTPSERVER_STOPPED");
        filter.addAction("com.promode.proftp.FTPSERVER_FAILEDTOSTART");
        registerReceiver(mFsActionsReceiver, filter);

        // Removing the local receiver before adding it keeps a single registration, so a file
        // broadcast is not handled twice.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(newFileBroadcastListener);
        LocalBroadcastManager.getInstance(this).registerReceiver(newFileBroadcastListener, new IntentFilter("NEW_FILE"));

        // Only one of the two buttons is on screen at a time. Clicking the visible one flips
        // isScanning, and the label is then refreshed to match the new state.
        setPlayPauseVisibility();
        btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isScanning = false;
                setPlayPauseVisibility();
                setCountText();
            }
        });

        btnPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isScanning = true;
                setPlayPauseVisibility();
                setCountText();
            }
        });
    }

    /**
     * Shows btnPlay while isScanning is true and btnPause while it is false, so the button on
     * screen is always the one whose click changes the state.
     */
    private void setPlayPauseVisibility() {
        btnPlay.setVisibility(isScanning ? View.VISIBLE : View.GONE);
        btnPause.setVisibility(isScanning ? View.GONE : View.VISIBLE);
    }

    /**
     * Chalks the selected plate through TireChalkHelper. In TireChalkSenderCallback, 200 or other
     * codes open the detail screen, and 201 means the chalk was recorded, so the row and its
     * images are removed.
     */
    private void tireChalk() {

        Utils.log("LPR FTP - Tire chalk",Utils.nowTicks(),"", null, null, String.format("Lot ID: %1$s - Plate: %2$s", Integer.toString(LotId),selectedItem.getPlateNumber()));

        TireChalk tireChalk = new TireChalk();
        tireChalk.setGuid(UUID.randomUUID().toString());
        // The device id is built from the manufacturer, model and firebaseInstanceId, unlike
        // checkLPRPlateConditions, which reads a stored device id from preferences.
        tireChalk.setDeviceId(Build.MANUFACTURER + "-" + Build.MODEL + "-" + firebaseInstanceId);
        tireChalk.setUserId(SecureParkApplication.getLoginItem().getGuid());
        tireChalk.setLotId(Integer.toString(LotId));
        tireChalk.setPlateNumber(selectedItem.getPlateNumber());
        tireChalk.setEventDate(Calendar.getInstance().getTime().getTime());
        // No images are attached to the chalk record; only the plate, lot, user, time and location
        // are sent.
        tireChalk.setCroppedImage("");
        tireChalk.setContextImage("");
        // Without a GPS fix, the chalk is sent with 0.0 coordinates and an accuracy of 0.
        if(LPRLastLocation==null){
            tireChalk.setLocLat("0.0");
            tireChalk.setLocLong("0.0");
            tireChalk.setAccuracy("0");
        }else {
            tireChalk.setLocLat(Double.toString(LPRLastLocation.getLatitude()));
            tireChalk.setLocLong(Double.toString(LPRLastLocation.getLongitude()));
            tireChalk.setAccuracy(Float.toString(LPRLastLocation.getAccuracy()));
        }

        TireChalkHelper helper = new TireChalkHelper(tireChalk, this, true);

        helper.sendTireChalk(false);
    }

    /**
     * Runs for rows that did not meet condition 1. With tire chalk on, the plate is chalked and
     * TireChalkSenderCallback decides what follows; otherwise the detail screen opens at once.
     * selectedItem must already be set.
     */
    void plateValidation()
    {
         /*If Immediate Tirechalk ON Do Tire chalk*/

        Utils.log("LPR - Plate returned/confirmed",Utils.nowTicks(), "", null, null, String.format("Lot ID: %1$s - Plate: %2$s", Integer.toString(LotId),selectedItem.getPlateNumber()));
    
        if(isTireChalkEnabled)
        {
            tireChalk();
        }
        else {
            showLicensePlateDetailActivity(selectedItem);
        }
    }

    /**
     * Deletes only .jpg files lying directly in the scan folder, _CTX companions included;
     * subfolders and other extensions stay. When the folder is missing, listFiles returns null and
     * nothing happens.
     */
    private void deletePreviousScanImages(){

        String path = Environment.getExternalStorageDirectory() + "/Securepark_Mobile_LPR";
        File dir = new File(path);
        File[] files = dir.listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                File file = files[i];
                if(file.exists()){
                    if(file.getAbsolutePath().endsWith(".jpg"))
                       file.delete();
                }
            }
        }
    }

    /**
     * Creates the folder if it is absent (one level only, as mkdir does), then walks it and its
     * subfolders and parses every file without sending anything to the server. addFileDataIntoList
     * itself skips or deletes names that do not parse.
     */
    private void getDataFromImages() {
        File dir = new File(path);
        if (!dir.exists())
            dir.mkdir();

        List<File> allFiles = getListFiles(dir);

        for(File f: allFiles) {
            addFileDataIntoList(f, false);
        }

    }

    /**
     * Width in minutes of the time bucket that addFileDataIntoList uses when it compares a read
     * with earlier rows from the same hour.
     */
    int kDurationToCheckPreviousPlates = 10;

    /**
     * Requests GPS updates every 2000 ms or every 10 m so LPRLastLocation stays current. Without
     * fine or coarse location permission it returns before requesting, so the location stays null
     * and senders use 0.0. The listener is still created first, so onDestroy has one to remove.
     */
    private void startLocationUpdater(){

        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                LPRLastLocation = location;
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {

            }

            @Override
            public void onProviderEnabled(String provider) {

            }

            @Override
            public void onProviderDisabled(String provider) {

            }
        };
        LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            return;
        }
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 10, locationListener);
    }

    /**
     * Looks up the first cached enforcement item for the plate, decides validity from its expiry,
     * and passes the result to sendPlateActivity, which builds and sends the record. No cache row,
     * a null expiry or an unparsable date each leave validPlate false.
     */
    public void checkLPRPlateConditions(FtpDataItem _item){

        SQLDataManager sqlDataManager = SQLDataManager.getInstance();

        ArrayList<PowerEnforcementItem> itemsFromCache = sqlDataManager.getCachedPowerEnforcementItemsByPlateNumberOnly(_item.getPlateNumber());

        boolean validPlate = false;

        Calendar secureNow = SecureParkApplication.getSecureNowCalendar();

        if (itemsFromCache.size() == 0) {
            validPlate=false;
        } else {if (itemsFromCache.get(0).getExpiryDate() != null) {
            Log.d("SCPTest", "date received from database " + itemsFromCache.get(0).getExpiryDate());
            Calendar expiryDate = SecureParkApplication.getSecureNowCalendar();
                    try {
                        expiryDate.setTime(SecureParkApplication.getDateTimeParser().parse(itemsFromCache.get(0).getExpiryDate()));


                        // Example: with now at 10:00, an expiry of 9:59 gives false here, while an
                        // expiry of 10:10 reaches the else branch and gives true.
                        if (expiryDate.before(secureNow)) {

                            validPlate = false;

                        } else {

                            long nowTime = secureNow.getTimeInMillis();
                            long expiryTime = expiryDate.getTimeInMillis();
                            // Inside this branch the expiry is not before now, so
                            // nowTime <= expiryTime holds and the last term (nowTime < expiryTime)
                            // or the 15-minute term makes the whole test true. Any unexpired expiry
                            // therefore counts as valid, whatever the hangtag.
                            if ((nowTime <= expiryTime) && ((nowTime + 15*60*1000 >= expiryTime) || (nowTime < expiryTime && !(itemsFromCache.get(0).getHangtag().equalsIgnoreCase(""))) || (nowTime < expiryTime))) {

                                validPlate = true;

                            } else {
                                validPlate = false;
                            }
                        }
                    } catch (ParseException e) {
                        SecureParkApplication.LogError(e);
                    }
                }
            }
        Context context = ContextHolder.getInstance().getContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final String deviceId = prefs.getString(context.getString(R.string.device_id), "");
        PlateActivity activity = new PlateActivity();
        activity.setPlateNumber(_item.getPlateNumber());
        activity.setEventDate(secureNow.getTime());
        // Integer.parseInt would throw on a non-numeric confidence; names that reach this point
        // have already passed hasNumericFields.
        activity.setLPRConfidenceLevel(Integer.parseInt(_item.getConfidenceLevel()));
        activity.setActivityType(PlateActivityType.PSML);
        activity.setLotId(Integer.toString(_item.getLocationId()));
        activity.setDeviceId(deviceId);
        activity.setUserId(SecureParkApplication.getLoginItem().getGuid());
        activity.setGuid(UUID.randomUUID().toString());
        for(File f : getImagesArrayForFtpDataItem(_item)){

            boolean isCtxImage = f.getAbsoluteFile().getAbsolutePath().contains("CTX");
            // An image that fails to encode is skipped, and the loop moves on to the next file.
            try {
                if (isCtxImage)
                    activity.setContextImage(Utils.imageToBase64(f.getAbsoluteFile().getAbsolutePath()));
                else
                    activity.setCroppedImage(Utils.imageToBase64(f.getAbsoluteFile().getAbsolutePath()));
            } catch (Exception e){
                continue;
            }
        }


        sendPlateActivity(_item, validPlate);
    }

    /**
     * Builds the PSML record for a read and sends it on a background thread. The confidence
     * threshold comes from preferences, default 80. At or above the threshold, a valid plate gives
     * C1 and an invalid one C2; below it, a valid plate gives C3 and an invalid one C4. Example:
     * confidence 85 with threshold 80 and a valid plate gives C1, and confidence 70 for the same
     * plate gives C3.
     */
    private void sendPlateActivity(FtpDataItem _item, boolean validPlate){

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        int kConfidenceLevel = preferences.getInt(getString(R.string.preference_confidence_key), 80);

        Calendar secureNow = SecureParkApplication.getSecureNowCalendar();
        PlateActivity activity = new PlateActivity();
        activity.setPlateNumber(_item.getPlateNumber());


        activity.setEventDate(secureNow.getTime());
        activity.setLPRConfidenceLevel(Integer.parseInt(_item.getConfidenceLevel()));
        activity.setActivityType(PlateActivityType.PSML);
        activity.setLotId(Integer.toString(_item.getLocationId()));
        // The device id comes from build fields plus firebaseInstanceId, not from the stored
        // preference.
        activity.setDeviceId(Build.MANUFACTURER + "-" + Build.MODEL + "-" + firebaseInstanceId);
        activity.setUserId(SecureParkApplication.getLoginItem().getGuid());
        activity.setGuid(UUID.randomUUID().toString());
        // A companion image, whose path contains CTX, becomes the context image; the main image
        // becomes the cropped image.
        for(File f : getImagesArrayForFtpDataItem(_item)){
            boolean isCtxImage = f.getAbsoluteFile().getAbsolutePath().contains("CTX");
            if (isCtxImage)
                activity.setContextImage(Utils.imageToBase64(f.getAbsoluteFile().getAbsolutePath()));
            else
                activity.setCroppedImage(Utils.imageToBase64(f.getAbsoluteFile().getAbsolutePath()));
        }

        if (activity.getLPRConfidenceLevel() >= kConfidenceLevel){
            if (validPlate)
            {
                //Correct Plate
                activity.setConditionMet(ConditionMet.C1);
            }
            else
            {
                activity.setConditionMet(ConditionMet.C2);
            }
        }
        else{
            if (validPlate)
            {
                activity.setConditionMet(ConditionMet.C3);

            }
            else
            {
                activity.setConditionMet(ConditionMet.C4);

            }
        }

        // Without a fix, both coordinates are sent as 0.0.
        if (LPRLastLocation != null) {
            activity.setLocLat(Objects.toString(Double.toString(LPRLastLocation.getLatitude()), "0.0"));
            activity.setLocLong(Objects.toString(Double.toString(LPRLastLocation.getLongitude()), "0.0"));
        }
        else{
            activity.setLocLat("0.0");
            activity.setLocLong("0.0");
        }
        activity.setPlateNumberCorrected(false);
        final PlateSender plateSender = new PlateSender(activity, this, true, false);

        // AsyncTask.execute runs the send on a shared background pool, so network work stays off
        // the UI thread. This activity is passed to PlateSender as its listener.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                plateSender.sendPlateActivity();
            }
        });

    }

    /**
     * Parses one image file name into an FtpDataItem, appends it to list and, when sendToServer is
     * true, runs checkLPRPlateConditions for it. Names with five or fewer parts and context images
     * are ignored, and names whose numbers do not parse are skipped. When the date and time do not
     * parse, the files are deleted. The count label is refreshed in every case except those early
     * returns.
     */
    private void addFileDataIntoList(File file, boolean sendToServer) {

        // Name parts: [1] date, [2] time, [3] plate, [4] confidence, optional [5] lotid-, [6] groupid-
        String fileName = file.getName();
        // The extension is stripped first, so the last part is the confidence, lot, group or CTX
        // marker without .jpg attached.
        fileName = getBaseName(fileName);
        String[] splittedString = fileName.split("_");
        // Context images (ending in CTX) are not listed on their own
        if (splittedString.length > 4 && !splittedString[splittedString.length-1].equalsIgnoreCase("CTX")) {

            // The numeric parts are checked up front, so the parseInt calls on this name further
            // down cannot throw.
            if (!hasNumericFields(splittedString)) {
                Log.d("SCP_Test", "Item found with invalid name format, skipping. Image path is " + file.getAbsolutePath());
                return;
            }

            String _plateNumber = splittedString[3];
            String date = splittedString[1];
            String time = splittedString[2];
            String _confidence = splittedString[4];

            // Drops one leading zero: 085 becomes 85 and 007 becomes 07, while a lone 0 stays as
            // it is.
            if (_confidence.startsWith("0") && _confidence.length() > 1) {
                _confidence = _confidence.substring(1);
            }

            // The time part is hours-minutes-seconds, so index 1 is the minute; 14-37-05 gives 37.
            String _time = time.split("-")[1];
            int min = Integer.parseInt(_time);

            // Example: minute 37 with a 10 minute width gives bucket 3, so _start is 30 and _end
            // is 40.
            int bucketNumber = min / kDurationToCheckPreviousPlates;

            int _start = bucketNumber * kDurationToCheckPreviousPlates;
            int _end = (bucketNumber + 1) * kDurationToCheckPreviousPlates;

            // inFormat reads back the display form made by convertDate, outFormat keeps the date
            // and hour as the key for rows in the same hour, and outFormat2 extracts the minute.
            SimpleDateFormat inFormat = new SimpleDateFormat("MM-dd-yyyy HH:mm a");
            SimpleDateFormat outFormat = new SimpleDateFormat("yyyy-MM-dd HH");
            SimpleDateFormat outFormat2 = new SimpleDateFormat("mm");

            Date temp = null;

            // convertDate turns a time part such as 14-37-05 into a display string ending in 14:37
            // PM, with the date in front. It returns null when the date and time do not fit
            // yyyy-MM-dd HH-mm-ss.
            String created = convertDate(splittedString[1] + " " + splittedString[2]);
            if(created == null){
                Log.d("SCP_Test", "Item found with invalid date format so deleting and returning from here Image path is " + file.getAbsolutePath());
                removeImagesUsingName(file.getAbsolutePath());
                return;
            }
            String d = null;
            try {
                d = outFormat.format(inFormat.parse(created));
                temp = outFormat.parse(d);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            if (list.size() > 0) {
                for (int i = list.size() - 1; i >= 0; i--) {
                    FtpDataItem item = list.get(i);

                    try {
                        String previousResultTime = outFormat.format(inFormat.parse(item.getCreated()));
                        temp = outFormat.parse(previousResultTime);

                        if (!previousResultTime.equalsIgnoreCase(d)) {
                            break;
                        }
                        if (item.getPlateNumber().equalsIgnoreCase(_plateNumber)) {

                            String previousItemTime = outFormat2.format(inFormat.parse(item.getCreated()));
                            int itemMin = Integer.parseInt(previousItemTime);

                            if (itemMin >= _start && itemMin <= _end) {
                                int itemConfidence = 0;
                                try {
                                    itemConfidence = Integer.parseInt(item.getConfidenceLevel());
                                } catch (Exception e) {
                                    itemConfidence = 0;
                                }
                                String itemPath = item.getImagePath();
                                if (itemConfidence < Integer.parseInt(_confidence)) {
                                    break;
                                }
                            }
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }

                FtpDataItem item = new FtpDataItem();
                item.setPlateNumber(splittedString[3]);

                // Names with lotid- and groupid- parts, seven parts or more, carry their own lot
                // and group; shorter names take this screen's values.
                if(splittedString.length > 6) {
                    item.setLocationId(Integer.parseInt(splittedString[5].replace("lotid-", "")));
                    item.setGroupId(Integer.parseInt(splittedString[6].replace("groupid-", "")));
                } else {
                    item.setLocationId(LotId);
                    item.setGroupId(GroupId);
                }

                item.setConfidenceLevel(_confidence);
                // created holds the display string that later comparisons parse with inFormat, and
                // createdEpoch holds the same moment in milliseconds.
                item.setCreated(convertDate(splittedString[1] + " " + splittedString[2]));

                item.setCreatedEpoch(convertToDate(splittedString[1] + " " + splittedString[2]).getTime());


                // Hangtag and expiry come from the first cached enforcement item for the plate, or
                // are empty when there is none. checkConditions later reads these stored copies
                // rather than the cache.
                ArrayList<PowerEnforcementItem> itemsFromCache  = SQLDataManager.getInstance().getCachedPowerEnforcementItemsByPlateNumberOnly(splittedString[3]);
                if (itemsFromCache.size() == 0) {
                    //For now, we are showing there is no Hangtag/Expiry Date available in such case
                    item.setHangtag("");
                    item.setExpiryDate("");
                } else {

                    item.setHangtag(itemsFromCache.get(0).getHangtag());

                    item.setExpiryDate(itemsFromCache.get(0).getExpiryDate());
                }

                item.setImagePath(file.getAbsolutePath());
                Log.d("SCP_Test", "Image path is "  + file.getAbsolutePath());
                list.add(item);

                if(sendToServer) {
                    checkLPRPlateConditions(item);
                }

                ftpDataAdapter.notifyDataSetChanged();
        }
        setCountText();
    }

    /**
     * Returns false when any part that addFileDataIntoList parses as an integer is missing or not
     * a number, so that method can skip the name instead of throwing. Example: a time part of
     * 14-37-05 passes, while 14 alone fails on the missing index 1.
     */
    private static boolean hasNumericFields(String[] parts) {
        try {
            Integer.parseInt(parts[2].split("-")[1]);
            Integer.parseInt(parts[4]);
            if (parts.length > 6) {
                Integer.parseInt(parts[5].replace("lotid-", ""));
                Integer.parseInt(parts[6].replace("groupid-", ""));
            }
            return true;
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            return false;
        }
    }

    /**
     * Runs when a row is tapped for a check. Validity comes from the item's own stored expiry and
     * hangtag and is combined with confidence into codes 1 to 4. Only code 1 sends the read and
     * removes the row and its files; codes 2 to 4 go to plateValidation and show a toast. An empty
     * or unparsable expiry, or any other exception, leaves the plate invalid, and an unparsable
     * confidence counts as 0.
     */
    public void checkConditions(FtpDataItem _item){
        boolean validPlate = false;

        try{

        Calendar secureNow = SecureParkApplication.getSecureNowCalendar();
        Calendar expiryDate = SecureParkApplication.getSecureNowCalendar();
        try {
            expiryDate.setTime(SecureParkApplication.getDateTimeParser().parse(_item.getExpiryDate()));


            if (expiryDate.before(secureNow)) {

                validPlate = false;

            } else {

                long nowTime = secureNow.getTimeInMillis();
                long expiryTime = expiryDate.getTimeInMillis();
                if ((nowTime <= expiryTime) && ((nowTime + 15 * 60 * 1000 >= expiryTime) || (nowTime < expiryTime && !(_item.getHangtag().equalsIgnoreCase(""))) || (nowTime < expiryTime))) {

                    validPlate = true;

                } else {
                    validPlate = false;
                }
            }
        } catch (ParseException e) {
            SecureParkApplication.LogError(e);
        }
        } catch (Exception ex){
            validPlate = false;
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        int kConfidenceLevel = preferences.getInt(getString(R.string.preference_confidence_key), 80);

        int confidenceLevel = 0;
        try{
        confidenceLevel = Integer.parseInt(_item.getConfidenceLevel());
        } catch(Exception ex){}

        // Code 1 is a match with enough confidence, 2 no match with enough confidence, 3 a match
        // below the threshold, and 4 no match below it. Example: threshold 80, confidence 79 and a
        // valid plate give 3.
        int plateConditionMet = 0;
        if (confidenceLevel >= kConfidenceLevel){
            if (validPlate)
            {
                //Correct Plate
                plateConditionMet = 1;
            }
            else
            {
                plateConditionMet = 2;
            }
        }
        else{
            if (validPlate)
            {
                plateConditionMet = 3;
            }
            else
            {
                plateConditionMet = 4;
            }
        }

        // selectedItem must be set before plateValidation, which reads it rather than taking a
        // parameter.
        this.selectedItem = _item;
        if(plateConditionMet==1){
            sendPlateActivity(_item, validPlate);
            deleteItemFromListAndFile(_item);
        }
        else{
            plateValidation();
            if(plateConditionMet==2)
                longToast("Plate not whitelisted");
            if (plateConditionMet==3)
                longToast("Plate whitelisted confidence low");
            if (plateConditionMet == 4)
                longToast("Plate not whitelisted");
        }
    }

    /**
     * Removes the image and its companion from disk, then the row itself, and finally refreshes
     * the list view and the count label.
     */
    public void deleteItemFromListAndFile(FtpDataItem itemToDelete){

        removeImagesUsingName(itemToDelete.getImagePath());
        list.remove(itemToDelete);
        ftpDataAdapter.notifyDataSetChanged();
        setCountText();
    }

    /**
     * Nothing is deleted unless the user confirms; the negative button only closes the dialog.
     */
    public void confirmDelete(FtpDataItem _item){
        new AlertDialog.Builder(this)
                .setTitle(R.string.delete_confirm_title)
                .setMessage(R.string.delete_confirm_plate)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        deleteItemFromListAndFile(_item);
                    }})
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        //cancelled
                    }})
                .create()
                .show();
    }

    /**
     * The lot row for LotId is passed to the adapter together with the two listeners. The count
     * header is inflated and filled only after the adapter is installed, because setCountText
     * needs searchCount.
     */
    private void setFtpDataAdapter() {
        LotItem _item = SQLDataManager.getInstance().getLot(LotId);
        // The lambda handles row actions. "edit" opens the dialog, "delete" asks for confirmation
        // and any other type runs checkConditions.
        ftpDataAdapter = new FtpDataAdapter(this, list, (pos, type) -> {
            selectedItem = list.get(pos);
            if (type.equalsIgnoreCase("edit")) {
                selectedItem = list.get(pos);
                ftpDataDialog = new FtpDataDialog(this, selectedItem);
                ftpDataDialog.show();
            }
            else if (type.equalsIgnoreCase("delete")) {
                selectedItem = list.get(pos);
                confirmDelete(selectedItem);
            } else {
                checkConditions(selectedItem);
            }
        }, new ListItemClickListener() {
            @Override
            public void onClick(int pos, String type) {
                selectedItem = list.get(pos);
                ftpDataDialog = new FtpDataDialog(ShowFtpDataActivity.this, selectedItem);
                ftpDataDialog.show();
            }
        }, _item);
        setListAdapter(ftpDataAdapter);
        searchCount = getLayoutInflater().inflate(R.layout.power_enforcement_search_count, null);
        addListHeaderView(searchCount);
        setCountText();
    }

    /**
     * While scanning, the label shows the server's local address and port plus the row count;
     * otherwise it shows a paused message plus the count. The address is - when FsService has
     * none. searchCount must already be inflated, which setFtpDataAdapter does.
     */
    void setCountText() {

        String mIpAddress = "-";
        InetAddress localInetAddress = FsService.getLocalInetAddress();
        if (localInetAddress != null)
            mIpAddress = localInetAddress.getHostAddress();
        if(isScanning)
            ((TextView) searchCount.findViewById(R.id.power_enforcement_search_count)).setText("LPR Server is running" +
                " at " + mIpAddress + " on port " + FsSettings.getPortNumber() + "\n" + list.size()+" Results");
        else
            ((TextView) searchCount.findViewById(R.id.power_enforcement_search_count)).setText("LPR Server is not collecting data. \n Press the orange button above to resume. \n " + list.size()+" Results");

        ((TextView) searchCount.findViewById(R.id.power_enforcement_search_count)).setPadding(0,20,0,0);
        ((TextView) searchCount.findViewById(R.id.power_enforcement_search_count)).setGravity(Gravity.CENTER);

    }

    /**
     * Recursively gathers every regular file under parentDir, depth first. A missing or unreadable
     * directory yields no entries rather than null.
     */
    private List<File> getListFiles(File parentDir) {
        ArrayList<File> inFiles = new ArrayList<>();
        File[] files = parentDir.listFiles();
        if (files == null) {
            return inFiles;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                inFiles.addAll(getListFiles(file));
            } else {
                inFiles.add(file);
            }
        }
        return inFiles;
    }

    /**
     * Strips only the last extension: ABC.def.jpg becomes ABC.def, and a name with no dot is
     * returned whole.
     */
    public static String getBaseName(String fileName) {
        int index = fileName.lastIndexOf('.');
        if (index == -1) {
            return fileName;
        } else {
            return fileName.substring(0, index);
        }
    }

    /**
     * Reformats a yyyy-MM-dd HH-mm-ss string into the MM-dd-yyyy HH:mm a display form and
     * upper-cases a lowercase am or pm marker. The hour stays on the 24 hour clock, so 14-37-05
     * yields 14:37 followed by a PM marker. Returns null on a parse failure, which
     * addFileDataIntoList treats as a bad name.
     */
    String convertDate(String _date) {
        String output = null;
        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
        SimpleDateFormat sdf2 = new SimpleDateFormat("MM-dd-yyyy HH:mm a");
        try {
            Date d = sdf1.parse(_date);
            output = sdf2.format(d);
            if (output.contains("am")) {
                output = output.replace("am", "AM");
            } else if (output.contains("pm")) {
                output = output.replace("pm", "PM");
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return output;
    }
    /**
     * Parses the same yyyy-MM-dd HH-mm-ss string into a Date and returns the current time if
     * parsing fails. In addFileDataIntoList, the earlier convertDate check has already rejected
     * strings that do not parse.
     */
    Date convertToDate(String _date) {
        Date output = new Date();
        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");

        try {
            output = sdf1.parse(_date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return output;
    }

    /**
     * A picked storage tree is kept only when its path ends with a colon and does not contain
     * primary. It is then stored in FsSettings, and read and write access to it is persisted.
     * Request 20001 with result 10001 comes back from the violation or plate detail screens and
     * closes this screen as well, passing 10001 on to its caller.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        Cat.d("onActivityResult called");
        if (requestCode == ACTION_OPEN_DOCUMENT_TREE && resultCode == RESULT_OK) {
            Uri treeUri = resultData.getData();
            final String treePath = treeUri.getPath();
            if (!":".equals(treePath.substring(treePath.length() - 1))) {
                return;
            }
            if (treePath.contains("primary")) {
                return;
            }
            FsSettings.setExternalStorageUri(treeUri.toString());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                getContentResolver().takePersistableUriPermission(
                        treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
        }else if(requestCode == 20001 && resultCode == 10001) {
            dismissFtpDialog();
            setResult(10001);
            finish();
        }
    }

    private void dismissFtpDialog() {
        if(this.ftpDataDialog != null){
            if(this.ftpDataDialog.isShowing())
                this.ftpDataDialog.dismiss();
        }
    }

    /**
     * Only the autoconnect_preference key is handled; a change there lets AutoConnect decide
     * whether to start the service. The listener is active between onResume and onPause.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        switch (key) {
            case "autoconnect_preference":
                AutoConnect.maybeStartService(SecureParkApplication.getAppContext());
                break;
        }
    }

    /**
     * Rebuilds list from the files on disk each time the screen returns, without resending any
     * reads, so renames and deletions made elsewhere show up.
     */
    @Override
    public void onResume() {
        super.onResume();
        list.clear();
        getDataFromImages();
        PreferenceManager.getDefaultSharedPreferences(SecureParkApplication.getAppContext()).registerOnSharedPreferenceChangeListener(this);
        ftpDataAdapter.notifyDataSetChanged();
        setCountText();
    }

    @Override
    public void onPause() {
        super.onPause();
        Cat.v("onPause: Unregistering the FTPServer actions");
        PreferenceManager.getDefaultSharedPreferences(SecureParkApplication.getAppContext()).unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Every FTP action broadcast clears this handler's pending callbacks.
     */
    private Handler mHandler = new Handler();
    /**
     * Starts false, so new uploads are deleted instead of listed until the user switches scanning
     * on.
     */
    private boolean isScanning = false;

    /**
     * Stops the server and drops both receivers and the GPS listener registered in onCreate.
     */
    @Override
    public void onDestroy() {

        FsService.stop();
        unregisterReceiver(mFsActionsReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(newFileBroadcastListener);
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
        super.onDestroy();
    }

    /**
     * Returns the plate to the caller with RESULT_OK under scanned_plate, then closes this screen.
     */
    public void editBtnClicked(String plateNo) {

        Intent intent = new Intent();
        intent.putExtra("scanned_plate", plateNo);
        setResult(RESULT_OK, intent);
        finish();

    }

    /**
     * Returns the suffix from the last dot, dot included, or an empty string when there is no dot
     * or the only dot is at index 0. The search covers the whole path, not just the file name.
     */
    public String getExtensionFromPath(String imagePath) {

        int dotPos = imagePath.lastIndexOf(".");
        if (dotPos > 0) {
            return imagePath.substring(dotPos);
        }

        return "";
    }

    /**
     * Counterpart of getExtensionFromPath: when dotPos is greater than 0, joining the two results
     * gives back the input path.
     */
    public String getPathWithoutExtensionFromPath(String imagePath) {

        int dotPos = imagePath.lastIndexOf(".");
        if (dotPos > 0) {
            return imagePath.substring(0, dotPos);
        }

        return imagePath;
    }

    /**
     * Rewrites the plate (part 3) and confidence (part 4) in the image's name, adds lot and group
     * parts when the name has none, and renames the file. It then does the same for the _CTX
     * companion if that exists. Returns the new main path, or the input unchanged when the file is
     * missing or its name has five or fewer parts.
     */
    public String updatePlateNumberAndConfidenceLevelForImage(String imagePath, String plateNumber, String confidenceLevel) {

        File f = new File(imagePath);
        if(f.exists()) {
            String fileName = f.getName();
            fileName = getBaseName(fileName);

            String[] splittedString = fileName.split("_");
            if (splittedString.length > 4) {


                splittedString[3] = plateNumber;
                splittedString[4] = confidenceLevel;

                String pathWithFilenameWithoutExtension = getPathWithoutExtensionFromPath(f.getAbsolutePath());
                String extension = getExtensionFromPath(f.getAbsolutePath());

                // The companion path is derived from the old name, before renaming, as the image's
                // base name plus _CTX.
                String CTXpath = pathWithFilenameWithoutExtension + "_CTX" + extension;

                String updatedFileName = TextUtils.join("_", splittedString);

                // A name that already holds lotid- keeps its parts; any other name gets this
                // screen's LotId and GroupId appended before the extension.
                int idx = updatedFileName.indexOf("lotid-");
                boolean isLotIdPresent = (idx != -1);
                if (isLotIdPresent)
                    updatedFileName = updatedFileName + extension;
                else
                    updatedFileName = updatedFileName + "_lotid-" + LotId + "_groupid-" + GroupId + extension;

                File newFile = new File(f.getParent(), updatedFileName);
                f.renameTo(newFile);

                File fCTX = new File(CTXpath);
                String fileNameForCTX = getBaseName(fCTX.getName());
                String[] splittedStringForCTX = fileNameForCTX.split("_");
                if (fCTX.exists() && splittedStringForCTX.length > 4) {

                    // The companion's own parts are reused, so its date, time and trailing markers
                    // stay while the plate and confidence are replaced.
                    splittedString = splittedStringForCTX;
                    splittedString[3] = plateNumber;
                    splittedString[4] = confidenceLevel;

                    fileNameForCTX = TextUtils.join("_", splittedString);

                    idx = fileNameForCTX.indexOf("lotid-");
                    isLotIdPresent = (idx != -1);
                    if (isLotIdPresent)
                        fileNameForCTX = fileNameForCTX + extension;
                    else
                        fileNameForCTX = fileNameForCTX + "_lotid-" + LotId + "_groupid-" + GroupId + extension;

                    File newFileCTX = new File(fCTX.getParent(), fileNameForCTX);
                    fCTX.renameTo(newFileCTX);
                }

                imagePath = newFile.getAbsolutePath();
            }
        }

        return imagePath;
    }

    /**
     * Inserts this screen's lot and group parts before the extension and renames the file. For a
     * companion image the _CTX marker is moved to the end, so addFileDataIntoList still skips it
     * and lookups that add _CTX to the main name still match. Example with LotId 7 and GroupId 3:
     * scan_x_CTX.jpg becomes scan_x_lotid-7_groupid-3_CTX.jpg. A missing file is not renamed, and
     * its absolute path is returned.
     */
    public String appendLocationAndGroupIdInFileName(String imagePath){

        File f = new File(imagePath);
        String newImagePath = f.getAbsolutePath();

        String pathWithoutExtension = getPathWithoutExtensionFromPath(imagePath);
        String extension = getExtensionFromPath(imagePath);
        if (f.exists()) {
            newImagePath = pathWithoutExtension + "_lotid-" + LotId + "_groupid-" + GroupId + extension;
            boolean isCT = (newImagePath.indexOf("_CTX") != -1);
            if(isCT)
                newImagePath = pathWithoutExtension.replace("_CTX", "") + "_lotid-" + LotId + "_groupid-" + GroupId + "_CTX" + extension;

            f.renameTo(new File(newImagePath));
        }

        return newImagePath;
    }

    /**
     * Deletes the image and the companion named by inserting _CTX before its extension; either
     * file may already be absent.
     */
    private void removeImagesUsingName(String ImagePath) {
        File file = new File(ImagePath);
        if(file.exists())
            file.delete();
        String image = getPathWithoutExtensionFromPath(ImagePath);
        String extension = getExtensionFromPath(ImagePath);
        String CTXpath= image + "_CTX" + extension;
        Log.d("Testing", "CTX FIle name is: " + CTXpath);
        File fileCTX = new File(CTXpath);
        if(fileCTX.exists())
            fileCTX.delete();
    }

    /**
     * Does the same deletion for selectedItem and then reloads list from disk; nothing happens
     * when no row is selected. The image path must contain a dot, because the substring calls use
     * its index.
     */
    private void removeImages() {
        if (selectedItem != null) {
            File file = new File(selectedItem.getImagePath());
            if (file.exists())
                file.delete();
            String image = selectedItem.getImagePath().substring(0, selectedItem.getImagePath().lastIndexOf("."));
            String extension = selectedItem.getImagePath().substring(selectedItem.getImagePath().lastIndexOf("."));
            String CTXpath= image + "_CTX" + extension;
            File fileCTX = new File(CTXpath);
            if (fileCTX.exists())
                fileCTX.delete();
            list.clear();
            getDataFromImages();
        }
    }

    /**
     * Opens the violation screen for the plate with this screen's lot and group and the selected
     * row's images; its result comes back through request 20001.
     */
    public void issueViolationClicked(String plateNo) {

        Intent intent = new Intent(this, IssueViolationActivity.class);
        intent.putExtra("search_key", plateNo);
        intent.putExtra("lot_id", LotId);
        intent.putExtra("group_id", GroupId);
        ArrayList<File> files = getExtraImgFiles();
        intent.putExtra("extra_images", files);
        startActivityForResult(intent, 20001);
    }

    /**
     * A reload rebuilds the list from disk the same way onResume does, and reloaded reads are not
     * resent.
     */
    @Override
    protected void onReloadButtonClick() {
        super.onReloadButtonClick();
        list.clear();
        getDataFromImages();
    }

    /**
     * Opens the plate search screen for the row's plate with the permit, payment and history
     * sections enabled. It passes the row's lot and group, falling back to this screen's values
     * when they are null, and the row's image files. Result 10001 on request 20001 closes this
     * screen in onActivityResult.
     */
    public void showLicensePlateDetailActivity(FtpDataItem _item) {

        LoginItem user = SecureParkApplication.getLoginItem();

        Intent intent = new Intent(this, LicensePlateSearchActivity.class);
        intent.putExtra(LicensePlateSearchActivity.PERMIT_PARKING_KEY, true);
        intent.putExtra(LicensePlateSearchActivity.MANUAL_PAYMENT_KEY, true);
        intent.putExtra(LicensePlateSearchActivity.VIOLATION_HISTORY_KEY, true);
        intent.putExtra(LicensePlateSearchActivity.PLATE_NUMBER_KEY, _item.getPlateNumber());
        intent.putExtra(LicensePlateSearchActivity.VENDOR_ID_KEY, user.getVendorId());

        if(_item.getLocationId() != null)
            intent.putExtra("lot_id", _item.getLocationId());
        else
            intent.putExtra("lot_id", LotId);

        if(_item.getGroupId() != null)
            intent.putExtra("group_id", _item.getGroupId());
        else
            intent.putExtra("group_id", GroupId);

        intent.putExtra("source", "lpr_page");
        ArrayList<File> files = getImagesArrayForFtpDataItem(_item);
        intent.putExtra("extra_images", files);
        startActivityForResult(intent, 20001);
    }

    /**
     * Collects the selected row's image and, when it exists, its _CTX companion. The main image is
     * listed even if its file is gone, and the list is empty when nothing is selected.
     */
    private ArrayList<File> getExtraImgFiles() {

        ArrayList<File> arrayList = new ArrayList<>();

        if (selectedItem != null) {
            File file = new File(selectedItem.getImagePath());
            String image_ctx_path = getPathWithoutExtensionFromPath(selectedItem.getImagePath());
            String extension = getExtensionFromPath(selectedItem.getImagePath());
            String CTXpath= image_ctx_path + "_CTX" + extension;
            File fileCTX = new File(CTXpath);
            arrayList.add(file);
            if (fileCTX.exists()) {
                arrayList.add(fileCTX);
            }
        }
        return arrayList;
    }

    /**
     * Same collection as getExtraImgFiles, but for a given item instead of selectedItem.
     */
    private ArrayList<File> getImagesArrayForFtpDataItem(FtpDataItem item) {

        ArrayList<File> arrayList = new ArrayList<>();

        if (item != null) {
            File file = new File(item.getImagePath());
            String image_ctx_path = getPathWithoutExtensionFromPath(item.getImagePath());
            String extension = getExtensionFromPath(item.getImagePath());
            String CTXpath= image_ctx_path + "_CTX" + extension;
            File fileCTX = new File(CTXpath);
            arrayList.add(file);
            if (fileCTX.exists()) {
                arrayList.add(fileCTX);
            }
        }
        return arrayList;
    }

    /**
     * Sends a PSCR record for a plate the user corrected. On a background thread it loads the
     * latest stored activity for the old plate and checks the new plate against the cache with the
     * same expiry rule as checkLPRPlateConditions. It then reuses that record with the new plate
     * and confidence fixed at 100, so only C1 or C2 can result.
     */
    public void sendCorrectedPlateActivity(FtpDataItem item, String oldPlate, String newPlate){

        final String _oldPlate = oldPlate;
        final String _newPlate = newPlate;
        final FtpDataItem _item = item;

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {

                PlateActivity p = new PlateActivity();

                p = SQLDataManager.getInstance().loadLatestPlateActivityByPlate(_oldPlate);

                boolean validPlate = false;

                ArrayList<PowerEnforcementItem> itemsFromCache = SQLDataManager.getInstance().getCachedPowerEnforcementItemsByPlateNumberOnly(_newPlate);
                if (itemsFromCache.size() == 0) {
                    Log.d("SCPTest", " No date received from database for plate number " + _newPlate);
                    validPlate = false;
                } else {
                    if (itemsFromCache.get(0).getExpiryDate() != null) {
                        Log.d("Corrected Plate LPR", "date received from database " + itemsFromCache.get(0).getExpiryDate());
                        try {
                            Calendar secureNow = SecureParkApplication.getSecureNowCalendar();
                            Calendar expiryDate = SecureParkApplication.getSecureNowCalendar();
                            try {
                                expiryDate.setTime(SecureParkApplication.getDateTimeParser().parse(itemsFromCache.get(0).getExpiryDate()));


                                if (expiryDate.before(secureNow)) {

                                    validPlate = false;

                                } else {

                                    long nowTime = secureNow.getTimeInMillis();
                                    long expiryTime = expiryDate.getTimeInMillis();
                                    // The expiry and hangtag come from the first cache row of the
                                    // new plate. Any unexpired expiry gives true.
                                    if ((nowTime <= expiryTime) && ((nowTime + 15 * 60 * 1000 >= expiryTime) || (nowTime < expiryTime && !(itemsFromCache.get(0).getHangtag().equalsIgnoreCase(""))) || (nowTime < expiryTime))) {

                                        validPlate = true;

                                    } else {
                                        validPlate = false;
                                    }
                                }
                            } catch (ParseException e) {
                                SecureParkApplication.LogError(e);
                            }
                        } catch (Exception ex) {
                            validPlate = false;
                        }

                    }
                }

                // The old record's GUID becomes the linked GUID and a fresh GUID is set, so the
                // correction points back to the read it replaces.
                p.setLinkedGUID(p.getGuid());
                p.setGuid(UUID.randomUUID().toString());
                p.setPlateNumber(_newPlate);
                p.setLPRConfidenceLevel(100);
                p.setActivityType(PlateActivityType.PSCR);
                p.setEventDate(SecureParkApplication.getSecureNowDate());
                if(validPlate)
                    p.setConditionMet(ConditionMet.C1);
                else
                    p.setConditionMet(ConditionMet.C2);
                p.setPlateNumberCorrected(true);

                PlateSender sender = new PlateSender(p, ShowFtpDataActivity.this, true, false);
                sender.sendPlateActivity();
            }
        });
    }

    /**
     * Only offline replays are passed on to the base class; callbacks for live sends from this
     * screen end here.
     */
    @Override
    public void PlateSenderCallback(boolean isPlateActivityCallFromOffline) {
        if(isPlateActivityCallFromOffline)
            super.PlateSenderCallback(true);
    }

    /**
     * As with PlateSenderCallback, only network errors from offline replays reach the base class.
     */
    @Override
    public void PlateSenderNetworkError(boolean isPlateActivityCallFromOffline) {
        if(isPlateActivityCallFromOffline)
            super.PlateSenderNetworkError(true);
    }

    @Override
    public void TireChalkSenderCallback(int responseCode, String plate, boolean isTirechalkAllowanceAdd) {
        if(responseCode == 200) {
            showLicensePlateDetailActivity(selectedItem);
        }
        else if(responseCode == 201){
            // Successful Chalk
            Toast.makeText(this, R.string.lpr_tirechalk_success, Toast.LENGTH_SHORT).show();
            // selectedItem must still be the chalked row when this callback arrives, or the wrong
            // row is removed.
            deleteItemFromListAndFile(selectedItem);
        }
        else {
            showLicensePlateDetailActivity(selectedItem);
        }

    }

    /**
     * Only an exact IOException, not a subclass, while the device has no internet switches the app
     * to offline mode; any other error is ignored here.
     */
    @Override
    public void TireChalkSenderNetworkError(Throwable t) {
        if(t.getClass() == IOException.class && !Reachability.isInternetConnected()) {
            Reachability.enableOfflineModeOnFailure();
        }
    }

    @Override
    public void TireChalkSenderCallbackFromOffline(int responseCode, String plate, boolean isTirechalkAllowanceAdd) {
        super.TireChalkSenderCallbackFromOffline(responseCode, plate, isTirechalkAllowanceAdd);
    }

    private void startScanning() {
    }

    private void stopScanning() {
    }

    /**
     * Any non-null action clears pending mHandler work. A failed start is written to the command
     * log, and start or stop broadcasts need nothing further.
     */
    BroadcastReceiver mFsActionsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Cat.v("action received: " + intent.getAction());

            if (intent.getAction() == null) {
                return;
            }

            mHandler.removeCallbacksAndMessages(null);

            switch (intent.getAction()) {
                case "com.promode.proftp.FTPSERVER_FAILEDTOSTART":
                    new CommandLogger().writeTextToLog(getString(R.string.running_summary_failed));
                    break;
                default:
                    break;
            }

        }
    };

    /**
     * Handles each uploaded file. Its name first gets this screen's lot and group, so later
     * parsing and deletion use the renamed path. While scanning, the file is parsed and sent;
     * while paused, it and its companion are deleted. The path extra must be present.
     */
    private BroadcastReceiver newFileBroadcastListener = new
            BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.getAction().equalsIgnoreCase("NEW_FILE")) {

                        Bundle bundle = intent.getExtras();
                        String fileName = (String) bundle.get("path");

                        // To append lotid and groupid in the image that is received.
                        String appendedImageName = appendLocationAndGroupIdInFileName(fileName);

                        Log.i("FTP MOBILE", isScanning ? "Scanner Active" : "Scanner Paused");

                        if(isScanning) {

                            File file = new File(appendedImageName);
                            addFileDataIntoList(file, true);
                        }
                        else{
                            Log.d("FTP::::", "Remove image from path: " + appendedImageName);
                            removeImagesUsingName(appendedImageName);
                        }
                    }
                }
            };

}
