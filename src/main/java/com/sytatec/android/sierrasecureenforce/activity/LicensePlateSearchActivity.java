/*
 * Shows what is on record for one license plate at one lot: permit parkers, paid parking sessions
 * and outstanding violations. The activity reads the plate, lot and display flags from its launch
 * intent. In offline mode it builds a result from cached rows; otherwise it runs a location search
 * and then, only after that returns 200, a plate search. Every path ends in updateBody, even on
 * failure (with an empty result). updateBody then sorts each list into current-group and other
 * rows and fills collapsible sections whose headers toggle them. Back press, ignore and
 * issue-violation flows close the screen with result 10001 or a finish.
 */
package com.sytatec.android.sierrasecureenforce.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sytatec.android.sierrasecureenforce.ContextHolder;
import com.sytatec.android.sierrasecureenforce.R;
import com.sytatec.android.sierrasecureenforce.SecureParkApplication;
import com.sytatec.android.sierrasecureenforce.data.SQLDataManager;
import com.sytatec.android.sierrasecureenforce.network.Reachability;
import com.sytatec.android.sierrasecureenforce.network.RetrofitClientInstance;
import com.sytatec.android.sierrasecureenforce.network.utils.LPRService;
import com.sytatec.android.sierrasecureenforce.network.utils.SearchRESTHandler;
import com.sytatec.android.sierrasecureenforce.network.utils.SearchService;
import com.sytatec.android.sierrasecureenforce.types.GroupItem;
import com.sytatec.android.sierrasecureenforce.types.LotItem;
import com.sytatec.android.sierrasecureenforce.types.PowerEnforcementItem;
import com.sytatec.android.sierrasecureenforce.types.SearchManualPaymentItem;
import com.sytatec.android.sierrasecureenforce.types.SearchMonthlyParkerItem;
import com.sytatec.android.sierrasecureenforce.types.SearchResultItem;
import com.sytatec.android.sierrasecureenforce.types.SearchVehicleItem;
import com.sytatec.android.sierrasecureenforce.types.SearchViolationItem;
import com.sytatec.android.sierrasecureenforce.types.SecureParkLPRItem;
import com.sytatec.android.sierrasecureenforce.utils.BaseActivitySettings;
import com.sytatec.android.sierrasecureenforce.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements View.OnClickListener so the three section headers, and the arrow images wired in
 * onCreate, report clicks to onClick.
 */
