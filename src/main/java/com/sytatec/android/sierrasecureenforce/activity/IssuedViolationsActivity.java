/*
 * Shows the violations stored on the device as a searchable list, newest first, and lets the
 * officer resubmit the ones not yet sent. onCreate first sends a patroller search request with
 * user and device headers. Whether that request succeeds or fails, its callback builds the list
 * through initData, which reads submitted and unsubmitted items from SQLDataManager, filters them
 * by the query, sorts them and adds a row for each. The main button starts doResubmit, which saves
 * the pending count; processNextViolation then sends one violation per request and calls itself
 * again after each 201. Tapping a row opens ViolationDetailsActivity with that row's GUID.
 */
package com.sytatec.android.sierrasecureenforce.activity;

import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sytatec.android.sierrasecureenforce.AppConstants;
import com.sytatec.android.sierrasecureenforce.R;
import com.sytatec.android.sierrasecureenforce.SecureParkApplication;
import com.sytatec.android.sierrasecureenforce.data.SQLDataManager;
import com.sytatec.android.sierrasecureenforce.network.Reachability;
import com.sytatec.android.sierrasecureenforce.network.RetrofitClientInstance;
import com.sytatec.android.sierrasecureenforce.network.utils.SearchRESTHandler;
import com.sytatec.android.sierrasecureenforce.network.utils.SearchService;
import com.sytatec.android.sierrasecureenforce.network.utils.ViolationRESTHandler;
import com.sytatec.android.sierrasecureenforce.network.utils.ViolationService;
import com.sytatec.android.sierrasecureenforce.types.IssuedViolationItem;
import com.sytatec.android.sierrasecureenforce.types.LotItem;
import com.sytatec.android.sierrasecureenforce.types.RESTViolationItem;
import com.sytatec.android.sierrasecureenforce.types.SecureParkLPRItem;
import com.sytatec.android.sierrasecureenforce.utils.BaseActivitySettings;
import com.sytatec.android.sierrasecureenforce.utils.BitmapHelper;
import com.sytatec.android.sierrasecureenforce.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONObject;

public class IssuedViolationsActivity extends LoggedActivity implements View.OnClickListener
{
    /**
     * These are the tags passed to showSimpleDialog, so onSimpleDialogPositiveClick can tell which
     * dialog was confirmed.
     */
    private static String NOTHING_TO_SUBMIT = "Nothing_To_Submit";
    private static String RESUBMIT_COMPLETE = "Resubmit_Complete";
    private static String RESUBMIT_NETWORK_ERROR = "Resubmit_Network_Error";

    /**
     * Holds the number of unsubmitted violations when a resubmit run starts; processNextViolation
     * compares it with the shrinking stored count to number its progress.
     */
    private int TotalViolationsToSubmit;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        BaseActivitySettings settings = new BaseActivitySettings();
        settings.Title = getResources().getString(R.string.violation_history);
        settings.BackgroundDrawable = R.drawable.img_bg_banner_issuedviolations;

        settings.ShowMainButton = true;
        settings.MainButtonTitle = getResources().getString(R.string.resubmit_violations);

        settings.ShowAboutButton = true;

        // The LPR button follows the login's LPR item only when one exists; otherwise the settings
        // default stays.
        SecureParkLPRItem lprItem = SecureParkApplication.getLoginItem().getSecureParkLPRItem();
        if (lprItem != null) {
            settings.ShowLPRButton = lprItem.getEnabled();
        }

        setLayout(R.layout.issued_violations, settings);

        // Shows a zero count until the request callback builds the list.
        setSearchCount(0);

        final SearchRESTHandler handler = new SearchRESTHandler();
        SearchService service = RetrofitClientInstance.getRetrofitInstance().create(SearchService.class);
        // UserID is always sent. DeviceID is sent only when the telephony lookup returns non-null;
        // if the lookup throws, that is logged and the request goes out without it.
        HashMap headers = new HashMap<String, Object>();
        headers.put("UserID", SecureParkApplication.getLoginItem().getGuid());
        try {
            final String deviceId;
            TelephonyManager telephonyManager = ((TelephonyManager)getSystemService(TELEPHONY_SERVICE));
           deviceId = telephonyManager.getDeviceId();
            if (deviceId != null)
                headers.put("DeviceID", deviceId);
        } catch (Exception e) {
            Log.e("IssueViolation", "Could not get Device ID to search with IssuedViolation");
        }

