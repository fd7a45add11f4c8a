/*
 * Uploads one plate activity to the server through a Retrofit service and mirrors the outcome in
 * the local SQL store. The constructor can queue a local save first. sendPlateActivity then works
 * on a background task: it borrows a linked activity's record id when needed, posts the activity,
 * and writes the server-assigned id, or 0 on an unusable response, back by GUID before notifying
 * the wrapped listener. Static helpers wrap SQLDataManager loads, updates and deletes. The save
 * and the send both use AsyncTask.execute, whose default serial executor runs the save first when
 * the two are queued in that order.
 */
package com.sytatec.android.sierrasecureenforce.utils;

import android.os.AsyncTask;
import android.os.Environment;

import com.google.gson.JsonPrimitive;
import com.sytatec.android.sierrasecureenforce.data.SQLDataManager;
import com.sytatec.android.sierrasecureenforce.network.Reachability;
import com.sytatec.android.sierrasecureenforce.network.RetrofitClientInstance;
import com.sytatec.android.sierrasecureenforce.network.utils.LPRService;
import com.sytatec.android.sierrasecureenforce.types.PlateActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements PlateSenderListener only to forward both callbacks to the listener given to the
 * constructor.
 */
public class PlateSender implements PlateSenderListener {
    private final PlateSenderListener plateSenderListener;

    PlateActivity thisplateActivity;
    /**
     * Passed to getHashMap when the request is built, and echoed back in both listener callbacks.
     */
    final boolean fromOffline;

    public PlateSender(PlateActivity plateActivity, PlateSenderListener plateSenderListener, boolean saveInSQL, boolean _fromOffline) {
        thisplateActivity = plateActivity;
        this.plateSenderListener = plateSenderListener;
        fromOffline = _fromOffline;

        // Queued on the serial AsyncTask executor, so this save finishes before a send queued
        // later.
        if (saveInSQL)
            AsyncTask.execute(() -> savePlateActivity(plateActivity));
    }

    public void sendPlateActivity() {

        // With no activity there is nothing to send, and the listener is not called.
        if (thisplateActivity==null) {
            return;
        }

        Utils.log("PlateSender - Send Plate Activity ", Utils.nowTicks(), "", null, null,
                String.format("ActivityTypeId: %1$s - Lot ID: %2$s - PlateNumber: %3$s", Integer.toString(thisplateActivity.getActivityType().getActivityTypeId()), thisplateActivity.getLotId(), thisplateActivity.getPlateNumber()));

        LPRService service = RetrofitClientInstance.getRetrofitInstance().create(LPRService.class);

        AsyncTask.execute(() -> {


            // A linked activity lends its server record id when this one has none yet; for
            // example, an own id of 0 and a linked id of 57 sends 57.
            if (!thisplateActivity.getLinkedGUID().isEmpty()) {

                PlateActivity pa = getPlateActivity(thisplateActivity.getLinkedGUID());


                if (thisplateActivity.getPlateActivityRecordId() == 0)
                    thisplateActivity.setPlateActivityRecordId(pa.getPlateActivityRecordId());

            }

            // enqueue hands the HTTP call to Retrofit and returns at once; the callback methods
            // run later.
            Call<JsonPrimitive> call = service.sendActivity(thisplateActivity.getHashMap(fromOffline));
            call.enqueue(new Callback<JsonPrimitive>() {
                @Override
                public void onResponse(Call<JsonPrimitive> call, Response<JsonPrimitive> response) {

                    // Only 200 and 201 count as success; any other status stores 0 as the record
                    // id and still goes to PlateSenderCallback, not to the network-error path.
                    if (response.code() == 200 || response.code() == 201)  {

                        Utils.log("PlateSender - Send Plate Activity Success", Utils.nowTicks(), "", null, null,
                                String.format("ActivityTypeId: %1$s - Lot ID: %2$s - PlateNumber: %3$s", Integer.toString(thisplateActivity.getActivityType().getActivityTypeId()), thisplateActivity.getLotId(), thisplateActivity.getPlateNumber()));


                        // A numeric body is the server-assigned record id and is saved against
                        // this activity's GUID; a non-numeric body is logged with the status code
                        // and stores 0.
                        if (response.body().isNumber()) {

                            updateRecord(thisplateActivity.getGuid(), response.body().getAsInt());
                        }
                        else {
                            Utils.log("PlateSender - Send Plate Activity Error", Utils.nowTicks(), "", null, null,
                                    Integer.toString(response.code()));
                            updateRecord(thisplateActivity.getGuid(), 0);
                        }

                    }
                    else {

                        updateRecord(thisplateActivity.getGuid(), 0);
                        Utils.log("PlateSender - Send Plate Activity Error", Utils.nowTicks(), "", null, null,
                                Integer.toString(response.code()));
                    }

                    PlateSenderCallback(fromOffline);
                }

                @Override
                public void onFailure(Call<JsonPrimitive> call, Throwable t) {
                    Utils.log("PlateSender - Send Plate Activity Error ", Utils.nowTicks(), "", null, null,
                            t.getMessage());

                    // Compares the exact class, so subclasses of IOException skip this branch;
                    // offline mode is switched on only when the connectivity check also fails.
                    if (t.getClass() == IOException.class) {
                        if (!Reachability.isInternetConnected()) {
                            Reachability.enableOfflineModeOnFailure();
                        }
                    }

                    // On a network failure nothing is written to the SQL store, so the record
                    // keeps whatever id it already had.
                    PlateSenderNetworkError(fromOffline);
                }
            });
        });
    }

