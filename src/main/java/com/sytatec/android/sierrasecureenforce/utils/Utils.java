/*
 * Static helpers used across the enforcement app. They turn an issued violation into its upload
 * form, batch stored audit logs to the server, and log to Crashlytics and logcat. They also
 * convert images and plate text, sort groups and lots by distance, check runtime permissions,
 * install a bundled APK, export parking alerts to CSV on shared storage, and parse date strings in
 * several layouts. The class holds no instance state; its fields are request codes, and the
 * methods reach shared app state through the SecureParkApplication, SQLDataManager and
 * ContextHolder singletons. Installing starts at installAPK, which by Android version either opens
 * a settings prompt, runs the session installer (installApkInAndroid10 feeding
 * addApkToInstallSession) or copies the file for the legacy installer.
 */
package com.sytatec.android.sierrasecureenforce.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonArray;
import com.sytatec.android.sierrasecureenforce.AppConstants;
import com.sytatec.android.sierrasecureenforce.ContextHolder;
import com.sytatec.android.sierrasecureenforce.R;
import com.sytatec.android.sierrasecureenforce.SecureParkApplication;
import com.sytatec.android.sierrasecureenforce.data.SQLDataManager;
import com.sytatec.android.sierrasecureenforce.network.RetrofitClientInstance;
import com.sytatec.android.sierrasecureenforce.network.utils.AuditLogRESTHandler;
import com.sytatec.android.sierrasecureenforce.network.utils.AuditLogService;
import com.sytatec.android.sierrasecureenforce.types.AuditLogItem;
import com.sytatec.android.sierrasecureenforce.types.GroupItem;
import com.sytatec.android.sierrasecureenforce.types.IssuedViolationItem;
import com.sytatec.android.sierrasecureenforce.types.LPRServiceItem;
import com.sytatec.android.sierrasecureenforce.types.LoginItem;
import com.sytatec.android.sierrasecureenforce.types.LookUpsItem;
import com.sytatec.android.sierrasecureenforce.types.LotItem;
import com.sytatec.android.sierrasecureenforce.types.PowerEnforcementItem;
import com.sytatec.android.sierrasecureenforce.types.RESTViolationItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

import okhttp3.Request;

import okio.Buffer;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * All members are static, so the helpers are called on the class without creating an instance.
 */
public class Utils {

    private static final int REQUEST_FILE = 1;
    /**
     * Request code passed with the legacy installer activity started by installAPK, so its result
     * can be told apart in the activity.
     */
    public static final int REQ_CODE_INSTALL_APK = 16;
    /**
     * Request code for the unknown-sources settings screen that installAPK opens when the app may
     * not yet request package installs.
     */
    public static final int REQ_CODE_INSTALL_UnknownSourcePermission = 32;
    /**
     * Request codes for location and camera permission prompts, matched against the code delivered
     * with the permission result.
     */
    public static int LOCATION_PERMISSION_REQUEST_CODE = 20001;
    public static int CAMERA_PERMISSION_REQUEST_CODE = 20002;


