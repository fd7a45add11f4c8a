/*
 * Binds a list of discovered printers to RecyclerView rows that show a name and an address. A
 * click on a row sends its current adapter position and an empty type string to the
 * ListItemClickListener. The list is held by reference, so the caller changes it and then asks for
 * a redraw.
 */
package com.sytatec.android.sierrasecureenforce.zeebra.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.sytatec.android.sierrasecureenforce.ListItemClickListener;
import com.sytatec.android.sierrasecureenforce.R;
import com.zebra.sdk.printer.discovery.DiscoveredPrinter;
import com.zebra.sdk.printer.discovery.DiscoveredPrinterBluetooth;

import java.util.List;

public class ZeebraPrinterAdapter extends RecyclerView.Adapter<ZeebraPrinterAdapter.PrinterViewHolder> {

    ListItemClickListener clickListener;
    Context context;
    List<DiscoveredPrinter> listPrinters;
    LayoutInflater inflater;

    public ZeebraPrinterAdapter(Context context, List<DiscoveredPrinter> listPrinters, ListItemClickListener clickListener) {
        this.listPrinters = listPrinters;
        this.context = context;
        this.clickListener = clickListener;
        inflater = LayoutInflater.from(context);
    }
    @NonNull
    @Override
    public PrinterViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = inflater.inflate(R.layout.item_zebra_printer, parent, false);
        return new PrinterViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull PrinterViewHolder holder, int position) {
        DiscoveredPrinter printer = listPrinters.get(position);
        if (printer instanceof DiscoveredPrinterBluetooth) {
            // Only Bluetooth printers carry a friendly name. Any other printer is labelled with
            // its 1-based row number, so position 0 shows "Printer: 1".
            holder.mTvFriendlyName.setText("Printer: " + ((DiscoveredPrinterBluetooth) printer).friendlyName);
        } else {
            holder.mTvFriendlyName.setText("Printer: " + (position + 1));
        }

        // The address field is shown under the "Mac:" label for every printer type.
        holder.mTvMacAddress.setText("Mac: " + printer.address);
    }

    @Override
    public int getItemCount() {
        return listPrinters.size();
    }

    class PrinterViewHolder extends RecyclerView.ViewHolder {

        private ImageView mImageView2;
        private TextView mTvFriendlyName;
        private TextView mTvMacAddress;

        /**
         * Runs once per holder, so the click listener is attached once and reused when the holder
         * is recycled.
         */
        public PrinterViewHolder(final View itemView) {
            super(itemView);
            initView(itemView);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read at click time, so a recycled holder reports its current
                    // row. It can be RecyclerView.NO_POSITION, which SelectZeebraPrinterDialog
                    // filters out.
                    clickListener.onClick(getAdapterPosition(), "");
                }
            });
        }

        /**
         * Looks the views up once per holder so that onBindViewHolder does not search the layout
         * on every bind.
         */
        private void initView(View itemView) {
            mImageView2 = itemView.findViewById(R.id.imageView2);
            mTvFriendlyName = itemView.findViewById(R.id.tvFriendlyName);
            mTvMacAddress = itemView.findViewById(R.id.tvMacAddress);
        }
    }
}
