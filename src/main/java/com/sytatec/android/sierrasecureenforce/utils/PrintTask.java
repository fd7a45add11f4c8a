/*
 * Prints a parking violation invoice on a paired Bluetooth printer. startPrint checks the adapter,
 * then _startPrint starts a worker thread that owns a Looper and mHandler. findBluetoothPrinters
 * posts candidate devices as message 7. selectBluetoothDevices opens one and posts 2 on success or
 * 3 on failure, and the handler then prints the model or reports the failure before disconnect.
 * Text layout keeps currentLine, the segments printed on the current physical line, and measures
 * every font in MarginFont units so labels and values line up in columns.
 */
package com.sytatec.android.sierrasecureenforce.utils;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.widget.Toast;

import com.sytatec.android.sierrasecureenforce.R;
import com.sytatec.android.sierrasecureenforce.SecureParkApplication;
import com.sytatec.android.sierrasecureenforce.activity.BaseActivity;
import com.sytatec.android.sierrasecureenforce.types.InvoiceFontSize;
import com.sytatec.android.sierrasecureenforce.types.InvoiceNumberSize;
import com.sytatec.android.sierrasecureenforce.types.InvoiceStyle;
import com.sytatec.android.sierrasecureenforce.utils.PrinterControl.BixolonPrinter;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.WordUtils;

/**
 * All state is held per instance: the printer, the handler, the label column and the line segments
 * persist between calls, so one instance should run one print at a time.
 */
public class PrintTask {
    /**
     * getActivity supplies the context for dialogs, toasts and string lookups.
     * getParentPrinterInstance supplies the printer that startPrint stores. printComplete is
     * invoked from disconnect.
     */
    public interface PrintServiceDelegate {
        BaseActivity getActivity();

        BixolonPrinter getParentPrinterInstance();

        void printComplete();
    }

    /**
     * Set once in the constructor; disconnect checks it for null before calling printComplete.
     */
    private PrintServiceDelegate delegate;

    /**
     * Set to true on the first message 2 and never reset in this class, so after one success a
     * later message 3 on this instance skips the offline log and toast.
     */
    private boolean hasConnected;
    /**
     * Fetched from the delegate on each startPrint; the printing helpers below use it without a
     * null check, so they only work after startPrint has stored it.
     */
    private BixolonPrinter printer;
    /**
     * printText sets these when it prints a label whose text equals a specific literal;
     * flagPROVINCE and flagMAKE are consumed by the next printText call to add a fixed pad before
     * the value.
     */
    boolean flagPROVINCE = false;
    boolean flagLICENSE = false;
    boolean flagMAKE = false;
    boolean flagCOLOUR = false;

    /**
     * checkMacAddressPrefixes keeps a bonded device when its address starts with any entry of this
     * array.
     */
    static final String[] MAC_ADDRESS_PREFIXES = new String[]{
            ""
            , ""
    };

    /**
     * Only stores the delegate; no Bluetooth or printer work happens until startPrint.
     */
    public PrintTask(PrintServiceDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Entry point. On a device without Bluetooth it toasts and calls disconnect, which reports
     * completion. If Bluetooth is off it shows the settings dialog instead of printing: No calls
     * disconnect, while Yes only opens system settings, so no print is started from that path.
     */
    public void startPrint(final PrintModel model) {
        printer = delegate.getParentPrinterInstance();

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null) {
            if (!bluetoothAdapter.isEnabled()) {
                showBluetoothSettings(R.string.print_bluetooth_disabled_title,
                        R.string.print_bluetooth_disabled_message);

            } else {
                // Reached only with an enabled adapter; discovery and printing continue on a
                // background thread.
                _startPrint(model);
            }

        } else {
            showToast(R.string.print_bluetooth_no_support);
            disconnect();
        }
    }

    /**
     * Runs discovery and printing on a new thread that owns a Looper, so mHandler is bound to that
     * thread and each message it handles, including the full print, runs off the UI thread. The
     * handler is created before findBluetoothPrinters because that method posts to it.
     */
    private void _startPrint(final PrintModel model) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Looper.prepare must run before the Handler is created on this thread, since the
                // handler binds to this thread's looper.
                Looper.prepare();
                Looper looper = Looper.myLooper();

                // Replaces any handler left from an earlier startPrint on this instance;
                // selectBluetoothDevices and findBluetoothPrinters read this shared field.
                mHandler = new Handler(looper) {
                    @Override
                    public void handleMessage(Message msg) {

                        // 2: printer connected
                        if (msg.what == 2) {
                            // Logs, prints the whole invoice synchronously, then closes the
                            // printer and notifies the delegate; msg.obj is not read here.
                            Utils.log("Enforcement - Issue Violation - Print",
                                    Utils.nowTicks(),
                                    "",
                                    null,
                                    null,
                                    "Printer connected");
                            PrintTask.this.hasConnected = true;
                            print(model);
                            disconnect();

                        // 7: paired printers detected
                        } else if (msg.what == 7) {
                            // msg.obj is either the filtered device set or null when no bonded
                            // device passed the prefix filter; selectBluetoothDevices treats null
                            // and empty alike.
                            selectBluetoothDevices((Set<BluetoothDevice>) msg.obj);

                        // 3: printer could not be opened
                        } else if (msg.what == 3) {

                            // The log and offline toast are skipped if this instance connected
                            // before; disconnect runs in both cases.
                            if (!PrintTask.this.hasConnected) {
                                Utils.log("Enforcement - Issue Violation - Print",
                                        Utils.nowTicks(),
                                        "",
                                        null,
                                        null,
                                        "Printer not connected");
                                showToast(R.string.print_device_not_online);
                            }

                            disconnect();
                        }
                    }
                };

