/*
 * Shows the about screen and runs a test print of a sample model, either on a Zebra printer over
 * Bluetooth or through PrintTask for the other printer type. When the current printer type is
 * Zebra, setup builds a PrintTaskZebra and a printer-selection dialog backed by listPrinters, then
 * starts Bluetooth discovery on a worker thread. Discovery callbacks add printers with new
 * addresses to that shared list and refresh the dialog. tryPrint prints to the saved MAC address
 * when there is one and otherwise opens the dialog. Zebra completion leads to a confirmation
 * dialog whose choices are recorded in mDialogChoices.
 */
package com.sytatec.android.sierrasecureenforce.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.sytatec.android.sierrasecureenforce.AppConstants;
import com.sytatec.android.sierrasecureenforce.R;
import com.sytatec.android.sierrasecureenforce.SecureParkApplication;
import com.sytatec.android.sierrasecureenforce.data.SQLDataManager;
import com.sytatec.android.sierrasecureenforce.types.DialogChoice;
import com.sytatec.android.sierrasecureenforce.types.InvoiceConfigurationItem;
import com.sytatec.android.sierrasecureenforce.types.TicketBookTicket;
import com.sytatec.android.sierrasecureenforce.utils.BaseActivitySettings;
import com.sytatec.android.sierrasecureenforce.utils.PrintModel;
import com.sytatec.android.sierrasecureenforce.utils.PrintTask;
import com.sytatec.android.sierrasecureenforce.utils.PrintTaskZebra;
import com.sytatec.android.sierrasecureenforce.utils.PrinterControl.BixolonPrinter;
import com.sytatec.android.sierrasecureenforce.utils.TicketBookSync;
import com.sytatec.android.sierrasecureenforce.utils.Utils;
import com.sytatec.android.sierrasecureenforce.utils.ZPLGenerator;
import com.sytatec.android.sierrasecureenforce.zeebra.dialog.SelectZeebraPrinterDialog;
import com.sytatec.android.sierrasecureenforce.zeebra.util.SettingsHelper;
import com.sytatec.android.sierrasecureenforce.zeebra.util.UIHelper;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.printer.discovery.BluetoothDiscoverer;
import com.zebra.sdk.printer.discovery.DiscoveredPrinter;
import com.zebra.sdk.printer.discovery.DiscoveryHandler;

import java.util.ArrayList;
import java.util.List;

