/*
 * Shows a NumberPicker bounded to 0–100 in the preference dialog, preset to the current value. On
 * a positive close it stores the picked number in the field and as the preference's persisted int,
 * unless the change listener rejects it. The field holds 80 until onSetInitialValue restores the
 * stored int or takes the XML default.
 */
package com.sytatec.android.sierrasecureenforce.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.NumberPicker;

/**
 * Picks a number from 0 to 100 in a dialog and persists it as an int under the preference key.
 */
public class NumberPickerPreference extends DialogPreference {
    private static final int DEFAULT_VALUE = 80;
    private int value = DEFAULT_VALUE;
    private NumberPicker picker;

    public NumberPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View onCreateDialogView() {
        picker = new NumberPicker(getContext());
        picker.setMinValue(0);
        picker.setMaxValue(100);
        return picker;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        // onCreateDialogView has already run for this dialog, so picker is set; each opening shows
        // the last committed value, not a pick that was abandoned.
        picker.setValue(value);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            // commits a number typed into the picker
            picker.clearFocus();
            int newValue = picker.getValue();
            // A false from the listener leaves both the field and the stored int unchanged.
            if (callChangeListener(newValue)) {
                setValue(newValue);
            }
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, DEFAULT_VALUE);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // On restore, the current field (80 at first) is the fallback when nothing is stored;
        // otherwise defaultValue is the Integer that onGetDefaultValue returned.
        setValue(restorePersistedValue ? getPersistedInt(value) : (Integer) defaultValue);
    }

    public int getValue() {
        return value;
    }

    private void setValue(int value) {
        this.value = value;
        persistInt(value);
    }
}