        showProgressDialog(getResources().getString(R.string.loading));
        // The response only feeds the handler; the list itself always comes from the local
        // database.
        retrofit2.Call<JsonObject> call = service.searchPatroller(headers);
        call.enqueue(new retrofit2.Callback<JsonObject>() {
            @Override
            public void onResponse(retrofit2.Call<JsonObject> call, retrofit2.Response<JsonObject> response) {

                // On 200 the server's Date header is stored as the app's secure date before the
                // body is parsed.
                if (response.code() == 200) {
                    SecureParkApplication.setSecureDate(response.headers().getDate("Date"));

                    JsonObject jsonObject = response.body();
                    handler.parsePatroller(jsonObject);

                } else {
                    try {
                        // A non-200 error body is parsed as JSON for the handler; if reading or
                        // parsing throws, the same toast is shown instead.
                        JSONObject jsonObject = new JSONObject(response.errorBody().string());
                        handler.parseError(jsonObject);

                        networkErrorToast();
                    } catch (Exception e) {
                        networkErrorToast();
                    }
                }

                // initData runs after both branches, so the list appears even when the server
                // rejected the request.
                initData("");
                hideProgressDialog();
            }

            @Override
            public void onFailure(retrofit2.Call<JsonObject> call, Throwable t) {

                // A transport failure turns on offline mode, which onMainButtonClick later checks
                // to block resubmits.
                Reachability.enableOfflineModeOnFailure();
                networkErrorToast();
                initData("");
                hideProgressDialog();
            }
        });

        // The wrapper stays hidden until a request callback runs initData.
        findViewById(R.id.issued_violations_wrapper).setVisibility(View.GONE);

        SearchView searchView = findViewById(R.id.searchView);
        // Opening the view expanded puts the search field on screen at once.
        searchView.setIconified(false);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                initData(s);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // A blank or whitespace-only query means no filter. Other text is passed
                // untrimmed, so its spaces take part in the substring match.
                if (s.trim().length() == 0) {
                    initData("");
                }
                else {
                    initData(s);
                }

