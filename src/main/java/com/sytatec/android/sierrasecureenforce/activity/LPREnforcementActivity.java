/*
 * Lets an officer pick a parking lot from the logged-in user's groups, load that lot's enforcement
 * items and hand them to an external plate-scanner app. Items come from the REST service when
 * online, or from the SQL cache when offline mode is on. Their plates are written to a CSV alert
 * file on external storage, and the scanner is then started with an explicit intent. The scanner's
 * reply arrives in onActivityResult. A plate not on the list is confirmed if needed, then either
 * tire-chalked or opened in LicensePlateSearchActivity; a missing license triggers license
 * generation and a relaunch. The selected lot, the current plate and the license key are shared
 * across these callbacks, and a lot must be chosen before the scan and cache buttons appear.
 */
package com.sytatec.android.sierrasecureenforce.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sytatec.android.sierrasecureenforce.ContextHolder;
import com.sytatec.android.sierrasecureenforce.R;
import com.sytatec.android.sierrasecureenforce.SecureParkApplication;
import com.sytatec.android.sierrasecureenforce.data.SQLDataManager;
import com.sytatec.android.sierrasecureenforce.network.Reachability;
import com.sytatec.android.sierrasecureenforce.network.RetrofitClientInstance;
import com.sytatec.android.sierrasecureenforce.network.utils.LPRRESTHandler;
import com.sytatec.android.sierrasecureenforce.network.utils.LPRService;
import com.sytatec.android.sierrasecureenforce.network.utils.PowerEnforcementRESTHandler;
import com.sytatec.android.sierrasecureenforce.network.utils.PowerEnforcementService;
import com.sytatec.android.sierrasecureenforce.types.GroupItem;
import com.sytatec.android.sierrasecureenforce.types.LPRServiceItem;
import com.sytatec.android.sierrasecureenforce.types.LoginItem;
import com.sytatec.android.sierrasecureenforce.types.LotItem;
import com.sytatec.android.sierrasecureenforce.types.PowerEnforcementItem;
import com.sytatec.android.sierrasecureenforce.types.SearchPowerEnforcementItem;
import com.sytatec.android.sierrasecureenforce.types.TireChalk;
import com.sytatec.android.sierrasecureenforce.utils.BaseActivitySettings;
import com.sytatec.android.sierrasecureenforce.utils.TireChalkHelper;
import com.sytatec.android.sierrasecureenforce.utils.TireChalkSenderListener;
import com.sytatec.android.sierrasecureenforce.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Serves as the lot spinner's listener and as the TireChalkHelper listener, so spinner selection
 * and tire-chalk send results both come back here.
 */
