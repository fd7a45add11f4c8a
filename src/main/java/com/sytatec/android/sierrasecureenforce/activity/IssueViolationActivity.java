/*
 * Runs a three-step form for issuing a parking violation: vehicle, then location, then violation
 * details. Each choice is made through a TextSpinner picker; groups come from the login, lots from
 * the chosen group, violation types from the chosen lot, and the other choices from lookup tables.
 * Preview and submit build an IssuedViolationItem with getViolationData, then check the plate with
 * the server, or with cached data when offline, and may raise a dialog when an active validation
 * or monthly parker is found. createViolation leads, through an optional plate confirmation, to
 * onPlateVerified and submitViolation, which posts the batch, saves it locally and prints.
 * Printing goes either to a Zebra printer found by Bluetooth discovery, using generated ZPL, or
 * through PrintTask. GPS updates feed reverse geocoding of the address field, and form state is
 * kept across recreation through the save and load helpers.
 */
package com.sytatec.android.sierrasecureenforce.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.InputFilter;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sytatec.android.sierrasecureenforce.AppConstants;
import com.sytatec.android.sierrasecureenforce.ContextHolder;
import com.sytatec.android.sierrasecureenforce.PreviewVoilationDialog;
import com.sytatec.android.sierrasecureenforce.PreviewVoilationInterface;
import com.sytatec.android.sierrasecureenforce.R;
import com.sytatec.android.sierrasecureenforce.SecureParkApplication;
import com.sytatec.android.sierrasecureenforce.data.SQLDataManager;
import com.sytatec.android.sierrasecureenforce.fragment.AdditionalPhotosFragment;
import com.sytatec.android.sierrasecureenforce.fragment.PlateConfirmFragment;
import com.sytatec.android.sierrasecureenforce.network.Reachability;
import com.sytatec.android.sierrasecureenforce.network.RetrofitClientInstance;
import com.sytatec.android.sierrasecureenforce.network.utils.SearchRESTHandler;
import com.sytatec.android.sierrasecureenforce.network.utils.SearchService;
import com.sytatec.android.sierrasecureenforce.network.utils.ViolationRESTHandler;
import com.sytatec.android.sierrasecureenforce.network.utils.ViolationService;
import com.sytatec.android.sierrasecureenforce.types.ColorItem;
import com.sytatec.android.sierrasecureenforce.types.ConditionMet;
import com.sytatec.android.sierrasecureenforce.types.DialogChoice;
import com.sytatec.android.sierrasecureenforce.types.GeneralItem;
import com.sytatec.android.sierrasecureenforce.types.GroupItem;
import com.sytatec.android.sierrasecureenforce.types.IssuedViolationItem;
import com.sytatec.android.sierrasecureenforce.types.LoginItem;
import com.sytatec.android.sierrasecureenforce.types.LotItem;
import com.sytatec.android.sierrasecureenforce.types.MakeItem;
import com.sytatec.android.sierrasecureenforce.types.MonthItem;
import com.sytatec.android.sierrasecureenforce.types.PlateActivity;
import com.sytatec.android.sierrasecureenforce.types.PlateActivityType;
import com.sytatec.android.sierrasecureenforce.types.PowerEnforcementItem;
import com.sytatec.android.sierrasecureenforce.types.ProvinceItem;
import com.sytatec.android.sierrasecureenforce.types.RESTViolationItem;
import com.sytatec.android.sierrasecureenforce.types.SearchResultItem;
import com.sytatec.android.sierrasecureenforce.types.SecureParkLPRItem;
import com.sytatec.android.sierrasecureenforce.types.TicketBookTicket;
import com.sytatec.android.sierrasecureenforce.types.TireChalk;
import com.sytatec.android.sierrasecureenforce.types.UserSignature;
import com.sytatec.android.sierrasecureenforce.types.ViolationTypeItem;
import com.sytatec.android.sierrasecureenforce.types.YearItem;
import com.sytatec.android.sierrasecureenforce.utils.BaseActivitySettings;
import com.sytatec.android.sierrasecureenforce.utils.BitmapHelper;
import com.sytatec.android.sierrasecureenforce.utils.CameraHelper;
import com.sytatec.android.sierrasecureenforce.utils.CommentTextFilter;
import com.sytatec.android.sierrasecureenforce.utils.CustomAdapterDialog;
import com.sytatec.android.sierrasecureenforce.utils.PlateSender;
import com.sytatec.android.sierrasecureenforce.utils.PrintModel;
import com.sytatec.android.sierrasecureenforce.utils.PrintTask;
import com.sytatec.android.sierrasecureenforce.utils.PrintTaskZebra;
import com.sytatec.android.sierrasecureenforce.utils.PrinterControl.BixolonPrinter;
import com.sytatec.android.sierrasecureenforce.utils.SignatureHandler;
import com.sytatec.android.sierrasecureenforce.utils.TextFilter;
import com.sytatec.android.sierrasecureenforce.utils.TicketBookSync;
import com.sytatec.android.sierrasecureenforce.utils.TireChalkHelper;
import com.sytatec.android.sierrasecureenforce.utils.Utils;
import com.sytatec.android.sierrasecureenforce.utils.ZPLGenerator;
import com.sytatec.android.sierrasecureenforce.zeebra.dialog.SelectZeebraPrinterDialog;
import com.sytatec.android.sierrasecureenforce.zeebra.util.SettingsHelper;
import com.sytatec.android.sierrasecureenforce.zeebra.util.UIHelper;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.printer.discovery.BluetoothDiscoverer;
import com.zebra.sdk.printer.discovery.DiscoveredPrinter;
import com.zebra.sdk.printer.discovery.DiscoveryHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Serves as the click listener for every button wired in onCreate, and as the plate confirmation
 * listener whose onPlateVerified continues submission. It is also the additional photos delegate
 * and the Zebra Bluetooth DiscoveryHandler; its foundPrinter, discoveryFinished and discoveryError
 * callbacks arrive from the discovery started by getNearbyBluetoothDevices.
 */
