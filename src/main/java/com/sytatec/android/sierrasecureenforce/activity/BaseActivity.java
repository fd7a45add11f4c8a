/*
 * Base screen that the app's activities extend. setLayout wraps a screen's content in a shared
 * frame that holds a navigation bar fragment, a banner, an offline warning and an optional main
 * button. The class also supplies progress dialog and toast helpers, hides the keyboard on taps
 * outside text fields, and fetches location fixes into a static LastLocation. Stored violations,
 * plate activities and tire chalks are resubmitted one at a time. Each queue keeps a busy flag and
 * restarts itself from its send callback. mMessageReceiver is registered in onResume and
 * unregistered in onPause; when it hears that the app went back online, it runs syncActivities to
 * drain all three queues.
 */
package com.sytatec.android.sierrasecureenforce.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.ActivityResult;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.gson.JsonArray;
import com.sytatec.android.sierrasecureenforce.AppConstants;
import com.sytatec.android.sierrasecureenforce.ContextHolder;
import com.sytatec.android.sierrasecureenforce.R;
import com.sytatec.android.sierrasecureenforce.SecureParkApplication;
import com.sytatec.android.sierrasecureenforce.data.SQLDataManager;
import com.sytatec.android.sierrasecureenforce.fragment.NavigationBarFragment;
import com.sytatec.android.sierrasecureenforce.fragment.SimpleDialogFragment;
import com.sytatec.android.sierrasecureenforce.network.Reachability;
import com.sytatec.android.sierrasecureenforce.network.RetrofitClientInstance;
import com.sytatec.android.sierrasecureenforce.network.utils.ViolationRESTHandler;
import com.sytatec.android.sierrasecureenforce.network.utils.ViolationService;
import com.sytatec.android.sierrasecureenforce.types.InvoiceConfigurationItem;
import com.sytatec.android.sierrasecureenforce.types.LoginItem;
import com.sytatec.android.sierrasecureenforce.types.PlateActivity;
import com.sytatec.android.sierrasecureenforce.types.RESTViolationItem;
import com.sytatec.android.sierrasecureenforce.types.TireChalk;
import com.sytatec.android.sierrasecureenforce.utils.BaseActivitySettings;
import com.sytatec.android.sierrasecureenforce.utils.LocationUpdateListener;
import com.sytatec.android.sierrasecureenforce.utils.PlateSender;
import com.sytatec.android.sierrasecureenforce.utils.PlateSenderListener;
import com.sytatec.android.sierrasecureenforce.utils.PrintTask;
import com.sytatec.android.sierrasecureenforce.utils.PrinterControl.BixolonPrinter;
import com.sytatec.android.sierrasecureenforce.utils.SignatureHandler;
import com.sytatec.android.sierrasecureenforce.utils.SignatureListener;
import com.sytatec.android.sierrasecureenforce.utils.TicketBookSync;
import com.sytatec.android.sierrasecureenforce.utils.TireChalkHelper;
import com.sytatec.android.sierrasecureenforce.utils.TireChalkSenderListener;
import com.sytatec.android.sierrasecureenforce.utils.Utils;
import com.sytatec.android.sierrasecureenforce.utils.ZPLFileHelper;
import com.sytatec.android.sierrasecureenforce.utils.ZPLFileListener;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Helper objects such as PlateSender, TireChalkHelper, SignatureHandler and ZPLFileHelper receive
 * this activity as their listener, so the callback methods near the end of the class are what keep
 * each resubmit chain and the signature sync moving.
 */
public class BaseActivity extends Activity implements LocationListener, PlateSenderListener, TireChalkSenderListener, SignatureListener, ZPLFileListener {

    /**
     * Shared by every instance and subclass. updateLocation and the GPS listener keep the fix with
     * the smallest accuracy radius, but onLocationChanged stores any non-null fix it gets.
     */
    protected static Location LastLocation;
    /**
     * Must be set by the subclass before requestUpdateLocation runs, because updateLocation calls
     * gotLocation on it whenever LastLocation holds a fix.
     */
    public LocationUpdateListener locationListener;
    /**
     * Created by startLocationUpdater and removed in onPause. requestUpdateLocation must be called
     * again to resume GPS updates.
     */
    private LocationListener gpsListener;
    /**
     * Stays empty until the Firebase success callback in setFirebaseInstanceId fills it.
     */
    protected String firebaseInstanceId = "";
    protected PrintTask PrintTask;
    /**
     * Request code passed to startUpdateFlowForResult; onActivityResult reacts only to this code.
     */
    private static final int REQUEST_UPDATE = 100;
    private static final Integer DAYS_FOR_FLEXIBLE_UPDATE = 10;

    private AppUpdateManager appUpdateManager;
    private InstallStateUpdatedListener updatedListener;
    /**
     * Dialog tags passed to showSimpleDialog, so the positive and negative click hooks can tell
     * these dialogs apart.
     */
    private static String RESUBMIT_COMPLETE = "Resubmit_Complete";
    private static String NOTHING_TO_SUBMIT = "Nothing_To_Submit";
    /**
     * Static, so getPrinterInstance can return it without an activity. It is replaced each time
     * setLayout runs with visible settings, and stays null until then.
     */
    private static BixolonPrinter bxlPrinter = null;

    /**
     * The single progress dialog of this activity. hideProgressDialog resets it to null, so the
     * next show builds a new one.
     */
    private ProgressDialog Dialog;
    /**
     * Zero-size focusable view that holds focus so that no EditText has it, which keeps the
     * keyboard from staying up after hideKeyboard.
     */
    private View Dummy;
    private View DecorView;
    private ViewTreeObserver.OnGlobalLayoutListener GlobalLayoutListener;

    /**
     * Both flags go through onSaveInstanceState, so a rotation does not show the GPS dialog or the
     * permission prompt a second time.
     */
    private boolean locationErrorDialogShown = false;
    private boolean locationPermissionDialogShown = false;

    /**
     * Busy flags, one for each resubmit queue. Each is set just before a send and cleared in that
     * send's callback, so only one item per queue is in flight at a time.
     */
    private boolean isIssueVoilationApiRunning = false;
    private boolean isIssuePlateActivityApiRunning = false;
    /**
     * Snapshot of the queue size when a run starts. It is used only in the "n of total" progress
     * texts.
     */
    private int TotalPlateActivitiesToSubmit;
    private boolean isTireChalkApiRunning = false;
    private int TotalViolationsToSubmit;
    private int TotalTireChalkToSubmit;

    private boolean ticketBookSyncRunning = false;
    /**
     * The last toast shown. It is cancelled before a new one appears, so toasts replace each other
     * instead of queuing.
     */
    private Toast currentToast = null;
    private static final String PREF_UNIQUE_ID = "PREF_UNIQUE_ID";

    /**
     * Caches the value from appId for the life of the process.
     */
    private static String uniqueID = null;

    protected void LogError(Exception e) {
        SecureParkApplication.LogError(e);
    }

