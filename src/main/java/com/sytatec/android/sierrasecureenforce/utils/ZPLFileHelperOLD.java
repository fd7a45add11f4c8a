/*
 * Downloads the ticket print template from the server and stores one copy per patroller, with the
 * same save, insert, retrieve, update and delete steps as the asset-based helper. fetchZPLFile
 * reads the patroller id from default shared preferences, then enqueues ZPLService.getZPLFile. On
 * a 200 reply with a non-empty body it saves the text through saveZPLEntry, which updates the
 * patroller's existing row or inserts a new one. Outcomes are reported through Utils.log.
 */
package com.sytatec.android.sierrasecureenforce.utils;

import android.content.Context;
import android.preference.PreferenceManager;

import com.sytatec.android.sierrasecureenforce.ContextHolder;
import com.sytatec.android.sierrasecureenforce.R;
import com.sytatec.android.sierrasecureenforce.data.SQLDataManager;
import com.sytatec.android.sierrasecureenforce.network.RetrofitClientInstance;
import com.sytatec.android.sierrasecureenforce.network.utils.ZPLService;
import com.sytatec.android.sierrasecureenforce.types.ZPLText;

import java.util.Date;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ZPLFileHelperOLD {

    public static void fetchZPLFile(){

        ZPLService service = RetrofitClientInstance.getRetrofitInstance(true).create(ZPLService.class);

        final Context context = ContextHolder.getInstance().getContext();
        final String patrollerId = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(context.getString(R.string.patroller_id), "");
        // The call is asynchronous. patrollerId was read before it, so the saved entry carries the
        // id that was set when the fetch started.
        Call<String> request = service.getZPLFile(
        );
        request.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                // Replies with any code other than 200 are neither saved nor logged.
                if (response.code() == 200) {
                    if(response.body().length() > 0) {
                        // Utils.log writes only the tag and the last argument, so this records
                        // "ZPL fetch.Retrieved ZPL file.".
                        Utils.log("ZPL fetch.", Utils.nowTicks(), "",
                                new Date().getTime(), "Retrieved ZPL file.", "Retrieved ZPL file.");
                        ZPLText newZPLFile = new ZPLText(patrollerId, response.body());
                        saveZPLEntry(newZPLFile);
                    }else{
                        Utils.log("ZPL fetch error:", Utils.nowTicks(), "",
                                new Date().getTime(), "No ZPL file returned.", "No ZPL file returned.");
                    }
                }
            }
            @Override
            public void onFailure(Call<String> call, Throwable t) {
                // Network failures log only the throwable's message as the error text.
                Utils.log("ZPL fetch Error: ", Utils.nowTicks(), "",
                        null, null, t.getMessage());
            }
        });
    }

    public static void saveZPLEntry(ZPLText newZPLFile){
        // Update or insert is chosen by looking up the row for the patroller id in preferences at
        // this moment.
        ZPLText existingFile = getZPLEntry();
        if(existingFile != null){
            updateZPLEntry(newZPLFile);
        }else {
            insertZPLEntry(newZPLFile);
        }
    }

    public static void insertZPLEntry(ZPLText newZPLFile) {
        SQLDataManager.getInstance().saveZPL(newZPLFile);
    }

    public static ZPLText getZPLEntry()
    {
        final Context context = ContextHolder.getInstance().getContext();
        final String patrollerId = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(context.getString(R.string.patroller_id), "");

        return SQLDataManager.getInstance().getZPLFromStorage(patrollerId);
    }

    public static void updateZPLEntry(ZPLText item)
    {
        SQLDataManager.getInstance().updateZPL(item);
    }

    public static void deleteZPLEntry(ZPLText item)
    {
        SQLDataManager.getInstance().deleteZPL(item);
    }

}
