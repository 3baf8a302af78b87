/*
 * Encodes events into fixed 20-byte arrays. setSensorId writes the eight header bytes first. The
 * keyboard overload then writes key value and state at 8 and 9 and a big-endian timestamp at 10 to
 * 13. Bytes 14 to 19 stay zero. The other overloads return null.
 */
package com.pelvatix.remote.middleware.gedp;

import java.nio.ByteBuffer;
import java.util.Date;

public class GedpPacket implements IGedpGlobal, IGedpSensorIds,
		IGedpKeyboardControl {

	public byte[] getGEDPPacket(byte sensorId,byte keyValue,byte keyState,int hhmmss)
	{
		byte toReturn[];
		short counter = 0;
		toReturn = new byte[GEDP_COMMAND_HEADERSIZE];
				
		setSensorId(toReturn, sensorId);
		// counter is 0 here, so the key bytes land at offsets 8 and 9, right after the header.
		toReturn[counter+8]= keyValue; 
		toReturn[counter+9]= keyState;
		byte byteTS[] = new byte[4];
		ByteBuffer buf = ByteBuffer.wrap(byteTS);
		
		// Because 0 selects the current time, a caller cannot send a literal zero timestamp.
		if (hhmmss !=0)
			buf.putInt(hhmmss);
		else
			buf.putInt(getTimeStamp());
		counter = 0;
		for(int i=10;i<14;i++)
			toReturn[i] = byteTS[counter++];	
		return toReturn;
	}
	
	public byte[] getGEDPPacket(byte sensorId,float xAxis,float yAxis,float zAxis)
	{
		return null;
	}

	public byte[] getGEDPPacket(byte sensorId,byte byte1,byte byte2)
	{
		return null;
	}
	public byte[] getGEDPPacket(byte sensorId,float lightIntensity,int hhmmss)
	{
		return null;
	}
	
	public byte[] getGEDPPacket(byte sensorId,float temp)
	{
		return null;
	}
	public byte[] getGEDPPacket(byte sensorId, int xValue,
			int yValue, byte clickType,byte buttonClicked)
	{
		return null;
	}
		
	/**
	 * Fills offsets 0 to 7: protocol id, version, sensor id, three zero bytes for console, control
	 * and flag, then the zero reserved bytes.
	 */
	private static void setSensorId(byte toReturn[], byte sensorId) {
		int curPos = 0;
		toReturn[curPos++] = GEDP_PROTOCOL_ID;
		toReturn[curPos++] = GEDP_PROTOCOL_VERSION;
		toReturn[curPos++] = sensorId;
		toReturn[curPos++] = GEDP_DEFAULT_BYTE;
		toReturn[curPos++] = GEDP_DEFAULT_BYTE;
		toReturn[curPos++] = GEDP_DEFAULT_BYTE;

		for (int i = 0; i < GEDP_RESERVED_LENGTH; i++)
			toReturn[curPos++] = GEDP_DEFAULT_BYTE;
	}

		
	/**
	 * Packs local-time hour, minute and second into the low three bytes of a big-endian int; for
	 * example 14:05:09 gives 0x000E0509, which is 918793.
	 */
	public int getTimeStamp() {

		Date date = new Date();
		byte[] time = new byte[4];
		time[0] = 0;
		time[1] = (byte) date.getHours();
		time[2] = (byte) date.getMinutes();
		time[3] = (byte) date.getSeconds();

		ByteBuffer buffer = ByteBuffer.wrap(time);
		int returnValue = buffer.getInt();

		return returnValue;
	}
}
