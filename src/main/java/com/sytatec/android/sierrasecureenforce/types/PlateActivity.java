/*
 * Describes one plate read event and turns it into the parameter map built by getHashMap. Setters
 * fill gaps with defaults: a null user id becomes the guid of
 * SecureParkApplication.getLoginItem(), a null lot id becomes "0", a null device id is read from
 * the default shared preferences under the R.string.device_id key, a null event date becomes
 * SecureParkApplication.getSecureNowDate(), and null or empty coordinates become "0.0". Plate
 * numbers are passed through Utils.getPlateSafeString before they are stored. Most getters apply
 * the same defaults at read time, so an unset field still yields a value.
 */
package com.sytatec.android.sierrasecureenforce.types;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import com.sytatec.android.sierrasecureenforce.ContextHolder;
import com.sytatec.android.sierrasecureenforce.R;
import com.sytatec.android.sierrasecureenforce.SecureParkApplication;
import com.sytatec.android.sierrasecureenforce.utils.Utils;

import java.util.Date;
import java.util.HashMap;
import java.util.Objects;

public class PlateActivity {
    private String guid;
    private String userId;
    private String lotId;
    private String plateNumber;
    private String deviceId;
    private int plateActivityRecordId;
    private PlateActivityType ActivityType;
    private int LPRConfidenceLevel;
    private ConditionMet conditionMet;
    private String locLat;
    private String locLong;
    private String linkedGUID;
    private Date eventDate;
    private String croppedImage;
    private String contextImage;
    private boolean plateNumberCorrected;

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    /**
     * Objects.toString returns the field when it is non-null and the fallback otherwise. While the
     * field is null, the login guid is looked up again on each read.
     */
    public String getUserId() {
        return Objects.toString(userId, SecureParkApplication.getLoginItem().getGuid());
    }

    public void setUserId(String userId) {
        this.userId = Objects.toString(userId, SecureParkApplication.getLoginItem().getGuid());
    }

    public String getLotId() {
        return Objects.toString(this.lotId, "0");
    }

    public void setLotId(String lotId) {
        this.lotId = Objects.toString(lotId, "0");
    }

    public String getPlateNumber() {
        return plateNumber;
    }

    public void setPlateNumber(String plateNumber) {
        this.plateNumber = Utils.getPlateSafeString(plateNumber);
    }

    /**
     * Reads the preference once and keeps it. A missing key stores "", which is non-null, so later
     * calls skip the lookup. ContextHolder must already hold a context.
     */
    public String getDeviceId() {
        if (deviceId == null) {
            Context context = ContextHolder.getInstance().getContext();
            deviceId = PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.device_id), "");
        }
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        if (deviceId == null) {
            Context context = ContextHolder.getInstance().getContext();
            deviceId = PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.device_id), "");
        }
        this.deviceId = deviceId;
    }

    public PlateActivityType getActivityType() {
        return ActivityType;
    }

    public void setActivityType(PlateActivityType activityType) {
        ActivityType = activityType;
    }

    public int getLPRConfidenceLevel() {
        return LPRConfidenceLevel;
    }

    public void setLPRConfidenceLevel(int LPRConfidenceLevel) {
        this.LPRConfidenceLevel = LPRConfidenceLevel;
    }

    public ConditionMet getConditionMet() {
        return conditionMet;
    }

    public void setConditionMet(ConditionMet conditionMet) {
        this.conditionMet = conditionMet;
    }

    /**
     * While unset, each call returns a new current date without storing it, so two reads can
     * differ. The setter, given null, instead stores the time of its own call.
     */
    public Date getEventDate() {
        return eventDate == null ? SecureParkApplication.getSecureNowDate() : eventDate;
    }

    public void setEventDate(Date eventDate) {
        if (eventDate == null){
            this.eventDate = SecureParkApplication.getSecureNowDate();
        } else {
            this.eventDate = eventDate;
        }
    }

    /**
     * Missing images read as "" rather than null, and that "" is what getHashMap puts in the map.
     */
    public String getCroppedImage() {
        return croppedImage == null ? "" : croppedImage;
    }

    public void setCroppedImage(String croppedImage) {
        this.croppedImage = croppedImage;
    }

    public String getContextImage() {
        return contextImage == null ? "" : contextImage;
    }

    public void setContextImage(String contextImage) {
        this.contextImage = contextImage;
    }

    public String getLocLat() {
        return Objects.toString(locLat, "0.0");
    }

    public void setLocLat(String locLat) {
        // Null and empty both become "0.0", and the getter supplies the same value if the setter
        // was never called.
        this.locLat = locLat == null || locLat.isEmpty() ? "0.0" : locLat;
    }

    public String getLocLong() {
        return Objects.toString(locLong, "0.0");
    }

    public void setLocLong(String locLong) {
        this.locLong = locLong == null || locLong.isEmpty() ? "0.0" : locLong;
    }

    public int getPlateActivityRecordId() {
        return plateActivityRecordId;
    }

    public void setPlateActivityRecordId(int plateActivityRecordId) {
        this.plateActivityRecordId = plateActivityRecordId;
    }

    public String getLinkedGUID() {
        return linkedGUID == null ? "" : linkedGUID;
    }

    public void setLinkedGUID(String linkedGUID) {
        this.linkedGUID = linkedGUID;
    }

    public boolean getPlateNumberCorrected() {
        return plateNumberCorrected;
    }

    public void setPlateNumberCorrected(boolean modified) {
        this.plateNumberCorrected = modified;
    }

    /**
     * UserID, LotID, PlateNumber and DeviceID are read from the fields rather than the getters, so
     * they carry the defaults only if their setters ran. ActivityType and conditionMet must be
     * set, since methods are called on both. EventDateTime is in milliseconds since the epoch, and
     * fromOffline is sent as OfflineMode.
     */
    public HashMap<String, Object> getHashMap(boolean fromOffline) {
        HashMap<String, Object> activityParams = new HashMap<>();
        activityParams.put("UserID", userId);
        activityParams.put("LotID", lotId);
        activityParams.put("PlateNumber", plateNumber);
        activityParams.put("DeviceID", deviceId);
        activityParams.put("ActivityType", ActivityType.getActivityTypeId());
        activityParams.put("LPRConfidenceLevel", LPRConfidenceLevel);
        activityParams.put("ConditionMet", conditionMet.getCondition());
        activityParams.put("EventDateTime", getEventDate().getTime());
        activityParams.put("Latitude", getLocLat());
        activityParams.put("Longitude", getLocLong());
        activityParams.put("PlateActivityRecordId", getPlateActivityRecordId());
        activityParams.put("OfflineMode", fromOffline);
        activityParams.put("PlateNumberCorrected", plateNumberCorrected);

        // Logged before the two image entries are added, so the debug line leaves out the image
        // strings.
        Log.d("PlateActivityParams",activityParams.toString());

        activityParams.put("CroppedImage", getCroppedImage());
        activityParams.put("ContextImage", getContextImage());


        return activityParams;
    }
}
