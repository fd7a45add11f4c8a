/*
 * Shows the app version on a splash screen and routes the user after a two-second delay. A saved
 * login less than a day old, with no launch extras, registers the Intercom login and opens
 * MainMenuActivity. An older login registers an Intercom logout and clears the saved login. Launch
 * extras are passed to Intercom as a push message. That path, a missing login and any exception
 * all end at LoginActivity with the splash finished.
 */
package com.sytatec.android.sierrasecureenforce.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import com.sytatec.android.sierrasecureenforce.R;
import com.sytatec.android.sierrasecureenforce.SecureParkApplication;
import com.sytatec.android.sierrasecureenforce.types.LoginItem;

import io.intercom.android.sdk.Intercom;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class SplashActivity extends BaseActivity {
    public static final int TIME_TO_WAIT = 2000;
    /**
     * Created with the activity, so posted work runs on this thread's looper and can be cancelled
     * in onDestroy.
     */
    private final Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.splashscreen);

        // Adding App Version
        TextView tvVersion = findViewById(R.id.tvAppVersion);
        String appName = getString(R.string.app_name);
        tvVersion.setText("Version: " + SecureParkApplication.getAppVersion(SplashActivity.this));

        // App name must be present in the generated strings
        if (appName == null || appName.length() == 0) {
            throw new RuntimeException("strings.xml not properly generated");
        }

        // Wait then start Login activity
        handler.postDelayed(new Runnable() {
            public void run() {

                try {
                    LoginItem loginItem = SecureParkApplication.getLoginItem();
                    if (loginItem != null) {

                        long lastLoginEpoch = loginItem.getLastLoginEpoch();

                        if (lastLoginEpoch == 0) {
                            // A zero epoch falls back to parsing the saved date string with the
                            // item's own format; a parse failure drops into the catch and on to
                            // the login screen.
                            lastLoginEpoch = new SimpleDateFormat(loginItem.getDateTimeParseFormat()).parse(loginItem.getLastLoginDate()).getTime();
                        }

                        long now = Calendar.getInstance().getTimeInMillis();
                        long msDiff = now - lastLoginEpoch;
                        if (SplashActivity.this.getIntent().getExtras() != null) {
                            for (String key : SplashActivity.this.getIntent().getExtras().keySet()) {
                                Intercom.client().handlePushMessage();
                            }
                        } else {
                            // One day is 86,400,000 ms. A login 20 hours ago gives 72,000,000 and
                            // opens the main menu; one 25 hours ago does not.
                            if (msDiff < TimeUnit.DAYS.toMillis(1)) {
                                ((SecureParkApplication) getApplication()).registerIntercomLogin();
                                startActivityForResult(new Intent(SplashActivity.this, MainMenuActivity.class), 40);
                                // Returning skips the login start and finish, so the splash stays
                                // beneath the main menu.
                                return;
                            }
                            ((SecureParkApplication) getApplication()).registerIntercomLogout();
                            SecureParkApplication.clearLoginItem();
                        }
                    }
                } catch (Exception ignored) {
                }


                startActivity(new Intent(SplashActivity.this, LoginActivity.class));
                finish();
            }
        }, TIME_TO_WAIT);

    }

    @Override
    public void onDestroy() {
        // Left during the delay: the next screen is not opened.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
