/*
 * Describes one violation found by a search: description, issued and location strings, a paid
 * flag, a lot id and the issue time as an epoch value.
 */
package com.sytatec.android.sierrasecureenforce.types;

public class SearchViolationItem extends GeneralItem {
	private String description_;
	private String issued_;
	private boolean isPaid_;
	private String location_;
	private long issuedEpoch_;
	private int LotID_;

	public void setDescription(String sIn) { description_ = sIn; }
	public String getDescription() { return getNotNull(description_); }
	public void setIssued(String sIn) { issued_ = sIn; }
	public String getIssued() { return getNotNull(issued_); }
	public void setPaid(boolean isIt) { isPaid_ = isIt; }
	public boolean isPaid() { return isPaid_; }
	public void setLocation(String sIn) { location_ = sIn; }
	/**
	 * Unlike the other strings, this one is returned as stored without getNotNull, so it is null
	 * until setLocation is called.
	 */
	public String getLocation() { return location_; }
	public int getLotID() { return LotID_; }
	public void setLotID(int i) { LotID_ = i; }
	public long getIssuedEpoch() { return issuedEpoch_; }
	public void setIssuedEpoch(long value) { issuedEpoch_ = value; }
}
