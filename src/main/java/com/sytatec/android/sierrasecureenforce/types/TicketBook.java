/*
 * Describes one ticket book: its id, vendor, prefix, the start and end of its number range, issue
 * date, device, invoice configuration and user. Every field is plain storage behind a getter and
 * setter pair, and only the prefix and user id are routed through the inherited getNotNull.
 */
package com.sytatec.android.sierrasecureenforce.types;

import java.util.Date;

public class TicketBook extends GeneralItem{
	private int tickeBookId;
	private int vendorId;
	private String prefix;
	private int startNumber;
	private int endNumber;
	private Date dateIssued;
	private String deviceId;
	private int invoiceConfigurationId;
	private String userId;

	public int getTickeBookId() {
		return tickeBookId;
	}
	public void setTickeBookId(int tickeBooktId) {
		this.tickeBookId = tickeBooktId;
	}
	public int getVendorId() {
		return vendorId;
	}
	public void setVendorId(int vendorId) {
		this.vendorId = vendorId;
	}
	public int getStartNumber() {
		return startNumber;
	}
	public void setStartNumber(int startNumber) {
		this.startNumber = startNumber;
	}
	public int getEndNumber() {
		return endNumber;
	}
	public void setEndNumber(int endNumber) {
		this.endNumber = endNumber;
	}
	public Date getDateIssued() {
		return dateIssued;
	}
	/**
	 * Stores the Date reference it is given, and getDateIssued returns that same object, so
	 * mutating it changes this book.
	 */
	public void setDateIssued(Date dateIssued) {
		this.dateIssued = dateIssued;
	}
	public String getDeviceId() {
		return deviceId;
	}
	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}
	public int getInvoiceConfigurationId() {
		return invoiceConfigurationId;
	}
	public void setInvoiceConfigurationId(int invoiceConfigurationId) {
		this.invoiceConfigurationId = invoiceConfigurationId;
	}
	/**
	 * getNotNull is applied here on read, whereas the prefix gets it on write in setPrefix. As a
	 * result, the stored prefix has already passed through it, while userId can still hold null.
	 */
	public String getUserId() {
		return getNotNull(userId);
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public String getPrefix() {
		return prefix;
	}
	public void setPrefix(String prefix) {
		this.prefix = getNotNull(prefix);
	}

}
