/*
 * Shows the app preferences from an XML resource and reacts to two of them. The offline checkbox
 * is logged and, when switched off, announced through a local broadcast. The printer type list has
 * its summary and its stored type kept in step. Picking the Zebra printer falls back to Bixolon
 * and shows an error dialog when no ZPL print template is available. A shared-preferences listener
 * registered in onViewCreated repeats the printer logic for changes made elsewhere and mirrors
 * outside changes of the offline flag onto its checkbox. Once the activity exists, the container's
 * height is set to fit every list row.
 */
package com.sytatec.android.sierrasecureenforce.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sytatec.android.sierrasecureenforce.R;
import com.sytatec.android.sierrasecureenforce.activity.BaseActivity;
import com.sytatec.android.sierrasecureenforce.utils.Utils;
import com.sytatec.android.sierrasecureenforce.utils.ZPLFileHelper;
import com.sytatec.android.sierrasecureenforce.views.SignatureView;
import com.sytatec.android.sierrasecureenforce.zeebra.util.SettingsHelper;

public class SettingsFragment extends PreferenceFragment {
    @SuppressWarnings("WeakerAccess")
    public final static String KEY_LIST_PREFERENCE = "listPref";

    private ListPreference printer_pref;
    private SignatureView sign;
    private static String RESUBMIT_COMPLETE = "Resubmit_Complete";
    private static String RESUBMIT_NETWORK_ERROR = "Resubmit_Network_Error";
    private static String NOTHING_TO_SUBMIT = "Nothing_To_Submit";
    private CheckBoxPreference light_dark_pref;
    CheckBoxPreference offline_pref;
    private int TotalViolationsToSubmit;
    private int TotalLogsToSubmit;
    // The shared preferences hold their listeners only weakly, so the fragment keeps its own.
    private SharedPreferences.OnSharedPreferenceChangeListener prefsListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        // The offline checkbox is looked up by a key from resources, while the printer list below
        // uses the literal key "printer_type".
        offline_pref = (CheckBoxPreference)findPreference(getString(R.string.preference_offline_key));
        offline_pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Boolean isOffline = (Boolean) newValue;
                // Only the change back to online sends the internet broadcast, carrying isOffline
                // as false. Going offline is only logged, with "Manual" as its source.
                if (isOffline) {
                    Utils.log("Offline mode enabled", Utils.nowTicks(), "", null, null, "Manual");
                } else {
                    Utils.log("Offline mode disabled", Utils.nowTicks(), "", null, null, "Manual");

                    Context context = ((BaseActivity)getActivity()).getApplicationContext();
                    Intent intent = new Intent(context.getString(R.string.internet_broadcast));
                    intent.putExtra("isOffline", isOffline.booleanValue());
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
                // Returning true lets the framework store the new checkbox value.
                return true;
            }
        });
        printer_pref = (ListPreference) findPreference("printer_type");
        printer_pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // value starts as the picked entry. It is replaced by the Bixolon value when Zebra
                // is picked but no ZPL template exists, so this path never stores Zebra without a
                // template.
                String value = newValue.toString();
                if (newValue.toString().equalsIgnoreCase(getString(R.string.printer_type_bixolon))) {
                    printer_pref.setSummary("Selected Printer is Bixolon");
                } else {
                   printer_pref.setSummary("Selected Printer is Zebra");
                    if(!ZPLFileHelper.Companion.hasZPL()) {
                        value = getString(R.string.printer_type_bixolon);
                        printer_pref.setSummary("Selected Printer is Bixolon");
                        showNoPrintTemplateMessage();
                    }
                }
                SettingsHelper.setCurrentPrinterType(getActivity()
                        .getApplicationContext(), value);
                // Returning false keeps the framework from writing newValue itself; the choice, or
                // its fallback, is passed to SettingsHelper instead.
                return false;
            }
        });

    }

    /**
     * Shows the shared error dialog with only an OK button. Its tag "Settings" is what the host
     * activity receives when that button is pressed.
     */
    private void showNoPrintTemplateMessage() {
        Bundle args = new Bundle();
        args.putSerializable(SimpleDialogFragment.TITLE_KEY, getString(R.string.error_printer));
        args.putSerializable(SimpleDialogFragment.POSITIVE_TITLE_KEY, getString(R.string.ok));
        args.putSerializable(SimpleDialogFragment.MESSAGE_KEY, getString(R.string.zebra_print_template_unavailable));

        SimpleDialogFragment fragment = new SimpleDialogFragment();
        fragment.setArguments(args);
        fragment.show(getFragmentManager(), "Settings");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        printer_pref = (ListPreference) findPreference("printer_type");

        light_dark_pref = (CheckBoxPreference) findPreference(getString(R.string.preference_light_on_dark));
        getPreferenceScreen().getSharedPreferences().
                registerOnSharedPreferenceChangeListener(prefsListener = new SharedPreferences. OnSharedPreferenceChangeListener() {
                    @Override
                    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                        // Changes can arrive while the fragment is detached, when getString and
                        // getActivity cannot serve it, so those changes are skipped.
                        if(isAdded()) {
                            // Same fallback as the list's own listener, but applied to the stored
                            // value, which defaults to Bixolon when the key is missing.
                            if ("printer_type".equalsIgnoreCase(key)) {
                                String value = sharedPreferences.getString(key, getString(R.string.printer_type_bixolon));

                                if (value.equalsIgnoreCase(getString(R.string.printer_type_bixolon))) {
                                    printer_pref.setSummary("Selected Printer is Bixolon");
                                } else {
                                    printer_pref.setSummary("Selected Printer is Zebra");
                                    if (!ZPLFileHelper.Companion.hasZPL()) {
                                        value = getString(R.string.printer_type_bixolon);
                                        printer_pref.setSummary("Selected Printer is Bixolon");
                                        showNoPrintTemplateMessage();
                                    }
                                }
                                SettingsHelper.setCurrentPrinterType(getActivity(), value);
                            } else if (key.equalsIgnoreCase(getString(R.string.preference_offline_key))) {
                                // Keeps the checkbox in step when the offline flag is changed
                                // outside this screen.
                                boolean isOffline = sharedPreferences.getBoolean(key, false);
                                offline_pref.setChecked(isOffline);
                            }

                        }
                    }
                });
        // Starts the summary from the display label of the currently stored entry.
        printer_pref.setSummary( "Selected Printer is " + printer_pref.getEntry().toString());
    }

    @Override
    public void onResume() {
        super.onResume();


    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Sizes the content frame to the full height of the preference list. Each row is measured
        // unconstrained (measure spec 0) using a freshly built view. With 3 rows of 100 px, a list
        // measuring 0, dividers of 2 px and 8 px of top and bottom padding, the height is 0 + 300
        // + 6 + 16 = 322.
        if(getView() != null) {
            ListView lv = getView().findViewById(android.R.id.list);
            lv.measure(0, 0);
            Adapter la = lv.getAdapter();
            if (la != null) {
                int h = lv.getMeasuredHeight();
                for (int x = 0; x < la.getCount(); x++) {
                    View item = la.getView(x, null, lv);
                    item.measure(0, 0);
                    h += item.getMeasuredHeight();
                }

                FrameLayout layoutContent = getActivity().findViewById(R.id.layoutContent);
                ViewGroup.LayoutParams params = layoutContent.getLayoutParams();
                params.height = h + (lv.getDividerHeight() * (la.getCount())) + lv.getPaddingBottom() + lv.getPaddingTop();
                layoutContent.setLayoutParams(params);
            }
        }
    }
}
