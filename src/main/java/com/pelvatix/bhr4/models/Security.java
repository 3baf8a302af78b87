/*
 * Models wireless security: whether it is on, which type is used, and the WEP or WPA data that
 * holds the key. create builds an instance for a given type. getPassword and updatePassword read
 * or write the key of whichever type is active.
 */
package com.pelvatix.bhr4.models;

public class Security {
	private static final String SECURITY_LABEL_NONE = "None";
	
	public static final int SECURITY_TYPE_NONE = -1;
	public static final int SECURITY_TYPE_WEP = 0;
	public static final int SECURITY_TYPE_WPA = 1;
	public static final int SECURITY_TYPE_WPA2 = 2;
	
	public static final String[] SECURITY_MODE_LABELS = new String[] {
		"WEP",
		"WPA",
		"WPA2"
	};
	
	public boolean enabled;
	public int type;
	public Wep wep;
	public Wpa wpa;
	
	/**
	 * When security is off, the WPA2 index is reported, so the label reads "WPA2".
	 */
	public int getSecurityModeIndex() {
		return !enabled ? SECURITY_TYPE_WPA2: type;
	}
	
	public String getSecurityModelLabel() {
		return SECURITY_MODE_LABELS[getSecurityModeIndex()];
	}

	public String getPassword() {
		if (enabled) {
			if (type == SECURITY_TYPE_WEP) {
				// Reads the key of the WEP slot selected by activeSetting.
				return wep.settings[wep.activeSetting].key;
			}
			else if (type == SECURITY_TYPE_WPA || type == SECURITY_TYPE_WPA2) {
				return wpa.key;
			}
			else if (type == SECURITY_TYPE_NONE) {
				return SECURITY_LABEL_NONE;
			}
		}
		// Also reached whenever security is disabled.
		return null;
	}

	public boolean updatePassword(String value) {
		if (enabled) {
			if (type == SECURITY_TYPE_WEP) {
				wep.settings[wep.activeSetting].key = value;
				return true;
			}
			else if (type == SECURITY_TYPE_WPA || type == SECURITY_TYPE_WPA2) {
				wpa.key = value;
				return true;
			}
		}
		return false;
	}

	/**
	 * Cases 0, 1 and 2 match the WEP, WPA and WPA2 constants. WEP gets a single key slot at index
	 * 0, which is made active. Any other type, including -1, yields a disabled instance with no
	 * WEP or WPA data.
	 */
	public static Security create(int securityType, String value) {
		Security result;
		
		switch (securityType) {
			
			case SECURITY_TYPE_WEP: {
				
				result = new Security();
				result.enabled = true;
				result.type = SECURITY_TYPE_WEP;
				result.wep = new Wep();
				result.wep.activeSetting = 0;
				result.wep.settings = new Settings[] { new Settings() };
				result.wep.settings[0].key = value;
				
				break;
			}
			
			case SECURITY_TYPE_WPA: {
				result = new Security();
				result.enabled = true;
				result.type = SECURITY_TYPE_WPA;
				result.wpa = new Wpa();
				result.wpa.key = value;
				
				break;
			}
			
			case SECURITY_TYPE_WPA2: {
				result = new Security();
				result.enabled = true;
				result.type = SECURITY_TYPE_WPA2;
				result.wpa = new Wpa();
				result.wpa.key = value;
				
				break;
			}
			
			default: {
				
				result = new Security();
				result.enabled = false;
			}
			
		}
		
		return result;
	}


}
