/*
 * Holds one manual payment found by a search. Lot, expiry, make, colour, lot info and source are
 * kept as display strings and read through the inherited getNotNull, while lot id, source id and
 * expiry epoch are kept as numbers.
 */
package com.sytatec.android.sierrasecureenforce.types;

public class SearchManualPaymentItem extends GeneralItem {
	private String lot_;
	private String expires_;
	private String make_;
	private String color_;
	private String lotInfo_;
	private String source_;
	private long expireEpoch_;
	private int lotId_;
	private int sourceId_;

	public void setLot(String sIn) { lot_ = sIn; }
	public String getLot() { return getNotNull(lot_); }
	public void setExpires(String sIn) { expires_ = sIn; }
	public String getExpires() { return getNotNull(expires_); }
	public void setMake(String sIn) { make_ = sIn; }
	public String getMake() { return getNotNull(make_); }
	public void setColor(String sIn) { color_ = sIn; }
	public String getColor() { return getNotNull(color_); }
	public void setLotInfo(String sIn) { lotInfo_ = sIn; }
	public String getLotInfo() { return getNotNull(lotInfo_); }
	public String getSource() { return getNotNull(source_); }
	public void setSource(String sIn) { source_ = sIn; }
	public int getLotId() { return lotId_; }
	public void setLotId(int nId) { lotId_ = nId; }
	/**
	 * Set separately from the expires string; neither setter updates the other, so callers have to
	 * keep the two in step themselves.
	 */
	public long getExpireEpoch() { return expireEpoch_; }
	public void setExpireEpoch(long value) { expireEpoch_ = value; }
	public int getSourceId() { return sourceId_; }
	public void setSourceId(int nId) { sourceId_ = nId; }
}
