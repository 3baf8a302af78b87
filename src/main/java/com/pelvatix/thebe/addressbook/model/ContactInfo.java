/*
 * Model record holding one contact's display name and email address.
 */
package com.pelvatix.thebe.addressbook.model;

import com.pelvatix.activeandroid.Model;

public class ContactInfo extends Model {
	
	public String display_name;
	
	public String email_address;
		
}
