package com.sytatec.android.sierrasecureenforce.types;

/**
 * Months of the year
 */
public class MonthItem extends GeneralItem {
    /**
     * LookUpsItem creates these with ids from 1 upward and locale month names.
     */
    public MonthItem(){}
}
