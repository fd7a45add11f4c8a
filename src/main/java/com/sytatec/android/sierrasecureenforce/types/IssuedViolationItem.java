/*
 * Record of one issued violation. It holds vehicle details both as display text and as numeric ids
 * (type, plate, make, color, province, group, lot, expiry month and year), along with timing
 * values, location, images, dialog choices, a signature and a ZPL string. Most string getters
 * substitute a default, an empty string or "0.0" for coordinates, so callers do not get null; a
 * few return the raw field. Some setters normalize on the way in, turning the literal anyType{}
 * into an empty string. Id and name come from GeneralItem.
 */
package com.sytatec.android.sierrasecureenforce.types;

import java.util.ArrayList;
import java.util.Objects;

public class IssuedViolationItem extends GeneralItem {

    /**
     * Most getters for these text fields pass through getNotNull, so fields that were never set
     * read back as empty strings.
     */
    private String issued_;
    private String type_;
    private String plate_;
    private String plateProvince_;
    private String lot_;
    private String comment_;
    private String note_;
    private String make_;
    private String color_;
    private String invoice_;
    private String image_;
    /**
     * Kept apart from completedIssuingEpoch, which is declared at the end of the class. The two
     * have separate accessors, and neither is derived from the other.
     */
    private long completedIssuing_;
    /**
     * Separate from the issued_ text and from issuedEpoch. Setting one does not update the others.
     */
    private long issuedLong_;
    /**
     * Numeric counterparts of the text fields. Nothing here keeps an id and its text in step, so
     * callers set both.
     */
    private int typeId_;
    private int plateId_;
    private int colorId_;
    private int makeId_;
    private int plateProvinceId_;
    private int groupId_;
    private String group_;
    private int lotId_;
    private String lotInfo_;
    private int submitted_;
    private String guid_;
    private String LocationNumber_;
    /**
     * Defaults to false until setPaid is called.
     */
    private boolean ispaid_;
    private String created_;
    private String deviceID_;
    private String locationDetails_;
    /**
     * Stored and returned as given, without copying, so edits through either reference are shared.
     * Null until set.
     */
    private String[] additionalImages_;
    /**
     * Null until setDialogChoices is called. The list is shared with the caller, not copied.
     */
    private ArrayList<DialogChoice> dialogChoices_;
    private String plateExpiryMonth;
    private String plateExpiryYear;
    /**
     * Coordinates are stored as strings. The setters map an empty string to "0.0", and the getters
     * map null to "0.0".
     */
    private String longitude;
    private String latitude;
    private String signatureDBFileName;
    private String signatureBase64;
    /**
     * Holds an empty string rather than null once setZPL has run, since the setter stores "" for
     * null.
     */
    private String ZPL;
    private boolean finalCheckRequired;
    private String near;




    /**
     * Ids for the expiry month and year, kept beside the text values in plateExpiryMonth and
     * plateExpiryYear and set separately from them.
     */
    private int monthId, yearId;
    private long issuedEpoch;

    private String ByLaw;

    /**
     * Defaults to 0 until set.
     */
    private long lastTireChalk;


    private String reasonDescription;
    /**
     * Returned unchanged by getPrefix, so it reads as null until set.
     */
    private String prefix;

