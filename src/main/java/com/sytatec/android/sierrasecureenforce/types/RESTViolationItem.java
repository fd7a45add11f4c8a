/*
 * Carries one violation record for a REST exchange, and Gson maps each field to the capitalised
 * JSON key in its @SerializedName annotation. Ids for make, colour, lot, province, violation type
 * and submission source travel as ints, while coordinates travel as strings. Gson reads and writes
 * the fields directly by reflection and skips the setters, so setter normalisation applies only to
 * values set from code. A few getters therefore patch null or empty values on the way out, which
 * covers fields that Gson left unset.
 */
package com.sytatec.android.sierrasecureenforce.types;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Objects;

public class RESTViolationItem extends GeneralItem {
    @SerializedName("Plate")
    private String plate;
    @SerializedName("VehicleMake")
    private int vehicleMake;
    @SerializedName("VehicleColor")
    private int vehicleColor;
    @SerializedName("LotId")
    private int lotId;
    @SerializedName("PlateProvinceStateId")
    private int plateProvinceId;
    @SerializedName("ViolationType")
    private int violationType;
    @SerializedName("PatrollerComment")
    private String patrollerComment;
    @SerializedName("PatrollerNote")
    private String patrollerNote;
    @SerializedName("Image")
    private String image;
    @SerializedName("AdditionalImages")
    private String[] additionalImages;
    @SerializedName("DialogChoices")
    private ArrayList<DialogChoice> dialogChoices;
    @SerializedName("DeviceId")
    private String deviceId;
    @SerializedName("LocationDetails")
    private String locationDetails;
    @SerializedName("PatrollerId")
    private String patrollerId;
    @SerializedName("Latitude")
    private String latitude;
    @SerializedName("Longitude")
    private String longitude;
    @SerializedName("OfflineMode")
    private boolean offlineMode;
    @SerializedName("InvoiceNumber")
    private String invoiceNumber;
    @SerializedName("PatrollerNumber")
    private int patrollerNumber;
    @SerializedName("SubmittedFrom")
    private int submittedFrom;
    @SerializedName("LastChalkedDate")
    private long lastChalkedDate;
    @SerializedName("PlateExpiryMonth")
    private String plateExpiryMonth;
    @SerializedName("SignatureDBFileName")
    private String signatureDBFileName;
    @SerializedName("ClientGuid")
    private String clientGuid;
    @SerializedName("Issued")
    private long issued;
    @SerializedName("CompletedIssuing")
    private long completedIssuing;

    @SerializedName("ZplTicketImage")
    private String ZplTicketImage;
    @SerializedName("ByLaw")
    private String ByLaw;
    @SerializedName("Near")
    private String Near;

    public String getPlateExpiryMonth() { return plateExpiryMonth; }

    public void setPlateExpiryMonth(String plateExpiryMonth) { this.plateExpiryMonth = plateExpiryMonth; }

    public int getPatrollerNumber(){ return patrollerNumber; }
    public void setPatrollerNumber(int patrollerNumber){ this.patrollerNumber = patrollerNumber; }

    public String getPatrollerId(){ return patrollerId; }
    public void setPatrollerId(String patrollerId){ this.patrollerId = patrollerId; }

    public String getInvoiceNumber() {return invoiceNumber;}
    public void setInvoiceNumber(String invoiceNumber) {this.invoiceNumber = invoiceNumber;}

    public long getIssued() { return issued; }

    public void setIssued(long issued) { this.issued = issued; }

    public long getCompletedIssuing() { return completedIssuing; }

    public void setCompletedIssuing(long completedIssuing) { this.completedIssuing = completedIssuing; }

    public String getPlate() {
        return plate;
    }
    public void setPlate(String sIn) {
        plate = sIn;
    }

    public int getVehicleMake() {
        return vehicleMake;
    }
    public void setVehicleMake(int nId) {
        vehicleMake = nId;
    }

    public int getVehicleColor() {
        return vehicleColor;
    }
    public void setVehicleColor(int nId) {
        vehicleColor = nId;
    }

    public int getLotId() {
        return lotId;
    }
    public void setLotId(int nId) {
        lotId = nId;
    }