public class AboutActivity extends BaseActivity implements View.OnClickListener,
        DiscoveryHandler {

    /**
     * Choices made on the print confirmation dialog, each stamped with the secure clock time;
     * created in onCreate and only appended to afterwards.
     */
    private ArrayList<DialogChoice> mDialogChoices;
    /**
     * Zebra print task; stays null unless the printer type was Zebra when initializeZebraVariables
     * last ran.
     */
    PrintTaskZebra PrintTaskZebra;
    /**
     * Printers found by Bluetooth discovery, handed as the same list instance to the selection
     * dialog; entries are unique by address, compared ignoring case.
     */
    List<DiscoveredPrinter> listPrinters;
    private UIHelper helper = new UIHelper(this);
    /**
     * Selection dialog over listPrinters; picking a printer saves its MAC address and prints to
     * it.
     */
    SelectZeebraPrinterDialog zeebraPrinterDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set activity settings
        BaseActivitySettings settings = new BaseActivitySettings();
        settings.Title = getString(R.string.about);
        settings.ShowSettingsButton = false;
        settings.ShowMenuOptions = false;

        setLayout(R.layout.about, settings);

        // Called before mDialogChoices is created; for Zebra it also starts a discovery pass in
        // the background.
        initializeZebraVariables();

        mDialogChoices = new ArrayList<>();

        ((TextView) findViewById(R.id.about_versionNumber)).setText("v9.1.42");
        ((Button) findViewById(R.id.about_test_print)).setVisibility(View.GONE);

        SecureParkApplication.getLoginItem();

        //Update Ticket Number Visual
        ((Button) findViewById(R.id.about_mark_tickets)).setVisibility(View.GONE);
        ((TextView)findViewById(R.id.about_next_ticket_number)).setVisibility(View.GONE);

    }

    /**
     * Rebuilds the next-ticket text with one line per invoice configuration, showing its prefix
     * and the next available ticket book prefix and number. With no available ticket, the ticket
     * prefix is empty and the number is 0, e.g. a configuration with prefix A gives "Invoice
     * Config Prefix: A Ticket Prefix: . Next Ticket Number: 0".
     */
    private void updateTicketNumber(){

        StringBuilder tickets = new StringBuilder();

        for(InvoiceConfigurationItem invoiceConfigurationItem:SQLDataManager.getInstance().loadInvoiceConfigurations()){

            TicketBookTicket ticket = TicketBookSync.getNextAvailableTicket(invoiceConfigurationItem.getId());

            String ticketPrefix = ticket==null?"":ticket.getPrefix();
            int ticketNumber = ticket==null?0:ticket.getTicketNummber();

            tickets.append(String.format("Invoice Config Prefix: %s Ticket Prefix: %s. Next Ticket Number: %d \n",
                    invoiceConfigurationItem.getPrefix(),
                    ticketPrefix,
                    ticketNumber));

        }

        TextView nextTicketNumber = findViewById(R.id.about_next_ticket_number);

        // Empty only when there are no invoice configurations at all, since every configuration
        // appends a line even without a ticket.
        if (tickets.length() > 0) {
            nextTicketNumber.setText(tickets.toString());
        } else {
            nextTicketNumber.setText(String.format("No Tickets Available"));
        }

    }

    /**
     * Starts a test print of PrintModel.testModel. For Zebra it needs either discovered printers
     * or a saved MAC address: with a saved address it prints straight to it, otherwise it shows
     * the selection dialog. Any other printer type goes through a new PrintTask whose delegate
     * hides the progress dialog on completion.
     */
    private void tryPrint() {

        if (SettingsHelper.getCurrentPrinterType(this).equalsIgnoreCase(getString(R.string.printer_type_zebra))) {

            // The Zebra objects are only built if the type was Zebra at an earlier initialization,
            // so build them now if the type has since been switched to Zebra.
            if (PrintTaskZebra == null) {
                initializeZebraVariables();
            }


            // With no printer found and none saved there is nowhere to print, so offer a retry or
            // a cancel instead.
            if (listPrinters.size() == 0 && SettingsHelper.getZebraMacAddress(this) == null) {

                showNoZebraPrinterFoundDialog();

                return;
            }

            runOnUiThread(() -> {
                if (SettingsHelper.getZebraMacAddress(this) == null) {
                    zeebraPrinterDialog.show();
                } else {
                    zebraPrint(SettingsHelper.getZebraMacAddress(this));
                }
            });

        } else {

            PrintTask = new PrintTask(new PrintTask.PrintServiceDelegate() {
                @Override
                public void printComplete() {
                    hideProgressDialog();
                }

                @Override
                public BixolonPrinter getParentPrinterInstance() {
                    return getPrinterInstance();
                }

                @Override
                public BaseActivity getActivity() {
                    return AboutActivity.this;
                }
            });
            PrintTask.startPrint(PrintModel.testModel(this));

        }


    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.about_test_print) {
            tryPrint();
        }

        // For each invoice configuration, shows a toast with the count returned by mark50Used and
        // that configuration's prefix, then refreshes the next-ticket text.
        if (v.getId() == R.id.about_mark_tickets){

            for(InvoiceConfigurationItem invoiceConfigurationItem:SQLDataManager.getInstance().loadInvoiceConfigurations()){
                int result = TicketBookSync.mark50Used(invoiceConfigurationItem.getId());
                Toast.makeText(this,
                        String.format("%d Tickets Marked for prefix %s",result, invoiceConfigurationItem.getPrefix()),
                        Toast.LENGTH_SHORT).show();
                updateTicketNumber();
            }
        }
    }


    /**
     * Builds the Zebra print task and the selection dialog and starts a discovery pass, but only
     * when the current printer type is Zebra; otherwise the Zebra fields are left as they were.
     * Discovery is started last because its callbacks use listPrinters and the dialog.
     */
    private void initializeZebraVariables() {

        if (SettingsHelper.getCurrentPrinterType(this).equalsIgnoreCase(this.getString(R.string.printer_type_zebra))) {

            PrintTaskZebra = new PrintTaskZebra(helper, new PrintTaskZebra.ZebraPrintServiceDelegate() {
                @Override
                public void printComplete() {
                }

                @Override
                public BaseActivity getActivity() {
                    return AboutActivity.this;
                }

                @Override
                public void print() {
                    // Print requests coming from the task reuse the saved MAC address.
                    zebraPrint(SettingsHelper.getZebraMacAddress(AboutActivity.this));
                }

                @Override
                public void showNoZebraPrinterFound() {

                    showNoZebraPrinterFoundDialog();
                }

                @Override
                public void showPrintCompleteDialog() {
                    showPrintComplete();
                }
            });

            // Created before the dialog, because the dialog is given this list and the discovery
            // callbacks add to it.
            listPrinters = new ArrayList<>();
            zeebraPrinterDialog = new SelectZeebraPrinterDialog(this, listPrinters, new SelectZeebraPrinterDialog.Callback() {
                @Override
                public void onPrinterSelected(String macAddress, SelectZeebraPrinterDialog dialog) {

                    // Saved before printing, so later tryPrint calls skip the dialog and print to
                    // this address.
                    SettingsHelper.setZebraMacAddress(AboutActivity.this, macAddress);
                    AboutActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            zeebraPrinterDialog.dismiss();
                        }
                    });
                    zebraPrint(macAddress);
                }

                @Override
                public void onRefresh() {
                    // Refresh starts a new discovery pass without reopening the dialog.
                    getNearbyBluetoothDevices(false);
                }
            });

            getNearbyBluetoothDevices(false);
        }

    }

    /**
     * Generates ZPL from the test model and sends it to the given MAC address on a new thread,
     * keeping the Bluetooth work off the UI thread.
     */
    private void zebraPrint(final String mac) {

        new Thread(() -> {

            // Gives this worker thread its own Looper so code run here that needs one can use it.
            Looper.prepare();

            String ZPL = ZPLGenerator.Companion.generateZPL(PrintModel.testModel(AboutActivity.this));
            PrintTaskZebra.print(mac, ZPL);

            // Blocks this thread and processes its message queue until the looper is quit.
            Looper.loop();

            Looper.myLooper().quit();

        }).start();
    }


    /**
     * Discovery callback. Switches to the UI thread so listPrinters is only changed there, skips
     * printers whose address is already listed, and refreshes the dialog when it exists.
     */
    @Override
    public void foundPrinter(final DiscoveredPrinter printer) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (!isPrinterAlreadyAdded(printer)) {
                    listPrinters.add(printer);

                    if (zeebraPrinterDialog != null) {
                        zeebraPrinterDialog.updateListAdapter();
                    }

                }


            }
        });
    }

    /**
     * End-of-discovery callback: turns off the dialog's searching indicator if the dialog is
     * showing. When nothing was found and no MAC address is saved, it shows the count, which is
     * then " Discovered 0 printers".
     */
    @Override
    public void discoveryFinished() {

        final AboutActivity activity = this;

        runOnUiThread(new Runnable() {
            public void run() {

                if (zeebraPrinterDialog.isShowing()) {
                    AboutActivity.this.runOnUiThread(() -> zeebraPrinterDialog.showSearching(false));
                }

                if (listPrinters.size() == 0 && SettingsHelper.getZebraMacAddress(AboutActivity.this) == null) {
                    Toast.makeText(activity, " Discovered " + listPrinters.size() + " printers", Toast.LENGTH_SHORT).show();
                    setProgressBarIndeterminateVisibility(false);
                }
            }
        });
    }

    /**
     * Logs the discovery error message and shows it in an error dialog on the UI thread.
     */
    @Override
    public void discoveryError(String message) {

        Utils.log("About Activity - Zebra Discovery Error - Submit", Utils.nowTicks(), "", Utils.nowTicks(), "", message);

        new UIHelper(this).showErrorDialogOnGuiThread(message);
    }

    /**
     * Linear scan by address, ignoring case, so "aa:bb" and "AA:BB" count as the same printer.
     */
    boolean isPrinterAlreadyAdded(DiscoveredPrinter printer) {
        for (DiscoveredPrinter foundPrinter : listPrinters) {
            if (foundPrinter.address.equalsIgnoreCase(printer.address)) {
                return true;
            }
        }

        return false;
    }


    /**
     * Starts Bluetooth printer discovery on a new thread with this activity as the handler, so the
     * callbacks above fill listPrinters. When showDialogList is true it also shows the selection
     * dialog on the UI thread, without waiting for discovery to finish.
     */
    private void getNearbyBluetoothDevices(boolean showDialogList) {

        new Thread(() -> {

            Looper.prepare();
            try {
                BluetoothDiscoverer.findPrinters(this, this);

                // The searching indicator is turned on only after findPrinters returns, and only
                // if the dialog is already showing.
                if (zeebraPrinterDialog.isShowing()) {
                    runOnUiThread(() -> zeebraPrinterDialog.showSearching(true));
                }

            } catch (ConnectionException e) {

                // A connection error while starting discovery is shown in an error dialog.
                new UIHelper(this).showErrorDialogOnGuiThread(e.getMessage());

            } finally {
                Looper.myLooper().quit();
            }
        }).start();


        // Runs on the calling thread just after the worker starts, so the dialog opens while
        // discovery may still be running.
        if (showDialogList && zeebraPrinterDialog != null) {
            runOnUiThread(() -> {
                zeebraPrinterDialog.show();
            });

        }
    }

    /**
     * Retry or cancel prompt for when no printer is known. It is skipped while the activity is
     * finishing, so no dialog opens on a closing window.
     */
    private void showNoZebraPrinterFoundDialog() {
        if (isFinishing()){
            return;
        }

        AlertDialog mDialog = new AlertDialog.Builder(this)
                .setTitle("No Printers Found!" + " Click Re-try to search again, or Cancel to continue without printing.")
                .setPositiveButton("Re-try", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Retry searches again and opens the selection dialog.
                        getNearbyBluetoothDevices(true);
                        dialogInterface.dismiss();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        // Cancel goes on to the print confirmation dialog, where the user can try
                        // again or close the screen.
                        showPrintComplete();
                    }
                })
                .show();

    }

    /**
     * Asks whether the print succeeded and cannot be dismissed without a choice. Yes and
     * print-later both log and record the choice, set result code 10001 and finish the activity.
     * Try-again records the choice and calls tryPrint again.
     */
    private void showPrintComplete() {
        if (isFinishing()){
            return;
        }

        AlertDialog mDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.print_success_confirm_title)
                .setMessage(R.string.print_success_confirm)
                .setCancelable(false)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Utils.log("Enforcement - Issue Violation - Print confirmation", Utils.nowTicks(), "", null, null, "YES");
                        addDialogChoice(AppConstants.ViolationDialogChoiceType.PrintConfirmation, R.string.yes);
                        setResult(10001);
                        dialog.dismiss();
                        finish();
                    }
                })
                .setNeutralButton(R.string.no_try_again, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Utils.log("Enforcement - Issue Violation - Print confirmation", Utils.nowTicks(), "", null, null, "NO, TRY AGAIN");
                        addDialogChoice(AppConstants.ViolationDialogChoiceType.PrintConfirmation, R.string.no_try_again);
                        dialog.dismiss();
                        tryPrint();
                    }
                })
                .setNegativeButton(R.string.no_print_later, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Utils.log("Enforcement - Issue Violation - Print confirmation", Utils.nowTicks(), "", null, null, "NO, PRINT LATER");
                        addDialogChoice(AppConstants.ViolationDialogChoiceType.PrintConfirmation, R.string.no_print_later);
                        setResult(10001);
                        dialog.dismiss();
                        finish();
                    }
                })
                .create();

        mDialog.show();

    }

    /**
     * Records the current secure time, the choice type's value and the pressed button's text.
     */
    private void addDialogChoice(AppConstants.ViolationDialogChoiceType choiceType, int stringResource) {
        mDialogChoices.add(new DialogChoice(SecureParkApplication.getSecureNowDate().getTime(), choiceType.value, getString(stringResource)));
    }
}
