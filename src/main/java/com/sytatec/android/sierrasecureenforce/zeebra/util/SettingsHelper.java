package com.sytatec.android.sierrasecureenforce.zeebra.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.sytatec.android.sierrasecureenforce.R;

/**
 * Printer settings in the default SharedPreferences. The printer type is stored under the key of
 * the "printer_type" ListPreference, which SettingsFragment reads too.
 */
public class SettingsHelper {
    private static final String PRINTER_TYPE_KEY = "printer_type";
    private static final String ZEBRA_MAC_ADDRESS_KEY = "zebra_mac_address";

    public static String getCurrentPrinterType(Context context) {
        return prefs(context).getString(PRINTER_TYPE_KEY, context.getString(R.string.printer_type_bixolon));
    }

    public static void setCurrentPrinterType(Context context, String printerType) {
        prefs(context).edit().putString(PRINTER_TYPE_KEY, printerType).apply();
    }

    /**
     * Null until a Zebra printer has been chosen.
     */
    public static String getZebraMacAddress(Context context) {
        return prefs(context).getString(ZEBRA_MAC_ADDRESS_KEY, null);
    }

    public static void setZebraMacAddress(Context context, String macAddress) {
        prefs(context).edit().putString(ZEBRA_MAC_ADDRESS_KEY, macAddress).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
