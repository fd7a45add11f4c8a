package com.sytatec.android.sierrasecureenforce.dialog

import android.app.Dialog
import android.graphics.Bitmap

/**
 * Receives the dialog itself, so the implementer decides when to dismiss it. On cancel the
 * signature is null.
 */
interface SignatureDialogInterface {
    fun onSaved(dialog: Dialog, isSaved: Boolean, signature: Bitmap?)
}
