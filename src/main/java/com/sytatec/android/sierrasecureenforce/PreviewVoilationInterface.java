/*
 * Callback reporting which preview dialog closed and whether submit was chosen.
 */
package com.sytatec.android.sierrasecureenforce;

import android.app.Dialog;

public interface PreviewVoilationInterface {
    public void OnOptionSelected(Dialog dialog, boolean value);

}