    private void deleteImages() {
        // Builds two image paths under external storage from the plate number, one plain and one
        // context image, and deletes whichever of them exist.
        String root = Environment.getExternalStorageDirectory() + "/Securepark_HH_LPR";
        File imageFile = new File(root + "/anpr_" + thisplateActivity.getPlateNumber() + ".jpg");
        File contextImageFile = new File(root + "/anprContext_" + thisplateActivity.getPlateNumber() + ".jpg");
        if (imageFile.exists()) imageFile.delete();
        if (contextImageFile.exists()) contextImageFile.delete();
    }

    public static void deleteOldPlateActivities() {

            // Loading runs off the caller's thread, and each delete is queued as its own task
            // behind this one.
            AsyncTask.execute(() -> {

                ArrayList<PlateActivity> oldPlateActivities = SQLDataManager.getInstance().loadOldPlateActivities();

                if (oldPlateActivities.size() > 0) {

                    for (PlateActivity plateActivity : oldPlateActivities) {

                        deletePlateActivity(plateActivity.getGuid());
                    }
                }
            });

    }

    public void savePlateActivity(PlateActivity plateActivity) {
        SQLDataManager.getInstance().savePlateActivity(plateActivity);
    }

    /**
     * These loaders run their SQLDataManager queries synchronously on the caller's thread.
     */
    public static ArrayList<PlateActivity> getStoredPlateActivities() {
        return SQLDataManager.getInstance().loadPlateActivity();
    }

    public static PlateActivity getPlateActivity(String guidPlateActivity) {
        return SQLDataManager.getInstance().loadPlateActivity(guidPlateActivity);
    }

    public static PlateActivity getPlateActivityByPlate(String plateNumber) {
        return SQLDataManager.getInstance().loadLatestPlateActivityByPlate(plateNumber);
    }

    /**
     * Runs synchronously on the calling thread; from onResponse that is the Retrofit callback's
     * thread.
     */
    public static void updateRecord(String guidPlateActivity, int plateActivityId) {

        SQLDataManager.getInstance().updateWithPlateActivityRecordId(guidPlateActivity, plateActivityId);
    }

    /**
     * Returns at once; the delete itself is queued on the background executor.
     */
    public static void deletePlateActivity(String guidPlateActivity) {
        AsyncTask.execute(() -> SQLDataManager.getInstance().deletePlateActivity(guidPlateActivity));
    }


    /**
     * These forwarding methods satisfy the interface by passing each event on to the wrapped
     * listener.
     */
    @Override
    public void PlateSenderCallback(boolean fromOffline) {
        plateSenderListener.PlateSenderCallback(fromOffline);
    }

    @Override
    public void PlateSenderNetworkError(boolean fromOffline) {
        plateSenderListener.PlateSenderNetworkError(fromOffline);
    }
}