                return false;
            }
        });
    }

    private void setSearchCount(int c)
    {
        TextView countText = findViewById(R.id.issued_violations_search_count);
        // getQuantityString picks the plural form for c and fills c into it.
        countText.setText(String.format(getResources().getQuantityString(R.plurals.results, c, c)));
    }

    /**
     * Rebuilds every row on each call. A non-empty plate is matched case-insensitively as a
     * substring of either the plate or the issued text; null or "" shows everything.
     */
    private void initData(String plate)
    {
        findViewById(R.id.issued_violations_wrapper).setVisibility(View.VISIBLE);

        // The first argument picks submitted (true) or unsubmitted (false) items. Either list may
        // be null and is then skipped.
        ArrayList<IssuedViolationItem> submittedIssuedViolations = SQLDataManager.getInstance().getIssuedViolations(true, false);
        ArrayList<IssuedViolationItem> unsubmittedIssuedviolations = SQLDataManager.getInstance().getIssuedViolations(false, false);

        ArrayList<IssuedViolationItem> combinedIssuedViolations = new ArrayList<>();
        if (unsubmittedIssuedviolations != null) {
            if (plate != null && !plate.equalsIgnoreCase("")) {
                for (IssuedViolationItem item : unsubmittedIssuedviolations) {
                    // For example, the query "ab" matches the plate "XAB12", and "12:3" matches
                    // issued text that contains it.
                    if (item.getPlate().toLowerCase().contains(plate.toLowerCase()) || item.getIssued().toLowerCase().contains(plate.toLowerCase())) {
                        combinedIssuedViolations.add(item);
                    }
                }
            }
            else {
                combinedIssuedViolations.addAll(unsubmittedIssuedviolations);
            }
        }

        if (submittedIssuedViolations != null) {
            if (plate != null && !plate.equalsIgnoreCase("")) {
                for (IssuedViolationItem item : submittedIssuedViolations) {
                    if (item.getPlate().toLowerCase().contains(plate.toLowerCase()) || item.getIssued().toLowerCase().contains(plate.toLowerCase())) {
                        combinedIssuedViolations.add(item);
                    }
                }
            }
            else {
                combinedIssuedViolations.addAll(submittedIssuedViolations);
            }
        }

        // Newest violations first
        Collections.sort(combinedIssuedViolations, new Comparator<IssuedViolationItem>() {
            @Override
            public int compare(IssuedViolationItem o1, IssuedViolationItem o2) {
                // Sorts in descending order by getIssuedLong: with a=5 and b=3 it returns -1, so
                // o1 comes first. Comparing the values instead of subtracting them avoids int
                // overflow on large longs.
                long a = o1.getIssuedLong();
                long b = o2.getIssuedLong();
                if (b < a) {
                    return -1;
                }
                else if (a == b) {
                    return 0;
                }
                else {
                    return 1;
                }
            }
        });

        setSearchCount(combinedIssuedViolations.size());

        ViewGroup wrapper = findViewById(R.id.issued_violations_wrapper);
        wrapper.removeAllViews();
        // An empty result hides the wrapper, and the count shows zero.
        wrapper.setVisibility(combinedIssuedViolations.size() == 0 ? View.GONE : View.VISIBLE);

        for (int i = 0; i < combinedIssuedViolations.size(); i++)
        {
            IssuedViolationItem item = combinedIssuedViolations.get(i);

            // The row is inflated without a parent and added to the wrapper after it is filled in.
            View view = getLayoutInflater().inflate(R.layout.issued_violations_row, null);

            TextView temp = view.findViewById(R.id.issued_violations_row_plate);
            temp.setText(item.getPlate());

            temp = view.findViewById(R.id.issued_violations_row_issued);
            temp.setText(item.getIssued());

            // Replaces the raw issued text with the epoch formatted in the lot's time zone. If the
            // lot lookup or the formatting throws, the getIssued text set above stays.
            try {
                LotItem lotItem = SQLDataManager.getInstance().getLot(item.getLotId());

                temp = view.findViewById(R.id.issued_violations_row_issued);
                temp.setText(SecureParkApplication.getDateStringFromLong(item.getIssuedEpoch(), lotItem.getTimeZone()));
            }catch(Exception e){}

            ImageView status = view.findViewById(R.id.issued_violations_row_status);

            BitmapHelper.removeDrawable(status);
            // A checkmark shows only when getSubmitted() is exactly 1; any other value shows a
            // cross.
            status.setImageResource(item.getSubmitted() == 1 ? R.drawable.ic_checkmark : R.drawable.ic_cross);

            // The rule is attached straight to the wrapper before every row except the first, so
            // rules only fall between rows.
            if (i > 0)
                getLayoutInflater().inflate(R.layout.horizontal_rule, wrapper, true);

            // onClick reads this GUID back from the tag.
            view.setTag(item.getGuid());
            view.setOnClickListener(this);

            wrapper.addView(view);
        }
    }

    @Override
    protected void onMainButtonClick()
    {
        super.onMainButtonClick();

        // In offline mode, which a failed request turns on, the button only shows a toast.
        if (Reachability.offlineModeEnabled())
            networkErrorToast();
        else
            doResubmit();
    }

    /**
     * Starts a resubmit run. It saves the pending count before sending anything and shows a dialog
     * when there is nothing to send.
     */
    private void doResubmit()
    {
        showProgressDialog(getString(R.string.loading));
                TotalViolationsToSubmit = SQLDataManager.getInstance().getIssuedViolationCount(false);

                if (TotalViolationsToSubmit > 0) {
                    // The loading dialog is closed because processNextViolation shows its own
                    // progress text.
                    hideProgressDialog();
                    processNextViolation();
                } else {
                    hideProgressDialog();
                    showSimpleDialog(NOTHING_TO_SUBMIT, getString(R.string.violation_history_already_submitted), getString(R.string.ok), null);
                }
    }

    /**
     * Each call reads the stored unsubmitted count again and sends one violation when it is above
     * zero. Each 201 calls this method again, and the chain stops on any other status or on
     * failure. Violations still unsent wait for the next button press.
     */
    private void processNextViolation()
    {
        int count = SQLDataManager.getInstance().getIssuedViolationCount(false);
        if (count > 0) {
            // With a total of 3 and a stored count of 3, progress reads 1 of 3; once the count is
            // 2 it reads 2 of 3. A run with a single violation shows plain submitting text
            // instead.
            if (TotalViolationsToSubmit > 1)
                showProgressDialog(String.format(getString(R.string.resubmitting_format), (TotalViolationsToSubmit - count) + 1, TotalViolationsToSubmit));
            else
                showProgressDialog(getString(R.string.submitting));

            final ViolationRESTHandler handler = new ViolationRESTHandler();

            ViolationService service = RetrofitClientInstance.getRetrofitInstance().create(ViolationService.class);
            // The next stored violation is turned into a REST item marked as an Android resubmit
            // and sent as a one-element batch.
            retrofit2.Call<JsonArray> call = service.batch(new RESTViolationItem[]{Utils.generateRESTViolationItem(this, SQLDataManager.getInstance().getNextViolationToSubmit(), AppConstants.SubmittedFrom.AndroidResubmitViolation, false)});
            // This start time is logged together with the end time of whichever callback runs.
            final long submitRequestDate = Utils.nowTicks();

            call.enqueue(new retrofit2.Callback<JsonArray>() {
                @Override
                public void onResponse(retrofit2.Call<JsonArray> call, retrofit2.Response<JsonArray> response) {

                    // Only 201 counts as success: the body is logged and parsed before moving on
                    // to the next violation.
                    if (response.code() == 201) {
                        Utils.log("Violation history - Resubmit", submitRequestDate, call.request(), Utils.nowTicks(), response.code() + " " + response.body().toString(), null);
                        JsonArray jsonArray = response.body();
                        handler.parseResubmit(jsonArray);

                        processNextViolation();
                    } else {
                        // On an error status the error body is parsed and logged, the toasts are
                        // shown and the dialog is closed, which ends the run.
                        try {
                            String errorText = response.errorBody().string();
                            JSONObject jsonObject = new JSONObject(errorText);
                            handler.parseError(jsonObject);
                            Utils.log("Violation history - Resubmit", submitRequestDate, call.request(), Utils.nowTicks(), response.code() + " " + errorText, null);
                            serverErrorToast("An error has occured while resumbitting the violation. Please try again later.");
                            networkErrorToast();
                            hideProgressDialog();
                        } catch (Exception e) {
                            networkErrorToast();
                            hideProgressDialog();
                        }
                    }
                }

                @Override
                public void onFailure(retrofit2.Call<JsonArray> call, Throwable t) {
                    // The failure message is logged, and offline mode makes the next main button
                    // press show a toast instead of resubmitting.
                    Utils.log("Violation history - Resubmit", submitRequestDate, call.request(), Utils.nowTicks(), null, "Failure " + t.getMessage());
                    Reachability.enableOfflineModeOnFailure();
                    networkErrorToast();
                    hideProgressDialog();
                }
            });
        }
        else {
            // Reached when the stored count is zero at the start of a step, that is, after the
            // last successful submit.
            hideProgressDialog();
            showSimpleDialog(RESUBMIT_COMPLETE, getString(R.string.violation_history_submitted), getString(R.string.ok), null);
        }
    }

    @Override
    public void onSimpleDialogPositiveClick(String tag)
    {
        // Both completion dialogs reload the unfiltered list so the status icons show the new
        // state; the network-error tag starts the run again.
        if (tag == NOTHING_TO_SUBMIT)
            initData("");
        else if (tag == RESUBMIT_COMPLETE)
            initData("");
        else if (tag == RESUBMIT_NETWORK_ERROR)
            doResubmit();
    }

    @Override
    public void onClick(View v)
    {
        // Logs the plate and the issued text as they are shown in the tapped row's views.
        Utils.log("Violation history - Violation selected", Utils.nowTicks(), "", null, null, ((TextView)v.findViewById(R.id.issued_violations_row_plate)).getText() + " - " + ((TextView)v.findViewById(R.id.issued_violations_row_issued)).getText());

        Intent intent = new Intent(IssuedViolationsActivity.this, ViolationDetailsActivity.class);
        // Passes the GUID stored in the row's tag to the details screen.
        intent.putExtra(ViolationDetailsActivity.GUID_KEY, v.getTag().toString());
        startActivity(intent);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }
}
