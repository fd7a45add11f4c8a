/*
 * Records tire chalk events locally, sends them to the LPR service, and answers whether a plate
 * already has an active chalk in a lot. An instance wraps one TireChalk and a listener. The
 * constructor can store the chalk, then sendTireChalk or addTireChalkAsSession posts it through
 * Retrofit and relays each outcome to the listener through the helper's own listener methods. The
 * static methods read and delete stored chalks through the SQLDataManager singleton. They judge a
 * chalk active either within a rolling number of reset hours or since a daily reset time of day.
 * When offline mode is on, denyTireChalk uses that check to refuse a session.
 */
package com.sytatec.android.sierrasecureenforce.utils;

import com.google.gson.JsonPrimitive;
import com.sytatec.android.sierrasecureenforce.SecureParkApplication;
import com.sytatec.android.sierrasecureenforce.data.SQLDataManager;
import com.sytatec.android.sierrasecureenforce.network.Reachability;
import com.sytatec.android.sierrasecureenforce.network.RetrofitClientInstance;
import com.sytatec.android.sierrasecureenforce.network.utils.LPRService;
import com.sytatec.android.sierrasecureenforce.types.LotItem;
import com.sytatec.android.sierrasecureenforce.types.PowerEnforcementItem;
import com.sytatec.android.sierrasecureenforce.types.TireChalk;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TireChalkHelper implements TireChalkSenderListener {

    /**
     * The chalk that every instance method sends or marks, matched in storage by its guid.
     */
    TireChalk thisTireChalk;
    private TireChalkSenderListener tireChalkSenderListener;

//region Intializers
    public TireChalkHelper(TireChalk tireChalk, TireChalkSenderListener listener, boolean saveTC) {
        thisTireChalk = tireChalk;
        this.tireChalkSenderListener = listener;
        // Storing first gives the later markTireChalkSent and deleteTireChalk calls a row with
        // this guid to act on.
        if (saveTC){
            saveTireChalk(thisTireChalk);
        }
    }

    public void sendTireChalk(final boolean isAllowanceCall) {

        Utils.log("Tire chalk sender", Utils.nowTicks(), "", null, null, String.format("Lot ID: %1$s - Plate: %2$s",thisTireChalk.getLotId(), thisTireChalk.getPlateNumber()));
        LPRService lprService = RetrofitClientInstance.getRetrofitInstance().create(LPRService.class);
        HashMap<String, Object> map = thisTireChalk.getHashMap();
        // Integer.parseInt throws NumberFormatException if the chalk's lot id is not numeric, and
        // this lookup runs before any network work.
        LotItem lotItem = SQLDataManager.getInstance().getLot(Integer.parseInt(thisTireChalk.getLotId()));
        // With no connection, the plate is also saved as a power enforcement item with source 7,
        // expiring at the chalk's expiry date; the request below is enqueued either way.
        if(!Reachability.isConnected()){

            savePowerEnforcementItem(thisTireChalk.getPlateNumber(), lotItem, thisTireChalk.getExpiryDate(),true);
        }
        lprService.tirechalk(map).enqueue(new Callback<JsonPrimitive>() {
            @Override
            public void onResponse(Call<JsonPrimitive> call, Response<JsonPrimitive> response) {

                // Any HTTP response, including error codes, marks the row sent, but only a 200
                // deletes it.
                TireChalkHelper.markTireChalkSent(thisTireChalk.getGuid());

                if (response.code() == 200) {
                    SQLDataManager.getInstance().deleteTireChalk(thisTireChalk.getGuid());
                }
                // The listener gets the raw status code for every response, not only 200.
                TireChalkSenderCallback(response.code(), thisTireChalk.getPlateNumber(), isAllowanceCall);
            }

            @Override
            public void onFailure(Call<JsonPrimitive> call, Throwable t) {
                // A transport failure leaves the stored row neither marked nor deleted.
                TireChalkSenderNetworkError(t);
            }
        });
    }

    public void addTireChalkAsSession(final boolean isAllowanceCall) {

        Utils.log("Tire chalk as session sender", Utils.nowTicks(), "", null, null, String.format("Lot ID: %1$s - Plate: %2$s", thisTireChalk.getLotId(), thisTireChalk.getPlateNumber()));
        LPRService lprService = RetrofitClientInstance.getRetrofitInstance().create(LPRService.class);
        // Uses the add-session map and the offline endpoint; unlike sendTireChalk, a 200 here only
        // marks the row sent and does not delete it.
        HashMap<String, Object> map = thisTireChalk.getAddSessionHashMap();
        lprService.tirechalkFromOffline(map).enqueue(new Callback<JsonPrimitive>() {
            @Override
            public void onResponse(Call<JsonPrimitive> call, Response<JsonPrimitive> response) {
                TireChalkHelper.markTireChalkSent(thisTireChalk.getGuid());

                TireChalkSenderCallbackFromOffline(response.code(), thisTireChalk.getPlateNumber(), isAllowanceCall);
            }

            @Override
            public void onFailure(Call<JsonPrimitive> call, Throwable t) {
                TireChalkSenderNetworkError(t);
            }
        });
    }

    /**
     * timeTirechalk is an epoch-millisecond expiry; source 7 marks tire chalk entries and 0 any
     * other.
     */
    public void savePowerEnforcementItem(String plateNumber, LotItem lotItem, long timeTirechalk, boolean isTirechalk) {
        //Create a PowerEnforcementItem with expiration time

        PowerEnforcementItem pei = createPowerEnforcementItemForTireChalk(plateNumber, lotItem, timeTirechalk);
        // The expiry ends up stored twice: as formatted text set in
        // createPowerEnforcementItemForTireChalk and as epoch milliseconds here.
        pei.setExpiryDateEpoch(timeTirechalk);
        if (isTirechalk) {
            //Source ID used for tire chalk entries
            pei.setSourceID(7);
        } else {
            pei.setSourceID(0);
        }
        savePowerEnforcementItem(pei);
    }


    /**
     * Checks if a tire chalk has previously occurred in the lot on the plate number
     * within the lot's tire chalking reset period (in hours)
     **/
    public static boolean containsActiveTireChalk(String plateNumber, LotItem lotItem) {
        ArrayList<TireChalk> tireChalk = getActiveTireChalkList(plateNumber, lotItem);
        return tireChalk.size() > 0;
    }

    public static ArrayList<TireChalk> getActiveTireChalkList(String plateNumber, LotItem lotItem) {
        // Turns reset hours into a negative millisecond offset, e.g. 24 hours gives -86,400,000,
        // so the cutoff below is that long before now.
        int timeFrameInMilliseconds = lotItem.getLPRTireChalkingReset() * -1 * 60 * 60 * 1000;
        Calendar startCalendar = Calendar.getInstance();
        startCalendar.add(Calendar.MILLISECOND, timeFrameInMilliseconds);
        // The cutoff goes to the query as epoch milliseconds, scoped to this plate and lot id.
        return SQLDataManager.getInstance().loadActiveTireChalkList(plateNumber, lotItem.getId(), startCalendar.getTime().getTime());
    }

    /**
     * Checks if a tire chalk has previously occurred in the lot on the plate number
     * since the lot's tire chalking reset time
     */
    public static boolean containsActiveTireChalkWithinTime(String plateNumber, LotItem lot) {
        int tireChalkingHourReset = lot.getLPRTireChalkingReset();
        String tireChalkingResetTime = lot.getLPRTireChalkingResetTime();

        // An empty reset time falls back to the rolling window of reset hours; a null string would
        // throw here.
        if (tireChalkingResetTime.length() == 0){
            return containsActiveTireChalk(plateNumber, lot);
        }

        //Parse time string
        Date parsedDate = Utils.convertFromUTCToDate(Utils.formatStringDate(tireChalkingResetTime));
        Calendar resetCalendar = Calendar.getInstance();
        resetCalendar.setTime(parsedDate);
        Calendar compareCalendar = Calendar.getInstance();
        // Builds today's reset instant in the device time zone and steps back a day if it is still
        // ahead, e.g. reset 06:00 at 03:00 gives yesterday 06:00, at 10:00 today 06:00.
        compareCalendar.set(Calendar.HOUR_OF_DAY, resetCalendar.get(Calendar.HOUR_OF_DAY));
        compareCalendar.set(Calendar.MINUTE, resetCalendar.get(Calendar.MINUTE));
        compareCalendar.set(Calendar.SECOND, resetCalendar.get(Calendar.SECOND));
        if (compareCalendar.after(Calendar.getInstance())) {
            compareCalendar.add(Calendar.DATE, -1);
        }

        //Identify if one exists
        ArrayList<TireChalk> list = SQLDataManager.getInstance().loadActiveTireChalkList(plateNumber, lot.getId(), compareCalendar.getTime().getTime());
        if (list.size() > 0) {
            return true;
        }

        //Return false
        return false;
    }

    /**********
     * Power Enforcement Helpers
     ***********/

    public static Date generateExpiryDateForLot(LotItem lotItem) {
        //Determine how long to generate the expiration date
        Date nowMillis = new Date();
        // Adds grace period plus chalking duration in minutes, e.g. 10 + 120 gives 130 minutes
        // from now; the UTC calendar does not change the returned instant.
        Calendar expiryCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        expiryCalendar.setTime(nowMillis);
        expiryCalendar.add(Calendar.MINUTE, (lotItem.getGracePeriod() + lotItem.getLPRTireChalkingDuration()));
        return expiryCalendar.getTime();
    }

    public PowerEnforcementItem createPowerEnforcementItemForTireChalk(String plateNumber, LotItem lotItem, long timeTirechalk) {
        // The plate is upper-cased and the created time is passed as Date.toString text of now.
        PowerEnforcementItem pei = new PowerEnforcementItem(plateNumber.toUpperCase(), Calendar.getInstance().getTime().toString(), lotItem.getId());
        //Set all the default values for the tire chalk
        pei.setColor("UNSPECIFIED");
        pei.setMake("UNSPECIFIED");
        pei.setSource("TireChalk");
        pei.setStallNumber("");
        pei.setViolationCount(0);
        pei.setTowCount(0);
        pei.setReference("");
        pei.setStallNumber("");
        //Set the expiry date
        Calendar dateExpires = Calendar.getInstance();
        dateExpires.setTimeInMillis(timeTirechalk);
        // Formats the epoch-millisecond expiry with the application's shared date-time parser.
        pei.setExpiryDate(SecureParkApplication.getDateTimeParser().format(dateExpires.getTime()));
        return pei;
    }

    public void savePowerEnforcementItem(PowerEnforcementItem powerEnforcementItem) {
        //Add it to the PowerEnforcement table and save
        ArrayList<PowerEnforcementItem> peiList = new ArrayList<PowerEnforcementItem>();
        peiList.add(powerEnforcementItem);
        // Only the single item is handed to the data manager.
        SQLDataManager.getInstance().updatePowerEnforcementItemsWithTireChalk(powerEnforcementItem);
    }

    /**********
     * Stored
     ***********/
    public void saveTireChalk(TireChalk tireChalk) {
        SQLDataManager.getInstance().saveTireChalk(tireChalk);
    }

    public static void syncTireChalkToDB(TireChalk tireChalk) {
        //Verify if the tire chalk already exists on the database, if it does don't add api object to db.
        boolean canAddStoredTireChalk = true;
        // Skips the save when a stored chalk for the same plate and lot lies strictly within 60
        // seconds either side, e.g. event 1,000,000 ms rejects 1,050,000 but keeps 1,060,000.
        ArrayList<TireChalk> tireChalkList = SQLDataManager.getInstance().loadTireChalkList(tireChalk.getPlateNumber(), Integer.parseInt(tireChalk.getLotId()));
        for (TireChalk tChalk : tireChalkList) {
            if ((tChalk.getEventDate() > (tireChalk.getEventDate() - 60 * 1000)) && (tChalk.getEventDate() < (tireChalk.getEventDate() + (60 * 1000)))) {
                canAddStoredTireChalk = false;
                break;
            }
        }

        if (canAddStoredTireChalk) {
            //Save it to the database
            SQLDataManager.getInstance().saveTireChalk(tireChalk);
        }
    }

    public static ArrayList<TireChalk> getStoredTireChalks() {
        return SQLDataManager.getInstance().loadTireChalk(false);
    }

    public static TireChalk getTireChalk(String guid) {
        return SQLDataManager.getInstance().loadTireChalk(guid);
    }

    public static TireChalk getTireChalk(String plate, int lotId) {
        return SQLDataManager.getInstance().getTireChalk(plate, lotId);
    }

    public static TireChalk getLatestTireChalk(String plate, int lotId) {
        return SQLDataManager.getInstance().getLatestTireChalk(plate, lotId);
    }

    /**
     * Deletes each chalk by its guid, one storage call per item.
     */
    public void deleteTireChalks(ArrayList<TireChalk> tireChalks) {
        for (TireChalk tireChalk : tireChalks) {
            deleteTireChalk(tireChalk.getGuid());
        }
    }

    public static void deleteTireChalk(String id) {
        SQLDataManager.getInstance().deleteTireChalk(id);
    }

    public static void delete24HourOldTireChalks() {
        SQLDataManager.getInstance().deleteTireChalk24HoursOld();
    }

    /**
     * Marks the stored row with this guid as sent.
     */
    public static void markTireChalkSent(String id){SQLDataManager.getInstance().markTireChalkSent(id);  }


    /**********
     * Offline Mode
     ***********/

    public static boolean allowTireChalkSession(String plateNumber, LotItem lotItem) {
        ArrayList<TireChalk> tireChalkList = SQLDataManager.getInstance().loadTireChalkList(plateNumber, lotItem.getId());
        Calendar now = Calendar.getInstance();
        // True only when no chalk is stored for this plate and lot.
        boolean canTireChalk = tireChalkList.size() == 0;

        //Tire Chalk counts per session
        if (lotItem.getLPRTireChalkingResetOption() != 2){
            //Set the calendar at a time based on the reset time in hours
            Calendar toCompareCalendar = Calendar.getInstance();
            int hours = lotItem.getLPRTireChalkingReset()*-1;
            toCompareCalendar.add(Calendar.HOUR, hours);
            ArrayList<TireChalk> activeTireChalks = new ArrayList<>();
            // Returns true as soon as the first listed chalk is older than the cutoff; if the
            // first is active, the loop never returns and the list being nonempty makes the result
            // false. E.g. with 4 reset hours, a first chalk 5 hours old allows, 1 hour old denies,
            // whatever follows in the list.
            for (TireChalk tireChalk : tireChalkList) {
                if (tireChalk.getEventDate() > toCompareCalendar.getTime().getTime()) {
                    activeTireChalks.add(tireChalk);
                }
                //Allow as soon as a checked tire chalk is not active while none were active before it
                if (activeTireChalks.size() == 0) {
                    return true;
                }
            }
            return canTireChalk;
        }

        //Tire Chalk at a time of day
        if(tireChalkList.size() == 0 ){
            //There are not previous tire chalk bypass
            return true;
        }
        Calendar resetCalendar = Calendar.getInstance();
        // Parsed without the UTC conversion that containsActiveTireChalkWithinTime applies.
        Date parsedDate = Utils.formatStringDate(lotItem.getLPRTireChalkingResetTime());
        Calendar parsedDateCalendar = Calendar.getInstance();
        parsedDateCalendar.setTimeInMillis(parsedDate.getTime());
        // Today's date at the reset hour and minute with seconds zeroed; the previous day's reset
        // is derived from it.
        resetCalendar.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH),parsedDateCalendar.get(Calendar.HOUR_OF_DAY),parsedDateCalendar.get(Calendar.MINUTE),0);
        Calendar previousDayCalendar = Calendar.getInstance();
        previousDayCalendar.setTimeInMillis(resetCalendar.getTimeInMillis());
        previousDayCalendar.add(Calendar.DATE, -1);

        ArrayList<TireChalk> activeTireChalks = new ArrayList<>();
        // Before today's reset the window is yesterday's reset up to today's, e.g. reset 06:00 at
        // 03:00 counts chalks from yesterday 06:00 to today 06:00; otherwise it counts chalks from
        // today's reset on.
        if (now.before(resetCalendar)){
            for (TireChalk tireChalk : tireChalkList) {
                if ((tireChalk.getEventDate() >= previousDayCalendar.getTime().getTime()) && (tireChalk.getEventDate() < resetCalendar.getTime().getTime())){
                    activeTireChalks.add(tireChalk);
                }
            }
        }else{
            for (TireChalk tireChalk : tireChalkList) {
                if ((tireChalk.getEventDate() >= resetCalendar.getTime().getTime())){
                    activeTireChalks.add(tireChalk);
                }
            }
        }

        //Allow when there are no active tire chalks since the last reset
        if (activeTireChalks.size() == 0) {
            return true;
        }

        // Reached only with a nonempty list, so canTireChalk is false here.
        return canTireChalk;
    }

    public static boolean denyTireChalk(String plateNumber, LotItem lotItem) {
        //If in offline mode deny citations based on tire chalking count
        if (Reachability.offlineModeEnabled()) {
            return !allowTireChalkSession(plateNumber, lotItem);
        }

        return false;
    }



    /**
     * Each listener method forwards unchanged to the listener given to the constructor, so a null
     * listener throws once a response arrives.
     */
    @Override
    public void TireChalkSenderCallback(int responseCode, String plate, boolean isAllowanceCall) {
        tireChalkSenderListener.TireChalkSenderCallback(responseCode,plate, isAllowanceCall);
    }

    @Override
    public void TireChalkSenderNetworkError(Throwable t) {
        tireChalkSenderListener.TireChalkSenderNetworkError(t);
    }

    @Override
    public void TireChalkSenderCallbackFromOffline(int responseCode, String plate, boolean isAllowanceAddCall) {
        tireChalkSenderListener.TireChalkSenderCallbackFromOffline(responseCode, plate, isAllowanceAddCall);
    }
}
