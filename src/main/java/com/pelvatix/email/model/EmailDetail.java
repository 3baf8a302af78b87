/*
 * Holds the full content of one mail: recipients by kind, subject, HTML body, date and
 * attachments, with gson names for the mapped fields. The address helpers pick a list by addType
 * code and return it either as plain addresses or as an address-to-name map. An unknown code or a
 * null list gives an empty result, never null.
 */
package com.pelvatix.email.model;

import com.google.gson.annotations.SerializedName;
import com.pelvatix.activeandroid.Model;
import com.pelvatix.email.EmailConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * This class represents a table in local database that stores detailed information of an email.
 * EmailDetail table stores all textual information of an email.
 */
public class EmailDetail extends Model {

	@SerializedName("mid")
	public String mailId;
	@SerializedName("to")
	public List<AddressInfo> toList;
	@SerializedName("cc")
	public List<AddressInfo> ccList;
	@SerializedName("bcc")
	public List<AddressInfo> bccList;
	public String subject;
	public String bodyhtml;
	public String date;
	public String timeZone;
	public List<Attachment> attachments;
	@SerializedName("fid")
	public String folderId;

	// addType: 2 = to, 4 = cc, 8 = bcc
	public List<String> getAddressAsStrings(int addType) {
		// An empty or null list, or any addType other than 2, 4 or 8, returns an empty list.
		// Duplicates stay in their original order.
		ArrayList<String> addList = new ArrayList<String>();
		if (addType == EmailConstants.ADDR_TYPE_TO && toList != null && toList.size() > 0) {
			for (AddressInfo add : toList) {
				addList.add(add.address);
			}
		} else if (addType == EmailConstants.ADDR_TYPE_CC && ccList != null && ccList.size() > 0) {
			for (AddressInfo add : ccList) {
				addList.add(add.address);
			}
		} else if (addType == EmailConstants.ADDR_TYPE_BCC && bccList != null && bccList.size() > 0) {
			for (AddressInfo add : bccList) {
				addList.add(add.address);
			}
		}
		return addList;
	}

	public HashMap<String, String> getEmailAddresses(int addType) {
		// A repeated address keeps only the display name of its last occurrence, since later puts
		// replace earlier ones.
		HashMap<String, String> addMap = new HashMap<String, String>();
		if (addType == EmailConstants.ADDR_TYPE_TO && toList != null) {
			for (AddressInfo add : toList) {
				addMap.put(add.address, add.personal);
			}
		} else if (addType == EmailConstants.ADDR_TYPE_CC && ccList != null) {
			for (AddressInfo add : ccList) {
				addMap.put(add.address, add.personal);
			}
		} else if (addType == EmailConstants.ADDR_TYPE_BCC && bccList != null) {
			for (AddressInfo add : bccList) {
				addMap.put(add.address, add.personal);
			}
		}
		return addMap;
	}

	public HashMap<String, String> getEmailAddresses(int[] addTypes) {
		// Merges several kinds into one map; {2, 4} gives the to and cc addresses together. An
		// address present in both keeps the name from the type that comes later in the array, and
		// unknown codes are skipped.
		HashMap<String, String> addMap = new HashMap<String, String>();
		for (Integer addType : addTypes) {
			if (addType == EmailConstants.ADDR_TYPE_TO && toList != null) {
				for (AddressInfo add : toList) {
					addMap.put(add.address, add.personal);
				}
			} else if (addType == EmailConstants.ADDR_TYPE_CC && ccList != null) {
				for (AddressInfo add : ccList) {
					addMap.put(add.address, add.personal);
				}
			} else if (addType == EmailConstants.ADDR_TYPE_BCC && bccList != null) {
				for (AddressInfo add : bccList) {
					addMap.put(add.address, add.personal);
				}
			} 
		}
		return addMap;
	}
	
}
