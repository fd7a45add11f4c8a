/*
 * A GeneralItem subtype that adds no fields or methods of its own.
 */
package com.sytatec.android.sierrasecureenforce.types;

public class YearItem extends GeneralItem {

}
