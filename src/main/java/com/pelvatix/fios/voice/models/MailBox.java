/*
 * Stores voicemail mailboxes per phone number through ActiveAndroid. Mailbox number and
 * initialized flag are bound from XML; TN has no XML name, so the parser never fills it.
 */
package com.pelvatix.fios.voice.models;

import com.pelvatix.activeandroid.Model;
import com.pelvatix.activeandroid.query.Delete;
import com.pelvatix.activeandroid.query.Select;
import com.pelvatix.fios.voice.models.converters.FdvBooleanConverter;
import com.pelvatix.linea.xml.XmlName;
import com.pelvatix.linea.xml.XmlTypeConverter;

/**
 * ActiveAndroid model that represents a Mailbox for a Phone Number
 * 
 */
public class MailBox extends Model {

	public String TN;

	@XmlName("MailBoxNo")
	public int mailboxNo;

	@XmlName("IsInitialized")
	@XmlTypeConverter(FdvBooleanConverter.class)
	public boolean isInitialized;

	/**
	 * Delete all existing records for {@link MailBox}
	 */
	public static void deleteAll() {
		new Delete().from(MailBox.class).execute();
	}

	/**
	 * Get the primary mailbox for a given contact number
	 * 
	 * @param phoneNumber
	 *            contact number for which mailbox will be retrieved
	 * @return a {@link MailBox} instance
	 */
	public static MailBox getPrimaryMailBox(String phoneNumber) {
		// Mailbox number 0 is taken as the primary one. The query returns the first row matching
		// both TN and that number.
		return new Select().from(MailBox.class)
				.where("TN=? AND mailboxNo=?", phoneNumber, 0).executeSingle();
	}
}
