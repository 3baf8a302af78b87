/*
 * WEP configuration: settings holds the key slots, and activeSetting picks the one that Security
 * reads and writes.
 */
package com.pelvatix.bhr4.models;

public class Wep {
	public static final int WEP_AUTHENTICATION_TYPE_OPEN = 0;
	public static final int WEP_AUTHENTICATION_TYPE_SHARED = 1;
	public static final int WEP_AUTHENTICATION_TYPE_BOTH = 2;
	
	public int authenticationType;
	public Settings[] settings;
	public int activeSetting;
	public int mode;
}