    public String getPrefix() {
        return this.prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public void setPaid(boolean paid) {
        this.ispaid_ = paid;
    }

    public boolean isPaid() {
        return this.ispaid_;
    }

    public void setIssued(String issued) {
        this.issued_ = issued;
    }

    /**
     * Returns an empty string instead of null when no issued text has been set.
     */
    public String getIssued() {
        return getNotNull(this.issued_);
    }

    public void setType(String type) {
        this.type_ = type;
    }

    public String getType() {
        return getNotNull(this.type_);
    }

    public void setCreated(String created) {
        this.created_ = created;
    }

    public String getCreated() {
        return getNotNull(this.created_);
    }

    public void setInvoice(String invoice) {
        this.invoice_ = invoice;
    }

    public String getInvoice() {
        return getNotNull(this.invoice_);
    }

    public void setPlate(String plate) {
        this.plate_ = plate;
    }

    public String getPlate() {
        return getNotNull(this.plate_);
    }

    public void setMake(String make) {
        this.make_ = make;
    }

    public String getMake() {
        return getNotNull(this.make_);
    }

    public void setColor(String color) {
        this.color_ = color;
    }

    public String getColor() {
        return getNotNull(this.color_);
    }

    public void setPlateProvince(String plateProvince) {
        this.plateProvince_ = plateProvince;
    }

    public String getPlateProvince() {
        return getNotNull(this.plateProvince_);
    }

    public void setLot(String lot) {
        this.lot_ = lot;
    }

    public String getLot() {
        return getNotNull(this.lot_);
    }

    public void setLotInfo(String lotInfo) {
        this.lotInfo_ = lotInfo;
    }

    public String getLotInfo() {
        return getNotNull(this.lotInfo_);
    }

    public void setSubmitted(int submitted) {
        this.submitted_ = submitted;
    }

    public int getSubmitted() {
        return this.submitted_;
    }

    public void setLocationNumber(String locationNumber) {
        this.LocationNumber_ = locationNumber;
    }

    /**
     * Unlike most text getters here, returns the raw field, which is null until set.
     */
    public String getLocationNumber() {
        return this.LocationNumber_;
    }

    public void setGuid(String guid) {
        this.guid_ = guid;
    }

    public String getGuid() {
        return getNotNull(this.guid_);
    }

    public void setComment(String comment) {
        // Replaces the literal anyType{}, in any letter case, with an empty string.
        // equalsIgnoreCase is called on the argument, so the argument must not be null.
        this.comment_ = comment.equalsIgnoreCase("anyType{}") ? "" : comment;
    }

    public String getComment() {
        return getNotNull(this.comment_);
    }

    public void setNote(String note) {
        // Same rule as setComment: anyType{} in any case becomes "", and the argument must be
        // non-null.
        this.note_ = note.equalsIgnoreCase("anyType{}") ? "" : note;
    }

    public String getNote() {
        return getNotNull(this.note_);
    }

    public void setImage(String image) {
        // Unlike setComment and setNote, a null image is first turned into an empty string, so the
        // check below cannot fail on null.
        if (image == null) {
            image = "";
        }
        // For example, "AnyType{}" and "anytype{}" both store ""; any other value is kept as
        // given.
        this.image_ = image.equalsIgnoreCase("anyType{}") ? "" : image;
    }

    public String getImage() {
        return getNotNull(this.image_);
    }

    public void setIssuedLong(long issuedLong) {
        this.issuedLong_ = issuedLong;
    }

    public long getIssuedLong() {
        return this.issuedLong_;
    }

    public void setTypeId(int typeId) {
        this.typeId_ = typeId;
    }

    public int getTypeId() {
        return this.typeId_;
    }

    public void setPlateId(int plateId) {
        this.plateId_ = plateId;
    }

    public int getPlateId() {
        return this.plateId_;
    }

    public void setMakeId(int makeId) {
        this.makeId_ = makeId;
    }

    public int getMakeId() {
        return this.makeId_;
    }

    public void setColorId(int colorId) {
        this.colorId_ = colorId;
    }

    public int getColorId() {
        return this.colorId_;
    }

    public void setPlateProvinceId(int plateProvinceId) {
        this.plateProvinceId_ = plateProvinceId;
    }

    public int getPlateProvinceId() {
        return this.plateProvinceId_;
    }

    public void setGroupId(int groupId) {
        this.groupId_ = groupId;
    }

    public int getGroupId() {
        return this.groupId_;
    }

    public void setGroup(String group) {
        this.group_ = group;
    }

    public String getGroup() {
        return getNotNull(this.group_);
    }

    public void setLotId(int lotId) {
        this.lotId_ = lotId;
    }

    public int getLotId() {
        return this.lotId_;
    }

    public void setDeviceID(String deviceID) {
        this.deviceID_ = deviceID;
    }

    /**
     * Returns the raw field, which is null until set.
     */
    public String getDeviceID() {
        return this.deviceID_;
    }

    public void setLocationDetails(String locationDetails) {
        this.locationDetails_ = locationDetails;
    }

    /**
     * Returns the raw field, which is null until set.
     */
    public String getLocationDetails() {
        return this.locationDetails_;
    }

    public void setAdditionalImages(String[] additionalImages) {
        this.additionalImages_ = additionalImages;
    }

    public String[] getAdditionalImages() {
        return this.additionalImages_;
    }

    public void setCompletedIssuing(long completedIssuing) {
        this.completedIssuing_ = completedIssuing;
    }

    public long getCompletedIssuing() {
        return this.completedIssuing_;
    }

    public ArrayList<DialogChoice> getDialogChoices() {
        return dialogChoices_;
    }

    public void setDialogChoices(ArrayList<DialogChoice> dialogChoices) {
        this.dialogChoices_ = dialogChoices;
    }

    public String getPlateExpiryMonth() {
        return plateExpiryMonth;
    }

    public void setPlateExpiryMonth(String plateExpiryMonth) {
        this.plateExpiryMonth = plateExpiryMonth;
    }

    public int getMonthId() {
        return monthId;
    }

    public void setMonthId(int monthId) {
        this.monthId = monthId;
    }

    public String getPlateExpiryYear() {
        return plateExpiryYear;
    }

    public void setPlateExpiryYear(String plateExpiryYear) {
        this.plateExpiryYear = plateExpiryYear;
    }

    public int getYearId() {
        return yearId;
    }

    public void setYearId(int yearId) {
        this.yearId = yearId;
    }

    public String getReasonDescription() {
        return reasonDescription;
    }

    public void setReasonDescription(String reasonDescription) {
        this.reasonDescription = reasonDescription;
    }

    public String getLatitude() {
        // Objects.toString yields "0.0" only when the field is null, so a latitude that was never
        // set reads as "0.0".
        return Objects.toString(this.latitude, "0.0");
    }

    public void setLatitude(String latitude) {
        // An empty argument is stored as "0.0". isEmpty is called on the argument, so null must
        // not be passed.
        this.latitude = latitude.isEmpty() ? "0.0" : latitude;
    }

    public String getLongitude() {
        return Objects.toString(this.longitude, "0.0");
    }

    public void setLongitude(String longitude) {
        // Same rule as setLatitude: "" becomes "0.0", and the argument must be non-null.
        this.longitude = longitude.isEmpty() ? "0.0" : longitude;
    }

    public String getSignatureBase64() {
        // Gives "" when no signature has been set.
        return getNotNull(this.signatureBase64);
    }

    public void setSignatureBase64(String signatureBase64) {
        this.signatureBase64 = signatureBase64;
    }

    public String getSignatureDBFileName() {
        return getNotNull(this.signatureDBFileName);
    }

    public void setSignatureDBFileName(String signatureDBFileName) {
        this.signatureDBFileName = signatureDBFileName;
    }

    public String getZPL() {
        // Still guards against null because the field starts as null before setZPL is first
        // called.
        return Objects.toString(this.ZPL, "");
    }

    public void setZPL(String ZPL) {
        // Maps a null argument to "" so the stored value is never null afterwards.
        this.ZPL = Objects.toString(ZPL, "");
    }

    public boolean isFinalCheckRequired() {
        return this.finalCheckRequired;
    }

    public void setFinalCheckRequired(boolean finalCheckRequired) {
        this.finalCheckRequired = finalCheckRequired;
    }

    public String getNear() {
        return Objects.toString(this.near, "");
    }

    public void setNear(String near) {
        // Stores "" for null, matching the getter's default.
        this.near = Objects.toString(near, "");
    }

    public String getByLaw() {
        return Objects.toString(this.ByLaw, "");
    }

    public void setByLaw(String byLaw) {
        // Stores "" for null, matching the getter's default.
        this.ByLaw = Objects.toString(byLaw, "");
    }

    public long getLastTireChalk() {
        return lastTireChalk;
    }

    public void setLastTireChalk(long lastTireChalk) {
        this.lastTireChalk = lastTireChalk;
    }


    public long getIssuedEpoch() {
        return issuedEpoch;
    }

    public void setIssuedEpoch(long epoch) {
        this.issuedEpoch = epoch;
    }

    /**
     * Reads the field declared at the bottom of the class, which is independent of
     * completedIssuing_.
     */
    public long getCompletedIssuingEpoch() {
        return completedIssuingEpoch;
    }

    public void setCompletedIssuingEpoch(long completedIssuingEpoch) {
        this.completedIssuingEpoch = completedIssuingEpoch;
    }

    /**
     * Declared after its accessors, which Java allows. Defaults to 0 until set.
     */
    private long completedIssuingEpoch;
}
