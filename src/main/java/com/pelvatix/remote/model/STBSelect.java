/*
 * Keeps at most one saved set-top-box selection: the selected id, whether it is HD, and the
 * connected id, stored through the ActiveAndroid model base. populateSignle replaces any existing
 * row with the given one, the getters read the first row back, and cleanSTBSelectTable empties the
 * table.
 */
package com.pelvatix.remote.model;

import com.pelvatix.activeandroid.ActiveAndroid;
import com.pelvatix.activeandroid.Model;
import com.pelvatix.activeandroid.query.Delete;
import com.pelvatix.activeandroid.query.Select;

public class STBSelect extends Model {
	public String selectedSTBId="";
	
	public boolean hdType=false;
	
	public String connectedSTBId="";

	
	public static void populateSignle(STBSelect stbSelect) {
		if (stbSelect != null) { 
			String stbSelectId=stbSelect.selectedSTBId;
			// Objects with a null or empty selectedSTBId are ignored, leaving the current
			// selection in place.
			if(stbSelectId!=null && stbSelectId.length()>=1) {
				ActiveAndroid.beginTransaction();
				try {
					// The delete and the save run in one transaction. If save throws,
					// setTransactionSuccessful is skipped and endTransaction discards the delete
					// too, so the old row survives.
					new Delete().from(STBSelect.class).execute();
					stbSelect.save();
					ActiveAndroid.setTransactionSuccessful();
				} finally {
					ActiveAndroid.endTransaction();
				}
			}
		}
	}
	
	public static String getSTBSelectID() {
		String result = "";
		STBSelect stb = new Select().from(STBSelect.class).executeSingle();
		// With no row stored, the result is an empty string rather than null.
		if (stb == null) {
			result ="";
		} else {
			result = stb.selectedSTBId;
		}
		return result;
	}
	
	/**
	 * Get STBselect data
	 * @return
	 */
	public static STBSelect getSTBSelectData() {
		// Returns null when nothing has been selected.
		return new Select().from(STBSelect.class).executeSingle();
	}
	
	public static void cleanSTBSelectTable() {
		ActiveAndroid.beginTransaction();
		try {
			new Delete().from(STBSelect.class).execute();
			ActiveAndroid.setTransactionSuccessful();
		} finally {
			ActiveAndroid.endTransaction();
		}
	}
}
