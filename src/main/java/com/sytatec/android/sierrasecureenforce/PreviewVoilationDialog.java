/*
 * Shows a full-screen read-only preview of an issued violation and reports whether the user goes
 * back or submits. onCreate sizes the window, wires both buttons to onClick and then calls
 * setData, which fills plate, vehicle, location, cost, reason, comments and photos from the
 * violation and its type. Photos arrive as base64 strings and are decoded to sizes taken from
 * dimension resources; extra photos go into a flexbox, with weak references kept to each. None of
 * the shown handlers dismiss the dialog: back key, back button and submit all go to the listener,
 * which receives the dialog and a submit flag.
 */
package com.sytatec.android.sierrasecureenforce;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.flexbox.FlexboxLayout;
import com.sytatec.android.sierrasecureenforce.types.IssuedViolationItem;
import com.sytatec.android.sierrasecureenforce.types.ViolationTypeItem;
import com.sytatec.android.sierrasecureenforce.utils.BitmapHelper;
import com.sytatec.android.sierrasecureenforce.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;

public class PreviewVoilationDialog extends Dialog implements
        View.OnClickListener {

    Context mContext;
    IssuedViolationItem  violationData;
    ViolationTypeItem violationTypeData ;
    PreviewVoilationInterface actionListener;
    /**
     * One weak reference per added photo view, index-matched with imageViewContainers; both lists
     * are rebuilt at the start of setData.
     */
    private ArrayList<WeakReference<ImageView>> imageViews;
    private ArrayList<WeakReference<View>> imageViewContainers;
    public PreviewVoilationDialog(Context context, IssuedViolationItem violationObj, ViolationTypeItem violationTypeObj, PreviewVoilationInterface listener) {
        super(context, R.style.UserDialogTheme);
        this.mContext = context;
        this.violationData = violationObj;
        this.violationTypeData = violationTypeObj;
        this.actionListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preview_layout);

        // Stretches the dialog to fill the screen once the content is set.
        getWindow().getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;
        getWindow().getAttributes().height = ViewGroup.LayoutParams.MATCH_PARENT;

        findViewById(R.id.btnBack).setOnClickListener(this);
        findViewById(R.id.btnSubmit).setOnClickListener(this);

        // Runs after setContentView because every lookup in setData needs the inflated layout.
        setData();
    }

    private void setData() {
        imageViews = new ArrayList<>();
        imageViewContainers = new ArrayList<>();
        if ( this.violationData != null ){
            ((TextView) findViewById(R.id.tvLicensePlateNo)).setText(violationData.getPlate());
            ((TextView) findViewById(R.id.tvDate)).setText(violationData.getCreated());
            ((TextView) findViewById(R.id.tvInvoiceNo)).setText("Invoice #" + violationData.getInvoice());
            ((TextView) findViewById(R.id.tvPlateProvince)).setText(violationData.getPlateProvince());
            // Both month and year must be present to show "month, year"; if either is null a dash
            // is shown instead.
            if(violationData.getPlateExpiryYear()!= null && violationData.getPlateExpiryMonth() != null) {
                ((TextView) findViewById(R.id.tvVehiclePlateExpiryTime)).setText(violationData.getPlateExpiryMonth() +", "+ violationData.getPlateExpiryYear() );
            }else{
                ((TextView) findViewById(R.id.tvVehiclePlateExpiryTime)).setText("-" );
            }

            ((TextView) findViewById(R.id.tvVehicleMake)).setText(violationData.getMake());
            ((TextView) findViewById(R.id.tvVehicleColor)).setText(violationData.getColor());
            ((TextView) findViewById(R.id.tvLocation)).setText(violationData.getLot());
            ((TextView) findViewById(R.id.tvLocationDetails)).setText(violationData.getLocationDetails());
            ((TextView) findViewById(R.id.tvNearDetails)).setText(violationData.getNear());
            // A null violation type is logged here. The try below turns any failure reading the
            // overdue cost into showOverDue = false, and the amount, description and by-law are
            // then left out.
            if ( violationTypeData == null ){
                Utils.log("Preview Violation Dialog ",Calendar.getInstance().getTimeInMillis(),"",Utils.nowTicks(),null,"violationTypeData is null");
            }
            boolean showOverDue = false;
            try {
                if (violationTypeData.getCostOverdue() > 0) {
                    showOverDue = true;
                }
            }catch (Exception e){
                Utils.log("Preview Violation Dialog ",Calendar.getInstance().getTimeInMillis(),"",Utils.nowTicks(),null,e.getMessage());
            }
            // An overdue cost above zero shows two amounts: the base cost as the early-payment
            // line and the overdue cost as the main amount. With symbol "$", code "CAD", cost 50,
            // overdue 75 and 30 early days, the lines read "$50.00 CAD", the if_paid_within text,
            // "30 Days", and then "$75.00 CAD".
            if (showOverDue) {
                ((TextView) findViewById(R.id.tvAmountsDueExtraData)).setText(violationTypeData.getCurrencySymbol() + String.format("%.02f", violationTypeData.getCost()) + " " + violationTypeData.getCurrencyCode() + " " + mContext.getString(R.string.if_paid_within) + " " + String.format("%s", (int) violationTypeData.getEarlyPaymentDays()) + " Days");
                ((TextView) findViewById(R.id.tvAmountsDue)).setText(violationTypeData.getCurrencySymbol() + String.format("%.02f", violationTypeData.getCostOverdue()) + " " + violationTypeData.getCurrencyCode());
            }
            else {
                // Otherwise only the base cost is shown, and only when a violation type exists.
                findViewById(R.id.tvAmountsDueExtraData).setVisibility(View.GONE);
                if (violationTypeData != null)
                ((TextView) findViewById(R.id.tvAmountsDue)).setText(violationTypeData.getCurrencySymbol() + String.format("%.02f", violationTypeData.getCost()) + " " + violationTypeData.getCurrencyCode());
            }

            ((TextView) findViewById(R.id.tvReason)).setText(violationData.getType());

            // Description and by-law each appear with their title only when the type exists and
            // the text is non-empty.
            if ( violationTypeData != null && !Utils.isEmpty(violationTypeData.getDescription() )) {
                findViewById(R.id.tvReasonDescription).setVisibility(View.VISIBLE);
                findViewById(R.id.tvReasonDescriptionTitle).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.tvReasonDescription)).setText(violationTypeData.getDescription());
            }else{
                findViewById(R.id.tvReasonDescription).setVisibility(View.GONE);
                findViewById(R.id.tvReasonDescriptionTitle).setVisibility(View.GONE);
            }

            if ( violationTypeData != null && !Utils.isEmpty(violationTypeData.getCodeByLaw() )) {
                findViewById(R.id.tvByLawTitle).setVisibility(View.VISIBLE);
                findViewById(R.id.tvByLawLabel).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.tvByLawLabel)).setText(violationTypeData.getCodeByLaw());
            }else{
                findViewById(R.id.tvByLawTitle).setVisibility(View.GONE);
                findViewById(R.id.tvByLawLabel).setVisibility(View.GONE);
            }

            ((TextView) findViewById(R.id.tvPublicComment)).setText(violationData.getComment());
            ((TextView) findViewById(R.id.tvPrivateComment)).setText(violationData.getNote());

            // Photo section visibility follows only whether an image string exists; if decoding
            // returns null the section stays visible with whatever bitmap the view already holds.
            if ((violationData.getImage() != null) && (violationData.getImage().length() > 0)) {
                Bitmap bm = getInvoiceBitmapImage(violationData.getImage());
                if (bm != null) {
                    BitmapHelper.replaceBitmap(findViewById(R.id.violation_image), bm);
                }
                findViewById(R.id.invoice_photo).setVisibility(View.VISIBLE);
                findViewById(R.id.invoice_photo_none).setVisibility(View.GONE);
            }
            else {
                findViewById(R.id.invoice_photo).setVisibility(View.GONE);
                findViewById(R.id.invoice_photo_none).setVisibility(View.VISIBLE);
            }

            // Additional Photos
            String [] additionalPhotos = violationData.getAdditionalImages();
            // Each base64 string becomes one photo cell decoded to additional_photo_size, added in
            // array order.
            if ( additionalPhotos != null && additionalPhotos.length > 0 ){
                int imageSize = mContext.getResources().getDimensionPixelSize(R.dimen.additional_photo_size);
                findViewById(R.id.additional_photos).setVisibility(View.VISIBLE);
                findViewById(R.id.additional_photos_none).setVisibility(View.GONE);
                for (String additionalPhoto : additionalPhotos) {
                    Bitmap b = BitmapHelper.base64Decode(additionalPhoto, imageSize);
                    addPhoto(findViewById(R.id.additional_photos), b);
                }
            }else{
                findViewById(R.id.additional_photos).setVisibility(View.GONE);
                findViewById(R.id.additional_photos_none).setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Decodes the main invoice photo to invoice_image_size; returns null for a null or empty
     * string.
     */
    private Bitmap getInvoiceBitmapImage(String invoiceImageBase64) {
        int imageSize = mContext.getResources().getDimensionPixelSize(R.dimen.invoice_image_size);
        Bitmap b = null;
        if ((invoiceImageBase64 != null) && (invoiceImageBase64.length() > 0)) {
            b = BitmapHelper.base64Decode(invoiceImageBase64, imageSize);
        }

        return b;
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the back key does not close the dialog; the listener gets false,
        // and with no listener the key does nothing.
        if( actionListener != null ){
            actionListener.OnOptionSelected(this,false);
        }
    }


    @Override
    public void onClick(View v) {
        // Back reports false and submit reports true; closing is left to the listener.
        switch (v.getId()) {
            case R.id.btnBack:
                if( actionListener != null ){
                    actionListener.OnOptionSelected(this,false);
                }
                break;
            case R.id.btnSubmit:
                if( actionListener != null ){
                    actionListener.OnOptionSelected(this,true);
                }

        }
    }

    /**
     * main is the additional photos container holding the flexbox; the cell is inflated without
     * attaching so the flexbox's layout params apply, then added by addView.
     */
    private void addPhoto(final View main, Bitmap photo) {
        FlexboxLayout flex = main.findViewById(R.id.additional_photo_flex);
        View v = getLayoutInflater().inflate(R.layout.additional_photo, flex, false);
        ImageView photoView = v.findViewById(R.id.additional_photo_image_view);
        BitmapHelper.replaceBitmap(photoView, photo);

        flex.addView(v);
        WeakReference<ImageView> imageViewRef = new WeakReference<>(photoView);
        WeakReference<View> imageViewContainerRef = new WeakReference<>(v);

        imageViews.add(imageViewRef);
        imageViewContainers.add(imageViewContainerRef);

        // Padding is in raw pixels, 20 on each side.
        photoView.setPadding(20, 20, 20, 20);
    }
}
