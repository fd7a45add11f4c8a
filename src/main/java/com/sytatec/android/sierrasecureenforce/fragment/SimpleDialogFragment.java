/*
 * Builds an alert dialog from strings in the fragment's arguments, adding the title, the message
 * and each button only when its key is present. Both buttons report back to the host, which must
 * be a BaseActivity, and pass this fragment's tag so the host can tell which dialog was answered.
 */
package com.sytatec.android.sierrasecureenforce.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.sytatec.android.sierrasecureenforce.activity.BaseActivity;

public class SimpleDialogFragment  extends DialogFragment {
    /**
     * Argument keys read in onCreateDialog; a key left out drops that part of the dialog.
     */
    static public String TITLE_KEY = "TITLE";
    static public String MESSAGE_KEY = "MESSAGE";
    static public String POSITIVE_TITLE_KEY = "POSITIVE_TITLE";
    static public String NEGATIVE_TITLE_KEY = "NEGATIVE_TITLE";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Arguments must be set before the dialog is shown, since every part is read from them
        // here.
        String title = getArguments().getString(TITLE_KEY);
        if ( title != null) {
            builder.setTitle(title);
        }
        String message = getArguments().getString(MESSAGE_KEY);
        if ( message != null) {
            builder.setMessage(message);
        }
        String positiveTitle = getArguments().getString(POSITIVE_TITLE_KEY);
        if ( positiveTitle != null) {
             // Passing getTag lets one host handler serve several dialogs, such as the one
             // SettingsFragment shows under "Settings".
             builder.setPositiveButton(positiveTitle, new DialogInterface.OnClickListener() {
                 @Override
                 public void onClick(DialogInterface dialog, int which) {
                     ((BaseActivity)getActivity()).onSimpleDialogPositiveClick(getTag());
                 }
             });
        }
        String negativeTitle = getArguments().getString(NEGATIVE_TITLE_KEY);
        if ( negativeTitle != null) {
            builder.setNegativeButton(negativeTitle, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ((BaseActivity)getActivity()).onSimpleDialogNegativeClick(getTag());
                }
            });
        }
        // Create the AlertDialog object and return it
        return builder.create();
    }
}
