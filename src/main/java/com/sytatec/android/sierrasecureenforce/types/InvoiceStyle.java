/*
 * Two text styles for invoice sections, NORMAL stored as 0 and BOLD as 1, converted from an int or
 * a numeric string.
 */
package com.sytatec.android.sierrasecureenforce.types;

public enum InvoiceStyle {
    NORMAL(0), BOLD(1);

    private int _value;

    InvoiceStyle(int Value) {
        this._value = Value;
    }

    public int getValue() {
        return _value;
    }

    public static InvoiceStyle fromInt(int value) {
        for (InvoiceStyle style : InvoiceStyle.values())
        {
            if(style.getValue() == value) {
                return style;
            }
        }
        return NORMAL;
    }

    /**
     * Integer.parseInt accepts a leading sign, so "+1" gives BOLD. Null, text or any other number
     * gives NORMAL.
     */
    public static InvoiceStyle fromString(String value) {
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
