/*
 * Holds the URL pieces for the email service, which EmailRequestFactory loads through
 * ConfigManager.load and combines into request URLs.
 */
package com.pelvatix.mammoth.email;

import com.pelvatix.util.ConfigSection;

/**
 * Specifies the set of paths that will be used to build HTTP Requests for the Email service layer.
 */
public final class EmailConfiguration extends ConfigSection {
	/**
	 * baseurl is a prefix, and each other field is appended to it and used as a String.format
	 * template, except sendemail, which is posted to as is.
	 */
	public String baseurl, getfolders, getemail,
			getcontacts, getprofile, issuspended, getmessage, sendemail, getattachment,
			savedraft, viewfolder, createfolder, deletefolder, movemessage, appendattachment,
			deletemessage, searchemail, messagestatus;
}
