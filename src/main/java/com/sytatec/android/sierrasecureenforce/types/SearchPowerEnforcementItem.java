/*
 * Collects power enforcement items from a search in insertion order, together with a restricted
 * flag.
 */
package com.sytatec.android.sierrasecureenforce.types;

import java.util.ArrayList;

public class SearchPowerEnforcementItem {
	private ArrayList<PowerEnforcementItem> enforcementItems_ = new ArrayList<>();

	/**
	 * This is a boxed Boolean starting at false. setRestricted(null) stores null, and a caller
	 * that unboxes isRestricted() then gets a NullPointerException.
	 */
	private Boolean bRestricted = false;

	public void addEnforcementItem(PowerEnforcementItem item) {
		enforcementItems_.add(item);
	}

	public ArrayList<PowerEnforcementItem> getEnforcementItems() {
		return enforcementItems_;
	}

	public void setRestricted(Boolean bIn) { bRestricted = bIn; }
	public Boolean isRestricted() { return bRestricted; }
}
