/*
 * Acts as the Android application object: it sets up fonts, Intercom, FTP-server broadcast
 * receivers and a connection detector on start, and installs a default crash handler that logs a
 * shortened error line to the logback root logger before the previous handler runs. Static helpers
 * share cached state: the login item is loaded lazily from SQLDataManager, and the date formatters
 * are built from patterns on that login item. clearLoginItem resets that cache and part of the
 * formatter cache, so the next getter call rebuilds them for the next user. Helpers that need a
 * context depend on onCreate having run, because it sets mInstance and the ContextHolder context.
 */
package com.sytatec.android.sierrasecureenforce;

import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.core.content.pm.PackageInfoCompat;
import androidx.multidex.MultiDexApplication;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;

import com.google.android.gms.analytics.Tracker;
import com.papertrailapp.logback.Syslog4jAppender;
import com.sytatec.android.sierrasecureenforce.data.SQLDataManager;
import com.sytatec.android.sierrasecureenforce.ftp.AutoConnect;
import com.sytatec.android.sierrasecureenforce.ftp.NsdService;
import com.sytatec.android.sierrasecureenforce.types.IntercomItem;
import com.sytatec.android.sierrasecureenforce.types.LoginItem;
import com.sytatec.android.sierrasecureenforce.utils.ConnectionDetector;
import com.sytatec.android.sierrasecureenforce.utils.SecureDate;
import com.sytatec.android.sierrasecureenforce.utils.Utils;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.UserAttributes;
import io.intercom.android.sdk.identity.Registration;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import net.vrallev.android.cat.Cat;

import org.slf4j.LoggerFactory;

public class SecureParkApplication extends MultiDexApplication  {

    private static final String TAG = "FCM";

    private Tracker mTracker;

    /**
     * Each of these date formats is null until the first getter call that finds a login item; the
     * ISO one is set in onCreate instead.
     */
    private static SimpleDateFormat _dateTimeParser;
    private static SimpleDateFormat _dateTimeFormat;
    private static SimpleDateFormat _longDateTimeFormat;
    private static SimpleDateFormat _invoiceDateTimeFormat;
    private static SimpleDateFormat _isoDateTimeFormat;
    private static LoginItem _loginItem;

    /**
     * Set only when Intercom.initialize ran; every Intercom call in this class checks it first.
     */
    private boolean _intercomInitialize;

    private static SecureParkApplication mInstance;

