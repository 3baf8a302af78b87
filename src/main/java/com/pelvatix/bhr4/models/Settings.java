/*
 * One WEP key slot; Security uses the key of the active slot.
 */
package com.pelvatix.bhr4.models;

public class Settings {
	public int entryMethod;
	public int keyLength;
	public String key;
}
