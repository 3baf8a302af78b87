/*
 * Holds one filter entry, either a website or a keyword, which Rule keeps in accessItems and
 * splits by type.
 */
package com.pelvatix.bhr4.models;

public class AccessItem {
	
	public static final int TYPE_WEBSITE = 0;
	public static final int TYPE_KEYWORD = 1;
	
	public AccessItem() {
		
	}
	
	public AccessItem(String restrictionValue) {
		// Any value containing a dot counts as a website, so "a.b" becomes TYPE_WEBSITE and
		// "games" becomes TYPE_KEYWORD.
		type = restrictionValue.contains(".") ? TYPE_WEBSITE : TYPE_KEYWORD;
		value = restrictionValue;
	}
	
	public AccessItem(int restrictionType, String restrictionValue) {
		type = restrictionType;
		value = restrictionValue;
	}
	
	public String value;
	public int type;
	
	@Override
	public String toString() {
		return type == TYPE_WEBSITE ? ("website : " + value) : ("keyword : " + value);
	}
}