    /**
     * With null settings or settings that are not Visible, the layout is set as is, with no
     * navigation bar, banner or printer setup. With UseListAdapter the list layout is used and
     * layoutResID is ignored. In every other case the layout is inflated into the body_content
     * frame of the shared wrapper.
     */
    protected void setLayout(int layoutResID, BaseActivitySettings settings) {

        if (settings == null || !settings.Visible) {
            super.setContentView(layoutResID);
            return;
        }

        if (settings.UseListAdapter) {
            super.setContentView(R.layout._layout_list);
        } else {
            super.setContentView(R.layout._layout);
            // Place the given content view
            FrameLayout body_content = findViewById(R.id.body_content);
            // Inflated with no parent, so the root's XML layout parameters are dropped and the
            // FrameLayout's default parameters apply when it is added.
            body_content.addView(getLayoutInflater().inflate(layoutResID, null));
        }

        // The whole settings object goes to the navigation bar fragment as a Serializable argument
        // under SETTINGS_KEY.
        Bundle bundle = new Bundle();
        bundle.putSerializable(NavigationBarFragment.SETTINGS_KEY, settings);

        FragmentManager fragmentManager = getFragmentManager();
        Fragment newFragment = new NavigationBarFragment();
        newFragment.setArguments(bundle);

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
        transaction.replace(R.id.navigation_bar_content, newFragment, "navigation_bar_fragment");

        // Allows the commit even after the activity state has been saved; in that case the
        // transaction is not kept on restore.
        transaction.commitAllowingStateLoss();

        // Has to run after setContentView, because the banner code looks up views of the wrapper
        // layout.
        updateNavigationBanner(settings);
        setFirebaseInstanceId();

        // Both wrapper layouts are expected to contain offline_warning, since it is used here
        // without a null check.
        if (Reachability.offlineModeEnabled()) {
            findViewById(R.id.offline_warning).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.offline_warning).setVisibility(View.GONE);
        }

        final ImageButton btnRefreshOffline = findViewById(R.id.btnRefreshOffline);

