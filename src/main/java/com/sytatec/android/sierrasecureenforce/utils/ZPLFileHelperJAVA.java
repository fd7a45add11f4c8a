/*
 * Builds the ticket print template from the ZebraOutput.zpl asset and keeps one stored copy per
 * patroller. fetchZPLFile and fetchStoredZPLBackup both read the asset, run it through
 * TicketPrinterUtil.getNewPrintableText and pair the result with the patroller id from default
 * shared preferences. The first saves it through saveZPLEntry; the second only returns it.
 * saveZPLEntry looks up the row for the current patroller id and then updates or inserts, while
 * the remaining methods pass straight to SQLDataManager.
 */
package com.sytatec.android.sierrasecureenforce.utils;

import android.content.Context;
import android.preference.PreferenceManager;

import com.sytatec.android.sierrasecureenforce.ContextHolder;
import com.sytatec.android.sierrasecureenforce.R;
import com.sytatec.android.sierrasecureenforce.SecureParkApplication;
import com.sytatec.android.sierrasecureenforce.data.SQLDataManager;
import com.sytatec.android.sierrasecureenforce.types.ZPLText;
import com.sytatec.android.sierrasecureenforce.zeebra.TicketPrinterUtil;

import java.io.IOException;
import java.io.InputStream;

public class ZPLFileHelperJAVA {

    public static void fetchZPLFile() {

        InputStream inputStream = null;
        String fileString = "";
        try {
            inputStream = SecureParkApplication.getAppContext().getAssets().open("ZebraOutput.zpl");
        } catch (IOException e) {
            e.printStackTrace();
        }
        // If the asset could not be opened, the text stays empty and an entry with empty text is
        // still built and saved.
        if (inputStream != null) {
            fileString = TicketPrinterUtil.getInstance().getNewPrintableText( SecureParkApplication.convertStreamToString(inputStream));
        }

        final Context context = ContextHolder.getInstance().getContext();
        // A patroller id missing from preferences becomes an empty string, which is then used as
        // the key.
        final String patrollerId = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(SecureParkApplication.getAppContext().getString(R.string.patroller_id), "");

        ZPLText newZPLFile = new ZPLText(patrollerId, fileString);
        saveZPLEntry(newZPLFile);
    }

    public static ZPLText fetchStoredZPLBackup() {
        InputStream inputStream = null;
        String fileString = "";
        try {
            inputStream = SecureParkApplication.getAppContext().getAssets().open("ZebraOutput.zpl");
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (inputStream != null) {
            fileString = TicketPrinterUtil.getInstance().getNewPrintableText( SecureParkApplication.convertStreamToString(inputStream));
        }

        final Context context = ContextHolder.getInstance().getContext();
        final String patrollerId = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(SecureParkApplication.getAppContext().getString(R.string.patroller_id), "");

        // Same template and id as fetchZPLFile, returned to the caller without touching storage.
        return new ZPLText(patrollerId, fileString);
    }

    public static void saveZPLEntry(ZPLText newZPLFile) {
        // The existence check uses the patroller id in preferences at call time, not any id inside
        // the passed item.
        ZPLText existingFile = retrieveZPLEntry();
        if (existingFile != null) {
            updateZPLEntry(newZPLFile);
        } else {
            insertZPLEntry(newZPLFile);
        }
    }

    public static void insertZPLEntry(ZPLText newZPLFile) {
        SQLDataManager.getInstance().saveZPL(newZPLFile);
    }

    public static ZPLText retrieveZPLEntry() {
        final Context context = ContextHolder.getInstance().getContext();
        final String patrollerId = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(context.getString(R.string.patroller_id), "");

        return SQLDataManager.getInstance().getZPLFromStorage(patrollerId);
    }

    public static void updateZPLEntry(ZPLText item) {
        SQLDataManager.getInstance().updateZPL(item);
    }

    public static void deleteZPLEntry(ZPLText item) {
        SQLDataManager.getInstance().deleteZPL(item);
    }

}
