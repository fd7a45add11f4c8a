/*
 * Finds Zebra printers over Bluetooth and sends a ZPL label to one of them, reporting progress and
 * results through a UIHelper and a caller-supplied delegate. initialize starts discovery on a
 * background thread. The SDK then calls foundPrinter for each printer, which lists it on the UI
 * thread unless its address is already listed, and ends with discoveryFinished or discoveryError.
 * print hands the address and ZPL text to a new thread with its own Looper, where sendFile opens
 * the connection, stores the ZPL on the printer, prints it and closes the connection. Outcomes
 * reach the user only through the delegate and helper callbacks.
 */
package com.sytatec.android.sierrasecureenforce.utils;

import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.sytatec.android.sierrasecureenforce.activity.BaseActivity;
import com.sytatec.android.sierrasecureenforce.types.DialogChoice;
import com.sytatec.android.sierrasecureenforce.zeebra.dialog.SelectZeebraPrinterDialog;
import com.sytatec.android.sierrasecureenforce.zeebra.util.UIHelper;
import com.zebra.sdk.comm.BluetoothConnection;
import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.printer.ZebraPrinter;
import com.zebra.sdk.printer.ZebraPrinterFactory;
import com.zebra.sdk.printer.ZebraPrinterLinkOs;
import com.zebra.sdk.printer.discovery.BluetoothDiscoverer;
import com.zebra.sdk.printer.discovery.DiscoveredPrinter;
import com.zebra.sdk.printer.discovery.DiscoveryHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PrintTaskZebra extends AppCompatActivity implements DiscoveryHandler {
    private static final String TAG = "Zebra Printer";
    public boolean isTest = false;
    private ZebraPrintServiceDelegate delegate;
    private DiscoveryHandler discoveryHandler;
    /**
     * Printers seen so far, kept to one entry per address compared without case; foundPrinter
     * changes it only on the UI thread.
     */
    List<DiscoveredPrinter> listPrinters = new ArrayList<>();
    /**
     * Not assigned in this class; while it is null, found printers are only listed and no picker
     * dialog is shown or refreshed.
     */
    SelectZeebraPrinterDialog zeebraPrinterDialog;
    private ArrayList<DialogChoice> mDialogChoices;

    /**
     * getActivity supplies the context for discovery, toasts and UI-thread work; the no-printer
     * and completion callbacks are called from sendFile, so when reached through print they run on
     * the printing thread.
     */
    public interface ZebraPrintServiceDelegate {
        void print();
        void showNoZebraPrinterFound();
        void showPrintCompleteDialog();
        BaseActivity getActivity();
        void printComplete();
    }
    private UIHelper helper;

    public PrintTaskZebra(UIHelper helper,ZebraPrintServiceDelegate delegate) {
        this.delegate = delegate;
        this.helper = helper;
        // Discovery callbacks from the SDK land on this same instance.
        this.discoveryHandler = this;
    }

    /**
     * Passes false, so discovery starts without showing the picker dialog, and results arrive
     * later through foundPrinter.
     */
    public void initialize(){
        getNearbyBluetoothDevices(false);
    }

    public void print(String macAddress,String ZPL){
        zebraPrint(macAddress,ZPL);
    }

    /**
     * The worker prepares its own Looper before sendFile runs; Looper.loop then keeps the thread
     * processing messages, so the quit call after it is reached only once the loop has been
     * stopped.
     */
    private void zebraPrint(final String macAddress,final String ZPL) {
        Thread t = new Thread(() -> {
            Looper.prepare();
            sendFile(macAddress, ZPL);
            Looper.loop();
            Looper.myLooper().quit();
        });
        t.start();
    }

    /**
     * Blocks on Bluetooth I/O, which is why print runs it on a worker thread. Not connected or
     * ConnectionException leads to showNoZebraPrinterFound, any other exception to an error dialog
     * with its message, and success to printComplete followed by showPrintCompleteDialog.
     */
    public void sendFile(final String macAddress, final String file) {
        Connection connection = new BluetoothConnection(macAddress);
        ZebraPrinter printer;
        // Completion is only reported when no exception was handled below
        boolean failed = false;

        try{
            helper.showLoadingDialog("Connecting to printer ...");

            connection.open();
            boolean isConnected = connection.isConnected();
            if(isConnected){
                printer = ZebraPrinterFactory.getInstance(connection);


                // The connecting dialog is closed before the sending dialog opens, so only one
                // loading dialog is up at a time.
                if (helper.isDialogActive()) {
                    helper.dismissLoadingDialog();
                }
                helper.showLoadingDialog("Sending file to printer ...");
                ZebraPrinterLinkOs linkOsPrinter = ZebraPrinterFactory.createLinkOsPrinter(printer);
                // The ZPL text, encoded with the platform default charset, is stored as a file on
                // the printer and then printed by the same name; the empty map means no fields are
                // replaced.
                linkOsPrinter.storeFileOnPrinter(file.getBytes(),"E:SPTICKET.ZPL");
                HashMap<Integer, String> dataToReplace = new HashMap<Integer, String>();
                if (linkOsPrinter != null) {
                    linkOsPrinter.printStoredFormatWithVarGraphics("E:SPTICKET.ZPL",dataToReplace);
                }
            }else {
                failed = true;
                if (helper.isDialogActive()) {
                    helper.dismissLoadingDialog();
                }
                delegate.showNoZebraPrinterFound();
                return;
            }

        }  catch (ConnectionException e) {
            failed = true;
            if (helper.isDialogActive()) {
                helper.dismissLoadingDialog();
            }
            delegate.showNoZebraPrinterFound();
            return;
        }
        catch (Exception e) {
            failed = true;
            if (helper.isDialogActive()) {
                helper.dismissLoadingDialog();
            }
            helper.showErrorDialogOnGuiThread(e.getMessage());
            return;
        }
        finally{
            // finally also runs after the returns, so the connection is closed on every path. The
            // flag keeps completion from being reported after "no printer found" or an error.
            try {
                // A failure to close is ignored, so it cannot stop the completion callbacks below.
                connection.close();
            } catch (ConnectionException e) {
            }
            if (!failed) {
                helper.dismissLoadingDialog();
                delegate.printComplete();
                delegate.showPrintCompleteDialog();
            }
        }
    }

    /**
     * showListDialog only decides whether the picker dialog is shown once discovery has started;
     * the search itself runs on its own thread either way.
     */
    private void getNearbyBluetoothDevices(boolean showListDialog) {
        Thread findPrinterThread = new Thread(new Runnable() {
            public void run() {
                Looper.prepare();

                try {
                    // findPrinters reports each printer, and the end of the search, through this
                    // instance's handler methods.
                    BluetoothDiscoverer.findPrinters(delegate.getActivity(), PrintTaskZebra.this.discoveryHandler);
                } catch (ConnectionException e) {
                    UIHelper helper = new UIHelper(delegate.getActivity());
                    helper.showErrorDialogOnGuiThread(e.getMessage());
                } finally {
                    // Looper.loop is not called on this thread, so quit only releases the Looper
                    // prepared above.
                    Looper.myLooper().quit();
                }

            }
        });
        findPrinterThread.start();

        // Stops here when the list is not wanted or no dialog has been assigned; otherwise the
        // dialog is shown on the UI thread while discovery continues.
        if(!showListDialog || zeebraPrinterDialog == null){
            return;
        }

        delegate.getActivity().runOnUiThread(() -> {
            zeebraPrinterDialog.show();
        });

    }

    @Override
    public void foundPrinter(DiscoveredPrinter printer) {
        // The list and the dialog adapter are changed only on the UI thread, the same thread that
        // shows the dialog.
        delegate.getActivity().runOnUiThread(() -> {
            Log.d(TAG, "foundPrinter: " + printer);

            if(!isPrinterAlreadyAdded(printer)){
                listPrinters.add(printer);
                Log.d(TAG, "printer added to list: " + listPrinters);
                if (zeebraPrinterDialog != null) {
                    zeebraPrinterDialog.updateListAdapter();
                }
            }else {
                Log.d(TAG, "printer NOT added to list : " + listPrinters);
            }

        });
    }

    /**
     * Matches addresses without regard to case, so the same address reported in upper and lower
     * case counts as one printer; an empty list gives false.
     */
    boolean isPrinterAlreadyAdded(DiscoveredPrinter printer){
        for (DiscoveredPrinter  listedPrinter: listPrinters) {
            if(listedPrinter.address.equalsIgnoreCase(printer.address)){
                return true;
            }
        }
        return false;
    }

    @Override
    public void discoveryFinished() {
        // The count covers every printer in listPrinters, including any found by an earlier
        // search, since nothing here clears the list.
        Toast.makeText(delegate.getActivity(), " Discovered " + listPrinters.size() + " printers", Toast.LENGTH_SHORT).show();
        delegate.getActivity().setProgressBarIndeterminateVisibility(false);
    }

    @Override
    public void discoveryError(String message) {
        Log.d(TAG, "discoveryError: " + message);
        // Builds a new UIHelper from the delegate's activity instead of using the helper passed to
        // the constructor.
        UIHelper helper = new UIHelper(delegate.getActivity());
        helper.showErrorDialogOnGuiThread(message);
    }
}
