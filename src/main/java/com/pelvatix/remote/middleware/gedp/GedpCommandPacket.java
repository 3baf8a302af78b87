/*
 * Holds the decoded header of one packet plus its sensor-specific payload. GedpPacketHandler fills
 * it field by field in wire order. The simple getters and setters do no checks or conversion.
 */
package com.pelvatix.remote.middleware.gedp;

public class GedpCommandPacket implements IGedpSensorIds {
	/**
	 * Fields follow the wire offsets: protocolId 0, protocolVersion 1, sensorId 2, consoleId 3,
	 * controlId 4, flag 5.
	 */
	private byte protocolId;
	private byte protocolVersion;
	private byte consoleId;
	private byte sensorId;
	private byte controlId;
	private byte flag;
	/**
	 * Holds the GEDP_RESERVED_LENGTH bytes at offsets 6 and 7. The setter and getter pass this
	 * array reference as is.
	 */
	private byte reservedBytes[];
	/**
	 * Set to a GedpKeyboardPacket when the sensor id is GEDP_KEYBOARD_CONTROL; for other ids the
	 * handler leaves it null.
	 */
	private IGedpSensorType dataBytes;

	public byte getProtocolId() {
		return protocolId;
	}

	public void setProtocolId(byte protocolId) {
		this.protocolId = protocolId;
	}

	public byte getProtocolVersion() {
		return protocolVersion;
	}

	public void setProtocolVersion(byte protocolVersion) {
		this.protocolVersion = protocolVersion;
	}

	public byte getSensorId() {
		return sensorId;
	}

	public void setSensorId(byte sensorId) {
		this.sensorId = sensorId;
	}

	public byte getConsoleId() {
		return consoleId;
	}

	public void setConsoleId(byte consoleId) {
		this.consoleId = consoleId;
	}

	public byte getControlId() {
		return controlId;
	}

	public void setControlId(byte controlId) {
		this.controlId = controlId;
	}

	public byte getFlag() {
		return flag;
	}

	public void setFlag(byte flag) {
		this.flag = flag;
	}

	public byte[] getReservedBytes() {
		return reservedBytes;
	}

	public void setReservedBytes(byte reservedBytes[]) {
		this.reservedBytes = reservedBytes;
	}

	public IGedpSensorType getDataBytes() {
		return dataBytes;
	}

	public void setDataBytes(IGedpSensorType dataBytes) {
		this.dataBytes = dataBytes;
	}
}
