/*
 * A checked exception that carries only a message string.
 */
package com.sytatec.android.sierrasecureenforce.utils;

public class CustomExceptionText extends Exception {
	public CustomExceptionText(String text) {
		super(text);
	}
}
