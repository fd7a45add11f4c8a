package com.sytatec.android.sierrasecureenforce.utils;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Free text that goes onto the printed ticket: keeps printable ASCII, except ^ ~ and \, which
 * ZPL reads as command prefixes and hex escape.
 */
public class CommentTextFilter implements InputFilter {

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        CharSequence typed = source.subSequence(start, end);
        String kept = typed.toString().replaceAll("[^\\x20-\\x7E]|[\\^~\\\\]", "");
        return kept.contentEquals(typed) ? null : kept;
    }
}
