/*
 * Shows the logged-in user's stored signature and lets them draw a new one or clear the one on
 * screen. On creation it looks up the signature by the login GUID through SignatureHandler. If an
 * image exists, it decodes it at the signature_size dimension into the image view. A new drawing
 * from SignatureDialog is Base64-encoded, stored with updateSignature and shown again from that
 * record. The hasImage flag is the one piece of state that setViews reads to choose between the
 * prompt and the image with its buttons.
 */
package com.sytatec.android.sierrasecureenforce.activity;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.sytatec.android.sierrasecureenforce.R;
import com.sytatec.android.sierrasecureenforce.SecureParkApplication;
import com.sytatec.android.sierrasecureenforce.dialog.SignatureDialog;
import com.sytatec.android.sierrasecureenforce.dialog.SignatureDialogInterface;
import com.sytatec.android.sierrasecureenforce.types.UserSignature;
import com.sytatec.android.sierrasecureenforce.utils.BaseActivitySettings;
import com.sytatec.android.sierrasecureenforce.utils.BitmapHelper;
import com.sytatec.android.sierrasecureenforce.utils.SignatureHandler;

public class SignatureActivity extends BaseActivity implements View.OnClickListener {

    ImageView imageView;
    /**
     * Becomes true once a stored or newly saved signature has been placed in imageView; the clear
     * button sets it back to false.
     */
    Boolean hasImage = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        BaseActivitySettings settings = new BaseActivitySettings();
        settings.Title = getString(R.string.user_signature);
        settings.ShowSettingsButton = false;
        settings.ShowMenuOptions = false;

        setLayout(R.layout.signature_view, settings);

        findViewById(R.id.set_signature).setOnClickListener(this);
        findViewById(R.id.clear_signature).setOnClickListener(this);

        imageView = findViewById(R.id.signature_image);

        SignatureHandler signatureHandler = new SignatureHandler(SignatureActivity.this);
        UserSignature userSignature = signatureHandler.getSignature(SecureParkApplication.getLoginItem().getGuid());

        // The record and its image must both be present; otherwise hasImage stays false and the
        // prompt is shown.
        if (userSignature != null && userSignature.getSignatureImage() != null) {
            int signatureSize = getResources().getDimensionPixelSize(R.dimen.signature_size);
            Bitmap signatureBitmap = new SignatureHandler(SignatureActivity.this).getImageFromSignature(userSignature, signatureSize);

            this.imageView.setImageBitmap(signatureBitmap);
            this.hasImage = true;
        }
        setViews();

    }

    private void setViews() {

        TextView text = findViewById(R.id.please_add_signature);
        Button setButton = findViewById(R.id.set_signature);
        Button clearButton = findViewById(R.id.clear_signature);

        // With an image, the prompt hides, the set button reads as update and clear appears;
        // without one it is the reverse, so clear is not offered when nothing is shown.
        if (this.hasImage) {

            text.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);
            setButton.setText(getString(R.string.update_user_signature));
            clearButton.setVisibility(View.VISIBLE);

        } else {

            text.setVisibility(View.VISIBLE);
            imageView.setVisibility(View.GONE);
            setButton.setText(getString(R.string.add_user_signature));
            clearButton.setVisibility(View.GONE);
        }
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.set_signature) {
            new SignatureDialog(this, new SignatureDialogInterface() {
                @Override
                public void onSaved(Dialog dialog, boolean signed, Bitmap bitmap) {
                    dialog.dismiss();

                    // An unsigned save only closes the dialog and leaves the current views as they
                    // were.
                    if (signed) {
                        try {
                            UserSignature signature = new UserSignature();
                            signature.setUserId(SecureParkApplication.getLoginItem().getGuid());
                            signature.setSignatureImage(BitmapHelper.bitmapBase64Encode(bitmap));

                            SignatureHandler signatureHandler = new SignatureHandler(SignatureActivity.this);
                            signatureHandler.updateSignature(signature);

                            showProgressDialog("Saving signature.");

                            // hasImage is set only after encoding and updateSignature return, so
                            // if either throws, the catch redraws with the previous state.
                            hasImage = true;
                            // The preview is built from the new record at the same signature_size
                            // used on creation, not from the bitmap the dialog returned.
                            imageView.setImageBitmap(signatureHandler.getImageFromSignature(signature, getResources().getDimensionPixelSize(R.dimen.signature_size)));
                            setViews();
                        } catch (Exception e) {
                            setViews();
                            shortToast("Error saving image");
                        }
                    }
                }
            }).show();

        } else if (id == R.id.clear_signature) {
            SignatureHandler signatureHandler = new SignatureHandler(SignatureActivity.this);

            // Resource id 0 removes the drawable from the view; the flag and setViews then switch
            // back to the prompt.
            imageView.setImageResource(0);
            hasImage = false;
            setViews();
        }
    }

}