        if(btnRefreshOffline != null) {
            btnRefreshOffline.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    // The connectivity check runs on a background executor, and every view change
                    // is posted back with runOnUiThread.
                    AsyncTask.execute(() -> {

                        if(Reachability.isInternetConnected()) {

                            // Writes the preference and broadcasts it. mMessageReceiver, if
                            // registered, then hides the warning again and starts syncActivities,
                            // so a successful refresh also resubmits the stored work.
                            changeOfflineValue(false);

                            runOnUiThread(() -> {
                                findViewById(R.id.offline_warning).setVisibility(View.GONE);
                                shortToast(getString(R.string.offline_mode_disabled));
                            });

                        } else {
                            runOnUiThread(() -> shortToast(getString(R.string.error_network)));
                        }

                    });
                }
            });
        }

        //initialize bixolon printer
        bxlPrinter = new BixolonPrinter(getApplicationContext());

    }

    protected void showHideNavigationContent(boolean showContent) {
        if (showContent) {
            findViewById(R.id.navigation_banner_content).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.navigation_banner_content).setVisibility(View.GONE);
        }
    }

    /**
     * commit writes synchronously, so the new value is already stored when the broadcast goes out.
     */
    private void changeOfflineValue(boolean offlineModeValue) {
        Context appContext = ContextHolder.getInstance().getContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(appContext.getString(R.string.preference_offline_key), offlineModeValue);
        editor.commit();

        Intent intent = new Intent(appContext.getString(R.string.internet_broadcast));
        // mMessageReceiver reads this key and defaults to false when it is missing.
        intent.putExtra("isOffline", offlineModeValue);
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
    }

    /**
     * Set only by updateNavigationBanner; refreshTitle depends on it.
     */
    TextView title;
    /**
     * Builds a new banner on each call. With UseListAdapter the banner becomes a list header and
     * scrolls with the rows. Otherwise it goes into navigation_banner_content, and the main button
     * is set up or hidden.
     */
    protected void updateNavigationBanner(BaseActivitySettings settings) {

        if (settings == null) return;

        // Inflate the banner
        ViewGroup banner = (ViewGroup) getLayoutInflater().inflate(R.layout.navigation_banner, null);

        if (settings != null) {
            title = banner.findViewById(R.id.top_banner_title);
            TextView subtitle1 = banner.findViewById(R.id.top_banner_subtitle_1);
            TextView subtitle2 = banner.findViewById(R.id.top_banner_subtitle_2);

            if (settings.Title != null) {
                title.setText(settings.Title);
                title.setVisibility(View.VISIBLE);
            } else {
                title.setVisibility(View.GONE);
            }

            // Both subtitle views receive the same text, and ShowSubtitleFirst picks which one of
            // the two is shown. With a null Subtitle both stay hidden.
            subtitle1.setVisibility(View.GONE);
            subtitle2.setVisibility(View.GONE);

            if (settings.Subtitle != null) {
                subtitle1.setText(settings.Subtitle);
                subtitle2.setText(settings.Subtitle);

                if (settings.ShowSubtitleFirst) {
                    subtitle1.setVisibility(View.VISIBLE);
                } else {
                    subtitle2.setVisibility(View.VISIBLE);
                }
            }

            View details = banner.findViewById(R.id.top_banner_details);
            // DetailsLead and DetailsText are applied only when ShowDetails is set. A null value
            // leaves whatever text the layout already has.
            int detailsVisibility = settings.ShowDetails ? View.VISIBLE : View.GONE;
            details.setVisibility(detailsVisibility);

            if (settings.ShowDetails) {
                if (settings.DetailsLead != null) {
                    TextView detailsLead = banner.findViewById(R.id.top_banner_details_lead);
                    detailsLead.setText(settings.DetailsLead);
                }

                if (settings.DetailsText != null) {
                    TextView detailsText = banner.findViewById(R.id.top_banner_details_text);
                    detailsText.setText(settings.DetailsText);
                }
            }

            ImageView bgImageView = banner.findViewById(R.id.banner_bg);
            // BackgroundDrawable is used directly as a resource id, so the settings must hold a
            // valid drawable.
            bgImageView.setImageResource(settings.BackgroundDrawable);

            ImageView reloadButton = banner.findViewById(R.id.btnRefresh);

            // The reload icon and its click handler are set only when ShowReloadOptions is true;
            // otherwise the button is removed from the layout.
            if (settings.ShowReloadOptions) {
                reloadButton.setImageResource(settings.reloadIconDrawable);
                reloadButton.setVisibility(View.VISIBLE);
                reloadButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        onReloadButtonClick();
                    }
                });
            } else {
                reloadButton.setVisibility(View.GONE);
            }

        }

        // The list layout has no main button, so this branch skips all main-button handling.
        if (settings.UseListAdapter) {
            ListView listView = findViewById(R.id.body_list);
            listView.addHeaderView(banner);
        } else {
            // Add the banner to the base layout
            FrameLayout banner_content = findViewById(R.id.navigation_banner_content);
            banner_content.addView(banner);

            View scrollView = findViewById(R.id.body_scroll_view);
            final Button mainButton = findViewById(R.id.body_main_button);

            // The button is shown only when ShowMainButton is set and MainButtonTitle is non-null.
            // Otherwise both the button and its wrapper are hidden and the scroll view loses its
            // padding.
            if (settings.ShowMainButton && settings.MainButtonTitle != null) {
                mainButton.setText(settings.MainButtonTitle);
                mainButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (v.getId() == R.id.body_main_button) {
                            onMainButtonClick();
                        }
                    }
                });
            } else {
                scrollView.setPadding(0, 0, 0, 0);
                mainButton.setVisibility(View.GONE);

                View bodyMainButtonWrapper = findViewById(R.id.body_main_button_wrapper);
                bodyMainButtonWrapper.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Empty hook that subclasses override; it runs when the banner's main button is clicked.
     */
    protected void onMainButtonClick() {

    }

    /**
     * Needs an earlier updateNavigationBanner call with non-null settings, because that call is
     * what sets title.
     */
    protected void refreshTitle(BaseActivitySettings settings) {
        if (settings != null) {

            if (settings.Title != null) {
                title.setText(settings.Title);
                title.setVisibility(View.VISIBLE);
            } else {
                title.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Empty hook that subclasses override. It runs from the banner reload button and from the
     * swipe-to-refresh set up in addListHeaderView.
     */
    protected void onReloadButtonClick() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Restores the dialog flags written by onSaveInstanceState. On a first launch both stay
        // false.
        if (savedInstanceState != null) {
            locationErrorDialogShown = savedInstanceState.getBoolean("locationErrorDialogShown", false);
            locationPermissionDialogShown = savedInstanceState.getBoolean("locationPermissionDialogShown", false);
        }

        setFirebaseInstanceId();

    }

    /**
     * The success listener is scoped to this activity, so the Tasks API drops it when the activity
     * stops. If a result arrives after that, it is lost and firebaseInstanceId stays empty until
     * the next call.
     */
    protected void setFirebaseInstanceId() {

        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnSuccessListener(this, new OnSuccessListener<InstanceIdResult>() {
                    @Override
                    public void onSuccess(InstanceIdResult instanceIdResult) {
                        firebaseInstanceId = instanceIdResult.getId();
                        Context appContext = ContextHolder.getInstance().getContext();
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
                        SharedPreferences.Editor editor = prefs.edit();
                        // Stored as maker, model and instance id joined by hyphens, for example
                        // "M-X1-abc123". syncTicketBook treats an empty stored value as not ready
                        // yet.
                        editor.putString(appContext.getString(R.string.device_id), Build.MANUFACTURER + "-" + Build.MODEL + "-" + firebaseInstanceId);
                        editor.commit();
                    }
                });

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Paired with the unregister in onPause, so offline changes are heard only while the
        // screen is in the foreground.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter(getString(R.string.internet_broadcast)));

        // The warning is refreshed here because the offline preference may have changed while the
        // screen was paused. Layouts without the warning are skipped.
        final View offlineWarning = this.findViewById(R.id.offline_warning);
        if(offlineWarning != null) {
            if (Reachability.offlineModeEnabled()) {
                offlineWarning.setVisibility(View.VISIBLE);
            } else {
                offlineWarning.setVisibility(View.GONE);
            }
        }

        // Empty hook for subclasses that want to check the state of an app update on each resume.
        checkIsUpdateRunning();

    }

    @Override
    protected void onStart() {
        super.onStart();

        // View to hide the keyboard upon clicking outside of the EditText boxes
        View view = this.findViewById(android.R.id.content);
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            this.Dummy = new View(this);
            this.Dummy.setFocusable(true);
            this.Dummy.setFocusableInTouchMode(true);
            this.Dummy.setLayoutParams(new ViewGroup.LayoutParams(0, 0));
            viewGroup.addView(this.Dummy, 0);
            this.Dummy.requestFocus();
        }

        // If the keyboard is visible, the usable screen size will be reduced
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // Full display height, used as the reference when the visible height shrinks while the
        // keyboard is open.
        final int maxHeight = size.y;

        this.DecorView = this.getWindow().getDecorView();
        this.GlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            // Starts at maxHeight, so the first layout whose visible height differs from the
            // display height already counts as a change.
            private int previousVisibleHeight = maxHeight;
            private Rect frame = new Rect();

            @Override
            public void onGlobalLayout() {
                if (DecorView != null) {
                    // Get the visible part of the screen
                    DecorView.getWindowVisibleDisplayFrame(frame);
                    int currentVisibleHeight = frame.height();

                    // Reports changes only. For example, with maxHeight 1920 and a keyboard that
                    // leaves 1100 visible, onVisibleHeightChange(1920, 1100) runs once, and again
                    // when the height returns.
                    if (currentVisibleHeight != previousVisibleHeight) {
                        onVisibleHeightChange(maxHeight, currentVisibleHeight);
                    }

                    previousVisibleHeight = currentVisibleHeight;
                }
            }
        };

        // Removed in onStop, so every onStart adds a new listener that has its own height
        // tracking.
        this.DecorView.getViewTreeObserver().addOnGlobalLayoutListener(GlobalLayoutListener);

    }

    /**
     * Empty hook that subclasses override to adjust their views when the keyboard opens or closes.
     */
    protected void onVisibleHeightChange(int maxHeight, int currentHeight) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Handles only results from the update flow started with REQUEST_UPDATE; every result
        // still reaches super afterwards.
        if (requestCode == REQUEST_UPDATE) {
            switch (resultCode) {
                case RESULT_OK:
                    // Because APP_UPDATE_TYPE_SUPPORTED is IMMEDIATE, an OK result shows
                    // toast_updated and not toast_started.
                    if (APP_UPDATE_TYPE_SUPPORTED == AppUpdateType.IMMEDIATE) {
                        Toast.makeText(this, R.string.toast_updated, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(this, R.string.toast_started, Toast.LENGTH_SHORT).show();
                    }
                    break;
                case RESULT_CANCELED:
                    Toast.makeText(this, R.string.toast_cancelled, Toast.LENGTH_SHORT).show();
                    break;
                case ActivityResult.RESULT_IN_APP_UPDATE_FAILED:
                    Toast.makeText(this, R.string.info_failed, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Selects which in-app update flow handleUpdate uses and which toast onActivityResult shows
     * for an OK result.
     */
    private static int APP_UPDATE_TYPE_SUPPORTED = AppUpdateType.IMMEDIATE;

    /**
     * Sends the update check to the immediate or the flexible handler, according to
     * APP_UPDATE_TYPE_SUPPORTED.
     */
    private void handleUpdate(final AppUpdateManager appUpdateManager, final Task<AppUpdateInfo> appUpdateInfoTask) {
        SecureParkApplication.getAppVersionCode(getApplicationContext());
        if (APP_UPDATE_TYPE_SUPPORTED == AppUpdateType.IMMEDIATE)
            handleImmediateUpdate(appUpdateManager, appUpdateInfoTask);
        else if (APP_UPDATE_TYPE_SUPPORTED == AppUpdateType.FLEXIBLE) handleFlexibleUpdate(appUpdateManager, appUpdateInfoTask);
    }


    /**
     * Expects a completed update info task, since getResult is read directly.
     * DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS is accepted along with UPDATE_AVAILABLE, so an
     * immediate update that was already started is taken up again.
     */
    private void handleImmediateUpdate(AppUpdateManager appUpdateManager,
                                       Task<AppUpdateInfo> appUpdateInfoTask) {
        if (appUpdateInfoTask.getResult().updateAvailability()
                == UpdateAvailability.UPDATE_AVAILABLE
                || appUpdateInfoTask.getResult().updateAvailability()
                == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS
        ) {
            if (appUpdateInfoTask.getResult().isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                try {
                    appUpdateManager.startUpdateFlowForResult(appUpdateInfoTask.getResult(),
                            AppUpdateType.IMMEDIATE, BaseActivity.this,
                            REQUEST_UPDATE);
                } catch (IntentSender.SendIntentException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The install listener is registered before the flow starts so that no state change is missed.
     * A finished download opens the restart dialog, and the listener unregisters itself once the
     * update is installed.
     */
    private void handleFlexibleUpdate(AppUpdateManager appUpdateManager,
                                      Task<AppUpdateInfo> appUpdateInfoTask) {
                if (appUpdateInfoTask.getResult().updateAvailability()
                == UpdateAvailability.UPDATE_AVAILABLE
                || appUpdateInfoTask.getResult().updateAvailability()
                == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
            if (appUpdateInfoTask.getResult().isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                updatedListener = state -> {
                    switch (state.installStatus()) {
                        case InstallStatus.DOWNLOADING:
                            break;
                        case InstallStatus.DOWNLOADED:
                            launchRestartDialog(appUpdateManager);
                            break;
                        case InstallStatus.INSTALLED:

                            appUpdateManager.unregisterListener(updatedListener);
                            break;
                    }
                };

                AppUpdateInfo appUpdateInfo = appUpdateInfoTask.getResult();
                appUpdateManager.registerListener(updatedListener);
                try {
                    appUpdateManager.startUpdateFlowForResult(appUpdateInfo,
                            AppUpdateType.FLEXIBLE, BaseActivity.this,
                            REQUEST_UPDATE);
                } catch (IntentSender.SendIntentException e) {
                    e.printStackTrace();
                }

            }
        }
    }

    protected void checkIsUpdateRunning(){
    }

    protected void checkforUpdates() {
    }


    /**
     * Needs btn_update and tv_status in the current layout. Each click builds a new install
     * listener, stores it in updatedListener, and starts a flexible update flow.
     */
    private void setUpdateAction(final AppUpdateManager appUpdateManager, Task<AppUpdateInfo> appUpdateInfoTask) {
        final Button btn_update = findViewById(R.id.btn_update);
        final TextView tv_status = findViewById(R.id.tv_status);

        btn_update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updatedListener = state -> {
                    btn_update.setVisibility(View.GONE);
                    tv_status.setVisibility(View.VISIBLE);
                    // Cases fall through on purpose into the following states
                    switch (state.installStatus()) {
                        case InstallStatus.UNKNOWN:
                        case InstallStatus.FAILED:
                            tv_status.setText(getString(R.string.info_failed));
                            btn_update.setVisibility(View.VISIBLE);
                        case InstallStatus.PENDING:
                            tv_status.setText(getString(R.string.info_pending));
                        case InstallStatus.DOWNLOADING:
                            tv_status.setText(getString(R.string.info_downloading));
                        case InstallStatus.DOWNLOADED:
                            tv_status.setText(getString(R.string.installing));
                            launchRestartDialog(appUpdateManager);
                        case InstallStatus.INSTALLING:
                            tv_status.setText(getString(R.string.installing));
                        case InstallStatus.INSTALLED:
                            tv_status.setText(getString(R.string.info_installed));
                            appUpdateManager.unregisterListener(updatedListener);
                        default:
                            tv_status.setText(getString(R.string.into_restart));
                            break;
                    }
                };

                appUpdateManager.registerListener(updatedListener);

                AppUpdateInfo appUpdateInfo = appUpdateInfoTask.getResult();
                try {
                    appUpdateManager.startUpdateFlowForResult(appUpdateInfo,
                            AppUpdateType.FLEXIBLE, BaseActivity.this,
                            REQUEST_UPDATE);
                } catch (IntentSender.SendIntentException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * The restart button calls completeUpdate, which installs the downloaded flexible update and
     * restarts the app. The dialog has only this one button.
     */
    private void launchRestartDialog(AppUpdateManager appUpdateManager) {

        AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
        builder.setTitle(getString(R.string.update_title))
                .setMessage(getString(R.string.update_message))
                .setPositiveButton(R.string.action_restart, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        appUpdateManager.completeUpdate();
                    }
                });
        final AlertDialog alert = builder.create();

        alert.show();

    }

    @Override
    protected void onStop() {
        super.onStop();

        // JELLY_BEAN renamed the removal method, so older devices use the old name.
        if (this.DecorView != null && this.GlobalLayoutListener != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                this.DecorView.getViewTreeObserver().removeGlobalOnLayoutListener(GlobalLayoutListener);
            } else {
                this.DecorView.getViewTreeObserver().removeOnGlobalLayoutListener(GlobalLayoutListener);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Paired with the register in onResume.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        // cancelTask hides the progress dialog, and subclasses can extend it to stop their own
        // work when the screen leaves the foreground.
        cancelTask();
        // requestUpdateLocation registers the GPS updater again on resume.
        if (gpsListener != null) ((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(gpsListener);

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("locationErrorDialogShown", locationErrorDialogShown);
        outState.putBoolean("locationPermissionDialogShown", locationPermissionDialogShown);
    }

    /**
     * Wraps the base context so that views inflated by this activity go through ViewPump.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Also called when the user cancels the progress dialog, so an override should stop the work
     * the dialog was waiting on.
     */
    protected void cancelTask() {
        hideProgressDialog();
    }

    /**
     * The overloads use this activity as context, R.string.waiting as message and, unless told
     * otherwise, a cancelable dialog.
     */
    public void showProgressDialog(String title) {
        showProgressDialog(this, title, getString(R.string.waiting), true);
    }

    public void showProgressDialog(String title, boolean cancelable) {
        showProgressDialog(this, title, getString(R.string.waiting), cancelable);
    }

    public void showProgressDialog(Context context, String title, boolean cancelable) {
        showProgressDialog(context, title, getString(R.string.waiting), cancelable);
    }

    public void showProgressDialog(Context context, String title, String message, boolean cancelable) {

        // Nothing is shown once the activity is finishing. The show call is also wrapped in a try,
        // because the window may already be gone.
        if (this.isFinishing()) return;

        // A dialog that is already on screen is reused, so only its title, message and cancelable
        // flag change; in that case the context argument is not used.
        if (this.Dialog == null || !this.Dialog.isShowing()) {
            this.Dialog = new ProgressDialog(context);
            this.Dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(final DialogInterface dialog) {
                    cancelTask();
                }
            });
        }

        this.Dialog.setCancelable(cancelable);
        this.Dialog.setTitle(title);
        this.Dialog.setMessage(message);

        try {
            if (!this.Dialog.isShowing())
                this.Dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Cancels the toast before it, so a quick run of messages shows only the newest.
     */
    private void showToast(Toast toast) {

        if (currentToast != null) {
            currentToast.cancel();
        }

        currentToast = toast;
        toast.show();
    }

    protected void shortToast(String message) {
        showToast(Toast.makeText(this, message, Toast.LENGTH_SHORT));
    }

    protected void shortToast(int contentIdentifier) {
        showToast(Toast.makeText(this, contentIdentifier, Toast.LENGTH_SHORT));
    }

    protected void longToast(String message) {
        showToast(Toast.makeText(this, message, Toast.LENGTH_LONG));
    }

    protected void longToast(int contentIdentifier) {
        showToast(Toast.makeText(this, contentIdentifier, Toast.LENGTH_LONG));
    }

    /**
     * Only a short note when offline mode is already on; otherwise a long reminder about offline
     * mode.
     */
    public void networkErrorToast() {
        if (Reachability.offlineModeEnabled()) {
            shortToast(getString(R.string.error_network_offline_mode_enabled));
        } else {
            longToast(getString(R.string.error_network_offline_mode_reminder));
        }
    }

    public void serverErrorToast(String contentTerm) {
        longToast(contentTerm);
    }

    protected void networkTimeoutToast() {
        longToast(getString(R.string.error_network_timeout));
    }

    public void hideProgressDialog() {
        // Also resets the field to null even when nothing is showing, so cancelTask and the
        // resubmit code can call this at any time.
        if (this.Dialog != null && this.Dialog.isShowing())
            this.Dialog.dismiss();
        this.Dialog = null;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // On every finger-down outside all EditTexts the keyboard is hidden. The event is then
        // passed on as usual, so the tap still reaches its view.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            if (!ClickedOnEditText(this.findViewById(android.R.id.content), (int) ev.getX(), (int) ev.getY()))
                hideKeyboard();
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Does nothing when Dummy already has focus. Otherwise it hides the keyboard for the focused
     * view and moves focus back to Dummy, so the field loses its cursor.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View focusedView = getCurrentFocus();
        if (focusedView != null && focusedView != Dummy) {
            imm.hideSoftInputFromWindow(focusedView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            if (Dummy != null)
                Dummy.requestFocus();
        }
    }

    /**
     * Searches the view tree depth first and returns at the first EditText that contains the tap.
     * The edges count as inside: a field at (100, 200) that is 300 by 80 contains a tap at (400,
     * 280).
     */
    private Boolean ClickedOnEditText(View view, int tapX, int tapY) {
        if (view instanceof EditText) {
            EditText editText = (EditText) view;
            int xy[] = new int[2];
            editText.getLocationOnScreen(xy);

            if (xy[0] <= tapX && tapX <= xy[0] + editText.getWidth() &&
                    xy[1] <= tapY && tapY <= xy[1] + editText.getHeight()) {
                return true;
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++)
                if (ClickedOnEditText(viewGroup.getChildAt(i), tapX, tapY))
                    return true;
        }
        return false;
    }

    /**
     * The IME options are read once, at registration. Only an editor action equal to that value is
     * consumed; any other action returns false and gets default handling.
     */
    public void listenForEnterKey(final EditText editText) {

        final int editTextImeActionId = editText.getImeOptions();

        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (editTextImeActionId == actionId) {
                    enterKeyPressed(textView);
                    return true;
                }
                return false;
            }
        });

    }
    /**
     * Empty hook that subclasses override; it receives the view whose IME action matched.
     */
    protected void enterKeyPressed(View textView) {

    }

    /**
     * Needs swipeRefreshLayout in any layout that has body_list. The spinner is stopped at once
     * and then onReloadButtonClick runs, so the spinner never stays up during a reload.
     */
    protected void addListHeaderView(View view) {
        ListView list = findViewById(R.id.body_list);

        if (list == null) return;
        list.addHeaderView(view);

        final SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        swipeRefreshLayout.setRefreshing(false);
                        onReloadButtonClick();
                    }
                }
        );
    }

    /**
     * Does nothing on layouts without body_list, that is, when UseListAdapter was not set.
     */
    protected void setListAdapter(ArrayAdapter<?> adapter) {
        ListView list = findViewById(R.id.body_list);

        if (list == null) return;

        list.setAdapter(adapter);
    }

    /**
     * Posted to the UI thread, so background code and network callbacks can call it. The tag names
     * the fragment and tells the click hooks which dialog was answered.
     */
    public void showSimpleDialog(final String tag, final String title, final String positiveButtonTitle, final String negativeButtonTitle) {

        try {
            runOnUiThread(new Runnable() {
                public void run() {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable(SimpleDialogFragment.TITLE_KEY, title);
                    bundle.putSerializable(SimpleDialogFragment.POSITIVE_TITLE_KEY, positiveButtonTitle);
                    bundle.putSerializable(SimpleDialogFragment.NEGATIVE_TITLE_KEY, negativeButtonTitle);

                    SimpleDialogFragment newFragment = new SimpleDialogFragment();
                    newFragment.setArguments(bundle);
                    newFragment.show(getFragmentManager(), tag);
                }
            });

        } catch (Exception e) {

        }


    }

    /**
     * Dialog 4: the login has no groups, so there is nothing to enforce; OK closes the screen.
     * IssueViolationActivity builds its own dialog 4.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Any other id gets null.
        if (id != 4) return null;
        return new AlertDialog.Builder(this)
                .setTitle(R.string.error_account_not_configured_for_issuing)
                .setMessage(R.string.error_account_not_configured_for_issuing_title)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, (dialog, which) -> finish())
                .create();
    }

    /**
     * Empty click hooks for simple dialogs; subclasses override them and switch on the tag.
     */
    public void onSimpleDialogPositiveClick(String tag) {

    }

    public void onSimpleDialogNegativeClick(String tag) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == Utils.LOCATION_PERMISSION_REQUEST_CODE) {
            // Set before the result is checked, so requestUpdateLocation does not ask again in
            // this activity, whether access was granted or denied.
            this.locationPermissionDialogShown = true;

            // If request is cancelled, the result arrays are empty.
            if (grantResults != null
                    && grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                // After a grant only the one-off fix is taken; the continuous GPS updater starts
                // only through requestUpdateLocation.
                this.updateLocation();
            }
        }
    }

    /**
     * Asks each enabled provider for a single update with this activity as listener, and reads
     * that provider's last known fix. removeUpdates(this) then cancels the pending single
     * requests, so the result here comes from the last known fixes.
     */
    private void updateLocation() {

        try {
            LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
            List<String> allProviders = locationManager.getProviders(true);

            if (allProviders != null) {
                for (String provider : allProviders) {
                    locationManager.requestSingleUpdate(provider, this, null);
                    Location location = locationManager.getLastKnownLocation(provider);

                    if (location != null) {

                        // A smaller accuracy value means a tighter fix. With 25 m stored, a fix at
                        // 8 m replaces it and a fix at 40 m does not.
                        if (LastLocation == null || location.getAccuracy() < LastLocation.getAccuracy()) {
                            LastLocation = location;
                        }

                    }

                }

                locationManager.removeUpdates(this);

                // LastLocation is static, so a fix from an earlier screen is passed on even when
                // no provider has one now.
                if (LastLocation != null) {
                    locationListener.gotLocation(LastLocation);
                }

            } else {
                // GPS is disabled
                this.showLocationError();
            }
        } catch (SecurityException e) {

        }

    }

    /**
     * Only coarse location is requested. The continuous updater that follows runs only if fine
     * location, which the GPS provider needs, is already granted.
     */
    protected void requestUpdateLocation() {

        // The last argument turns false once a permission result has come back, see
        // onRequestPermissionsResult. After that the call only checks the permission and does not
        // prompt again.
        boolean updateLocation = Utils.checkAndRequestPermissions(this,
                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                Utils.LOCATION_PERMISSION_REQUEST_CODE,
                !locationPermissionDialogShown);

        if (updateLocation) {
            // We can update the current location immediately
            this.updateLocation();
            startLocationUpdater();
        }
    }

    /**
     * Requests GPS updates at most every 2000 ms and every 10 m. The listener keeps the tightest
     * fix, so a later, looser fix never replaces a better one already in LastLocation.
     */
    private void startLocationUpdater() {

        gpsListener = new LocationListener() {
            public void onLocationChanged(Location location) {
                if (LastLocation == null || location.getAccuracy() < LastLocation.getAccuracy()) {
                    LastLocation = location;
                }
            }

            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            public void onProviderEnabled(String provider) {
            }

            public void onProviderDisabled(String provider) {
            }
        };

        LocationManager mLocationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

        // Without fine location the method returns here. gpsListener is already set, so onPause
        // still calls removeUpdates with it.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 10, gpsListener);

    }

    /**
     * Runs at most once per screen, counting rotations, because the flag is saved with the
     * instance state. Yes opens the system location settings and No only closes the dialog.
     */
    private void showLocationError() {

        if (this.locationErrorDialogShown) return;

        this.locationErrorDialogShown = true;

        final Activity activity = this;

        this.runOnUiThread(new Runnable() {
            public void run() {
                new AlertDialog.Builder(activity)
                        .setCancelable(false)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setMessage(R.string.gps_disabled)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                activity.startActivity(intent);
                            }
                        })
                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                dialog.cancel();
                            }
                        })
                        .show();
            }
        });

    }

    @Override
    public void onLocationChanged(Location location) {

        // Receives the single updates requested in updateLocation. A non-null fix replaces
        // LastLocation whatever its accuracy.
        if (location != null) {
            LastLocation = location;
        }

        // Only the first delivered fix counts, because this listener is unregistered right away.
        try {
            ((LocationManager) this.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
        } catch (SecurityException e) {
        }

    }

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
    public void onDestroy() {
        // The progress dialog is dismissed before the window goes away.
        this.hideProgressDialog();

        if (this.PrintTask != null) {
            this.PrintTask = null;
        }

        // Removes this activity as a location listener; the GPS listener was already removed in
        // onPause.
        try {
            LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            if (locationManager != null) {
                locationManager.removeUpdates(this);
            }
        } catch (SecurityException e) {
        }

        super.onDestroy();
    }

    /**
     * Runs on a background executor. The ticket book is checked for each stored invoice
     * configuration, and only when the login item has ticket books enabled.
     */
    protected void syncAllTicketBooks() {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                LoginItem loginResponse = SecureParkApplication.getLoginItem();
                if (loginResponse.getEnableTicketBook()) {
                    List<InvoiceConfigurationItem> invoices = SQLDataManager.getInstance().loadInvoiceConfigurations();
                    for (InvoiceConfigurationItem invoice : invoices) {
                        TicketBookSync.checkTicketBook(invoice.getId());
                    }
                }
            }
        });
    }

    /**
     * Needs a stored device id. If there is none, it only starts the Firebase id request and skips
     * the check, so a later call performs it once the id is stored.
     */
    protected void syncTicketBook(int invoiceConfigurationId) {
        // Ensure Firebase Instance ID has been set
        Context appContext = ContextHolder.getInstance().getContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        String storedId = prefs.getString(appContext.getString(R.string.device_id), "");

        if (storedId.isEmpty()) {
            setFirebaseInstanceId();
        } else {
            LoginItem loginResponse = SecureParkApplication.getLoginItem();

            if (loginResponse.getEnableTicketBook()) {
                performTicketBookCheck(invoiceConfigurationId);
            }
        }
    }

    protected void performTicketBookCheck(int invoiceConfigurationId) {
        // The count check runs on a background executor, so callers on the UI thread do not block.
        AsyncTask.execute(() -> TicketBookSync.checkBookCount(invoiceConfigurationId));
    }

    /**
     * Synchronized so that concurrent first calls cannot create two ids. The id is built from the
     * maker, model and a random UUID, for example "M-X1-<uuid>", and kept in its own private
     * preferences file, so it lasts across restarts until app data is cleared.
     */
    public synchronized static String appId(Context context) {
        if (uniqueID == null) {
            SharedPreferences sharedPrefs = context.getSharedPreferences(
                    PREF_UNIQUE_ID, Context.MODE_PRIVATE);
            uniqueID = sharedPrefs.getString(PREF_UNIQUE_ID, null);
            if (uniqueID == null) {
                uniqueID = Build.MANUFACTURER + "-" + Build.MODEL + "-" + UUID.randomUUID().toString();
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putString(PREF_UNIQUE_ID, uniqueID);
                editor.commit();
            }
        }
        return uniqueID;
    }

    /**
     * Takes the queue size as the total for progress logs and starts the chain. With nothing
     * stored it only cleans up old plate activities.
     */
    public void doResubmitStoredPlateActivity() {

        ArrayList<PlateActivity> pendingActivities = PlateSender.getStoredPlateActivities();
        int storedCount = pendingActivities.size();
        TotalPlateActivitiesToSubmit = storedCount;

        if (storedCount > 0) {
            processNextPlateActivity();
        } else {
            doDeleteOldPlateActivities();
        }
    }

    public void doDeleteOldPlateActivities() {
        PlateSender.deleteOldPlateActivities();
    }

    public void processNextPlateActivity() {

        // A second trigger, such as syncActivities running again, returns here while a send is in
        // flight; the running chain still picks up every item.
        if (isIssuePlateActivityApiRunning) {
            return;
        }

        ArrayList<PlateActivity> pendingActivities = PlateSender.getStoredPlateActivities();
        int storedCount = pendingActivities.size();

        // Always sends the first stored item and counts on the stored list getting shorter as
        // sends succeed. The log shows total minus remaining plus one, so with a total of 5 and 3
        // left it reads "3 of 5".
        if (storedCount > 0) {
            isIssuePlateActivityApiRunning = true;
            Utils.log(String.format(getString(R.string.resubmitting_plate_activity_format), (TotalPlateActivitiesToSubmit - storedCount + 1), TotalPlateActivitiesToSubmit), new Date().getTime(), "", 0L, null, "");
            PlateSender plateSender = new PlateSender(pendingActivities.get(0), this, false, true);
            plateSender.sendPlateActivity();
        } else {
            // Old plate activities are deleted only when the queue is empty.
            doDeleteOldPlateActivities();
        }
    }

    /**
     * Same chain as the plate activities. With nothing stored, only tire chalks older than 24
     * hours are deleted.
     */
    void doResubmitPendingTireChalk() {

        ArrayList<TireChalk> pendingTireChalks = TireChalkHelper.getStoredTireChalks();
        int storedCount = pendingTireChalks.size();
        TotalTireChalkToSubmit = storedCount;
        if (storedCount > 0) {
            processNextStoredTireChalk();
        } else {
            TireChalkHelper.delete24HourOldTireChalks();
        }
    }

    private void processNextStoredTireChalk() {

        if (isTireChalkApiRunning) {
            return;
        }

        ArrayList<TireChalk> pendingTireChalks = TireChalkHelper.getStoredTireChalks();
        int storedCount = pendingTireChalks.size();
        if (storedCount > 0) {
            isTireChalkApiRunning = true;
            // Progress number as for plate activities: with a total of 4 and 4 left the log shows
            // "1 of 4".
            Utils.log(String.format(getString(R.string.resubmitting_tire_chalk_format), (TotalTireChalkToSubmit - storedCount + 1), TotalTireChalkToSubmit), new Date().getTime(), "", 0L, null, null);
            TireChalkHelper th = new TireChalkHelper(pendingTireChalks.get(0), this, false);
            th.addTireChalkAsSession(false);
        } else {
            // The chain ends here. The progress dialog is hidden and tire chalks older than 24
            // hours are removed.
            hideProgressDialog();
            TireChalkHelper.delete24HourOldTireChalks();
        }
    }

    /**
     * Pass true when the user asked to submit, so an empty queue shows the "already submitted"
     * dialog. syncActivities passes false, so an empty queue stays silent.
     */
    public void doResubmitPendingViolation(boolean isSubmitPendingViolation) {
        // Count the violations not yet submitted
        TotalViolationsToSubmit = SQLDataManager.getInstance().getIssuedViolationCount(false);

        if (TotalViolationsToSubmit > 0) {
            processNextViolation();
        } else if (isSubmitPendingViolation) {
            hideProgressDialog();
            showSimpleDialog(NOTHING_TO_SUBMIT, getString(R.string.violation_history_already_submitted), getString(R.string.ok), null);
        }
    }

    private void processNextViolation() {

        // Returns while a send is in flight. The response handler calls this method again, which
        // moves the chain on.
        if (isIssueVoilationApiRunning) {
            return;
        }
        int storedCount = SQLDataManager.getInstance().getIssuedViolationCount(false);


        if (storedCount > 0) {
            isIssueVoilationApiRunning = true;

            // A single violation shows a plain "submitting" title; a longer run shows its
            // position, for example "2 of 3" when the total is 3 and 2 are left.
            if (TotalViolationsToSubmit > 1) {
                runOnUiThread(() -> showProgressDialog(String.format(getString(R.string.resubmitting_format), (TotalViolationsToSubmit - storedCount + 1), TotalViolationsToSubmit)));
            } else {
                runOnUiThread(() -> showProgressDialog(getString(R.string.submitting)));
            }

            ViolationRESTHandler violationRESTHandler = new ViolationRESTHandler();

            ViolationService service = RetrofitClientInstance.getRetrofitInstance().create(ViolationService.class);

            // Each batch call holds exactly one item, the next unsent violation from the database,
            // so each success moves the count down by one.
            RESTViolationItem[] violationItems = {Utils.generateRESTViolationItem(this, SQLDataManager.getInstance().getNextViolationToSubmit(), AppConstants.SubmittedFrom.AndroidResubmitViolation, true)};
            Call<JsonArray> call = service.batch(violationItems);

            // Request start time, logged together with the response time.
            final long submitRequestDate = Utils.nowTicks();
            final BaseActivity ctx = this;
            call.enqueue(new Callback<JsonArray>() {

                @Override
                public void onResponse(final Call<JsonArray> call, final Response<JsonArray> response) {

                    // Posted to the UI thread because the handler shows dialogs and toasts and
                    // starts the next send.
                    runOnUiThread(new Runnable() {
                        public void run() {

                            // The log call reads the response body and can throw when it is null.
                            // The finally block still clears the busy flag, so the check below can
                            // start the next send.
                            try {
                                Utils.log("Offline mode disabled - Violation resubmit", submitRequestDate, call.request(), Utils.nowTicks(), String.valueOf(response.code()) + " " + response.body().toString(), null);
                            } catch (Exception ex) {
                                Toast.makeText(ctx, "There is an exception: " + ex.toString(), Toast.LENGTH_LONG);
                            } finally {
                                isIssueVoilationApiRunning = false;
                            }

                            // Only a 201 with a body counts as success and moves the chain on; the
                            // chain keeps going until the count reaches zero.
                            if (response.body() != null && response.code() == 201) {

                                JsonArray result = response.body();
                                violationRESTHandler.parseResubmit(result);
                                ctx.hideProgressDialog();
                                processNextViolation();
                            } else {
                                Toast.makeText(ctx, "Invalid response code found ", Toast.LENGTH_LONG);

                                try {
                                    // The error body is parsed as JSON and passed to the handler.
                                    // If reading or parsing fails, the generic network error toast
                                    // is shown instead. In both cases the chain stops here.
                                    JSONObject response_json = new JSONObject(response.errorBody().string());
                                    violationRESTHandler.parseError(response_json);
                                    ctx.serverErrorToast("An error occurred submitting the violations. Please try again.");
                                    ctx.hideProgressDialog();
                                } catch (Exception ex) {
                                    ctx.networkErrorToast();
                                    ctx.hideProgressDialog();
                                }
                            }
                        }
                    });
                }

                @Override
                public void onFailure(Call<JsonArray> call, Throwable t) {
                    // A transport failure stops the chain and turns on offline mode. When
                    // mMessageReceiver later hears that the app is back online, syncActivities
                    // starts the queues again.
                    isIssueVoilationApiRunning = false;

                    Utils.log("Offline mode enabled - Violation resubmit", submitRequestDate, call.request(), Utils.nowTicks(), null, "Failure " + t.getMessage());

                    // If there is a network error then enable offline mode
                    Reachability.enableOfflineModeOnFailure();

                    ctx.networkErrorToast();

                    ctx.hideProgressDialog();
                }
            });

        } else {
            hideProgressDialog();
            // Reached after every run that started with at least one violation, including silent
            // runs from syncActivities, because the quiet path is chosen only when the queue
            // starts empty.
            showSimpleDialog(RESUBMIT_COMPLETE, getString(R.string.violation_history_submitted), getString(R.string.ok), null);
        }
    }

    /**
     * Returns null until some activity has run setLayout with visible settings.
     */
    public static BixolonPrinter getPrinterInstance() {
        return bxlPrinter;
    }

    /**
     * The three queues start one after another, but each moves on only through its own callbacks,
     * so their network calls can overlap.
     */
    protected void syncActivities() {
        doResubmitPendingViolation(false);
        doResubmitStoredPlateActivity();
        doResubmitPendingTireChalk();
    }

    @Override
    public void PlateSenderCallback(boolean offlineMode) {
        // A successful send clears the flag and moves to the next stored plate activity.
        isIssuePlateActivityApiRunning = false;
        processNextPlateActivity();
    }

    @Override
    public void PlateSenderNetworkError(boolean offlineMode) {
        // A network error only clears the flag. The chain stops and the remaining items stay
        // stored for the next sync.
        isIssuePlateActivityApiRunning = false;
    }

    @Override
    public void TireChalkSenderCallback(int key, String value, boolean sendAllowance) {
        // Both success callbacks continue the tire chalk chain, while a network error only clears
        // the busy flag.
        isTireChalkApiRunning = false;
        processNextStoredTireChalk();
    }

    @Override
    public void TireChalkSenderNetworkError(Throwable t) {
        isTireChalkApiRunning = false;
    }

    @Override
    public void TireChalkSenderCallbackFromOffline(int key, String value, boolean sendAllowance) {
        isTireChalkApiRunning = false;
        processNextStoredTireChalk();
    }

    /**
     * Fetched on a background executor. Each of the three ZPL callbacks below leads to
     * syncSignature(false), whatever the fetch result.
     */
    protected void getZPLFile() {
        AsyncTask.execute(() -> {
            ZPLFileHelper mZPLFileHelper = new ZPLFileHelper(BaseActivity.this);
            mZPLFileHelper.fetchZPLFile();
        });
    }

    /**
     * The server signature is fetched only when a ZPL template is stored.
     */
    protected void syncSignature(boolean showMessage) {
        AsyncTask.execute(() -> {
            SignatureHandler mSignatureHandler = new SignatureHandler(BaseActivity.this);

            if (ZPLFileHelper.Companion.hasZPL()) {
                mSignatureHandler.getSignatureFromServer(SecureParkApplication.getLoginItem().getGuid(), showMessage);
            }
        });
    }

    /**
     * Runs in the background and checks for a stored signature only when the signature handler
     * says one is required.
     */
    protected void hasSignatureStored(boolean showMessage) {
        AsyncTask.execute(() -> {

            SignatureHandler mSignatureHandler = new SignatureHandler(BaseActivity.this);

            if (mSignatureHandler.getRequiresSignature()) {
                mSignatureHandler.checkHasSignature(SecureParkApplication.getLoginItem().getGuid(), showMessage);
            }

        });
    }

    @Override
    public void SignatureSentCallback() {
        showToast(Toast.makeText(BaseActivity.this, getString(R.string.signature_saved), Toast.LENGTH_SHORT));
        hideProgressDialog();
    }

    @Override
    public void SignatureRetrievedCallback() {

    }

    @Override
    public void SignatureNotFound(boolean cancel) {
        // Skipped when the screen is finishing, because the dialog would have no window to attach
        // to.
        if (!isFinishing()) {
            // With cancel set, the dialog has only Open and cannot be dismissed, so the user has
            // to go to the signature screen. Otherwise a Cancel button is added.
            if (cancel == true) {
                new AlertDialog.Builder(BaseActivity.this)
                        .setTitle(R.string.please_add_signature)
                        .setMessage(R.string.open_signature_screen)
                        .setCancelable(false)
                        .setPositiveButton(R.string.open, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Utils.log("Signature ", Utils.nowTicks(), "", null, null, "Open Signature Pressed");
                                dialog.dismiss();
                                // Started through the application context, which requires
                                // FLAG_ACTIVITY_NEW_TASK.
                                Intent intent = new Intent(BaseActivity.this, SignatureActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                getApplicationContext().startActivity(intent);
                            }
                        }).create().show();
            } else {
                new AlertDialog.Builder(BaseActivity.this)
                        .setTitle(R.string.please_add_signature)
                        .setMessage(R.string.open_signature_screen)
                        .setCancelable(false)
                        .setPositiveButton(R.string.open, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        Utils.log("Signature ", Utils.nowTicks(), "", null, null, "Open Signature Pressed");
                                        dialog.dismiss();
                                        Intent intent = new Intent(BaseActivity.this, SignatureActivity.class);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        getApplicationContext().startActivity(intent);
                                    }
                                }
                        )
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Utils.log("Signature ", Utils.nowTicks(), "", null, null, "User selected not to add signature");
                                dialog.dismiss();
                            }
                        })
                        .create().show();
            }
        }
    }

    @Override
    public void SignatureNotFoundOnDevice(boolean cancel) {
        // With cancel set, the forced dialog is posted to the UI thread. Otherwise the signature
        // is requested from the server in the background, with messages turned off.
        if(cancel) {
            runOnUiThread(() -> SignatureNotFound(true));

        } else {
            AsyncTask.execute(() -> {
                SignatureHandler mSignatureHandler = new SignatureHandler(BaseActivity.this);

                if (mSignatureHandler.getRequiresSignature()) {
                    mSignatureHandler.getSignatureFromServer(SecureParkApplication.getLoginItem().getGuid(), cancel);
                }

            });
        }
    }

    @Override
    public void SignatureRetrievedNetworkError() {
        LoginItem loginResponse = SecureParkApplication.getLoginItem();
        // The toast appears only when no signature is stored locally, because a stored one can
        // still be used.
        if (loginResponse != null && !SignatureHandler.Companion.hasSignature(loginResponse.getGuid())) {
            showToast(Toast.makeText(BaseActivity.this, getString(R.string.error_retrieving_signature), Toast.LENGTH_LONG));
        }
    }

    @Override
    public void SignatureSaveNetworkError() {
        showToast(Toast.makeText(BaseActivity.this, getString(R.string.error_saving_signature), Toast.LENGTH_LONG));
        hideProgressDialog();
    }

    public boolean hasZPLStored() {
        if (!ZPLFileHelper.Companion.hasZPL()) {
            return false;
        }
        return true;
    }

    /**
     * Unlike showSimpleDialog, this is not posted, so it must be called on the UI thread. The
     * fragment tag is "Settings".
     */
    public void showNoPrintTemplateMessage() {

        Bundle bundle = new Bundle();
        bundle.putSerializable(SimpleDialogFragment.TITLE_KEY, getString(R.string.error_printer));
        bundle.putSerializable(SimpleDialogFragment.POSITIVE_TITLE_KEY, getString(R.string.ok));
        bundle.putSerializable(SimpleDialogFragment.MESSAGE_KEY, getString(R.string.zebra_print_template_unavailable));

        SimpleDialogFragment newFragment = new SimpleDialogFragment();
        newFragment.setArguments(bundle);
        newFragment.show(getFragmentManager(), "Settings");
    }


    @Override
    public void ZPLRetrievedCallback() {
        syncSignature(false);
    }

    @Override
    public void ZPLNotFound() {
        syncSignature(false);
    }

    @Override
    public void ZPLRetrievedNetworkError() {
        syncSignature(false);
    }

    // Shows or hides the offline warning when the offline mode changes
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra counts as online. Going online hides the warning and runs
            // syncActivities. On layouts without offline_warning nothing happens, not even the
            // sync.
            boolean isOffline = intent.getBooleanExtra("isOffline", false);

            View offlineWarning = findViewById(R.id.offline_warning);
            if (offlineWarning != null) {
                if (isOffline) {
                    offlineWarning.setVisibility(View.VISIBLE);
                } else {
                    offlineWarning.setVisibility(View.GONE);
                    syncActivities();
                }
            }
        }
    };

}
