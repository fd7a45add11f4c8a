/*
 * Gathers a search's violations, manual payments and monthly parkers into three lists that the add
 * methods append to. It also holds tow and restricted flags, both starting false.
 */
package com.sytatec.android.sierrasecureenforce.types;

import java.util.ArrayList;

public class SearchResultItem {
    /**
     * Each list is created with the object and never replaced, so the getters never return null.
     * They hand out the live lists, so callers share and can modify them.
     */
    private ArrayList<SearchViolationItem> violations_ = new ArrayList<>();
    private ArrayList<SearchManualPaymentItem> payments_ = new ArrayList<>();
    private ArrayList<SearchMonthlyParkerItem> monthlyParkers_ = new ArrayList<>();
    private boolean bTow = false;
    private boolean bRestricted = false;

    public void addViolation(SearchViolationItem item) { violations_.add(item); }
    public ArrayList<SearchViolationItem> getViolations() { return violations_; }
    public void addMonthlyParker(SearchMonthlyParkerItem item) { monthlyParkers_.add(item); }
    public ArrayList<SearchMonthlyParkerItem> getMonthlyParkers() { return monthlyParkers_; }
    public void addPayment(SearchManualPaymentItem item) { payments_.add(item); }
    public ArrayList<SearchManualPaymentItem> getPayments() { return payments_; }
    public void setTow(boolean bIn) { bTow = bIn; }
    public boolean isTow() { return bTow; }
    public void setRestricted(boolean bIn) { bRestricted = bIn; }
    public boolean isRestricted() { return bRestricted; }
}