    /**
     * Copies an issued violation into the REST upload object and tags it with the logged-in
     * patroller's id and guid, the submission source and the offline flag. The returned object is
     * never null. When the violation or the current login is null, none of the setters run and the
     * caller gets a bare object rather than an error.
     */
    public static RESTViolationItem generateRESTViolationItem(Context context, IssuedViolationItem issuedViolationItem,
                                                              AppConstants.SubmittedFrom submittedFrom,
                                                              boolean offlineMode) {
        RESTViolationItem restViolationItem = new RESTViolationItem();

        if (issuedViolationItem != null) {
            LoginItem loginData = SecureParkApplication.getLoginItem();
            if (loginData != null) {
                restViolationItem.setPatrollerNumber(loginData.getId());
                restViolationItem.setPatrollerId(loginData.getGuid());
                restViolationItem.setInvoiceNumber(issuedViolationItem.getInvoice());
                restViolationItem.setIssued(issuedViolationItem.getIssuedLong());
                restViolationItem.setCompletedIssuing(issuedViolationItem.getCompletedIssuing());
                restViolationItem.setPlate(issuedViolationItem.getPlate());
                restViolationItem.setVehicleMake(issuedViolationItem.getMakeId());
                restViolationItem.setVehicleColor(issuedViolationItem.getColorId());
                restViolationItem.setLotId(issuedViolationItem.getLotId());
                restViolationItem.setPlateProvinceId(issuedViolationItem.getPlateProvinceId());
                restViolationItem.setViolationType(issuedViolationItem.getTypeId());
                restViolationItem.setPatrollerComment(issuedViolationItem.getComment());
                restViolationItem.setPatrollerNote(issuedViolationItem.getNote());
                restViolationItem.setImage(issuedViolationItem.getImage());
                restViolationItem.setSubmittedFrom(submittedFrom.value);
                restViolationItem.setOfflineMode(offlineMode);
                // Additional images are set only for a non-empty array, so a null or zero-length
                // array leaves the upload object's own default in place.
                String[] additionalImages = issuedViolationItem.getAdditionalImages();
                if (additionalImages != null && additionalImages.length > 0) {
                    restViolationItem.setAdditionalImages(additionalImages);
                }
                restViolationItem.setDialogChoices(issuedViolationItem.getDialogChoices());

                restViolationItem.setDeviceId(issuedViolationItem.getDeviceID());
                restViolationItem.setLocationDetails(issuedViolationItem.getLocationDetails());
                restViolationItem.setClientGuid(issuedViolationItem.getGuid());
                // Expiry is sent only when both year and month are present. The month text comes
                // from getMonthId, padded to two digits by the "00" pattern, so 3 gives "03" and
                // 11 stays "11". A dash and the year are then appended.
                if (issuedViolationItem.getPlateExpiryYear() != null && issuedViolationItem.getPlateExpiryMonth() != null) {
                    DecimalFormat myFormatter = new DecimalFormat("00");
                    String monthValue = myFormatter.format(issuedViolationItem.getMonthId());
                    restViolationItem.setPlateExpiryMonth(monthValue + "-" + issuedViolationItem.getPlateExpiryYear());
                    System.out.println("SS-Expiry Month is " + restViolationItem.getPlateExpiryMonth());
                } else {
                    System.out.println("SS-Expiry Month Not Set ");
                }

                restViolationItem.setLatitude(issuedViolationItem.getLatitude());
                restViolationItem.setLongitude(issuedViolationItem.getLongitude());

                restViolationItem.setSignatureDBFileName(issuedViolationItem.getSignatureDBFileName());

                restViolationItem.setZplTicketImage(issuedViolationItem.getZPL());
                restViolationItem.setNear(issuedViolationItem.getNear());

                restViolationItem.setByLaw(issuedViolationItem.getByLaw());

                restViolationItem.setLastChalkedDate(issuedViolationItem.getLastTireChalk());

            }
        }
        return restViolationItem;
    }

    /**
     * Sends queued audit logs only when the store reports at least one; processLogs repeats the
     * same count check itself.
     */
    private static void submitLog() {
        int currentLogsInQue = SQLDataManager.getInstance().getAuditLogCount(false);
        if (currentLogsInQue > 0)
            processLogs();
    }

    /**
     * Reads the audit logs counted with the false flag, sends them as one batch and hands the
     * reply to AuditLogRESTHandler. The call is enqueued, so this method returns before any
     * response arrives. A 201 reply's JSON array goes to parse, and any other code's error body
     * goes to parseError.
     */
    private static void processLogs() {

        // need to pass this data to the REST client to process.
        int currentLogsInQue = SQLDataManager.getInstance().getAuditLogCount(false);
        if (currentLogsInQue > 0) {
            final AuditLogRESTHandler logRestHandler = new AuditLogRESTHandler();

            Retrofit retrofit = RetrofitClientInstance.getRetrofitInstance();
            AuditLogService service = retrofit.create(AuditLogService.class);
            // The array is presized to the count so toArray can fill it in place when the list has
            // that many entries.
            AuditLogItem[] auditLogList = new AuditLogItem[currentLogsInQue];
            auditLogList = SQLDataManager.getInstance().getAuditLogs(false).toArray(auditLogList);

            Call<JsonArray> request = service.batch(
                    auditLogList
            );
            request.enqueue(new Callback<JsonArray>() {
                @Override
                public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {
                    // Only 201 counts as success; every other HTTP code, including other 2xx
                    // codes, goes down the error branch.
                    if (response.code() == 201) {
                        // need to parse the response.
                        JsonArray myObj = response.body();
                        logRestHandler.parse(myObj);
                    } else {
                        // generate errors if needed.
                        JSONObject json = null;
                        // A missing or non-JSON error body throws here and is dropped without
                        // being logged or passed to the handler.
                        try {
                            json = new JSONObject(response.errorBody().string());
                            logRestHandler.parseError(json);
                        } catch (Exception ex) {
                        }
                    }
                }

                @Override
                public void onFailure(Call<JsonArray> call, Throwable t) {
                }
            });

        }

    }

