package com.sytatec.android.sierrasecureenforce.utils;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.Locale;

/**
 * Plate input: keeps the letters and digits Utils.getPlateSafeString keeps, upper-cased.
 */
public class TextFilter implements InputFilter {

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        CharSequence typed = source.subSequence(start, end);
        String kept = Utils.getPlateSafeString(typed.toString()).toUpperCase(Locale.ROOT);
        // null keeps the typed text as it is
        return kept.contentEquals(typed) ? null : kept;
    }
}
