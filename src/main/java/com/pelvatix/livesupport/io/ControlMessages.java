/*
 * Codes sent as the data of customer-activity events through ConnectionManager.sendControlMessage
 * to tell the server which stream screen action the customer took.
 */
package com.pelvatix.livesupport.io;

public class ControlMessages {
	public static final String LIVESTREAM_OPTION ="3";
	public static final String STARTED_LIVESTREAMING ="4";
	public static final String STOPED_LIVESTREAMING="5";
	public static final String PHOTO_UPLOAD_OPTION="6";
	public static final String UPLOADPHOTO="7";
	public static final String BACK_TO_MAINMENU="8";
	public static final String PHOTO_UPLOAD_DURING_LIVESTREAM="9";
}
