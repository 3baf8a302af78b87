/*
 * Command codes for SETP messages, kept as interface constants so implementing classes can use
 * them unqualified. Most come in request/response pairs in which the response code is the request
 * code plus one. Codes from SETP_COMMAND_WIDGETLAUNCH onward are declared short because a byte
 * constant cannot hold 0xC9 (201) or more without a cast. The launch status constants at the end
 * are small sub-codes, and the VOD and DVR groups each reuse the values 1 to 4.
 */
package com.pelvatix.remote.middleware.setp.command;

/**
 * Interface fields are implicitly public, static and final, so each code is a compile-time
 * constant that can serve as a switch case label.
 */
public interface SetpCommands {

	/**
	 * Name:SETP_COMMAND_BROADCASTREQUEST 
	 * Data Type: HELLOBROADCAST
	 */
	public byte SETP_COMMAND_BROADCASTREQUEST = 0x01;

	/**
	 * Broadcast reply: request 0x01 plus one, the pairing rule that the response codes below also
	 * follow.
	 */
	public byte SETP_COMMAND_BROADCASTRESPONSE = 0x02;

	/**
	 * Name:SETP_COMMAND_INITREQUEST 
	 * Data Type: AUTHENTICATION
	 */
	public byte SETP_COMMAND_INITREQUEST = 0x03;

	/**
	 * Init reply, 0x03 + 1 = 0x04.
	 */
	public byte SETP_COMMAND_INITRESPONSE = 0x04;

	/**
	 * Name:SETP_COMMAND_ENDREQUEST 
	 */
	public byte SETP_COMMAND_ENDREQUEST = 0x05;

	/**
	 * End reply, 0x05 + 1 = 0x06.
	 */
	public byte SETP_COMMAND_ENDRESPONSE = 0x06;

	/**
	 * Name:SETP_COMMAND_FILEGETREQUEST
	 * Data Type: FILEGET
	 */
	public byte SETP_COMMAND_FILEGETREQUEST = 0x07;

	/**
	 * File-get reply, 0x07 + 1 = 0x08.
	 */
	public byte SETP_COMMAND_FILEGETRESPONSE = 0x08;

	/**
	 * Name:SETP_COMMAND_FILEPUTREQUEST 
	 * Data Type: FILEPUT
	 */
	public byte SETP_COMMAND_FILEPUTREQUEST = 0x09;

	/**
	 * File-put reply, 0x09 + 1 = 0x0A.
	 */
	public byte SETP_COMMAND_FILEPUTRESPONSE = 0x0A;

	/**
	 * Name:SETP_COMMAND_CANCELTRANSFERREQUEST 
	 */
	public byte SETP_COMMAND_CANCELTRANSFERREQUEST = 0x0B;

	/**
	 * Cancel-transfer reply, 0x0B + 1 = 0x0C.
	 */
	public byte SETP_COMMAND_CANCELTRANSFERRESPONSE = 0x0C;

	/**
	 * Name:SETP_COMMAND_VOLUMECHANGEREQUEST 
	 */
	public byte SETP_COMMAND_VOLUMECHANGEREQUEST = 0x0D;

	/**
	 * Volume-change reply, 0x0D + 1 = 0x0E.
	 */
	public byte SETP_COMMAND_VOLUMECHANGERESPONSE = 0x0E;

	/**
	 * Name:SETP_COMMAND_CHANNELFLIPREQUEST 
	 * Data Type: CHANNELFLIP
	 */
	public byte SETP_COMMAND_CHANNELFLIPREQUEST = 0x0F;

	/**
	 * Channel-flip reply, 0x0F + 1 = 0x10.
	 */
	public byte SETP_COMMAND_CHANNELFLIPRESPONSE = 0x10;

	/**
	 * Name:SETP_COMMAND_CHANNELCHANGEREQUEST 
	 * Data Type: CHANNELCHANGE
	 */
	public byte SETP_COMMAND_CHANNELCHANGEREQUEST = 0x11;

	/**
	 * Channel-change reply, 0x11 + 1 = 0x12.
	 */
	public byte SETP_COMMAND_CHANNELCHANGERESPONSE = 0x12;

	/**
	 * Name:SETP_COMMAND_FILEDISPLAYREQUEST 
	 * Data Type: FILEDISPLAY
	 */
	public byte SETP_COMMAND_FILEDISPLAYREQUEST = 0x13;

	/**
	 * File-display reply, 0x13 + 1 = 0x14.
	 */
	public byte SETP_COMMAND_FILEDISPLAYRESPONSE = 0x14;

	/**
	 * Name:SETP_COMMAND_GTPREQUEST 
	 * Data Type: GTP
	 */
	public byte SETP_COMMAND_GTPREQUEST = 0x15;

	/**
	 * GTP reply, 0x15 + 1 = 0x16.
	 */
	public byte SETP_COMMAND_GTPRESPONSE = 0x16;

	/**
	 * Name:SETP_COMMAND_SEARCHREQUEST 
	 * Data Type: SEARCH
	 */
	public byte SETP_COMMAND_SEARCHREQUEST = 0x17;

	/**
	 * Search reply, 0x17 + 1 = 0x18; the general responses 0x19 and 0x1A below have no request of
	 * their own.
	 */
	public byte SETP_COMMAND_SEARCHRESPONSE = 0x18;

	/**
	 * Name:SETP_COMMAND_GENERALRESPONSE 
	 */
	public byte SETP_COMMAND_GENERALRESPONSE = 0x19;