                // Posts its result to mHandler; that message is dispatched only once Looper.loop
                // starts below on this same thread.
                findBluetoothPrinters();
                // Blocks this thread dispatching messages; nothing in this class calls quit on the
                // looper.
                Looper.loop();
            }
        }).start();
    }

    /**
     * Shows a non-cancelable yes/no dialog on the delegate's activity. No closes the printer and
     * reports completion through disconnect. Yes opens the system Bluetooth settings screen
     * without closing, printing or calling printComplete.
     */
    private void showBluetoothSettings(int titleResource, int messageResource) {

        new AlertDialog.Builder(delegate.getActivity())
                .setCancelable(false)
                .setTitle(delegate.getActivity().getString(titleResource))
                .setMessage(delegate.getActivity().getString(messageResource))
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        disconnect();
                    }
                })
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
                        delegate.getActivity().startActivity(intent);
                    }
                })
                .show();
    }

    /**
     * Posts the toast to the UI thread because the caller can be the worker thread from
     * _startPrint, for example when message 3 is handled.
     */
    private void showToast(final int messageResource) {
        delegate.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(PrintTask.this.delegate.getActivity()
                        , PrintTask.this.delegate.getActivity().getString(messageResource)
                        , Toast.LENGTH_SHORT)
                        .show();
            }
        });
    }

    /**
     * Picks and opens a printer. With no candidates it shows the Bluetooth settings dialog; with
     * exactly one it opens it at once; with several it lists the device names and opens the one
     * tapped. Each attempt posts 2 on success, or calls disconnect and posts 3 on failure.
     */
    private void selectBluetoothDevices(Set<BluetoothDevice> pairedDevices) {
        if (pairedDevices == null || pairedDevices.size() == 0) {
            showBluetoothSettings(R.string.print_bluetooth_no_device_title,
                    R.string.print_bluetooth_no_device_message);

        } else {
            if (pairedDevices.size() == 1) {
                // A Set has no index, so it is turned into an array to take its only element.
                BluetoothDevice device = (BluetoothDevice) pairedDevices.toArray()[0];
                final Set<BluetoothDevice> devicesFinal = new HashSet<>();
                devicesFinal.add(device);

                // Called while message 7 is being handled, so the open runs on the worker thread.
                if (printer.printerOpen(0, device.getName(), device.getAddress(), true)) {
                    mHandler.obtainMessage(2, devicesFinal).sendToTarget();

                } else {
                    disconnect();
                    mHandler.obtainMessage(3, devicesFinal).sendToTarget();
                }
            } else {

                // Names and addresses are filled in parallel arrays so the index the dialog
                // reports as `which` maps back to the same device's address.
                Object[] pairedDevicesAsArray = pairedDevices.toArray();
                final String[] displayAddresses = new String[pairedDevicesAsArray.length];
                final String[] displayNames = new String[pairedDevicesAsArray.length];

                for (int i = 0; i < pairedDevicesAsArray.length; i++) {
                    BluetoothDevice device = (BluetoothDevice) pairedDevicesAsArray[i];
                    displayAddresses[i] = device.getAddress();
                    displayNames[i] = device.getName();
                }

                new AlertDialog.Builder(delegate.getActivity())
                        .setCancelable(false)
                        .setTitle(delegate.getActivity().getString(R.string.print_select_printer))
                        .setItems(displayNames, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // Runs when the user taps an entry, opening with the name and
                                // address at that index.
                                if (printer.printerOpen(0, displayNames[which], displayAddresses[which], true)) {
                                    mHandler.obtainMessage(2, null).sendToTarget();

                                } else {
                                    disconnect();
                                    mHandler.obtainMessage(3, null).sendToTarget();
                                }
                            }
                        })
                        .show();
            }
        }
    }

    /**
     * Reassigned on each findBluetoothPrinters call.
     */
    private BluetoothAdapter mBluetoothAdapter = null;
    /**
     * Created on the worker thread by _startPrint. Calling findBluetoothPrinters directly before
     * _startPrint has created it would post to a null handler.
     */
    public Handler mHandler;
    private final ArrayList<CharSequence> bondedDevices = new ArrayList<CharSequence>();

    /**
     * Reports candidate printers to mHandler as message 7, carrying the bonded devices that pass
     * checkMacAddressPrefixes, or null when none pass. If the adapter is missing or disabled it
     * posts message 5 with toast text in its bundle; the handler in _startPrint acts only on 2, 3
     * and 7.
     */
    public void findBluetoothPrinters() {

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // If the adapter is null, then Bluetooth is not supported
        if (mBluetoothAdapter == null) {
            Message msg = mHandler.obtainMessage(5);
            Bundle bundle = new Bundle();
            bundle.putString("toast", "Bluetooth is not available");
            msg.setData(bundle);
            mHandler.sendMessage(msg);

        } else if (!mBluetoothAdapter.isEnabled()) {
            Message msg = mHandler.obtainMessage(5);
            Bundle bundle = new Bundle();
            bundle.putString("toast", "Requested that Bluetooth be enabled");
            msg.setData(bundle);
            mHandler.sendMessage(msg);

        } else {
            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
            Set<BluetoothDevice> adjustedPairedDevices = new HashSet<>();
            // Keep only paired devices whose address matches a known printer prefix
            if (pairedDevices.size() > 0) {
                for (BluetoothDevice device : pairedDevices) {
                    if (checkMacAddressPrefixes(device.getAddress())) {
                        adjustedPairedDevices.add(device);
                    }
                }
            }

            // Posting null instead of an empty set still leads selectBluetoothDevices to the
            // no-device dialog, since it checks for both.
            if (adjustedPairedDevices.size() > 0) {
                mHandler.obtainMessage(7, adjustedPairedDevices).sendToTarget();
            } else {
                mHandler.obtainMessage(7, null).sendToTarget();
            }
        }
    }

    /**
     * Linear scan that returns at the first matching prefix and false when none match. startsWith
     * is called on the address, so a null address would throw.
     */
    private boolean checkMacAddressPrefixes(String address) {
        for (String prefix : MAC_ADDRESS_PREFIXES) {
            if (address.startsWith(prefix)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Closes the printer if one was fetched, then tells the delegate the task is over; each step
     * is skipped when its field is null. A failed open runs it before posting 3, and handling 3
     * runs it again.
     */
    private void disconnect() {
        if (printer != null) {
            printer.printerClose();
        }
        if (delegate != null) {
            delegate.printComplete();
        }
    }

    /**
     * A printer font. type holds the attribute bits and size the size argument passed to
     * printer.printText; maxCharacters is how many characters of this font fit on one full line.
     * The layout code compares fonts only through the ratio of maxCharacters.
     */
    private static class PrintFont {
        public int type;
        public int size;
        public double maxCharacters;

        public PrintFont(int type, int size, double maxCharacters) {
            this.type = type;
            this.size = size;
            this.maxCharacters = maxCharacters;
        }
    }

    /**
     * One segment already sent on the current line, kept so its width can be measured later.
     */
    private static class PrintedText {
        public String text;
        public PrintFont font;
        public PrintedText(String text, PrintFont font) {
            this.text = text;
            this.font = font;
        }
    }

    /**
     * The reference for all width math: its 64 characters per line define one layout unit, and
     * padding and line feeds are printed in it. A NormalFont character (48 per line) is 64/48 ≈
     * 1.33 units wide; a LargeBoldFont character (22 per line) is 64/22 ≈ 2.91 units.
     */
    private static PrintFont MarginFont = new PrintFont(BixolonPrinter.ATTRIBUTE_FONT_B, 10, 64.0);
    private static PrintFont SmallFont = new PrintFont(BixolonPrinter.ATTRIBUTE_FONT_A, 11, 48);
    private static PrintFont SmallBoldFont = new PrintFont(BixolonPrinter.ATTRIBUTE_FONT_A | BixolonPrinter.ATTRIBUTE_BOLD, 12, 48);
    private static PrintFont NormalFont = new PrintFont(BixolonPrinter.ATTRIBUTE_FONT_A, 13, 48);
    private static PrintFont GNormalFont = new PrintFont(BixolonPrinter.ATTRIBUTE_FONT_A, 14, 48);
    private static PrintFont NormalBoldFont = new PrintFont(BixolonPrinter.ATTRIBUTE_FONT_A | BixolonPrinter.ATTRIBUTE_BOLD, 15, 48);
    private static PrintFont LargeFont = new PrintFont(BixolonPrinter.ATTRIBUTE_FONT_A, 16, 48);
    /**
     * printText wraps this font (size 17) at a fixed 18 columns and LargeFont (size 16) at 20,
     * bypassing remainingCharacters, so changing these size values changes wrapping.
     */
    private static PrintFont LargeBoldFont = new PrintFont(BixolonPrinter.ATTRIBUTE_FONT_A | BixolonPrinter.ATTRIBUTE_BOLD, 17, 22);
    private static PrintFont XLargeFont = new PrintFont(BixolonPrinter.ATTRIBUTE_FONT_A, 18, 48);
    private static PrintFont XLargeBoldFont = new PrintFont(BixolonPrinter.ATTRIBUTE_FONT_A | BixolonPrinter.ATTRIBUTE_BOLD, 19, 22);
    private static PrintFont BoldFont = new PrintFont(BixolonPrinter.ATTRIBUTE_FONT_A | BixolonPrinter.ATTRIBUTE_BOLD, 20, 48);
    /**
     * Segments printed since the last break; printLineFeed, printImage and drawHorizontalLine
     * clear it so measuring restarts at column zero.
     */
    private ArrayList<PrintedText> currentLine = new ArrayList<>();
    /**
     * Default indent in MarginFont units, used when useLabelMargins is false or no label column is
     * set.
     */
    private double baseLeftMargin = 1;
    /**
     * Column, in MarginFont units, where values start after labels; 0 means unset.
     * setLabelLeftMargin sets it, and it keeps its value across later sections and later print
     * runs on this instance until the next call.
     */
    private double labelLeftMargin = 0;

    /**
     * Sums the current line's segments in MarginFont units. Example: 10 NormalFont characters
     * count 10 × 64/48 ≈ 13.33; adding 3 padding spaces gives 16.33.
     */
    private double currentPrintedTextLength() {
        double length = 0;
        for (PrintedText pt : currentLine) {
            double ratio = MarginFont.maxCharacters / pt.font.maxCharacters;
            length += (pt.text.length() * ratio);
        }
        return length;
    }

    /**
     * Returns the column where the next segment should begin: the label column when requested and
     * set, else baseLeftMargin, but never less than what is already printed. Example: label column
     * 22 with 16.33 printed gives 22; with 25 printed gives 25, so no padding follows.
     */
    private double currentLeftMargin(boolean useLabelMargins) {
        double leftMargin = baseLeftMargin;
        if (useLabelMargins && labelLeftMargin > 0) {
            leftMargin = labelLeftMargin;
        }
        return Math.max(currentPrintedTextLength(), leftMargin);
    }

    /**
     * Converts the units left on the line back into characters of the given font. Example:
     * NormalFont with the column at 22 gives (64 − 22) / (64/48) = 31.5, which printText floors to
     * 31.
     */
    private double remainingCharacters(PrintFont font, boolean useLabelMargins) {
        double ratio = MarginFont.maxCharacters / font.maxCharacters;
        return (MarginFont.maxCharacters - currentLeftMargin(useLabelMargins)) / ratio;
    }

    private void resetFont() {
        // array() hands over the buffer's whole backing array, so its full allocated length is
        // sent through directIO.
        ByteBuffer buffer = ByteBuffer.allocate(14);
        buffer.put(new byte[]{});
        buffer.put(new byte[]{});
        buffer.put(new byte[]{});
        buffer.put(new byte[]{});
        buffer.put((byte) 0x00);

        printer.directIO(0, buffer.array());
    }

    /**
     * Resets the font, prints lineCount newlines in MarginFont and clears currentLine; with
     * lineCount 0 it only resets and clears.
     */
    private void printLineFeed(int lineCount) {
        resetFont();
        for (int i = 0; i < lineCount; i++) {
            printer.printText("\n", BixolonPrinter.ALIGNMENT_CENTER, MarginFont.type, MarginFont.size);
        }
        currentLine.clear();
    }

    /**
     * Values are left aligned and padded out to the label column.
     */
    private void printValue(String text, PrintFont font) {
        printText(text, font, BixolonPrinter.ALIGNMENT_LEFT, true);
    }

    /**
     * Looks up the resource through the delegate's activity; labels printed this way use
     * baseLeftMargin, not the label column.
     */
    private void printText(int textResource, PrintFont font, int alignment) {
        printText(delegate.getActivity().getString(textResource), font, alignment);
    }

    private void printText(String text, PrintFont font, int alignment) {
        printText(text, font, alignment, false);
    }

    /**
     * Pads with spaces up to currentLeftMargin, rounding up, and records the pad so it counts
     * toward the line width. Example: after a 7-character NormalFont label (9.33 units) with
     * column 22, margin is 12.67 and 13 spaces print. At line start without label margins it
     * prints 1 space; once past the column the margin is 0 and nothing prints.
     */
    private void printMargin(boolean useLabelMargins, int alignment) {
        double margin = currentLeftMargin(useLabelMargins) - currentPrintedTextLength();
        if (margin > 0) {
            String padStr = StringUtils.leftPad("", (int) Math.ceil(margin));
            printer.printText(padStr, alignment, MarginFont.type, MarginFont.size);
            currentLine.add(new PrintedText(padStr, MarginFont));
        }
    }

    /**
     * Like printMargin it pads only when the computed margin is positive, but it always prints
     * exactly 3 spaces whatever that margin is. printText calls it before the value that follows
     * the province label, then printMargin adds whatever is still missing.
     */
    private void printMarginProvince(boolean useLabelMargins, int alignment){
        double margin = currentLeftMargin(useLabelMargins) - currentPrintedTextLength();
        if (margin > 0) {
            String padStr = StringUtils.leftPad("", (int) Math.ceil(3.0));
            printer.printText(padStr, alignment, MarginFont.type, MarginFont.size);
            currentLine.add(new PrintedText(padStr, MarginFont));
        }
    }

    /**
     * Same pattern with a fixed pad of ceil(4.67) = 5 spaces.
     */
    private void printMarginLicene(boolean useLabelMargins, int alignment){
        double margin = currentLeftMargin(useLabelMargins) - currentPrintedTextLength();
        if (margin > 0) {
            String padStr = StringUtils.leftPad("", (int) Math.ceil(4.666666666666666));
            printer.printText(padStr, alignment, MarginFont.type, MarginFont.size);
            currentLine.add(new PrintedText(padStr, MarginFont));
        }
    }

    /**
     * Same pattern with a fixed pad of ceil(4.56) = 5 spaces.
     */
    private void printMarginVechicleColour(boolean useLabelMargins, int alignment){
        double margin = currentLeftMargin(useLabelMargins) - currentPrintedTextLength();
        if (margin > 0) {
            String padStr = StringUtils.leftPad("", (int) Math.ceil(4.555555555555555));
            printer.printText(padStr, alignment, MarginFont.type, MarginFont.size);
            currentLine.add(new PrintedText(padStr, MarginFont));
        }
    }

    /**
     * Same pattern with a fixed pad of ceil(5.11) = 6 spaces; printText calls it before the value
     * that follows the vehicle make label.
     */
    private void printMarginVechicleMake(boolean useLabelMargins, int alignment){
        double margin = currentLeftMargin(useLabelMargins) - currentPrintedTextLength();
        if (margin > 0) {
            String padStr = StringUtils.leftPad("", (int) Math.ceil(5.111111111111111));
            printer.printText(padStr, alignment, MarginFont.type, MarginFont.size);
            currentLine.add(new PrintedText(padStr, MarginFont));
        }
    }

    /**
     * Core text printer. Empty text prints nothing and returns true. Otherwise each explicit line
     * is word-wrapped, and each piece is padded to the margin and printed. Line feeds go between
     * pieces and between input lines but not after the last, so the caller decides how the final
     * line ends. Returns the result of the last printer.printText call.
     */
    private boolean printText(String text, PrintFont font, int alignment, boolean useLabelMargins) {
        if (isEmpty(text)) {
            return true;
        }

        String[] inputTextLines = text.split("\n");
        boolean result = false;
        for (int i = 0; i < inputTextLines.length; i++) {
            String[] lines;
            // Sizes 33, 17 and 16 wrap at fixed widths. Other fonts wrap to what is left on the
            // current line, computed once per input line before its margin is printed.
            // WordUtils.wrap inserts the system line separator, which is \n on Android, so
            // splitting on \n recovers the pieces.
            if (font.size == 33) {
                lines = WordUtils.wrap(inputTextLines[i], 13).split("\n");
            } else if (font.size == 17) {
                lines = WordUtils.wrap(inputTextLines[i], 18).split("\n");
            } else if (font.size == 16) {
                lines = WordUtils.wrap(inputTextLines[i], 20).split("\n");
            }else {
                lines = WordUtils.wrap(inputTextLines[i], (int) Math.floor(remainingCharacters(font, useLabelMargins))).split("\n");
            }

            for (int j = 0; j < lines.length; j++) {
                // Flags set while a previous label was printed are consumed here, so the fixed pad
                // goes in front of this call's first piece, ahead of printMargin.
                if (flagPROVINCE) {
                    flagPROVINCE = false;
                    printMarginProvince(useLabelMargins, alignment);
                }
                if (flagMAKE) {
                    flagMAKE = false;
                    printMarginVechicleMake(useLabelMargins, alignment);
                }

                // Matching is on the exact text, so a flag is set only when the label's resource
                // string equals this literal.
                if(text.equals("PROVINCE/STATE:")){
                    flagPROVINCE = true;
                }
                if(text.equals("VEHICLE MAKE:")){
                    flagMAKE = true;
                }

                if(text.equals("LICENSE PLATE:")){
                    flagLICENSE = true;
                }

                if(text.equals("VEHICLE COLOR:")){
                    flagCOLOUR = true;
                }

                // Runs after any fixed pad so it only adds what is still missing to reach the
                // column.
                printMargin(useLabelMargins, alignment);

                String line = lines[j];
                result = printer.printText(line, alignment, font.type, font.size);
                currentLine.add(new PrintedText(line, font));

                // printLineFeed also clears currentLine, so the next wrapped piece is indented
                // again from column zero.
                if (j + 1 < lines.length) {
                    printLineFeed(1);
                }
            }

            if (i + 1 < inputTextLines.length) {
                printLineFeed(1);
            }
        }

        return result;
    }

    /**
     * Variant of printText that always wraps to the remaining width, leaves the label flags alone
     * and returns nothing.
     */
    private void printTextXLarge(String text, PrintFont font, int alignment, boolean useLabelMargins) {
        if (isEmpty(text)) {
            return;
        }

        String[] inputTextLines = text.split("\n");
        for (int i = 0; i < inputTextLines.length; i++) {
            String[] lines = WordUtils.wrap(inputTextLines[i]
                    , (int) Math.floor(remainingCharacters(font, useLabelMargins))
            ).split("\n");

            for (int j = 0; j < lines.length; j++) {
                printMargin(useLabelMargins, alignment);

                String line = lines[j];
                printer.printText(line, alignment, font.type, font.size);
                currentLine.add(new PrintedText(line, font));

                if (j + 1 < lines.length) {
                    printLineFeed(1);
                }

            }

            if (i + 1 < inputTextLines.length) {
                printLineFeed(1);
            }
        }
    }

    /**
     * Resolves each resource to its string, then measures them like the String overload.
     */
    private void setLabelLeftMargin(PrintFont font, int[] labels) {
        String[] labelStrings = new String[labels.length];
        for (int i = 0; i < labels.length; i++) {
            labelStrings[i] = delegate.getActivity().getString(labels[i]);
        }
        setLabelLeftMargin(font, labelStrings);
    }

    /**
     * Places the value column just past the longest label in the given font. Example: a longest
     * label of 15 characters in NormalFont gives ceil((15 + 1) × 64/48) = ceil(21.33) = 22. An
     * empty array gives ceil(1 × ratio).
     */
    private void setLabelLeftMargin(PrintFont font, String[] strings) {
        int maxLength = 0;

        for (int i = 0; i < strings.length; i++) {
            maxLength = Math.max(maxLength, strings[i].length());
        }
        double ratio = MarginFont.maxCharacters / font.maxCharacters;

        labelLeftMargin = Math.ceil((maxLength + baseLeftMargin) * ratio);
    }

    /**
     * Empty input prints nothing. Otherwise it decodes the base64 text with width 400, prints the
     * bitmap centered at that width and recycles it. Any exception is logged and swallowed so the
     * rest of the invoice still prints.
     */
    private void printImage(String base64Image) {
        if (isEmpty(base64Image)) {
            return;
        }

        try {
            Bitmap bitmap = BitmapHelper.base64Decode(base64Image, 400);
            printer.printImage(bitmap, 400, BixolonPrinter.ALIGNMENT_CENTER, 30, 1);
            bitmap.recycle();
            // An image ends the text line, so later width measurements start from zero.
            currentLine.clear();

        } catch (Exception e) {
            SecureParkApplication.LogError(e);
        }
    }

    /**
     * Prints a ruled line as an image. Rows topMargin to topMargin + 2 are black from x = 8
     * onward, everything else is white, and bottomMargin white rows sit below. Example: (0, 8)
     * gives an 11-row image with a 3-row bar on top, used above headers; (0, 0) gives a bare 3-row
     * bar. Errors are logged and swallowed.
     */
    private void drawHorizontalLine(int topMargin, int bottomMargin) {
        try {
            printer.getRecLineWidth();
            // Math.floor truncates these to 8 and 602.
            int leftMargin = (int) Math.floor(8.080808080808081);
            int imageWidth = (int) Math.floor(602.020202020202);

            // the line is three pixels high, starting at topMargin
            int lineBottom = topMargin + 3;
            // The image height counts everything above the bar, the bar itself and bottomMargin
            // white rows below it.
            int imageHeight = bottomMargin + lineBottom;

            Bitmap bitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
            int bitmapBlack = Color.argb(0xFF, 0x00, 0x00, 0x00);
            int bitmapWhite = Color.argb(0xFF, 0xFF, 0xFF, 0xFF);

            for (int x = 0; x < imageWidth; x++) {
                for (int y = 0; y < imageHeight; y++) {
                    // White left of the indent, above the bar and from row lineBottom on; black
                    // otherwise.
                    if (x < leftMargin || y < topMargin || (y > (lineBottom - 1))) {
                        bitmap.setPixel(x, y, bitmapWhite);
                    } else {
                        bitmap.setPixel(x, y, bitmapBlack);
                    }
                }
            }
            // Sends the same font reset that printLineFeed sends before newlines.
            resetFont();
            printer.printImage(bitmap, imageWidth, BixolonPrinter.ALIGNMENT_CENTER, 30, 0);
            bitmap.recycle();
            currentLine.clear();

        } catch (Exception e) {
            SecureParkApplication.LogError(e);
        }
    }

    /**
     * Prints the invoice in a fixed order. The optional title, disclaimer with license number and
     * message come first, then the invoice, vehicle, image, violation, signature, payment
     * enquiries, highlight, tax and extra sections. Output is split into several transactions by
     * end/begin pairs, with a final end. Most free-text blocks pick a font from size and style
     * enums and fall back to NormalFont.
     */
    private void print(PrintModel model) {
        printer.getPosPhysicalDeviceName().contains("");
        printer.beginTransactionPrint();

        // Begins from a cleared line so segments left from an earlier run do not shift the first
        // margin.
        printLineFeed(1);

        int centerAlignment = BixolonPrinter.ALIGNMENT_CENTER;
        int leftAlignment = BixolonPrinter.ALIGNMENT_LEFT;
        int rightAlignment = BixolonPrinter.ALIGNMENT_RIGHT;

        // NORMAL size with NORMAL style maps to GNormalFont (size 14), not NormalFont. NormalFont
        // is only the fallback, for example when either enum is null, which == compares without
        // throwing.
        if (!StringUtils.isEmpty(model.title)) {
            if (model.titleFontSize == InvoiceFontSize.SMALL && model.titleStyle == InvoiceStyle.BOLD) {
                printText(model.title, SmallBoldFont, centerAlignment);
            } else if (model.titleFontSize == InvoiceFontSize.SMALL && model.titleStyle == InvoiceStyle.NORMAL) {
                printText(model.title, SmallFont, centerAlignment);
            } else if (model.titleFontSize == InvoiceFontSize.NORMAL && model.titleStyle == InvoiceStyle.BOLD) {
                printText(model.title, NormalBoldFont, centerAlignment);
            } else if (model.titleFontSize == InvoiceFontSize.NORMAL && model.titleStyle == InvoiceStyle.NORMAL) {
                printText(model.title, GNormalFont, centerAlignment);
            } else if (model.titleFontSize == InvoiceFontSize.LARGE && model.titleStyle == InvoiceStyle.BOLD) {
                printText(model.title, LargeBoldFont, centerAlignment);
            } else if (model.titleFontSize == InvoiceFontSize.LARGE && model.titleStyle == InvoiceStyle.NORMAL) {
                printText(model.title, LargeFont, centerAlignment);
            } else if (model.titleFontSize == InvoiceFontSize.XLARGE && model.titleStyle == InvoiceStyle.BOLD) {
                printText(model.title, XLargeBoldFont, centerAlignment);
            } else if (model.titleFontSize == InvoiceFontSize.XLARGE && model.titleStyle == InvoiceStyle.NORMAL) {
                printText(model.title, XLargeFont, centerAlignment);
            } else {
                printText(model.title, NormalFont, centerAlignment);
            }
            printLineFeed(2);
        }
        if (!StringUtils.isEmpty(model.disclaimer)) {
            if (model.disclaimerFontSize == InvoiceFontSize.SMALL && model.disclaimerStyle == InvoiceStyle.BOLD) {
                printText(model.disclaimer, SmallBoldFont, centerAlignment);
            } else if (model.disclaimerFontSize == InvoiceFontSize.SMALL && model.disclaimerStyle == InvoiceStyle.NORMAL) {
                printText(model.disclaimer, SmallFont, centerAlignment);
            } else if (model.disclaimerFontSize == InvoiceFontSize.NORMAL && model.disclaimerStyle == InvoiceStyle.BOLD) {
                printText(model.disclaimer, NormalBoldFont, centerAlignment);
            } else if (model.disclaimerFontSize == InvoiceFontSize.NORMAL && model.disclaimerStyle == InvoiceStyle.NORMAL) {
                printText(model.disclaimer, GNormalFont, centerAlignment);
            } else if (model.disclaimerFontSize == InvoiceFontSize.LARGE && model.disclaimerStyle == InvoiceStyle.BOLD) {
                printText(model.disclaimer, LargeBoldFont, centerAlignment);
            } else if (model.disclaimerFontSize == InvoiceFontSize.LARGE && model.disclaimerStyle == InvoiceStyle.NORMAL) {
                printText(model.disclaimer, LargeFont, centerAlignment);
            } else if (model.disclaimerFontSize == InvoiceFontSize.XLARGE && model.disclaimerStyle == InvoiceStyle.BOLD) {
                printText(model.disclaimer, XLargeBoldFont, centerAlignment);
            } else if (model.disclaimerFontSize == InvoiceFontSize.XLARGE && model.disclaimerStyle == InvoiceStyle.NORMAL) {
                printText(model.disclaimer, XLargeFont, centerAlignment);
            } else {
                printText(model.disclaimer, NormalFont, centerAlignment);
            }
            // The license number sits inside the disclaimer block, so it prints only when a
            // disclaimer exists. It is formatted into a resource template and starts a new
            // transaction and a new line.
            if (!StringUtils.isEmpty(model.licenseNumber)) {
                printer.endTransactionPrint();
                printer.beginTransactionPrint();
                printLineFeed(1);
                if (model.licenseNumberFontSize == InvoiceFontSize.SMALL && model.licenseNumberStyle == InvoiceStyle.BOLD) {
                    printText(String.format(delegate.getActivity().getString(R.string.disclaimer_license_number), model.licenseNumber),
                            SmallBoldFont, centerAlignment);
                } else if (model.licenseNumberFontSize == InvoiceFontSize.SMALL && model.licenseNumberStyle == InvoiceStyle.NORMAL) {
                    printText(String.format(delegate.getActivity().getString(R.string.disclaimer_license_number), model.licenseNumber),
                            SmallFont, centerAlignment);
                } else if (model.licenseNumberFontSize == InvoiceFontSize.NORMAL && model.licenseNumberStyle == InvoiceStyle.BOLD) {
                    printText(String.format(delegate.getActivity().getString(R.string.disclaimer_license_number), model.licenseNumber),
                            NormalBoldFont, centerAlignment);
                } else if (model.licenseNumberFontSize == InvoiceFontSize.NORMAL && model.licenseNumberStyle == InvoiceStyle.NORMAL) {
                    printText(String.format(delegate.getActivity().getString(R.string.disclaimer_license_number), model.licenseNumber),
                            GNormalFont, centerAlignment);
                } else if (model.licenseNumberFontSize == InvoiceFontSize.LARGE && model.licenseNumberStyle == InvoiceStyle.BOLD) {
                    printText(String.format(delegate.getActivity().getString(R.string.disclaimer_license_number), model.licenseNumber),
                            LargeBoldFont, centerAlignment);
                } else if (model.licenseNumberFontSize == InvoiceFontSize.LARGE && model.licenseNumberStyle == InvoiceStyle.NORMAL) {
                    printText(String.format(delegate.getActivity().getString(R.string.disclaimer_license_number), model.licenseNumber),
                            LargeFont, centerAlignment);
                } else if (model.licenseNumberFontSize == InvoiceFontSize.XLARGE && model.licenseNumberStyle == InvoiceStyle.BOLD) {
                    printText(String.format(delegate.getActivity().getString(R.string.disclaimer_license_number), model.licenseNumber),
                            XLargeBoldFont, centerAlignment);
                } else if (model.licenseNumberFontSize == InvoiceFontSize.XLARGE && model.licenseNumberStyle == InvoiceStyle.NORMAL) {
                    printText(String.format(delegate.getActivity().getString(R.string.disclaimer_license_number), model.licenseNumber),
                            XLargeFont, centerAlignment);
                } else {
                    printText(String.format(delegate.getActivity().getString(R.string.disclaimer_license_number), model.licenseNumber),
                            NormalFont, centerAlignment);
                }

            }
            // Two feeds close the disclaimer block whether or not a license number was printed.
            printLineFeed(2);
        }
        if (!StringUtils.isEmpty(model.message)) {

            if (model.messageFontSize == InvoiceFontSize.SMALL && model.messageStyle == InvoiceStyle.BOLD) {
                printText(model.message, SmallBoldFont, centerAlignment);
            } else if (model.messageFontSize == InvoiceFontSize.SMALL && model.messageStyle == InvoiceStyle.NORMAL) {
                printText(model.message, SmallFont, centerAlignment);
            } else if (model.messageFontSize == InvoiceFontSize.NORMAL && model.messageStyle == InvoiceStyle.BOLD) {
                printText(model.message, NormalBoldFont, centerAlignment);
            } else if (model.messageFontSize == InvoiceFontSize.NORMAL && model.messageStyle == InvoiceStyle.NORMAL) {
                printText(model.message, GNormalFont, centerAlignment);
            } else if (model.messageFontSize == InvoiceFontSize.LARGE && model.messageStyle == InvoiceStyle.BOLD) {
                printText(model.message, LargeBoldFont, centerAlignment);
            } else if (model.messageFontSize == InvoiceFontSize.LARGE && model.messageStyle == InvoiceStyle.NORMAL) {
                printText(model.message, LargeFont, centerAlignment);
            } else if (model.messageFontSize == InvoiceFontSize.XLARGE && model.messageStyle == InvoiceStyle.BOLD) {
                printText(model.message, XLargeBoldFont, centerAlignment);
            } else if (model.messageFontSize == InvoiceFontSize.XLARGE && model.messageStyle == InvoiceStyle.NORMAL) {
                printText(model.message, XLargeFont, centerAlignment);
            } else {
                printText(model.message, NormalFont, centerAlignment);
            }
            printLineFeed(2);
        }
        printer.endTransactionPrint();
        // Each section header follows one pattern: a ruled line with white space below, the
        // centered bold title, a feed, a bare bar, then a feed.
        printer.beginTransactionPrint();
        // INVOICE
        drawHorizontalLine(0, 8);
        printText(R.string.print_parking_invoice_header, BoldFont, centerAlignment);
        printLineFeed(1);
        drawHorizontalLine(0, 0);
        printLineFeed(1);
        printer.endTransactionPrint();
        printer.beginTransactionPrint();
        // The column is sized over every label in the invoice and vehicle blocks so both share one
        // value column. Without location details the invoice label is repeated as a placeholder,
        // which leaves the maximum unchanged.
        setLabelLeftMargin(NormalFont, new int[]{
                R.string.print_invoice_label,
                R.string.print_issued_label,
                R.string.print_user_label,
                R.string.print_location_label,
                R.string.print_location_id_label,
                !isEmpty(model.locationDetails)
                        ? R.string.print_location_details_label
                        : R.string.print_invoice_label,
                R.string.print_license_plate_label,
                R.string.print_province_label,
                R.string.print_vehicle_make_label,
                R.string.print_vehicle_color_label
        });

        // The label is printed with the base margin, then the value is padded to the label column
        // on the same line.
        printText(R.string.print_invoice_label, NormalFont, leftAlignment);

        // SMALL invoice numbers get one trailing feed; every other size, including the
        // NormalBoldFont fallback, gets two.
        if (model.invoiceNumberSize == InvoiceNumberSize.SMALL &&
                model.invoiceNumberStyle == InvoiceStyle.BOLD) {
            printValue(model.invoiceNumber, SmallBoldFont);

            printLineFeed(1);
        } else if (model.invoiceNumberSize == InvoiceNumberSize.SMALL &&
                model.invoiceNumberStyle == InvoiceStyle.NORMAL) {
            printValue(model.invoiceNumber, SmallFont);

            printLineFeed(1);
        } else if (model.invoiceNumberSize == InvoiceNumberSize.NORMAL &&
                model.invoiceNumberStyle == InvoiceStyle.BOLD) {
            printValue(model.invoiceNumber, NormalBoldFont);

            printLineFeed(2);
        } else if (model.invoiceNumberSize == InvoiceNumberSize.NORMAL &&
                model.invoiceNumberStyle == InvoiceStyle.NORMAL) {
            printValue(model.invoiceNumber, GNormalFont);

            printLineFeed(2);
        } else if (model.invoiceNumberSize == InvoiceNumberSize.LARGE &&
                model.invoiceNumberStyle == InvoiceStyle.BOLD) {
            printValue(model.invoiceNumber, LargeBoldFont);

            printLineFeed(2);
        } else if (model.invoiceNumberSize == InvoiceNumberSize.LARGE &&
                model.invoiceNumberStyle == InvoiceStyle.NORMAL) {
            printValue(model.invoiceNumber, LargeFont);

            printLineFeed(2);
        } else if (model.invoiceNumberSize == InvoiceNumberSize.XLARGE &&
                model.invoiceNumberStyle == InvoiceStyle.BOLD) {
            printValue(model.invoiceNumber, XLargeBoldFont);

            printLineFeed(2);
        } else if (model.invoiceNumberSize == InvoiceNumberSize.XLARGE &&
                model.invoiceNumberStyle == InvoiceStyle.NORMAL) {
            printValue(model.invoiceNumber, XLargeFont);

            printLineFeed(2);
        } else{
            printValue(model.invoiceNumber, NormalBoldFont);
            printLineFeed(2);
        }

        printer.endTransactionPrint();
        printer.beginTransactionPrint();
        printText(R.string.print_issued_label, NormalFont, leftAlignment);
        printValue(model.issuedDate, NormalFont);
        printLineFeed(1);
        // The chalked line appears only for a positive timestamp, formatted with the application's
        // invoice date-time format and trimmed.
        if (model.lastChalkedDate > 0) {
            printText(R.string.print_chalked_label, NormalFont, leftAlignment);
            printValue(SecureParkApplication.getInvoiceDateTimeFormat().format(model.lastChalkedDate).trim(), NormalFont);
            printLineFeed(1);
        }

        // Prints the numeric user id when no badge number is set, otherwise the badge number under
        // its own label.
        if (isEmpty(model.badgeno)) {

            printText(R.string.print_user_label, NormalFont, leftAlignment);
            printValue(Integer.toString(model.userId), NormalFont);
            printLineFeed(1);
        } else {
            printText(R.string.print_badge_label, NormalFont, leftAlignment);
            printValue(model.badgeno, NormalFont);
            printLineFeed(1);

        }
        printText(R.string.print_location_label, NormalFont, leftAlignment);
        printValue(model.location, NormalFont);
        printLineFeed(1);
        printText(R.string.print_location_id_label, NormalFont, leftAlignment);
        printValue(model.locationId, NormalFont);
        printLineFeed(1);
        // Location details are preceded by a blank line.
        if (!isEmpty(model.locationDetails)) {
            printLineFeed(1);
            printText(R.string.print_location_details_label, NormalFont, leftAlignment);
            printValue(model.locationDetails, NormalFont);
            printLineFeed(1);
        }
        printLineFeed(1);
        printer.endTransactionPrint();
        printer.beginTransactionPrint();
        // VEHICLE
        drawHorizontalLine(0, 8);
        printText(R.string.print_vehicle_information_header, BoldFont, centerAlignment);
        printLineFeed(1);
        drawHorizontalLine(0, 0);
        printLineFeed(1);
        // Uses the same label list as the invoice block, so vehicle values line up with the
        // invoice values.
        setLabelLeftMargin(NormalFont, new int[]{
                R.string.print_invoice_label,
                R.string.print_issued_label,
                R.string.print_user_label,
                R.string.print_location_label,
                R.string.print_location_id_label,
                !isEmpty(model.locationDetails)
                ? R.string.print_location_details_label
                : R.string.print_invoice_label,
                R.string.print_license_plate_label,
                R.string.print_province_label,
                R.string.print_vehicle_make_label,
                R.string.print_vehicle_color_label
        });



        // The province and make values after these labels get the extra fixed pads set up by
        // flagPROVINCE and flagMAKE in printText, when the label strings match the literals there.
        printText(R.string.print_license_plate_label, NormalFont, leftAlignment);
        printValue(model.licensePlate, NormalFont);

        printLineFeed(1);

        printer.endTransactionPrint();
        printer.beginTransactionPrint();
        printText(R.string.print_province_label, NormalFont, leftAlignment);
        printValue(model.provinceState, NormalFont);

        printLineFeed(1);

        printText(R.string.print_vehicle_make_label, NormalFont, leftAlignment);
        printValue(model.vehicleMake, NormalFont);

        printLineFeed(1);

        printText(R.string.print_vehicle_color_label, NormalFont, leftAlignment);
        printValue(model.vehicleColor, NormalFont);

        printLineFeed(2);
        printer.endTransactionPrint();
        printer.beginTransactionPrint();

        // Vehicle Image
        if (!isEmpty(model.base64EncodedImage)) {
            // printImage also ignores empty input; the outer check additionally skips the trailing
            // feed.
            printImage(model.base64EncodedImage);
            printLineFeed(1);
        }
        printer.endTransactionPrint();
        printer.beginTransactionPrint();
        // VIOLATION
        drawHorizontalLine(0, 8);
        printText(R.string.print_violation_header, BoldFont, centerAlignment);
        printLineFeed(1);
        drawHorizontalLine(0, 0);
        printLineFeed(1);
        // This block prints in BoldFont, so its column is measured in BoldFont widths from the
        // amount-due label alone.
        setLabelLeftMargin(BoldFont, new int[]{
                R.string.print_amount_due_label
        });
        printText(R.string.print_amount_due_label, BoldFont, leftAlignment);
        printValue(model.formatAmount(model.amountDue), BoldFont);
        printLineFeed(2);
        printer.endTransactionPrint();
        printer.beginTransactionPrint();
        printText(R.string.print_remit_label, BoldFont, leftAlignment);
        printLineFeed(1);
        // The plural form is chosen by earlyPaymentDays and then formatted with that same number.
        String earlyPayment = String.format(delegate.getActivity()
                        .getResources()
                        .getQuantityString(R.plurals.print_early_payment_label, model.earlyPaymentDays),
                model.earlyPaymentDays);
        // The early-payment label widens the column only when that line will print, when both the
        // day count and the amount are positive; the same test guards the printing below.
        setLabelLeftMargin(BoldFont, new String[]{
                delegate.getActivity().getString(R.string.print_invoice_amount_label),
                model.earlyPaymentDays > 0 && model.earlyPaymentAmount > 0.0f
                        ? earlyPayment : ""
        });
        printText(R.string.print_invoice_amount_label, BoldFont, leftAlignment);
        printValue(model.formatAmount(model.amountDue), BoldFont);
        printLineFeed(1);
        printer.endTransactionPrint();
        printer.beginTransactionPrint();
        if (model.earlyPaymentDays > 0 && model.earlyPaymentAmount > 0.0f) {
            printText(earlyPayment, BoldFont, leftAlignment);
            printValue(model.formatAmount(model.earlyPaymentAmount), BoldFont);

            printLineFeed(2);
        }
        // Tax info and the maximum-days note appear only for a positive amount due; the note also
        // needs positive maximumPaymentDays.
        if (model.amountDue > 0) {
            printText(R.string.print_amount_tax_info, NormalFont, leftAlignment);
            printLineFeed(1);

            if (model.maximumPaymentDays > 0) {
                String maxDays = String.format(
                        delegate.getActivity()
                                .getResources()
                                .getQuantityString(R.plurals.print_max_days_info, model.maximumPaymentDays),
                        model.maximumPaymentDays);

                printText(maxDays, NormalFont, leftAlignment);
                printLineFeed(1);
            }
        }

        if (!isEmpty(model.additionalInformation)) {
            printText(model.additionalInformation, NormalFont, leftAlignment);
            printLineFeed(2);
        }
        printer.endTransactionPrint();
        printer.beginTransactionPrint();

        // Remarks and description labels count toward the column only when their values exist.
        setLabelLeftMargin(NormalFont, new String[]{
                delegate.getActivity().getString(R.string.print_violation_type_label),
                !isEmpty(model.comment)
                ? delegate.getActivity().getString(R.string.print_remarks_label)
                : "",
                !isEmpty(model.reasonDescription)
                ? delegate.getActivity().getString(R.string.print_description_label)
                : ""
        });


        // The type line has no trailing feed here; each optional line adds a feed before itself,
        // and two feeds end the block.
        printText(R.string.print_violation_type_label, NormalFont, leftAlignment);
        printValue(model.type, NormalFont);

        // The description prints before the remarks, whatever their order in the margin array
        // above.
        if (!Utils.isEmpty(model.reasonDescription)) {
            printLineFeed(1);
            printText(R.string.print_description_label, NormalFont, leftAlignment);
            printValue(model.reasonDescription, NormalFont);
        }

        if (!isEmpty(model.comment)) {
            printLineFeed(1);
            printText(R.string.print_remarks_label, NormalFont, leftAlignment);
            printValue(model.comment, NormalFont);
        }
        printLineFeed(2);
        printer.endTransactionPrint();
        printer.beginTransactionPrint();
        // The whole signature section, header included, prints only when a signature image is
        // present.
        if (!isEmpty(model.signatureBase64)) {
            drawHorizontalLine(0, 8);
            printText(R.string.print_signature, BoldFont, centerAlignment);
            printLineFeed(1);
            drawHorizontalLine(0, 0);
            printLineFeed(1);
            printImage(model.signatureBase64);
            printLineFeed(1);
        }
        printer.endTransactionPrint();
        printer.beginTransactionPrint();
        // PAYMENT ENQUIRIES
        drawHorizontalLine(0, 8);
        // The payment enquiries header always prints; its details depend on
        // showPaymentsAndEnquiries below.
        printText(R.string.print_payment_enquiries_header, BoldFont, centerAlignment);
        printLineFeed(1);
        drawHorizontalLine(0, 0);
        printLineFeed(1);
        printer.endTransactionPrint();
        printer.beginTransactionPrint();
        // Each contact line prints only with a non-empty value, and only present labels are
        // measured for the column; the mail section ends with two feeds, the others with one.
        if (model.showPaymentsAndEnquiries()) {
            setLabelLeftMargin(NormalFont, new String[]{
                    !isEmpty(model.url)
                            ? delegate.getActivity().getString(R.string.print_url_label)
                            : "",
                    !isEmpty(model.phoneNumber)
                            ? delegate.getActivity().getString(R.string.print_phone_label)
                            : "",
                    !isEmpty(model.email)
                            ? delegate.getActivity().getString(R.string.print_email_label)
                            : "",
                    !isEmpty(model.mailSection)
                            ? delegate.getActivity().getString(R.string.print_mail_label)
                            : ""
            });
            if (!isEmpty(model.url)) {
                printText(R.string.print_url_label, NormalFont, leftAlignment);
                printValue(model.url, NormalFont);
                printLineFeed(1);
            }
            if (!isEmpty(model.phoneNumber)) {
                printText(R.string.print_phone_label, NormalFont, leftAlignment);
                printValue(model.phoneNumber, NormalFont);
                printLineFeed(1);
            }
            if (!isEmpty(model.email)) {
                printText(R.string.print_email_label, NormalFont, leftAlignment);
                printValue(model.email, NormalFont);
                printLineFeed(1);
            }
            if (!isEmpty(model.mailSection)) {
                printText(R.string.print_mail_label, NormalFont, leftAlignment);
                printValue(model.mailSection, NormalFont);
                printLineFeed(2);
            }
        }
        printer.endTransactionPrint();
        printer.beginTransactionPrint();
        // Highlight text is centered in BoldFont and followed by two feeds.
        if (!isEmpty(model.highlight)) {
            printText(model.highlight, BoldFont, centerAlignment);
            printLineFeed(2);
        }
        printer.endTransactionPrint();
        printer.beginTransactionPrint();

        // Tax text is right aligned. This block has no fallback branch, so a size and style pair
        // outside the listed ones prints no text but still emits the two feeds. NORMAL with NORMAL
        // uses NormalFont here, not GNormalFont.
        if (!isEmpty(model.taxSection)) {
            if (model.taxSectionFontSize == InvoiceFontSize.SMALL &&
                    model.taxSectionStyle == InvoiceStyle.BOLD) {
                printText(model.taxSection, SmallBoldFont, rightAlignment);
            } else if (model.taxSectionFontSize == InvoiceFontSize.SMALL &&
                    model.taxSectionStyle == InvoiceStyle.NORMAL) {
                printText(model.taxSection, SmallFont, rightAlignment);
            } else if (model.taxSectionFontSize == InvoiceFontSize.NORMAL &&
                    model.taxSectionStyle == InvoiceStyle.BOLD) {
                printText(model.taxSection, NormalBoldFont, rightAlignment);
            } else if (model.taxSectionFontSize == InvoiceFontSize.NORMAL &&
                    model.taxSectionStyle == InvoiceStyle.NORMAL) {
                printText(model.taxSection, NormalFont, rightAlignment);
            } else if (model.taxSectionFontSize == InvoiceFontSize.LARGE &&
                    model.taxSectionStyle == InvoiceStyle.BOLD) {
                printText(model.taxSection, LargeBoldFont, rightAlignment);
            } else if (model.taxSectionFontSize == InvoiceFontSize.LARGE &&
                    model.taxSectionStyle == InvoiceStyle.NORMAL) {
                printText(model.taxSection, LargeFont, rightAlignment);
            } else if (model.taxSectionFontSize == InvoiceFontSize.XLARGE &&
                    model.taxSectionStyle == InvoiceStyle.BOLD) {
                printText(model.taxSection, XLargeBoldFont, rightAlignment);
            } else if (model.taxSectionFontSize == InvoiceFontSize.XLARGE &&
                    model.taxSectionStyle == InvoiceStyle.NORMAL) {
                printText(model.taxSection, XLargeFont, rightAlignment);
            }

            printLineFeed(2);
        }
        printer.endTransactionPrint();
        printer.beginTransactionPrint();
        // EXTRA
        if (!isEmpty(model.extra)) {
            // Extra text has no trailing feed of its own; the four feeds below end it.
            printText(model.extra, BoldFont, centerAlignment);
        }

        // Four blank lines finish the document before the last transaction is closed.
        printLineFeed(4);
        printer.endTransactionPrint();
    }

    /**
     * Delegates to Utils.isEmpty so every empty check in this class uses one definition.
     */
    private boolean isEmpty(String value) {
        return Utils.isEmpty(value);
    }
}