    /**
     * Writes tag followed directly by error, with no separator, to the Crashlytics log and to
     * logcat at info level under "Utils.Log". For example, tag "ZPL fetch Error: " and error
     * "timeout" give "ZPL fetch Error: timeout".
     */
    public static void log(String tag, long method, String request, Long responseMS, String response, String error) {
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.log(tag + error);
        Log.i("Utils.Log", tag + error);
    }

    /**
     * Reads an image file, re-encodes it as JPEG at quality 100 and returns it as Base64 with
     * Android's DEFAULT flags, which wrap long output into lines. The path must name a decodable
     * image, since decodeFile returns null otherwise. The bitmap is recycled only after compress
     * has already put its bytes in the stream.
     */
    public static String imageToBase64(String pictureName) {
        Bitmap bitmap = BitmapFactory.decodeFile(pictureName);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        bitmap.recycle();
        return Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
    }

    /**
     * Overload for an OkHttp request: the body is written into an okio Buffer, read back as UTF-8
     * and passed to the string overload. Any exception here, such as a request with no body, is
     * swallowed and nothing is logged.
     */
    public static void log(String tag, long method, Request request, Long responseMS, String response, String error) {
        try {
            final Buffer buffer = new Buffer();
            request.body().writeTo(buffer);
            String requestStr = buffer.readUtf8();
            log(tag, method, requestStr, responseMS, response, error);
        } catch (Exception exc) {
            // do nothing
        }
    }


    /**
     * True unless the argument is a LookUpsItem whose vehicle colors, vehicle makes and provinces
     * lists are all non-empty; null or any other type counts as empty. For example, five colors,
     * zero makes and ten provinces give true.
     */
    public static final boolean isLookUpEmpty(Object object) {
        boolean result = true;

        if ((object != null) && (object instanceof LookUpsItem)) {
            LookUpsItem lookUpsItem = (LookUpsItem) object;

            if (lookUpsItem.getVehicleColors().size() != 0 &&
                    lookUpsItem.getVehicleMakes().size() != 0 &&
                    lookUpsItem.getProvinces().size() != 0) {
                result = false;
            }
        }

        return result;
    }

    /**
     * Hides the soft keyboard using the focused view's window token. With no focused view, no
     * token or no input service, it does nothing.
     */
    public static final void hideSoftKeyboard(Activity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (activity.getCurrentFocus() != null) {
            if ((activity.getCurrentFocus().getWindowToken() != null) && (inputMethodManager != null)) {
                inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
            }
        }
    }

    /**
     * Sorts groups in place, with the group centre nearest the current location first, by
     * comparing straight-line distances in metres. A null location leaves the list in its existing
     * order.
     */
    public static void sortGroups(ArrayList<GroupItem> items, final Location currentLocation) {
        if (currentLocation == null) return;

        Collections.sort(items, new Comparator<GroupItem>() {
            @Override
            public int compare(GroupItem lhs, GroupItem rhs) {
                return (int) (lhs.getGroupCenterLocation().distanceTo(currentLocation) - rhs.getGroupCenterLocation().distanceTo(currentLocation));
            }
        });
    }

    /**
     * Same ordering as sortGroups, applied to each lot's own location.
     */
    public static void sortLots(ArrayList<LotItem> items, final Location currentLocation) {
        if (currentLocation == null) return;

        Collections.sort(items, new Comparator<LotItem>() {
            @Override
            public int compare(LotItem lhs, LotItem rhs) {
                return (int) (lhs.getLocation().distanceTo(currentLocation) - rhs.getLocation().distanceTo(currentLocation));
            }
        });
    }

    /**
     * Builds a 10-character id from a 33-character alphabet of digits and capital letters without
     * I, O and Q. The % 33 picks a position in that alphabet for each random int. The Random is
     * unseeded, so ids differ from run to run.
     */
    public static String getRandomID() {
        String soup = "0123456789ABCDEFGHJKLMNPRSTUVWXYZ";
        Random rnd = new Random();
        String result = "";
        for (int i = 0; i < 10; i++) {
            result += soup.charAt(Math.abs(rnd.nextInt()) % 33);
        }
        return result;
    }

