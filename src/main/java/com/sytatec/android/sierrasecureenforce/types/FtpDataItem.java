/*
 * Holds one read for the LPR list and dialog. Fields are set one by one, and nothing here keeps
 * them consistent with each other or with the image file name.
 */
package com.sytatec.android.sierrasecureenforce.types;

/**
 * One plate read uploaded by the LPR camera over FTP, taken from its image file name.
 */
public class FtpDataItem {
    private String plateNumber;
    /**
     * Boxed, so an unset location or group reads as null. Unboxing a getter result into an int
     * before the setter has run throws a NullPointerException.
     */
    private Integer locationId;
    private Integer groupId;
    private String confidenceLevel;
    private String created;
    private long createdEpoch;
    /**
     * An empty hang tag or expiry means no cached permit. The list row hides the permit line when
     * both are empty.
     */
    private String hangtag;
    private String expiryDate;
    private String imagePath;

    public String getPlateNumber() { return plateNumber; }
    public void setPlateNumber(String plateNumber) { this.plateNumber = plateNumber; }

    public Integer getLocationId() { return locationId; }
    public void setLocationId(int locationId) { this.locationId = locationId; }

    public Integer getGroupId() { return groupId; }
    public void setGroupId(int groupId) { this.groupId = groupId; }

    public String getConfidenceLevel() { return confidenceLevel; }
    public void setConfidenceLevel(String confidenceLevel) { this.confidenceLevel = confidenceLevel; }

    public String getCreated() { return created; }
    public void setCreated(String created) { this.created = created; }

    public long getCreatedEpoch() { return createdEpoch; }
    public void setCreatedEpoch(long createdEpoch) { this.createdEpoch = createdEpoch; }

    public String getHangtag() { return hangtag; }
    public void setHangtag(String hangtag) { this.hangtag = hangtag; }

    public String getExpiryDate() { return expiryDate; }
    public void setExpiryDate(String expiryDate) { this.expiryDate = expiryDate; }

    public String getImagePath() { return imagePath; }
    public void setImagePath(String imagePath) { this.imagePath = imagePath; }
}
