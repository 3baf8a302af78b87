/*
 * Models one set-top box as an ActiveAndroid row and manages the table of all boxes. populate
 * replaces the whole table with a new list inside one transaction, and the getters read the first
 * row or the full list. cleanSTBListTable empties the table, and checkHDType tests this box's
 * model against a fixed list of HD model names.
 */
package com.pelvatix.remote.model;

import com.pelvatix.activeandroid.ActiveAndroid;
import com.pelvatix.activeandroid.Model;
import com.pelvatix.activeandroid.annotation.Column;
import com.pelvatix.activeandroid.query.Delete;
import com.pelvatix.activeandroid.query.Select;

import java.util.ArrayList;

public class SetTopBox extends Model{
	
	/**
	 * stbId is unique and a conflicting insert replaces the old row, so saving two boxes with the
	 * same id keeps only the later one.
	 */
	@Column(name = "stbId", onUniqueConflict = Column.ConflictAction.REPLACE, unique = true)
	public String stbId="";

	public String displayName="";
	
	public boolean activated=false;
	
	public String regionId="";
	
	public String vhoId="";
	
	public String circuitID="";
	
	public String SerialNum="";
	
	public int timeOffset=0;
	
	public String model="";
	
	public String modelType="";
	
	public boolean isDVREnabled=true;
	
	public String status="";
	
	/**
	 * Hyphens wrap every name so that entries stay separated inside the one string that
	 * checkHDType searches.
	 */
	private static final String VERIZON_HD_STB_MODEL_LIST = "-QIP6200-QIP6416-QIP7100-QIP7100-P2-QIP7216-QIP7232-P2-CHS335HDC-CHS435HDC-VMS1100-IPC1100-";
	
	public static final String IPCLIENT = "IPClient";
	public static final String VMS = "VMS";
	public static final String DVR = "DVR";
	public static final String NONDVR = "NonDVR";
	public static final String UNKOWN = "";
	
	public static void populate(ArrayList<SetTopBox> stbList) {
		// A null or empty list is a no-op, so the previous table contents stay.
		if(stbList!=null && stbList.size()>=1) {
			ActiveAndroid.beginTransaction();
			try {
				// The delete and all saves share one transaction, so an exception in any save
				// rolls back the delete as well and the old list remains.
				new Delete().from(SetTopBox.class).execute();
				
				for(SetTopBox stbItem:stbList) {
					SetTopBox.populateSignle(stbItem);
				}
				
				ActiveAndroid.setTransactionSuccessful();
			} finally {
				ActiveAndroid.endTransaction();
			}
		}
	}
	
	public static void populateSignle(SetTopBox stbItem) {
		if (stbItem != null) {
			stbItem.save();
		}
	}
	
	public static SetTopBox getDefaultSetTopBox() {
		// Falls back to a new, unsaved box with default field values when the table is empty, so
		// callers never get null.
		SetTopBox result = new Select().from(SetTopBox.class).executeSingle();
		if (result == null ) {
			result = new SetTopBox();
		}
		return result;
	}
	
	public static ArrayList<SetTopBox> getSTBListFromDB() {
		// The Select result is cast to ArrayList, so this relies on execute returning that list
		// type.
		return (ArrayList<SetTopBox>) new Select().from(SetTopBox.class).execute();
	}
	
	public static void cleanSTBListTable() {
		ActiveAndroid.beginTransaction();
		try {
			new Delete().from(SetTopBox.class).execute();
			ActiveAndroid.setTransactionSuccessful();
		} finally {
			ActiveAndroid.endTransaction();
		}
	}
	
	/**
	 * Checks whether this box's model is in the HD model list.
	 * @return true for an HD model
	 */
	public boolean checkHDType() {
		boolean hdType = false;
		// The model is upper-cased and searched with contains, so "qip7100" matches the QIP7100
		// entry. A null model gives false.
		if (this.model != null && VERIZON_HD_STB_MODEL_LIST.contains("-" + this.model.toUpperCase() + "-")) {
			hdType = true;
		}
		return hdType;
	}
}