    /**
     * Treats null, whitespace-only text and the literal "anyType{}" as empty. For example, "  "
     * and "anyType{}" both give true, while " x " gives false.
     */
    public static Boolean isEmpty(String text) {
        return text == null || text.trim().length() == 0 || text.equals("anyType{}");
    }

    /**
     * Returns true when nothing is requested, when the device is below Android 6.0 (which has no
     * runtime permissions), or when every permission is already granted. Otherwise it returns
     * false. The system prompt for only the missing permissions is shown only when
     * requestIfMissing is true, and the answer arrives with REQ_CODE.
     */
    public static boolean checkAndRequestPermissions(Activity context, final String[] PERMISSIONS, final int REQ_CODE, boolean requestIfMissing) {
        if (PERMISSIONS == null || PERMISSIONS.length == 0 || Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;

        ArrayList<String> permissionsNotGranted = new ArrayList<>();

        for (int i = 0; i < PERMISSIONS.length; i++) {
            if (ContextCompat.checkSelfPermission(context, PERMISSIONS[i]) !=
                    PackageManager.PERMISSION_GRANTED) {
                permissionsNotGranted.add(PERMISSIONS[i]);
            }
        }
        if (permissionsNotGranted.isEmpty()) {
            return true;
        } else {
            // With requestIfMissing false this is a pure check: nothing is shown and the missing
            // permissions are only reflected in the false result.
            if(requestIfMissing) {
                ActivityCompat.requestPermissions(context,
                        permissionsNotGranted.toArray(new String[permissionsNotGranted.size()]),
                        REQ_CODE);
            }

        }
        // False is returned even right after the prompt is shown, because the user's answer
        // arrives later.
        return false;
    }

    /**
     * Current time as milliseconds since the epoch. Date.getTime does not depend on the calendar's
     * zone, so asking for UTC leaves the number unchanged.
     */
    public static long nowTicks() {
      return Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTime().getTime();
    }

    /**
     * True only when the package is installed and its version code is at least the given version:
     * installed 12 against 10 passes, 9 against 10 fails. A package that is not installed makes
     * getApplicationInfo throw NameNotFoundException, which ends at the false return.
     */
    public static boolean isAppInstalled(Context context, String packagename, int version) {
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo info = pm.getApplicationInfo(packagename, 0);

            boolean isVersionMatched = false;
            // Android 9 and later read the long version code; earlier releases read the int
            // versionCode field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(packagename, 0);
                long versionCode = pInfo.getLongVersionCode();
                if (versionCode >= version)
                    isVersionMatched = true;
            } else {
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(packagename, 0);
                int versionCode = pInfo.versionCode;
                if (versionCode >= version)
                    isVersionMatched = true;
            }
            if (isVersionMatched) {
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {

        }
        return false;
    }

    /**
     * Installs the pt.apk bundled in assets, choosing the route by Android version. On 8.0 and
     * later the app first needs permission to install unknown apps. Without it, the user is sent
     * to that settings page for this package with REQ_CODE_INSTALL_UnknownSourcePermission, and
     * nothing is installed on this call.
     */
    public static void installAPK(Activity context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!context.getPackageManager().canRequestPackageInstalls()) {
                //From Android 8.0 Manifest.permission.REQUEST_INSTALL_PACKAGES is required to install unknown apps
                context.startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                                .setData(Uri.parse(String.format("package:%s", context.getPackageName()))),
                        REQ_CODE_INSTALL_UnknownSourcePermission);
            } else {
                installApkInAndroid10(context);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // From Android 7.0 a world-readable file is refused, so the session installer is used.
            installApkInAndroid10(context);
        } else {
            // Before Android 7.0, the asset is copied into app-private files and handed to the
            // installer through a file Uri.
            AssetManager assetManager = context.getAssets();
            InputStream in;
            OutputStream out;
            {
                try {
                    in = assetManager.open("pt.apk");
                    // The copy is opened world-readable so the separate installer app can read it
                    // through the file Uri.
                    out = context.openFileOutput("pt.apk", Context.MODE_WORLD_READABLE);
                    byte[] buffer = new byte[1024];
                    int read;
                    // Copies in 1 KB chunks until read returns -1 at the end of the asset.
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                    in.close();
                    out.flush();
                    out.close();
                    Intent intent;
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(
                            Uri.fromFile(context.getFileStreamPath("pt.apk")),
                            "application/vnd.android.package-archive");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivityForResult(intent, REQ_CODE_INSTALL_APK);
                    return;
                } catch (Exception e) {
                    // A failure in opening, copying or launching is shown as the exception text in
                    // a long toast, and nothing else happens.
                    Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Installs pt.apk through a PackageInstaller session. It creates and opens a full-install
     * session, streams the asset into it, then commits with a PendingIntent that reopens this same
     * activity class to receive the install status. On 6.0 and later that intent carries the
     * action formed from the package name plus ".SESSION_API_PACKAGE_INSTALLED", which the
     * activity can match.
     */
    public static void installApkInAndroid10(Activity activity) {
        PackageInstaller packageInstaller;
        PackageInstaller.Session session = null;
        try {
            packageInstaller = activity.getPackageManager().getPackageInstaller();

            PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL);

            int sessionId = packageInstaller.createSession(params);
            session = packageInstaller.openSession(sessionId);

            // The APK must be fully written and its stream closed before commit, since commit
            // hands the session to the system.
            addApkToInstallSession("pt.apk", session, activity);
            // Create an install status receiver.
            Context context = activity;
            Intent intent = new Intent(context, activity.getClass());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                intent.setAction(activity.getPackageName() + ".SESSION_API_PACKAGE_INSTALLED");
            }
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
            // Commit the session (this actually installs it.)
            session.commit(pendingIntent.getIntentSender());
        } catch (IOException e) {
            // An I/O failure while creating, opening or writing the session reaches the caller as
            // an unchecked exception.
            throw new RuntimeException("Couldn't install package", e);
        } catch (RuntimeException e) {
            // On runtime failures an opened session is abandoned before rethrowing, so the system
            // discards the partial session.
            if (session != null) {
                session.abandon();
            }
            throw e;
        }
    }

    /**
     * Streams the named asset into the session under the entry name "package" in 16 KB chunks,
     * from offset 0 with length -1 for an unknown size. try-with-resources closes both streams,
     * and the session requires its write stream closed before commit.
     */
    private static void addApkToInstallSession(String assetName, PackageInstaller.Session session, Activity activity)
            throws IOException {
        // It's recommended to pass the file size to openWrite(). Otherwise installation may fail
        // if the disk is almost full.
        try (OutputStream packageInSession = session.openWrite("package", 0, -1);
             InputStream is = activity.getAssets().open(assetName)) {
            byte[] buffer = new byte[16384];
            int n;
            while ((n = is.read(buffer)) >= 0) {
                packageInSession.write(buffer, 0, n);

            }

        }
    }

    /**
     * Returns a path inside Securepark_HH_LPR under the shared external storage directory, creating
     * the directory if needed; the file is not created here.
     */
    static File externalSecureParkDirectory(String filename) throws IOException {
        File baseDir = new File(Environment.getExternalStorageDirectory(), "Securepark_HH_LPR");
        // mkdirs does nothing when the folder already exists, so this can run before every write.
        baseDir.mkdirs();
        return new File(baseDir, filename);
    }

    /**
     * Column names for a vehicle list, 20 in order: plate and detail fields, confidence, first and
     * last sighting date, time, bay and location with accuracy, then permit expiry date and time.
     * A new array is built on each call.
     */
    public static String[] getVehicleListFields() {
        return new String[]{
                "Plate", "Details", "DataField1", "DataField2", "DataField3",
                "Confidence",
                "FirstDate", "FirstTime",
                "FirstParkingBay", "FirstLocLat", "FirstLocLong", "FirstLocAcc",
                "LastDate", "LastTime",
                "LastParkingBay", "LastLocLat", "LastLocLong", "LastLocAcc",
                "PermitExpiryDate", "PermitExpiryTime"};
    }

    /**
     * Removes every character that is not an ASCII letter or digit and keeps case, so "ab-12 3"
     * becomes "ab123"; null yields an empty string.
     */
    public static String getPlateSafeString(String plate_text) {
        if (plate_text == null)
            return "";
        return plate_text.replaceAll("[^a-zA-Z0-9]", "");
    }

    /**
     * Writes one CSV row per parking alert to the alert file in the Securepark_HH_LPR folder,
     * replacing any earlier file, with a header from LPRServiceItem.getFields(). When storage is
     * not writable, or any step throws, a toast is shown through the given context and the method
     * returns.
     */
    public static void writeParkingAlerts(ArrayList<PowerEnforcementItem> parkingAlerts, Boolean isExternalStorageWritable, Context context) {
        if (!isExternalStorageWritable) {
            Toast.makeText(context, R.string.storage_write_error, Toast.LENGTH_SHORT).show();
        } else {
            try {
                // The file name comes from a string resource read through ContextHolder's context,
                // not the context argument.
                File csvFile = externalSecureParkDirectory(ContextHolder.getInstance().getContext().getString(R.string.lpr_alert_csv_name));
                if (csvFile.exists()) {
                    csvFile.delete();
                }
                Writer writer = new OutputStreamWriter(new FileOutputStream(csvFile));
                CSVPrinter csvPrinter = new CSVPrinter(writer, CSVFormat.DEFAULT.withHeader(LPRServiceItem.getFields()));

                ArrayList<Object> data = null;
                for (PowerEnforcementItem item : parkingAlerts) {
                    // Each row is the plate followed by 17 empty strings, 18 cells in all.
                    data = new ArrayList<Object>();
                    data.add(item.getPlateNumber());
                    data.add("");
                    data.add("");
                    data.add("");
                    data.add("");
                    data.add("");
                    data.add("");
                    data.add("");
                    data.add("");
                    data.add("");
                    data.add("");
                    data.add("");
                    data.add("");
                    data.add("");
                    data.add("");
                    data.add("");
                    data.add("");
                    data.add("");
                    csvPrinter.printRecord(data);
                }
                // Closing the printer flushes the buffered rows before the writer is closed.
                csvPrinter.close();
                writer.close();
            } catch (Exception e) {
                Toast.makeText(context, R.string.lpr_error_writing_alert_csv, Toast.LENGTH_SHORT).show();
            }


        }
    }

    /*
     *  Converts a date string to a Date, trying several known formats in turn.
     *  Returns null if none of them match.
     */
    public static Date formatStringDate(String inputString) {
        Calendar calendar = Calendar.getInstance();

        SimpleDateFormat sdf = null;
        boolean wasSuccessFull = false;
        try {
            // The first attempt uses the app's shared parser from SecureParkApplication; a failure
            // is reported through LogError before the fallbacks run.
            calendar.setTime(SecureParkApplication.getDateTimeParser().parse(inputString));
            wasSuccessFull = true;
        } catch (ParseException e) {
            SecureParkApplication.LogError(e);
            // The fallbacks work on an upper-cased copy, so lower-case markers such as "pm" or
            // "p.m." match the patterns and the replacements below.
            String newString = inputString.toUpperCase();

            // Second attempt: month-day-year with dashes, 12-hour time, an AM/PM marker and a zone
            // name, read with English names.
            sdf = new SimpleDateFormat("MM-dd-yyyy hh:mm aa z", Locale.ENGLISH);
            try {
                calendar.setTime(sdf.parse(newString));
                wasSuccessFull = true;
            } catch (ParseException e2) {
                e2.printStackTrace();

                // Normalize A.M./P.M. and drop any text after the AM/PM marker
                newString = newString.replace("A.M.", "AM");
                newString = newString.replace("P.M.", "PM");

                if (newString.contains("AM")) {
                    // Cutting at the marker and adding it back drops any zone or trailing text, so
                    // "...02:30 P.M. EST" becomes "...02:30 PM".
                    newString = newString.split("AM")[0];
                    newString = newString + "AM";
                }

                if (newString.contains("PM")) {
                    newString = newString.split("PM")[0];
                    newString = newString + "PM";
                }

                // Third attempt: the same layout without a zone.
                sdf = new SimpleDateFormat("MM-dd-yyyy hh:mm aa", Locale.ENGLISH);

                try {
                    calendar.setTime(sdf.parse(newString));
                    wasSuccessFull = true;
                } catch (ParseException e3) {
                    e3.printStackTrace();

                    // Last attempt: day/month/year with slashes, a one- or two-digit hour, seconds
                    // and a marker, applied to the already normalized text.
                    sdf = new SimpleDateFormat("dd/MM/yyyy h:mm:ss aa", Locale.ENGLISH);
                    try {
                        calendar.setTime(sdf.parse(newString));
                        wasSuccessFull = true;
                    } catch (ParseException e4) {
                        e4.printStackTrace();
                    }

                }

            }
        }
        // wasSuccessFull is set only after a parse succeeds, so a string matching none of the four
        // layouts reaches the null return.
        if (wasSuccessFull) {
            return calendar.getTime();
        }


        return null;
    }

    public static Date convertFromUTCToDate(Date oldDateTime) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
        calendar.setTime(oldDateTime);
        calendar.setTimeZone(TimeZone.getDefault());
        return calendar.getTime();
    }
}
