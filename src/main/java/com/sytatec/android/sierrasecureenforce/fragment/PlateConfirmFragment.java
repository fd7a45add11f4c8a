package com.sytatec.android.sierrasecureenforce.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.widget.EditText;

import com.sytatec.android.sierrasecureenforce.R;
import com.sytatec.android.sierrasecureenforce.utils.Utils;

/**
 * Asks the officer to type the plate again before the violation is submitted. A match calls
 * the host activity's onPlateVerified; a mismatch keeps the dialog open; cancel only closes it.
 */
public class PlateConfirmFragment extends DialogFragment {
    public static final String PLATE_NUMBER_KEY = "PLATE_NUMBER";

    public interface VerifiedListener {
        void onPlateVerified();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String plate = getArguments().getString(PLATE_NUMBER_KEY);
        final EditText input = new EditText(getActivity());
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        input.setHint(R.string.license_plate);
        input.setGravity(Gravity.CENTER_HORIZONTAL);

        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.lpr_confirm_plate)
                .setMessage(getString(R.string.plate_confirm_message, plate))
                .setView(input)
                .setPositiveButton(R.string.confirm, null)
                .setNegativeButton(R.string.cancel, null)
                .create();
        // The positive button is wired after show, so that a mismatch does not close the dialog.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String typed = Utils.getPlateSafeString(input.getText().toString());
            if (typed.equalsIgnoreCase(Utils.getPlateSafeString(plate))) {
                ((VerifiedListener) getActivity()).onPlateVerified();
                dismiss();
            } else {
                input.setError(getString(R.string.plate_confirm_mismatch));
            }
        }));
        return dialog;
    }
}
