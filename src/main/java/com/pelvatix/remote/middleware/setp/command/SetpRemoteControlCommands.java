package com.pelvatix.remote.middleware.setp.command;

/**
 * The Interface RemoteControlCommands.
 */
public interface SetpRemoteControlCommands {

	/** The DEVICEKEY_STB. */
	public byte RC_DEVICEKEY_STB = 0x02;
	
	/** The DEVICEKEY_AUX. */
	public byte RC_DEVICEKEY_AUX = 0x03;
	
	/** The DEVICEKEY_DVD. */
	public byte RC_DEVICEKEY_DVD = 0x04;
	
	/** The DEVICEKEY_TV. */
	public byte RC_DEVICEKEY_TV = 0x05;

	/** The KEY_POWER. */
	public byte RC_KEY_POWER = 0x00;
	
	/** The KEY_MUTE. */
	public byte RC_KEY_MUTE = 0x01;
	
	/** The KEY_MENU. */
	public byte RC_KEY_MENU = 0x06;
	
	/** The KEY_GUIDE. */
	public byte RC_KEY_GUIDE = 0x07;
	
	/** The KEY_INFO. */
	public byte RC_KEY_INFO = 0x08;
	
	/** The KEY_EXIT. */
	public byte RC_KEY_EXIT = 0x0E;
	
	/** The KEY_OPTIONS. */
	public byte RC_KEY_OPTIONS = 0x0F;
	
	/** The KEY_WIDGETS. */
	public byte RC_KEY_WIDGETS = 0x10;
	
	/** The KEY_ONDEMAND. */
	public byte RC_KEY_ONDEMAND = 0x11;
	
	/** The KEY_FAVOURITES. */
	public byte RC_KEY_FAVOURITES = 0x12;
	
	/** The KEY_JUMP. */
	public byte RC_KEY_JUMP = 0x13;
	
	/** The KEY_FIOSTV. */
	public byte RC_KEY_FIOSTV = 0x14;
	
	/** The KEY_DVR. */
	public byte RC_KEY_DVR = 0x1B;
	
	/** The KEY_CHANNEL_UP. */
	public byte RC_KEY_CHANNELUP = 0x15;
	
	/** The KEY_CHANNEL_DOWN. */
	public byte RC_KEY_CHANNELDOWN = 0x16;
	
	/** The KEY_VOLUME_UP. */
	public byte RC_KEY_VOLUMEUP = 0x17;
	
	/** The KEY_VOLUME_DOWN. */
	public byte RC_KEY_VOLUMEDOWN = 0x18;
	
	/** The KEY_SKIPBACK. */
	public byte RC_KEY_SKIPBACK = 0x19;
	
	/** The KEY_SKIPFORWARD. */
	public byte RC_KEY_SKIPFORWARD = 0x1A;
	
	/** The KEY_PLAY. */
	public byte RC_KEY_PLAY = 0x1C;
	
	/** The KEY_STOP. */
	public byte RC_KEY_STOP = 0x1D;
	
	/** The KEY_PAUSE. */
	public byte RC_KEY_PAUSE = 0x1E;
	
	/** The KEY_FORWARD. */
	public byte RC_KEY_FORWARD = 0x1F;
	
	/** The KEY_BACKWARD. */
	public byte RC_KEY_BACKWARD = 0x20;
	
	/** The KEY_REC. */
	public byte RC_KEY_REC = 0x21;
	
	/** The KEY_CONTROL_UP. */
	public byte RC_CONTROL_UP = 0x09;
	
	/** The KEY_CONTROL_DOWN. */
	public byte RC_CONTROL_DOWN = 0x0A;
	
	/** The KEY_CONTROL_LEFT. */
	public byte RC_CONTROL_LEFT = 0x0B;
	
	/** The KEY_CONTROL_RIGHT. */
	public byte RC_CONTROL_RIGHT = 0x0C;
	
	/** The KEY_CONTROL_OK. */
	public byte RC_CONTROL_OK = 0x0D;
	
	/** The KEY_0. */
	public byte RC_KEY_0 = 0x2B;
	
	/** The KEY_1. */
	public byte RC_KEY_1 = 0x22;
	
	/** The KEY_2. */
	public byte RC_KEY_2 = 0x23;
	
	/** The KEY_3. */
	public byte RC_KEY_3 = 0x24;
	
	/** The KEY_4. */
	public byte RC_KEY_4 = 0x25;
	
	/** The KEY_5. */
	public byte RC_KEY_5 = 0x26;
	
	/** The KEY_6. */
	public byte RC_KEY_6 = 0x27;
	
	/** The KEY_7. */
	public byte RC_KEY_7 = 0x28;
	
	/** The KEY_8. */
	public byte RC_KEY_8 = 0x29;
	
	/** The KEY_9. */
	public byte RC_KEY_9 = 0x2A;
	
	/** The KEY_ASTERISK. */
	public byte RC_KEY_ASTERISK = 0x2C;
	
	/** The KEY_HASH. */
	public byte RC_KEY_HASH = 0x2D;
	
	/** The KEY_INPUT. */
	public byte RC_KEY_INPUT = 0x32;
	
	/** The CONTROLKEY_A. */
	public byte RC_CONTROLKEY_A = 0x2E;
	
	/** The CONTROLKEY_B. */
	public byte RC_CONTROLKEY_B = 0x2F;
	
	/** The CONTROLKEY_C. */
	public byte RC_CONTROLKEY_C = 0x30;
	
	/** The CONTROLKEY_D. */
	public byte RC_CONTROLKEY_D = 0x31;
	
	/** The KEY_PIP. */
	public byte RC_KEY_PIP = 0x33;
	
	/** The KEY_PIPCHANGE. */
	public byte RC_KEY_PIPCHANGE = 0x34;
	
	/** The KEYPADCONTROLREQUEST. */
	public byte SETP_COMMAND_KEYPADCONTROLREQUEST = 0x23;
	
	/** The KEYPADCONTROLRESPONSE. */
	public byte SETP_COMMAND_KEYPADCONTROLRESPONSE = 0x24;
	
	/** The REMOTECONTROLREQUEST. */
	public byte SETP_COMMAND_REMOTECONTROLREQUEST = 0x1D;
	
	/** The REMOTECONTROLRESPONSE. */
	public byte SETP_COMMAND_REMOTECONTROLRESPONSE = 0x1E;
	
}
