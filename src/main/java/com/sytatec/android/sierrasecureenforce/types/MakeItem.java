/*
 * A vehicle make entry with no members beyond GeneralItem. LookUpsItem keeps a list of these.
 */
package com.sytatec.android.sierrasecureenforce.types;

public class MakeItem extends GeneralItem {
}
