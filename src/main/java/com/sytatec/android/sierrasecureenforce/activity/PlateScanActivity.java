/*
 * Runs a plate enforcement screen that hands scanning to an external ANPR scanner app and acts on
 * the plates it reports. Plates come in two ways. onActivityResult receives a plate that is not on
 * the whitelist, shows it for editing, and Confirm classifies it. A FileObserver on the
 * Securepark_HH_LPR folder picks up anpr_<plate>.jpg files and sends a plate activity right away.
 * Each path looks up the plate's cached permit, checks its expiry against the secure clock,
 * compares confidence with the threshold preference (default 80) and picks condition 1–4. Delete,
 * tire chalk, license generation and the detail page all return through launchPT to start the next
 * scan.
 */
package com.sytatec.android.sierrasecureenforce.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.FileObserver;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sytatec.android.sierrasecureenforce.ContextHolder;
import com.sytatec.android.sierrasecureenforce.R;
import com.sytatec.android.sierrasecureenforce.SecureParkApplication;
import com.sytatec.android.sierrasecureenforce.data.SQLDataManager;
import com.sytatec.android.sierrasecureenforce.fileobservation.LPRFileObservation;
import com.sytatec.android.sierrasecureenforce.network.Reachability;
import com.sytatec.android.sierrasecureenforce.network.RetrofitClientInstance;
import com.sytatec.android.sierrasecureenforce.network.utils.LPRRESTHandler;
import com.sytatec.android.sierrasecureenforce.network.utils.LPRService;
import com.sytatec.android.sierrasecureenforce.types.ConditionMet;
import com.sytatec.android.sierrasecureenforce.types.LoginItem;
import com.sytatec.android.sierrasecureenforce.types.LotItem;
import com.sytatec.android.sierrasecureenforce.types.PlateActivity;
import com.sytatec.android.sierrasecureenforce.types.PlateActivityType;
import com.sytatec.android.sierrasecureenforce.types.PowerEnforcementItem;
import com.sytatec.android.sierrasecureenforce.types.TireChalk;
import com.sytatec.android.sierrasecureenforce.utils.BaseActivitySettings;
import com.sytatec.android.sierrasecureenforce.utils.CSVReader;
import com.sytatec.android.sierrasecureenforce.utils.LocationUpdateListener;
import com.sytatec.android.sierrasecureenforce.utils.PlateSender;
import com.sytatec.android.sierrasecureenforce.utils.PlateSenderListener;
import com.sytatec.android.sierrasecureenforce.utils.TireChalkHelper;
import com.sytatec.android.sierrasecureenforce.utils.TireChalkSenderListener;
import com.sytatec.android.sierrasecureenforce.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PlateScanActivity extends LoggedActivity implements View.OnClickListener, PlateSenderListener, TireChalkSenderListener {
    /**
     * Last GPS fix from this screen's listener. It is static, so it outlives one activity
     * instance. It is null until a fix or a provider callback arrives. It is read only when a
     * plate activity record has no latitude.
     */
    protected static Location PlateScanLastLocation;
    public LocationUpdateListener plateScanLocationListener;
    /**
     * Created once and reused on every startLocationUpdater call, so onPause can remove the same
     * object that was registered.
     */
    private LocationListener locationListener;
    ImageView plateImg;
    ImageView faceImage;
    private int LotId;
    private int GroupId;
    /**
     * Plate being acted on. It is set from the scanner result or from the edited text in
     * checkConditions, and is used by plateValidation, logging and ignorePlate.
     */
    String mCurrentPlate;
    Intent parkTellIntent = null;
    private int previousImageHash = 0;
    private String previousImageBase64 = "";
    /**
     * Last plate handled by the file observer. It drops repeated CLOSE_WRITE events for the same
     * plate and names the image files to delete when the next plate arrives or the screen is
     * destroyed. It starts as "".
     */
    private String previousPlate = "";
    /**
     * Static, so only one watcher exists at a time. It is stopped in both finish and onDestroy.
     */
    public static FileObserver observer;
    private EditText tvSearchedPlateNumber;
    private LinearLayout layoutData;
    private LinearLayout layoutScanResults;
    private TextView mPermitHashtagTv;
    private TextView mConfidenceLvlTv;
    private TextView mExpiresTv;
    /**
     * Image files for the plate returned through onActivityResult. They go to the detail page and
     * are deleted on condition 1, on delete and on ignore.
     */
    ArrayList<File> capturedImgs = new ArrayList<>();
    /**
     * Image files for the plate last sent by checkLPRPlateConditions or
     * resendIncorrectPlateActivity. Each of those calls replaces the list. confirmDelete removes
     * them.
     */
    ArrayList<File> capturedActivityImgs = new ArrayList<>();
    /**
     * Folder shared with the scanner: external storage root plus Securepark_HH_LPR. launchPT
     * passes it to the scanner as the save path, and the observer watches the same folder.
     */
    String path = Environment.getExternalStorageDirectory().toString() + "/Securepark_HH_LPR";
    /**
     * Confidence as a percent string, stored by setConfidenceLvl. checkConditions parses it and
     * treats null or non-numeric text as 0.
     */
    String confidenceLvl;
    LPRFileObservation lprFileObservation;
    /**
     * Plate exactly as the scanner returned it. Confirm compares it with the edited text to detect
     * a correction.
     */
    String mBeforePlateEdit;
    boolean isTireChalkEnabled = false;

    //Error handling Exception case Variables
    private static final int PT_INVALID_INVOCATION = 99;
    /**
     * Values of the scanner result's "message" extra that onActivityResult dispatches on. Any
     * other value finishes the activity, including 0 when no data came back.
     */
    private static final int PT_LICENSE_MISSING_OR_INVALID = 100;
    private static final int PT_ANPR_NOTONWHITELIST = 101;
    /**
     * Request code for the scanner launch. onActivityResult does not test for it, so scanner
     * results fall through to the message handling.
     */
    private static int REQUESTCODE = 55;

    //Added for getting licensekey from server
    public String licenseKey;
    /**
     * Request code for the storage permission request made in isExternalStorageWritable. No branch
     * in onRequestPermissionsResult matches it, so the superclass handles it.
     */
    private static final int REQUEST_FILE = 1;
    /**
     * Sent as the "invocationcode" extra. onActivityResult treats message 99 as this code being
     * refused.
     */
    private static final String INVOCATION_USER = "INVOCATION_CODE_PLACEHOLDER";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature has to run before any content view is set, so it comes before
        // setLayout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        BaseActivitySettings setting = new BaseActivitySettings();
        setting.Title = getString(R.string.power_enforcement);
        setting.BackgroundDrawable = R.drawable.img_bg_banner_powerenforcement;
        setting.UseListAdapter = false;
        setting.ShowMenuOptions = false;
        setting.ShowReloadOptions = false;
        setLayout(R.layout.activity_plate_scan, setting);

        // Missing extras give lot 0, group 0 and tire chalk off.
        LotId = getIntent().getIntExtra("lot_id", 0);
        GroupId = getIntent().getIntExtra("group_id",0);
        isTireChalkEnabled = getIntent().getBooleanExtra("tire_chalk_enabled",false);

        tvSearchedPlateNumber = findViewById(R.id.tvScannedPlateNumber);
        layoutData = findViewById(R.id.layoutData);
        faceImage = findViewById(R.id.face_image);
        layoutScanResults = findViewById(R.id.layoutScanResults);
        mPermitHashtagTv = findViewById(R.id.permitHashtagTv);
        mConfidenceLvlTv = findViewById(R.id.confidenceLvlTv);
        mExpiresTv = findViewById(R.id.expiresTv);
        plateImg = findViewById(R.id.plateImg);

        layoutData.setVisibility(View.GONE);
        findViewById(R.id.btnConfirm).setOnClickListener(this);
        findViewById(R.id.btnDelete).setOnClickListener(this);

        // May be null. launchPT adds the license extra only when it is non-null.
        licenseKey = SecureParkApplication.getLoginItem().getTalvarenKey();

        startLocationUpdater();

        deletePreviousScanImages();

        // Any change to the plate text refreshes the permit fields and resets the displayed
        // confidence. This includes setText calls from code, not only typing.
        tvSearchedPlateNumber.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Lookups start at six trimmed characters. For example, "ABC12" (five) shows "-"
                // in both fields without querying, while "ABC123" queries the cache and shows the
                // first match.
                if (s.toString().trim().length() >= 6) {
                    ArrayList<PowerEnforcementItem> cachedPowerEnforcementItem = SQLDataManager.getInstance().getCachedPowerEnforcementItemsByPlateNumberOnly(s.toString().trim());
                    if (cachedPowerEnforcementItem.size() != 0) {
                        mPermitHashtagTv.setText(cachedPowerEnforcementItem.get(0).getHangtag());
                        mExpiresTv.setText(cachedPowerEnforcementItem.get(0).getExpiryDate());
                    } else {
                        mPermitHashtagTv.setText("-");
                        mExpiresTv.setText("-");
                    }
                } else {
                    mPermitHashtagTv.setText("-");
                    mExpiresTv.setText("-");
                }
                // An edited plate counts as fully confident: "100" turns green whenever the
                // threshold preference is 100 or less.
                setConfidenceLvl("100");
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            public void afterTextChanged(Editable s) {
            }
        });

        //Observe anpr_*.jpg cropped plates saved to the external storage of the device
        observer = new FileObserver(Environment.getExternalStorageDirectory()+"/Securepark_HH_LPR",FileObserver.CLOSE_WRITE) {

            @Override
            public void onEvent(int event, String file) {
                // Only CLOSE_WRITE is watched, so a file is reported after the writer closes it.
                // FileObserver delivers events on its own background thread, so
                // checkLPRPlateConditions runs off the UI thread.
                if (event == FileObserver.CLOSE_WRITE) {

                    Log.d("FileObserver", "File Close_Write:" + path + "/" + file);
                    // Only cropped plate files match, because "anprContext_" does not contain
                    // "anpr_". The plate comes from the file name: "anpr_ABC123.jpg" gives
                    // "ABC123".
                    if (file.contains("anpr_")) {
                        //Get plate
                        String plate = file.replace(".jpg","");
                        plate = plate.replace("anpr_","");

                        //Check if anpr_*.jpg cropped image is still present in storage and is a new plate
                        if (new File(Environment.getExternalStorageDirectory() + "/Securepark_HH_LPR/"+file).exists() && !previousPlate.equals(plate)) {
                            removePlateFromDevice(previousPlate);
                            previousPlate = plate;
                            checkLPRPlateConditions(plate);
                        }
                    }
                }

            }
        };
        observer.startWatching();

        launchPT();

    }

    @Override
    public void onDestroy() {
        // Deletes the images of the last plate seen by the observer before the watcher stops.
        removePlateFromDevice(previousPlate);
        observer.stopWatching();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btnConfirm:
                //Send corrected plate list item if the plate number is corrected
                if (!mBeforePlateEdit.equals(tvSearchedPlateNumber.getText().toString().trim())) {
                    sendCorrectedPlateActivity(mBeforePlateEdit, Utils.getPlateSafeString(tvSearchedPlateNumber.getText().toString()));
                }
                // Runs on the edited text, so a corrected plate is classified by its own permit
                // and by the confidence of 100 that the text watcher set.
                checkConditions();
                break;
            case R.id.btnDelete:
                confirmDelete();
                break;
        }
    }

    //Check plate conditions in order to send right type.
    public void checkConditions(){
        // Classifies the on-screen plate without sending a plate activity. Condition 1 only
        // deletes the captured images. Conditions 2–4 go on to tire chalk or the detail page.
        int conditionMet = 0;
        // Empty text keeps the previous mCurrentPlate; any non-empty text replaces it.
        if (tvSearchedPlateNumber.getText().toString().trim().length() > 0 && mCurrentPlate != tvSearchedPlateNumber.getText().toString().trim()) {
            mCurrentPlate = tvSearchedPlateNumber.getText().toString().trim();
        }
        // Only the first cached permit for the plate is considered.
        ArrayList<PowerEnforcementItem> cachedPowerEnforcementItem = SQLDataManager.getInstance().getCachedPowerEnforcementItemsByPlateNumberOnly(tvSearchedPlateNumber.getText().toString().trim());
        boolean hashtagMet = false;
        if (cachedPowerEnforcementItem.size() != 0) {
            if (cachedPowerEnforcementItem.get(0).getExpiryDate() != null) {

                Log.d("SCPTest", "date received from database " + cachedPowerEnforcementItem.get(0).getExpiryDate());
                try {
                    Calendar now = SecureParkApplication.getSecureNowCalendar();
                    Calendar expiry = SecureParkApplication.getSecureNowCalendar();
                    // expiry is first set from the stored epoch and then replaced by the parsed
                    // expiry string. A string that fails to parse leaves the permit unmet through
                    // the ParseException branch.
                    expiry.setTimeInMillis(cachedPowerEnforcementItem.get(0).getExpiryDateEpoch());
                    try {
                        expiry.setTime(SecureParkApplication.getDateTimeParser().parse(cachedPowerEnforcementItem.get(0).getExpiryDate()));
                        if (expiry.before(now)){
                            hashtagMet = false;
                        }
                        long nowTime = now.getTimeInMillis();
                        long expiryTime = expiry.getTimeInMillis();
                        // Taken together, this test is true exactly when now is at or before
                        // expiry. For example, with expiry 10:00, now 09:50 or 10:00 counts as met
                        // and now 10:01 does not.
                        if(nowTime <= expiryTime && ((nowTime + 15 * 60 * 1000 >= expiryTime) || (nowTime < expiryTime && !cachedPowerEnforcementItem.get(0).getHangtag().equalsIgnoreCase("")) || nowTime < expiryTime)){
                            hashtagMet = true;
                        }
                    } catch (ParseException pe) {
                        SecureParkApplication.LogError(pe);
                        hashtagMet = false;
                    }
                }catch (Exception e){
                    hashtagMet = false;
                }

            } else hashtagMet = false;
        } else {
            Log.d("SCPTest", " No date received from database for plate number " + tvSearchedPlateNumber.getText().toString().trim());
            hashtagMet = false;
        }

        SharedPreferences userPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Threshold from the default shared preferences, 80 if never set.
        int confidenceThreshold = userPreferences.getInt(getString(R.string.preference_confidence_key), 80);
        int licensePlateConfidenceLvl;
        try {
            licensePlateConfidenceLvl = Integer.parseInt(confidenceLvl);
        } catch (Exception e) {
            licensePlateConfidenceLvl = 0;
        }

        // Condition table: confidence at or above threshold with a valid permit is 1, at or above
        // without one is 2, below with one is 3, and below without is 4. Example: threshold 80,
        // confidence 72, valid permit gives 3.
        if (licensePlateConfidenceLvl >= confidenceThreshold) { // Confidence level is within confidence threshold configured in settings activity

            if (hashtagMet) { // Confidence level and hashtag's time window met
                conditionMet = 1;

            } else { // Confidence level met but one or more errors with hashtag
                conditionMet = 2;
            }
        } else { // Confidence level did not meet the threshold
            if (hashtagMet) {
                conditionMet = 3;
            } else {
                conditionMet = 4;
            }
        }

        // Condition 1 only deletes capturedImgs. It neither opens the detail page nor relaunches
        // the scanner.
        switch (conditionMet) {
            case 1: //Delete the captured anpr_*.jpg and anprContext_*.jpg images.
                removeImagesFromStorage();
                break;
            case 2:
            case 3:
            case 4:
                plateValidation();
                break;
        }
    }

    //Check LPR detailed version plate conditions and send the plate activity with the matching condition.
    public void checkLPRPlateConditions(String plate) {
        // Called from the file observer for each new plate. It starts from the record CSVReader
        // returns for the plate, attaches the saved images, classifies the plate like
        // checkConditions, and sends the record with PlateSender. Unlike checkConditions, every
        // condition is sent, C1 included.
        Utils.log("LPR - Plate Scanned: ", Utils.nowTicks(), "", null, null, String.format("Plate: %1$s", plate));
        ArrayList<PowerEnforcementItem> cachedPowerEnforcementItem = SQLDataManager.getInstance().getCachedPowerEnforcementItemsByPlateNumberOnly(plate);

        PlateActivity newPlh = CSVReader.getPlateActivityFromVehicleListCSV(plate);
        // A fresh GUID per scan keeps repeated sightings of a plate as separate records.
        newPlh.setGuid(UUID.randomUUID().toString());
        String path = Environment.getExternalStorageDirectory() + "/Securepark_HH_LPR";
        File anpr_file = new File(path+"/anpr_"+plate+".jpg");
        File contextImg_file = new File(path + "/anprContext_"+plate+".jpg");

        // The images are first set from the paths and set again from the files when they exist.
        // capturedActivityImgs collects only the files that exist, for confirmDelete to remove.
        newPlh.setCroppedImage(Utils.imageToBase64(path+"/anpr_"+plate+".jpg"));
        newPlh.setContextImage(Utils.imageToBase64(path + "/anprContext_"+plate+".jpg"));
        // Replaced rather than appended, so it only ever holds the latest plate's files.
        capturedActivityImgs = new ArrayList<>();
        if (anpr_file.exists()) {
            capturedActivityImgs.add(anpr_file);

            newPlh.setCroppedImage(Utils.imageToBase64(anpr_file.getPath()));
            Utils.log("LPR - Plate Image Cropped filename: ", Utils.nowTicks(), "", null, null, String.format("filename: %1$s",anpr_file.getPath()));
        }
        if (contextImg_file.exists()) {
            capturedActivityImgs.add(contextImg_file);

            newPlh.setContextImage(Utils.imageToBase64(contextImg_file.getPath()));
            Utils.log("LPR - Plate Image Context filename: ", Utils.nowTicks(), "", null, null, String.format("filename: %1$s",contextImg_file.getPath()));
        }

        boolean hashtagMet = false;
        if (cachedPowerEnforcementItem.size() != 0) {
            if (cachedPowerEnforcementItem.get(0).getExpiryDate() != null) {

                Log.d("SCPTest", "date received from database " + cachedPowerEnforcementItem.get(0).getExpiryDate());
                try {
                    Calendar now = SecureParkApplication.getSecureNowCalendar();
                    Calendar expiry = SecureParkApplication.getSecureNowCalendar();
                    // Unlike checkConditions, expiry comes only from parsing the expiry string.
                    try {
                        expiry.setTime(SecureParkApplication.getDateTimeParser().parse(cachedPowerEnforcementItem.get(0).getExpiryDate()));


                        if (expiry.before(now)){
                            hashtagMet = false;
                        }
                        long nowTime = now.getTimeInMillis();
                        long expiryTime = expiry.getTimeInMillis();
                        if(nowTime <= expiryTime && ((nowTime + 15 * 60 * 1000 >= expiryTime) || (nowTime < expiryTime && !cachedPowerEnforcementItem.get(0).getHangtag().equalsIgnoreCase("")) || nowTime < expiryTime)){
                            hashtagMet = true;
                        }
                    } catch (ParseException pe) {
                        SecureParkApplication.LogError(pe);
                        hashtagMet = false;
                    }
                }catch (Exception e){
                    hashtagMet = false;
                }

            } else hashtagMet = false;
        } else {
            Log.d("SCPTest", " No date received from database for plate number " + plate);
            hashtagMet = false;
        }

        SharedPreferences userPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        int confidenceThreshold = userPreferences.getInt(getString(R.string.preference_confidence_key), 80);
        // Confidence comes from the CSV record, not from the on-screen value.
        int licensePlateConfidenceLvl = newPlh.getLPRConfidenceLevel();


        newPlh.setUserId(SecureParkApplication.getLoginItem().getGuid());
        newPlh.setLotId(Integer.toString(LotId));
        newPlh.setActivityType(PlateActivityType.PSHL);
        Context context = ContextHolder.getInstance().getContext();
        String deviceId = PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.device_id), "");
        newPlh.setDeviceId(deviceId);
        newPlh.setLinkedGUID("");
        newPlh.setPlateActivityRecordId(0);
        // Same four-way table as checkConditions, mapped to ConditionMet.C1–C4.
        if (licensePlateConfidenceLvl >= confidenceThreshold) {
            if (hashtagMet) {
                newPlh.setConditionMet(ConditionMet.C1);
            } else {
                newPlh.setConditionMet(ConditionMet.C2);
            }
        } else {
            if (hashtagMet) {
                newPlh.setConditionMet(ConditionMet.C3);
            } else {
                newPlh.setConditionMet(ConditionMet.C4);
            }
        }
        newPlh.setPlateNumberCorrected(false);
        // Falls back to this screen's last GPS fix only when the record carries no latitude.
        if(newPlh.getLocLat().isEmpty()){
            newPlh.setLocLat(Double.toString(PlateScanLastLocation.getLatitude()));
            newPlh.setLocLong(Double.toString(PlateScanLastLocation.getLongitude()));
        }
        // This activity is passed as the listener, so the result comes back through
        // PlateSenderCallback or PlateSenderNetworkError.
        PlateSender plateActivitySender = new PlateSender(newPlh, this, true, false);

        plateActivitySender.sendPlateActivity();
    }

    public PlateActivity resendIncorrectPlateActivity(String previousPlate){

        // Rebuilds the originally scanned plate's record when none was stored, so a correction has
        // a record to link to. No condition is set here. The record is saved, then sent, and the
        // latest stored record for the plate is read back.
        PlateActivity newPlh = CSVReader.getPlateActivityFromVehicleListCSV(previousPlate);
        newPlh.setGuid(UUID.randomUUID().toString());
        String path = Environment.getExternalStorageDirectory() + "/Securepark_HH_LPR";
        File anpr_file = new File(path+"/anpr_"+previousPlate+".jpg");
        File contextImg_file = new File(path + "/anprContext_"+previousPlate+".jpg");

        newPlh.setCroppedImage(Utils.imageToBase64(path+"/anpr_"+previousPlate+".jpg"));
        newPlh.setContextImage(Utils.imageToBase64(path + "/anprContext_"+previousPlate+".jpg"));
        // Resets the file list to this plate's images, replacing those from the last observed
        // scan.
        capturedActivityImgs = new ArrayList<>();
        if (anpr_file.exists()) {
            capturedActivityImgs.add(anpr_file);
            newPlh.setCroppedImage(Utils.imageToBase64(anpr_file.getPath()));
        }
        if (contextImg_file.exists()) {
            capturedActivityImgs.add(contextImg_file);
            newPlh.setContextImage(Utils.imageToBase64(contextImg_file.getPath()));
        }

        newPlh.setUserId(SecureParkApplication.getLoginItem().getGuid());
        newPlh.setLotId(Integer.toString(LotId));
        newPlh.setActivityType(PlateActivityType.PSHL);
        Context context = ContextHolder.getInstance().getContext();
        String deviceId = PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.device_id), "");
        newPlh.setDeviceId(deviceId);
        newPlh.setLinkedGUID("");
        newPlh.setPlateActivityRecordId(0);

        newPlh.setPlateNumberCorrected(false);
        if(newPlh.getLocLat().isEmpty()){
            newPlh.setLocLat(Double.toString(PlateScanLastLocation.getLatitude()));
            newPlh.setLocLong(Double.toString(PlateScanLastLocation.getLongitude()));
        }
        // Saving before the reload below ensures loadLatestPlateActivityByPlate finds this record.
        PlateSender sendingPlh = new PlateSender(newPlh, this, false, false);
        sendingPlh.savePlateActivity(newPlh);
        sendingPlh.sendPlateActivity();

        // The caller receives the stored record, whose GUID becomes the corrected record's linked
        // GUID.
        PlateActivity newlyAddedActivity = SQLDataManager.getInstance().loadLatestPlateActivityByPlate(previousPlate);

        return newlyAddedActivity;

    }

    public void sendCorrectedPlateActivity(String loggedPlate, String correctedPlate){

        // Reuses the latest stored record of the scanned plate, changes it into a PSCR record for
        // the corrected plate, and sends it. A record with a null GUID means nothing was stored,
        // and then one is created first.
        PlateActivity correctedPlh = new PlateActivity();
        correctedPlh = SQLDataManager.getInstance().loadLatestPlateActivityByPlate(loggedPlate);
        //If the original plate activity is not saved, create new record.
        if(correctedPlh.getGuid() == null){
            correctedPlh = resendIncorrectPlateActivity(loggedPlate);
        }

        // The permit check runs on the corrected plate, with the same at-or-before-expiry result
        // as checkConditions.
        boolean hashtagMet = false;
        ArrayList<PowerEnforcementItem> cachedPowerEnforcementItem = SQLDataManager.getInstance().getCachedPowerEnforcementItemsByPlateNumberOnly(correctedPlate);

        if (cachedPowerEnforcementItem.size() != 0) {
            if (cachedPowerEnforcementItem.get(0).getExpiryDate() != null) {
                Log.d("Corrected Plate", "date received from database " + cachedPowerEnforcementItem.get(0).getExpiryDate());
                try {
                    Calendar now = SecureParkApplication.getSecureNowCalendar();
                    Calendar expiry = SecureParkApplication.getSecureNowCalendar();
                    try {
                        expiry.setTime(SecureParkApplication.getDateTimeParser().parse(cachedPowerEnforcementItem.get(0).getExpiryDate()));
                        if (expiry.before(now)){
                            hashtagMet = false;
                        }
                        long nowTime = now.getTimeInMillis();
                        long expiryTime = expiry.getTimeInMillis();
                        if(nowTime <= expiryTime && ((nowTime + 15 * 60 * 1000 >= expiryTime) || (nowTime < expiryTime && !cachedPowerEnforcementItem.get(0).getHangtag().equalsIgnoreCase("")) || nowTime < expiryTime)){
                            hashtagMet = true;
                        }
                    } catch (ParseException pe) {
                        SecureParkApplication.LogError(pe);
                        hashtagMet = false;
                    }
                }catch (Exception e){
                    hashtagMet = false;
                }
            } else hashtagMet = false;
        } else {
            Log.d("SCPTest", " No date received from database for plate number " + correctedPlate);
            hashtagMet = false;
        }
        String guid = UUID.randomUUID().toString();

        // The old GUID must be copied into the linked GUID before the new one replaces it, or the
        // link to the original scan is lost.
        correctedPlh.setLinkedGUID(correctedPlh.getGuid());
        correctedPlh.setGuid(guid);
        correctedPlh.setPlateNumber(correctedPlate);
        // With confidence fixed at 100 only C1 or C2 can follow. For example, a corrected plate
        // with an expired permit is sent as C2.
        correctedPlh.setLPRConfidenceLevel(100);
        correctedPlh.setActivityType(PlateActivityType.PSCR);
        if (hashtagMet) {
            correctedPlh.setConditionMet((ConditionMet.C1));
        } else {
            correctedPlh.setConditionMet((ConditionMet.C2));
        }
        correctedPlh.setPlateNumberCorrected(true);

        // Device, user and lot are filled only when the reused record lacks them, so values
        // already stored are kept.
        if(correctedPlh.getDeviceId() == null || correctedPlh.getDeviceId().isEmpty()){
            Context context = ContextHolder.getInstance().getContext();
            String deviceId = PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.device_id), "");
            correctedPlh.setDeviceId(deviceId);
        }

        if (correctedPlh.getUserId() == null || correctedPlh.getUserId().isEmpty()) {
            correctedPlh.setUserId(SecureParkApplication.getLoginItem().getGuid());
        }
        if (correctedPlh.getLotId() == null || correctedPlh.getLotId().isEmpty()) {
            correctedPlh.setLotId(Integer.toString(LotId));
        }

        new PlateSender(correctedPlh, this, true, false).sendPlateActivity();
    }

    /**
     * Listens to GPS at most every 2000 ms or every 10 m of movement. Called from both onCreate
     * and onResume; one listener, whose request each call replaces, removed in onPause.
     */
    private void startLocationUpdater() {
        if (locationListener == null) locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                PlateScanLastLocation = location;
            }

            @Override
            public void onStatusChanged(String s, int i, Bundle bundle) {
                // Until a real fix arrives, provider callbacks store a Location with no fix
                // (latitude and longitude 0), so later reads of the field get that rather than
                // null.
                if (PlateScanLastLocation == null) PlateScanLastLocation = new Location(s);
            }

            @Override
            public void onProviderEnabled(String s) {
                if (PlateScanLastLocation == null) PlateScanLastLocation = new Location(s);
            }

            @Override
            public void onProviderDisabled(String s) {
                if (PlateScanLastLocation == null) PlateScanLastLocation = new Location(s);
            }
        };

        LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

        // Returns without registering when neither location permission is held. The listener
        // already exists, so onPause still has a non-null object to remove.
        if(ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED){
            return;
        }
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,2000L, 10, locationListener);
    }

    /**
     * Deletes every .jpg in the scan folder and keeps other files. listFiles returns null when the
     * folder is missing or unreadable; that case is only logged.
     */
    private void deletePreviousScanImages() {
        String path = Environment.getExternalStorageDirectory() + "/Securepark_HH_LPR";
        Utils.log("Plate Scan Activity - Delete Previous Scan Images ", Utils.nowTicks(), "", null, null, "Path: " + path);
        File directory = new File(path);
        File[] files = directory.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.exists()) {
                    if (f.getAbsolutePath().endsWith(".jpg")) {
                        f.delete();
                    }
                }
            }
        } else {
            Utils.log("Plate Scan Activity - Delete Previous Scan Images ", Utils.nowTicks(), "", null, null, "directory.listFiles() returned null.");
        }
    }

    /**
     * Uses LastLocation, not PlateScanLastLocation. Without it, latitude, longitude and accuracy
     * are sent as 0.
     */
    private void tireChalk(String plate) {
        Utils.log("LPR Plate Scan - Tire chalk", Utils.nowTicks(), "", null, null, String.format("Lot ID: %1$s - Plate: %2$s", Integer.toString(LotId), plate));
        double latitude = 0;
        double longitude = 0;
        float accuracy = 0;
        if (LastLocation != null) {
            latitude = LastLocation.getLatitude();
            longitude = LastLocation.getLongitude();
            accuracy = LastLocation.getAccuracy();
        }
        LotItem lot = SQLDataManager.getInstance().getLot(LotId);

        // A denied chalk goes straight to the detail page. Otherwise a chalk record with an expiry
        // derived from the lot is sent, and the outcome arrives in TireChalkSenderCallback or
        // TireChalkSenderNetworkError.
        if(TireChalkHelper.denyTireChalk(plate,lot)) {
            sendToDetailPage();
        } else{
            Date expirationDate = TireChalkHelper.generateExpiryDateForLot(lot);

            // Both times are epoch milliseconds. The start time comes from the device clock, not
            // from the secure calendar used for permit checks.
            TireChalk tireChalk = new TireChalk(lot.getId(),plate, latitude, longitude, accuracy, Calendar.getInstance().getTime().getTime(), expirationDate.getTime());
            TireChalkHelper helper = new TireChalkHelper(tireChalk, this, true);
            helper.sendTireChalk(false);
        }

    }

    /**
     * Continues the flow for conditions 2–4: tire chalk when the screen was opened with it
     * enabled, otherwise the detail page.
     */
    void plateValidation(){
        Utils.log("LPR - Plate returned/confirmed", Utils.nowTicks(), "", null, null, String.format("Lot ID: %1$s - Plate: %2$s", Integer.toString(LotId), mCurrentPlate));
        if (isTireChalkEnabled) {
            tireChalk(mCurrentPlate);
        } else {
            sendToDetailPage();
        }

    }

    /**
     * Yes deletes both image lists and relaunches the scanner; No only logs. The on-screen plate
     * and results stay as they are.
     */
    public void confirmDelete() {
        Utils.log("HHLPR - Plate Delete Alert open", Utils.nowTicks(), "", null, null, String.format("Lot ID: %1$s - Plate: %2$s", Integer.toString(LotId), mCurrentPlate));
        Dialog deleteDialog = new AlertDialog.Builder(PlateScanActivity.this)
                .setTitle(R.string.delete_confirm_title)
                .setMessage(R.string.delete_confirm_plate)
                .setPositiveButton(R.string.yes, new Dialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Utils.log("HHLPR - Plate Delete Yes Clicked", Utils.nowTicks(), "", null, null, String.format("Lot ID: %1$s - Plate: %2$s", Integer.toString(LotId), mCurrentPlate));
                        removeImagesFromStorage();
                        removeActivityImagesFromStorage();
                        launchPT();

                    }
                })
                .setNegativeButton(R.string.no, new Dialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Utils.log("HHLPR - Plate Delete No Clicked", Utils.nowTicks(), "", null, null, String.format("Lot ID: %1$s - Plate: %2$s", Integer.toString(LotId), mCurrentPlate));
                    }
                }).create();
        deleteDialog.show();
    }

    /**
     * Returns the text from the last dot, dot included: "a/b.jpg" gives ".jpg". When there is no
     * dot, or the only dot is at index 0, it returns "".
     */
    public String getExtensionFromPath(String path) {
        int extensionStart = path.lastIndexOf(".");

        return extensionStart > 0 ? path.substring(extensionStart) : "";
    }

    /**
     * Drops the text from the last dot: "a/b.jpg" gives "a/b". With no dot, or a dot only at index
     * 0, the path is returned unchanged.
     */
    public String getPathWithoutExtensionFromPath(String path) {
        int extensionStart = path.lastIndexOf(".");

        return extensionStart > 0 ? path.substring(0, extensionStart) : path;
    }

    /**
     * Exceptions are swallowed per file, so one failed delete does not stop the rest.
     */
    private void removeImagesFromStorage() {

        for (File img : capturedImgs) {
            if (img.exists()) {
                try {
                    img.delete();
                } catch (Exception e) {
                }
            }
        }
    }

    private void removeActivityImagesFromStorage() {

        for (File img : capturedActivityImgs) {
            if (img.exists()) {
                try {
                    img.delete();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Deletes both images the scanner saved for a plate. An empty plate name targets anpr_.jpg and
     * anprContext_.jpg.
     */
    private void removePlateFromDevice(String plate) {
        String path = Environment.getExternalStorageDirectory() + "/Securepark_HH_LPR";
        File fileToDelete = new File(path + "/anpr_" + plate + ".jpg");
        File contextImage = new File(path + "/anprContext_" + plate + ".jpg");

        if (fileToDelete.exists()) {
            fileToDelete.delete();
        }
        if (contextImage.exists()) {
            contextImage.delete();
        }
    }

    /**
     * Request code 101 is answered in onRequestPermissionsResult, which continues the scanner
     * install.
     */
    private void requestStoragePermission() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);
    }

    private boolean isStoragePermissionAvailable() {
        //check permission is provided
        return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    //Receive installation status callbacks for the PackageInstaller APIs.
    @Override
    protected void onNewIntent(Intent intent) {
        // Handles installer status intents whose action matches this package name plus the install
        // suffix, compared ignoring case. Pending user action starts the system confirmation
        // intent, success relaunches the scanner, and the failure codes show the status and
        // message.
        Bundle extras = intent.getExtras();
        if (intent.getAction().equalsIgnoreCase("" + getPackageName() + ".SESSION_API_PACKAGE_INSTALLED")) {
            int status = extras.getInt(PackageInstaller.EXTRA_STATUS);
            String message = extras.getString(PackageInstaller.EXTRA_STATUS_MESSAGE);
            switch (status) {
                case PackageInstaller.STATUS_PENDING_USER_ACTION:
                    // The user has to confirm the install.
                    Intent confirmIntent = (Intent) extras.get(Intent.EXTRA_INTENT);
                    startActivity(confirmIntent);
                    break;
                case PackageInstaller.STATUS_SUCCESS:
                    Toast.makeText(this, "Immense platform installed.", Toast.LENGTH_SHORT).show();
                    launchPT();
                    break;
                case PackageInstaller.STATUS_FAILURE:
                case PackageInstaller.STATUS_FAILURE_ABORTED:
                case PackageInstaller.STATUS_FAILURE_BLOCKED:
                case PackageInstaller.STATUS_FAILURE_CONFLICT:
                case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE:
                case PackageInstaller.STATUS_FAILURE_INVALID:
                case PackageInstaller.STATUS_FAILURE_STORAGE:
                    Toast.makeText(this, "Immense platform install failed! " + status + ", " + message, Toast.LENGTH_SHORT).show();
                    break;
                default:
                    Toast.makeText(this, "Unrecognized status received from installer: " + status, Toast.LENGTH_SHORT).show();
            }
        }
    }

    //Receive the user's response to the permission request.
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {

            case 101:
                // On grant, it continues the install that launchPT's dialog started; on refusal it
                // shows a toast only.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Utils.installAPK(this);

                } else {
                    Toast.makeText(this, "Permission Rejected", Toast.LENGTH_SHORT).show();

                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    //Configure and launch the ANPR scanner
    void launchPT() {
        // The lot's cached permits are written out for the scanner first. If the scanner app is
        // missing, a dialog offers the install and the method returns. Otherwise it builds an
        // explicit intent with scan settings and starts it for a result. Any exception along the
        // way becomes a toast, and no scan starts.
        try {
            
            // isExternalStorageWritable may also request the storage permission as a side effect
            // here.
            Utils.writeParkingAlerts(SQLDataManager.getInstance().getCachedPowerEnforcementItems(LotId, true) ,this.isExternalStorageWritable(),this);
            boolean anprPlatformUS = Utils.isAppInstalled(this,"com.talvaren.anprPlatformUS", 51);


            // The dialog's Next installs at once when storage permission is held; otherwise it
            // asks first and onRequestPermissionsResult continues.
            if (!anprPlatformUS) {
                new android.app.AlertDialog.Builder(this)
                        .setTitle("To access LPR features, additional software is required. Click next to install")
                        .setPositiveButton("Next", new Dialog.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (isStoragePermissionAvailable()) {
                                    Utils.installAPK(PlateScanActivity.this);
                                } else {
                                    requestStoragePermission();
                                }
                            }
                        })
                        .setCancelable(true)
                        .show();
                return;
            }


            parkTellIntent = new Intent();

            // Explicit component, so only the scanner app's enforcement activity can receive this
            // intent.
            parkTellIntent.setComponent(new ComponentName("com.talvaren.anprPlatformUS", "com.talvaren.anprPlatformUS.TalvarenParkingEnforcer"));


            Utils.log("Launch Immense Scanner ", Utils.nowTicks(), "", null, null, String.format("Lot ID: %1$s", Integer.toString(LotId)));

            String lightOnDark = Reachability.lightOnDarkEnabled()?"true":"false";
            String showTorch = Reachability.showTorch()?"true":"false";
            String resizeFocusBox = Reachability.resizeFocusBox()?"true":"false";
            int scanTimeoutValue = Reachability.getScanTimeout();
            String scanTimeout = String.valueOf(scanTimeoutValue);

            parkTellIntent.putExtra("invocationcode", INVOCATION_USER);
            // This value and the region below are overwritten later by extras with the same key,
            // so the preference values are the ones actually sent.
            parkTellIntent.putExtra("preferences_trylightondark", lightOnDark);
            parkTellIntent.putExtra("preferences_showtorch", showTorch);
            parkTellIntent.putExtra("preferences_viewfinder", resizeFocusBox);
            parkTellIntent.putExtra("preferences_scanTimeout", scanTimeout);
            String region = Reachability.getRegion();
            parkTellIntent.putExtra("preferences_region", region);
            Log.d("LIGHTONDARK", "Region:  " + region);
            Log.d("LIGHTONDARK", "Light on dark enabled:  " + lightOnDark);
            Log.d("LIGHTONDARK", "Show Torch:  " + showTorch);
            Log.d("LIGHTONDARK", "Resize focus box:  " + resizeFocusBox);
            Log.d("LIGHTONDARK", "Scan Timeout:  " + scanTimeout );

            parkTellIntent.putExtra("startscan", "1");
            // Creates the shared folder if needed; it is the same folder the file observer
            // watches. getCanonicalPath can throw IOException, which the catch below turns into a
            // toast.
            File path = externalSecureParkDirectory("");
            parkTellIntent.putExtra("preferences_saveimages_path", path.getCanonicalPath());


            //Get application preference values in order to set the confidence threshold, light on dark and region restriction
            Context ctx = ContextHolder.getInstance().getContext();
            int confidenceThreshold = PreferenceManager.getDefaultSharedPreferences(ctx).getInt(ctx.getString(R.string.preference_confidence_key), 80);
            // Sent as a string. For the whitelist result, onActivityResult reads it back and
            // parses it with Integer.parseInt.
            parkTellIntent.putExtra("preferences_confGoodread", String.valueOf(confidenceThreshold));
            boolean lightOnDarkPref = PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(ctx.getString(R.string.preference_lightondark_key), false);
            // Replaces the earlier Reachability value under the same key; the stored preference,
            // default false, is what the scanner gets.
            parkTellIntent.putExtra("preferences_trylightondark",String.valueOf(lightOnDarkPref));
            String regionPref = PreferenceManager.getDefaultSharedPreferences(ctx).getString(ctx.getString(R.string.preference_region_key), "All regions: no restriction");
            // Replaces the earlier region extra; the default text applies when no region
            // preference was saved.
            parkTellIntent.putExtra("preferences_region", regionPref);
            System.out.println("Selected region is "+regionPref);

            //Add orientation of ANPR
            parkTellIntent.putExtra("orientation", Reachability.getLPROrientation());

            //Add configuration for detailed plate activity
            parkTellIntent.putExtra("preferences_savecutouts", "true");
            parkTellIntent.putExtra("preferences_savecontextimages", "true");

            //Add license key if one is available
            if(licenseKey != null){
                parkTellIntent.putExtra("licensekey", licenseKey);
            }


            // The result comes back in onActivityResult. REQUESTCODE (55) is not matched there, so
            // the message extra decides what happens.
            startActivityForResult(parkTellIntent, REQUESTCODE);

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, e.getLocalizedMessage(),
                    Toast.LENGTH_LONG).show();
            return;
        }

    }

    //Set license plate confidence level.
    private void setConfidenceLvl(String confLvl){
        // Integer.parseInt throws on non-numeric text; both callers pass digits. With a threshold
        // of 80, "79" shows red and "80" shows green.
        SharedPreferences userPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        int confidenceThreshold = userPreferences.getInt(getString(R.string.preference_confidence_key), 80);
        int licensePlateConfidenceLvl = Integer.parseInt(confLvl);

        if (licensePlateConfidenceLvl >= confidenceThreshold){
            mConfidenceLvlTv.setTextColor(Color.GREEN);
        } else {
            mConfidenceLvlTv.setTextColor(Color.RED);
        }
        mConfidenceLvlTv.setText(confLvl+"%");
        // Stored for checkConditions, so the value last displayed is the value used for
        // classification.
        confidenceLvl = confLvl;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        // 20001 is the detail page's request code. Returning from it, or any result code 10001,
        // passes 10001 back to this screen's caller and starts a new scan.
        if(requestCode == 20001 || resultCode == 10001){
            setResult(10001);
            launchPT();
        }else if(requestCode == 16 || requestCode == 32){
            // Request codes 16 and 32 also just start a new scan.
            launchPT();

        }else{

            int message = 0;
            if (data != null) {
                // message stays 0 when no data came back, and 0 reaches the final else, which
                // finishes the activity.
                message = data.getExtras().getInt("message");
            }

            if (message == PT_ANPR_NOTONWHITELIST) { //if the plate is not on the whitelist

                // Both fields get the scanned plate, so Confirm with unchanged text sends no
                // correction.
                mCurrentPlate = mBeforePlateEdit = data.getExtras().getString("anpr_not_in_whitelist");

                int confidenceThreshold = Integer.parseInt(data.getExtras().getString("preferences_confGoodread"));
                int licensePlateConfidenceLvl = data.getExtras().getInt("anpr_not_in_whitelist_conf");
                String imagesPath = data.getExtras().getString("preferences_saveimages_path");

                layoutData.setVisibility(View.VISIBLE);
                layoutScanResults.setVisibility(View.VISIBLE);
                // setText fires the text watcher, which sets confidence to 100. setConfidenceLvl
                // must run after it so the scanner's value is the one kept.
                tvSearchedPlateNumber.setText("" + mCurrentPlate);
                confidenceLvl = licensePlateConfidenceLvl+"";
                setConfidenceLvl(licensePlateConfidenceLvl+"");
                ArrayList<PowerEnforcementItem> cachedPowerEnforcementItem = SQLDataManager.getInstance().getCachedPowerEnforcementItemsByPlateNumberOnly(mCurrentPlate);
                if (cachedPowerEnforcementItem.size() != 0) {
                    mPermitHashtagTv.setText(cachedPowerEnforcementItem.get(0).getHangtag());
                    mExpiresTv.setText(cachedPowerEnforcementItem.get(0).getExpiryDate());
                }
                // Image paths come from the folder the scanner reports. capturedImgs is replaced,
                // so the detail page and delete only see this plate's files.
                File anpr_file = new File(imagesPath + "/anpr_" + mCurrentPlate + ".jpg");
                File contextImg_file = new File(imagesPath + "/anprContext_" + mCurrentPlate + ".jpg");
                capturedImgs = new ArrayList<>();

                if (anpr_file.exists()) {
                    capturedImgs.add(anpr_file);
                    final BitmapFactory.Options options = new BitmapFactory.Options();
                    // An inSampleSize of 1 decodes the cropped image at full size.
                    options.inSampleSize = 1;
                    final Bitmap bitmap = BitmapFactory.decodeFile(anpr_file.getAbsolutePath(), options);

                    plateImg.setImageBitmap(bitmap);
                }
                if (contextImg_file.exists()) {
                    capturedImgs.add(contextImg_file);
                }
            }
            else if (message == PT_LICENSE_MISSING_OR_INVALID) { //if license is missing or invalid

                // The device ID from the scanner is saved, then the server is asked for a license
                // for this user, device ID and app version. On HTTP 200 the parsed key is kept and
                // the scanner relaunched. Other codes or a failed call show an error, and a failed
                // call also turns on offline mode.
                String duid = data.getExtras().getString("duid");

                //Save device ID and generate license
                SharedPreferences.Editor edit = getSharedPreferences(getString(R.string.application_preferences),MODE_PRIVATE).edit();
                edit.putString("TalvarenID",duid);
                // commit writes synchronously before the network call starts.
                edit.commit();
                showProgressDialog(getString(R.string.lpr_generating_license));
                LPRService service = RetrofitClientInstance.getRetrofitInstance().create(LPRService.class);
                final LPRRESTHandler handler = new LPRRESTHandler();

                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("UserID",SecureParkApplication.getLoginItem().getGuid());
                params.put("TalvarenID",duid);
                params.put("AppVersion",SecureParkApplication.getAppVersion(this));
                Call<JsonObject> call = service.generatelicense(params);
                call.enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        if(response.code() == 200) {
                            JsonObject jsonObj = response.body();
                            licenseKey = (String) handler.parse(jsonObj);
                            // The login item is updated off the UI thread. launchPT does not wait
                            // for it, because it reads the licenseKey field just set.
                            AsyncTask.execute(()->{
                                LoginItem loginItem = SQLDataManager.getInstance().getLoginItem();
                                loginItem.setTalvarenKey(licenseKey);
                                SQLDataManager.getInstance().saveLoginItem(loginItem);
                                SecureParkApplication.setImmenseLicenseKey(licenseKey);
                            });

                            launchPT();
                        }else{
                            networkErrorToast();
                            hideProgressDialog();
                        }
                    }
                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        Reachability.enableOfflineModeOnFailure();
                        networkErrorToast();
                        hideProgressDialog();
                    }
                });

            }
            else if (message == PT_INVALID_INVOCATION) { //if the invocation code is invalid

                // Only a toast; the scanner is not relaunched, so the user stays on this screen.
                Toast.makeText(this, R.string.lpr_invalid_invocation,
                        Toast.LENGTH_LONG).show();
            } else {

                // Any other message, including a cancelled scan with no data, closes the screen.
                finish();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registers again after onPause removed the updates. Only the interval request is
        // replaced; the same listener object is kept.
        startLocationUpdater();
    }

    @Override
    public void onPause() {
        // Removes the listener that startLocationUpdater registered, so no GPS updates arrive
        // while paused.
        super.onPause();
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
    }

    /**
     * Shows the current plate in an uncancellable dialog. Confirm stores the text uppercased as
     * mCurrentPlate without sending anything.
     */
    void plateConfirmDialog() {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(this);

        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setText(mCurrentPlate);
        input.setGravity(Gravity.CENTER_HORIZONTAL);
        builder.setView(input)
                .setTitle(R.string.lpr_confirm_plate)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.confirm), new Dialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();

                        mCurrentPlate = input.getText().toString().toUpperCase();
                    }
                }).show();
    }

    /**
     * Asks for a reason, uppercases it, and passes it to ignorePlate.
     */
    void showIgnoreAlert() {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(this);

        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setText("");
        input.setGravity(Gravity.CENTER_HORIZONTAL);
        builder.setView(input)
                .setTitle("Provide a reason")
                .setCancelable(true)
                .setPositiveButton(getString(R.string.confirm), new Dialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String ignoreReason = input.getText().toString().toUpperCase();
                        dialog.dismiss();
                        ignorePlate(ignoreReason);
                    }
                }).show();
    }

    private void ignorePlate(String ignoreReason) {
        // Posts the user, lot, current plate and reason. A 201 hides the results, deletes
        // capturedImgs and starts a new scan; any other code shows a network error.
        LPRService service = RetrofitClientInstance.getRetrofitInstance().create(LPRService.class);
        Call<JsonPrimitive> call;
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("UserID",SecureParkApplication.getLoginItem().getGuid());
        params.put("LotID",Integer.toString(LotId));
        params.put("PlateNumber",mCurrentPlate);
        params.put("IgnoreReason",ignoreReason);
        call = service.plateactivity(params);

        showProgressDialog(getString(R.string.waiting), false);
        call.enqueue(new Callback<JsonPrimitive>() {
            @Override
            public void onResponse(Call<JsonPrimitive> call, Response<JsonPrimitive> response) {
                hideProgressDialog();
                if(response.code() == 201){

                    layoutScanResults.setVisibility(View.GONE);
                    if(capturedImgs.size() != 0){
                        for(File img : capturedImgs){
                            if(img.exists()){
                                img.delete();
                            }
                        }
                    }
                    launchPT();

                }else{
                    networkErrorToast();
                    hideProgressDialog();
                }
            }
            @Override
            public void onFailure(Call<JsonPrimitive> call, Throwable t) {
                hideProgressDialog();
                // Offline mode is turned on only for an exact IOException, not a subclass, and
                // only while there is no connection; the error toast shows either way.
                if (t.getClass() == IOException.class && !Reachability.isInternetConnected()) {
                    Reachability.enableOfflineModeOnFailure();
                }

                networkErrorToast();
            }
        });
    }

    private File externalSecureParkDirectory(String albumName) throws IOException {
        // The mkdirs result is not checked. An empty album name returns the folder itself, which
        // is how launchPT uses it.
        File storageDir = new File(path);
        storageDir.mkdirs();
        return new File(storageDir,albumName);
    }

    private boolean isExternalStorageWritable() {
        // Requests the write permission when it is missing but does not wait for the answer. The
        // result depends only on whether external storage is mounted.
        int permissionCheck = ActivityCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_FILE);
        }

        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    public void showLicensePlateDetailActivity(String plateNumber) {
        LoginItem loginItem = SecureParkApplication.getLoginItem();

        // Opens the plate detail page with permit, payment and history views enabled, passing
        // capturedImgs as the "extra_images" extra. Request code 20001 makes onActivityResult
        // relaunch the scanner when the page returns.
        Intent intent = new Intent(this, LicensePlateSearchActivity.class);
        intent.putExtra(LicensePlateSearchActivity.PERMIT_PARKING_KEY, true);
        intent.putExtra(LicensePlateSearchActivity.MANUAL_PAYMENT_KEY, true);
        intent.putExtra(LicensePlateSearchActivity.VIOLATION_HISTORY_KEY, true);
        intent.putExtra(LicensePlateSearchActivity.PLATE_NUMBER_KEY, plateNumber);
        intent.putExtra(LicensePlateSearchActivity.VENDOR_ID_KEY, loginItem.getVendorId());
        intent.putExtra("lot_id", LotId);
        intent.putExtra("group_id", GroupId);
        intent.putExtra("source", "talvaren_page");
        intent.putExtra("extra_images", capturedImgs);
        startActivityForResult(intent, 20001);
    }

    private void sendToDetailPage(){
        // Uses the trimmed on-screen text, which may differ from mCurrentPlate after an edit.
        showLicensePlateDetailActivity(tvSearchedPlateNumber.getText().toString().trim());
    }

    @Override
    public void finish() {
        // Stops the watcher before closing, so no plate activity is sent for files written after
        // the user leaves.
        observer.stopWatching();
        super.finish();
    }

    @Override
    public void PlateSenderCallback(boolean fromOffline){
        if (fromOffline){
            super.PlateSenderCallback(true);
        }
    }

    @Override
    public void PlateSenderNetworkError(boolean fromOffline) {
        if (fromOffline){
            super.PlateSenderNetworkError(true);
        }
    }

    public void TireChalkSenderCallback(int responseCode, String plate, boolean isAllowanceAddCall){
        // 200 opens the detail page, 201 confirms the chalk and starts a new scan, and any other
        // code shows a network error.
        if (responseCode == 200){
            sendToDetailPage();

        } else if (responseCode == 201){
            Toast.makeText(this, R.string.lpr_tirechalk_success,Toast.LENGTH_SHORT).show();
            launchPT();
        } else{
            networkErrorToast();
        }

    }

    public void TireChalkSenderNetworkError(Throwable t){
        // A network error still shows the chalk success message and relaunches the scanner.
        // Offline mode is turned on only for an exact IOException while there is no connection.
        if (t.getClass() == IOException.class && !Reachability.isInternetConnected()) {
            Reachability.enableOfflineModeOnFailure();
        }
        Toast.makeText(this, R.string.lpr_tirechalk_success,Toast.LENGTH_SHORT).show();
        launchPT();
    }

    public void TireChalkSenderCallbackFromOffline(int responseCode, String plate, boolean isAllowanceAddCall){
        // Offline chalk results are handled by the superclass alone.
        super.TireChalkSenderCallbackFromOffline(responseCode,plate,isAllowanceAddCall);
    }
}
