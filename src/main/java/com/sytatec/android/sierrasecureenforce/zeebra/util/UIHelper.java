package com.sytatec.android.sierrasecureenforce.zeebra.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;

import com.sytatec.android.sierrasecureenforce.R;

/**
 * Loading and error dialogs for work running off the UI thread; each dialog is shown or dismissed
 * on the activity's UI thread, in the order asked.
 */
public class UIHelper {
    private final Activity activity;
    private ProgressDialog loadingDialog;
    // Set on the calling thread, so a worker sees its own show/dismiss at once.
    private volatile boolean dialogActive;

    public UIHelper(Activity activity) {
        this.activity = activity;
    }

    public void showLoadingDialog(final String message) {
        dialogActive = true;
        activity.runOnUiThread(() -> loadingDialog = ProgressDialog.show(activity, null, message, true, false));
    }

    public void dismissLoadingDialog() {
        dialogActive = false;
        activity.runOnUiThread(() -> {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }
        });
    }

    public boolean isDialogActive() {
        return dialogActive;
    }

    public void showErrorDialogOnGuiThread(final String message) {
        activity.runOnUiThread(() -> new AlertDialog.Builder(activity)
                .setTitle(R.string.error_printer)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .show());
    }
}
