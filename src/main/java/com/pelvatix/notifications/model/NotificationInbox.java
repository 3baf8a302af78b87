/*
 * Maps one inbox message to a row of the notification_inbox table through the ORM Model base. Each
 * public field is one column. messageStatus holds the read flag. getUnreadCount counts the rows
 * whose flag is stored as 0.
 */
package com.pelvatix.notifications.model;

import com.pelvatix.activeandroid.Model;
import com.pelvatix.activeandroid.annotation.Column;
import com.pelvatix.activeandroid.annotation.Table;
import com.pelvatix.activeandroid.query.Select;

@Table(name = "notification_inbox")
public class NotificationInbox extends Model {
	
	@Column(name= "clickStream")
	public String clickStream;
	
	@Column(name= "url")
	public String url;
	
	@Column(name= "httpurl")
	public String httpurl;
	
	@Column(name= "actionCode")
	public String actionCode;
	
	@Column(name= "date")
	public long date;
	
	@Column(name= "notificationID")
	public String notificationID;
	
	@Column(name= "data")
	public String data;
	
	/**
	 * Filled from the server's isRead value, so true means read and false means unread.
	 */
	@Column(name= "messageStatus")
	public boolean messageStatus;
	
	@Column(name= "message")
	public String message;
	
	@Column(name= "appId")
	public String appId;
	
	@Column(name= "imageName")
	public String imageName;
	
	@Column(name= "subjectLine")
	public String subjectLine;
	
	@Column(name= "title")
	public String title;
	
	@Column(name= "type")
	public String type;
	
	/**
	 * Loads every unread row and returns the list size, so the cost grows with the unread count.
	 * The flag is compared with 0 because booleans are stored as integers.
	 */
	public static int getUnreadCount() {
		return new Select().from(NotificationInbox.class).where("messageStatus = 0").execute().size();
	}
	
}
