/*
 * Config section holding the two notification URLs as plain string fields.
 */
package com.pelvatix.thebe.config;

import com.pelvatix.util.ConfigSection;

/**
 * Notification nav config information. 
 *
 */
public class MNSNavConfig extends ConfigSection {
	
	public String notification_url;
	public String notificationXML_url;
}
