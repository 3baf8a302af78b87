/*
 * Identifies which store installed this app. It compares the installer package name reported by
 * PackageUtil against two known store package names and returns one of the public int constants.
 */
package com.pelvatix.util;

import android.content.Context;

public class AppStore {
	
	public static final int STORE_UNKNOWN_STORE = 0;
	public static final int STORE_GOOGLE_PLAY_APP_STORE = 1;
	public static final int STORE_AMAZON_APP_STORE = 2;
	private static final String STORE_GOOGLE_PLAY_APP_STORE_STR="com.android.vending";
	private static final String STORE_AMAZON_APP_STORE_STR="com.amazon.venezia"; 
	
	public static int getStoreID(Context context) {
		String storePkgName;
		int storeId = STORE_UNKNOWN_STORE;
		// Any exception from the lookup is swallowed, and a null or unrecognised installer name
		// also leaves STORE_UNKNOWN_STORE (0).
		try {
			storePkgName = PackageUtil.installedSource(context,PackageUtil.getPackageName(context));
			if(storePkgName!=null && storePkgName.equals(STORE_GOOGLE_PLAY_APP_STORE_STR))
				storeId = STORE_GOOGLE_PLAY_APP_STORE;
			else if(storePkgName!=null && storePkgName.equals(STORE_AMAZON_APP_STORE_STR))
				storeId = STORE_AMAZON_APP_STORE;
			
		} catch (Exception e) {
			//ignore the exception and default to 0 for store type
		}
		return storeId;
	}
}