    /**
     * Logs the throwable first and waits for the log to go out, then hands it to the previous
     * default handler, if there was one, so the usual crash handling still runs.
     */
    private Thread.UncaughtExceptionHandler _unCaughtExceptionHandler =
            new Thread.UncaughtExceptionHandler() {

                // Calling get() blocks until the background task has logged the message, so the
                // entry goes out before the previous handler is reached.
                @Override
                public void uncaughtException(Thread thread, Throwable ex) {
                    try {
                        new LogErrorTask().execute(FormatMessage(ex)).get();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (defaultUEH != null) {
                        defaultUEH.uncaughtException(thread, ex);
                    }
                }
            };

    /**
     * Holds the handler that was the default before this application replaced it; it gets every
     * crash after it has been logged.
     */
    private Thread.UncaughtExceptionHandler defaultUEH;

    /**
     * The handler is installed in the constructor, so crashes during the rest of application
     * start-up are logged too.
     */
    public SecureParkApplication() {
        if (defaultUEH == null) {
            defaultUEH = Thread.getDefaultUncaughtExceptionHandler();

            Thread.setDefaultUncaughtExceptionHandler(_unCaughtExceptionHandler);
        }
    }

    /**
     * Runs the logging call on a background thread; the returned value is not read by any caller
     * here.
     */
    private static class LogErrorTask extends AsyncTask<String, Integer, Long> {
        @Override
        protected Long doInBackground(String... errors) {
            if (errors != null && errors.length > 0) {
                Logger logger = getLogger();
                logger.error(errors[0]);
            }

            return 1L;
        }
    }

    /**
     * Fire-and-forget version of the crash logging: unlike the uncaught handler it does not wait
     * for the task to finish.
     */
    public static void LogError(Throwable throwable) {
        LogErrorTask logErrorTask = new LogErrorTask();

        logErrorTask.execute(new String[]{FormatMessage(throwable)});
    }

    /**
     * Takes the root logger and, when an appender named SYSLOG-TLS is configured, sets the syslog
     * ident on it before each use; without that appender the logger is returned as is.
     */
    private static Logger getLogger() {
        Logger logger = (Logger) LoggerFactory.getLogger("ROOT");

        Syslog4jAppender<ILoggingEvent> syslog4jAppender =
                (Syslog4jAppender<ILoggingEvent>) logger.getAppender("SYSLOG-TLS");
        if (syslog4jAppender != null) {
            syslog4jAppender.getSyslogConfig().setIdent("SecurePark");
        }

        return logger;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/RubikRegular.ttf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()
                ))
                .build());

        // make the application context available to static helpers
        ContextHolder.getInstance().setContext(this);

        // Both values are literal constants, so this check gives the same result on every start.
        if (!TextUtils.isEmpty("YOUR_INTERCOM_API_KEY") && !TextUtils.isEmpty("YOUR_INTERCOM_APP_ID")) {
            Intercom.initialize(this, "YOUR_INTERCOM_API_KEY", "YOUR_INTERCOM_APP_ID");
            _intercomInitialize = true;
        }

        // The ISO format is fixed here, unlike the other formats, which take their patterns from
        // the login item.
        _isoDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        TextUtils.isEmpty("YOUR_PAPERTRAIL_KEY");

        // Must be set before getAppContext is used; static helpers calling it before onCreate
        // would find mInstance null.
        mInstance = this;

        // The same filter, covering the three FTP server actions, is registered for both the
        // AutoConnect and the NsdService receiver.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.promode.proftp.FTPSERVER_STARTED");
        intentFilter.addAction("com.promode.proftp.FTPSERVER_STOPPED");
        intentFilter.addAction("com.promode.proftp.FTPSERVER_FAILEDTOSTART");

        AutoConnect.ServerActionsReceiver serverActionsReceiver = new AutoConnect.ServerActionsReceiver();
        registerReceiver(serverActionsReceiver, intentFilter);

        NsdService.ServerActionsReceiver nsdServerActionsReceiver = new NsdService.ServerActionsReceiver();
        registerReceiver(nsdServerActionsReceiver, intentFilter);

        AutoConnect.maybeStartService(this);

        // Builds a VM policy with no detections or penalties and sets it as the process policy.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                .build());

        connectionDetector = new ConnectionDetector(this);
    }

    public boolean IsIntercomEnabled() {
        // Short-circuits: without Intercom set up or without a login item, the intercom item is
        // never read.
        return _intercomInitialize && getLoginItem() != null && getLoginItem().getIntercomItem().getEnabled();
    }

    /**
     * Prefixes the reduced trace with the app version and, when there is a login, the email, or
     * the username if the email is empty; with neither the line carries only the version.
     */
    private static String FormatMessage(Throwable throwable) {
        String userInfo = "v9.1.42 | ";

        LoginItem loginItem = getLoginItem();
        if (loginItem != null) {
            String email = loginItem.getEmail();
            if (!Utils.isEmpty(email)) {
                userInfo = "v9.1.42 | " + email + " | ";
            } else if (!Utils.isEmpty(loginItem.getUsername())) {
                userInfo = "v9.1.42 | " + loginItem.getUsername() + " | ";
            }
        }

        return userInfo + ReducedStackTrace(throwable);
    }

    /**
     * Recurses to the deepest cause and keeps only its toString and top frame. Example: a
     * RuntimeException wrapping IOException("disk") gives "java.io.IOException: disk | " followed
     * by the first frame of the IOException, such as "com.a.B.m(B.java:10)".
     */
    private static String ReducedStackTrace(Throwable throwable) {
        if (throwable == null) {
            return "";
        } else if (throwable.getCause() != null) {
            return ReducedStackTrace(throwable.getCause());
        }

        String errorMessage = throwable.toString();
        if (throwable.getStackTrace() != null && throwable.getStackTrace().length > 0) {
            errorMessage = errorMessage + " | " + throwable.getStackTrace()[0].toString();
        }

        return errorMessage;
    }

    /**
     * @return Gets tracker for application
     */
    public synchronized Tracker getDefaultTracker() {
        return mTracker;
    }

    /**
     * @return Gets login item for application
     */
    public synchronized static LoginItem getLoginItem() {
        // The cache is filled only with a non-null result, so while no login is stored every call
        // queries SQLDataManager again.
        if (_loginItem == null) {
            _loginItem = SQLDataManager.getInstance().getLoginItem();
        }
        return _loginItem;
    }

    /**
     * Writes through to the cached login item, so getLoginItem must have returned a non-null item
     * first.
     */
    public synchronized static void setImmenseLicenseKey(String immenseLicenseKey) {
        _loginItem.setTalvarenKey(immenseLicenseKey);
    }

    /**
     * After this, getLoginItem reloads from the database and the three reset formatters are
     * rebuilt with the new login's patterns on their next use.
     */
    public static void clearLoginItem() {
        SQLDataManager.getInstance().clearLoginItem();
        _loginItem = null;
        _dateTimeParser = null; // force reinited
        _dateTimeFormat = null; // force reinited
        _longDateTimeFormat = null; // force reinited

        Context context = SecureParkApplication.getAppContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The stored API key and patroller id are removed from the default shared preferences
        // along with the login.
        prefs.edit().remove(context.getString(R.string.encrypted_api_key)).apply();
        prefs.edit().remove(context.getString(R.string.patroller_id)).apply();
    }

    public void registerIntercomLogin() {
        if (_intercomInitialize) {
            LoginItem loginItem = getLoginItem();
            if (loginItem != null) {
                IntercomItem intercomItem = loginItem.getIntercomItem();
                if (intercomItem != null && intercomItem.getEnabled()) {
                    // The user hash is set before registerIdentifiedUser, so the secure-mode hash
                    // is in place for that registration.
                    if (intercomItem.getSecureModeEnabled()) {
                        Intercom.client().setUserHash(intercomItem.getHMAC());
                    }

                    Registration registration = new Registration();
                    registration.withUserId(loginItem.getGuid());

                    String email = loginItem.getEmail();
                    if (!Utils.isEmpty(email)) {
                        registration.withEmail(email);
                    }

                    String firstName = loginItem.getFirstName();
                    String lastName = loginItem.getLastName();
                    // Name, email and the Vendor attribute are sent only when both first and last
                    // name are non-empty; otherwise registration carries just the guid and, if
                    // present, the email.
                    if (!Utils.isEmpty(firstName) && !Utils.isEmpty(lastName)) {
                        UserAttributes userAttributes = new UserAttributes.Builder()
                                .withUserId(loginItem.getGuid())
                                .withName(firstName + " " + lastName)
                                .withEmail(email)
                                .withCustomAttribute("Vendor", loginItem.getVendorName())
                                .build();
                        registration.withUserAttributes(userAttributes);
                    }
                    Intercom.client().registerIdentifiedUser(registration);
                }
            }

        }
    }

    public void registerIntercomLogout() {
        if (_intercomInitialize) {
            Intercom.client().logout();
        }
    }

    /**
     * Returns an empty string when no device id has been stored.
     */
    public synchronized static String getStoredDeviceId() {
        String deviceId = "";

        Context context = ContextHolder.getInstance().getContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        deviceId = prefs.getString(context.getString(R.string.device_id), "");

        return deviceId;
    }

    public synchronized static void setSecureDate(Date date) {
        SecureDate.getInstance().initServerDate(date);
    }

    public synchronized static Date getSecureNowDate() {
        return SecureDate.getInstance().getDate();
    }

    /**
     * Gives a calendar in the device's default time zone and locale whose time is the SecureDate
     * date.
     */
    public synchronized static Calendar getSecureNowCalendar() {
        Date secureDate = SecureDate.getInstance().getDate();
        Calendar secureNowCalendar = Calendar.getInstance();
        secureNowCalendar.setTime(secureDate);

        return secureNowCalendar;
    }

    /**
     * Formats in the device's default zone, with the zone written by the z pattern letter.
     */
    public static String getDateStringFromLong(Long time) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy hh:mm a z");
        return sdf.format(cal.getTime());
    }

    public static String getDateStringFromLong(Long time, String timeZoneID) {

        Calendar cal = Calendar.getInstance();
        TimeZone tz = TimeZone.getTimeZone(timeZoneID);
        cal.setTimeZone(tz);
        cal.setTimeInMillis(time);
        SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy hh:mm a", Locale.CANADA);
        sdf.setTimeZone(tz);
        // The zone label is the short display name, daylight or standard by the given instant, cut
        // to its first three characters; for example a short name of "GMT-05:00" becomes "GMT". A
        // name shorter than three characters makes substring throw.
        String zp = tz.getDisplayName(tz.inDaylightTime(cal.getTime()), TimeZone.SHORT, Locale.CANADA).substring(0, 3);
        return sdf.format(cal.getTime()) + " " + zp;
    }

    /**
     * Returns null while there is no login item; a later call after login builds and caches the
     * parser.
     */
    public synchronized static SimpleDateFormat getDateTimeParser() {
        if (_dateTimeParser == null) {
            if (getLoginItem() != null) {
                _dateTimeParser = new SimpleDateFormat(getLoginItem().getDateTimeParseFormat());
            }
        }

        return _dateTimeParser;
    }

    public synchronized static SimpleDateFormat getDateTimeFormat() {
        if (_dateTimeFormat == null) {
            if (getLoginItem() != null) {
                _dateTimeFormat = new SimpleDateFormat(getLoginItem().getDateTimeFormat());
            }
        }

        return _dateTimeFormat;
    }

    public synchronized static SimpleDateFormat getLongDateTimeFormat() {
        if (_longDateTimeFormat == null) {
            if (getLoginItem() != null) {
                _longDateTimeFormat = new SimpleDateFormat(getLoginItem().getLongDateTimeFormat());
            }
        }

        return _longDateTimeFormat;
    }

    /**
     * Unlike the three formats above, this one is not reset by clearLoginItem, so it keeps the
     * first pattern it was built with.
     */
    public synchronized static SimpleDateFormat getInvoiceDateTimeFormat() {
        if (_invoiceDateTimeFormat == null) {
            if (getLoginItem() != null) {
                _invoiceDateTimeFormat = new SimpleDateFormat(getLoginItem().getInvoiceDateTimeFormat());
            }
        }

        return _invoiceDateTimeFormat;
    }

    public synchronized static SimpleDateFormat getISODateTimeFormat() {
        return _isoDateTimeFormat;
    }

    public static String getAppVersion(Context context) {
        PackageInfo pInfo = null;

        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return pInfo.versionName;
    }

    public static long getAppVersionCode(Context context) {
        PackageInfo pInfo = null;

        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return PackageInfoCompat.getLongVersionCode(pInfo);
    }

    /**
     * Throws a NullPointerException if called before onCreate has set mInstance.
     */
    public static Context getAppContext() {
        return SecureParkApplication.mInstance.getApplicationContext();
    }

    /**
     * Returns null, after logging, when the package cannot be found.
     */
    public static String getVersion() {
        final Context context = getAppContext();

        final String packageName = context.getPackageName();
        String version;
        try {
            version = context.getPackageManager().getPackageInfo(packageName, 0).versionName;

        } catch (PackageManager.NameNotFoundException e) {
            Cat.e("Unable to find the name " + packageName + " in the package");
            return null;
        }
        return version;
    }

    /**
     * Despite the parameter name, the search is for literal text, not a regular expression.
     * Example: replaceLast("a.b.c", ".", "-") finds index 3 and returns "a.b" + "-" + "c" =
     * "a.b-c"; with no match the text comes back unchanged.
     */
    public static String replaceLast(String text, String regex, String replacement) {
        int lastIndex = text.lastIndexOf(regex);
        if (lastIndex > -1)
            return text.substring(0, lastIndex) + replacement
                    + text.substring(lastIndex + regex.length());
        else
            return text;
    }

    /**
     * Returns false when ContextHolder has no context yet, as well as when the preference is
     * unset.
     */
    public static boolean offlineModeEnabled() {
        Context context = ContextHolder.getInstance().getContext();

        if (context == null)
            return false;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(context.getString(R.string.preference_offline_key), false);
    }

    /**
     * Assigned in onCreate; null before that.
     */
    public static ConnectionDetector connectionDetector;

    /**
     * Every line, the last included, ends with a newline, and line breaks are read as \n, \r or
     * \r\n, so "a\r\nb" becomes "a\nb\n". On a read error the text read so far is returned. The
     * input stream is closed in every case.
     */
    public static String convertStreamToString(final InputStream is) {
        final BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        final StringBuilder sb = new StringBuilder();

        String line;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return sb.toString();
    }

}
