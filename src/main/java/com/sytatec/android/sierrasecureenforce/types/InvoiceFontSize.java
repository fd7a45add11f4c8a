/*
 * Four invoice font sizes, each tied to a stored number from 1 to 4, with lenient conversion from
 * an int or a numeric string.
 */
package com.sytatec.android.sierrasecureenforce.types;

public enum InvoiceFontSize {
    SMALL(1), NORMAL(2), LARGE(3), XLARGE(4);

    private int _value;

    InvoiceFontSize(int Value) {
        this._value = Value;
    }

    public int getValue() {
        return _value;
    }

    public static InvoiceFontSize fromInt(int value) {
        for (InvoiceFontSize size : InvoiceFontSize.values())
        {
            if(size.getValue() == value) {
                return size;
            }
        }
        return NORMAL;
    }

    /**
     * Null, non-numeric and unknown input all fall back to NORMAL. For example, "3" gives LARGE,
     * while "abc" or "9" gives NORMAL.
     */
    public static InvoiceFontSize fromString(String value) {
        if(value == null)
            return NORMAL;
        try {
            int intValue = Integer.parseInt(value);
            return fromInt(intValue);
        } catch (NumberFormatException e){
            return NORMAL;
        }
    }
}
