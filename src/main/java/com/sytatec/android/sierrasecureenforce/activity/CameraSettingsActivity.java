/*
 * Opens the camera settings screen: sets up a titled base layout with the settings, about and menu
 * controls hidden, then places a CameraSettingsFragment into its content container.
 */
package com.sytatec.android.sierrasecureenforce.activity;

import android.os.Bundle;

import com.sytatec.android.sierrasecureenforce.R;
import com.sytatec.android.sierrasecureenforce.fragment.CameraSettingsFragment;
import com.sytatec.android.sierrasecureenforce.utils.BaseActivitySettings;

public class CameraSettingsActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		BaseActivitySettings settings = new BaseActivitySettings();
		settings.Title = getString(R.string.lpr_enforcement);
		settings.ShowSettingsButton = false;
		settings.ShowAboutButton = false;
		settings.ShowMenuOptions = false;
		
		setLayout(R.layout.camera_settings, settings);

		CameraSettingsFragment fragment = new CameraSettingsFragment();
	    // replace swaps out any fragment already in layoutContent, so only this one is shown
	    // there.
	    getFragmentManager().beginTransaction().replace(R.id.layoutContent, fragment).commit();
	}
}
