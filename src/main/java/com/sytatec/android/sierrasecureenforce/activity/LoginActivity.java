/*
 * Runs the login screen: it checks that username and password are not empty and that four
 * permissions are held, then posts the credentials through a Retrofit LoginService. On HTTP 200,
 * handler.parse fills the application's shared login item. Its vendor id then drives a
 * LookupService call. Whether that lookup succeeds or fails, the screen opens MainMenuActivity as
 * a fresh task and finishes itself. Error bodies become toasts, or an update prompt when the
 * server reports an unsupported app version. The progress dialog shown at the start of doLogin is
 * hidden on the call's exit paths and again in onPause.
 */
package com.sytatec.android.sierrasecureenforce.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.gson.JsonObject;
import com.sytatec.android.sierrasecureenforce.ContextHolder;
import com.sytatec.android.sierrasecureenforce.R;
import com.sytatec.android.sierrasecureenforce.SecureParkApplication;
import com.sytatec.android.sierrasecureenforce.network.RetrofitClientInstance;
import com.sytatec.android.sierrasecureenforce.network.utils.LoginRESTHandler;
import com.sytatec.android.sierrasecureenforce.network.utils.LoginService;
import com.sytatec.android.sierrasecureenforce.network.utils.LookupRESTHandler;
import com.sytatec.android.sierrasecureenforce.network.utils.LookupService;
import com.sytatec.android.sierrasecureenforce.types.LoginItem;
import com.sytatec.android.sierrasecureenforce.utils.Utils;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Manages operations for the login screen
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {
	
	private EditText mEdtLogin;
	private EditText mEdtPass;
	/**
	 * Request code passed to requestPermissions and matched in onRequestPermissionsResult; results
	 * that arrive with any other code only show the permission error toast.
	 */
	int REQUEST_PERMISSION = 1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		((SecureParkApplication) getApplication()).registerIntercomLogout();
		// Reaching this screen ends any earlier session: the shared login item is cleared before a
		// new login can fill it.
		SecureParkApplication.clearLoginItem();
		findViewById(R.id.login).setOnClickListener(this);
		findViewById(R.id.forgot_password).setOnClickListener(this);
		((TextView) findViewById(R.id.tvAppVersion)).setText("Version: " + SecureParkApplication.getAppVersion(this));
		// The signup button is hidden and gets no click listener here, so the R.id.signup case in
		// onClick is not wired from this screen.
		findViewById(R.id.signup).setVisibility(View.GONE);
		mEdtLogin = findViewById(R.id.loginEdit);
		mEdtPass = findViewById(R.id.passwordEdit);
		mEdtLogin.setText("");
		mEdtPass.setText("");
		listenForEnterKey(mEdtLogin);
		listenForEnterKey(mEdtPass);
		checkforUpdates();
	}
	
	/**
	 * Process click events from the login screen buttons
	 * 
	 * @param view
	 *            Clicked view
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.login:{
				// Login proceeds only when all four permissions are held. Otherwise
				// checkPermissions shows the explanation dialog, and login is retried from
				// onRequestPermissionsResult once the permissions are granted.
				if(checkPermissions())
					doLogin();
				break;}
			case R.id.signup:{
				doSignup();
				break;}
			case R.id.forgot_password:{
				doForgotPassword();
				break;}
			default:
				break;
		}
	}

	private void doForgotPassword() {
		startActivity(new Intent(this, ResetPasswordActivity.class));
	}

	/**
	 * Second step after a successful login: posts the vendor id to the lookup service and hands
	 * the result to LookupRESTHandler. onResponse and onFailure finish the same way, so the user
	 * reaches the main menu whether or not the lookup worked.
	 */
	private void doLookup(final String vendorId) {
		final LookupRESTHandler handler = new LookupRESTHandler();
		LookupService lookupService = RetrofitClientInstance.getRetrofitInstance().create(LookupService.class);

		HashMap<String,Object> params = new HashMap<>();
		params.put("VendorID",vendorId);

		Call<JsonObject> call = lookupService.lookup(params);
		call.enqueue(new Callback<JsonObject>() {
			@Override
			public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
				int statusCode = response.code();

				if(statusCode == HttpsURLConnection.HTTP_OK){
					JsonObject result = response.body();
					handler.parse(result);
				}else{
					try{
						// A non-200 response carries a JSON error body; if reading or parsing it
						// throws, the exception is dropped and navigation still continues below.
						JSONObject resultJson = new JSONObject(response.errorBody().string());
						handler.parseError(resultJson);
					}catch (Exception e){

					}
				}
				((SecureParkApplication)getApplication()).registerIntercomLogin();
				hideProgressDialog();

				Intent mainMenuActivity = new Intent(LoginActivity.this,MainMenuActivity.class);
				// NEW_TASK together with CLEAR_TASK replaces the whole back stack with the main
				// menu, so Back from there does not return to this login screen.
				mainMenuActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(mainMenuActivity);
				finish();
			}

			@Override
			public void onFailure(Call<JsonObject> call, Throwable t) {
				((SecureParkApplication)getApplication()).registerIntercomLogin();
				hideProgressDialog();
				Intent mainMenuActivity = new Intent(LoginActivity.this,MainMenuActivity.class);
				mainMenuActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(mainMenuActivity);
				finish();
			}
		});
	}


	/**
	 * Reads both fields, rejects empty values with a toast, then posts Username, Password, an
	 * optional TalvarenID and the app's VersionCode. It is reached from the login button, from
	 * Enter in the password field, and after permissions are granted.
	 */
	private void doLogin() {
		// The dialog appears before validation, so each early return below must hide it again.
		showProgressDialog(this,getString(R.string.logging_in), false);
		// Text is used as typed, without trimming: a username of only spaces has a length above
		// zero and is sent.
		final String username = ((TextView) findViewById(R.id.loginEdit)).getText().toString();
		String password = ((TextView) findViewById(R.id.passwordEdit)).getText().toString();

		if(username.length() == 0){
			hideProgressDialog();
			Toast.makeText(this,R.string.error_empty_login_username,Toast.LENGTH_SHORT).show();
			return;
		}

		if(password.length() == 0){
			hideProgressDialog();
			Toast.makeText(this,R.string.error_empty_login_password,Toast.LENGTH_SHORT).show();
			return;
		}

		SharedPreferences prefs = getSharedPreferences(getString(R.string.application_preferences),
				Context.MODE_PRIVATE);
		// TalvarenID is sent only when it was stored earlier. A missing key leaves the parameter out
		// of the request.
		String talvarenId = prefs.getString("TalvarenID", null);

		// Clearing right before the request means the login item read later in onResponse holds
		// only what handler.parse stores for this response.
		SecureParkApplication.clearLoginItem();

		final LoginRESTHandler handler = new LoginRESTHandler();
		LoginService loginService = RetrofitClientInstance.getRetrofitInstance(false).create(LoginService.class);

		HashMap<String,Object> params = new HashMap<>();
		params.put("Username",username);
		params.put("Password",password);
		if(talvarenId!=null)
			params.put("TalvarenID",talvarenId);
		params.put("VersionCode",SecureParkApplication.getAppVersionCode(this));

		Call<JsonObject> call = loginService.authenticate(params);

		// Start time of the request; each outcome passes it to Utils.log together with the finish
		// time.
		final long loginRequestDate = Utils.nowTicks();
		call.enqueue(new Callback<JsonObject>() {
			@Override
			public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
				int statusCode = response.code();

				if(statusCode == HttpsURLConnection.HTTP_OK){
					Utils.log("Login ",loginRequestDate,call.request(),Utils.nowTicks(),"Code: "+response.code(),null);
					JsonObject result = response.body();
					// The server's Date header is stored as the secure date before the body is
					// parsed.
					SecureParkApplication.setSecureDate(response.headers().getDate("Date"));
					handler.parse(result,username);
					LoginItem loginItem = SecureParkApplication.getLoginItem();
					// The vendor id comes from the login item that handler.parse just filled.
					// doLookup keeps the progress dialog up until it navigates away.
					doLookup(loginItem.getVendorId());
				}else{
					try{
						// The error body is read once into a string, because the same text is both
						// logged and parsed as JSON.
						String message = response.errorBody().string();
						Utils.log("Login ",loginRequestDate,call.request(),Utils.nowTicks(),response.code()+" "+message,null);
						JSONObject resultJson = new JSONObject(message);
						String errorMessage = handler.parseError(resultJson);
						if(errorMessage!=null&&errorMessage.trim().length()!=0){
							hideProgressDialog();
							// Only this exact message text opens the update dialog; any other
							// non-empty message is shown as a long toast.
							if(errorMessage.contentEquals("The version of the app you are using is no longer supported. Please update it.")) {
								doAlertNewApp(errorMessage);
							}else{
								Toast.makeText(LoginActivity.this, errorMessage, Toast.LENGTH_LONG).show();
							}
						}else{
							// An empty or blank parsed message, for example "  ", falls back to
							// the generic login error.
							hideProgressDialog();
							Toast.makeText(LoginActivity.this,R.string.error_logging_in,Toast.LENGTH_SHORT).show();
							return;
						}
					}catch (Exception e){
						// An error body that cannot be read or is not JSON also falls back to the
						// generic login error.
						hideProgressDialog();
						Toast.makeText(LoginActivity.this,R.string.error_logging_in, Toast.LENGTH_SHORT).show();
					}
				}
			}

			@Override
			public void onFailure(Call<JsonObject> call, Throwable t) {
				// SocketTimeoutException is a subclass of IOException, so it is tested first. Both
				// branches show the timeout message; any other throwable shows the general network
				// error.
				if(t instanceof SocketTimeoutException){
					Utils.log("Login ",loginRequestDate,call.request(),Utils.nowTicks(),null,"Failure - "+t.getMessage());
					//networkerror
					hideProgressDialog();
					Toast.makeText(LoginActivity.this,R.string.error_network_login_timeout,Toast.LENGTH_SHORT).show();
				}else if(t instanceof IOException){
					Utils.log("Login ",loginRequestDate,call.request(),Utils.nowTicks(),null,"Failure - "+t.getMessage());
					//networkerror
					hideProgressDialog();
					Toast.makeText(LoginActivity.this,R.string.error_network_login_timeout,Toast.LENGTH_SHORT).show();
				}else{
					Utils.log("Login ",loginRequestDate,call.request(),Utils.nowTicks(),null,"Failure - "+t.getMessage());
					hideProgressDialog();
					Toast.makeText(LoginActivity.this,R.string.error_network,Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Asks for confirmation before leaving the app, then opens the signup page in a browser
	 * through ACTION_VIEW.
	 */
	private void doSignup() {
		new AlertDialog.Builder(this).setTitle(R.string.external_link_dialog_title)
				.setMessage(R.string.external_link_dialog_message)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						String signupUrl = "https://app.enforce-portal.example" + "/Account/Signup.aspx";
						Intent browserIntent = new Intent(Intent.ACTION_VIEW);
						browserIntent.setData(Uri.parse(signupUrl));
						startActivity(browserIntent);
					}
				}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				/* User clicked Cancel */
				dialog.dismiss();
			}
		}).create().show();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Hides the dialog so it is not left showing when the screen leaves the foreground.
		hideProgressDialog();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Every time the login screen becomes visible, the offline flag in the default preferences
		// is reset to false; commit writes it synchronously.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ContextHolder.getInstance()
				.getContext());
		SharedPreferences.Editor ed = prefs.edit();
		ed.putBoolean(getString(R.string.preference_offline_key), false);
		ed.commit();
	}

	@Override
	protected void enterKeyPressed(View view) {
		int id = view.getId();

		switch(id){
			case R.id.loginEdit:{
				mEdtPass.requestFocus();
				break;
			}

			case R.id.passwordEdit:{
				Utils.hideSoftKeyboard(this);
				if(checkPermissions())
					this.doLogin();
				break;
			}

			default:{
				break;
			}
		}
	}

	/**
	 * Returns true when all permissions are held. Otherwise it shows the explanation dialog, whose
	 * Okay button starts the system request, and returns false so the caller does not log in yet.
	 */
	private boolean checkPermissions() {
		if (hasPermissionsGranted()) {
			return true;
		} else {
			doAlertPermissions();
			return false;
		}
	}

	/**
	 * All four permissions (storage write, camera, fine and coarse location) must be granted; if
	 * any one is missing the result is false.
	 */
	public boolean hasPermissionsGranted() {
		int permissionCheck = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		int permissionCheckCamera = ContextCompat.checkSelfPermission(this,
				Manifest.permission.CAMERA);
		int permissionCheckLocation = ContextCompat.checkSelfPermission(this,
				Manifest.permission.ACCESS_FINE_LOCATION);
		int permissionCheckLocationCoarse = ContextCompat.checkSelfPermission(this,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		return permissionCheck == PackageManager.PERMISSION_GRANTED
				&& permissionCheckCamera == PackageManager.PERMISSION_GRANTED
				&& permissionCheckLocation == PackageManager.PERMISSION_GRANTED
				&& permissionCheckLocationCoarse == PackageManager.PERMISSION_GRANTED;
	}

	public void requestPermissions() {
		// Runtime permission requests exist only from API 23 (M); below that this method does
		// nothing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE,
							Manifest.permission.CAMERA,
							Manifest.permission.ACCESS_FINE_LOCATION,
							Manifest.permission.ACCESS_COARSE_LOCATION }, REQUEST_PERMISSION);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		// An empty grantResults array lands in the error toast. Both inner branches re-check every
		// permission instead of trusting grantResults[0], which covers only storage write. Login
		// runs only if all four are now held.
		if (requestCode == REQUEST_PERMISSION && grantResults.length > 0) {
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				if (!hasPermissionsGranted()) {
					Toast.makeText(this, R.string.error_permission,
							Toast.LENGTH_SHORT).show();
				} else {
					doLogin();
				}

			} else {
				if (!hasPermissionsGranted()) {
					Toast.makeText(this, R.string.error_permission, Toast.LENGTH_SHORT).show();
				} else {
					doLogin();
				}
			}
		} else {
			Toast.makeText(this, R.string.error_permission, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Shown when the server rejects the app version. Install first tries the store app's market
	 * URI; if no activity handles it, it falls back to opening the store's web page.
	 */
	protected void doAlertNewApp(String message) {
		new AlertDialog.Builder(this)
				.setTitle("IMPORTANT")
				.setMessage(message)
				.setPositiveButton("Install", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						try {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
									+ "YOUR_APP_ID")));
						} catch (ActivityNotFoundException anfe) {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="
									+ "YOUR_APP_ID")));
						}
					}
				}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						/* User clicked Cancel */
						dialog.dismiss();
					}
				}).create().show();
	}

	/**
	 * Explains the permissions with a custom layout before the system prompt appears; Cancel only
	 * dismisses, leaving the user on the login screen.
	 */
	protected void doAlertPermissions() {
		new AlertDialog.Builder(this)
				.setTitle("Permissions")
				.setView(R.layout.permissions_explanation)
				.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						requestPermissions();
					}
				}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				/* User clicked Cancel */
				dialog.dismiss();
			}
		}).create().show();
	}
}
