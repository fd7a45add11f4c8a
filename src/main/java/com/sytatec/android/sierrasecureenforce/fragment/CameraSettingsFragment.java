/*
 * Shows the camera settings layout and has no other behavior.
 */
package com.sytatec.android.sierrasecureenforce.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sytatec.android.sierrasecureenforce.R;

public class CameraSettingsFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false leaves attaching the inflated view to the fragment manager.
        return inflater.inflate(R.layout.camera_settings_fragment, container, false);
    }
}
