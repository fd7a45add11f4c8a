/*
 * Hosts SettingsFragment in the settings layout under the settings title, and hides the settings
 * button, the about button and the menu options that the base layout can show.
 */
package com.sytatec.android.sierrasecureenforce.activity;

import android.os.Bundle;

import com.sytatec.android.sierrasecureenforce.R;
import com.sytatec.android.sierrasecureenforce.fragment.SettingsFragment;
import com.sytatec.android.sierrasecureenforce.utils.BaseActivitySettings;

public class SettingsActivity extends BaseActivity  {

    private static String NOTHING_TO_SUBMIT = "Nothing_To_Submit";
    private static String RESUBMIT_COMPLETE = "Resubmit_Complete";
    private static String RESUBMIT_NETWORK_ERROR= "Resubmit_Network_Error";

    private int TotalViolationsToSubmit = 0;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        BaseActivitySettings settings = new BaseActivitySettings();
        settings.Title = getString(R.string.settings);

        settings.ShowSettingsButton = false;
        settings.ShowAboutButton = false;
        // Unlike the LPR settings screen, this one also turns off the menu options.
        settings.ShowMenuOptions = false;

        setLayout(R.layout.settings, settings);

        final SettingsFragment fragment = new SettingsFragment();
        // replace swaps out any fragment already in layoutContent, and the commit runs
        // asynchronously after onCreate returns.
        getFragmentManager().beginTransaction().replace(R.id.layoutContent, fragment).commit();

    }

}