    public int getPlateProvinceId() {
        return plateProvinceId;
    }
    public void setPlateProvinceId(int nId) {
        plateProvinceId = nId;
    }

    public int getViolationType() {
        return violationType;
    }
    public void setViolationType(int nId) {
        violationType = nId;
    }

    public String getPatrollerComment() {
        return patrollerComment;
    }
    public void setPatrollerComment(String sIn) {
        patrollerComment = sIn;
    }

    public String getPatrollerNote() {
        return patrollerNote;
    }
    public void setPatrollerNote(String sIn) {
        patrollerNote = sIn;
    }

    public String getImage() {
        return image;
    }
    public void setImage(String sIn) {
        image = sIn;
    }

    public int getSubmittedFrom() {
        return submittedFrom;
    }
    public void setSubmittedFrom(int nId) {
        submittedFrom = nId;
    }

    /**
     * Returns the array itself rather than a copy, so a caller that edits its elements changes
     * what this item will serialise.
     */
    public String[] getAdditionalImages() {
        return additionalImages;
    }
    public void setAdditionalImages(String[] aList) {
        additionalImages = aList;
    }

    /**
     * Hands out the live list, so choices a caller adds or removes are reflected in this item.
     */
    public ArrayList<DialogChoice> getDialogChoices() {
        return dialogChoices;
    }
    public void setDialogChoices(ArrayList<DialogChoice> list) {
        dialogChoices = list;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String sIn) {
        deviceId = sIn;
    }

    public String getLocationDetails() {
        return locationDetails;
    }

    public void setLocationDetails(String sIn) {
        locationDetails = sIn;
    }

    public String getClientGuid() {
        return clientGuid;
    }

    public void setClientGuid(String sIn) {
        clientGuid = sIn;
    }

    /**
     * Returned as stored, so it is still null if neither setLatitude nor Gson ever wrote the
     * field.
     */
    public String getLatitude() {
        return latitude;
    }
    /**
     * Null or empty input is stored as "0.0", so a missing coordinate still goes out as a number
     * string. For example, setLatitude("") leaves the field at "0.0", while setLatitude("45.4")
     * keeps "45.4".
     */
    public void setLatitude(String sIn) { latitude = (sIn == null) || (sIn.isEmpty()) ? "0.0" : sIn; }

    public String getLongitude() {
        return longitude;
    }
    /**
     * Applies the same rule as setLatitude: null or "" becomes "0.0", and any other string is kept
     * unchanged.
     */
    public void setLongitude(String sIn) {
        longitude = (sIn == null) || (sIn.isEmpty()) ? "0.0" : sIn;
    }

    public boolean isOfflineMode() {
        return offlineMode;
    }
    public void setOfflineMode(boolean bIn) {
        offlineMode = bIn;
    }

    /**
     * Only the getter goes through getNotNull; the setter keeps whatever it is given, so the field
     * itself can hold null.
     */
    public String getSignatureDBFileName() { return getNotNull(signatureDBFileName); }
    public void setSignatureDBFileName(String sIn) { signatureDBFileName = sIn; }

    /**
     * Normalised on both sides. The setter turns null into "", and the getter repeats the step
     * because Gson can leave a null in the field without calling the setter.
     */
    public String getZplTicketImage() { return Objects.toString(ZplTicketImage, ""); }
    public void setZplTicketImage(String sIn) { ZplTicketImage = Objects.toString(sIn,""); }

    /**
     * Follows the same null-to-"" rule on read and write as the ZPL ticket image.
     */
    public String getByLaw() { return Objects.toString(ByLaw, ""); }
    public void setByLaw(String sIn) { ByLaw = Objects.toString(sIn,""); }

    /**
     * Follows the same null-to-"" rule on read and write as ByLaw.
     */
    public String getNear() { return Objects.toString(Near, ""); }
    public void setNear(String sIn) { Near = Objects.toString(sIn,""); }

    public void setLastChalkedDate(long date) {
        lastChalkedDate = date;
    }

    public long getLastChalkedDate() {
        return lastChalkedDate;
    }
}
