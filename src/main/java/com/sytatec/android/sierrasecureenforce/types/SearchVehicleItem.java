/*
 * Holds the plate, make and colour of one vehicle, each read through the inherited getNotNull;
 * SearchMonthlyParkerItem keeps a list of these.
 */
package com.sytatec.android.sierrasecureenforce.types;

public class SearchVehicleItem extends GeneralItem {
	private String plate_;
	private String make_;
	private String color_;

	public void setPlate(String sIn) { plate_ = sIn; }
	public String getPlate() { return getNotNull(plate_); }
	public void setMake(String sIn) { make_ = sIn; }
	public String getMake() { return getNotNull(make_); }
	public void setColor(String sIn) { color_ = sIn; }
	public String getColor() { return getNotNull(color_); }
}
