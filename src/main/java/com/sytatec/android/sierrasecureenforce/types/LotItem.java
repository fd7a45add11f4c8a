/*
 * Holds one lot's settings: address fields, an Android Location, tax and license numbers, group,
 * invoice configuration and province or state ids, time zone, violation types, three on/off
 * options and the LPR tire chalking values. The options are Boolean objects, so they read as null
 * until set. Tire chalking duration and reset and the grace period are kept as strings and parsed
 * to int on every read. The reset option and reset time are normalized as they are stored.
 */
package com.sytatec.android.sierrasecureenforce.types;

import android.location.Location;

import java.util.ArrayList;

public class LotItem extends GeneralItem {
	private String address_;
	private String city_;
	private String locationNumber_;
	private String prefix_;
	private Location mLoc;
	private String licenseNumber_;
	private String taxNumber_;
	/**
	 * Duration, reset and grace period each need their setter called with a non-null string before
	 * the getter is read, because both the setter and the getter call isEmpty on the value.
	 * Non-numeric text makes the getter throw NumberFormatException.
	 */
	private String LPRTireChalkingDuration;
	private String LPRTireChalkingReset;
	private int LPRTireChalkingResetOption;
	private String LPRTireChalkingResetTime;
	private String GracePeriod;
	private int groupId_;
	/**
	 * A null here means never set, and unboxing it into a boolean would throw
	 * NullPointerException.
	 */
	private Boolean tireChalkingEnabled;
	private Boolean finalCheckEnabled;
	private Boolean enablePlateConfirm;
	private int InvoiceConfigurationID;
	private int provinceStateId_;
	private String timeZone;
	private ArrayList<ViolationTypeItem> mViolationTypes = new ArrayList<ViolationTypeItem>();

	public void setPrefix(String prefix){prefix_ = prefix;}
	public String getPrefix(){return getNotNull(prefix_);}

	public void setlocationNumber(String locationNumber){locationNumber_ = locationNumber;}
	public String getlocationNumber(){return getNotNull(locationNumber_);}

	public void setAddress(String address){address_ = address;}
	public String getAddress(){return getNotNull(address_);}

	public int getGroupId() { return groupId_; }
	public void setGroupId(int groupId) { groupId_ = groupId; }

	public void setCity(String city){city_ = city;}
	public String getCity(){return getNotNull(city_);}

    public void setLocation(Location loc){mLoc = loc;}
    public Location getLocation(){return mLoc;}

	/**
	 * Stores the caller's list itself, replacing the empty list the field starts with.
	 */
	public void setViolationTypes(ArrayList<ViolationTypeItem> violationTypes){mViolationTypes = violationTypes;}
	public ArrayList<ViolationTypeItem> getViolationTypes(){return mViolationTypes;}

	public void setTaxNumber(String taxNo){taxNumber_ = taxNo;}
	public String getTaxNumber(){return taxNumber_;}

	public void setInvoiceConfigurationID(int id){InvoiceConfigurationID = id;}
	public int getInvoiceConfigurationID(){return InvoiceConfigurationID;}
	
	public void setLicenseNumber(String licenseNo){licenseNumber_ = licenseNo;}
	public String getLicenseNumber(){return licenseNumber_;}

	public Boolean getTireChalkingEnabled() { return tireChalkingEnabled; }
	public void setTireChalkingEnabled(Boolean tireChalkingEnabled) { this.tireChalkingEnabled = tireChalkingEnabled; }

	public Boolean getFinalCheckEnabled() { return finalCheckEnabled; }
	public void setFinalCheckEnabled(Boolean finalCheckEnabled) { this.finalCheckEnabled = finalCheckEnabled; }

	public Boolean getEnablePlateConfirm() { return enablePlateConfirm; }
	public void setEnablePlateConfirm(Boolean enablePlateConfirm) { this.enablePlateConfirm = enablePlateConfirm; }

	/**
	 * The setter maps "" to "0", so setting "" and then getting gives 0, and setting "15" gives
	 * 15. The getter's own empty check covers the same case.
	 */
	public int getLPRTireChalkingDuration() { return LPRTireChalkingDuration.isEmpty() ? 0 : Integer.parseInt(LPRTireChalkingDuration); }
	public void setLPRTireChalkingDuration(String LPRTireChalkingDuration) { this.LPRTireChalkingDuration = LPRTireChalkingDuration.isEmpty() ? "0" : LPRTireChalkingDuration; }

	public int getLPRTireChalkingReset() { return LPRTireChalkingReset.isEmpty() ? 0 : Integer.parseInt(LPRTireChalkingReset); }
	public void setLPRTireChalkingReset(String LPRTireChalkingReset) { this.LPRTireChalkingReset = LPRTireChalkingReset.isEmpty() ? "0" : LPRTireChalkingReset; }

	public int getGracePeriod() { return GracePeriod.isEmpty() ? 0 : Integer.parseInt(GracePeriod); }
	public void setGracePeriod(String GracePeriod) { this.GracePeriod = GracePeriod.isEmpty() ? "0" : GracePeriod; }

	public String getLPRTireChalkingResetTime() { return LPRTireChalkingResetTime; }
	/**
	 * Null is stored as "", so after any set this never returns null. Before a set it returns
	 * null.
	 */
	public void setLPRTireChalkingResetTime(String LPRTireChalkingResetTime) { this.LPRTireChalkingResetTime = LPRTireChalkingResetTime == null ? "" : LPRTireChalkingResetTime; }

	public int getLPRTireChalkingResetOption() { return LPRTireChalkingResetOption; }
	/**
	 * Zero is stored as 1, so setting 0 reads back 1 and setting 2 reads back 2. Before any set,
	 * the field keeps Java's default of 0.
	 */
	public void setLPRTireChalkingResetOption(int LPRTireChalkingResetOption) { this.LPRTireChalkingResetOption = LPRTireChalkingResetOption == 0 ? 1 : LPRTireChalkingResetOption; }

	public String getTimeZone() { return timeZone; }
	public void setTimeZone(String timeZone) { this.timeZone = timeZone; }

	public int getProvinceStateId() { return provinceStateId_; }
	public void setProvinceStateId(int provinceStateId) { provinceStateId_ = provinceStateId; }
}
