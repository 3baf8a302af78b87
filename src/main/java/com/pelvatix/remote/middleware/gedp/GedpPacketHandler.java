/*
 * Decodes a byte array built like GedpPacket's output. The header goes into a GedpCommandPacket
 * first. The sensor id then selects a payload decoder that reads on from offset 8.
 */
package com.pelvatix.remote.middleware.gedp;

import java.nio.ByteBuffer;

public class GedpPacketHandler implements IGedpGlobal, IGedpSensorIds {
	public GedpPacketHandler() {
	}

	public GedpCommandPacket parseGedpPacket(byte[] gedpPacket) {
		int curPos = 0;
		GedpCommandPacket gcp = null;

		// The length check uses the full 20-byte size, which also covers the 14 bytes a keyboard
		// payload needs.
		if (gedpPacket == null || gedpPacket.length < GEDP_COMMAND_HEADERSIZE) {
			return gcp;
		}
		gcp = new GedpCommandPacket();
		gcp.setProtocolId(gedpPacket[curPos++]);
		gcp.setProtocolVersion(gedpPacket[curPos++]);
		gcp.setSensorId(gedpPacket[curPos++]);
		// Byte 3 goes to consoleId and byte 4 goes to controlId.
		gcp.setConsoleId(gedpPacket[curPos++]);
		gcp.setControlId(gedpPacket[curPos++]);
		gcp.setFlag(gedpPacket[curPos++]);
		byte reservedBytes[] = new byte[GEDP_RESERVED_LENGTH];
		for (int i = 0; i < GEDP_RESERVED_LENGTH; i++)
			reservedBytes[i] = gedpPacket[curPos++];

		gcp.setReservedBytes(reservedBytes);

		// curPos is 8 here, right after the reserved bytes, where the payload begins.
		setDataPacket(gedpPacket, gcp.getSensorId(), gcp, curPos);
		return gcp;
	}

	

	private void setDataPacket(byte[] gedpPacket, byte sensorId,
			GedpCommandPacket gcp, int index) {
		// Only the keyboard sensor id is decoded; any other id leaves dataBytes null.
		switch (sensorId) {
		case GEDP_KEYBOARD_CONTROL:
			setKeyboardControlData(gedpPacket, gcp, index);
			break;
		}
	}

	private void setKeyboardControlData(byte[] gedpPacket,
			GedpCommandPacket gcp, int index) {
		GedpKeyboardPacket keyboardPckt = new GedpKeyboardPacket();
		int curPos = index;
		
		keyboardPckt.setKeyValue(gedpPacket[curPos++]);
		keyboardPckt.setKeyState(gedpPacket[curPos++]);

		byte timestamp[] = new byte[4];

		for (int i = 0; i < timestamp.length; i++)
			timestamp[i] = gedpPacket[curPos++];

		// ByteBuffer reads big-endian by default, matching how GedpPacket writes the timestamp.
		ByteBuffer buffer = ByteBuffer.wrap(timestamp);
		keyboardPckt.setTimestamp(buffer.getInt());

		gcp.setDataBytes(keyboardPckt);
	}
}
