/*
 * Bean for one ticket of a book, filled through setters. This class has getters only for the
 * ticket number, invoice configuration and prefix, and fullTicketNumber joins prefix and number
 * for printing.
 */
package com.sytatec.android.sierrasecureenforce.types;

import java.util.Date;

/**
 * One ticket of a ticket book (a row of table ticketBook).
 */
public class TicketBookTicket extends GeneralItem {
	private int ticketId;
	private int vendorId;
	private int ticketNummber;
	private Date dateIssued;
	private Date dateUsed;
	private boolean used;
	private String deviceId;
	private int invoiceConfigurationId;
	private String prefix;

	public void setTicketId(int ticketId) {
		this.ticketId = ticketId;
	}
	public void setVendorId(int vendorId) {
		this.vendorId = vendorId;
	}
	public int getTicketNummber() {
		return ticketNummber;
	}
	public void setTicketNummber(int ticketNummber) {
		this.ticketNummber = ticketNummber;
	}
	public void setDateIssued(Date dateIssued) {
		this.dateIssued = dateIssued;
	}
	public void setDateUsed(Date dateUsed) {
		this.dateUsed = dateUsed;
	}
	public void setUsed(boolean used) {
		this.used = used;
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
	public String getPrefix() {
		return prefix;
	}
	public void setPrefix(String prefix) {
		this.prefix = getNotNull(prefix);
	}
	/**
	 * The invoice number printed on the ticket: the book's prefix followed by the ticket number.
	 */
	public String fullTicketNumber() {
		// The field is null when setPrefix never ran, so it goes through getNotNull here as in
		// setPrefix. The number is appended with no padding: prefix "AB" with number 7 gives
		// "AB7", and with 1234 gives "AB1234".
		return getNotNull(prefix) + ticketNummber;
	}
}
