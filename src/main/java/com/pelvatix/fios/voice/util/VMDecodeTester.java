/*
 * Declares a test entry point whose body is empty, so calling it does nothing.
 */
package com.pelvatix.fios.voice.util;

public class VMDecodeTester {
	private static String classTAG = "VMDecodeTester";

	public static void testBase64VMDecode() {
	}
}
