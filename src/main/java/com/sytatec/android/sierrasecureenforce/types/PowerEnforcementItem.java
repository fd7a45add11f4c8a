/*
 * Holds one vehicle record: plate, expiry, make, color, hangtag, stall, source, reference, lot and
 * request ids, creation text, and tow and violation counts. Most string getters go through the
 * inherited getNotNull, though created and reference come back as stored. Expiry exists in two
 * unlinked forms: the expiryDate string, converted on demand by getExpiryDateLong, and
 * expiryDateEpoch, which holds only what its setter stored.
 */
package com.sytatec.android.sierrasecureenforce.types;

import com.sytatec.android.sierrasecureenforce.utils.Utils;

public class PowerEnforcementItem extends GeneralItem {
    private String plateNumber;
    private String expiryDate;
    private String make;
    private String color;
    private String hangtag;
    private String stallNumber;
    private String source;
    private String reference;
    private int location;
    private int requestId;
    private String created;
    private int towCount;
    private int violationCount;
    private long expiryDateEpoch;

    /**
     * Kept beside the source string, and neither setter touches the other field.
     */
    private int sourceID;

    public PowerEnforcementItem(){};
    /**
     * Assigns the plate directly, so unlike setPlateNumber it skips Utils.getPlateSafeString. The
     * lot parameter is stored as location.
     */
    public PowerEnforcementItem(String plate, String expiryDt, int lot){
        plateNumber = plate;
        expiryDate = expiryDt;
        location = lot;
    }

    public String getPlateNumber(){return getNotNull(plateNumber);}
    public void setPlateNumber(String plateNumber){this.plateNumber = Utils.getPlateSafeString(plateNumber);}

    public String getExpiryDate(){return getNotNull(expiryDate);}
    public void setExpiryDate(String expiryDate){this.expiryDate = expiryDate;}

    /**
     * Reads the field rather than getExpiryDate, so expiryDate must be non-null. An empty string
     * gives 0; anything else is parsed by Utils.formatStringDate, and the result's getTime() value
     * is returned.
     */
    public long getExpiryDateLong(){
        if(expiryDate.isEmpty())
            return 0;

        return Utils.formatStringDate(expiryDate).getTime();
    }

    public String getMake(){return getNotNull(make);}
    public void setMake(String make){this.make = make;}

    public String getColor(){return getNotNull(color);}
    public void setColor(String color){this.color = color;}

    public String getStallNumber(){return getNotNull(stallNumber);}
    public void setStallNumber(String stall){this.stallNumber = stall;}

    public String getSource(){return getNotNull(source);}
    public void setSource(String source){this.source = source;}

    public String getHangtag(){return getNotNull(hangtag);}
    public void setHangtag(String hangTag){this.hangtag = hangTag;}

    public int getLocation(){return location;}
    public void setLocation(int location){this.location = location;}

    public int getRequestId(){return requestId;}
    public void setRequestId(int id){this.requestId = id;}

    public String getCreated(){return created;}
    public void setCreated(String created){this.created = created;}


    public int getTowCount() {return towCount;}

    public void setTowCount(int towCount) {this.towCount = towCount;}

    public int getViolationCount() {return violationCount;}

    public void setViolationCount(int violationCount) {this.violationCount = violationCount;}

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public long getExpiryDateEpoch() {
        return expiryDateEpoch;
    }

    public void setExpiryDateEpoch(long expiryDateEpoch) {
        this.expiryDateEpoch = expiryDateEpoch;
    }

    public int getSourceID() {
        return sourceID;
    }

    public void setSourceID( int sourceID) {
        this.sourceID = sourceID;
    }
}
