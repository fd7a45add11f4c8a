/*
 * Shows a full-screen signature pad with cancel and save buttons and reports the outcome to the
 * listener passed to the constructor. Cancel reports the dialog, false and a null image. Save
 * reports the dialog, true and the image read from the signature view.
 */
package com.sytatec.android.sierrasecureenforce.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.sytatec.android.sierrasecureenforce.R;
import com.sytatec.android.sierrasecureenforce.views.SignatureView;

public class SignatureDialog extends Dialog implements View.OnClickListener {
    private SignatureView sign = null;
    SignatureDialogInterface actionListener;
    Context mContext;
    public SignatureDialog(Context context, SignatureDialogInterface action){
        super(context, R.style.UserDialogTheme);
        this.mContext = context;
        actionListener = action;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signature_fragment_layout);
        // These lines change the window's layout attributes in place after the content view is
        // set, so the dialog fills the screen in both directions.
        getWindow().getAttributes().width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().getAttributes().height = WindowManager.LayoutParams.MATCH_PARENT;
        sign = findViewById(R.id.sign);
        (findViewById(R.id.btnCancelSignature)).setOnClickListener(this);
        (findViewById(R.id.btnSaveSignature)).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.btnCancelSignature:
                if (actionListener != null)
                    actionListener.onSaved(this, false, null);
                break;
            case R.id.btnSaveSignature:
                if (actionListener != null){
                    // sign is assigned in onCreate, which also wires these buttons, so it is
                    // already set whenever this branch runs.
                    actionListener.onSaved(this, true, sign.getImage());
                }
                break;
        }
    }
}
