package com.sytatec.android.sierrasecureenforce.utils.PrinterControl;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * The app's receipt printer: an ESC/POS printer (3-inch, 576 dots a line) reached over a
 * Bluetooth serial (SPP) link. Bytes written between beginTransactionPrint and
 * endTransactionPrint are sent together.
 */
public class BixolonPrinter {
    public static final int ATTRIBUTE_FONT_A = 1;
    public static final int ATTRIBUTE_FONT_B = 2;
    public static final int ATTRIBUTE_BOLD = 4;

    // Values of ESC a
    public static final int ALIGNMENT_LEFT = 0;
    public static final int ALIGNMENT_CENTER = 1;
    public static final int ALIGNMENT_RIGHT = 2;

    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final int LINE_WIDTH = 576;
    private static final String TAG = "BixolonPrinter";

    private final Context context;
    private BluetoothSocket socket;
    private OutputStream output;
    private String deviceName;
    private final ByteArrayOutputStream transaction = new ByteArrayOutputStream();
    private boolean inTransaction;

    public BixolonPrinter(Context context) {
        this.context = context;
    }

    /**
     * Connects to the printer at btAddress and waits for the link, so the result is known on
     * return. Only Bluetooth is supported, whatever portType and async say.
     */
    public boolean printerOpen(int portType, String name, String btAddress, boolean async) {
        try {
            BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothDevice device = manager.getAdapter().getRemoteDevice(btAddress);
            socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
            socket.connect();
            output = socket.getOutputStream();
            deviceName = name;
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Cannot connect to " + btAddress, e);
            printerClose();
            return false;
        }
    }

    public void printerClose() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                Log.e(TAG, "Cannot close the printer connection", e);
            }
        }
        socket = null;
        output = null;
        inTransaction = false;
        transaction.reset();
    }

    public void beginTransactionPrint() {
        transaction.reset();
        inTransaction = true;
    }

    public void endTransactionPrint() {
        inTransaction = false;
        send(transaction.toByteArray());
        transaction.reset();
    }

    /**
     * size is an ESC/POS character size (GS !): the high nibble is the width multiplier less one,
     * the low nibble the height multiplier less one; a nibble over 7 means normal size.
     */
    public boolean printText(String text, int alignment, int attributes, int size) {
        int width = (size >> 4) & 0x0F;
        int height = size & 0x0F;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(new byte[] {0x1B, 0x61, (byte) alignment}, 0, 3);
        bytes.write(new byte[] {0x1B, 0x4D, (byte) ((attributes & ATTRIBUTE_FONT_B) != 0 ? 1 : 0)}, 0, 3);
        bytes.write(new byte[] {0x1B, 0x45, (byte) ((attributes & ATTRIBUTE_BOLD) != 0 ? 1 : 0)}, 0, 3);
        bytes.write(new byte[] {0x1D, 0x21, (byte) (((width > 7 ? 0 : width) << 4) | (height > 7 ? 0 : height))}, 0, 3);
        byte[] data = text.getBytes(StandardCharsets.ISO_8859_1);
        bytes.write(data, 0, data.length);
        return send(bytes.toByteArray());
    }

    /**
     * Prints the bitmap as a GS v 0 raster image, scaled to width (at most the line width).
     * Pixels darker than the brightness threshold (0-100, higher gives a lighter print) and not
     * transparent are printed black; halftone is not used, every image is thresholded.
     */
    public void printImage(Bitmap bitmap, int width, int alignment, int brightness, int halftone) {
        int w = Math.min(width, LINE_WIDTH);
        int h = Math.max(1, bitmap.getHeight() * w / bitmap.getWidth());
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, w, h, true);
        int[] pixels = new int[w * h];
        scaled.getPixels(pixels, 0, w, 0, 0, w, h);
        int threshold = 255 * (100 - brightness) / 100;
        int rowBytes = (w + 7) / 8;

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(new byte[] {0x1B, 0x61, (byte) alignment}, 0, 3);
        bytes.write(new byte[] {0x1D, 0x76, 0x30, 0x00,
                (byte) rowBytes, (byte) (rowBytes >> 8), (byte) h, (byte) (h >> 8)}, 0, 8);
        for (int y = 0; y < h; y++) {
            for (int xByte = 0; xByte < rowBytes; xByte++) {
                int b = 0;
                for (int bit = 0; bit < 8; bit++) {
                    int x = xByte * 8 + bit;
                    if (x < w) {
                        int p = pixels[y * w + x];
                        int luminance = (Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114) / 1000;
                        if (Color.alpha(p) >= 128 && luminance < threshold)
                            b |= 0x80 >> bit;
                    }
                }
                bytes.write(b);
            }
        }
        if (scaled != bitmap)
            scaled.recycle();
        send(bytes.toByteArray());
    }

    public void directIO(int command, byte[] data) {
        send(data);
    }

    public int getRecLineWidth() {
        return LINE_WIDTH;
    }

    public String getPosPhysicalDeviceName() {
        return deviceName;
    }

    private boolean send(byte[] data) {
        if (inTransaction) {
            transaction.write(data, 0, data.length);
            return true;
        }
        try {
            output.write(data);
            output.flush();
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Cannot write to the printer", e);
            return false;
        }
    }
}
