/*
 * Holds the keyboard payload read from offsets 8 to 13: key value, key state and a four-byte
 * big-endian timestamp.
 */
package com.pelvatix.remote.middleware.gedp;

class GedpKeyboardPacket implements IGedpSensorType {
	private byte keyValue;
	private byte keyState;
	/**
	 * Holds whatever int the sender packed; GedpPacket packs it as 0, hour, minute, second.
	 */
	private int timestamp;

	public byte getKeyValue() {
		return keyValue;
	}

	public void setKeyValue(byte keyValue) {
		this.keyValue = keyValue;
	}

	public byte getKeyState() {
		return keyState;
	}

	public void setKeyState(byte keyState) {
		this.keyState = keyState;
	}

	public int getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(int timestamp) {
		this.timestamp = timestamp;
	}
}
