/*
 * Shows a lot's enforcement records and routes each plate to the next enforcement screen. The user
 * picks a lot in a spinner, which loads the lot's records from the REST service or, in offline
 * mode, from the SQL cache. The records fill a filterable list whose count header and "no result"
 * card follow every adapter change. Plates come from typing, tapping a card or a scanner screen,
 * and then open the plate search screen or go through the tire chalk flow. Each successful online
 * load rewrites the cache and the "timeout" preference, which onResume reads to report how old the
 * data is.
 */
package com.sytatec.android.sierrasecureenforce.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.DataSetObserver;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sytatec.android.sierrasecureenforce.ContextHolder;
import com.sytatec.android.sierrasecureenforce.PowerEnforcementAdapter;
import com.sytatec.android.sierrasecureenforce.R;
import com.sytatec.android.sierrasecureenforce.SecureParkApplication;
import com.sytatec.android.sierrasecureenforce.data.SQLDataManager;
import com.sytatec.android.sierrasecureenforce.network.Reachability;
import com.sytatec.android.sierrasecureenforce.network.RetrofitClientInstance;
import com.sytatec.android.sierrasecureenforce.network.utils.LPRRESTHandler;
import com.sytatec.android.sierrasecureenforce.network.utils.LPRService;
import com.sytatec.android.sierrasecureenforce.network.utils.PowerEnforcementRESTHandler;
import com.sytatec.android.sierrasecureenforce.network.utils.PowerEnforcementService;
import com.sytatec.android.sierrasecureenforce.types.ConditionMet;
import com.sytatec.android.sierrasecureenforce.types.GroupItem;
import com.sytatec.android.sierrasecureenforce.types.LoginItem;
import com.sytatec.android.sierrasecureenforce.types.LotItem;
import com.sytatec.android.sierrasecureenforce.types.PlateActivity;
import com.sytatec.android.sierrasecureenforce.types.PlateActivityType;
import com.sytatec.android.sierrasecureenforce.types.PowerEnforcementItem;
import com.sytatec.android.sierrasecureenforce.types.SearchPowerEnforcementItem;
import com.sytatec.android.sierrasecureenforce.types.SecureParkLPRItem;
import com.sytatec.android.sierrasecureenforce.types.TireChalk;
import com.sytatec.android.sierrasecureenforce.utils.BaseActivitySettings;
import com.sytatec.android.sierrasecureenforce.utils.PlateSender;
import com.sytatec.android.sierrasecureenforce.utils.PlateSenderListener;
import com.sytatec.android.sierrasecureenforce.utils.TireChalkHelper;
import com.sytatec.android.sierrasecureenforce.utils.TireChalkSenderListener;
import com.sytatec.android.sierrasecureenforce.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PowerEnforcementActivity extends LoggedActivity
								implements 	AdapterView.OnItemSelectedListener,
											TextWatcher,
											AdapterView.OnItemClickListener,
											TireChalkSenderListener,
											PlateSenderListener{
    
    /**
     * Static, so every instance of this activity shares it; the GPS listener overwrites it on each
     * fix and sendPlateActivity reads it, falling back to "0.0" while it is still null.
     */
    protected static Location PowerEnforcementLastLocation;
    private  static int REQUESTCODE = 55, REQUESTCODE_MANUALLY_EDIT = 77;
	private static final int REQUEST_FILE = 1;
	/**
	 * Values of the integer "message" extra returned to onActivityResult by the scanner screens;
	 * each value picks one branch there.
	 */
	private static final int PT_INVALID_INVOCATION 		  = 99;
	private static final int PT_LICENSE_MISSING_OR_INVALID = 100;
	private static final int PT_ANPR_NOTONWHITELIST 		  = 101;
	private static final String INVOCATION_USER            = "dj^ZjVwGs&dbalHS£gd";
	/**
	 * Plate being handled: written from a scanner result or the confirm dialog, then read by
	 * plateValidation.
	 */
	String mCurrentPlate;
	private EditText power_filter_plate;
	private Button btnIssueViolation, btnUpdateCache;
	private ArrayList<LotItem> mLots;
	private LotItem mSelectedLot;
	private PowerEnforcementAdapter adapter;
	private ArrayList<PowerEnforcementItem> curatedItems = new ArrayList<>();
	private View searchCount, listFilter;
	private ListView list;
	private View footer;
	Intent parkTellIntent = null;
	private View emptyCardView;
	private TextView allowancePlateNumber;
	/**
	 * Guards against adding the empty card header twice; checkEmptyCardConditions sets it when
	 * adding and clears it when removing.
	 */
	boolean emptyCardAdded = false;
	private int TotalLogsToSubmit;
	/**
	 * Starts as the key held by the login item and is replaced by the key parsed from a successful
	 * license generation reply.
	 */
	public String licenseKey;
	/**
	 * Stays null when onCreate returns early, which the check in onDestroy depends on.
	 */
	private LocationListener locationListener;
	
	/**
	 * Builds the screen in a fixed order: banner settings, lot list, adapter and observer, filter
	 * header, count header, empty card, footer, buttons, then location updates and the
	 * resubmission of stored plate activity.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        BaseActivitySettings settings = new BaseActivitySettings();
        settings.Title = getString(R.string.power_enforcement);
        settings.BackgroundDrawable = R.drawable.img_bg_banner_powerenforcement;
        settings.UseListAdapter = true;
        settings.reloadIconDrawable = R.drawable.ic_reload;
        settings.ShowReloadOptions = true;

		LoginItem loginItem = SecureParkApplication.getLoginItem();
		// Read before setLayout so the LPR button flag can come from the same login item.
		licenseKey = loginItem.getTalvarenKey();
        settings.ShowAboutButton = true;
		SecureParkLPRItem secureParkLPRItem = loginItem.getSecureParkLPRItem();
        if (secureParkLPRItem != null) {
            settings.ShowLPRButton = secureParkLPRItem.getEnabled();
        }
		setLayout(0,settings);
				        
        ArrayList<GroupItem> groups = SecureParkApplication.getLoginItem().getGroups();
        
        // With no groups there are no lots to offer, so a dialog is shown and no list, header,
        // button or location listener is set up.
        if (groups == null || groups.size() == 0){
        	showDialog(4);
        	return;
        }
        
        ArrayList<LotItem> lots = new ArrayList<>();
        
        // Flattens the lots of every group into one list, stamping each lot with its group id so
        // later intents can send "group_id" along with "lot_id".
        for (GroupItem groupItem : groups) {
        	ArrayList<LotItem> currentGroupLots = groupItem.getLots();
        	for(LotItem lotItem: currentGroupLots) {
        		lotItem.setGroupId(groupItem.getId());
        	}
            lots.addAll(currentGroupLots);
        }
        
        // Lots are ordered using the last known location before the spinner is filled, so spinner
        // position p maps to mLots index p - 1.
        Utils.sortLots(lots, LastLocation);
        mLots = lots;
        
        // Populate the spinner
        ArrayList<String> adapterList = new ArrayList<>();
        // Placeholder entry at index 0; selecting it clears the list instead of loading a lot.
        adapterList.add(getString(R.string.spinner_lot_default));
        
        // The "lotId" extra is compared case-insensitively with lot names, not ids; a match
        // presets mSelectedLot, and with no extra the empty string matches no lot.
        String selectedLotName = getIntent().hasExtra("lotId") ? getIntent().getStringExtra("lotId") : "";
        
        if (mLots != null && mLots.size() > 0){
        	for (LotItem item : mLots) {
        		if (selectedLotName.equalsIgnoreCase(item.getName()))
        			mSelectedLot = item; 
        		adapterList.add(item.getName());
        	}
        }else{
	 		Toast.makeText(this, R.string.error_lots_not_created_for_group, Toast.LENGTH_SHORT).show();
        }
        
        // Initialize the adapterList view
        setListAdapter(adapter = new PowerEnforcementAdapter(this, new ArrayList<>(), mSelectedLot));
        // Runs each time the adapter reports a change, including after filtering, so the count
        // text and the empty card always follow the visible row count.
        adapter.registerDataSetObserver(new DataSetObserver() {
        	@Override
        	public void onChanged() {
        		int itemCount = PowerEnforcementActivity.this.adapter.getCount();
        		TextView countText = searchCount.findViewById(R.id.power_enforcement_search_count);
        		countText.setText(String.format(getResources()
						.getQuantityString(R.plurals.results, itemCount, itemCount)));

				checkEmptyCardConditions(itemCount);
        	}
		});
        
        // Inflated without a parent because it is added to the list as a header view further down.
        listFilter = getLayoutInflater().inflate(R.layout.power_enforcement_filter,null);
        power_filter_plate = listFilter.findViewById(R.id.power_filter_plate);
        
        // Add listeners to filter controls
        Spinner lotControl = listFilter.findViewById(R.id.power_lot);
        lotControl.setOnItemSelectedListener(this);
        ((EditText)listFilter.findViewById(R.id.power_filter_plate)).addTextChangedListener(this);
        listFilter.findViewById(R.id.power_filter_plate).setVisibility(View.VISIBLE);

		listFilter.findViewById(R.id.btnLaunchScanner).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Nothing to scan until a lot is picked.
				if (mSelectedLot == null) return;
				// Picks the transfer screen only on Wi-Fi with one of two network names, compared
				// with the quote characters included; every other connection runs a normal lot
				// search.
				if (SecureParkApplication.connectionDetector.isConnectedToWifi() && (SecureParkApplication.connectionDetector.getSSID().equalsIgnoreCase("\"SPMR\"")  || SecureParkApplication.connectionDetector.getSSID().equalsIgnoreCase("\"SB-Reliance-235\"")))
					openFtpScreen();
				else search(mSelectedLot);

			}

		});
        
        
       // Put the adapterList into the spinner
        ArrayAdapter<String> aa=
       		 new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,
       				 adapterList);
        aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        lotControl.setAdapter(aa);
   
        // The filter row is added before the count row, so both sit ahead of the data rows;
        // onItemClick offsets positions to account for the header rows.
        addListHeaderView(listFilter);
        searchCount=getLayoutInflater().inflate(R.layout.power_enforcement_search_count, null);
        addListHeaderView(searchCount);
        searchCount.setVisibility(View.GONE);

        // Empty view
        emptyCardView=getLayoutInflater().inflate(R.layout.item_power_enforcement_empty, null);
        // Plate field on the empty card; checkEmptyCardConditions copies the filter text into it.
        allowancePlateNumber = emptyCardView.findViewById(R.id.plate_value);
		((Button)(emptyCardView.findViewById(R.id.btnSubmitAllowance))).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A blank or whitespace-only plate is refused; otherwise the plate is sent as an
				// allowance tire chalk with the progress dialog shown.
				if (allowancePlateNumber.getText().toString().trim().length() == 0) {
					showAlertDialog("Please enter plate number to submit digital tire chalking");
				} else {
					tireChalk(allowancePlateNumber.getText().toString(), true);
				}
			}
		});
		// Only the lot preset from the intent extra is checked here; a lot picked later in the
		// spinner does not change this button.
		if (mSelectedLot != null && !mSelectedLot.getTireChalkingEnabled()) {
			(emptyCardView.findViewById(R.id.btnSubmitAllowance)).setVisibility(View.GONE);
		}

        // Placeholder footer
		Display display = getWindowManager().getDefaultDisplay();
	    Point size = new Point();
	    display.getSize(size);
        list = findViewById(R.id.body_list);
        footer = new View(this);
        // Footer as tall as the whole screen, so the list can scroll the filter row to the top
        // while the keyboard is open.
        footer.setLayoutParams(new AbsListView.LayoutParams(0, size.y));
            
			btnIssueViolation = findViewById(R.id.btn_issue_violation);

			btnIssueViolation.setVisibility(View.VISIBLE);
			
			btnIssueViolation.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) { 
					EditText filterPlate = listFilter.findViewById(R.id.power_filter_plate);
					// An empty filter only shows a toast; nothing is sent or opened.
					if (StringUtils.isEmpty(filterPlate.getText().toString())){
						emptySearchPlatErrorToast();
					}else{
						LoginItem loginItem = SecureParkApplication.getLoginItem();					
						// Reports the plate to the server on a background thread before the search
						// screen opens; the direct send's callbacks are ignored in
						// PlateSenderCallback.
						sendPlateActivity(filterPlate.getText().toString());						
				        if (loginItem != null) { 
				        		Utils.log("Enforcement - Manual plate search",
										  Utils.nowTicks(),
										  "",
										  null,
										  null,
										  String.format("%1$s - %2$s - Plate: %3$s",
										  			    mSelectedLot.getlocationNumber(),
										  			    mSelectedLot.getName(),
														filterPlate.getText().toString()));

							Log.d("SSS","Power enfocement activity line 260");
				        	Intent intent = new Intent(PowerEnforcementActivity.this, LicensePlateSearchActivity.class);
							intent.putExtra(LicensePlateSearchActivity.PERMIT_PARKING_KEY, true);
							intent.putExtra(LicensePlateSearchActivity.MANUAL_PAYMENT_KEY, true);
							intent.putExtra(LicensePlateSearchActivity.VIOLATION_HISTORY_KEY, true);
							intent.putExtra(LicensePlateSearchActivity.PLATE_NUMBER_KEY, filterPlate.getText().toString());
				            intent.putExtra(LicensePlateSearchActivity.VENDOR_ID_KEY, loginItem.getVendorId());
				            intent.putExtra("lot_id",mSelectedLot.getId());
				            intent.putExtra("group_id",mSelectedLot.getGroupId());
				            // Request code 20001 matches none of the branches in onActivityResult
				            // that act on a result, so returning from this screen only takes the
				            // else branch there with its "message" extra.
				            startActivityForResult(intent, 20001);
										
				            // Clears the typed plate and resets the filter so the full list shows
				            // on return.
				            filterPlate.setText("");
				            updateFilter(null);
				       }
					}
				}
			});
            
	       
	       btnUpdateCache = findViewById(R.id.btn_update_cache);
	       btnUpdateCache.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) { 
		       		Utils.log("Enforcement - Refresh clicked",
						  Utils.nowTicks(),
						  "",
						  null,
						  null,
						  String.format("%1$s - %2$s", mSelectedLot.getlocationNumber(),
						  								mSelectedLot.getName()));
					// Uses the cache request mode, which refreshes the list and cache but never
					// opens the scanner.
					enforcementTask(mSelectedLot.getId(),true);
				}
			});

	       	// Block touch scrolling while the footer is attached and the list is at its end
	       	list.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Swallows the touch while the footer is attached and the last row is visible,
					// so the user cannot drag into the blank footer space.
					if (footer.getParent() != null && 
						list.getLastVisiblePosition() == list.getCount() - 1) {
						return true;
					}
					return false;
				}
            });

	       // Add the item click handler
	       list.setOnItemClickListener(PowerEnforcementActivity.this);
	       
	       // Resets the cache timestamp, so onResume shows no "cache expired" toast until a load
	       // stores a new time.
	       PreferenceManager.getDefaultSharedPreferences(ContextHolder.getInstance().getContext()).edit().putLong("timeout",0).apply();

	       // A lot preset from the intent replaces the banner title with the lot name.
	       if (mSelectedLot != null) {
				settings.Title = mSelectedLot.getName();
				refreshTitle(settings);
		   }
			// Runs last, after every view exists, because resubmission callbacks may touch the UI.
			startLocationUpdater();
			doResubmitStoredPlateActivity();
	}
	
	/**
	 * Keeps PowerEnforcementLastLocation current from GPS fixes; the listener is removed in
	 * onDestroy.
	 */
	private void startLocationUpdater() {
		locationListener = new LocationListener() {
			
			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}
			
			@Override
			public void onProviderEnabled(String provider) {
			}
			
			@Override
			public void onProviderDisabled(String provider) {
			}
			
			@Override
			public void onLocationChanged(Location location) {
				PowerEnforcementLastLocation = location;
			}
		};
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			// No location permission granted, so do not request updates.
			return;
		}
		// Asks for GPS fixes at most every 2000 ms and only after at least 10 m of movement.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 10, locationListener);
	}

	/**
	 * Builds a manual plate activity record for the selected lot and sends it through PlateSender
	 * off the main thread; mSelectedLot must be set.
	 */
	public void sendPlateActivity(String plateNumber) {
		LPRService lprService = RetrofitClientInstance.getRetrofitInstance().create((LPRService.class));
		Context context = ContextHolder.getInstance().getContext();
		SharedPreferences savedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Device id comes from default preferences; it is an empty string if it was never stored.
		String deviceId = savedPreferences.getString(context.getString(R.string.device_id),"");

		PlateActivity plateActivity = new PlateActivity();
		plateActivity.setGuid(UUID.randomUUID().toString());
		plateActivity.setUserId(SecureParkApplication.getLoginItem().getGuid());
		plateActivity.setLotId(Integer.toString(mSelectedLot.getId()));
		plateActivity.setPlateNumber(plateNumber);
		plateActivity.setDeviceId(deviceId);
		// Typed manual entry: no LPR confidence, no images and no correction flag.
		plateActivity.setActivityType(PlateActivityType.PQMA);
		plateActivity.setConditionMet(ConditionMet.C1);
		plateActivity.setLPRConfidenceLevel(0);
		plateActivity.setEventDate(new Date());
		plateActivity.setCroppedImage("");
		plateActivity.setContextImage("");
		plateActivity.setPlateNumberCorrected(false);

		// Without a fix yet, both coordinates are sent as "0.0".
		if(PowerEnforcementLastLocation != null) {
			plateActivity.setLocLat(Objects.toString(Double.toString(PowerEnforcementLastLocation.getLatitude()), "0.0"));
			plateActivity.setLocLong(Objects.toString(Double.toString(PowerEnforcementLastLocation.getLongitude()), "0.0"));
		}else{
			plateActivity.setLocLat("0.0");
			plateActivity.setLocLong("0.0");
		}

		plateActivity.setPlateNumberCorrected(false);

		PlateSender plateSender = new PlateSender(plateActivity,
				this,
				true,
				false);

		// AsyncTask.execute runs the send on the shared background executor, so the network call
		// stays off the UI thread.
		AsyncTask.execute(new Runnable() {
			@Override
			public void run() {
				plateSender.sendPlateActivity();
			}
		});
	}

	/**
	 * Uses a centered TextView as the body, because setMessage would left-align the text; the only
	 * button just dismisses.
	 */
	public void showAlertDialog(String message)	{

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		TextView titleView = new TextView(this);
		titleView.setText(message);
		titleView.setGravity(Gravity.CENTER_HORIZONTAL);

		builder
				.setView(titleView)
				.setTitle(getString(R.string.app_name))
				.setCancelable(true)
				.setPositiveButton(getString(R.string.confirm),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Opens the transfer screen with request code 77, so its "scanned_plate" result fills the
	 * filter the same way the scanner's does.
	 */
	private void openFtpScreen() {

		startActivityForResult(
				new Intent(PowerEnforcementActivity.this, ShowFtpDataActivity.class)
						.putExtra("lotName", mSelectedLot.getName())
						.putExtra("lot_id", mSelectedLot.getId())
						.putExtra("tire_chalk_enabled", mSelectedLot.getTireChalkingEnabled())
						.putExtra("group_id", mSelectedLot.getGroupId())

				, REQUESTCODE_MANUALLY_EDIT);
	}

	/**
	 * Returns false when no context is held yet; otherwise reads the offline preference,
	 * defaulting to false.
	 */
	public static boolean offlineModeEnabled(){
		Context context = ContextHolder.getInstance().getContext();
		if (context == null) return false;
		SharedPreferences savedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		return savedPreferences.getBoolean(context.getString(R.string.preference_offline_key),false);
	}

	private void emptySearchPlatErrorToast(){
		String msg = String.format(getString(R.string.emptySearchPlate));
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}
	   
	@Override
	public void onDestroy() {
		// No listener when onCreate returned early for a login without groups.
		if (locationListener != null) ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
		super.onDestroy();
	}
	
	/**
	 * Reload does nothing until a lot is chosen; after that it refreshes without opening the
	 * scanner.
	 */
	@Override
	protected void onReloadButtonClick(){
		super.onReloadButtonClick();
		if (mSelectedLot != null) enforcementTask(mSelectedLot.getId(),true);
	}
	
	/**
	 * Blank record for the selected lot, with empty strings and zero counts; it needs mSelectedLot
	 * to be non-null.
	 */
	private PowerEnforcementItem getEmptyCard(){
		PowerEnforcementItem item = new PowerEnforcementItem();
		item.setColor("");
		item.setCreated("");
		item.setExpiryDate("");
		item.setHangtag("");
		item.setLocation(mSelectedLot.getId());
		item.setMake("");
		item.setPlateNumber("");
		item.setStallNumber("");
		item.setTowCount(0);
		item.setViolationCount(0);
		return item;
	}
	
	/**
	 * Loads one lot's records from the REST service. cacheRequest true is a refresh: show, save
	 * and sync tire chalks, with offline cache fallback. false is a first load: show, save, write
	 * parking alerts and open the scanner, with cache fallback on any error.
	 */
	private void enforcementTask(final int lotID, final boolean cacheRequest){
		showProgressDialog(getString(R.string.searching), false);
		Log.d("SCP_Test", "enforcementTask api calling start");
		final PowerEnforcementRESTHandler restHandler = new PowerEnforcementRESTHandler();
		PowerEnforcementService service = RetrofitClientInstance.getRetrofitInstance().create((PowerEnforcementService.class));
		HashMap<String, Object> params = new HashMap<>();
		params.put("LotID",Integer.toString(lotID));
		params.put("UserID",SecureParkApplication.getLoginItem().getGuid());
		Log.i("LotID",Integer.toString(lotID));
		Log.i("UserID",SecureParkApplication.getLoginItem().getGuid());

		// Kept so each log entry records how long the request took.
		final long searchRequestDate = Utils.nowTicks();

		Call<JsonArray> call = service.search(params);
		call.enqueue(new Callback<JsonArray>() {
			@Override
			public void onResponse(@NonNull Call<JsonArray> call, @NonNull Response<JsonArray> response) {
				hideProgressDialog();
				Log.d("SCP_Test", "enforcementTask api response received");

				// The server's Date header is handed to the application for its own time checks.
				SecureParkApplication.setSecureDate(response.headers().getDate("Date"));
				// Handle http exceptions
				if (response.code() == 200) {
					Utils.log("Enforcement - Lot selected - Pull from API",
							searchRequestDate,
							call.request(),
							Utils.nowTicks(),
							response.code()+" "+response.body(),
							mSelectedLot.getName());

					JsonArray itemList = response.body();
					// A null parse result leaves items null, which each branch below treats like a
					// failed load.
					SearchPowerEnforcementItem result = (SearchPowerEnforcementItem) restHandler.parse(itemList);
					ArrayList<PowerEnforcementItem> items = null;
					if (result!=null) {items =result.getEnforcementItems();}

					// Refresh path: on failure it uses the cache only in offline mode and
					// otherwise only shows an error.
					if (cacheRequest) {
						Log.d("SCP_Test", "enforcementTask api response - cacheRequest = true");
						// Returns before setData, so a failed refresh leaves the current rows on
						// screen.
						if (items == null) {
							if (Reachability.offlineModeEnabled())
								pullFromCache(false);
							else networkErrorToast();
							hideProgressDialog();
							return;
						}
						adapter.setData(items);
						Log.d("SCP_Test", "enforcementTask api response - cacheRequest = true after set items");
						updateFilter(null);
						Log.d("SCP_Test", "enforcementTask api response - cacheRequest = true after UPDATING FILTER");
						searchCount.setVisibility(View.VISIBLE);
						hideProgressDialog();

						ArrayList<PowerEnforcementItem> finalItems = items;
						SearchPowerEnforcementItem finalResult = result;
						// Persisting and tire chalk syncing run off the main thread; the list is
						// already shown from items.
						AsyncTask.execute(() -> {
								SQLDataManager.getInstance().savePowerEnforcementItems(finalItems, finalResult.isRestricted());

								SharedPreferences savedPreferences = PreferenceManager.getDefaultSharedPreferences(ContextHolder.getInstance().getContext());
								// Stores the load time that onResume and its cache-age toast use.
								savedPreferences.edit().putLong("timeout",System.currentTimeMillis()).apply();
								ArrayList<TireChalk> tireChalkingData = new ArrayList<>();
								for (PowerEnforcementItem item : finalItems) {
									// Only records whose source is "TireChalk" are copied into
									// local tire chalk rows.
									if (item.getSource().equalsIgnoreCase("TireChalk")) {
										long existingTirechalkExpiryDate = 0;
										Date Dateformatted = Utils.formatStringDate(item.getExpiryDate());
										if (Dateformatted != null)
											existingTirechalkExpiryDate = Dateformatted.getTime();
										// Tries three parsers in turn: Utils.formatStringDate, the
										// application parser, then "MM-dd-yyyy hh:mm aa z" in
										// English; if all fail the expiry stays 0.
										if (existingTirechalkExpiryDate == 0) {
											try {
												existingTirechalkExpiryDate = SecureParkApplication.getDateTimeParser().parse(item.getExpiryDate()).getTime();
											} catch (ParseException e) {
												e.printStackTrace();
												SimpleDateFormat formatter = new SimpleDateFormat("MM-dd-yyyy hh:mm aa z", Locale.ENGLISH);
												try {
													existingTirechalkExpiryDate = formatter.parse(item.getExpiryDate()).getTime();
												} catch (ParseException ex) {
													ex.printStackTrace();
												}
											}

										}
										// Same three-step parse for the creation date; a null
										// created value leaves it 0.
										long createdDate = 0;
										if (item.getCreated() != null) {
											Date date = Utils.formatStringDate(item.getCreated());
											if (date != null) {
												createdDate = date.getTime();
											}
											if (createdDate == 0) {
												try {
													createdDate = SecureParkApplication.getDateTimeParser().parse(item.getCreated()).getTime();
												} catch (ParseException e) {
													e.printStackTrace();
													SimpleDateFormat formatter = new SimpleDateFormat("MM-dd-yyyy hh:mm aa z", Locale.ENGLISH);
													try {
														createdDate = formatter.parse(item.getCreated()).getTime();
													} catch (ParseException ex) {
														ex.printStackTrace();
													}
												}

											}
										}
										// Server-side chalks carry no coordinates or accuracy, so
										// those are passed as 0.
										TireChalk tireChalk = new TireChalk(item.getLocation(), item.getPlateNumber(), 0, 0, 0, createdDate, existingTirechalkExpiryDate, true);
										tireChalkingData.add(tireChalk);
									}
								}

								if (tireChalkingData.size() > 0) {
									for (TireChalk tireChalk : tireChalkingData) {
										TireChalkHelper.syncTireChalkToDB(tireChalk);
									}
								}
							}
						);
						Log.d("SCP_Test", "enforcementTask api response - cacheRequest = true completed at the end");
					}
					else {
						// First-load path: any failure shows the error toast, then falls back to
						// the cache with isNetworkError true, which suppresses the second toast.
						if(items == null) {
							networkErrorToast();
							pullFromCache(true);
							hideProgressDialog();
							return;
						}

						Log.d("SCP_Test", "enforcementTask api response - writing parking alerts in csv before");
						// Parking alerts are written only on this first-load path, never on a
						// refresh.
						Utils.writeParkingAlerts(items, PowerEnforcementActivity.this.isExternalStorageWritable(), PowerEnforcementActivity.this);
						Log.d("SCP_Test", "enforcementTask api response - writing parking alerts in csv after");

						adapter.setData(items);
						updateFilter(null);
						searchCount.setVisibility(View.VISIBLE);

						// Unlike the refresh path, this save runs on the callback thread, which
						// Retrofit puts on the Android main thread.
						SQLDataManager.getInstance().savePowerEnforcementItems(items, result.isRestricted());

						SharedPreferences savedPreferences = PreferenceManager.getDefaultSharedPreferences(ContextHolder.getInstance().getContext());
						savedPreferences.edit().putLong("timeout",System.currentTimeMillis()).apply();

						Toast.makeText(PowerEnforcementActivity.this,  String.format(getString(R.string.update_cache_success), mSelectedLot.getName()), Toast.LENGTH_SHORT).show();

						// Hide the progress dialog
						hideProgressDialog();

						// A successful first load goes straight to the plate scanner for this lot.
						launchPT();
					}
				}
				else {
                    try{
						// Error bodies are parsed as JSON for the log; any exception, such as a
						// non-JSON body, lands in the catch below with only a toast.
						JSONObject obj = new JSONObject(response.errorBody().string());
						String error = restHandler.parseError(obj);
						Utils.log("Enforcement - Lot selected - Pull from API",
								searchRequestDate,
								call.request(),
								Utils.nowTicks(),
								null,
								"Lot: "+mSelectedLot.getName()+", Failure - "+error);

						// Same fallback rule as for a null parse result: refresh uses the cache
						// only offline, first load always does.
						if (cacheRequest) {
                            if(Reachability.offlineModeEnabled())
                                pullFromCache(false);
                            else networkErrorToast();
                            hideProgressDialog();
                        } else {
                            networkErrorToast();
                            pullFromCache(true);
                            hideProgressDialog();
                        }

                    }
                    catch (Exception e){
                        networkErrorToast();
                        hideProgressDialog();
                    }
                }
			}
			@Override
			public void onFailure(Call<JsonArray> call, Throwable t) {
				Utils.log("Enforcement - Lot selected - Pull from API",
						searchRequestDate,
						call.request(),
						Utils.nowTicks(),
						null,
						"Lot: "+mSelectedLot.getName()+", Failure - "+t.getMessage());
				// A transport failure may switch the app into offline mode before the branch below
				// checks that mode.
				Reachability.enableOfflineModeOnFailure();
				if (cacheRequest) {
					if(Reachability.offlineModeEnabled())
						pullFromCache(false);
					else networkErrorToast();
					hideProgressDialog();
				} else {
				networkErrorToast();
				pullFromCache(true);
				hideProgressDialog();
            }
			}
		});
	}

	/**
	 * A tapped record opens the plate search screen for its plate, with the selected lot's id,
	 * group and name.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id)
	{
		LoginItem loginItem = SecureParkApplication.getLoginItem();
		if (loginItem != null) {
			PowerEnforcementItem item = null;
			try {
				// Subtracts three to turn a list position into an adapter index; a tap on a header
				// gives a negative index, whose exception is caught and leaves item null so
				// nothing opens.
				item = adapter.getItem(position - 3);
			}catch(Exception e){e.printStackTrace();}

			if (item != null) {
				Utils.log("Enforcement - Card clicked",
						  Utils.nowTicks(),
						  "",
						  null,
						  null,
						  String.format("%1$s - %2$s - Plate: %3$s",
						  				mSelectedLot.getlocationNumber(),
						  				mSelectedLot.getName(),
										item.getPlateNumber()));
				Log.d("SSS","Power enfocement activity line 555");
				Intent intent = new Intent(PowerEnforcementActivity.this, LicensePlateSearchActivity.class);
				intent.putExtra(LicensePlateSearchActivity.PERMIT_PARKING_KEY, true);
				intent.putExtra(LicensePlateSearchActivity.MANUAL_PAYMENT_KEY, true);
				intent.putExtra(LicensePlateSearchActivity.VIOLATION_HISTORY_KEY, true);
				intent.putExtra(LicensePlateSearchActivity.PLATE_NUMBER_KEY, item.getPlateNumber());
				intent.putExtra(LicensePlateSearchActivity.VENDOR_ID_KEY, loginItem.getVendorId());
				intent.putExtra("lot_id", mSelectedLot.getId());
				intent.putExtra("group_id", mSelectedLot.getGroupId());
				intent.putExtra("lot_name", mSelectedLot.getName());
				startActivityForResult(intent, 20001);
			}
		}
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		// Cancels any running task when the screen goes to the background.
		cancelTask();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		
		// Check if the cache has expired
		Long timeout = PreferenceManager.getDefaultSharedPreferences(ContextHolder.getInstance().getContext()).getLong("timeout", 0);

		int minutes = (int) TimeUnit.MILLISECONDS.toMinutes(System.currentTimeMillis() - timeout);

		// A timeout of 10:00 seen at 10:03 gives 3 minutes, above 1, so the toast shows; 0 ms or a
		// gap under two minutes shows nothing.
		if (timeout > 0 && minutes > 1) {
			Toast.makeText(this, 
					String.format(getString(R.string.cache_expired), minutes),
					Toast.LENGTH_LONG).show();			
		}
		
		// Every resume with a lot chosen starts a refresh, including the first resume after
		// onCreate when the lot came from the intent.
		if (mSelectedLot != null) 
			enforcementTask(mSelectedLot.getId(), true);
	}
	
	// -------------------------
	// LISTENERS FOR FILTER CONTROL
	// -------------------------
	@Override
	public void onItemSelected(AdapterView<?> parent,
			View v, int position, long id)
	{
		EditText filterPlate = listFilter.findViewById(R.id.power_filter_plate);
		
		// The placeholder clears the list, hides the plate field, the count and the refresh
		// button, and leaves mSelectedLot as it was.
		if (position == 0) {

    		filterPlate.setVisibility(View.GONE);
    		
			adapter.setData(null);
			updateFilter(null);
			searchCount.setVisibility(View.GONE);

    		btnUpdateCache.setVisibility(View.GONE);
			
		} else {
			
    		filterPlate.setText(null);
			filterPlate.setVisibility(View.VISIBLE);

			// Search the selected lot
			mSelectedLot = mLots.get(position - 1);
						
			btnUpdateCache.setVisibility(View.VISIBLE);
			btnIssueViolation.setVisibility(View.VISIBLE);
			// In offline mode no request is made; otherwise the first load also opens the scanner
			// when it succeeds.
			if(Reachability.offlineModeEnabled())
                pullFromCache(false);
            else
				enforcementTask(mSelectedLot.getId(), false);
		}
	}

	/**
	 * Shows the selected lot's cached records and reports their age; isNetworkError true means the
	 * caller has already shown an error toast.
	 */
	private void pullFromCache(boolean isNetworkError) {
		long requestTime = Utils.nowTicks();
		EditText filterPlate = listFilter.findViewById(R.id.power_filter_plate);
		ArrayList<PowerEnforcementItem> items = SQLDataManager.getInstance().getCachedPowerEnforcementItems(mSelectedLot.getId(), true);
		
		if (items!=null && items.size() > 0){
			
			// Determine how old the cache is
			String created=items.get(0).getCreated();
			Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			Calendar cache = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			// The age comes from the first record's created field; if it cannot be parsed, cache
			// keeps the current time and the age comes out as 0.
			try{ cache.setTime(SecureParkApplication.getISODateTimeFormat().parse(created)); }
			catch(ParseException pe){ SecureParkApplication.LogError(pe); }

			int minutes = (int) TimeUnit.MILLISECONDS.toMinutes(now.getTimeInMillis()-cache.getTimeInMillis());
			
			// Data created at 10:00 UTC and read at 10:07 UTC is 7 minutes old, so the "expired"
			// toast shows; an age of 0 or 1 shows the offline notice only when no network error
			// preceded it.
			if (minutes > 1) {
				Toast.makeText(this, 
						String.format(getString(R.string.cache_expired_data), minutes),
						Toast.LENGTH_LONG).show();					
			} else if (!isNetworkError) {
				Toast.makeText(this, 
						String.format(getString(R.string.update_cache_offline), minutes),
						Toast.LENGTH_LONG).show();					
			}

			String result="";
			// Comma-joined list of plates, e.g. "ABC123,XYZ9," with a trailing comma, kept only
			// for the log.
			for(PowerEnforcementItem item:items){result+=item.getPlateNumber()+",";}

			Utils.log("Enforcement - Lot pull from cache",
					  requestTime,
					  "",
					  Utils.nowTicks(),
					  result,
					  String.format("%1$s - %2$s - Cache age: %3$d minutes",
							  		mSelectedLot.getlocationNumber(),
							  		mSelectedLot.getName(),
							  		minutes));

			
			adapter.setData(items);
			updateFilter(null);
			searchCount.setVisibility(View.VISIBLE);
		}else{
			if (!isNetworkError){
				Utils.log("Enforcement - Lot pull from cache - No data",
						  Utils.nowTicks(),
						  "",
						  null,
						  null,
						  mSelectedLot.getlocationNumber()+" - "+mSelectedLot.getName());
				Toast.makeText(this, 
						String.format(getString(R.string.offline_cache_empty_error), mSelectedLot.getName()),
						Toast.LENGTH_LONG).show();					
			}
	 		
			// With no cached rows the list is emptied and the refresh button hidden, yet the plate
			// field stays visible for manual entry.
			filterPlate.setVisibility(View.VISIBLE);
			adapter.setData(null);
			updateFilter(null);
			searchCount.setVisibility(View.GONE);
	 		
    		btnUpdateCache.setVisibility(View.GONE);
		}
	}

	/**
	 * Stores the count returned by getAuditLogCount(false) in TotalLogsToSubmit; nothing is
	 * submitted here.
	 */
	private void submitLog()
	{
		TotalLogsToSubmit = SQLDataManager.getInstance().getAuditLogCount(false);
	}


	@Override
	protected void  onVisibleHeightChange(int fullHeight, final int currentHeight){
		super.onVisibleHeightChange(fullHeight, currentHeight);
				
		EditText controlToFocus = findViewById(R.id.power_filter_plate);
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) controlToFocus.getLayoutParams();
		// For a field top of 40 px and a top margin of 20 px this gives 40 + 15 = 55 px.
		final int scrollMarginTop = (int) (controlToFocus.getTop() + (layoutParams.topMargin*0.75));
		
		// A full height of 1900 px and a visible height of 1100 px differ by 800 px, so the
		// keyboard counts as shown.
		if (fullHeight - currentHeight > 100) {
			// The keyboard is shown
			//
			// Add a footer so the list can scroll the filter to the top
			list.addFooterView(footer);
			
			// Position 1 is scrolled to a negative offset so the filter field ends up near the top
			// edge.
			list.smoothScrollToPositionFromTop(1, scrollMarginTop * -1, 195);
		} else {
			
			// The keyboard is hidden
			//
			if (list.getLastVisiblePosition() == list.getCount() - 1) {
				// If we're at the bottom
								
				list.post(new Runnable() {
						public void run() {
						  list.smoothScrollToPositionFromTop(1, scrollMarginTop, 195);
						}
				});
				
				// The 195 ms delay equals the scroll duration, so the footer goes away only after
				// the scroll back has finished.
				list.postDelayed(new Runnable() {
				    public void run() {
				        list.removeFooterView(footer);
				    }
				}, 195);
			} else {
				list.removeFooterView(footer);
			}
		}
	}
	// Add a first item with plate number entry if no result
	private void checkEmptyCardConditions(int count) {

		// Called from the adapter observer with the visible row count; zero rows add the empty
		// card so a plate can still be chalked from it.
		if (count < 1) {
			// The flag keeps repeated empty results from adding the same header view again.
			if ( ! emptyCardAdded) {
				addListHeaderView(emptyCardView);
			}
			if (this.allowancePlateNumber!=null){
				// Copies the current filter text, so a search with no match offers that plate on
				// the card.
				allowancePlateNumber.setText(((EditText)listFilter.findViewById(R.id.power_filter_plate)).getText());
			}
			emptyCardAdded = true;
		} else {
			// Removing is safe while the card is not attached, so this runs on every non-empty
			// change.
			list.removeHeaderView(emptyCardView);
			emptyCardAdded = false;
		}
	}

	/**
	 * The adapter's Filter runs asynchronously; when it publishes its result the observer updates
	 * the count and the empty card. The check skips the call until the filter header exists.
	 */
	private void updateFilter(String filter)
	{
		if (listFilter != null)
		{
			adapter.getFilter().filter(filter);
		}
	}


	/**
	 * Each keystroke in the plate field refilters the list.
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
		updateFilter(s.toString());
	}

	/**
	 * Scanner button path for the chosen lot: offline it reads the cache, writes parking alerts
	 * and opens the scanner; online the first-load fetch does the same once it succeeds.
	 */
	private void search(LotItem item){

		// Any pending task is cancelled before a new search starts.
		cancelTask();
		
		if (Reachability.offlineModeEnabled()){

			ArrayList<PowerEnforcementItem> items = SQLDataManager.getInstance().getCachedPowerEnforcementItems(item.getId(), true);
			
			// The age toast appears only when the cache has rows; the alerts file and the scanner
			// follow either way.
			if (items.size() > 0){
				String created=items.get(0).getCreated();
				Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
				Calendar cache = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
				try{ cache.setTime(SecureParkApplication.getISODateTimeFormat().parse(created)); }
				catch(ParseException pe){ SecureParkApplication.LogError(pe); }
	
				int minutes = (int) TimeUnit.MILLISECONDS.toMinutes(now.getTimeInMillis()-cache.getTimeInMillis());
	
				Toast.makeText(this, 
						String.format(getString(R.string.offline_get_cache_success), item.getName(), minutes),
						Toast.LENGTH_LONG).show();					
			}

			Utils.writeParkingAlerts(items, this.isExternalStorageWritable(),this);
			launchPT();
		}else {
			enforcementTask(item.getId(), false);
		}
	}

	/**
	 * Opens the plate scanner with request code 77, so its result returns to the first branch of
	 * onActivityResult.
	 */
	void launchPT(){
        startActivityForResult(
				
				new Intent(PowerEnforcementActivity.this, PlateScanActivity.class)
				.putExtra("lot_id", mSelectedLot.getId())
				.putExtra("tire_chalk_enabled", mSelectedLot.getTireChalkingEnabled())
				.putExtra("group_id", mSelectedLot.getGroupId())
				
				, REQUESTCODE_MANUALLY_EDIT);
	}
	
	/**
	 * Code 77 with RESULT_OK carries a scanned plate into the filter. Any other result is read as
	 * a scanner message: whitelist miss, missing license or bad invocation. Without data the
	 * message is 0 and nothing happens.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Writing the plate into the filter triggers onTextChanged, which filters the list to that
		// plate.
		if (requestCode == REQUESTCODE_MANUALLY_EDIT && resultCode == Activity.RESULT_OK ) {
			if (data.hasExtra("scanned_plate")) {
				mCurrentPlate=Utils.getPlateSafeString(data.getExtras().getString("scanned_plate"));
				((EditText)listFilter.findViewById(R.id.power_filter_plate)).setText(mCurrentPlate);
			}
		}else{

			int validationMessage = data != null ? data.getExtras().getInt("message") : 0;

            // Whitelist miss: the confidence stored in preferences decides whether the plate is
            // confirmed by hand first.
            if (validationMessage == PT_ANPR_NOTONWHITELIST){						

				mCurrentPlate=data.getExtras().getString("anpr_not_in_whitelist");

				data.getExtras().getString("preferences_saveimages_path");
				String strConfidence = data.getExtras().getString("preferences_confGoodread");
				// The preference value arrives as a String and is parsed here; the read confidence
				// already arrives as an int.
				int confidenceGoodread = Integer.parseInt(strConfidence);
				int confidenceRead     = data.getExtras().getInt("anpr_not_in_whitelist_conf");

				
				// With a good-read threshold of "80", a read at 65 opens the confirm dialog and a
				// read at 90 goes straight to plateValidation.
				if (confidenceRead < confidenceGoodread){
					plateConfirmDialog();
				}else{
					plateValidation();
				}

            }else if(validationMessage == PT_LICENSE_MISSING_OR_INVALID){

								
				// The device id from the scanner is saved with commit, which writes synchronously,
				// before the license request uses it.
				String duid = data.getExtras().getString("duid");
				
				SharedPreferences.Editor editor = getSharedPreferences(this.getString(R.string.application_preferences), MODE_PRIVATE).edit();
				editor.putString("TalvarenID",duid);

				// Commit the edits!
				editor.commit();

				showProgressDialog(getString(R.string.lpr_generating_license));
				LPRService lprService = RetrofitClientInstance.getRetrofitInstance().create((LPRService.class));
				final LPRRESTHandler restHandler = new LPRRESTHandler();
				HashMap<String, Object> params = new HashMap<>();
				params.put("UserID",SecureParkApplication.getLoginItem().getGuid());
				params.put("TalvarenID", duid);

				// On success the new key is stored on the saved login item and the scanner
				// reopens; on any other status the progress dialog is closed with an error toast.
				Call<JsonObject> call = lprService.generatelicense(params);
				call.enqueue(new Callback<JsonObject>() {
					@Override
					public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {
						// Handle http exceptions
					if (response.code() == 200) {
						JsonObject result = response.body();

						// The handler's parse result is cast to String and kept in licenseKey and
						// in the database login item.
						licenseKey = (String) restHandler.parse(result);
						LoginItem loginItem = SQLDataManager.getInstance().getLoginItem();
						loginItem.setTalvarenKey(licenseKey);
						SQLDataManager.getInstance().saveLoginItem(loginItem);
						launchPT();

					}
					else {
						networkErrorToast();
						hideProgressDialog();
					}
					}
						@Override
						public void onFailure(@NonNull Call<JsonObject> call, @NonNull Throwable t) {
							// Offline mode is switched on only when the failure's class is exactly
							// IOException and no connection is found; a subclass of IOException
							// does not match.
							if (t.getClass()== IOException.class && !Reachability.isInternetConnected()){
								Reachability.enableOfflineModeOnFailure();
							}
							networkErrorToast();
							hideProgressDialog();
						}
					});

            }else if(validationMessage == PT_INVALID_INVOCATION){
            	// Bad invocation only shows a toast; no state changes.
            	Toast.makeText(this, R.string.lpr_invalid_invocation, Toast.LENGTH_LONG).show();
            }

		} 
		
		
	}
	
	/**
	 * Lets the user correct a low-confidence read; confirming upper-cases the text, cleans it and
	 * continues with plateValidation, while cancelling stops the flow.
	 */
	void plateConfirmDialog(){
	
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_CLASS_TEXT);
		input.setText(mCurrentPlate);
		input.setGravity(Gravity.CENTER_HORIZONTAL);
		alert.setView(input)
			.setTitle(R.string.lpr_confirm_plate)
			.setCancelable(true)
			.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					// Upper-casing happens before getPlateSafeString, so the cleaned plate is
					// already in capitals.
					mCurrentPlate = Utils.getPlateSafeString(input.getText().toString().toUpperCase());
					plateValidation();
				}
			}).show();
	}

	/**
	 * Lots with tire chalking enabled go through the chalk flow; all others open the plate search
	 * directly.
	 */
	void plateValidation(){

		if(mSelectedLot.getTireChalkingEnabled()){
			tireChalk(mCurrentPlate, false);
		}else{
			Log.d("SSS","1122 mplate "+mCurrentPlate);
			searchPlate(mCurrentPlate);
		}
	}
	
	/**
	 * Opens the plate search screen with permit, payment and violation history enabled; it does
	 * nothing when no login item is present.
	 */
	private void searchPlate(String plate){
		
		LoginItem loginItem = SecureParkApplication.getLoginItem();

		if (loginItem != null) {
			Log.d("SSS","Power enfocement activity line 1134 plate "+plate);
			Intent intent = new Intent(PowerEnforcementActivity.this, LicensePlateSearchActivity.class);
			intent.putExtra(LicensePlateSearchActivity.PERMIT_PARKING_KEY, true);
			intent.putExtra(LicensePlateSearchActivity.MANUAL_PAYMENT_KEY, true);
			intent.putExtra(LicensePlateSearchActivity.VIOLATION_HISTORY_KEY, true);
			intent.putExtra(LicensePlateSearchActivity.PLATE_NUMBER_KEY, plate);
			intent.putExtra(LicensePlateSearchActivity.VENDOR_ID_KEY, loginItem.getVendorId());
			intent.putExtra("lot_id", mSelectedLot.getId());
			intent.putExtra("group_id", mSelectedLot.getGroupId());
			
			startActivityForResult(intent, 20001);
		}
	}
	
	/**
	 * Chalks a plate for the selected lot, or searches it directly when
	 * TireChalkHelper.denyTireChalk says no chalk is allowed. isAllowanceAddCall marks calls from
	 * the empty card, which show a progress dialog.
	 */
	private void tireChalk(String plateNumber, final boolean isAllowanceAddCall) {
		Utils.log("LPR Power Enforcement Activity - Tire chalk",
				  Utils.nowTicks(),
				  "",
				  null,
				  null,
				  String.format("Lot ID: %1$s - Plate: %2$s", Integer.toString(mSelectedLot.getId()), plateNumber));
		if (isAllowanceAddCall) {
			showProgressDialog(getString(R.string.waiting));
		}

		// When denied, the plate goes to the search screen instead and no chalk is sent.
		if (TireChalkHelper.denyTireChalk(plateNumber, mSelectedLot)) {
			searchPlate(plateNumber);

		} else {
			// These use LastLocation, not this class's GPS field; without a fix all three values
			// are 0.
			Double latitude = (LastLocation == null) ? 0 : LastLocation.getLatitude();
			Double longitude = (LastLocation == null) ? 0 : LastLocation.getLongitude();

			Float accuracy = (LastLocation == null) ? 0 : LastLocation.getAccuracy();
			Date expiryDate = TireChalkHelper.generateExpiryDateForLot(mSelectedLot);

			TireChalk tireChalk = new TireChalk(mSelectedLot.getId(), plateNumber,
					latitude, longitude, accuracy,
					Calendar.getInstance().getTime().getTime(), expiryDate.getTime());
			// The send result comes back through TireChalkSenderCallback or
			// TireChalkSenderNetworkError, while the refresh below starts at once without waiting
			// for it.
			new TireChalkHelper(tireChalk, this, true).sendTireChalk(isAllowanceAddCall);
			enforcementTask(mSelectedLot.getId(),true);
		}
	}

	/**
	 * The return value depends only on whether external storage is mounted; a missing write
	 * permission triggers a request whose answer is not awaited.
	 */
	private boolean isExternalStorageWritable() {
		if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) )
		{
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_FILE);
		}
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			return true;
		}
		return false;
	}
	
	/**
	 * Creates the app's folder under external storage if needed and returns a File for the
	 * subdirectory inside it, without creating that subdirectory.
	 */
	private File externalSecureParkDirectory(String subdirectory) throws IOException{
		File mediaStorageDirectory = new File(Environment.getExternalStorageDirectory(),"Securepark_HH_LPR");
		mediaStorageDirectory.mkdirs();
		return new File(mediaStorageDirectory,subdirectory);
	}

	/**
	 * Maps the chalk send result: 200 opens the plate search, 201 confirms the chalk and
	 * refreshes, any other code shows a network error.
	 */
	@Override
	public void TireChalkSenderCallback(int resultCode, String plate, boolean isAllowanceAddCall) {
		hideProgressDialog();

		// Handle http exceptions
		if (resultCode == HttpURLConnection.HTTP_OK) {
			searchPlate(plate);
		} else if (resultCode == HttpURLConnection.HTTP_CREATED) {

			// The filter is cleared before the refresh so the new list is not narrowed to the
			// chalked plate.
			Toast.makeText(this, R.string.lpr_tirechalk_success, Toast.LENGTH_SHORT).show();
			power_filter_plate.setText("");
			enforcementTask(mSelectedLot.getId(),true);
		} else {
			hideProgressDialog();
			networkErrorToast();
		}
	}

	/**
	 * On a network failure the list is still refreshed, which uses the cache if the check below
	 * has switched offline mode on.
	 */
	@Override
	public void TireChalkSenderNetworkError(Throwable t) {
		hideProgressDialog();
		// Same exact-IOException rule as the license request before offline mode is switched on.
		if (t.getClass()== IOException.class && !Reachability.isInternetConnected()){
			Reachability.enableOfflineModeOnFailure();
		}
		enforcementTask(mSelectedLot.getId(),true);
		networkErrorToast();
	}

	/**
	 * Offline chalk results are left to the base activity unchanged.
	 */
	@Override
	public void TireChalkSenderCallbackFromOffline(int resultCode, String plate, boolean isAllowanceAddCall) {
		super.TireChalkSenderCallbackFromOffline(resultCode, plate, isAllowanceAddCall);
	}

	/**
	 * Only resubmitted plate activity is passed up; the result of a direct send from
	 * sendPlateActivity is ignored.
	 */
	@Override
	public void PlateSenderCallback(boolean isResubmitCall) {
		if (isResubmitCall)
			super.PlateSenderCallback(true);
	}

	/**
	 * Network errors are handled only for resubmissions; direct sends fail silently here.
	 */
	@Override
	public void PlateSenderNetworkError(boolean isResubmitCall) {
		if (isResubmitCall)
			super.PlateSenderNetworkError(true);
	}

    /**
     * Required by the listener interface; the placeholder entry already covers the "no lot" state.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
