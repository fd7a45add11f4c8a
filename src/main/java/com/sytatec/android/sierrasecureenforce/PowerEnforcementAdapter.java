/*
 * Feeds a list of enforcement items into row views, colouring each card by how close its expiry is
 * to the current time and hiding empty optional fields. setData copies the source list into a
 * separate filtered list, and getCount, getItem and getView read only that filtered list. The
 * inner filter searches the source list by plate or hangtag and, when results are published, swaps
 * in a new filtered list and refreshes the view. The lot supplies the time zone used to print
 * expiry dates.
 */
package com.sytatec.android.sierrasecureenforce;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sytatec.android.sierrasecureenforce.types.LotItem;
import com.sytatec.android.sierrasecureenforce.types.PowerEnforcementItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class PowerEnforcementAdapter extends ArrayAdapter<PowerEnforcementItem> implements Filterable{
    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Source list as passed to setData, kept by reference; filtering reads it but does not change
     * it.
     */
    private ArrayList<PowerEnforcementItem> mOriginalList;
    /**
     * List actually shown; it is replaced whole by setData or by the filter's published results.
     */
    private ArrayList<PowerEnforcementItem> mFilteredList;
    private PowerEnforcementItemFilter mFilter = new PowerEnforcementItemFilter();
    /**
     * Only its time zone is read, to format expiry dates.
     */
    private LotItem lot;

    public PowerEnforcementAdapter(Context context, ArrayList<PowerEnforcementItem> list, LotItem lot) {
        // The list also goes to ArrayAdapter, but getCount and getItem are overridden so rows come
        // from mFilteredList.
        super(context, 0, list);
        mInflater = LayoutInflater.from(context);
        mContext = context;
        this.lot = lot;
        setData(list);
    }

    /**
     * Resets any active filter: the shown list becomes a full copy of the new source, so later
     * filtering never alters the caller's list.
     */
    public void setData(ArrayList<PowerEnforcementItem> list) {
        mOriginalList = list;
        // A null list is treated as empty so getCount returns 0 instead of failing.
        if (list == null) {
            mOriginalList = new ArrayList<PowerEnforcementItem>();
        }

        mFilteredList = new ArrayList<PowerEnforcementItem>();
        for (PowerEnforcementItem item : mOriginalList) {
            mFilteredList.add(item);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mFilteredList.size();
    }

    @Override
    public PowerEnforcementItem getItem(int position) {
        return mFilteredList.get(position);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Rows are recycled, so each visibility below is set in both branches; a field left GONE
        // for one item would otherwise stay hidden for the next item drawn in that row.
        View view = convertView;
        if (view == null) {
            view = mInflater.inflate(R.layout.item_power_enforcement, parent, false);
        }

        PowerEnforcementItem item = mFilteredList.get(position);

        TextView plateNumberCtrl = view.findViewById(R.id.plate_value);
        TextView expirationDateCtrl = view.findViewById(R.id.expires_value);
        TextView sourceUserCtrl = view.findViewById(R.id.source_value);
        TextView hangtagNumberCtrl = view.findViewById(R.id.hang_tag_value);
        TextView stallNumberCtrl = view.findViewById(R.id.stall_value);
        TextView referenceNumberCtrl = view.findViewById(R.id.reference_value);

        LinearLayout layoutCtrl = view.findViewById(R.id.layoutCard);

        plateNumberCtrl.setText(item.getPlateNumber());
        hangtagNumberCtrl.setText(item.getHangtag());

        // Each optional field is hidden together with its label when its text is empty, so the
        // card shows no blank labels.
        if(hangtagNumberCtrl.getText() == null || hangtagNumberCtrl.getText().length() == 0){
            view.findViewById(R.id.hang_tag_value).setVisibility(View.GONE);
            view.findViewById(R.id.hang_tag_label).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.hang_tag_value).setVisibility(View.VISIBLE);
            view.findViewById(R.id.hang_tag_label).setVisibility(View.VISIBLE);
        }

        stallNumberCtrl.setText(item.getStallNumber());
        if(stallNumberCtrl.getText() == null || stallNumberCtrl.getText().length() == 0){
            view.findViewById(R.id.stall_value).setVisibility(View.GONE);
            view.findViewById(R.id.stall_label).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.stall_value).setVisibility(View.VISIBLE);
            view.findViewById(R.id.stall_label).setVisibility(View.VISIBLE);
        }

        referenceNumberCtrl.setText(item.getReference());
        if(referenceNumberCtrl.getText() == null || referenceNumberCtrl.getText().length() == 0){
            view.findViewById(R.id.reference_value).setVisibility(View.GONE);
            view.findViewById(R.id.reference_label).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.reference_value).setVisibility(View.VISIBLE);
            view.findViewById(R.id.reference_label).setVisibility(View.VISIBLE);
        }

        sourceUserCtrl.setText(item.getSource());
        if(sourceUserCtrl.getText() == null || sourceUserCtrl.getText().length() == 0){
            view.findViewById(R.id.source_value).setVisibility(View.GONE);
            view.findViewById(R.id.source_label).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.source_value).setVisibility(View.VISIBLE);
            view.findViewById(R.id.source_label).setVisibility(View.VISIBLE);
        }

        // Presence is decided by the expiry date string, but the text shown is rebuilt from the
        // epoch value in the lot's time zone.
        expirationDateCtrl.setText(item.getExpiryDate());
        Boolean hasExpiryDate = false;
        if(expirationDateCtrl.getText() != null && expirationDateCtrl.getText().length() != 0){
            Calendar now = SecureParkApplication.getSecureNowCalendar();
            // A second calendar whose instant is then replaced by the item's expiry epoch, so now
            // and exp compare as instants.
            Calendar exp = SecureParkApplication.getSecureNowCalendar();
            exp.setTimeInMillis(item.getExpiryDateEpoch());
            expirationDateCtrl.setText(SecureParkApplication.getDateStringFromLong(item.getExpiryDateEpoch(), lot.getTimeZone()));
            hasExpiryDate = true;
            if(hasExpiryDate){
                if(exp.before(now)) {
                    // Elapsed time is truncated: 45 minutes past gives "Expired 45 minutes ago";
                    // 90 minutes exceeds 60, so it is recomputed in hours and reads "Expired 1
                    // hours ago".
                    int diff = (int) TimeUnit.MILLISECONDS.toMinutes((now.getTimeInMillis() - exp.getTimeInMillis()));
                    if (diff > 60) {
                            diff = (int) TimeUnit.MILLISECONDS.toHours((now.getTimeInMillis() - exp.getTimeInMillis()));
                            expirationDateCtrl.setText(String.format("Expired %s hours ago", diff));
                        }
                        else {
                            expirationDateCtrl.setText(String.format("Expired %s minutes ago", diff));
                        }
                        layoutCtrl.setBackground(mContext.getResources().getDrawable(R.drawable.plate_bg_red));
                    }
                    // This chain sets only the background, apart from the yellow case; for an
                    // expired item red is set again and the expired text from above stays.
                    if (now.getTimeInMillis() > exp.getTimeInMillis()) {
                        layoutCtrl.setBackground(mContext.getResources().getDrawable(R.drawable.plate_bg_red));
                    }
                    else if (now.getTimeInMillis() + 900000 >= exp.getTimeInMillis()) {
                        int diff = (int) TimeUnit.MILLISECONDS.toMinutes((exp.getTimeInMillis() - now.getTimeInMillis()));
                        expirationDateCtrl.setText(String.format("Expiring in %s minutes", diff));
                        layoutCtrl.setBackground(mContext.getResources().getDrawable(R.drawable.plate_bg_yellow));
                    }
                    else if (now.getTimeInMillis() < exp.getTimeInMillis() && !item.getHangtag().equalsIgnoreCase("")) {
                        layoutCtrl.setBackground(mContext.getResources().getDrawable(R.drawable.plate_bg_blue));
                    }
                    else if (now.getTimeInMillis() < exp.getTimeInMillis()) {
                        layoutCtrl.setBackground(mContext.getResources().getDrawable(R.drawable.plate_bg_green));
                    }
                    else {
                        layoutCtrl.setBackground(mContext.getResources().getDrawable(R.drawable.plate_bg_gray));
                    }
                }else{
                    layoutCtrl.setBackground(mContext.getResources().getDrawable(R.drawable.plate_bg_gray));
                }

        }else{
            // No expiry string: shown as Unspecified on a gray card.
            expirationDateCtrl.setText("Unspecified");
            layoutCtrl.setBackground(mContext.getResources().getDrawable(R.drawable.plate_bg_gray));

        }

        return view;
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }


    /**
     * Filter runs performFiltering on a worker thread and publishResults on the UI thread, so the
     * shown list is only swapped on the UI thread.
     */
    private class PowerEnforcementItemFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            ArrayList<PowerEnforcementItem> filterList = new ArrayList<PowerEnforcementItem>();
            // Matching is a case-insensitive substring test: query "ab" keeps plate "XAB12" or
            // hangtag "tab-9"; continue stops an item matching both from being added twice.
            if (charSequence != null && !TextUtils.isEmpty(charSequence)) {
                String query = charSequence.toString().toLowerCase();

                for (PowerEnforcementItem item : mOriginalList) {
                    String plate = item.getPlateNumber();
                    String hangtag = item.getHangtag();

                    if (plate != null && plate.toLowerCase().contains(query)) {
                        filterList.add(item);
                        continue;
                    }

                    if (hangtag != null && hangtag.toLowerCase().contains(query)) {
                        filterList.add(item);
                        continue;
                    }
                }
            }
            else {
                // A null or empty query restores a full copy of the source list.
                for (PowerEnforcementItem item : mOriginalList) {
                    filterList.add(item);
                }
            }

            final FilterResults results = new FilterResults();
            results.values = filterList;
            results.count = filterList.size();
            return results;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            // The result list replaces mFilteredList outright; notifyDataSetChanged makes the list
            // view re-read getCount and getView.
            mFilteredList = (ArrayList<PowerEnforcementItem>) filterResults.values;
            notifyDataSetChanged();
        }
    }
}
