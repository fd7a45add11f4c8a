/*
 * A dialog that lists discovered printers and lets the user pick one or ask for a new search. The
 * printer list is shared by reference with the caller. After Callback.onRefresh, the caller fills
 * the list and then calls updateListAdapter to redraw the rows and hide the spinner. A row tap
 * hands the printer's address and this dialog to Callback.onPrinterSelected. The views and adapter
 * exist only after onCreate, which Dialog runs on the first show, so showSearching must not be
 * called before that.
 */
package com.sytatec.android.sierrasecureenforce.zeebra.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sytatec.android.sierrasecureenforce.ListItemClickListener;
import com.sytatec.android.sierrasecureenforce.R;
import com.sytatec.android.sierrasecureenforce.zeebra.adapter.ZeebraPrinterAdapter;
import com.zebra.sdk.printer.discovery.DiscoveredPrinter;

import java.util.List;

public class SelectZeebraPrinterDialog extends Dialog {

    private static final String TAG = "PrinterTest1";
    Context context;
    RecyclerView recyclerView;
    ZeebraPrinterAdapter adapter;
    ProgressBar progressBar;
    ImageButton btnRefresh;
    List<DiscoveredPrinter> listPrinters;
    Callback callback;

    public SelectZeebraPrinterDialog(@NonNull Context context, List<DiscoveredPrinter> printers, Callback callback) {
        super(context);
        this.context = context;
        listPrinters = printers;
        this.callback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_select_zeebra_printer);
        recyclerView = findViewById(R.id.recyclerView);
        btnRefresh = findViewById(R.id.btnRefreshPrinter);
        progressBar = findViewById(R.id.progress_bar_printer_loading);
        // Changes the window attributes in place so the dialog spans the full screen width.
        getWindow().getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;
        // A transparent window background lets the layout's own background and shape show through.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        adapter = new ZeebraPrinterAdapter(context, listPrinters, new ListItemClickListener() {
            @Override
            public void onClick(int pos, String type) {
                // Only the address goes back to the caller. The dialog is passed along so the
                // caller decides when to close it. A row no longer in the list is ignored.
                if (pos == RecyclerView.NO_POSITION) return;
                String printer = listPrinters.get(pos).address;
                callback.onPrinterSelected(printer,SelectZeebraPrinterDialog.this);
            }
        });

        btnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The spinner appears before the caller starts searching. Only updateListAdapter
                // hides it again, once the list is non-empty.
                showSearching(true);
                callback.onRefresh();
            }
        });
        Log.d(TAG, "OnCreate Called! : " + listPrinters);
        // The list is shared with the caller, so rows added later appear after updateListAdapter
        // notifies the adapter.
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
    }

    public void updateListAdapter() {
        Log.d(TAG, "Update List Called! : " + listPrinters);
        // The adapter is null until onCreate has run, so an update that arrives before the first
        // show only logs.
        if (adapter != null)
            adapter.notifyDataSetChanged();
        // With an empty list the spinner stays visible. The isShowing check also keeps
        // showSearching from touching a progressBar that onCreate has not yet assigned.
        if (listPrinters.size() > 0 && isShowing()) {
            showSearching(false);
        }
    }

    public void showSearching(boolean show) {
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Implemented by the caller. onRefresh starts a new printer search, and onPrinterSelected
     * receives the chosen address along with the dialog so the caller can close it.
     */
    public interface Callback {
        void onRefresh();
        void onPrinterSelected(String printerAddress,SelectZeebraPrinterDialog dialog);
    }
}
