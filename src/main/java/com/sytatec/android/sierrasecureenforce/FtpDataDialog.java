package com.sytatec.android.sierrasecureenforce;

import android.app.Dialog;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.sytatec.android.sierrasecureenforce.activity.ShowFtpDataActivity;
import com.sytatec.android.sierrasecureenforce.data.SQLDataManager;
import com.sytatec.android.sierrasecureenforce.types.FtpDataItem;
import com.sytatec.android.sierrasecureenforce.types.PowerEnforcementItem;
import com.sytatec.android.sierrasecureenforce.utils.Utils;

import java.util.ArrayList;

/**
 * Shows one LPR read with its image and an editable plate. A corrected plate is reported and
 * written into the item and its image names before the chosen action runs on it.
 */
public class FtpDataDialog extends Dialog implements View.OnClickListener {
    private final ShowFtpDataActivity activity;
    private final FtpDataItem item;
    private final EditText plateText;

    public FtpDataDialog(ShowFtpDataActivity activity, FtpDataItem item) {
        super(activity);
        this.activity = activity;
        this.item = item;
        setTitle(R.string.lpr_confirm_plate);
        setContentView(R.layout.ftp_data_dialog);

        ((ImageView) findViewById(R.id.ftp_dialog_image)).setImageBitmap(BitmapFactory.decodeFile(item.getImagePath()));
        plateText = findViewById(R.id.ftp_dialog_plate);
        plateText.setText(item.getPlateNumber());

        findViewById(R.id.ftp_dialog_confirm).setOnClickListener(this);
        findViewById(R.id.ftp_dialog_issue_violation).setOnClickListener(this);
        findViewById(R.id.ftp_dialog_details).setOnClickListener(this);
        findViewById(R.id.ftp_dialog_search).setOnClickListener(this);
        findViewById(R.id.ftp_dialog_delete).setOnClickListener(this);
    }

    /**
     * Details and Issue violation leave the dialog open behind the next screen; the activity
     * closes it when that screen reports a finished violation.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ftp_dialog_delete) {
            dismiss();
            activity.confirmDelete(item);
            return;
        }

        String oldPlate = item.getPlateNumber();
        String newPlate = Utils.getPlateSafeString(plateText.getText().toString());
        if (newPlate.length() > 0 && !newPlate.equals(oldPlate)) {
            // A corrected plate counts as a full-confidence read, as sendCorrectedPlateActivity sends it.
            activity.sendCorrectedPlateActivity(item, oldPlate, newPlate);
            item.setImagePath(activity.updatePlateNumberAndConfidenceLevelForImage(item.getImagePath(), newPlate, "100"));
            item.setPlateNumber(newPlate);
            item.setConfidenceLevel("100");
            // The permit shown and checked is the corrected plate's, as the list takes it from the cache.
            ArrayList<PowerEnforcementItem> cached = SQLDataManager.getInstance().getCachedPowerEnforcementItemsByPlateNumberOnly(newPlate);
            item.setHangtag(cached.isEmpty() ? "" : cached.get(0).getHangtag());
            item.setExpiryDate(cached.isEmpty() ? "" : cached.get(0).getExpiryDate());
        }

        switch (v.getId()) {
            case R.id.ftp_dialog_confirm:
                dismiss();
                activity.checkConditions(item);
                break;
            case R.id.ftp_dialog_issue_violation:
                activity.issueViolationClicked(item.getPlateNumber());
                break;
            case R.id.ftp_dialog_details:
                activity.showLicensePlateDetailActivity(item);
                break;
            case R.id.ftp_dialog_search:
                dismiss();
                activity.editBtnClicked(item.getPlateNumber());
                break;
        }
    }
}
