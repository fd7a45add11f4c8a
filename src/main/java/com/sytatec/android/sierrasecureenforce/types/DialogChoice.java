/*
 * Holds a choice made in a dialog: a long timestamp, an int type code and the chosen text. It can
 * be passed between Android components as a Parcel through CREATOR.
 */
package com.sytatec.android.sierrasecureenforce.types;

import android.os.Parcel;
import android.os.Parcelable;

public class DialogChoice implements Parcelable {

	public long date;
	public int type;
	public String choice;
	
	public static final Parcelable.Creator<DialogChoice> CREATOR = new Parcelable.Creator<DialogChoice>() {
		public DialogChoice createFromParcel(Parcel in) {
			return new DialogChoice(in);
		}

		public DialogChoice[] newArray(int size) {
			return new DialogChoice[size];
		}
	};
	
	public DialogChoice(long date, int type, String value) {
		this.date = date;
		this.type = type;
		choice = value;
	}
	
	/**
	 * Reads the fields in the order writeToParcel writes them: long, int, then string. Changing
	 * one order without the other corrupts the restored object.
	 */
	public DialogChoice(Parcel in) {
		date = in.readLong();
		type = in.readInt();
		choice = in.readString();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeLong(date);
		out.writeInt(type);
		out.writeString(choice);
	}
}
