/*
 * Shows LPRSettingsFragment inside the shared settings layout under the secure park LPR title,
 * with the settings and about buttons hidden.
 */
package com.sytatec.android.sierrasecureenforce.activity;

import android.os.Bundle;

import com.sytatec.android.sierrasecureenforce.R;
import com.sytatec.android.sierrasecureenforce.fragment.LPRSettingsFragment;
import com.sytatec.android.sierrasecureenforce.utils.BaseActivitySettings;

public class SecureParkLPRActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BaseActivitySettings settings = new BaseActivitySettings();

		settings.Title = getString(R.string.secure_park_lpr);
		settings.ShowSettingsButton = false;
		settings.ShowAboutButton = false;

		setLayout(R.layout.settings, settings);

		final LPRSettingsFragment fragment = new LPRSettingsFragment();
		// replace drops any fragment already in layoutContent, so one settings fragment sits
		// there; the commit is applied asynchronously.
		getFragmentManager().beginTransaction().replace(R.id.layoutContent, fragment).commit();
	}
}
