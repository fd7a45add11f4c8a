/*
 * Lets a user ask for a password reset email and then sends them back to the login screen. The
 * send button and the enter key both lead to sendEmail. It checks the field, shows a progress
 * dialog and posts a UserName to ForgotPasswordService through Retrofit. Any HTTP response closes
 * the dialog and shows one non-cancelable confirmation, and a transport failure shows a toast
 * instead. Each resume clears the offline flag in the default shared preferences.
 */
package com.sytatec.android.sierrasecureenforce.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.sytatec.android.sierrasecureenforce.ContextHolder;
import com.sytatec.android.sierrasecureenforce.R;
import com.sytatec.android.sierrasecureenforce.network.RetrofitClientInstance;
import com.sytatec.android.sierrasecureenforce.network.utils.ForgotPasswordService;
import com.sytatec.android.sierrasecureenforce.types.UserName;
import com.sytatec.android.sierrasecureenforce.utils.Utils;

import java.io.IOException;
import java.net.SocketTimeoutException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class ResetPasswordActivity extends BaseActivity implements View.OnClickListener {
	private EditText mEditEmail;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.password_reset);

		findViewById(R.id.send_reset_password).setOnClickListener(this);

		mEditEmail = findViewById(R.id.forgot_password_email);
		mEditEmail.setText("");

		listenForEnterKey(mEditEmail);

		checkforUpdates();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.send_reset_password) {
			sendEmail();
		}
	}

	private void sendEmail() {
		// The dialog is shown before the field is checked, so the empty branch must hide it again
		// before returning. Only an empty string is rejected; an address made of spaces is still
		// sent.
		showProgressDialog(this, getString(R.string.sending_password_reset_email), false);
		String email = mEditEmail.getText().toString();
		if (email.length() == 0) {
			hideProgressDialog();
			Toast.makeText(ResetPasswordActivity.this, R.string.error_empty_login_username, Toast.LENGTH_SHORT).show();
			return;
		}

		Retrofit retrofit = RetrofitClientInstance.getRetrofitInstance(false);
		ForgotPasswordService callService = retrofit.create(ForgotPasswordService.class);
		Call<Void> call = callService.resetPassword(new UserName(email));

		// Captured before enqueue so the failure log can report the request start next to the time
		// the failure arrived.
		final long resetRequestDate = Utils.nowTicks();
		call.enqueue(new Callback<Void>() {
			@Override
			public void onResponse(Call<Void> call, Response<Void> response) {

				// A 200 and every other status code take the same path, so the confirmation
				// appears for an error status as well.
				if (response.code() == 200) {
					hideProgressDialog();
					showPasswordResetSent();
				} else {
					hideProgressDialog();
					showPasswordResetSent();
				}
			}

			@Override
			public void onFailure(Call<Void> call, Throwable t) {
				// SocketTimeoutException is a subtype of IOException, so this test must come first
				// to be reached. Both show the timeout message, and any other error shows the
				// generic network message.
				if (t instanceof SocketTimeoutException) {
					Utils.log("Password reset ", resetRequestDate, call.request(), Utils.nowTicks(), null, "Failure - " + t.getMessage());
					hideProgressDialog();
					Toast.makeText(ResetPasswordActivity.this, R.string.error_network_password_reset_timeout, Toast.LENGTH_SHORT).show();
				} else if (t instanceof IOException) {
					Utils.log("Password reset ", resetRequestDate, call.request(), Utils.nowTicks(), null, "Failure - " + t.getMessage());
					hideProgressDialog();
					Toast.makeText(ResetPasswordActivity.this, R.string.error_network_password_reset_timeout, Toast.LENGTH_SHORT).show();
				} else {
					Utils.log("Password reset ", resetRequestDate, call.request(), Utils.nowTicks(), null, "Failure - " + t.getMessage());
					hideProgressDialog();
					Toast.makeText(ResetPasswordActivity.this, R.string.error_network, Toast.LENGTH_SHORT).show();
				}
			}
		});

	}

	@Override
	public void onPause() {
		super.onPause();
		// Dismisses the progress dialog so it does not stay on a paused screen while the request
		// may still be pending.
		hideProgressDialog();
	}
	@Override
	 protected void onResume() {
		super.onResume();

		// Clears the offline flag on every resume and writes it with commit, which saves
		// synchronously before returning.
		final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ContextHolder.getInstance().getContext()).edit();

		editor.putBoolean(getString(R.string.preference_offline_key), false);

		editor.commit();
	}

	@Override
	protected void enterKeyPressed(View view) {
		// Called through the listener that listenForEnterKey sets up in onCreate; it hides the
		// keyboard, then takes the same path as the send button.
		Utils.hideSoftKeyboard(this);
		sendEmail();
	}

	private void showPasswordResetSent() {
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.reset_password_email_sent)
				.setMessage(R.string.reset_password_check_email)
				.setCancelable(false)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Intent intent = new Intent(ResetPasswordActivity.this, LoginActivity.class);
						// CLEAR_TASK with NEW_TASK starts LoginActivity in a fresh task, which
						// removes this screen and everything beneath it from the back stack.
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);
					}

				}).create();
		dialog.show();
	}

}
