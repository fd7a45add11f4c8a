/*
 * Represents one tire chalk event for a plate in a lot and turns it into request maps. The full
 * constructors stamp a random GUID, the stored device id and the logged-in user's GUID from
 * SecureParkApplication. They then convert the lot id, coordinates and accuracy into strings and
 * start with empty images. getHashMap and getAddSessionHashMap read the same fields, and the
 * second adds start and expiry entries for a session. The GUID and the sent flag stay local and go
 * into neither map.
 */
package com.sytatec.android.sierrasecureenforce.types;

import com.sytatec.android.sierrasecureenforce.SecureParkApplication;
import com.sytatec.android.sierrasecureenforce.utils.Utils;

import java.util.HashMap;
import java.util.Objects;
import java.util.UUID;

public class TireChalk {
    private String guid;
    private String userId;
    private String lotId;
    private String plateNumber;
    private String deviceId;
    private long eventDate;
    private String croppedImage;
    private String contextImage;
    private String locLat;
    private String locLong;
    private String accuracy;
    private long expiryDate;
    private boolean sent;

    /**
     * Leaves every field at its default, so strings are null and times are 0 until the setters
     * run.
     */
    public TireChalk() {

    }

    /**
     * Needs SecureParkApplication.getLoginItem() to return an item, because getGuid is called on
     * it directly. Each call draws a fresh random UUID, so two chalks built from the same inputs
     * still get different guids. Double.toString never yields an empty string: latitude 43.65, for
     * example, is stored as "43.65", so the empty-string fallback in setLocLat is not reached from
     * here.
     */
    public TireChalk(
            int nLotId, String sPlate, double dLatitude, double dLongitude, float fAccuracy, long eventDate,
            long expiryDate) {
        setGuid(UUID.randomUUID().toString());
        setDeviceId(SecureParkApplication.getStoredDeviceId());
        setUserId(SecureParkApplication.getLoginItem().getGuid());

        setLotId(Integer.toString(nLotId));
        setPlateNumber(sPlate);
        setEventDate(eventDate);
        setCroppedImage("");
        setContextImage("");
        setLocLat(Double.toString(dLatitude));
        setLocLong(Double.toString(dLongitude));
        setAccuracy(Float.toString(fAccuracy));
        setExpiryDate(expiryDate);
        setSent(false);
    }

    /**
     * Same steps as the constructor above, except that the sent flag comes from bSent instead of
     * being false.
     */
    public TireChalk(
            int nLotId, String sPlate, double dLatitude, double dLongitude, float fAccuracy, long eventDate, long expiryDate, boolean bSent) {
        setGuid(UUID.randomUUID().toString());
        setDeviceId(SecureParkApplication.getStoredDeviceId());
        setUserId(SecureParkApplication.getLoginItem().getGuid());

        setLotId(Integer.toString(nLotId));
        setPlateNumber(sPlate);
        setEventDate(eventDate);
        setCroppedImage("");
        setContextImage("");
        setLocLat(Double.toString(dLatitude));
        setLocLong(Double.toString(dLongitude));
        setAccuracy(Float.toString(fAccuracy));
        setExpiryDate(expiryDate);
        setSent(bSent);
    }

    public String getGuid() {
        return guid;
    }
    public void setGuid(String sGuid) {
        this.guid = sGuid;
    }

    public String getUserId() {
        return userId;
    }
    public void setUserId(String sUserId) {
        this.userId = sUserId;
    }

    public String getLotId() {
        return this.lotId;
    }
    public void setLotId(String sLotId) {
        this.lotId = sLotId;
    }

    public String getPlateNumber() {
        return plateNumber;
    }
    /**
     * The plate is stored after passing through Utils.getPlateSafeString, so getPlateNumber
     * returns that processed value rather than the raw input.
     */
    public void setPlateNumber(String sPlateNumber) {
        this.plateNumber = Utils.getPlateSafeString(sPlateNumber);
    }

    public String getDeviceId() {
        return deviceId;
    }
    public void setDeviceId(String sDeviceId) {
        this.deviceId = sDeviceId;
    }

    public long getEventDate() {
        return eventDate;
    }
    public void setEventDate(long eventDate) {
        this.eventDate = eventDate;
    }

    public String getCroppedImage() {
        return croppedImage;
    }
    public void setCroppedImage(String sImage) {
        croppedImage = sImage;
    }

    public String getContextImage() {
        return contextImage;
    }
    public void setContextImage(String sImage) {
        contextImage = sImage;
    }

    /**
     * The getter's null fallback covers the no-argument constructor, where locLat starts null. The
     * setter maps "" to "0.0" but calls isEmpty first, so it needs a non-null argument.
     */
    public String getLocLat() { return Objects.toString(locLat, "0.0"); }
    public void setLocLat(String sLocLat) { this.locLat = sLocLat.isEmpty() ? "0.0" : sLocLat; }

    public String getLocLong() { return Objects.toString(locLong, "0.0"); }
    public void setLocLong(String sLocLong) { this.locLong = sLocLong.isEmpty() ? "0.0" : sLocLong; }

    public String getAccuracy() { return Objects.toString(accuracy, "0.0"); }

    /**
     * An empty accuracy is stored as "0", while an accuracy that was never set reads back as "0.0"
     * from the getter.
     */
    public void setAccuracy(String sAccuracy) {
        this.accuracy = sAccuracy.isEmpty() ? "0" : sAccuracy;
    }

    public long getExpiryDate(){ return expiryDate; }

    public void setExpiryDate(long expiryDate) { this.expiryDate = expiryDate; }

    public HashMap<String,Object> getHashMap(){
        HashMap<String, Object> item = new HashMap<>();

        // Ids, plate and images go in as raw fields, so those entries can be null. Coordinates and
        // accuracy go through their getters and fall back to "0.0" instead.
        item.put("UserID", this.userId);
        item.put("LotID", this.lotId);
        item.put("PlateNumber", this.plateNumber);
        item.put("DeviceID", this.deviceId);
        item.put("Created", this.eventDate);
        item.put("CroppedImage", this.croppedImage);
        item.put("ContextImage", this.contextImage);
        item.put("Latitude", getLocLat());
        item.put("Longitude", getLocLong());
        item.put("Accuracy", getAccuracy());

        return item;
    }

    public HashMap<String,Object> getAddSessionHashMap(){
        HashMap<String, Object> item = new HashMap<>();

        item.put("UserID", this.userId);
        item.put("LotID", this.lotId);
        item.put("PlateNumber", this.plateNumber);
        item.put("DeviceID", this.deviceId);
        // Both StartDate and Created carry eventDate, and ExpiryDate adds the expiry time; the
        // remaining keys match getHashMap.
        item.put("StartDate", this.eventDate);
        item.put("Created", this.eventDate);
        item.put("ExpiryDate", this.expiryDate);
        item.put("CroppedImage", this.croppedImage);
        item.put("ContextImage", this.contextImage);
        item.put("Latitude", getLocLat());
        item.put("Longitude", getLocLong());
        item.put("Accuracy", getAccuracy());

        return item;
    }

    public boolean isSent() {
        return this.sent;
    }
    public void setSent(boolean bSent){ this.sent = bSent; }
}
