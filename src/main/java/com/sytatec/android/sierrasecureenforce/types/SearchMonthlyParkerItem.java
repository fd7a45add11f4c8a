/*
 * Describes one monthly parker returned by a search. Name, hangtag, issue, lot and expiry are
 * strings read through getNotNull, the lot id and times are numeric, and the item carries the list
 * of vehicles attached to that parker.
 */
package com.sytatec.android.sierrasecureenforce.types;

import java.util.ArrayList;

public class SearchMonthlyParkerItem extends GeneralItem {
	private String name_;
	private String hangtag_;
	private String issued_;
	private String lot_;
	private String expire_;
	/**
	 * Starts empty rather than null, so getVehicles can be iterated without a null check.
	 * addVehicle appends without looking for duplicates.
	 */
	private ArrayList<SearchVehicleItem> vehicles_ = new ArrayList<>();
	private long issuedEpoch_;
	private long expireDateEpoch_;
	private int lotId_;

	@Override
	public void setName(String sIn) { name_ = sIn; }
	@Override
	public String getName() { return getNotNull(name_); }
	public void setHangtag(String sIn) { hangtag_ = sIn; }
	public String getHangtag() { return getNotNull(hangtag_); }
	public void setIssued(String sIn) { issued_ = sIn; }
	public String getIssued() { return getNotNull(issued_); }
	public void setLot(String sIn) { lot_ = sIn; }
	public String getLot() { return getNotNull(lot_); }
	public void addVehicle(SearchVehicleItem item) { vehicles_.add(item); }
	/**
	 * Returns the live list, so changes a caller makes show up in this item.
	 */
	public ArrayList<SearchVehicleItem> getVehicles() { return vehicles_; }
	public void setExpire(String sIn) { expire_ = sIn; }
	public String getExpire() { return getNotNull(expire_); }
	public int getLotId() { return lotId_; }
	public void setLotId(int nId) { lotId_ = nId; }
	/**
	 * The epoch values are stored independently of the issued and expire strings, and setting one
	 * never updates the other.
	 */
	public long getIssuedEpoch() { return issuedEpoch_; }
	public void setIssuedEpoch(long value) { issuedEpoch_ = value; }
	public long getExpireDateEpoch() { return expireDateEpoch_; }
	public void setExpireDateEpoch(long value) { expireDateEpoch_ = value; }
}