public class LPREnforcementActivity extends LoggedActivity
		implements AdapterView.OnItemSelectedListener, TireChalkSenderListener {

	/**
	 * Request code for the storage permission asked in isExternalStorageWritable;
	 * onRequestPermissionsResult only shows a toast when it is denied.
	 */
	private static final int REQUEST_FILE = 1;
	/**
	 * The PT_ values are compared with the integer "message" extra in the scanner's result intent,
	 * not with the request code.
	 */
	private static final int PT_INVALID_INVOCATION = 99;
	private static final int PT_LICENSE_MISSING_OR_INVALID = 100;
	private static final int PT_ANPR_NOTONWHITELIST = 101;

	private View locationFilter;
	/**
	 * Rebuilt from each successful search response before the items are saved to the cache.
	 */
	private ArrayList<PowerEnforcementItem> curatedItems = new ArrayList<PowerEnforcementItem>();
	/**
	 * Lots of all groups, sorted; spinner position p maps to mLots.get(p - 1) because position 0
	 * is the placeholder entry.
	 */
	private ArrayList<LotItem> mLots;
	/**
	 * Null until a real lot is picked; search, cache update, plate validation and tire chalking
	 * all dereference it.
	 */
	private LotItem mSelectedLot;
	private Button btnLaunchScanner;
	private Button btnUpdateCache;


	private static final String INVOCATION_USER = "YOUR_INVOCATION_USER_CODE";
	private static final String INVOCATION_ADMIN = "YOUR_INVOCATION_ADMIN_CODE";
	/**
	 * Request code used to start the scanner; onActivityResult branches on the returned message
	 * extra rather than on this value.
	 */
	private static int REQUESTCODE = 55;
	/**
	 * Plate reported by the scanner, possibly edited in the confirm dialog, then consumed by
	 * plateValidation and the tire-chalk callback.
	 */
	private String mCurrentPlate;
	Intent parkTellIntent = null;
	Intent talvarenParkingEnforcerIntent = null;
	
	/**
	 * Starts as the key stored on the login, is replaced by a server-generated key, and is sent to
	 * the scanner only when non-null.
	 */
	public String licenseKey;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Comes before setLayout because Android requires window features to be requested before
		// content is added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		BaseActivitySettings settings = new BaseActivitySettings();
		settings.Title = getString(R.string.lpr_enforcement);
		settings.BackgroundDrawable = R.drawable.img_bg_banner_powerenforcement;
		settings.ShowMainButton = true;
		settings.MainButtonTitle = getString(R.string.lpr_launch_scan);
		setLayout(R.layout.lpr_enforcement, settings);


		LoginItem login = SecureParkApplication.getLoginItem();
		licenseKey = login.getTalvarenKey();
		ArrayList<GroupItem> groups = login.getGroups();
		// With no groups, dialog 4 is shown and the rest of setup is skipped, so the spinner
		// listener and both buttons are never wired.
		if (groups == null || groups.size() == 0) {
			showDialog(4);
		}
		else {
			ArrayList<LotItem> arrayLotItems = new ArrayList<>();
			// Flattens the lots of every group into one list; a lot listed in two groups appears
			// twice.
			for(GroupItem groupItem : groups)
				arrayLotItems.addAll(groupItem.getLots());
			// Sorted against the inherited LastLocation before the spinner labels are built, so
			// label order matches mLots indices.
			Utils.sortLots(arrayLotItems, LastLocation);
			mLots = arrayLotItems;

			ArrayList<String> arrayLots = new ArrayList<String>();
			// The placeholder shifts each lot down one slot: with 3 lots the spinner holds 4 rows,
			// and picking row 2 selects mLots.get(1).
			arrayLots.add(getString(R.string.spinner_lot_default));
			if (mLots != null && mLots.size() > 0)
			{
				for (LotItem lot : mLots)
					arrayLots.add(lot.getName());
			}
			else
			{
				Toast.makeText(this, R.string.error_lots_not_created_for_group, Toast.LENGTH_SHORT).show();
			}

			Spinner spinnerLots = findViewById(R.id.lpr_location);
			locationFilter = spinnerLots;
			spinnerLots.setOnItemSelectedListener(this);

			ArrayAdapter<String> lotAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, arrayLots);
			lotAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinnerLots.setAdapter(lotAdapter);

			btnUpdateCache = findViewById(R.id.btn_update_cache);
			// Both buttons stay hidden until onItemSelected sees a real lot.
			btnUpdateCache.setVisibility(View.GONE);
			btnUpdateCache.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// With cacheRequest true, the results are only saved to the SQL cache; the
					// scanner is not launched.
					enforcementTask(mSelectedLot.getId(), true);
				}
			});

			btnLaunchScanner = findViewById(R.id.body_main_button);
			btnLaunchScanner.setVisibility(View.GONE);
		}
	}

    /**
     * Reads the offline flag from the default shared preferences. It returns false when the holder
     * has no context or the key is unset. search checks Reachability.offlineModeEnabled instead.
     */
    public static boolean offlineModeEnabled()
    {
        Context context = ContextHolder.getInstance().getContext();
        if (context == null)
            return false;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String offlineEnabledKey = context.getString(R.string.preference_offline_key);
        return prefs.getBoolean(offlineEnabledKey, false);
    }

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

		// A denial only shows a toast. Nothing is retried here; the next CSV write checks the
		// permission again.
		if(requestCode == REQUEST_FILE){
			if (grantResults.length != 1 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                // permission denied.
				Toast.makeText(this, R.string.file_permission_required, Toast.LENGTH_SHORT).show();
            }

        }
		else if(requestCode == 101){
			// Answers requestStoragePermission, which uses request code 101. When granted, the
			// scanner package install starts.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				Utils.installAPK(LPREnforcementActivity.this);
			else
				Toast.makeText(LPREnforcementActivity.this, "Permission Rejected", Toast.LENGTH_SHORT).show();
		}
		else
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		int status;
		String message;
		final Bundle extras = intent.getExtras();
		// Only package-installer status intents carrying this action are handled; any other new
		// intent is ignored.
		if (intent.getAction().equalsIgnoreCase(getPackageName() + ".SESSION_API_PACKAGE_INSTALLED"))
		{
			status = extras.getInt(PackageInstaller.EXTRA_STATUS);
			message = extras.getString(PackageInstaller.EXTRA_STATUS_MESSAGE);
			switch (status) {
				// The installer supplies a confirmation intent that must be started for the
				// install to go on; the next status arrives again through onNewIntent.
				case PackageInstaller.STATUS_PENDING_USER_ACTION:
					// The user has to confirm the install.
					Intent confirmIntent = (Intent) extras.get(Intent.EXTRA_INTENT);
					startActivity(confirmIntent);
					break;
				case PackageInstaller.STATUS_SUCCESS:
					Toast.makeText(this, "Immense platform installed.", Toast.LENGTH_SHORT).show();
					// On success the scanner is started at once, so the user goes straight on to
					// scanning.
					launchPT();
					break;
				case PackageInstaller.STATUS_FAILURE:
				case PackageInstaller.STATUS_FAILURE_ABORTED:
				case PackageInstaller.STATUS_FAILURE_BLOCKED:
				case PackageInstaller.STATUS_FAILURE_CONFLICT:
				case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE:
				case PackageInstaller.STATUS_FAILURE_INVALID:
				case PackageInstaller.STATUS_FAILURE_STORAGE:
					// Every failure status shares one toast that shows the numeric status and the
					// installer's message.
					Toast.makeText(this, "Immense platform install failed! " + status + ", " + message, Toast.LENGTH_SHORT).show();
					break;
				default:
					Toast.makeText(this, "Unrecognized status received from installer: " + status, Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	protected void onMainButtonClick() {
			// The main button is visible only after a lot is picked, which sets mSelectedLot.
			search(mSelectedLot);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Calls the inherited cancelTask when the activity leaves the foreground; search calls it
		// too before starting.
		cancelTask();
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Stays 0 when no result intent came back. 0 matches no PT_ code, so only the request-code
		// 16/32 branch can then act.
		int message = 0;
		if(data != null) message = data.getExtras().getInt("message");
		// Both the threshold and the read confidence come from the result extras; the threshold
		// arrives as a string under the key launchPT sends. With threshold "80", a read at 72
		// opens the confirm dialog, and a read at 85 goes straight to plateValidation.
		if(message == PT_ANPR_NOTONWHITELIST){
			mCurrentPlate = data.getExtras().getString("anpr_not_in_whitelist");
			int minConfidence = Integer.parseInt(data.getExtras().getString("preferences_confGoodread"));
			int readConfidence = data.getExtras().getInt("anpr_not_in_whitelist_conf");
			// if reading confidence is below the min threshold, show a confirmation popup. Otherwise proceed with search
			if(readConfidence < minConfidence) plateConfirmDialog();
			else plateValidation();
		}
		else if(requestCode == 16 || requestCode == 32){
			// Request codes 16 and 32 simply restart the scanner.
			launchPT();
		}
		else if (message == PT_LICENSE_MISSING_OR_INVALID) {
			// Saves the device id the scanner returned as "duid" in the application preferences,
			// then asks the server for a license for this user and device.
			String duid = data.getExtras().getString("duid");
			SharedPreferences.Editor edit = this.getSharedPreferences(getString(R.string.application_preferences), MODE_PRIVATE).edit();
			edit.putString("TalvarenID", duid);
			// commit writes synchronously, so the id is stored before the network call starts.
			edit.commit();
			showProgressDialog(getString(R.string.lpr_generating_license));
			LPRService service = RetrofitClientInstance.getRetrofitInstance().create(LPRService.class);
			final LPRRESTHandler handler = new LPRRESTHandler();
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("UserID", SecureParkApplication.getLoginItem().getGuid());
			params.put("TalvarenID", duid);
			Call<JsonObject> call = service.generatelicense(params);
			call.enqueue(new Callback<JsonObject>() {
				@Override
				public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
					// On 200, the parsed key is written into the stored login so later sessions
					// start with it, and the scanner is relaunched with the new key.
					if (response.code() == 200) {
						JsonObject resJson = response.body();
						licenseKey = (String) handler.parse(resJson);
						LoginItem login = SQLDataManager.getInstance().getLoginItem();
						login.setTalvarenKey(licenseKey);
						SQLDataManager.getInstance().saveLoginItem(login);
						launchPT();
					}
					else {
						hideProgressDialog();
						serverErrorToast("There was an error generating the license key. Please try again.");
						networkErrorToast();
					}
				}

				@Override
				public void onFailure(Call<JsonObject> call, Throwable t) {
					// A network failure switches the app to offline mode, so the next search reads
					// the cache.
					Reachability.enableOfflineModeOnFailure();
					networkErrorToast();
					hideProgressDialog();
				}
			});

		}
		else if(message == PT_INVALID_INVOCATION) {
			Toast.makeText(this, R.string.lpr_invalid_invocation, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Picking the placeholder hides both buttons; mSelectedLot keeps whatever lot was chosen
		// before.
		if (position == 0)
		{
			btnLaunchScanner.setVisibility(View.GONE);
			btnUpdateCache.setVisibility(View.GONE);
		}
		else
		{
			// Subtracts one to skip the placeholder row.
			mSelectedLot = mLots.get(position - 1);
			btnLaunchScanner.setVisibility(View.VISIBLE);
			btnUpdateCache.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {

	}

	private void search(final LotItem selectedLot) {
		cancelTask();
		// Offline path: uses this lot's cached items. The cache age is taken from the first item's
		// created timestamp.
		if (Reachability.offlineModeEnabled())
		{
			ArrayList<PowerEnforcementItem> items = SQLDataManager.getInstance().getCachedPowerEnforcementItems(selectedLot.getId(), true);
			if (items != null && items.size() > 0)
			{
				String dateStr = items.get(0).getCreated();
				Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
				// filedOn starts at the current time. If parsing fails it stays there, so the
				// reported age is 0 minutes.
				Calendar filedOn = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
				try {
					filedOn.setTime(SecureParkApplication.getISODateTimeFormat().parse(dateStr));
				}
				catch (ParseException pe)
				{
					SecureParkApplication.LogError(pe);
				}
				long elapsedMillis = now.getTimeInMillis() - filedOn.getTimeInMillis();
				// Whole minutes between now and creation, in UTC. For example, created 10:00 and
				// now 10:45 gives 45.
				int diff = (int) TimeUnit.MILLISECONDS.toMinutes(elapsedMillis);
				String msg = String.format(getString(R.string.offline_get_cache_success), selectedLot.getName(), diff);
				Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
				// Same order as the online path: write the alert CSV first, then start the
				// scanner.
				writeParkingAlerts(items);
				launchPT();
			}
			else
			{
				// With an empty cache the user only gets a toast, and the scanner is not started.
				String msg = String.format(getString(R.string.offline_cache_empty_error), selectedLot.getName());
				Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
			}
		}
		else
			enforcementTask(selectedLot.getId(), false);
	}


	/**
	 * Posts the lot id as a string together with the user GUID. Both modes save the items and the
	 * restricted flag to the SQL cache, which the offline search later reads. Only the non-cache
	 * mode also writes the CSV and launches the scanner.
	 */
	private void enforcementTask(int LotID, final boolean cacheRequest) {
		showProgressDialog(getString(R.string.searching), false);
		final PowerEnforcementRESTHandler handler = new PowerEnforcementRESTHandler();
		PowerEnforcementService service = RetrofitClientInstance.getRetrofitInstance().create(PowerEnforcementService.class);
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("LotID", Integer.toString(LotID));
		params.put("UserID", SecureParkApplication.getLoginItem().getGuid());
		Call<JsonArray> call = service.search(params);
		call.enqueue(new Callback<JsonArray>() {
			@Override
			public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {
				// The progress dialog is dismissed first, whatever the response code.
				hideProgressDialog();
				if (response.code() == 200) {
					JsonArray resJson = response.body();
					SearchPowerEnforcementItem result = (SearchPowerEnforcementItem) handler.parse(resJson);
					ArrayList<PowerEnforcementItem> items = result.getEnforcementItems();
					if (cacheRequest)
					{
						curatedItems = new ArrayList<>();
						for (PowerEnforcementItem item : items) {
							curatedItems.add(item);
						}
						SQLDataManager.getInstance().savePowerEnforcementItems(curatedItems, result.isRestricted());
						Toast.makeText(LPREnforcementActivity.this, String.format(getString(R.string.update_cache_success), mSelectedLot.getName()), Toast.LENGTH_SHORT).show();
					}
					else {
						writeParkingAlerts(items);
						curatedItems = new ArrayList<>();
						for (PowerEnforcementItem item : items) {
							curatedItems.add(item);
						}
						SQLDataManager.getInstance().savePowerEnforcementItems(curatedItems, result.isRestricted());
						Toast.makeText(LPREnforcementActivity.this, String.format(getString(R.string.update_cache_success), mSelectedLot.getName()), Toast.LENGTH_SHORT).show();
						launchPT();
					}
				} else {
					try {
						// The error body is parsed as JSON for the handler. If it is missing or
						// not JSON, the catch shows the same error toast.
						JSONObject jObjError = new JSONObject(response.errorBody().string());
						handler.parseError(jObjError);
						networkErrorToast();
						hideProgressDialog();
					} catch (Exception ex) {
						networkErrorToast();
						hideProgressDialog();
					}
				}
			}

			@Override
			public void onFailure(Call<JsonArray> call, Throwable t) {
				// A transport failure turns on offline mode, so a retry falls back to the cached
				// items.
				Reachability.enableOfflineModeOnFailure();
				hideProgressDialog();
				networkErrorToast();
			}
		});
	}

	/**
	 * Stops with a toast when external storage is not mounted. Otherwise each call replaces the
	 * alert CSV with one row per item.
	 */
	private void writeParkingAlerts(ArrayList<PowerEnforcementItem> items) {
		if (!isExternalStorageWritable()) {
			Toast.makeText(this, R.string.storage_write_error, Toast.LENGTH_SHORT).show();
			return;
		}

		Writer writer = null;
		try {
			File file = externalSecureParkDirectory(getString(R.string.lpr_alert_csv_name));
			// The old file is removed so the CSV holds only the current item list.
			if (file.exists())
				file.delete();

			writer = new OutputStreamWriter(new FileOutputStream(file));
			// The header comes from LPRServiceItem.getFields(). Each row fills the first column
			// with the plate and the rest with blanks.
			CSVPrinter printer = new CSVPrinter(writer, CSVFormat.DEFAULT.withHeader(LPRServiceItem.getFields()));
			for (PowerEnforcementItem item : items) {
				ArrayList<String> record = new ArrayList<String>();
				record.add(item.getPlateNumber());
				// Seventeen empty values follow the plate, giving 18 values per row.
				record.add("");
				record.add("");
				record.add("");
				record.add("");
				record.add("");
				record.add("");
				record.add("");
				record.add("");
				record.add("");
				record.add("");
				record.add("");
				record.add("");
				record.add("");
				record.add("");
				record.add("");
				record.add("");
				record.add("");

				printer.printRecord(record);
			}

			// The printer is closed before the writer so buffered rows are flushed. A failure
			// shows a toast and closes the file.
			printer.close();
			writer.close();
		} catch (Exception ex) {
			Toast.makeText(this, R.string.lpr_error_writing_alert_csv, Toast.LENGTH_SHORT).show();
			// Any exception, including a failed open, shows a toast and makes a best-effort close;
			// errors on close are ignored.
			try { if (writer != null) writer.close(); } catch (IOException e) { }
		}
	}
	/**
	 * Builds an unsent chalk record with a random GUID and the current time in milliseconds. The
	 * device id joins manufacturer, model and the inherited firebaseInstanceId. The send result
	 * comes back through the TireChalkSender callbacks below.
	 */
	private void tireChalk(String plateNumber){
		Utils.log("LPR Enforcement - Tire chalk", Utils.nowTicks(), "", null, null, String.format("Lot ID: %1$s - Plate: %2$s", mSelectedLot.getId(), plateNumber));
		TireChalk chalk = new TireChalk();

		chalk.setGuid(UUID.randomUUID().toString());
		chalk.setDeviceId(Build.MANUFACTURER + "-" + Build.MODEL + "-" + firebaseInstanceId);
		chalk.setUserId(SecureParkApplication.getLoginItem().getGuid());
		chalk.setLotId(Integer.toString(mSelectedLot.getId()));
		chalk.setPlateNumber(plateNumber);
		chalk.setCroppedImage("");
		chalk.setContextImage("");

		Calendar calendar = Calendar.getInstance();
		chalk.setEventDate(calendar.getTime().getTime());
		chalk.setSent(false);
		TireChalkHelper mTireChalkHelper = new TireChalkHelper(chalk, this, true);
		mTireChalkHelper.sendTireChalk(false);
	}

	/**
	 * Runs only with a logged-in user. It opens the plate search with permit, manual payment and
	 * history flags set, plus the vendor, lot and group ids.
	 */
	private void searchPlate(String plate){
		LoginItem login = SecureParkApplication.getLoginItem();
		if(login != null) {
			Utils.log("LPR - Plate details", Utils.nowTicks(), "", null, null, String.format("Lot ID: %1$s - Plate: %2$s", mSelectedLot.getId(), mCurrentPlate));
			Intent intent = new Intent(this, LicensePlateSearchActivity.class);
			intent.putExtra(LicensePlateSearchActivity.PERMIT_PARKING_KEY, true);
            intent.putExtra(LicensePlateSearchActivity.MANUAL_PAYMENT_KEY, true);
            intent.putExtra(LicensePlateSearchActivity.VIOLATION_HISTORY_KEY, true);
            intent.putExtra(LicensePlateSearchActivity.PLATE_NUMBER_KEY, plate);
            intent.putExtra(LicensePlateSearchActivity.VENDOR_ID_KEY, login.getVendorId());
            intent.putExtra("lot_id", mSelectedLot.getId());
			intent.putExtra("group_id", mSelectedLot.getGroupId());
			// The result of request 20001 goes through onActivityResult, which acts only on
			// message codes and on request codes 16 and 32.
			startActivityForResult(intent, 20001);
		}
	}

	/**
	 * Creates the folder under the external storage root if it is missing. An empty fileName
	 * yields the folder itself, which launchPT uses as the image save path.
	 */
	private File externalSecureParkDirectory(String fileName) throws IOException {
		File rootPath = new File(Environment.getExternalStorageDirectory(), "Securepark_HH_LPR");
		rootPath.mkdirs();
		return new File(rootPath, fileName);
	}

	/**
	 * Requests write permission asynchronously when it is missing. The return value reflects only
	 * whether storage is mounted.
	 */
	private boolean isExternalStorageWritable() {
		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},REQUEST_FILE);
		}

		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Uses request code 101, so a grant leads to the APK install in onRequestPermissionsResult.
	 */
	private void requestStoragePermission(){
		ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},101);
	}

	private boolean isStoragePermissionAvailable(){
		return ContextCompat.checkSelfPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE) ==  PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Checks the scanner package through Utils.isAppInstalled. When it is absent, an install
	 * prompt is offered instead of a scan.
	 */
	void launchPT() {
		try {

			boolean appInstalled = (Utils.isAppInstalled(this, "com.talvaren.anprPlatformUS", 51));

			if(!appInstalled){
				new AlertDialog.Builder(this).setTitle("To access LPR features, additional software is required. Click next to install").setPositiveButton("Install", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						// Installing the APK needs storage permission; without it the request goes
						// out first, and the install resumes in onRequestPermissionsResult.
						if (isStoragePermissionAvailable())
							Utils.installAPK(LPREnforcementActivity.this);
						else
							requestStoragePermission();
					}
				}).setCancelable(true).show();
				return;
			}
			else {
				parkTellIntent = new Intent();
				// Explicit component intent to the scanner app. Boolean settings are passed as the
				// strings "true" or "false".
				parkTellIntent.setComponent(new ComponentName("com.talvaren.anprPlatformUS", "com.talvaren.anprPlatformUS.TalvarenParkingEnforcer"));
				parkTellIntent.putExtra("invocationcode", INVOCATION_USER);
				String lightOnDark = Reachability.lightOnDarkEnabled() ? "true":"false";
				String showTorch = Reachability.showTorch() ? "true":"false";
				String resizeFocus = Reachability.resizeFocusBox() ? "true":"false";
				String scanTimeout = String.valueOf(Reachability.getScanTimeout());
				parkTellIntent.putExtra("preferences_trylightondark", lightOnDark);
				parkTellIntent.putExtra("preferences_showtorch", showTorch);
				parkTellIntent.putExtra("preferences_viewfinder", resizeFocus);
				parkTellIntent.putExtra("preferences_scanTimeout", scanTimeout);
				Toast.makeText(this, "Light on dark enabled:  " + lightOnDark, Toast.LENGTH_SHORT).show();
				String region = Reachability.getRegion();
				Log.d("LIGHTONDARK", "Region:  " + region);
				Log.d("LIGHTONDARK", "Light on dark enabled:  " + lightOnDark);
				Log.d("LIGHTONDARK", "Show Torch:  " + showTorch);
				Log.d("LIGHTONDARK", "Resize focus box:  " + resizeFocus);
				Log.d("LIGHTONDARK", "Scan Timeout:  " + scanTimeout);

				parkTellIntent.putExtra("preferences_region", region);
				parkTellIntent.putExtra("startscan", "1");

				// Passes the app's external folder as the place for the scanner to save images;
				// getCanonicalPath can throw IOException, which the outer catch handles.
				File file = externalSecureParkDirectory("");
				parkTellIntent.putExtra("preferences_saveimages_path", file.getCanonicalPath());

                Context context = ContextHolder.getInstance().getContext();
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                String minConfKey = context.getString(R.string.preference_confidence_key);
                // Defaults to 80 when the preference is unset. It is sent as a string, and
                // onActivityResult parses it back.
                int minConfidence = prefs.getInt(minConfKey, 80);
                parkTellIntent.putExtra("preferences_confGoodread", String.valueOf(minConfidence));

                //Light on Dark
                String lightOnDarkKey = context.getString(R.string.preference_lightondark_key);
                boolean lightOnDarkEnabled = prefs.getBoolean(lightOnDarkKey, false);
                // putExtra replaces the earlier value under the same key, so the light-on-dark and
                // region values from the preferences are the ones sent.
                parkTellIntent.putExtra("preferences_trylightondark", String.valueOf(lightOnDarkEnabled));

	            //Region
                String regionKey = context.getString(R.string.preference_region_key);
                String regionCode = prefs.getString(regionKey, "All regions: no restriction");
                parkTellIntent.putExtra("preferences_region", regionCode);

	          //Orientation
				String orientation = Reachability.getLPROrientation();
				parkTellIntent.putExtra("orientation", Reachability.getLPROrientation());
				if (licenseKey != null)
					parkTellIntent.putExtra("licensekey", licenseKey);
				// The result returns to onActivityResult.
				startActivityForResult(parkTellIntent, REQUESTCODE);
			}
		} catch (Exception ex) {
			// Catches any exception here, including a scanner activity that cannot be found, and
			// shows one toast.
			Toast.makeText(this, "ALPR Platform not found", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The dialog is prefilled with the scanned plate and cannot be cancelled, so the user must
	 * confirm. The text is uppercased before validation.
	 */
	void plateConfirmDialog(){
		Utils.log("LPR - Plate confirmation ", Utils.nowTicks(), "", null, null, String.format("Lot ID: %1$s - Plate: %2$s", mSelectedLot.getId(), mCurrentPlate));
		AlertDialog.Builder builder;
		builder = new AlertDialog.Builder(this);
		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_CLASS_TEXT);
		input.setText(mCurrentPlate);
		input.setGravity(Gravity.CENTER_HORIZONTAL);

		builder.setView(input)
				.setTitle(R.string.lpr_confirm_plate)
				.setCancelable(false)
				.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						mCurrentPlate = input.getText().toString().toUpperCase();
						plateValidation();
					}
				})
				.show();
	}

	void plateValidation() {
		Utils.log("LPR - Plate returned/confirmed ", Utils.nowTicks(), "", null, null, String.format("Lot ID: %1$s - Plate: %2$s", mSelectedLot.getId(), mCurrentPlate));
		// Each lot's tire-chalking flag decides between recording a chalk and opening the plate
		// search.
		if (mSelectedLot.getTireChalkingEnabled()) {
			tireChalk(mCurrentPlate);
		} else {
			searchPlate(mCurrentPlate);
		}
	}
	@Override
	public void TireChalkSenderCallback(int responseCode, String plateNumber, boolean isAllowanceAddCall) {
		// 200 opens the plate details for the current plate. 201 means the chalk was recorded, so
		// the scanner restarts for the next plate. Any other code shows an error.
		if (responseCode == 200) {
			searchPlate(mCurrentPlate);

		}
		else if (responseCode == 201) {
			Toast.makeText(LPREnforcementActivity.this, R.string.lpr_tirechalk_success, Toast.LENGTH_SHORT).show();
			launchPT();
		}
		else {
			networkErrorToast();
			hideProgressDialog();
		}
	}

	@Override
	public void TireChalkSenderNetworkError(Throwable t) {
		// Only an exact IOException class, not a subclass, combined with no internet connection
		// switches to offline mode.
		if(t.getClass() == IOException.class &&  !Reachability.isInternetConnected()) {
			Reachability.enableOfflineModeOnFailure();
		}
		networkErrorToast();
	}

	@Override
	public void TireChalkSenderCallbackFromOffline(int responseCode, String plate, boolean isAllowanceAddCall)
	{
		// Delegates offline send results to the parent class's handling.
		super.TireChalkSenderCallbackFromOffline(responseCode, plate, isAllowanceAddCall);
	}
}