	/**
	 * Name:SETP_COMMAND_GENERALRESPONSERESERVED 
	 */
	public byte SETP_COMMAND_GENERALRESPONSERESERVED = 0x1A;

	/**
	 * Name:SETP_COMMAND_AUTHENTICATEREQUEST 
	 * Data Type: AUTHENTICATION
	 */
	public byte SETP_COMMAND_AUTHENTICATEREQUEST = 0x1B;

	/**
	 * Authenticate reply, 0x1B + 1 = 0x1C; the authenticate request uses the same AUTHENTICATION
	 * data type as the init request.
	 */
	public byte SETP_COMMAND_AUTHENTICATERESPONSE = 0x1C;

	/**
	 * Name:SETP_COMMAND_DEVICEINFOREQUEST 
	 */
	public byte SETP_COMMAND_DEVICEINFOREQUEST = 0x21;

	/**
	 * Device-info reply, 0x21 + 1 = 0x22. The codes 0x1D, 0x1E, 0x23 and 0x24 that fall between
	 * these pairs are taken by SetpRemoteControlCommands, and 0x1F is taken by the slideshow
	 * request.
	 */
	public byte SETP_COMMAND_DEVICEINFORESPONSE = 0x22;

	/**
	 * Name:SETP_COMMAND_GETASSOSIATEDDEVICESREQUEST 
	 */
	public byte SETP_COMMAND_GETASSOSIATEDDEVICESREQUEST = 0x25;

	/**
	 * Reply to SETP_COMMAND_GETASSOSIATEDDEVICESREQUEST, 0x25 + 1 = 0x26; none of the requests
	 * after this one has a paired response code here.
	 */
	public byte SETP_COMMAND_GETASSOSIATEDDEVICESRESPONSE = 0x26;

	/**
	 * Name:SETP_COMMAND_LOGODISPLAYREQUEST 
	 */
	public byte SETP_COMMAND_LOGODISPLAYREQUEST = 0x27;

	/**
	 * Name:SETP_COMMAND_SLIDESHOWREQUEST 
	 */
	public byte SETP_COMMAND_SLIDESHOWREQUEST = 0x1F;

	/**
	 * Name:SETP_COMMAND_HEARTBEATREQUEST 
	 */
	public byte SETP_COMMAND_HEARTBEATREQUEST = 0x29;

	/**
	 * Name:SETP_COMMAND_EVENTREQUEST 
	 */
	public byte SETP_COMMAND_EVENTREQUEST = 0x65;

	/**
	 * Name:SETP_COMMAND_TRAILERREQUEST 
	 * Data Type: TRAILERREQUEST 
	 */
	public byte SETP_COMMAND_TRAILERREQUEST = 0x66;

	/**
	 * Name:SETP_COMMAND_CALLEVENT 
	 */
	public byte SETP_COMMAND_CALLEVENT = 0x67;

	/**
	 * Name:SETP_COMMAND_KEYPADEVENT 
	 */
	public byte SETP_COMMAND_KEYPADEVENT = 0x68;

	/**
	 * Name:SETP_COMMAND_PHYSICALREMOTEACTIVITYREQUEST 
	 */
	public byte SETP_COMMAND_PHYSICALREMOTEACTIVITYREQUEST = 0x70;

	/**
	 * Name:SETP_COMMAND_WIDGETLAUNCH 
	 */
	public short SETP_COMMAND_WIDGETLAUNCH = 0xC9;

	/**
	 * Name:SETP_COMMAND_FIOSTVINFOREQUEST 
	 */
	public short SETP_COMMAND_FIOSTVINFOREQUEST = 0xCC;

	/**
	 * Name:SETP_COMMAND_FIOSTVLAUNCHVOD 
	 */
	public short SETP_COMMAND_FIOSTVLAUNCHVOD = 0xCD;

	/**
	 * Name:SETP_COMMAND_FIOSTVLAUNCHDVR 
	 */
	public short SETP_COMMAND_FIOSTVLAUNCHDVR = 0xCE;
	
	/**
	 * Name:SETP_COMMAND_GEDP 
	 */
	public short SETP_COMMAND_GEDP = 0xCF;
	
	/**
	 * Name:FIOSTVLAUNCHVOD_REQUEST 
	 */
	public short FIOSTVLAUNCHVOD_REQUEST = 0x01;

	/**
	 * Name:FIOSTVLAUNCHVOD_RESPONSE_SUCCESS 
	 */
	public short FIOSTVLAUNCHVOD_RESPONSE_SUCCESS = 0x02;

	/**
	 * Name:FIOSTVLAUNCHVOD_RESPONSE_FAILURE 
	 */
	public short FIOSTVLAUNCHVOD_RESPONSE_FAILURE = 0x03;

	/**
	 * Name:FIOSTVLAUNCHDVR_REQUEST 
	 */
	public short FIOSTVLAUNCHDVR_REQUEST = 0x01;

	/**
	 * Name:FIOSTVLAUNCHDVR_RESPONSE_SUCCESS 
	 */
	public short FIOSTVLAUNCHDVR_RESPONSE_SUCCESS = 0x02;

	/**
	 * Name:FIOSTVLAUNCHDVR_RESPONSE_ERROR_RECORDINGNOTPROPER 
	 */
	public short FIOSTVLAUNCHDVR_RESPONSE_ERROR_RECORDINGNOTPROPER = 0x03;

	/**
	 * Name:FIOSTVLAUNCHDVR_RESPONSE_ERROR_FILENOTFOUND 
	 */
	public short FIOSTVLAUNCHDVR_RESPONSE_ERROR_FILENOTFOUND = 0x04;
	
}
