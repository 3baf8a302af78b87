/*
 * Models an access request from a device, stored as a local row keyed by pathID. Its contact
 * details are shown through getContactLabel, and it is compared field by field during syncing.
 */
package com.pelvatix.bhr4.models;

import android.text.TextUtils;

import com.pelvatix.activeandroid.Model;
import com.pelvatix.activeandroid.annotation.Column;
import com.pelvatix.bhr4.tasks.Syncable;

public class Request extends Model implements Syncable {

	@Column(name="pathID", onUniqueConflict = Column.ConflictAction.REPLACE, unique = true)
	public String pathID;

	public String device;
	public String name;
	public String email;
	public String phone;
	
	/**
	 * Prefers the phone, falls back to the email, and returns fixed text when both are null or
	 * empty.
	 */
	public String getContactLabel () {
		return !TextUtils.isEmpty(phone) ? phone : !TextUtils.isEmpty(email) ? email : "No Contact Info"; 
	}
	
	@Override
	public String getKey() {
		return pathID;
	}
	
	@Override
	public boolean isEquivalent(Object object) {
		// An object of any other type counts as different instead of failing the cast.
		if (object instanceof Request) {
			Request compare = (Request)object;
			return 

			StringUtil.compare(pathID, compare.pathID) &&
			StringUtil.compare(device, compare.device) &&
			StringUtil.compare(email, compare.email) &&
			StringUtil.compare(name, compare.name) &&
			StringUtil.compare(phone, compare.phone);
		}
		else {
			return false;
		}
	}
}
