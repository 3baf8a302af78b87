/*
 * Null-safe string equality in which two nulls count as equal.
 */
package com.pelvatix.bhr4.models;

public class StringUtil {
	public static boolean compare (String e1, String e2) {
		return e1 == null ? e2 == null :  e1.equals(e2);
	}
}
