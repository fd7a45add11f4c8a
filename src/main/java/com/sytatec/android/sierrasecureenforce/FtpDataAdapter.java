package com.sytatec.android.sierrasecureenforce;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sytatec.android.sierrasecureenforce.types.FtpDataItem;
import com.sytatec.android.sierrasecureenforce.types.LotItem;

import java.util.ArrayList;

/**
 * Rows of the LPR reads received over FTP. The edit and delete buttons call actionListener with
 * "edit" or "delete"; tapping the row calls rowClickListener.
 */
public class FtpDataAdapter extends ArrayAdapter<FtpDataItem> {
    private final LayoutInflater mInflater;
    private final ListItemClickListener actionListener;
    private final ListItemClickListener rowClickListener;
    private final LotItem lot;

    public FtpDataAdapter(Context context, ArrayList<FtpDataItem> items, ListItemClickListener actionListener,
                          ListItemClickListener rowClickListener, LotItem lot) {
        super(context, 0, items);
        mInflater = LayoutInflater.from(context);
        this.actionListener = actionListener;
        this.rowClickListener = rowClickListener;
        this.lot = lot;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = mInflater.inflate(R.layout.ftp_data_row, parent, false);
        }
        FtpDataItem item = getItem(position);

        ((ImageView) view.findViewById(R.id.ftp_row_image)).setImageBitmap(BitmapFactory.decodeFile(item.getImagePath()));
        ((TextView) view.findViewById(R.id.ftp_row_plate)).setText(item.getPlateNumber());
        ((TextView) view.findViewById(R.id.ftp_row_read)).setText(
                getContext().getString(R.string.ftp_read_format, item.getConfidenceLevel(), item.getCreated()));

        // Hang tag and expiry come from the cached permits and are empty when the plate has none.
        ArrayList<String> permit = new ArrayList<>();
        if (!TextUtils.isEmpty(item.getHangtag()))
            permit.add(getContext().getString(R.string.ftp_hang_tag_format, item.getHangtag()));
        if (!TextUtils.isEmpty(item.getExpiryDate()))
            permit.add(getContext().getString(R.string.ftp_expires_format, formatExpiry(item.getExpiryDate())));
        TextView permitCtrl = view.findViewById(R.id.ftp_row_permit);
        permitCtrl.setText(TextUtils.join("\n", permit));
        permitCtrl.setVisibility(permit.isEmpty() ? View.GONE : View.VISIBLE);

        view.findViewById(R.id.ftp_row_edit).setOnClickListener(v -> actionListener.onClick(position, "edit"));
        view.findViewById(R.id.ftp_row_delete).setOnClickListener(v -> actionListener.onClick(position, "delete"));
        view.setOnClickListener(v -> rowClickListener.onClick(position, "select"));
        return view;
    }

    /**
     * Shows the expiry in the lot's time zone, as the enforcement list does; text that can't be
     * read that way is shown as it is.
     */
    private String formatExpiry(String expiry) {
        try {
            long time = SecureParkApplication.getDateTimeParser().parse(expiry).getTime();
            return SecureParkApplication.getDateStringFromLong(time, lot.getTimeZone());
        } catch (Exception e) {
            return expiry;
        }
    }
}
