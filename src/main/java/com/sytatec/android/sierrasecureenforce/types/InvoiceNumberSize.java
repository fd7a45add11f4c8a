/*
 * Four sizes for the invoice number, mapped to stored numbers 1 to 4 and converted the same way as
 * InvoiceFontSize.
 */
package com.sytatec.android.sierrasecureenforce.types;

public enum InvoiceNumberSize {
    SMALL(1), NORMAL(2), LARGE(3), XLARGE(4);

    private int _value;

    InvoiceNumberSize(int Value) {
        this._value = Value;
    }

    public int getValue() {
        return _value;
    }

    /**
     * Searches the constants in order. Any number without a match, such as 0, yields NORMAL rather
     * than null, so callers never get null from either factory.
     */
    public static InvoiceNumberSize fromInt(int value) {
        for (InvoiceNumberSize size : InvoiceNumberSize.values())
        {
            if(size.getValue() == value) {
                return size;
            }
        }
        return NORMAL;
    }

    public static InvoiceNumberSize fromString(String value) {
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