public class IssueViolationActivity extends LoggedActivity implements View.OnClickListener,
        PlateConfirmFragment.VerifiedListener, AdditionalPhotosFragment.AdditionalPhotosDelegate, DiscoveryHandler {

	private static final String GEOTAG = "REVERSE_GEO";
	/**
	 * Newest GPS location from the listener in startLocationUpdater. Because it is static, every
	 * instance shares it and it keeps its value after this screen closes. Reverse geocoding falls
	 * back to the base class's LastLocation when it is null; getViolationData writes "0.0"
	 * coordinates instead.
	 */
	protected static Location IssueViolationLastLocation;
	private LocationListener locationUpdater;
	/**
	 * Set once the permission answer arrives, so onResume stops asking after the user has replied.
	 */
	private boolean locationPermissionAnswered = false;
	private static final String TAG = "PrinterTest1";
	/**
	 * Created only when the configured printer type is Zebra, in initializeZebraVariables; print
	 * calls that method again if it is still null.
	 */
	PrintTaskZebra printTaskZebra;
	/**
	 * Printers found by Bluetooth discovery, shared with the selection dialog. foundPrinter adds
	 * to it on the UI thread and drops duplicates by MAC address.
	 */
	List<DiscoveredPrinter> listPrinters;

	/**
	 * Written only by submitLog, with the audit log count from the database.
	 */
	private int TotalLogsToSubmit;
	/**
	 * Each picker stores only the ID of its choice. The group choice decides the lot choices and
	 * the lot choice decides the violation choices; the rest read lookup tables.
	 */
	private TextSpinner<GroupItem> mGroupSpinner;
	private TextSpinner<LotItem> mLotSpinner;
	private TextSpinner<MakeItem> mMakeSpinner;
	private TextSpinner<ColorItem> mColorSpinner;
	private TextSpinner<MonthItem> mMonthSpinner;
	private TextSpinner<YearItem> mYearSpinner;
	private TextSpinner<ViolationTypeItem> mViolationSpinner;
	private TextSpinner<ProvinceItem> mProviceSpinner;

	private EditText mEditViewComment;
	private EditText mEditViewPlate;
	private EditText mEditViewLocationDetails;
	private EditText mEditViewNote;
	private EditText mEditViewAddress;

	private ImageView mImageView;
	private View mImageViewParent;
	private CameraHelper.CameraIntent mCameraIntent;

	/**
	 * Stamped with the secure clock by resetForm and kept across recreation.
	 */
	private Date mToday;
	/**
	 * Search key from the launching intent; resetForm(false) puts it in the plate field.
	 */
	private String mKey;
	/**
	 * Invoice number computed in getViolationData from the lot prefix and randomString. Once set,
	 * it is sent as InvoiceNumber in the online plate check.
	 */
	private String mInvoice;
	/**
	 * Identity of the violation and the local duplicate key checked by save and submitViolation.
	 * It is saved with the instance state, so a recreated screen keeps the same identity.
	 */
	private String mGUID;
	/**
	 * Single-element batch posted by submitViolation. It is rebuilt whenever issuedViolation
	 * changes: in getViolationData, in onPlateVerified and after ZPL generation for Zebra
	 * printers.
	 */
	RESTViolationItem[] mSubmitParams;
	SelectZeebraPrinterDialog zeebraPrinterDialog;

	/**
	 * Last violation built by getViolationData. createViolation, onPlateVerified, submitViolation,
	 * save, print and sendPlateActivity all read it, so a preview or submit must have built it
	 * first.
	 */
	private IssuedViolationItem issuedViolation;
	private BaseActivitySettings settings;
	private int LotId;
	private int GroupId;
	
	/**
	 * Record of the dialog buttons the officer pressed, each with the secure time, the type value
	 * and the button text. It is attached to the violation, saved with the instance state and
	 * cleared by resetForm.
	 */
	private ArrayList<DialogChoice> mDialogChoices;

	private Button mUpdateAddressButton;
	private LinearLayout layoutStepVehicle;
	private LinearLayout layoutStepLocation;
	private LinearLayout layoutStepVoilations;
	private ImageView ivStepVehicle, ivStepLocation, ivStepVoilation;
	private RelativeLayout layoutProgress;
	private UIHelper helper = new UIHelper(this);



	public ArrayList<File> extraImgsFromPrevActivity;
	private AdditionalPhotosFragment additionalPhotos;
	/**
	 * True when the login enables ticket books. The invoice is then the ticket book number with no
	 * prefix, and submitViolation marks that ticket used.
	 */
	private boolean ticketBookEnabled = false;
	String ZPLString ="";
	String locationFromGeo ="";
	private TicketBookTicket ticketBookTicket;
	private ViolationTypeItem violationTypeItem;
	/**
	 * Lot prefix from the database with any "anyType{}" text removed; set in getViolationData.
	 */
	private String prefix;
	/**
	 * Invoice seed: the next ticket book number when ticket books are on, otherwise a random ID
	 * from Utils.getRandomID.
	 */
	private String randomString;
	/**
	 * Invoice picture file. When non-null, onCreate shows it and getViolationData sends it as PNG
	 * Base64 unless a camera photo replaces it.
	 */
	File invoceFile;




	/**
	 * Builds the screen in a fixed order: Zebra setup, layout, view lookup, form creation, reset,
	 * picker restore, preselection of group, lot and province, text restore, GPS start, then the
	 * invoice seed. The pickers must exist before resetForm uses them. The preselection must
	 * follow each picker's onCreate, because that call overwrites the selected ID.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Photos passed in by the previous screen are copied to a list. After a successful
		// submission each file that still exists is deleted.
		if(getIntent().hasExtra("extra_images")){
			ArrayList<File> imgs = (ArrayList<File>) getIntent().getSerializableExtra("extra_images");
			extraImgsFromPrevActivity=new ArrayList<>();
			 for ( File img : imgs ) {
				 extraImgsFromPrevActivity.add(img);
			 }
		}
		// Runs before the layout is set. For Zebra printers it creates the print task and the
		// printer dialog, and starts Bluetooth discovery at once.
		initializeZebraVariables();

		// Fresh identity for each launch; a saved instance state replaces it below.
		mGUID = UUID.randomUUID().toString();
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        settings = new BaseActivitySettings();
		settings.Title = getString(R.string.issue_violation);
		settings.BackgroundDrawable = R.drawable.img_bg_banner_issueviolation;
		settings.reloadIconDrawable = R.drawable.ic_close_white;
		settings.ShowReloadOptions = true;

        // returns logged user
        LoginItem loginItem = SecureParkApplication.getLoginItem();

		settings.ShowAboutButton = true;

		// The LPR button follows the LPR item's enabled flag only when the login carries an LPR
		// item.
		SecureParkLPRItem secureParkLPRItem = loginItem.getSecureParkLPRItem();

		if (secureParkLPRItem != null){
			settings.ShowLPRButton = secureParkLPRItem.getEnabled();
        }
		
		// The layout must be set before any findViewById below, which would otherwise return null.
		setLayout(R.layout.issue_violation_new, settings);

		findViewById(R.id.violation_camera_button).setOnClickListener(this);
		findViewById(R.id.violation_SubmitAndPrint).setOnClickListener(this);
		findViewById(R.id.btnMoveToStep1).setOnClickListener(this);
		findViewById(R.id.btnMoveToStep2).setOnClickListener(this);
		findViewById(R.id.btnMoveToStep3).setOnClickListener(this);
		findViewById(R.id.btnMoveBackToStep2).setOnClickListener(this);
		findViewById(R.id.btnShowPreview).setOnClickListener(this);

		mUpdateAddressButton = findViewById(R.id.btn_get_reverse_geo);
		mUpdateAddressButton.setOnClickListener(this);
		mUpdateAddressButton.setEnabled(true);
		
		mUpdateAddressButton.setVisibility(View.VISIBLE);

		layoutProgress = findViewById(R.id.layoutProgress);

		//Layout of step1,step2,step3
		layoutStepVehicle = findViewById(R.id.layoutStep1);
		layoutStepLocation = findViewById(R.id.layoutStep2);
		layoutStepVoilations = findViewById(R.id.layoutStep3);

		ivStepVehicle = findViewById(R.id.ivStepVehicle);
		ivStepLocation = findViewById(R.id.ivStepLocation);
		ivStepVoilation = findViewById(R.id.ivStepVoilation);

		// The fragment is declared in the layout, so it exists once the layout is set; the
		// delegate receives its delete requests.
		additionalPhotos = (AdditionalPhotosFragment)getFragmentManager().findFragmentById(R.id.issue_violation_additional_photos_fragment);
		additionalPhotos.setDelegate(this);
		
		// A missing lot or group extra gives 0, which the later checks treat as no preselection.
		mKey = getIntent().getStringExtra("search_key");
		LotId = getIntent().getIntExtra("lot_id", 0);
		GroupId = getIntent().getIntExtra("group_id", 0);

		// initializeForm creates the pickers that resetForm then clears. resetForm(false) also
		// fills the plate from the search key and reselects the intent's group and lot.
		initializeForm();
		resetForm(false);

		if(invoceFile != null){
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 1;
			Bitmap bitmap= BitmapFactory.decodeFile(invoceFile.getAbsolutePath(), options);
			showImage(bitmap);
		}

		// Each picker's onCreate hooks up its click listener and sets its ID from the bundle, or
		// to -1 when there is no bundle. This wipes the preselection done by resetForm, so the
		// group and lot are selected again after it.
		mGroupSpinner.onCreate(savedInstanceState);
		mLotSpinner.onCreate(savedInstanceState);
		mMakeSpinner.onCreate(savedInstanceState);
		mColorSpinner.onCreate(savedInstanceState);
		mMonthSpinner.onCreate(savedInstanceState);
		mYearSpinner.onCreate(savedInstanceState);
		mViolationSpinner.onCreate(savedInstanceState);
		mProviceSpinner.onCreate(savedInstanceState);

		mDialogChoices = new ArrayList<DialogChoice>();

		// Group first: the lot picker only finds lot IDs among the selected group's lots, so
		// selecting the lot before the group would find nothing.
		if(GroupId > 0)
			mGroupSpinner.setSelectedItemID(GroupId);

		if(LotId > 0)
			mLotSpinner.setSelectedItemID(LotId);

		// The province defaults to the intent lot's province; with no lot extra, the lot is looked
		// up with ID 0.
		LotItem lotItem = SQLDataManager.getInstance().getLot(LotId);
		if(lotItem != null && lotItem.getProvinceStateId() != 0)
			mProviceSpinner.setSelectedItemID(lotItem.getProvinceStateId());
		
		// Restore saved state
		if (savedInstanceState != null)
		{
			// Bundle values override what was set above, and a missing key keeps the current value
			// because load returns it. Any failure is only logged, leaving the form as built.
			try {
				loadText(savedInstanceState, "mEditViewComment", mEditViewComment);
				loadText(savedInstanceState, "mEditViewLocationDetails", mEditViewLocationDetails);
				loadText(savedInstanceState, "mEditViewPlate", mEditViewPlate);
				loadText(savedInstanceState, "mEditViewNote", mEditViewNote);
				
				// The camera intent carries the Base64 photo, which showEncodedImage then draws
				// again.
				mCameraIntent = load(savedInstanceState, "mCameraIntent", mCameraIntent);
				mToday = load(savedInstanceState, "mToday", mToday);
				mKey = load(savedInstanceState, "mKey", mKey);
				mGUID = load(savedInstanceState, "mGUID", mGUID);
				mInvoice = load(savedInstanceState, "mInvoice", mInvoice);
				mDialogChoices = load(savedInstanceState, "mDialogChoices", mDialogChoices);
				// re-attach image to mImage		
				showEncodedImage();
			}
			catch (Exception ex)
			{	         
				LogError(ex);
			}
		}

		// Starts the GPS listener; without fine location permission it registers nothing.
		startLocationUpdater();
		// With ticket books on, the invoice seed is the next free ticket for the lot's invoice
		// configuration. No lot, or no free ticket, leaves randomString null or empty, and the
		// dialog then closes the screen when OK is pressed.
		if ((loginItem.getEnableTicketBook())) {
			ticketBookEnabled = true;
			if (lotItem != null) {
				ticketBookTicket = TicketBookSync.getNextAvailableTicket(lotItem.getInvoiceConfigurationID());
				if (ticketBookTicket != null) {
					randomString = ticketBookTicket.fullTicketNumber();
				}
			}
				if(randomString == null || randomString.isEmpty()){
					Utils.log("Enforcement - Issue Violation - No ticket book ticket.", Utils.nowTicks(), "", null, null, "Ticket Book ticket was empty.");

					new AlertDialog.Builder(this)
							.setTitle(getString(R.string.error_ticket_book))
							.setCancelable(true)
							.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									finish();
								}
							})
							.show();
			}
		}else{
			// Without ticket books the seed is a random ID, which getViolationData combines with
			// the lot prefix.
			randomString = Utils.getRandomID();
		}
	}

	/**
	 * For Zebra printers, creates the print task and the printer picker. The task's delegate
	 * prints to the stored MAC, reports when no printer is found and shows the print confirmation.
	 * A choice in the picker is stored as the default MAC before printing to it. For other printer
	 * types nothing happens, so printTaskZebra and listPrinters stay null.
	 */
	private void initializeZebraVariables(){
		if (SettingsHelper.getCurrentPrinterType(this).equalsIgnoreCase(getString(R.string.printer_type_zebra))) {
			printTaskZebra = new PrintTaskZebra(helper, new PrintTaskZebra.ZebraPrintServiceDelegate() {
				@Override
				public BaseActivity getActivity() {
					return IssueViolationActivity.this;
				}

				@Override
				public void print() {
					zebraPrint(SettingsHelper.getZebraMacAddress(IssueViolationActivity.this));
				}

				@Override
				public void showNoZebraPrinterFound() {
					showNoZebraPrinterFoundDialog();
				}

				@Override
				public void printComplete() {

				}
				@Override	public void showPrintCompleteDialog() {
					showPrintComplete();
				}
			});


			listPrinters = new ArrayList<>();
			// The picker displays listPrinters itself, so printers added by foundPrinter appear
			// after updateListAdapter.
			zeebraPrinterDialog = new SelectZeebraPrinterDialog(this, listPrinters, new SelectZeebraPrinterDialog.Callback() {
				@Override
				public void onPrinterSelected(String printerMac, SelectZeebraPrinterDialog dialog) {
					// Storing the MAC first makes later prints go straight to this printer without
					// opening the picker.
					SettingsHelper.setZebraMacAddress(IssueViolationActivity.this, printerMac);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							zeebraPrinterDialog.dismiss();
						}
					});
					zebraPrint(printerMac);
				}

				@Override
				public void onRefresh() {
					getNearbyBluetoothDevices(false);
				}
			});
			this.getNearbyBluetoothDevices(false);
		}
	}

	/**
	 * Looper.prepare lets code called on this worker thread create Handlers. printTaskZebra.print
	 * prints on a thread of its own, so this looper is quit first and Looper.loop returns at once.
	 */
	private void zebraPrint(String macAddress){
		Thread t = new Thread(()->{
			Looper.prepare();
			// The ZPL was stored on the violation by submitViolation, which runs before any print
			// path reaches here.
			printTaskZebra.print(
					macAddress,
					issuedViolation.getZPL()
					);
			Looper.myLooper().quit();
			Looper.loop();
		});
		t.start();
	}
	/**
	 * Asks whether the ticket printed. Yes and print later both log and record the answer, set
	 * result code 10001 and close the screen. Try again records the answer and calls print again,
	 * which reuses the stored MAC.
	 */
	private void showPrintComplete(){
		// query user
			if (isFinishing())
				return;
			new AlertDialog.Builder(this)
					.setTitle(R.string.print_success_confirm_title)
					.setMessage(R.string.print_success_confirm)
					.setCancelable(false)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					Utils.log("Enforcement - Issue Violation - Print confirmation", Utils.nowTicks(), "", null, null, "YES");
					addDialogChoice(AppConstants.ViolationDialogChoiceType.PrintConfirmation, R.string.yes);
					setResult(10001);
					dialog.dismiss();
					finish();
				}
			})
			.setNeutralButton(R.string.no_try_again, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					Utils.log("Enforcement - Issue Violation - Print confirmation", Utils.nowTicks(), "", null, null, "NO, TRY AGAIN");
					addDialogChoice(AppConstants.ViolationDialogChoiceType.PrintConfirmation, R.string.no_try_again);
					dialog.dismiss();
					print();
				}
			}) 
			.setNegativeButton(R.string.no_print_later, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int whichButton) {
							Utils.log("Enforcement - Issue Violation - Print confirmation", Utils.nowTicks(), "", null, null, "NO, PRINT LATER");
							addDialogChoice(AppConstants.ViolationDialogChoiceType.PrintConfirmation, R.string.no_print_later);
							setResult(10001);
							dialog.dismiss();
							finish();
						}
					})
			.create()
			.show();
	}

	/**
	 * The close icon opens the clear confirmation, dialog 1, whose yes answer runs
	 * resetForm(true).
	 */
	@Override
	protected void onReloadButtonClick()
	{
		super.onReloadButtonClick();

		Utils.log("Issue Violation Activity ", Calendar.getInstance().getTimeInMillis(), "", Utils.nowTicks(), null,
				"Reset Button on screen (x) tapped.");

		showDialog(1);
	}
	
	/**
	 * On each resume with fine location granted, Bluetooth discovery runs again and can pick up
	 * new Zebra printers. Without the permission, the request is made only until the user has
	 * answered once.
	 */
	@Override
	public void onResume()
	{
		super.onResume(); 

		hasSignatureStored(true);
		if(checkIfAlreadyhavePermission()){

			getNearbyBluetoothDevices(false);


		}else if(!locationPermissionAnswered){
			requestForSpecificPermission();
		}
	}

	/**
	 * For Zebra only, runs Bluetooth discovery on a worker thread that has its own looper.
	 * Printers arrive through foundPrinter and the end of the search through discoveryFinished.
	 * With showListDialog true, the picker opens at once on the UI thread, before any printer is
	 * found, and fills in as discovery reports.
	 */
	private void getNearbyBluetoothDevices(boolean showListDialog) {
		if (SettingsHelper.getCurrentPrinterType(this).equalsIgnoreCase(getString(R.string.printer_type_zebra))) {


			Thread t = new Thread(() -> {
				Looper.prepare();

				try {
					BluetoothDiscoverer.findPrinters(this, this);
					// If the picker is already open, it switches to its searching state.
					if(zeebraPrinterDialog != null && zeebraPrinterDialog.isShowing()){
						this.runOnUiThread(()->{
							zeebraPrinterDialog.showSearching(true);
						});
					}
				} catch (ConnectionException e) {
					// A discovery connection failure is shown in an error dialog on the GUI
					// thread.
					new UIHelper(IssueViolationActivity.this).showErrorDialogOnGuiThread(e.getMessage());
				} finally {
					// The looper is quit in every case; this thread never calls Looper.loop.
					Looper.myLooper().quit();
				}
			});
			t.start();
			if (showListDialog&& zeebraPrinterDialog != null)
				runOnUiThread(()->{
					zeebraPrinterDialog.show();
				});
		}
	}

	private boolean checkIfAlreadyhavePermission() {
		int result = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
		if (result == PackageManager.PERMISSION_GRANTED) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Asks for location, SMS and storage permissions with request code 101, which
	 * onRequestPermissionsResult matches.
	 */
	private void requestForSpecificPermission() {
		ActivityCompat.requestPermissions(this, new String[]{
						Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.RECEIVE_SMS,Manifest.permission.READ_SMS,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
				101);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 101:
				// Answered once; onResume does not ask again after a refusal.
				locationPermissionAnswered = true;
				// Only the first result, fine location, decides whether discovery runs.
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					getNearbyBluetoothDevices(false);
				} else {
					Toast.makeText(this, "Permission Rejected", Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * Discovery calls this from its own thread. The work is posted to the UI thread, so
	 * listPrinters and the picker adapter are only changed there.
	 */
	@Override
	public void foundPrinter(final DiscoveredPrinter printer) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "foundPrinter: "+ printer);
				if (!isPrinterAlreadyAdded(printer)){
					listPrinters.add(printer);
					Log.d(TAG, "printer added to list: " + listPrinters);
					if (zeebraPrinterDialog!= null)
						zeebraPrinterDialog.updateListAdapter();
				}else{
					Log.d(TAG, "printer NOT added to list : " + listPrinters);

				}
			}
		});
	}

	/**
	 * Compares MAC addresses ignoring case, so "AC:3F" and "ac:3f" count as the same printer.
	 */
	boolean isPrinterAlreadyAdded(DiscoveredPrinter printer){
		for (DiscoveredPrinter existing:listPrinters){
			if (existing.address.equalsIgnoreCase(printer.address))
				return true;
		}
		return false;
	}
	/**
	 * Clears the picker's searching state if the picker is showing. When nothing was found and no
	 * default MAC is stored, it shows a toast with the count, which is 0 in that case.
	 */
	@Override
	public void discoveryFinished() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(zeebraPrinterDialog.isShowing()){

					runOnUiThread(()->{
						zeebraPrinterDialog.showSearching(false);
					});
				}
				if (listPrinters.size() == 0 && SettingsHelper.getZebraMacAddress(IssueViolationActivity.this) == null) {

					Toast.makeText(IssueViolationActivity.this, " Discovered " + listPrinters.size() + " printers", Toast.LENGTH_SHORT).show();

					IssueViolationActivity.this.setProgressBarIndeterminateVisibility(false);
				}
			}
		});
	}

	/**
	 * Logs the discovery error text and shows it in an error dialog.
	 */
	@Override
	public void discoveryError(String s) {
		Log.d(TAG, "discoveryError: " + s);
		Utils.log("About Activity - Zebra Discovery Error - Submit", Utils.nowTicks(), "",
				Utils.nowTicks(), "", s);
		new UIHelper(this).showErrorDialogOnGuiThread(s);
	}


	
	/**
	 * Reads the offline mode preference through the context holder; with no context it reports
	 * offline mode as off.
	 */
	public static boolean offlineModeEnabled() {
        Context context = ContextHolder.getInstance().getContext();
        
        if (context == null)
                return false;
        
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);		
        return preferences.getBoolean(context.getString(R.string.preference_offline_key), false);
    }
	
	/**
	 * Returns the saved value for name, or current when the bundle has none, so defaults set
	 * before restoring survive missing keys.
	 */
	private <T extends Serializable> T load(Bundle savedInstanceState, String name, T current)
	{
		T object = (T)savedInstanceState.getSerializable(name);
		if (object != null)
			return object;
		else
			return current;
	}
	private <T extends Parcelable> T load(Bundle savedInstanceState, String name, T current)
	{
		T object = (T)savedInstanceState.getParcelable(name);
		if (object != null)
			return object;
		else
			return current;
	}
	/**
	 * The (String) null argument selects the Serializable overload, since String is Serializable
	 * and not Parcelable. Empty saved text is restored; only a missing key is skipped.
	 */
	private void loadText(Bundle savedInstanceState, String name, TextView textView)
	{
		String text = load(savedInstanceState, name, (String) null);
		if (text != null && textView != null)
			textView.setText(text);
	}
	/**
	 * Null values are not written, so load later returns its current value for that key.
	 */
	private void save(Bundle savedInstanceState, String name, Serializable value)
	{		
		if (value != null)
			savedInstanceState.putSerializable(name, value);
	}
	
	private void save(Bundle savedInstanceState, String name, Parcelable value)
	{		
		if (value != null)
			savedInstanceState.putParcelable(name, value);
	}
	
	private void saveText(Bundle savedInstanceState, String name, TextView textView)
	{
		if (textView != null)
			save(savedInstanceState, name, textView.getText().toString());
	}
	
	/**
	 * The keys written here must match those read in onCreate and by each picker's onCreate. A
	 * renamed key loses that value on recreation, because load then falls back to the current
	 * value.
	 */
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) 
	{		
		super.onSaveInstanceState(savedInstanceState);
		
	    mGroupSpinner.onSaveInstanceState(savedInstanceState);
	    mLotSpinner.onSaveInstanceState(savedInstanceState);
	    mMakeSpinner.onSaveInstanceState(savedInstanceState);
	    mColorSpinner.onSaveInstanceState(savedInstanceState);
	    mMonthSpinner.onSaveInstanceState(savedInstanceState);
	    mYearSpinner.onSaveInstanceState(savedInstanceState);
	    mViolationSpinner.onSaveInstanceState(savedInstanceState);
	    mProviceSpinner.onSaveInstanceState(savedInstanceState);
	    
	    saveText(savedInstanceState, "mEditViewComment", mEditViewComment);
	    saveText(savedInstanceState, "mEditViewLocationDetails", mEditViewLocationDetails);
	    saveText(savedInstanceState, "mEditViewPlate", mEditViewPlate);
	    saveText(savedInstanceState, "mEditViewNote", mEditViewNote);
	    
	    save(savedInstanceState, "mCameraIntent", mCameraIntent);	    
	    save(savedInstanceState, "mToday", mToday);
	    save(savedInstanceState, "mKey", mKey);
		save(savedInstanceState, "mGUID", mGUID);
		save(savedInstanceState, "mInvoice", mInvoice);
		save(savedInstanceState, "mDialogChoices", mDialogChoices);
	}
	
	/**
	 * Releases the photo bitmap and stops GPS updates; the static IssueViolationLastLocation keeps
	 * its last value.
	 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();

		if (mImageView != null) {
			BitmapHelper.removeDrawable(mImageView);
			mCameraIntent = null;
		}
		
		hideProgressDialog();
		if (locationUpdater != null)
			((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(locationUpdater);
	}
	
	/**
	 * Looks up the form views, sets the input filters and creates all eight pickers. Each picker
	 * supplies its choices, its text view and its bundle key and, where needed, what happens when
	 * choices are missing or a choice is made.
	 */
	private void initializeForm()
	{			
		mEditViewComment = findViewById(R.id.edt_comment);
		mEditViewLocationDetails = findViewById(R.id.edt_locationdetails);
		mEditViewAddress = findViewById(R.id.violation_address);
		mEditViewPlate = findViewById(R.id.violation_plate);				
		mEditViewNote = findViewById(R.id.edt_note);
		mImageView = findViewById(R.id.violation_image);
		mImageViewParent = (View)mImageView.getParent();
		
		// The plate field uses TextFilter and the free-text fields use CommentTextFilter. The
		// plate field is also passed to listenForEnterKey, and enterKeyPressed handles that view's
		// ID.
		mEditViewPlate.setFilters(new InputFilter[] { new TextFilter() });
		listenForEnterKey(mEditViewPlate);

		mEditViewLocationDetails.setFilters(new InputFilter[] {new CommentTextFilter() });
		mEditViewComment.setFilters(new InputFilter[] {new CommentTextFilter() });
		mEditViewNote.setFilters(new InputFilter[] {new CommentTextFilter() });
		mEditViewAddress.setFilters(new InputFilter[] {new CommentTextFilter() });				
	
		// Group choices come from the login. The list is cloned before Utils.sortGroups orders it
		// by LastLocation, so the login's own list keeps its order. With no groups it returns
		// null, and a tap then shows dialog 4, which closes the screen.
		mGroupSpinner = new TextSpinner<GroupItem>(getString(R.string.group_label).replace(":", "")) {
			@Override 
			public List<GroupItem> getSortedItems()
			{
				LoginItem loginItem = SecureParkApplication.getLoginItem();
				ArrayList<GroupItem> groups = loginItem.getGroups();

				if (groups != null && groups.size() > 0)
				{
					ArrayList<GroupItem> copy = (ArrayList<GroupItem>)groups.clone();
					Utils.sortGroups(copy, LastLocation);
					return copy;
				}

				return null;
			}
			@Override 
			public void noItemsFound(boolean selectedItemNeeded)
			{
				showDialog(4);
			}
			@Override 
			public TextView getTextView()
			{
				return findViewById(R.id.spn_groups);
			}
			// A new group makes the old lot and violation IDs meaningless, so both pickers are
			// reset.
			@Override
			public void onItemSelected(GroupItem groupItem)
			{
				mLotSpinner.reset();
				mViolationSpinner.reset();
			}
			@Override 
			public String getBundleKey()
			{
				return "mGroupSpinner";
			}
		};

		// setSelectedItemID does not call onItemSelected, so this preselection leaves the lot and
		// violation pickers alone.
		if(GroupId > 0)
			mGroupSpinner.setSelectedItemID(GroupId);

		// Lot choices are the selected group's lots, cloned and sorted by LastLocation. With no
		// group selected it returns null, and a tap shows a toast asking for a group; an empty
		// list shows a toast saying the group has no locations.
		mLotSpinner = new TextSpinner<LotItem>(getString(R.string.location).replace(":", ""))
		{
			@Override
			public List<LotItem> getSortedItems()
			{
				GroupItem groupItem = mGroupSpinner.getSelectedItem();
			
				if (groupItem != null)
				{
					ArrayList<LotItem>lots = (ArrayList<LotItem>)groupItem.getLots().clone();
					Utils.sortLots(lots, LastLocation);
					return lots;
				}				
				
				return null;
			}
			@Override
			public void noItemsFound(boolean selectedItemNeeded)
			{
				if (selectedItemNeeded)
					Toast.makeText(IssueViolationActivity.this, R.string.error_select_group, Toast.LENGTH_SHORT).show();
				else
					Toast.makeText(IssueViolationActivity.this, R.string.error_locations_not_created_for_group, Toast.LENGTH_SHORT).show();
			}

			@Override 
			public TextView getTextView()
			{
				return findViewById(R.id.spn_lot);
			}
			// A new lot changes which violation types apply, so the violation picker is reset.
			@Override
			public void onItemSelected(LotItem lotItem)
			{
				mViolationSpinner.reset();
			}
			@Override 
			public String getBundleKey()
			{
				return "mLotSpinner";
			}
		};

		if(LotId > 0){
			mLotSpinner.setSelectedItemID(LotId);
		}

		// Make, color, month, year and province choices come straight from the lookup tables, with
		// no sorting here.
		mMakeSpinner = new TextSpinner<MakeItem>(getString(R.string.vehicle_make_label).replace(":", ""))
		{			
			@Override
			public List<MakeItem> getSortedItems()
			{
			    return SQLDataManager.getInstance().loadLookUps().getVehicleMakes();
			}

			@Override 
			public TextView getTextView()
			{
				return findViewById(R.id.spn_veh_make);
			}
			@Override 
			public String getBundleKey()
			{
				return "mMakeSpinner";
			}
		};

		mColorSpinner = new TextSpinner<ColorItem>(getString(R.string.vehicle_color_label).replace(":", ""))
		{			
			@Override
			public List<ColorItem> getSortedItems()
			{
			    return SQLDataManager.getInstance().loadLookUps().getVehicleColors();
			}

			@Override 
			public TextView getTextView()
			{
				return findViewById(R.id.spn_veh_color);
			}
			@Override 
			public String getBundleKey()
			{
				return "mColorSpinner";
			}
		};

		mMonthSpinner = new TextSpinner<MonthItem>(getString(R.string.vehicle_expiry_month).replace(":", ""))
		{			
			@Override
			public List<MonthItem> getSortedItems()
			{
			    return SQLDataManager.getInstance().loadLookUps().getVehicleExpiryMonths();
			}

			@Override 
			public TextView getTextView()
			{
				return findViewById(R.id.spn_veh_plate_exp_month);
			}
			@Override 
			public String getBundleKey()
			{
				return "mMonthSpinner";
			}
		};

		mYearSpinner = new TextSpinner<YearItem>(getString(R.string.vehicle_expiry_year).replace(":", ""))
		{			
			@Override
			public List<YearItem> getSortedItems()
			{
			    return SQLDataManager.getInstance().loadLookUps().getVehicleExpiryYears();
			}

			@Override 
			public TextView getTextView()
			{
				return findViewById(R.id.spn_veh_plate_exp_year);
			}
			@Override 
			public String getBundleKey()
			{
				return "mYearSpinner";
			}
		};
		
    
		// Violation choices are the selected lot's violation types. With no lot it returns null,
		// and a tap asks for a location first.
		mViolationSpinner = new TextSpinner<ViolationTypeItem>(getString(R.string.voilation).replace(":", ""))
		{			
			@Override
			public List<ViolationTypeItem> getSortedItems()
			{
				LotItem lotItem = mLotSpinner.getSelectedItem();
				
				if (lotItem != null) 
					return lotItem.getViolationTypes();
				
			    return null;
			}
			@Override
			public void noItemsFound(boolean selectedItemNeeded) 
			{
				if (selectedItemNeeded)
					Toast.makeText(IssueViolationActivity.this, R.string.error_select_location, Toast.LENGTH_SHORT).show();
				else
					Toast.makeText(IssueViolationActivity.this, R.string.error_violation_types_not_set, Toast.LENGTH_SHORT).show();
			}
			@Override 
			public TextView getTextView()
			{
				return findViewById(R.id.spn_violation);
			}
			@Override 
			public String getBundleKey()
			{
				return "mViolationSpinner";
			}
			// Keeps the chosen type for the preview dialog; a null item leaves the previous value.
			@Override
			public void onItemSelected(ViolationTypeItem item) {
				if (item != null){
					violationTypeItem = item;
					Utils.log("Issue Violation Activity - Violation Type Item Selected ",
							Calendar.getInstance().getTimeInMillis(), "", Utils.nowTicks(), null, item.getName());
				}
			}
		};

		mProviceSpinner = new TextSpinner<ProvinceItem>(getString(R.string.plate_province))
		{			
			@Override
			public List<ProvinceItem> getSortedItems()
			{
			    return SQLDataManager.getInstance().loadLookUps().getProvinces();
			}

			@Override 
			public TextView getTextView()
			{
				return findViewById(R.id.spn_plateprovince);
			}
			@Override 
			public String getBundleKey()
			{
				return "mProvinceSpinner";
			}
		};
}
	
	/**
	 * Handles the step buttons and the preview, submit, camera and address buttons. Moving forward
	 * validates the fields of the steps so far; moving back does not. Preview and submit both
	 * rebuild the violation with getViolationData before any plate check.
	 */
	public void onClick(View view) {
		int id = view.getId();
		
		switch (id)
		{					
		// The step 3 icon and progress bar are set before validation runs.
		case R.id.btnShowPreview:
			ivStepVoilation.setImageResource(R.drawable.ic_check_white);
			layoutProgress.setBackground(getResources().getDrawable(R.drawable.progress_bar4));
				if (isValidSelection()){

					IssuedViolationItem item = getViolationData();

					// Falls back to the picker's choice when no type was remembered;
					// getViolationData has just set it from the same picker.
					if(violationTypeItem == null) violationTypeItem = mViolationSpinner.getSelectedItem();

					if(violationTypeItem ==null)
						Utils.log("Preview Violation Dialog - preview type item ",
								Calendar.getInstance().getTimeInMillis(), "", Utils.nowTicks(), null, "Violation Type is null");

					new PreviewVoilationDialog(this, item, violationTypeItem,new PreviewVoilationInterface() {
						/**
						 * true -> confirmed
						 * false -> cancelled
						 */

						@Override
						public void OnOptionSelected(Dialog dialog, boolean isConfirmed) {
							dialog.dismiss();
							if (isConfirmed){
								// The plate is checked again only when the lot requires a final
								// check: offline mode uses the local cache and online mode asks
								// the server. Both end in createViolation or in a found-permit
								// dialog.
								if (item.isFinalCheckRequired()) {

									if (Reachability.offlineModeEnabled())
										checkFromCache();
									else
										checkPlateNumber();
								} else {
									createViolation();
								}
							}
						}
					}).show();
				}
			break;
		case R.id.btnMoveToStep1:
			layoutStepVehicle.setVisibility(View.VISIBLE);
			layoutStepLocation.setVisibility(View.GONE);
			layoutStepVoilations.setVisibility(View.GONE);


			ivStepVehicle.setImageResource(R.drawable.green_dot);
			ivStepLocation.setImageResource(R.drawable.gray_empty_dot);
			ivStepVoilation.setImageResource(R.drawable.gray_empty_dot);
			layoutProgress.setBackground(getResources().getDrawable(R.drawable.progress_bar1));
			break;
		case R.id.btnMoveToStep2:
			// Step 2 needs make, color and province; month and year stay optional.
			if (isVehicleValidSelection()){
				layoutStepVehicle.setVisibility(View.GONE);
				layoutStepLocation.setVisibility(View.VISIBLE);
				layoutStepVoilations.setVisibility(View.GONE);

				ivStepVehicle.setImageResource(R.drawable.ic_check_white);
				ivStepLocation.setImageResource(R.drawable.green_dot);
				ivStepVoilation.setImageResource(R.drawable.gray_empty_dot);
				layoutProgress.setBackground(getResources().getDrawable(R.drawable.progress_bar2));
			}

			break;
		case R.id.btnMoveToStep3:
			// Step 3 also needs the lot.
			if (isValidSelectionLocation()){
				layoutStepVehicle.setVisibility(View.GONE);
				layoutStepLocation.setVisibility(View.GONE);
				layoutStepVoilations.setVisibility(View.VISIBLE);

				ivStepVehicle.setImageResource(R.drawable.ic_check_white);
				ivStepLocation.setImageResource(R.drawable.ic_check_white);
				ivStepVoilation.setImageResource(R.drawable.green_dot);
				layoutProgress.setBackground(getResources().getDrawable(R.drawable.progress_bar3));
			}
			break;
		case R.id.btnMoveBackToStep2:
			layoutStepVehicle.setVisibility(View.GONE);
			layoutStepLocation.setVisibility(View.VISIBLE);
			layoutStepVoilations.setVisibility(View.GONE);

			ivStepVehicle.setImageResource(R.drawable.ic_check_white);
			ivStepLocation.setImageResource(R.drawable.green_dot);
			ivStepVoilation.setImageResource(R.drawable.gray_empty_dot);
			layoutProgress.setBackground(getResources().getDrawable(R.drawable.progress_bar2));

			break;
			case R.id.violation_SubmitAndPrint:

				// Unlike preview, submit always runs the plate check, whatever the lot's final
				// check setting.
				if (isValidSelection()) {
					getViolationData();

					if (Reachability.offlineModeEnabled())
						checkFromCache();
					else {
						checkPlateNumber();
					}
				}
			
			break;
		case R.id.violation_camera_button:

			// The same button removes a shown photo or takes a new one; showImage and
			// resetInvoiceImage switch its label to match.
			if (mImageViewParent.getVisibility() == View.VISIBLE) {
				resetInvoiceImage();
			}
			else {
				mCameraIntent = CameraHelper.getCameraIntent(this);
	
				// When CameraHelper returns no intent, nothing is started.
				if (mCameraIntent != null)
					startActivityForResult(mCameraIntent.requestIntent, CameraHelper.REQUEST_TAKE_PHOTO);
			}
			break;
			
		case R.id.btn_get_reverse_geo:
			// With location services off, the officer is offered the system location settings
			// instead of a lookup.
			if (!isLocationEnabled(this)) {
				new AlertDialog.Builder(this)
				.setTitle(R.string.enable_gps)
				.setMessage(R.string.gps_network_not_enabled)
				.setPositiveButton(R.string.open_location_settings, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						IssueViolationActivity.this.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));          
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.show(); 
			}
			else {
				// Getting reverse geo position
				showProgressDialog(getString(R.string.retrieving_location));
				getAddressFromLocation(this, new GeocoderHandler());
			}
			break;
		default:
				
			break;
		}
	}
	
	/**
	 * Receives status messages from getAddressFromLocation: 0 at the start and when the lookup
	 * found nothing, 1 with the address under "address", -1 for other errors, -2 with no location
	 * and -3 for an IOException. It is created in onClick on the UI thread, so its messages run on
	 * the main looper.
	 */
	private class GeocoderHandler extends Handler {
		@Override
		public void handleMessage(Message message) {

			String result = null;
			// A start or empty-result message carries no "address" in its data, so result stays
			// null after the fall-through.
			switch (message.what) {
			case -3:
				runOnUiThread(()->{
					hideProgressDialog();
					// The toast differs by whether Reachability reports an internet connection.
					if (Reachability.isInternetConnected())
						Toast.makeText(IssueViolationActivity.this, "Please try again in a moment.", Toast.LENGTH_LONG).show();
					else
						Toast.makeText(IssueViolationActivity.this, "You need to be online to use this feature.", Toast.LENGTH_LONG).show();
				});
			    break;
			case -2:
				runOnUiThread(()->{
					hideProgressDialog();
					Toast.makeText(IssueViolationActivity.this, "Getting precise location. Please try again in a moment", Toast.LENGTH_SHORT).show();
				});
				break;
			case -1:

					runOnUiThread(()->{
					hideProgressDialog();
					Toast.makeText(IssueViolationActivity.this, "An error occurred retrieving the location. Please try again in a moment.", Toast.LENGTH_LONG).show();
				});
				break;
			case 0:
					runOnUiThread(()->{
						showProgressDialog(getString(R.string.retrieving_location));
					});
				// falls through
			case 1:
				Bundle bundle = message.getData();
				result = bundle.getString("address");
				runOnUiThread(()->{
					hideProgressDialog();
				});
				break;
			}
			// Only a message with code 1 carries an address, and it replaces whatever the officer
			// typed.
			if (result != null) {

				String finalResult = result;
				runOnUiThread(()->{
					mEditViewAddress.setText(finalResult);
				});

			}
			mUpdateAddressButton.setEnabled(true);
		}
	}	

	/**
	 * Runs the reverse geocode on a new thread and reports through handler, first with a 0 message
	 * so the progress dialog is shown. The location is the listener's, or else the base class's
	 * LastLocation; with neither, it sends -2 and stops.
	 */
	public void getAddressFromLocation(final Context context,
            final Handler handler) {
        Thread thread = new Thread() {
            @Override public void run() {
                Geocoder geocoder = new Geocoder(context);
                
                Message msg = Message.obtain();
                msg.setTarget(handler);
                msg.what = 0;
                msg.sendToTarget();

				Location currentLocation = IssueViolationLastLocation;
				if (currentLocation == null) currentLocation = LastLocation;

                if (currentLocation == null) {
					Message msgFinish = Message.obtain();
					msgFinish.setTarget(handler);
					msgFinish.what = -2;
					msgFinish.sendToTarget();
					return;
				}
                
                // msgFinal keeps code 0 unless an address or an error sets it. A missing Geocoder
                // or an empty result therefore gives a second 0 message, which only toggles the
                // progress dialog. Example: Geocoder.isPresent false leaves result null and code
                // 0, and the address field is unchanged.
                Message msgFinal = Message.obtain();
                msgFinal.setTarget(handler);
                
                try {
                    String result = null;
                    if (Geocoder.isPresent()) {
                        // Asks for at most one address at the location's coordinates.
                        List<Address> addressList = geocoder.getFromLocation(currentLocation.getLatitude(), currentLocation.getLongitude(), 1);
                        
                        if (addressList != null && addressList.size() > 0) {
	            			Address address = addressList.get(0);
	            			result = addressBuilder(address);
                        }
                    }

					if (result == null) {
						if(currentLocation==null)
							msgFinal.what = -2;
					}
					else {
                    msgFinal.what = 1;
                    Bundle bundle = new Bundle();
                    bundle.putString("address", result);
                    msgFinal.setData(bundle);
					}
                } catch (IOException e) {
                    Log.e(GEOTAG, "Impossible to connect to Geocoder", e);
                    msgFinal.what = -3;
                } catch (Exception e) {
                    Log.e(GEOTAG, "Error parsing address", e);
                    msgFinal.what = -1;
                } finally {
					if(currentLocation==null)
						msgFinal.what = -2;
                    msgFinal.sendToTarget();
                }
            }
        };
        thread.start();
	}
	
	/**
	 * Joins the feature name, street number, street and sub-locality, skipping any part already
	 * contained in the text. Example: feature "12", number "12", street "Main St". "12 " is added,
	 * the number is skipped as already present, and "Main St, " is added. The trailing ", " is
	 * then cut, giving "12 Main St".
	 */
	private static String addressBuilder(Address address) {
		StringBuilder stringBuilder = new StringBuilder();

		if (address.getFeatureName() != null)
			stringBuilder.append(address.getFeatureName() + " ");

		if (address.getSubThoroughfare() != null && !stringBuilder.toString().contains(address.getSubThoroughfare()))
			stringBuilder.append(address.getSubThoroughfare() + ", ");

		if (address.getThoroughfare() != null && !stringBuilder.toString().contains(address.getThoroughfare()))
			stringBuilder.append(address.getThoroughfare() + ", ");

		if (address.getSubLocality() != null && !stringBuilder.toString().contains(address.getSubLocality()))
			stringBuilder.append(address.getSubLocality());

		String resultado = stringBuilder.toString();
		if(resultado.endsWith(", ")) return resultado.substring(0, resultado.length()-2);

		return resultado;
	}
	
	/**
	 * Joins the parts the same way as addressBuilder, with locality and admin area added, each
	 * skipped when already contained. Example: no feature, street "Main St", locality "Town", area
	 * "ON" build "Main St, Town, ON, ". The second area test finds "ON" already present, and
	 * cutting the trailing ", " gives "Main St, Town, ON".
	 */
	private static String areaBuilder(Address address) {
		StringBuilder stringBuilder = new StringBuilder();
		if (address.getFeatureName() != null)
			stringBuilder.append(address.getFeatureName() + " ");

		if (address.getSubThoroughfare() != null && !stringBuilder.toString().contains(address.getSubThoroughfare()))
			stringBuilder.append(address.getSubThoroughfare() + ", ");

		if (address.getThoroughfare() != null && !stringBuilder.toString().contains(address.getThoroughfare()))
			stringBuilder.append(address.getThoroughfare() + ", ");

		if (address.getSubLocality() != null && !stringBuilder.toString().contains(address.getSubLocality()))
			stringBuilder.append(address.getSubLocality() + ", ");

		if (address.getLocality() != null && !stringBuilder.toString().contains(address.getLocality()))
			stringBuilder.append(address.getLocality() + ", ");

		if (address.getAdminArea() != null && !stringBuilder.toString().contains(address.getAdminArea()))
			stringBuilder.append(address.getAdminArea() + ", ");

		if (address.getAdminArea() != null && !stringBuilder.toString().contains(address.getAdminArea()))
			stringBuilder.append(address.getAdminArea());

		String resultado = stringBuilder.toString();
		if(resultado.endsWith(", ")) return resultado.substring(0, resultado.length()-2);

		return resultado;
	}

	/**
	 * AsyncTask form of the address lookup. The progress dialog shows in onPreExecute, the geocode
	 * runs in the background with the same location fallback, and onPostExecute fills the address
	 * or shows a toast. Only IOException is caught; no Geocoder, no location or no address all
	 * give null.
	 */
	private class AddressLookupTask extends AsyncTask<Context, Void, String> {
		protected String doInBackground(Context... contexts) {
			Geocoder geocoder = new Geocoder(contexts[0]);
			
			if (Geocoder.isPresent()) {

				try {
					Location currentLocation = IssueViolationLastLocation;
					if (currentLocation == null) currentLocation = LastLocation;
					
					if (currentLocation == null) {
						return null;
					}


					List<Address> addressList = geocoder.getFromLocation(currentLocation.getLatitude(), currentLocation.getLongitude(), 1);

					if (addressList != null && addressList.size() > 0) {
						Address address = addressList.get(0);
						return addressBuilder(address);
					}

				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			return null;
		}
		protected void onPreExecute() {
			super.onPreExecute();

			showProgressDialog(getString(R.string.retrieving_location));
		}
		// onPostExecute displays the results of the AsyncTask.
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			hideProgressDialog();

			if(result==null || result.length()==0) {
				Toast.makeText(IssueViolationActivity.this, "Getting precise location. Please try again in a moment", Toast.LENGTH_SHORT).show();
			}else {
				mEditViewAddress.setText(result);
			}
			
		}
	}
		
	/**
	 * Offline plate check against cached enforcement data for the selected lot and plate. A
	 * restricted lot shows an OK-only dialog, 8 or 9, and issues nothing. Otherwise dialog 6 or 7
	 * asks whether to issue anyway. With no match, or no cached data, the violation is issued
	 * directly.
	 */
	private void checkFromCache() {
		LotItem lot = mLotSpinner.getSelectedItem();
		ArrayList<PowerEnforcementItem> data = SQLDataManager.getInstance().getCachedPowerEnforcementItemsByPlateNumber(lot.getId(), GetPlateNumber());
		// Restriction is read per lot from the local database.
		Boolean isRestricted = SQLDataManager.getInstance().getIsRestricted(lot.getId());
		
		if (data != null && data.size() > 0) {
			// Check in data and verify what kind of item it is
			int validatorType = 0; // 1 - Validator , 2 - Monthly parker
			
			// The last item checked wins, and within one item the hangtag wins. Example: items
			// [source "A"] then [hangtag "H"] give 2, but [hangtag "H"] then [source "A"] give 1,
			// since the later item overwrites the type.
			for (PowerEnforcementItem item : data) {
				
				if (item.getSource() != null && !item.getSource().isEmpty()){
					validatorType = 1;
				}
				
				if (item.getHangtag() != null && !item.getHangtag().isEmpty()) {
					validatorType = 2;
				}
			}

			if (validatorType == 1){
				if (isRestricted){
					Utils.log("Check From Cache (IssueViolation)", Utils.nowTicks(), "", null, null, "Validation found (Item is restricted) (Plate Number : " + GetPlateNumber() + ")");
					showDialog(8);
				} else {
					Utils.log("Check From Cache (IssueViolation)", Utils.nowTicks(), "", null, null, "Validation found (Plate Number : " + GetPlateNumber() + ")");
					showDialog(6);
				}
			}
			else if (validatorType == 2 ) {
				if (isRestricted){
					Utils.log("Check From Cache (IssueViolation)", Utils.nowTicks(), "", null, null, "Monthly Parker found (Item is restricted) (Plate Number : " + GetPlateNumber() + ")");
					showDialog(9);
				} else {
					Utils.log("Check From Cache (IssueViolation)", Utils.nowTicks(), "", null, null, "Monthly Parker found (Plate Number : " + GetPlateNumber() + ")");
					showDialog(7);
				}
			}
			else {
				Utils.log("Check From Cache (IssueViolation)", Utils.nowTicks(), "", null, null, "No Validation/Monthly Parker found (Plate Number : " + GetPlateNumber() + ")");
				createViolation();
			}
		}
		else {
			Utils.log("Check From Cache (IssueViolation)", Utils.nowTicks(), "", null, null, "No cached data (Plate Number : " + GetPlateNumber() + ")");
			createViolation();
		}
	}
	
	/**
	 * Records one dialog answer with the secure time, the type's value and the button text in the
	 * current language.
	 */
	private void addDialogChoice(AppConstants.ViolationDialogChoiceType type, int textId) { 
		mDialogChoices.add(new DialogChoice(SecureParkApplication.getSecureNowDate().getTime(), 
				type.value, getString(textId)));
	}
	
	/**
	 * Online plate check that posts the plate, lot ID, invoice if known and user GUID. On 200, a
	 * payment takes precedence over a monthly parker, and each leads to the restricted dialog 8 or
	 * 9 or to the question 6 or 7. Nothing found issues the violation. Any other status, and any
	 * failure, fall back to the cache check; a failure also switches to offline mode.
	 */
	private void checkPlateNumber() {
		final SearchRESTHandler handler = new SearchRESTHandler();
		SearchService service = RetrofitClientInstance.getRetrofitInstance().create(SearchService.class);	
		HashMap<String,Object> params = new HashMap<String,Object>();
		params.put("PlateNumber", GetPlateNumber());

		LotItem lot = mLotSpinner.getSelectedItem();
		if (lot != null) 
			params.put("LotID", String.valueOf(lot.getId()));
		
		if (mInvoice != null)
			params.put("InvoiceNumber", mInvoice);
		
		
		LoginItem loginItem = SecureParkApplication.getLoginItem();
		params.put("UserID", loginItem.getGuid());
		
		showProgressDialog(getString(R.string.validations_checking));

		Call<JsonObject> call = service.searchLocation(params);
		call.enqueue(new Callback<JsonObject>() {

			@Override
			public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
				
				if (response.code() == 200){
					JsonObject jsonObject = response.body();
					// handler.parse turns the body into a SearchResultItem; a null result leads
					// straight to issuing the violation.
					SearchResultItem data = (SearchResultItem) handler.parse(jsonObject);
					
					if(data != null && data.getPayments() != null && data.getPayments().size() > 0){
						if(data.isRestricted()) { 
							Utils.log("Last Minute Check", Utils.nowTicks(), "", null, null, "Validation found (Item is restricted) (Plate Number : " + GetPlateNumber() + ")");
							showDialog(8);
						}
						else{
							Utils.log("Last Minute Check", Utils.nowTicks(), "", null, null, "Validation found (Plate Number : " + GetPlateNumber() + ")");
							showDialog(6);
						} 
					}
					else if(data != null && data.getMonthlyParkers() != null && data.getMonthlyParkers().size() > 0){
						if(data.isRestricted()) {
							Utils.log("Last Minute Check", Utils.nowTicks(), "", null, null, "Monthly Parker found (Item is restricted) (Plate Number : " + GetPlateNumber() + ")");
							showDialog(9);
						} 
						else{
							Utils.log("Last Minute Check", Utils.nowTicks(), "", null, null, "Monthly Parker found (Plate Number : " + GetPlateNumber() + ")");
							showDialog(7);
						}
					}
					else{
						createViolation();
					}			
				}
				else {
					// A non-200 answer is handled like a network problem: its error body is
					// parsed, and then the cache decides.
					try {
						JSONObject responseObj = new JSONObject(response.errorBody().string());	
						handler.parseError(responseObj);				
						
						checkFromCache();
					} catch (Exception e) {
						checkFromCache();
					}
				}
				
				hideProgressDialog();
			}

			@Override
			public void onFailure(Call<JsonObject> call, Throwable t) {
				Reachability.enableOfflineModeOnFailure();
				checkFromCache();
				hideProgressDialog();
			}
		});		
	}				
	
	/**
	 * Upper-cases and trims the plate, then passes it through Utils.getPlateSafeString. Every
	 * check and the violation use this form, so "abc 1 " and "ABC 1" give the same plate.
	 */
	private String GetPlateNumber() {
		String plate = mEditViewPlate.getText().toString().toUpperCase().trim();
		if (plate != null)
			plate = Utils.getPlateSafeString(plate);
		
		return plate;		
	}
	
	/**
	 * Any check that fails opens dialog 2, the incomplete form message, and returns false.
	 */
	private Boolean isVehicleValidSelection() {
		if (mMakeSpinner.getSelectedItem() == null ||
				mColorSpinner.getSelectedItem() == null ||
				mProviceSpinner.getSelectedItem() == null) {
			showDialog(2);

			return false;
		}
		return true;
	}
	private Boolean isValidSelectionLocation() {
		if ( mLotSpinner.getSelectedItem() == null ||
				mMakeSpinner.getSelectedItem() == null || 
				mColorSpinner.getSelectedItem() == null ||				
				mProviceSpinner.getSelectedItem() == null) {
			showDialog(2);

			return false;
		}			
		return true;
	}

	/**
	 * The full check before preview or submit adds the violation type. The group is not checked
	 * here, though a lot can only be chosen within a group.
	 */
	private Boolean isValidSelection() {
		if (mLotSpinner.getSelectedItem() == null ||
				mMakeSpinner.getSelectedItem() == null || 
				mColorSpinner.getSelectedItem() == null ||
				mViolationSpinner.getSelectedItem() == null ||
				mProviceSpinner.getSelectedItem() == null) {
			showDialog(2);

			return false;
		}			
		return true;
	}
	
	/**
	 * GPS updates every 2000 ms or 10 m feed IssueViolationLastLocation. Without fine location
	 * permission, which the GPS provider needs, it returns silently, and the screen relies on the
	 * base class's LastLocation. onDestroy removes the updates.
	 */
	private void startLocationUpdater() {
		locationUpdater = new LocationListener() {
			public void onLocationChanged(Location location) {
				IssueViolationLastLocation = location;
			}
			public void onProviderDisabled(String provider) {};
			public void onProviderEnabled(String provider) {};
			public void onStatusChanged(String provider, int status, Bundle extras) {};
		};		
		
		LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
		
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return;
		}
		manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 10, locationUpdater);		
	}

	/**
	 * API 28 and later ask LocationManager directly; older versions read the secure location mode
	 * and treat a missing value as off.
	 */
	public static Boolean isLocationEnabled(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			return locationManager.isLocationEnabled();
		} else {
			int locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
			return (locationMode != Settings.Secure.LOCATION_MODE_OFF);
		}
	}


	/**
	 * Builds the violation from the form and stores it in issuedViolation, with its REST batch in
	 * mSubmitParams. It relies on isValidSelection having passed and a group being chosen, since
	 * color, province, make, group, lot and violation type are read without null checks; month and
	 * year are optional. It also sets mInvoice, which the later plate check sends.
	 */
	@NonNull
	private IssuedViolationItem getViolationData()
	{
		IssuedViolationItem violationItem = new IssuedViolationItem();
		
		violationItem.setGuid(mGUID);
		violationItem.setIssued(settings.Subtitle);
		violationItem.setCreated(settings.Subtitle);
		// onPlateVerified replaces these times once the plate is confirmed.
		violationItem.setCompletedIssuing(SecureParkApplication.getSecureNowCalendar().getTimeInMillis());
		violationItem.setIssuedLong(SecureParkApplication.getSecureNowCalendar().getTimeInMillis());
		violationItem.setCompletedIssuingEpoch(violationItem.getCompletedIssuing());
		violationItem.setIssuedEpoch(violationItem.getIssuedLong());
		// Replaced below by the newly computed invoice.
		violationItem.setInvoice(mInvoice);
		violationItem.setDialogChoices(mDialogChoices);
		
		ColorItem colorItem = mColorSpinner.getSelectedItem();
		
		violationItem.setColorId(colorItem.getId());
		violationItem.setColor(colorItem.getName());
		
		ProvinceItem provinceItem = mProviceSpinner.getSelectedItem();
		
		violationItem.setPlateProvinceId(provinceItem.getId());
		violationItem.setPlateProvince(provinceItem.getName());
		
		MakeItem makeItem = mMakeSpinner.getSelectedItem();
		
		violationItem.setMakeId(makeItem.getId());
		violationItem.setMake(makeItem.getName());
		
		GroupItem groupItem = mGroupSpinner.getSelectedItem();
	
		violationItem.setGroupId(groupItem.getId());
		violationItem.setGroup(groupItem.getName());
		
		MonthItem monthItem = mMonthSpinner.getSelectedItem();
		if (monthItem != null) {
			violationItem.setMonthId(monthItem.getId());
			violationItem.setPlateExpiryMonth(monthItem.getName());
 		}
		
		YearItem yearItem = mYearSpinner.getSelectedItem();
		if (yearItem != null) {
			violationItem.setYearId(yearItem.getId());
			violationItem.setPlateExpiryYear(yearItem.getName());
		}
		
		LotItem lotItem = mLotSpinner.getSelectedItem();
		
		// The lot's final check flag later decides whether preview checks the plate again.
		violationItem.setFinalCheckRequired(lotItem.getFinalCheckEnabled());
		violationItem.setLotId(lotItem.getId());

		// Example: name " Lot A " and city "Town" give "Lot A, Town"; a city that is blank or
		// "anyType{}" adds nothing. For Zebra printers, the lot address replaces this when it is
		// not empty.
		String location = lotItem.getName();
		location = location.trim();

		if(!isNullOrEmpty(lotItem.getCity())){
			location += ", " + lotItem.getCity();
		}

		if (SettingsHelper.getCurrentPrinterType(this).equalsIgnoreCase(getString(R.string.printer_type_zebra))){
			String address =lotItem.getAddress();
			if (address.length()>0)
				location = address;
		}

		violationItem.setLot(location);
		violationItem.setLocationNumber(lotItem.getlocationNumber());
		int lotId = lotItem.getId();

		// The raw prefix goes on the violation; the copy used for the invoice has "anyType{}"
		// removed. Example with prefix "AB" and ticket books off: the seed "12345678", longer than
		// 7, loses its first 3 characters, giving "AB45678", while the seed "1234567" gives
		// "AB1234567". An empty prefix, or ticket books on, uses the seed alone.
		prefix = new SQLDataManager().prefixSelection(lotId);
		violationItem.setPrefix(prefix);
		prefix = prefix.replace("anyType{}","");
		if (!prefix.isEmpty() && ticketBookEnabled == false) {
			mInvoice = "";
			if ( randomString.length() > 7 ) {
				mInvoice = prefix + randomString.substring(3);
			}else {
				mInvoice = prefix + randomString;
			}
		} else {
			mInvoice = randomString;
		}
		// Stored upper-cased on the violation, while mInvoice keeps its original case.
		violationItem.setInvoice(mInvoice.toUpperCase());
		
		// Read from the picker again and remembered for the preview dialog.
		ViolationTypeItem violationTypeItem = mViolationSpinner.getSelectedItem();
		this.violationTypeItem = violationTypeItem;
		if(this.violationTypeItem ==null) Utils.log("Issue Violation Activity - getViolationData() - Selected Item - ",
				Calendar.getInstance().getTimeInMillis(), "", Utils.nowTicks(), null, "Violation Type Item is null");
		Utils.log("Issue Violation Activity - getViolationData() - Selected Item - ",
				Calendar.getInstance().getTimeInMillis(), "", Utils.nowTicks(), null, this.violationTypeItem.getName());
		
		violationItem.setTypeId(violationTypeItem.getId());
		violationItem.setType(violationTypeItem.getName());
		violationItem.setReasonDescription(violationTypeItem.getDescription());
		
		// The plate as normalised by GetPlateNumber.
		violationItem.setPlate(GetPlateNumber());
		
		// Free-text fields have "&" escaped, so "A & B" is stored as "A &amp; B".
		violationItem.setComment(mEditViewComment.getText().toString().replace("&", "&amp;"));
		violationItem.setLocationDetails(mEditViewLocationDetails.getText().toString().replace("&", "&amp;"));
		violationItem.setNote(mEditViewNote.getText().toString().replace("&", "&amp;"));
		violationItem.setNear(mEditViewAddress.getText().toString().replace("&", "&amp;"));
		violationItem.setByLaw(violationTypeItem.getCodeByLaw());
		
		// Latest tire chalk for this plate and lot; an event date of 0 is taken as none.
		TireChalk chalk = TireChalkHelper.getLatestTireChalk(GetPlateNumber(), lotId);		
		if (chalk.getEventDate() != 0)
			violationItem.setLastTireChalk(chalk.getEventDate());

		// The invoice file image goes on first as PNG Base64; a camera photo below replaces it.
		if(invoceFile != null){
			Bitmap bmpInvoce = BitmapFactory.decodeFile(invoceFile.getAbsolutePath());
			ByteArrayOutputStream stream1 = new ByteArrayOutputStream();
			bmpInvoce.compress(Bitmap.CompressFormat.PNG, 100, stream1);
			byte[] byteArr1 = stream1.toByteArray();
			bmpInvoce.recycle();
			violationItem.setImage(Base64.encodeToString(byteArr1, Base64.DEFAULT));
		}
		
		if (mCameraIntent != null) {
            if (mCameraIntent.base64Encoded != null)
                violationItem.setImage(mCameraIntent.base64Encoded);
        }

		// Additional photos are attached when the fragment returns a non-null array.
		String[] encodedImages = additionalPhotos.getBase64EncodedImages();
		if (encodedImages != null) violationItem.setAdditionalImages(encodedImages);

		//Logic to get Devices ID
		violationItem.setDeviceID(SecureParkApplication.getStoredDeviceId());

		// Coordinates come only from this screen's GPS listener; without a location they are
		// "0.0".
		if (IssueViolationLastLocation != null) {
			violationItem.setLatitude(Objects.toString(Double.toString(IssueViolationLastLocation.getLatitude()), "0.0"));
			violationItem.setLongitude(Objects.toString(Double.toString(IssueViolationLastLocation.getLongitude()), "0.0"));
		} else{
			violationItem.setLatitude("0.0");
			violationItem.setLongitude("0.0");

		}

		// The logged-in user's stored signature image and database file name are attached when
		// present and non-empty.
		SignatureHandler signatureHandler = new SignatureHandler(this);
		UserSignature userSignature = signatureHandler.getSignature(SecureParkApplication.getLoginItem().getGuid());
        if (userSignature!=null){
			if (!userSignature.getSignatureImage().isEmpty())
            	violationItem.setSignatureBase64(userSignature.getSignatureImage());
			if (!userSignature.getDBFileName().isEmpty())
            	violationItem.setSignatureDBFileName(userSignature.getDBFileName());
        }

		// ZPL starts empty; submitViolation generates it for Zebra printers and rebuilds
		// mSubmitParams.
		violationItem.setZPL("");
		mSubmitParams = new RESTViolationItem[] {Utils.generateRESTViolationItem(this, violationItem, AppConstants.SubmittedFrom.AndroidIssueViolation, false)};
		issuedViolation = violationItem;
		return violationItem;
	}


	/**
	 * When the lot asks for plate confirmation, opens the confirmation fragment with the
	 * violation's plate, and its verified callback, onPlateVerified, then submits. Otherwise it
	 * calls onPlateVerified at once.
	 */
	private void createViolation() {

			// Whether plate confirmation is needed is read from the lot chosen in the lot spinner.
			LotItem lotItem = mLotSpinner.getSelectedItem();
			if (lotItem.getEnablePlateConfirm()) {
				if (!isFinishing()) {

					PlateConfirmFragment plateConfirmFragment = new PlateConfirmFragment();
					Bundle bundle = new Bundle();
					bundle.putString(PlateConfirmFragment.PLATE_NUMBER_KEY, issuedViolation.getPlate());
					plateConfirmFragment.setArguments(bundle);
					plateConfirmFragment.show(getFragmentManager(), "PlateConfirmFragment");
				}
			} else {
				onPlateVerified();
			}

	}

	/**
	 * Blank text and the literal "anyType{}" both count as empty.
	 */
	private static Boolean isNullOrEmpty(String str){
		return str == null || str.trim().length() == 0 || str.equals("anyType{}");
	}


	/**
	 * Marks the ticket book ticket used, generates ZPL for Zebra printers, then posts the batch
	 * unless a violation with this GUID is already stored locally; in that case it only prints. On
	 * 201, the response decides the submitted flag, and the violation is saved, printed and
	 * synced. Other statuses and failures open dialog 0.
	 */
	private void submitViolation()
	{
		if(ticketBookEnabled){
			// Runs on every call, including retries from dialog 0.
			TicketBookSync.markTicketUsed(ticketBookTicket);
		}

		if (SettingsHelper.getCurrentPrinterType(this).equalsIgnoreCase(getString(R.string.printer_type_zebra))){
			try {
				String ZPL = issuedViolation.getZPL();
				if (ZPL.isEmpty()){
					ZPL = ZPLGenerator.Companion.generateZPL(PrintModel.loadModel(issuedViolation));
				}
				issuedViolation.setZPL(ZPL);

			// Rebuilt so the posted batch carries the ZPL; a generation error is only logged, and
			// the older batch is posted.
			mSubmitParams = new RESTViolationItem[] {Utils.generateRESTViolationItem(this, issuedViolation, AppConstants.SubmittedFrom.AndroidIssueViolation, false)};
			}catch (Exception e){
				Utils.log("Submit Violation - ZPL Generation Failure - ", Utils.nowTicks(),  "", null, null,  e.getLocalizedMessage());
			}
		}

		showProgressDialog(getString(R.string.loading));

		
		// A stored GUID means this violation was already saved, either by the print choice of
		// dialog 0 or after an earlier 201, so it is not posted again.
		if (!SQLDataManager.getInstance().violationExists(issuedViolation.getGuid())) 
		{
			hideProgressDialog();
			showProgressDialog(getString(R.string.issue_violation_submitting));
			final ViolationRESTHandler handler = new ViolationRESTHandler();
			ViolationService service = RetrofitClientInstance.getRetrofitInstance().create(ViolationService.class);
			
			Call<JsonArray> call = service.batch(mSubmitParams);
			final long submitRequestDate = Utils.nowTicks();
			call.enqueue(new Callback<JsonArray>() {

				@Override
				public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {

					Utils.log("Enforcement - Issue violation - Submit", submitRequestDate, call.request(), Utils.nowTicks(), "" + response.code() + " " + (response.body() != null ? response.body().toString() : "null") , null);

					hideProgressDialog();



					// Defaults to not submitted; only a 201 whose body confirms this GUID sets it
					// to 1 before saving.
					issuedViolation.setSubmitted(0);
					if (response.code() == 201){

						// A 201 with no body leaves the violation unsaved and unprinted.
						if (response.body() != null){

							JsonArray jsonArray = response.body();
 							boolean isSubmitted = (Boolean) handler.parseIssue(jsonArray, issuedViolation.getGuid());

 							if (isSubmitted)
 								issuedViolation.setSubmitted(1);
 							
 							save();
 							FirebaseCrashlytics.getInstance().log("Plate Verified. Submitted Violation");
                            print();
							FirebaseCrashlytics.getInstance().log("Printed Violation");
							syncAllTicketBooks();
							// Photos from the previous screen are deleted only after a 201 with a
							// body.
							if(extraImgsFromPrevActivity!=null) {
								for (File img : extraImgsFromPrevActivity) {
									if (img.exists())
										img.delete();
								}
							}
						}
					}
					else {
						// Error bodies are parsed by the handler, but dialog 0 opens whether or
						// not parsing succeeds.
						try {
							JSONObject responseObj = new JSONObject(response.errorBody().string());
							handler.parseError(responseObj);
							showDialog(0);

						} catch (Exception e) {
							showDialog(0);

						}

					}					
				}

				@Override
				public void onFailure(Call<JsonArray> call, Throwable t) {

					Utils.log("Enforcement - Issue violation - Submit", submitRequestDate, call.request(), Utils.nowTicks(), null, "Device offline or failure - " + t.getMessage());
					// A transport failure switches the app to offline mode, so dialog 0 then shows
					// the offline title.
					Reachability.enableOfflineModeOnFailure();
					hideProgressDialog();
					issuedViolation.setSubmitted(0);
					showDialog(0);
				}
			});

		}
		else {
			hideProgressDialog();
			print();
		}
	}
	
	/**
	 * Clears every picker, the plate, comment, location details, note, dialog choices and photo,
	 * and stamps mToday again. With resetAll false it keeps the plate from the search key and
	 * reselects the intent's group and lot; with true it also clears the additional photos.
	 */
	private void resetForm(boolean resetAll)
	{
		mGroupSpinner.reset();
		mLotSpinner.reset();		
		mMakeSpinner.reset();
		mColorSpinner.reset();
		mYearSpinner.reset();
		mMonthSpinner.reset();
		mViolationSpinner.reset();
		mProviceSpinner.reset();
		
		mEditViewPlate.setText(resetAll ? "" : mKey);
		mEditViewComment.setText("");
		mEditViewLocationDetails.setText("");

		if(!resetAll){
			// The group is selected before the lot because the lot picker's choices come from the
			// selected group.
			mGroupSpinner.setSelectedItemID(GroupId);
			mLotSpinner.setSelectedItemID(LotId);
		}

		mEditViewNote.setText("");
		
		if (mDialogChoices != null)
			mDialogChoices.clear();
		
		resetInvoiceImage();

		if(resetAll && additionalPhotos != null)
			additionalPhotos.reset();

		mToday = SecureParkApplication.getSecureNowDate();
		
		settings.Subtitle = null;			
		
		updateNavigationBanner(settings);
		Utils.log("Issue Violation Activity - Form has been reset - ", Calendar.getInstance().getTimeInMillis(), "", Utils.nowTicks(), null, " Reset all pressed: " + String.valueOf(resetAll));
	}	
	
	/**
	 * Removes the photo and its camera intent, so getViolationData sends no camera image, then
	 * hides the frame and restores the take picture label.
	 */
	private void resetInvoiceImage() {
		BitmapHelper.removeDrawable(mImageView);
		mCameraIntent = null;
		
		mImageViewParent.setVisibility(View.GONE);
		
		TextView label = findViewById(R.id.violation_camera_button_text);
		label.setText(R.string.picture_take_button);
	}
	
	/**
	 * Managed dialogs by ID, built once by the framework and then reused: 0 submit failure, 1
	 * clear confirmation, 2 incomplete form, 4 account not set up, 6 and 7 active validation or
	 * monthly parker with a choice, and 8 and 9 their restricted forms with OK only. Every answer
	 * is recorded with addDialogChoice.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		if (isFinishing())
			return null;
		
		switch (id)
		{
		case 0: 
			return new AlertDialog.Builder(this)
			.setTitle(R.string.error_network)
			.setMessage(R.string.error_network_submit_violation)
			.setCancelable(false)
			.setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {
				// Try again runs the whole submission again, including marking the ticket used.
				public void onClick(DialogInterface dialog, int whichButton) {
					addDialogChoice(AppConstants.ViolationDialogChoiceType.NetworkError, R.string.try_again);
					submitViolation();
				}   
			})		
			.setNeutralButton(R.string.print_ticket, new DialogInterface.OnClickListener() {
				// Print ticket saves locally before printing, so a later try again finds the GUID
				// and only prints.
				public void onClick(DialogInterface dialog, int whichButton) {
					addDialogChoice(AppConstants.ViolationDialogChoiceType.NetworkError, R.string.print_ticket);
					save();
					print();				
				}
			})
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int whichButton) {
					addDialogChoice(AppConstants.ViolationDialogChoiceType.NetworkError, R.string.cancel);
				}
			})		
			.create();
		case 1:
			return new AlertDialog.Builder(this)
			.setTitle(R.string.clear_confirm_title)
			.setMessage(R.string.clear_confirm)
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int whichButton) {
			    	addDialogChoice(AppConstants.ViolationDialogChoiceType.ConfirmClear, R.string.yes);
			    	resetForm(true);				    	
				}
			})
			.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int whichButton) {
			    	addDialogChoice(AppConstants.ViolationDialogChoiceType.ConfirmClear, R.string.no);
				}
			})	
			.create();
		case 2:
			return new AlertDialog.Builder(this)
			.setTitle(R.string.error_incomplete_form_title)
			.setMessage(R.string.error_incomplete_form)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int whichButton) {
			    	addDialogChoice(AppConstants.ViolationDialogChoiceType.IncompleteData, R.string.ok);
				}
			})	
			.create();
		case 4:			
			return new AlertDialog.Builder(this)
			.setTitle(R.string.error_account_not_configured_for_issuing)
			.setMessage(R.string.error_account_not_configured_for_issuing_title)
			.setCancelable(false)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int whichButton) {
			    	addDialogChoice(AppConstants.ViolationDialogChoiceType.DataError, R.string.ok);
			    	finish();
				}
			})	
			.create();
		case 6:
			return new AlertDialog.Builder(this)
			.setTitle(R.string.issue_violation_active_validation_title)
			.setCancelable(false)
			.setMessage(R.string.issue_violation_active_validation)
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			    // Yes records the choice, sends a PEFC plate activity and continues issuing; no
			    // records the choice and stops here.
			    public void onClick(DialogInterface dialog, int whichButton) {
			    	Utils.log("Validation found", Utils.nowTicks(), "", null, null, "Violation is still issued (Plate Number : " + GetPlateNumber() + ")");
			    	addDialogChoice(AppConstants.ViolationDialogChoiceType.NewValidationFound, R.string.yes);
					sendPlateActivity(PlateActivityType.PEFC);
					createViolation();
				}
			})
			.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int whichButton) {
			    	Utils.log("Validation found", Utils.nowTicks(), "", null, null, "Violation is cancelled (Plate Number : " + GetPlateNumber() + ")");
			    	addDialogChoice(AppConstants.ViolationDialogChoiceType.NewValidationFound, R.string.no);
				}
			})	
			.create();
		case 7:
			return new AlertDialog.Builder(this)
			.setTitle(R.string.issue_violation_active_monthly_parker_title)
			.setCancelable(false)
			.setMessage(R.string.issue_violation_active_monthly_parker)
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int whichButton) {
			    	Utils.log("Monthly Parker found", Utils.nowTicks(), "", null, null, "Violation is still issued (Plate Number : " + GetPlateNumber() + ")");
					addDialogChoice(AppConstants.ViolationDialogChoiceType.NewPermitParkerFound, R.string.yes);
					sendPlateActivity(PlateActivityType.PEFC);
					createViolation();
				}
			})
			.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int whichButton) {
			    	Utils.log("Monthly Parker found", Utils.nowTicks(), "", null, null, "Violation is cancelled (Plate Number : " + GetPlateNumber() + ")");
			    	addDialogChoice(AppConstants.ViolationDialogChoiceType.NewPermitParkerFound, R.string.no);
				}
			})	
			.create();
		case 8:
			return new AlertDialog.Builder(this)
			.setTitle(R.string.issue_violation_active_validation_title)
			.setCancelable(false)
			.setMessage(R.string.issue_violation_active_validation_restricted)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			    // Restricted: OK only records the answer, and no violation is issued.
			    public void onClick(DialogInterface dialog, int whichButton) {
			    	addDialogChoice(AppConstants.ViolationDialogChoiceType.NewValidationFound, R.string.ok);
				}
			})
			.create();
		case 9:
			return new AlertDialog.Builder(this)
			.setTitle(R.string.issue_violation_active_monthly_parker_title)
			.setCancelable(false)
			.setMessage(R.string.issue_violation_active_monthly_parker_restricted)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					addDialogChoice(AppConstants.ViolationDialogChoiceType.NewPermitParkerFound, R.string.ok);
				}
			})
			.create();
		default:
			return null;
		}
	}
	
	/**
	 * Dialog 0 is reused, so its title is set at each showing to match the current offline mode.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		switch (id)
		{
		case 0:
			if (Reachability.offlineModeEnabled())
				dialog.setTitle(R.string.error_network_offline_mode_title);
			else
				dialog.setTitle(R.string.error_network);
			break;
		}	
	}		
	
	/**
	 * Inserts the violation only if its GUID is not stored yet, so repeated calls add it once; any
	 * error is only printed.
	 */
	private void save()
	{
		try  
		{
			if (!SQLDataManager.getInstance().violationExists(issuedViolation.getGuid()))
				SQLDataManager.getInstance().addIssuedViolation(issuedViolation);

		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Prints issuedViolation if one exists. For Zebra: with no printer found and no stored MAC it
	 * offers retry or continue; with no stored MAC it opens the picker; otherwise it prints to the
	 * stored MAC. For other printers, PrintTask prints the model loaded from the violation and
	 * then asks for confirmation.
	 */
	private void print(){
		if (issuedViolation != null){
			if (SettingsHelper.getCurrentPrinterType(this).equalsIgnoreCase(getString(R.string.printer_type_zebra))){

				// printTaskZebra is null when the printer type was not Zebra during onCreate, so
				// the Zebra objects are created now.
				if (printTaskZebra == null){
					initializeZebraVariables();
				}

				if (listPrinters.size() == 0 && SettingsHelper.getZebraMacAddress(this) == null){
			    	showNoZebraPrinterFoundDialog();
				}else{
					this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (SettingsHelper.getZebraMacAddress(IssueViolationActivity.this) == null)
								zeebraPrinterDialog.show();
							else{
								zebraPrint(SettingsHelper.getZebraMacAddress(IssueViolationActivity.this));
							}

						}
					});
				}
			}
			else {
				if (!isFinishing())
					showProgressDialog(getString(R.string.printing), false);

				// The task is kept in the PrintTask member so the try again button can start it
				// again.
				PrintTask = new PrintTask(new PrintTask.PrintServiceDelegate() {
					@Override
					public BaseActivity getActivity() {
						return IssueViolationActivity.this;
					}

					@Override
					public BixolonPrinter getParentPrinterInstance() {
						return  BaseActivity.getPrinterInstance();
					}

					@Override
					public void printComplete() {
						if (!isFinishing())
							hideProgressDialog();


						if (!isFinishing()) {

							new AlertDialog.Builder(IssueViolationActivity.this)
									.setTitle(R.string.print_success_confirm_title)
									.setMessage(R.string.print_success_confirm)
									.setCancelable(false)
									.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											Utils.log("Enforcement - Issue Violation - Print confirmation", Utils.nowTicks(), "", null, null, "YES");
											addDialogChoice(AppConstants.ViolationDialogChoiceType.PrintConfirmation, R.string.yes);
											setResult(10001);
											dialog.dismiss();
											hideProgressDialog();
											finish();
										}
									})
									.setNeutralButton(R.string.no_try_again, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											Utils.log("Enforcement - Issue Violation - Print confirmation", Utils.nowTicks(), "", null, null, "NO, TRY AGAIN");
											addDialogChoice(AppConstants.ViolationDialogChoiceType.PrintConfirmation, R.string.no_try_again);
											PrintTask.startPrint(PrintModel.loadModel(issuedViolation));
										}
									})
									.setNegativeButton(R.string.no_print_later, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											Utils.log("Enforcement - Issue Violation - Print confirmation", Utils.nowTicks(), "", null, null, "NO, PRINT LATER");
											addDialogChoice(AppConstants.ViolationDialogChoiceType.PrintConfirmation, R.string.no_print_later);
											setResult(10001);
											dialog.dismiss();
											hideProgressDialog();
											finish();
										}
									})
									.create()
									.show();
						}
					}
				});
				PrintTask.startPrint(PrintModel.loadModel(issuedViolation));
			}
		}
	}

	/**
	 * Retry starts discovery with the picker open; continue skips printing and goes to the print
	 * confirmation.
	 */
	private void showNoZebraPrinterFoundDialog(){
		// query user
		if (isFinishing())
			return;
		new AlertDialog.Builder(this)
		.setTitle("No Printers Found! Click Re-try to search again, or Continue to continue without printing.")
				.setPositiveButton("Re-try", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						getNearbyBluetoothDevices(true);
						dialogInterface.dismiss();
					}
				})
				.setNegativeButton("Continue", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						dialogInterface.dismiss();
						showPrintComplete();
					}
				})
				.show();
	}
	/**
	 * Back asks before leaving. Both answers are recorded, and yes closes the screen without
	 * saving or submitting.
	 */
	@Override
	public void onBackPressed()
	{
		if (isFinishing())
			return;
		
		new AlertDialog.Builder(this)
		.setTitle(R.string.issue_violation_cancel_title)
		.setMessage(R.string.issue_violation_cancel)
		.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {
		    	addDialogChoice(AppConstants.ViolationDialogChoiceType.CancelViolation, R.string.yes);
		    	finish();
			}
		})
		.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {
		    	addDialogChoice(AppConstants.ViolationDialogChoiceType.CancelViolation, R.string.no);
		    	dialog.dismiss();
			}
		})	
		.create()
		.show();
	}		
	
	/**
	 * A null bitmap hides the photo frame; the button label follows whether a photo is shown.
	 */
	private void showImage(Bitmap bitmap)
	{
		if (bitmap != null)
		{
			BitmapHelper.replaceBitmap(mImageView, bitmap);
			mImageViewParent.setVisibility(View.VISIBLE);
			
			TextView label = findViewById(R.id.violation_camera_button_text);
			label.setText(R.string.picture_remove_button);
		}
		else
		{
			BitmapHelper.removeDrawable(mImageView);
			mImageViewParent.setVisibility(View.GONE);
			
			TextView label = findViewById(R.id.violation_camera_button_text);
			label.setText(R.string.picture_take_button);
		}	
	}
	
	/**
	 * Redraws the camera photo from its Base64 form at the invoice image size; with no photo it
	 * hides the frame.
	 */
	private void showEncodedImage()
	{
		int size = getResources().getDimensionPixelSize(R.dimen.invoice_image_size);
		
		Bitmap bitmap = null;
		
		if (mCameraIntent != null && mCameraIntent.base64Encoded != null && mCameraIntent.base64Encoded.length() > 0)
			bitmap = BitmapHelper.base64Decode(mCameraIntent.base64Encoded, size);
		
		showImage(bitmap);
	}
	
	/**
	 * A camera result is shrunk to the invoice image size in grayscale on a worker thread, then
	 * shown on the UI thread; other results are ignored here.
	 */
	public void onActivityResult(final int requestCode, final int resultCode, Intent data)  
	{
		super.onActivityResult(requestCode, resultCode, data);

		if (CameraHelper.isValidCameraResult(requestCode, resultCode)) {
			
			int size = getResources().getDimensionPixelSize(R.dimen.invoice_image_size);
			
			final CameraHelper.Options options = new CameraHelper.Options();
			options.maxWidthInPixels = size;
			options.maxHeightInPixels = size;
			options.grayScale = true;
			showProgressDialog(getString(R.string.processing_image));

			final IssueViolationActivity activity = this;
			
			Thread t = new Thread(new Runnable() {
				
				@Override
				public void run() {					
					final Bitmap bitmap = CameraHelper.processPicture(activity, mCameraIntent, options);
					
					runOnUiThread(new Runnable() {
						public void run() {
							hideProgressDialog();
							showImage(bitmap);
						}
					});
				}
			});
			t.start();

		}
	}
	
	private void submitLog() {
		TotalLogsToSubmit = SQLDataManager.getInstance().getAuditLogCount(false);	
	}
	
	/**
	 * Enter in the plate field hides the keyboard and drops focus; other fields are left alone.
	 */
	protected void enterKeyPressed(View view) 
	{
		int viewId = view.getId();
		
		if (viewId == R.id.violation_plate)
		{
			Utils.hideSoftKeyboard(this);				
			view.clearFocus();
		}
	}	
	
	/**
	 * Stamps all four times with the moment of verification, so time spent in the check and
	 * confirmation dialogs is counted. It then rebuilds the REST batch with these times and
	 * submits.
	 */
	public void onPlateVerified() {
		long currentTime = SecureParkApplication.getSecureNowCalendar().getTimeInMillis();

		issuedViolation.setCompletedIssuing(currentTime);
		issuedViolation.setIssuedLong(currentTime);
		issuedViolation.setCompletedIssuingEpoch(currentTime);
		issuedViolation.setIssuedEpoch(currentTime);
		mSubmitParams = new RESTViolationItem[] {Utils.generateRESTViolationItem(this, issuedViolation, AppConstants.SubmittedFrom.AndroidIssueViolation, false)};
		submitViolation();
	}

	/**
	 * Delete requests from the photos fragment ask for confirmation first; the dialog tag comes
	 * back in onSimpleDialogPositiveClick.
	 */
	@Override
	public void additionalPhotoDeleteClicked(String dialogTag) {
		showSimpleDialog(dialogTag, getString(R.string.should_delete_photo), getString(R.string.yes), getString(R.string.no));
	}
	
	@Override
    public void onSimpleDialogPositiveClick(String returnTag) {
        // Only delete-photo tags are handled; the fragment deletes the photo the tag names.
        if (AdditionalPhotosFragment.isDeletePhotoTag(returnTag)){
        	if (additionalPhotos != null) { 
        		additionalPhotos.deletePhoto(returnTag);
        	}
        }
    }
	
	
	/**
	 * Reports a plate event for the issued violation's plate and lot, with a new GUID, the secure
	 * time, the user and the stored device ID, and sends it through PlateSender.
	 */
	public void sendPlateActivity(PlateActivityType type) {
		Utils.log("Issue Violation Activity - Send Plate Activity ", Utils.nowTicks(), "", null, null, type.name());
		PlateActivity item = new PlateActivity();
		item.setPlateNumber(issuedViolation.getPlate());
		item.setLPRConfidenceLevel(0);
		item.setEventDate(SecureParkApplication.getSecureNowCalendar().getTime());
		item.setGuid(UUID.randomUUID().toString());
		item.setUserId(SecureParkApplication.getLoginItem().getGuid());
		item.setLotId(Integer.toString(issuedViolation.getLotId()));
		item.setActivityType(type);
		Context context = ContextHolder.getInstance().getContext();
		item.setDeviceId(PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.device_id), ""));
		item.setLinkedGUID("");
		item.setPlateActivityRecordId(0);
		item.setConditionMet(ConditionMet.C1);
		item.setPlateNumberCorrected(false);
		if(item.getLocLat().isEmpty()){
			// Default to 0.0
			item.setLocLat("0.0");
			item.setLocLong("0.0");
		}
		PlateSender plateSender = new PlateSender(item, this, true, false);
		plateSender.sendPlateActivity();
	}
	
	/**
	 * Text view that acts as a picker. Tapping it lists the names from getSortedItems in a dialog,
	 * and only the chosen item's ID is remembered, with -1 for none. getSelectedItem looks the ID
	 * up in the current list each time, so after the list changes, for example when a new group is
	 * chosen, an old ID resolves to null.
	 */
	private abstract class TextSpinner<ItemType extends GeneralItem> implements View.OnClickListener
	{
		public String title = "";
		private int selectedItemID;
		
		public TextSpinner(String title)
		{
			this.title = title;
		}
		
		/**
		 * Sets the ID to -1 and shows the default text; pickers that depend on this one are reset
		 * by onItemSelected, not here.
		 */
		public void reset()
		{
			selectedItemID = -1;
			TextView textView = getTextView();
			
			if (textView != null)
				textView.setText(R.string.spinner_default);
		}
		
		abstract public List<ItemType> getSortedItems();
		abstract public TextView getTextView();
		abstract public String getBundleKey();
		
		public void onItemSelected(ItemType item) { }
		public void noItemsFound(boolean selectedItemNeeded) { }
		
	    /**
	     * With a bundle, a missing key gives getInt's default of 0, not -1, and 0 then matches
	     * only an item whose ID is 0.
	     */
	    public void onCreate(Bundle savedInstanceState)
	    {
	        TextView textView = getTextView();
	        
	        if (textView != null)
	        { 
	        	textView.setOnClickListener(this);

	            String key = getBundleKey();
	            
	            if (key != null && savedInstanceState != null)
	            	selectedItemID = savedInstanceState.getInt(key);
	            else
	            	selectedItemID = -1;
	            
	            ItemType selectedItem = getSelectedItem();
	                                    
	            if (selectedItem != null)
	                textView.setText(selectedItem.getName());
	            else
	                textView.setText(R.string.spinner_default);
	        }
	    }
	    
	    /**
	     * Stores the ID under the picker's key for onCreate to read back.
	     */
	    public void onSaveInstanceState(Bundle outState)
	    {
	    	String key = getBundleKey();
	    	
	    	if (key != null)
	    		outState.putInt(key, selectedItemID);
	    }
		
	    /**
	     * Runs getSortedItems, including any cloning and sorting, on every call.
	     */
	    public ItemType getSelectedItem()
		{    	
			return getSelectedItem(selectedItemID);
		}
		
		private ItemType getSelectedItem(int id)
		{
			List<ItemType> items = getSortedItems();
			
			if (items != null)
			{
				for (ItemType item : items)
				{
					if (item != null && item.getId() == id)
						return item;
				}
			}
			
			return null;
		}
		
		@Override
		public void onClick(View view)
        {
			final List<ItemType> items = getSortedItems();
			
			// A null list reports that an earlier choice is needed; an empty list reports that no
			// choices exist.
			if (items == null || items.size() <= 0)
			{
				noItemsFound(items == null);
			}
			else
			{
		        ArrayList<String> choices = new ArrayList<String>();
		        
	        	for (ItemType item : items)
		        	choices.add(item.getName());
		        
		        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(IssueViolationActivity.this, R.layout.spinner_dropdown_item, choices);
	            
		        new CustomAdapterDialog(IssueViolationActivity.this)
		        		.setCustomAdapter(title, choices, adapter, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// which is an index into the list captured when the dialog opened,
								// so a later list change cannot shift it.
								if (items != null && items.size() > which)
								{
									ItemType item = items.get(which);
									
									if (item != null)
									{
										selectedItemID = item.getId();
										onItemSelected(item);
										
										TextView textView = getTextView();
										if (textView != null)
											textView.setText(item.getName());
									}
								}

				        		dialog.dismiss();
							}
						}).show();
			    
			}
        }
		
		/**
		 * Selects id only if the current list contains it, and does not call onItemSelected; an
		 * unknown id keeps the old selection. The text view must exist, since it is updated
		 * without a null check.
		 */
		public void setSelectedItemID(int id) {
			
			TextView textView = getTextView();
			
			List<ItemType> items = getSortedItems();

			if (items != null)
			{
				for (ItemType item : items)
				{
					if (item != null && item.getId() == id) {
						this.selectedItemID = id;
						textView.setText(item.getName());
					}
				}
			}

		}
	}
}
