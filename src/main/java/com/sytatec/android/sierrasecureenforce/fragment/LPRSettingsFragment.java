/*
 * Loads the LPR preferences from XML and keeps the confidence title and the region and orientation
 * summaries showing their current values, logging each change. After the activity is created, it
 * sizes the host's content frame to the full measured height of the preference list. Listeners are
 * set in onCreate; sizing waits for onActivityCreated, when the list view exists.
 */
package com.sytatec.android.sierrasecureenforce.fragment;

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

import com.sytatec.android.sierrasecureenforce.R;
import com.sytatec.android.sierrasecureenforce.utils.NumberPickerPreference;
import com.sytatec.android.sierrasecureenforce.utils.Utils;
import com.sytatec.android.sierrasecureenforce.views.BadgePreference;

public class LPRSettingsFragment extends PreferenceFragment{

    private static String RESUBMIT_COMPLETE ="Resubmit_Complete";
    private static String RESUBMIT_NETWORK_ERROR ="Resubmit_Network_Error";
    private static String NOTHING_TO_SUBMIT ="Nothing_To_Submit";
    private CheckBoxPreference  light_dark_pref;
    private ListPreference region_preference;
    private ListPreference orientation_preference;
    private NumberPickerPreference confidence_preference;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences_lpr);

        BadgePreference cameraSettingsPref = (BadgePreference ) findPreference(getString(R.string.preference_camera_settings_key));

        light_dark_pref  = (CheckBoxPreference) findPreference(getString(R.string.preference_lightondark_key));
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(new SharedPreferences.OnSharedPreferenceChangeListener() {
            public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                // Changes that arrive once the fragment is no longer added are ignored.
                if (LPRSettingsFragment.this.isAdded()){
                    if ("preference_light_on_dark".equalsIgnoreCase(key)){
                        boolean light_dark_value = prefs.getBoolean(key,false);
                    }
                }
            }
        });


        final NumberPickerPreference confidence_pref = (NumberPickerPreference) findPreference("LPR_Confidence_Key");
        // The title shows the value after a colon; a value of 80 gives the title, then " : 80".
        confidence_pref.setTitle(getString(R.string.preference_confidence_title) + " : " + confidence_pref.getValue());
        confidence_pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Utils.log("LPR confidence changed", Utils.nowTicks(), "", null, null, "New value: " + newValue);
                // The title is built from newValue because the listener runs before the preference
                // stores the new value. Returning true lets the new value be saved.
                confidence_pref.setTitle(getString(R.string.preference_confidence_title) + " : " + newValue.toString());
                return true;
            }
        });

        region_preference =(ListPreference ) findPreference(getString(R.string.preference_region_key));
        // getEntry gives the label for the stored value, so the stored value must match one of the
        // list's entries.
        region_preference.setSummary(region_preference.getEntry().toString());
        region_preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Utils.log("LPR region changed", Utils.nowTicks(), "", null, null, "New value: " + newValue);
                // findIndexOfValue maps the new value to its position, and that position picks the
                // label. A value found at index 2 shows entries[2].
                region_preference.setSummary(region_preference.getEntries()[region_preference.findIndexOfValue(newValue.toString())].toString());
                return true;
            }
        });

        orientation_preference =(ListPreference ) findPreference(getString(R.string.orientation_type_key));
        orientation_preference.setSummary(orientation_preference.getEntry().toString());
        orientation_preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Utils.log("LPR orientation changed", Utils.nowTicks(), "", null, null, "New value: " + newValue);
                orientation_preference.setSummary(orientation_preference.getEntries()[orientation_preference.findIndexOfValue(newValue.toString())].toString());
                return true;
            }
        });
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if(getView() != null)
        {
            // android.R.id.list is the list that PreferenceFragment uses to show the preferences.
            ListView lv = getView().findViewById(android.R.id.list); //we need the ListView
            // Measuring with UNSPECIFIED gives the natural height with no size limit.
            lv.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED); //measure the views
            Adapter la = lv.getAdapter();

            if (la != null) {
                int h = lv.getMeasuredHeight(); //initial height
                for (int i = 0; i < la.getCount(); i++) { //loop thru the items to be listed
                    // Each row view is built fresh from the adapter and measured, so the sum
                    // covers every row, including rows not on screen.
                    View item = la.getView(i, null, lv); //get the view
                    item.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED); //measure the item
                    h += item.getMeasuredHeight(); //increase the height
                }

                // The host activity must contain a FrameLayout with id layoutContent.
                FrameLayout content = getActivity().findViewById(R.id.layoutContent); //we need the main FrameLayout
                ViewGroup.LayoutParams lp = content.getLayoutParams(); //update the layout parms
                // Dividers and vertical padding are added to the sum. For example, 3 rows of 100
                // px, a 2 px divider and 8 px padding top and bottom give the measured height plus
                // 300, 6 and 16.
                lp.height = h + (lv.getDividerHeight() * la.getCount()) + lv.getPaddingBottom() + lv.getPaddingTop(); //update height to the actual content height
                content.setLayoutParams(lp);
            }
        }
    }

}