public class LicensePlateSearchActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Intent extra key for the plate; the value is passed through Utils.getPlateSafeString before
     * use.
     */
    public static String PLATE_NUMBER_KEY = "PlateNumber";

    /**
     * Intent extra keys for the three boolean section flags; each flag defaults to true when its
     * extra is absent, and the same values are sent to the plate search as "true"/"false" strings.
     */
    public static String PERMIT_PARKING_KEY = "MonthlyParkerInfo";
    public static String MANUAL_PAYMENT_KEY = "ManualPayments";
    public static String VIOLATION_HISTORY_KEY = "ViolationHistory";
    /**
     * Intent extra key for the vendor id, sent with the plate search and forwarded to
     * HangTagSearchActivity.
     */
    public static String VENDOR_ID_KEY = "VendorID";

    /**
     * Normalized plate; used as the title, in every request, and to pick the matching vehicle
     * inside each permit parker.
     */
    private String PlateNumber;
    /**
     * Section flags read once in onCreate; updateBody uses them to show or hide each section
     * wrapper.
     */
    private boolean ShowPermitParking;
    private boolean ShowManualPayments;
    private boolean ShowViolationHistory;

    private String VendorID;

    /**
     * Lot being enforced; 0 when the "lot_id" extra is missing. Rows whose lot equals this id are
     * placed first in each priority list.
     */
    private int LotId;
    private int GroupId;
    /**
     * Cached lot for LotId; its time zone formats the expiry and issue dates in the section rows.
     */
    private LotItem lotItem;
    /**
     * First login group whose id matches the lot's group id; stays null when none matches.
     */
    GroupItem group;
    /**
     * Image files handed in by the previous screen; forwarded to IssueViolationActivity and
     * deleted once an ignore request succeeds.
     */
    public ArrayList<File> extraImgsFromPrevActivity;
    /**
     * Empty unless a "source" extra is given; onBackPressed compares it case-insensitively to
     * decide whether to ask before leaving.
     */
    private String source = "";
    /**
     * Arrow images rotated by the showHide methods to show whether a section is expanded.
     */
    private ImageView ivLocationArrowPermitParking;
    private ImageView ivLocationArrowActiveSessions;
    private ImageView ivLocationArrowOutstandingViolations;
    /**
     * Clickable section headers; onClick flips the matching content area.
     */
    private RelativeLayout permitParkingHeaderRL;
    private RelativeLayout activeParkingHeaderRL;
    private RelativeLayout outstandingViolationsHeaderRL;
    /**
     * Lot ids of the matched group; the update methods test each row's lot id against this list to
     * split group rows from the rest.
     */
    private ArrayList<Integer> lotIds = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Every later use of the plate goes through this normalized copy, not the raw extra.
        PlateNumber = Utils.getPlateSafeString(getIntent().getStringExtra(PLATE_NUMBER_KEY));

        ShowPermitParking = getIntent().getBooleanExtra(PERMIT_PARKING_KEY, true);
        ShowManualPayments = getIntent().getBooleanExtra(MANUAL_PAYMENT_KEY, true);
        ShowViolationHistory = getIntent().getBooleanExtra(VIOLATION_HISTORY_KEY, true);

        VendorID = getIntent().getStringExtra(VENDOR_ID_KEY);

        LotId = getIntent().getIntExtra("lot_id", 0);
        GroupId = getIntent().getIntExtra("group_id", 0);

        // The group lookup below reads lotItem.getGroupId(), so this lot must be present in the
        // local database.
        lotItem = SQLDataManager.getInstance().getLot(LotId);
        // Stops at the first group with the same id; later groups with that id are not looked at.
        for (GroupItem g : SQLDataManager.getInstance().getLoginItem().getGroups()) {
            if(g.getId() == lotItem.getGroupId()){
                group = g;
                break;
            }
        }
        // lotIds holds every lot in that group, the current lot included. The update methods rely
        // on this when they check membership. A lot outside the login's groups leaves it empty.
        if (group != null) for(LotItem lot:group.getLots()) lotIds.add(lot.getId());

        // Unchecked cast: the extra is taken to be a serialized ArrayList of File.
        if(getIntent().hasExtra("extra_images"))
            extraImgsFromPrevActivity = (ArrayList<File>) getIntent().getSerializableExtra("extra_images");

        if (getIntent().hasExtra("source"))
            source = getIntent().getStringExtra("source");

        // Title shows the plate with the license plate label as subtitle; the main button becomes
        // the issue violation action handled in onMainButtonClick.
        BaseActivitySettings settings = new BaseActivitySettings();
        settings.Title = PlateNumber;
        settings.Subtitle = getString(R.string.license_plate);
        settings.BackgroundDrawable = R.drawable.img_bg_banner_searchresults;
        settings.ShowSubtitleFirst = true;
        settings.ShowMainButton = true;
        settings.MainButtonTitle = getString(R.string.issue_violation);
        settings.ShowAboutButton = true;

        SecureParkLPRItem secureParkLPRItem = SecureParkApplication.getLoginItem().getSecureParkLPRItem();

        // The LPR button stays at its default from BaseActivitySettings when the login has no LPR
        // item.
        if (secureParkLPRItem != null) {
            settings.ShowLPRButton = secureParkLPRItem.getEnabled();
        }

        setLayout(R.layout.plate_search, settings);

        // Body stays hidden until updateBody has filled every section, so half-built lists are
        // never shown.
        findViewById(R.id.plate_search_body).setVisibility(View.GONE);

        ivLocationArrowPermitParking = findViewById(R.id.ivLocationArrowPermitParking);

        ivLocationArrowActiveSessions = findViewById(R.id.ivLocationArrowActiveSessions);

        ivLocationArrowOutstandingViolations = findViewById(R.id.ivLocationArrowOutstandingViolations);

        ivLocationArrowPermitParking.setOnClickListener(this);
        ivLocationArrowActiveSessions.setOnClickListener(this);
        ivLocationArrowOutstandingViolations.setOnClickListener(this);

        permitParkingHeaderRL = findViewById(R.id.permitParkingHeaderRL);
        activeParkingHeaderRL = findViewById(R.id.activeParkingHeaderRL);
        outstandingViolationsHeaderRL = findViewById(R.id.outstandingViolationsHeaderRL);

        permitParkingHeaderRL.setOnClickListener(this);
        activeParkingHeaderRL.setOnClickListener(this);
        outstandingViolationsHeaderRL.setOnClickListener(this);

        SQLDataManager.getInstance().getLot(LotId);

        // Offline mode skips the network and renders straight from the local cache.
        if (Reachability.offlineModeEnabled())
            pullFromCache();
        else {
            final SearchRESTHandler aggregateCheckREST = new SearchRESTHandler();

            // First request checks the plate against the lot; its body is not read, and only a 200
            // leads on to the plate search.
            SearchService searchService = RetrofitClientInstance.getRetrofitInstance().create(SearchService.class);
            HashMap<String, Object> searchParam = new HashMap<>();
            Log.d("SSS", "Plate number is " + PlateNumber);
            searchParam.put("PlateNumber", PlateNumber);
            searchParam.put("LotID", LotId);
            searchParam.put("UserID", SecureParkApplication.getLoginItem().getGuid());

            // Every terminal branch below calls hideProgressDialog, so the dialog closes on
            // success, on a non-200 code and on failure.
            showProgressDialog("Searching");

            Call<JsonObject> call = searchService.searchLocation(searchParam);

            // Start time kept for the failure log of the location request.
            final long locationRequestDate = Utils.nowTicks();

            call.enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    // Any non-200 location answer skips the plate search and falls to the else
                    // branch, which renders an empty result.
                    if (response.code() == 200) {
                        // The three section flags are sent so the server returns only the sections
                        // that will be shown; IsPaid and IsVoid are fixed at "0".
                        HashMap<String, Object> plateSearchparams = new HashMap<>();
                        plateSearchparams.put("PlateNumber", PlateNumber);
                        plateSearchparams.put("ViolationHistory", Boolean.toString(ShowViolationHistory));
                        plateSearchparams.put("ManualPayments", Boolean.toString(ShowManualPayments));
                        plateSearchparams.put("MonthlyParkerInfo", Boolean.toString(ShowPermitParking));
                        plateSearchparams.put("LotID", LotId);
                        plateSearchparams.put("IsPaid", "0");
                        plateSearchparams.put("IsVoid", "0");
                        plateSearchparams.put("VendorID", VendorID);
                        plateSearchparams.put("UserID", SecureParkApplication.getLoginItem().getGuid());
                        Call<JsonObject> plateSearchCall = searchService.searchPlate(plateSearchparams);

                        // Start time kept so each log entry can report request and response times.
                        final long searchRequestDate = Utils.nowTicks();
                        plateSearchCall.enqueue(new Callback<JsonObject>() {
                            @Override
                            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                                if (response.code() == 200) {
                                    // Logs the full body text together with the code, for example
                                    // "200 {...}".
                                    Utils.log("Enforcement - Plate search - Pull from API",
                                            searchRequestDate,
                                            call.request(),
                                            Utils.nowTicks(),
                                            response.code() + " " + response.body().toString(),
                                            " for plate " + PlateNumber);
                                    JsonObject result = response.body();
                                    // parse returns a general object that is cast here; a null
                                    // result still renders an empty body and shows the network
                                    // error toast.
                                    SearchResultItem prReturn = (SearchResultItem) aggregateCheckREST.parse(result);
                                    if (prReturn != null) {
                                        updateBody(prReturn);
                                    } else {
                                        SearchResultItem srfe = new SearchResultItem();
                                        updateBody(srfe);
                                        networkErrorToast();
                                    }
                                } else {
                                    try {
                                        // The error body is read as JSON so parseError can pull
                                        // out a message for the log; a body that is not JSON
                                        // throws and lands in the catch, which renders the same
                                        // empty result.
                                        JSONObject jsonObject = new JSONObject(response.errorBody().string());
                                        String res = aggregateCheckREST.parseError(jsonObject);
                                        Utils.log("Enforcement - Plate search - Pull from API",
                                                searchRequestDate,
                                                call.request(),
                                                Utils.nowTicks(),
                                                response.code() + " " + res,
                                                null);
                                        SearchResultItem srfe = new SearchResultItem();
                                        updateBody(srfe);
                                        networkErrorToast();
                                    } catch (Exception e) {
                                        SearchResultItem srfe = new SearchResultItem();
                                        updateBody(srfe);
                                        networkErrorToast();
                                    }
                                }
                                // Runs after both the success and error branches.
                                hideProgressDialog();
                            }

                            @Override
                            public void onFailure(Call<JsonObject> call, Throwable t) {
                                Utils.log("Enforcement - Plate search - Pull from API",
                                        searchRequestDate,
                                        call.request(),
                                        Utils.nowTicks(),
                                        null,
                                        "Failure - " + t.getMessage());
                                // A transport failure asks Reachability to enable offline mode,
                                // which onCreate checks to decide between the cache and the
                                // network on later searches.
                                Reachability.enableOfflineModeOnFailure();

                                // An empty SearchResultItem still goes through updateBody so the
                                // body is revealed with its "none" placeholders.
                                SearchResultItem srfe = new SearchResultItem();
                                updateBody(srfe);
                                networkErrorToast();
                                hideProgressDialog();
                            }
                        });
                    }
                    else{
                        SearchResultItem srfe = new SearchResultItem();
                        updateBody(srfe);
                        networkErrorToast();
                        hideProgressDialog();
                    }
                }

                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {

                    Utils.log("Plate Details Check",
                            locationRequestDate,
                            call.request(),
                            Utils.nowTicks(),
                            null,
                            "Failure - " + t.getMessage());
                    // Same fallback as the plate search failure: offline mode request, empty
                    // result, toast, dialog closed.
                    Reachability.enableOfflineModeOnFailure();

                    SearchResultItem srfe = new SearchResultItem();
                    updateBody(srfe);
                    networkErrorToast();
                    hideProgressDialog();
                }
            });
        }
    }

    /**
     * Reads the offline flag from default shared preferences; without a context from ContextHolder
     * it reports false rather than touching preferences.
     */
    public static boolean offlineModeEnabled() {
        Context context = ContextHolder.getInstance().getContext();
        if (context == null)
            return false;

        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.preference_offline_key), false);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Asks for a free-text reason and sends it, upper-cased, with the plate to ignorePlate. An
     * empty entry is sent as an empty string. Tapping outside the dialog cancels it without a
     * request.
     */
    public void showIgnoreAlert(String plateNumber) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setText("");
        input.setGravity(Gravity.CENTER_HORIZONTAL);
        alert.setView(input)
                .setTitle("Provide a reason")
                .setCancelable(true)
                .setPositiveButton(getString(R.string.confirm),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                String ignoreReason = input.getText().toString().toUpperCase();
                                dialog.dismiss();

                                // API Call to ignore this plate number
                                ignorePlate(ignoreReason, plateNumber);
                            }
                        }).show();
    }

    /**
     * The three-way dialog lets the user ignore the plate with a reason, issue a violation, or
     * leave with result 10001. That result is the same code onActivityResult passes on, so a
     * caller sees one code for "closed from this flow".
     */
    @Override
    public void onBackPressed() {

        // The confirm dialog appears only when this screen was opened from the "lpr_page" or
        // "talvaren_page" source. Any other source, including none, goes straight back.
        if (source.equalsIgnoreCase("lpr_page") ||
                source.equalsIgnoreCase("talvaren_page")) {
            new AlertDialog.Builder(LicensePlateSearchActivity.this)
                    .setTitle("Please Confirm")
                    .setMessage("What action would you like with the plate number?")
                    .setPositiveButton("Ignore With Reason", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            showIgnoreAlert(PlateNumber);
                        }
                    })
                    .setNegativeButton(R.string.issue_violation, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            onMainButtonClick();
                        }
                    })
                    .setNeutralButton("Go Back", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            setResult(10001);
                            finish();
                        }
                    })
                    .create().show();
        } else
            super.onBackPressed();
    }

    /**
     * Posts the ignore request with the lot id sent as a string. Only HTTP 201 counts as success:
     * the image files are deleted and the screen finishes without setting a result. Any other
     * code, or a failure, shows the network error toast and keeps the screen open.
     */
    private void ignorePlate(String ignoreReason, String plateNumber) {

        LPRService lprService = RetrofitClientInstance.getRetrofitInstance().create(LPRService.class);

        HashMap<String, Object> params = new HashMap<>();
        params.put("UserID", SecureParkApplication.getLoginItem().getGuid());
        params.put("LotID", Integer.toString(LotId));
        params.put("PlateNumber", plateNumber);
        params.put("IgnoreReason", ignoreReason);

        Call<JsonPrimitive> lprCall = lprService.plateactivity(params);

        showProgressDialog(getString(R.string.waiting), false);

        lprCall.enqueue(new Callback<JsonPrimitive>() {
            @Override
            public void onResponse(Call<JsonPrimitive> call, Response<JsonPrimitive> response) {
                hideProgressDialog();
                if(response.code() == 201){

                    // Files already gone are skipped; the return value of delete is not checked.
                    if (extraImgsFromPrevActivity != null) for (File fileToDelete : extraImgsFromPrevActivity) {
                        if (fileToDelete.exists()) fileToDelete.delete();
                    }

                    finish();
                }
                else{
                    networkErrorToast();
                }
            }

            @Override
            public void onFailure(Call<JsonPrimitive> call, Throwable t) {
                hideProgressDialog();

                // Offline mode is requested only when the throwable's class is exactly
                // IOException, not a subclass, and Reachability also reports no internet
                // connection.
                if (t.getClass() == IOException.class && !Reachability.isInternetConnected())
                    Reachability.enableOfflineModeOnFailure();

                networkErrorToast();
            }
        });
    }

    /**
     * Builds a result from cached rows for this lot and plate. A row with a non-empty source
     * becomes a paid session, and a row with a non-empty hangtag becomes a permit parker. A row
     * with both adds one of each and a row with neither adds nothing. Violations are never filled
     * from the cache, so that section shows its "none" state.
     */
    private void pullFromCache() {

        final long searchRequestDate = Utils.nowTicks();

        ArrayList<PowerEnforcementItem> powerEnforcementItems = SQLDataManager.getInstance().getCachedPowerEnforcementItemsByPlateNumber(LotId, PlateNumber);

        SearchResultItem srfe = new SearchResultItem();

        if (powerEnforcementItems != null && powerEnforcementItems.size() > 0) {
            for (PowerEnforcementItem powerEnforcementItem : powerEnforcementItems) {

                if (powerEnforcementItem.getSource() != null && !powerEnforcementItem.getSource().isEmpty()) {
                    SearchManualPaymentItem searchManualPaymentItem = new SearchManualPaymentItem();
                    searchManualPaymentItem.setSource(powerEnforcementItem.getSource());
                    searchManualPaymentItem.setExpires(powerEnforcementItem.getExpiryDate());
                    searchManualPaymentItem.setLot(String.valueOf(powerEnforcementItem.getLocation()));
                    // Lot info is the current lot's name, not the name of the row's own location;
                    // with LotId 0 it stays unset and later shows as unspecified.
                    if (LotId != 0) {
                        searchManualPaymentItem.setLotInfo(SQLDataManager.getInstance().getLot(LotId).getName());
                    }
                    searchManualPaymentItem.setColor(powerEnforcementItem.getColor());
                    searchManualPaymentItem.setMake(powerEnforcementItem.getMake());
                    searchManualPaymentItem.setLotId(powerEnforcementItem.getLocation());
                    searchManualPaymentItem.setExpireEpoch(powerEnforcementItem.getExpiryDateEpoch());
                    searchManualPaymentItem.setSourceId(powerEnforcementItem.getSourceID());
                    srfe.addPayment(searchManualPaymentItem);
                }
                if (powerEnforcementItem.getHangtag() != null && !powerEnforcementItem.getHangtag().isEmpty()) {
                    // Each cached permit parker gets one vehicle with the row's color and make. No
                    // plate is set on it here, so the plate match in updatePermitParking decides
                    // whether color and make are shown.
                    SearchMonthlyParkerItem searchMonthlyParkerItem = new SearchMonthlyParkerItem();
                    searchMonthlyParkerItem.setHangtag(powerEnforcementItem.getHangtag());
                    SearchVehicleItem searchVehicleItem = new SearchVehicleItem();
                    searchVehicleItem.setColor(powerEnforcementItem.getColor());
                    searchVehicleItem.setMake(powerEnforcementItem.getMake());
                    searchMonthlyParkerItem.setExpireDateEpoch(powerEnforcementItem.getExpiryDateEpoch());
                    searchMonthlyParkerItem.addVehicle(searchVehicleItem);
                    searchMonthlyParkerItem.setLotId(powerEnforcementItem.getLocation());
                    srfe.addMonthlyParker(searchMonthlyParkerItem);
                }
            }
            // Logs the counts, for example 2 sessions and 1 permit parker give "2 Validations - 1
            // Monthly Parkers".
            Utils.log("Enforcement - Plate search - Pull from cache",
                    searchRequestDate,
                    "",
                    Utils.nowTicks(),
                    String.format("%1$d Validations - %2$d Monthly Parkers", srfe.getPayments().size(), srfe.getMonthlyParkers().size()),
                    PlateNumber);
        } else
            Utils.log("Enforcement - Plate search - Pull from cache",
                    searchRequestDate,
                    "",
                    Utils.nowTicks(),
                    "0 Validations - 0 Monthly Parkers",
                    PlateNumber);

        // Reached on both the hit and the empty path, so the body is always revealed.
        updateBody(srfe);
    }

    /**
     * Logs the action, then opens the issue violation screen with the same plate, lot, group and
     * images. Request code 20001 is the one onActivityResult checks.
     */
    @Override
    protected void onMainButtonClick() {

        super.onMainButtonClick();

        Utils.log("Enforcement - Plate search - Issue violation",
                Utils.nowTicks(),
                "",
                null,
                null,
                PlateNumber);

        Intent intent = new Intent(this, IssueViolationActivity.class);
        intent.putExtra("search_key", PlateNumber);
        intent.putExtra("lot_id", LotId);
        intent.putExtra("group_id", GroupId);
        if(extraImgsFromPrevActivity != null)
            intent.putExtra("extra_images", extraImgsFromPrevActivity);
        startActivityForResult(intent, 20001);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Close this screen too when the issue violation screen returns the close result.
        if (requestCode == 20001 && resultCode == 10001) {
            setResult(10001);
            finish();
        }
    }

    /**
     * Section visibility is set before the lists are built, and the body is made visible only
     * after all four updates.
     */
    private void updateBody(SearchResultItem searchResult) {

        findViewById(R.id.plate_search_permit_parking_wrapper).setVisibility(ShowPermitParking ? View.VISIBLE : View.GONE);
        findViewById(R.id.plate_search_validations_wrapper).setVisibility(ShowManualPayments ? View.VISIBLE : View.GONE);
        findViewById(R.id.plate_search_violations_wrapper).setVisibility(ShowViolationHistory ? View.VISIBLE : View.GONE);

        updateAlerts(searchResult);
        updatePermitParking(searchResult);
        updateValidations(searchResult);
        updateViolations(searchResult);

        findViewById(R.id.plate_search_body).setVisibility(View.VISIBLE);
    }

    /**
     * The alert wrapper and tow marker show only for a tow result, and the "none" text otherwise.
     * The alert text is set to bold red "TOW VEHICLE" every time, even while hidden.
     */
    private void updateAlerts(SearchResultItem searchResult) {

        findViewById(R.id.plate_search_alert_wrapper).setVisibility(searchResult.isTow() ? View.VISIBLE : View.GONE);
        findViewById(R.id.plate_alert_parking_none).setVisibility(searchResult.isTow() ? View.GONE : View.VISIBLE);
        findViewById(R.id.plate_search_tow_vehicle).setVisibility(searchResult.isTow() ? View.VISIBLE : View.GONE);

        TextView tv = findViewById(R.id.plate_search_alert_text);
        tv.setText(Html.fromHtml("<b>TOW VEHICLE</b>"));
        tv.setTextColor(Color.RED);
    }

    /**
     * Splits permit parkers into the current group (priority area) and the rest (collapsible
     * area). Rows at this lot go first within the priority list. Example: LotId 5 and group lots
     * {5, 6}, with rows at lots 6, 5, 9, 5, give priority [5, 5, 6] and other [9]. If no group
     * matched, lotIds is empty and every row, even one at this lot, goes to the other list.
     */
    private void updatePermitParking(SearchResultItem searchResult) {

        ViewGroup permitParkingContainer = findViewById(R.id.plate_search_permit_parking_content);
        ViewGroup permitParkingContainerMultiLot = findViewById(R.id.plate_search_permit_parking_priority_content);

        // Collapsed by default; the section header toggles it.
        permitParkingContainer.setVisibility(View.GONE);

        ArrayList<SearchMonthlyParkerItem> inGroup = new ArrayList<>();
        ArrayList<SearchMonthlyParkerItem> currentlyHereList = new ArrayList<>();
        ArrayList<SearchMonthlyParkerItem> notInThisGroup = new ArrayList<>();
        for(SearchMonthlyParkerItem monthlyParker : searchResult.getMonthlyParkers()){
            if(lotIds.contains(monthlyParker.getLotId())) {
                if(LotId == monthlyParker.getLotId())
                    currentlyHereList.add(monthlyParker);
                else
                    inGroup.add(monthlyParker);
            }
            else
                notInThisGroup.add(monthlyParker);
        }

        // Inserting at index 0 keeps the current-lot rows in their received order, ahead of other
        // group rows, which also keep their order.
        inGroup.addAll(0,currentlyHereList);//puts monthly parkers with vehicles parked in current lot in position 0, the rest are not sorted

        // Each area shows its own "none" text when it has no rows.
        findViewById(R.id.plate_search_permit_parking_priority_none).setVisibility(inGroup.size() == 0 ? View.VISIBLE : View.GONE);

        findViewById(R.id.plate_search_permit_parking_none).setVisibility(notInThisGroup.size() == 0 ? View.VISIBLE : View.GONE);

        if(inGroup.size() > 0)
            permitParkingContainerMultiLot.setVisibility(View.VISIBLE);

        for (int p = 0; p < inGroup.size(); p++ ) {
            SearchMonthlyParkerItem pi = inGroup.get(p);
            View view = getLayoutInflater().inflate(R.layout.plate_search_permit_parking, null);
            ((TextView) view.findViewById(R.id.plate_search_permit_parking_hang_tag)).setText(pi.getHangtag());
            ((TextView) view.findViewById(R.id.plate_search_permit_parking_location)).setText(pi.getLot());
            // Color and make come from the first vehicle whose plate equals the searched plate,
            // ignoring case. Without a match those fields keep their layout defaults.
            for(SearchVehicleItem vi : pi.getVehicles()){
                if(vi.getPlate().equalsIgnoreCase(PlateNumber)){
                    ((TextView) view.findViewById(R.id.plate_search_permit_parking_color)).setText(vi.getColor());
                    ((TextView) view.findViewById(R.id.plate_search_permit_parking_make)).setText(vi.getMake());
                    break;
                }
            }
            // Tapping a row opens the hang tag search for that hangtag with the same vendor id.
            view.setOnClickListener(v -> startActivity(new Intent(this, HangTagSearchActivity.class)
                    .putExtra(HangTagSearchActivity.HANG_TAG_KEY, pi.getHangtag()).putExtra(HangTagSearchActivity.VENDOR_ID_KEY, VendorID)));
            // Separator goes before every row but the first, so n rows get n-1 rules.
            if (p > 0)
                getLayoutInflater().inflate(R.layout.horizontal_rule_padded, permitParkingContainerMultiLot, true);
            permitParkingContainerMultiLot.addView(view);
        }

        for (int p = 0; p < notInThisGroup.size(); p++ ) {
            SearchMonthlyParkerItem pi = notInThisGroup.get(p);
            View view = getLayoutInflater().inflate(R.layout.plate_search_permit_parking, null);
            ((TextView) view.findViewById(R.id.plate_search_permit_parking_hang_tag)).setText(pi.getHangtag());
            ((TextView) view.findViewById(R.id.plate_search_permit_parking_location)).setText(pi.getLot());
            for(SearchVehicleItem vi : pi.getVehicles()){
                if(vi.getPlate().equalsIgnoreCase(PlateNumber)){
                    ((TextView) view.findViewById(R.id.plate_search_permit_parking_color)).setText(vi.getColor());
                    ((TextView) view.findViewById(R.id.plate_search_permit_parking_make)).setText(vi.getMake());
                    break;
                }
            }
            view.setOnClickListener(v -> startActivity(new Intent(this, HangTagSearchActivity.class)
                    .putExtra(HangTagSearchActivity.HANG_TAG_KEY, pi.getHangtag()).putExtra(HangTagSearchActivity.VENDOR_ID_KEY, VendorID)));
            if (p > 0)
                getLayoutInflater().inflate(R.layout.horizontal_rule_padded, permitParkingContainer, true);
            permitParkingContainer.addView(view);
        }
        // Header count covers both areas, for example 3 priority and 2 other rows give 5.
        int totalHits = inGroup.size() + notInThisGroup.size();
        setPermitParkingHeaderCount(totalHits);
    }

    /*
     * Validate Text fields to ensure 'Unspecified' text is used if missing.
     */
    private void validateText(TextView textView) {
        // Covers both a null and an empty text, so every field shows something.
        if ((textView.getText() == null) || (textView.getText().length() == 0))
            textView.setText(R.string.unspecified);
    }

    /**
     * Same group split and ordering as updatePermitParking, applied to paid sessions. Each row
     * shows the lot, a time-zone formatted expiry, make, color and source, with expired entries
     * marked in red.
     */
    private void updateValidations(SearchResultItem searchResult) {

        ViewGroup validationsContainer = findViewById(R.id.plate_search_validations_content);
        ViewGroup validationsContainerMultiLot = findViewById(R.id.plate_search_validations_priority_content);

        // Collapsed by default; the section header toggles it.
        validationsContainer.setVisibility(View.GONE);

        ArrayList<SearchManualPaymentItem> inGroup = new ArrayList<>();
        ArrayList<SearchManualPaymentItem> currentlyHereList = new ArrayList<>();
        ArrayList<SearchManualPaymentItem> notInThisGroup = new ArrayList<>();
        for(SearchManualPaymentItem manualPayment : searchResult.getPayments()){
            if(lotIds.contains(manualPayment.getLotId())) {
                if(LotId == manualPayment.getLotId())
                    currentlyHereList.add(manualPayment);
                else
                    inGroup.add(manualPayment);
            }
            else
                notInThisGroup.add(manualPayment);
        }

        // After this line the first entries are sessions at this lot, followed by sessions at
        // other lots of the group.
        inGroup.addAll(0,currentlyHereList);//puts payments for the current lot in position 0, the rest are not sorted

        findViewById(R.id.plate_search_validations_priority_none).setVisibility(inGroup.size() == 0 ? View.VISIBLE : View.GONE);

        findViewById(R.id.plate_search_validations_none).setVisibility(notInThisGroup.size() == 0 ? View.VISIBLE : View.GONE);

        if(inGroup.size() > 0)
            validationsContainerMultiLot.setVisibility(View.VISIBLE);

        for (int p = 0; p < inGroup.size(); p++ ) {

            SearchManualPaymentItem payment = inGroup.get(p);
            View view = getLayoutInflater().inflate(R.layout.plate_search_validation, null);

            TextView location = view.findViewById(R.id.plate_search_validation_location);
            TextView expires = view.findViewById(R.id.plate_search_validation_expires);
            TextView make = view.findViewById(R.id.plate_search_validation_make);
            TextView color = view.findViewById(R.id.plate_search_validation_color);
            TextView source = view.findViewById(R.id.plate_search_validation_source);

            // The raw expiry text is set first so it stays when the formatting below throws.
            location.setText(payment.getLotInfo());
            expires.setText(payment.getExpires());
            make.setText(payment.getMake());
            color.setText(payment.getColor());
            source.setText(payment.getSource());

            try {
                // Formats the expiry epoch in the lot's time zone; any exception is swallowed and
                // the raw text set above remains.
                expires.setText(SecureParkApplication.getDateStringFromLong(payment.getExpireEpoch(), lotItem.getTimeZone()));
            } catch (Exception e) {
            }

            // Both calendars start from the secure clock, so the comparison uses the same calendar
            // settings and does not rely on the device clock.
            Calendar now = SecureParkApplication.getSecureNowCalendar();
            Calendar expiry = SecureParkApplication.getSecureNowCalendar();
            // This calendar holds the payment's expiry time. It is compared
            // against the current secure time to decide whether the payment has expired.
            expiry.setTimeInMillis(payment.getExpireEpoch());

            if (expiry.before(now))
            {
                // Minutes are truncated, not rounded: an expiry 90 seconds ago gives
                // toMinutes(90000) = 1, so the text reads "EXPIRED 1 minutes ago" above the
                // formatted date.
                expires.setText(Html.fromHtml(String.format("<b>EXPIRED %s minutes ago</b><br/>%s ", (int) TimeUnit.MILLISECONDS.toMinutes(now.getTimeInMillis() - expiry.getTimeInMillis()), expires.getText()) ));
                expires.setTextColor(Color.RED);
            }

            // Run after the expired check, so an expiry with empty text and a past epoch still
            // gets the expired line in front.
            validateText(location);
            validateText(expires);
            validateText(make);
            validateText(color);
            validateText(source);

            if (p > 0)
                getLayoutInflater().inflate(R.layout.horizontal_rule_padded, validationsContainerMultiLot, true);
            validationsContainerMultiLot.addView(view);
        }

        for (int p = 0; p < notInThisGroup.size(); p++ ) {

            SearchManualPaymentItem payment = notInThisGroup.get(p);
            View view = getLayoutInflater().inflate(R.layout.plate_search_validation, null);

            TextView location = view.findViewById(R.id.plate_search_validation_location);
            TextView expires = view.findViewById(R.id.plate_search_validation_expires);
            TextView make = view.findViewById(R.id.plate_search_validation_make);
            TextView color = view.findViewById(R.id.plate_search_validation_color);
            TextView source = view.findViewById(R.id.plate_search_validation_source);

            location.setText(payment.getLotInfo());
            // Same raw-then-formatted fallback as the priority loop; the order of the make, color
            // and source setters does not change the result.
            expires.setText(payment.getExpires());
            try {
                expires.setText(SecureParkApplication.getDateStringFromLong(payment.getExpireEpoch(), lotItem.getTimeZone()));
            } catch (Exception e) {
            }

            make.setText(payment.getMake());
            color.setText(payment.getColor());
            source.setText(payment.getSource());

            Calendar now = SecureParkApplication.getSecureNowCalendar();
            Calendar expiry = SecureParkApplication.getSecureNowCalendar();
            expiry.setTimeInMillis(payment.getExpireEpoch());

            if (expiry.before(now)) {
                expires.setText(Html.fromHtml(String.format("<b>EXPIRED %s minutes ago</b><br/>%s ", (int) TimeUnit.MILLISECONDS.toMinutes(now.getTimeInMillis() - expiry.getTimeInMillis()), expires.getText()) ));
                expires.setTextColor(Color.RED);
            }

            validateText(location);
            validateText(expires);
            validateText(make);
            validateText(color);
            validateText(source);

            if (p > 0)
                getLayoutInflater().inflate(R.layout.horizontal_rule_padded, validationsContainer, true);
            validationsContainer.addView(view);
        }
        // Feeds the paid sessions header, for example 1 priority and 0 other rows append " [1]".
        int totalHits = inGroup.size() + notInThisGroup.size();
        setActiveParkingHeaderCount(totalHits);
    }

    /**
     * Same group split as the other sections, applied to violations. Unlike the other two, this
     * method does not change the priority container's visibility. The issue date follows the same
     * raw-then-formatted pattern in the lot time zone.
     */
    private void updateViolations(SearchResultItem searchResult) {

        ViewGroup violationContainer = findViewById(R.id.plate_search_violations_content);
        ViewGroup violationContainerMultiLot = findViewById(R.id.plate_search_violations_priority_content);

        // Collapsed by default; the section header toggles it.
        violationContainer.setVisibility(View.GONE);

        ArrayList<SearchViolationItem> inGroup = new ArrayList<>();
        ArrayList<SearchViolationItem> currentlyHereList = new ArrayList<>();
        ArrayList<SearchViolationItem> notInThisGroup = new ArrayList<>();
        for(SearchViolationItem violation : searchResult.getViolations()){
            if(lotIds.contains(violation.getLotID())) {
                if(LotId == violation.getLotID())
                    currentlyHereList.add(violation);
                else
                    inGroup.add(violation);
            }
            else
                notInThisGroup.add(violation);
        }

        // Violations at this lot come first in the priority list, followed by violations at other
        // lots of the group.
        inGroup.addAll(0,currentlyHereList);//puts violations for the current lot in position 0, the rest are not sorted

        findViewById(R.id.plate_search_violations_priority_none).setVisibility(inGroup.size() == 0 ? View.VISIBLE : View.GONE);

        findViewById(R.id.plate_search_violations_none).setVisibility(notInThisGroup.size() == 0 ? View.VISIBLE : View.GONE);

        for (int p = 0; p < inGroup.size(); p++ ) {

            SearchViolationItem violation = inGroup.get(p);
            View view = getLayoutInflater().inflate(R.layout.plate_search_violation, null);

            ((TextView) view.findViewById(R.id.plate_search_violation_issued)).setText(violation.getIssued());

            // Formats the issue epoch in the lot time zone; on any exception the raw issued text
            // set above stays.
            try {
                ((TextView) view.findViewById(R.id.plate_search_violation_issued)).setText(SecureParkApplication.getDateStringFromLong(violation.getIssuedEpoch(), lotItem.getTimeZone()));
            } catch (Exception e) {
            }

            ((TextView) view.findViewById(R.id.plate_search_violation_name)).setText(violation.getDescription());
            ((TextView) view.findViewById(R.id.plate_search_violation_location)).setText(violation.getLocation());

            if (p > 0)
                getLayoutInflater().inflate(R.layout.horizontal_rule_padded, violationContainerMultiLot, true);
            violationContainerMultiLot.addView(view);
        }

        for (int p = 0; p < notInThisGroup.size(); p++ ) {

            SearchViolationItem violation = notInThisGroup.get(p);
            View view = getLayoutInflater().inflate(R.layout.plate_search_violation, null);

            ((TextView) view.findViewById(R.id.plate_search_violation_issued)).setText(violation.getIssued());
            try {
                ((TextView) view.findViewById(R.id.plate_search_violation_issued)).setText(SecureParkApplication.getDateStringFromLong(violation.getIssuedEpoch(), lotItem.getTimeZone()));
            } catch (Exception e) {
            }
            ((TextView) view.findViewById(R.id.plate_search_violation_name)).setText(violation.getDescription());
            ((TextView) view.findViewById(R.id.plate_search_violation_location)).setText(violation.getLocation());

            if (p > 0)
                getLayoutInflater().inflate(R.layout.horizontal_rule_padded, violationContainer, true);

            violationContainer.addView(view);
        }
        // Header count covers both areas, matching how the other sections count.
        int totalHits = inGroup.size() + notInThisGroup.size();
        setOutstandingViolationsHeaderCount(totalHits);
    }


    /*
      Show/Hide the Permit Parking view and arrow image
    */
    private void showHidePermitParking(boolean show) {

        // Content and its bar are shown or hidden together so the divider never shows without its
        // list.
        ViewGroup permitParkingContainer = findViewById(R.id.plate_search_permit_parking_content);
        LinearLayout permitParkingBar = findViewById(R.id.plate_search_permit_parking_content_bar);

        permitParkingContainer.setVisibility(show ? View.VISIBLE : View.GONE);
        permitParkingBar.setVisibility(show ? View.VISIBLE : View.GONE);

        // Rotates about the image center from 360 degrees to 180 when expanding or to 0 when
        // collapsing, over 300 ms. setFillAfter keeps the final angle after the animation ends.
        final RotateAnimation rotateAnim = new RotateAnimation(360.0f, show ? 180.0f : 0.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnim.setDuration(300);
        rotateAnim.setFillAfter(true);
        ivLocationArrowPermitParking.startAnimation(rotateAnim);
    }

    /*
       Show/Hide the Active Parking Sessions view and arrow image
    */
    private void showHideActiveParkingSessions(boolean show) {

        // Targets the same content view that updateValidations fills and collapses.
        ViewGroup activeParkingSessionsContainer = findViewById(R.id.plate_search_validations_content);
        LinearLayout activeParkingSessionsBar = findViewById(R.id.plate_search_validations_content_bar);

        activeParkingSessionsContainer.setVisibility(show ? View.VISIBLE : View.GONE);
        activeParkingSessionsBar.setVisibility(show ? View.VISIBLE : View.GONE);

        final RotateAnimation rotateAnim = new RotateAnimation(360.0f, show ? 180.0f : 0.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnim.setDuration(300);
        rotateAnim.setFillAfter(true);
        ivLocationArrowActiveSessions.startAnimation(rotateAnim);
    }

    /*
       Show/Hide the Outstanding Violations view and Arrow image
    */
    private void showHideActiveOutstandingViolations(boolean show) {

        // Targets the same content view that updateViolations fills and collapses.
        ViewGroup outstandingViolationsContainer = findViewById(R.id.plate_search_violations_content);
        LinearLayout outstandingViolationsBar = findViewById(R.id.plate_search_violations_content_bar);

        outstandingViolationsContainer.setVisibility(show ? View.VISIBLE : View.GONE);
        outstandingViolationsBar.setVisibility(show ? View.VISIBLE : View.GONE);

        final RotateAnimation rotateAnim = new RotateAnimation(360.0f, show ? 180.0f : 0.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnim.setDuration(300);
        rotateAnim.setFillAfter(true);
        ivLocationArrowOutstandingViolations.startAnimation(rotateAnim);
    }

    @Override
    public void onClick(View v) {

        // Only the three header ids are matched; other ids do nothing.
        switch (v.getId()){

            case R.id.activeParkingHeaderRL: {
                View content = findViewById(R.id.plate_search_validations_content);
                // isVisible is true when the section is currently showing, so passing !isVisible
                // collapses a visible section and expands a hidden one.
                boolean isVisible = content.getVisibility() == View.VISIBLE;
                showHideActiveParkingSessions(!isVisible);
            }
            break;

            case R.id.permitParkingHeaderRL: {
                View content = findViewById(R.id.plate_search_permit_parking_content);
                boolean isVisible = content.getVisibility() == View.VISIBLE;
                showHidePermitParking(!isVisible);
            }
            break;

            case R.id.outstandingViolationsHeaderRL: {
                View content = findViewById(R.id.plate_search_violations_content);
                boolean isVisible = content.getVisibility() == View.VISIBLE;
                showHideActiveOutstandingViolations(!isVisible);
            }
            break;
        }
    }

    /**
     * Appends " [count]" to whatever the header already shows; a count of 0 leaves it unchanged.
     * For example, a label followed by 4 becomes the label plus " [4]".
     */
    public void setPermitParkingHeaderCount(int count){
        TextView tv = findViewById(R.id.permitParkingHeader);
        if(count > 0){
            String s = tv.getText() + " [" + count + "]";
            tv.setText(s);
        }
    }

    /**
     * Same suffix rule for the paid sessions header; called once from updateValidations.
     */
    public void setActiveParkingHeaderCount(int count){
        TextView tv = findViewById(R.id.activeParkingHeader);
        if(count > 0){
            String s = tv.getText() + " [" + count + "]";
            tv.setText(s);
        }
    }

    /**
     * Same suffix rule for the violations header; called once from updateViolations.
     */
    public void setOutstandingViolationsHeaderCount(int count){
        TextView tv = findViewById(R.id.outstandingViolationsHeader);
        if(count > 0){
            String s = tv.getText() + " [" + count + "]";
            tv.setText(s);
        }
    }
}
