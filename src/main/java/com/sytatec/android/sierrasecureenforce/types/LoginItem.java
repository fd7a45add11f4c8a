/*
 * Holds one user's account data as filled in by its setters: identity and contact strings,
 * approval, ticket book and LPR flags, date format strings, vendor details, optional intercom and
 * LPR settings objects, and the user's groups and invoice configurations. Each field is set and
 * read on its own, and no setter touches another field. Most string getters pass their field
 * through the inherited getNotNull, while username, guid, badge number, vendor fields, format
 * strings and the Talvaren key come back exactly as stored. getGroup and getInvoiceConfiguration
 * turn the two lists into lookups by id.
 */
package com.sytatec.android.sierrasecureenforce.types;

import java.util.ArrayList;

public class LoginItem extends GeneralItem {
	private String errMessage_;
	private String username_;
	private String guid_;
	private String firstName_;
	private String lastName_;
	private String comment_;
	private String email_;
	private boolean enableTicketBook_;
	/**
	 * Starts false, which is the same value the other boolean flags get by default, so approval
	 * has to be set explicitly.
	 */
	private boolean isApproved_ = false;
	private boolean lprEnabled_;
	private String lastLoginDate_;
	private String lastActivityDate_;
	private String BadgeNo_;
	/**
	 * Kept apart from lastLoginDate_, since neither setter updates the other and the two can
	 * disagree. It stays 0 until setLastLoginEpoch is called.
	 */
	private long lastLoginEpoch_;
	private String talvarenKey_;

	private IntercomItem intercomItem;
	private SecureParkLPRItem secureParkLPRItem;

	/**
	 * Both lists start empty, so addGroup works without a prior setGroups. The setters below
	 * replace the list reference with the caller's own list, so later changes the caller makes to
	 * that list show up here.
	 */
	private ArrayList<GroupItem> groups = new ArrayList<>();
	private ArrayList<InvoiceConfigurationItem> invoiceConfigurations = new ArrayList<>();

	private int id_;
	private String vendorId;
	private String vendorName;

	private String dateTimeParseFormat;
	private String dateTimeFormat;
	private String longDateTimeFormat;
	private String invoiceDateTimeFormat;

	public void setComment(String comment) {
		this.comment_ = comment;
	}

	public String getComment() {
		return getNotNull(comment_);
	}

	public void setEmail(String email) {
		this.email_ = email;
	}

	public String getEmail() {
		return getNotNull(email_);
	}

	public void setApproved(boolean isApproved) {
		this.isApproved_ = isApproved;
	}

	public boolean isApproved() {
		return isApproved_;
	}

	public void setLastLoginDate(String lastLoginDate) {
		this.lastLoginDate_ = lastLoginDate;
	}

	public String getLastLoginDate() {
		return getNotNull(lastLoginDate_);
	}

	public void setLastActivityDate(String lastActivityDate) {
		this.lastActivityDate_ = lastActivityDate;
	}

	public String getLastActivityDate() {
		return getNotNull(lastActivityDate_);
	}

	public void setId(int id) {
		this.id_ = id;
	}

	public int getId() {
		return id_;
	}

	public void setUsername(String username) {
		this.username_ = username;
	}

	/**
	 * Returned as stored, so it is null until setUsername is called, unlike the getters above that
	 * go through getNotNull.
	 */
	public String getUsername() {
		return username_;
	}

	public void setErrorMessage(String errMessage) {
		errMessage_ = errMessage;
	}

	public String getErrorMessage() {
		return getNotNull(errMessage_);
	}

	public void setGuid(String guid) {
		guid_ = guid;
	}

	public String getGuid() {
		return guid_;
	}

	public void setFirstName(String firstName) {
		firstName_ = firstName;
	}

	public String getFirstName() {
		return getNotNull(firstName_);
	}

	public void setLastName(String lastName) {
		lastName_ = lastName;
	}

	public String getLastName() {
		return getNotNull(lastName_);
	}

	public void setLPREnabled(boolean LPREnabled) {
		lprEnabled_ = LPREnabled;
	}

	public boolean getLPREnabled() {
		return lprEnabled_;
	}

	public void setTalvarenKey(String key) {
		talvarenKey_ = key;
	}

	public String getTalvarenKey() {
		return talvarenKey_;
	}

	public String getBadgeno(){
		return BadgeNo_;
	}

	public void setBadgeNo(String BadgeNo){
		BadgeNo_ = BadgeNo;
	}

	public void setGroups(ArrayList<GroupItem> groups){
		this.groups = groups;
	}

	public ArrayList<GroupItem> getGroups(){
		return groups;
	}

	public void addGroup(GroupItem item){
		this.groups.add(item);
	}

	/**
	 * Linear scan that returns the first group whose id matches, or null when none does or the
	 * list was set to null. With ids 4, 7, 7, a call with 7 gets the first of the two and a call
	 * with 9 gets null.
	 */
	public GroupItem getGroup(int id){
		if(this.groups != null){
			for(GroupItem item : this.groups){
				if(item.getId() == id)
					return item;
			}
		}

		return null;
	}

	public void setInvoiceConfigurations(ArrayList<InvoiceConfigurationItem> configurations){
		this.invoiceConfigurations = configurations;
	}

	public ArrayList<InvoiceConfigurationItem> getInvoiceConfigurations(){
		return this.invoiceConfigurations;
	}

	/**
	 * Same lookup as getGroup, but over the invoice configurations: the first id match wins, and
	 * null is returned otherwise.
	 */
	public InvoiceConfigurationItem getInvoiceConfiguration(int id){
		if(this.invoiceConfigurations != null){
			for(InvoiceConfigurationItem item : this.invoiceConfigurations){
				if(item.getId() == id)
					return item;
			}
		}

		return null;
	}

	public void setVendorId(String id) { vendorId = id; }

	public String getVendorId() { return vendorId; }

	public void setVendorName(String name) { vendorName = name; }

	public String getVendorName() { return vendorName; }

	/**
	 * The four format strings are stored without checks and are null until set. No pattern
	 * validation happens in this class.
	 */
	public void setDateTimeParseFormat(String format) {
		dateTimeParseFormat = format;
	}

	public String getDateTimeParseFormat() { return dateTimeParseFormat; }

	public void setDateTimeFormat(String format) {
		dateTimeFormat = format;
	}

	public String getDateTimeFormat() { return dateTimeFormat; }

	public void setLongDateTimeFormat(String format) {
		longDateTimeFormat = format;
	}

	public String getLongDateTimeFormat() { return longDateTimeFormat; }

	public void setInvoiceDateTimeFormat(String format) {
		invoiceDateTimeFormat = format;
	}

	public String getInvoiceDateTimeFormat() { return invoiceDateTimeFormat; }

	public void setIntercomItem(IntercomItem item) {
		intercomItem = item;
	}

	public IntercomItem getIntercomItem() {
		return intercomItem;
	}

	public void setSecureParkLPRItem(SecureParkLPRItem item) {
		secureParkLPRItem = item;
	}

	public SecureParkLPRItem getSecureParkLPRItem() {
		return secureParkLPRItem;
	}

	public boolean getEnableTicketBook() {
		return enableTicketBook_;
	}

	public void setEnableTicketBook(boolean enableTicketBook) {
		this.enableTicketBook_ = enableTicketBook;
	}


	public long getLastLoginEpoch() {
		return lastLoginEpoch_;
	}

	public void setLastLoginEpoch(long lastLoginEpoch) {
		this.lastLoginEpoch_ = lastLoginEpoch;
	}
}
