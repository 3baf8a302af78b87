/*
 * Holds the fixed 70-byte command header and converts it to and from bytes. getDataAsByteArray and
 * the byte-array constructor use the same field order: seven single bytes, a four-byte timestamp,
 * three six-byte address blocks, a 32-byte authentication block, the subcommand, four reserved
 * bytes and a four-byte payload length, with multi-byte integers big-endian. The flag setters only
 * OR bits into the first reserved byte, so a flag stays set once it is set.
 */
package com.pelvatix.remote.middleware.setp.packet;

import com.pelvatix.remote.middleware.setp.SetpGlobal;

import java.nio.ByteBuffer;
import java.util.Date;

public class SetpCommandPacket implements SetpGlobal {

	/**
	 * Written as the last four header bytes; subclasses use it to decide how many payload bytes
	 * follow.
	 */
	public int payloadLen;
	public byte protocolId;
	public byte protocolVersion;
	public byte protocolSubVersion;
	public int timeStamp;
	public byte[] proxyInfo = new byte[6];
	public byte[] fromInfo = new byte[6];
	public byte[] toInfo = new byte[6];
	public byte[] authInfo = new byte[32];
	public byte[] reserved = new byte[4];
	public byte subCommand;
	public byte cmdPad;
	public byte cmd;
	public byte cmdSeq;
	public byte transport;

	/**
	 * cmd, cmdSeq, cmdPad and subCommand stay zero until the caller sets them.
	 */
	public SetpCommandPacket() {
		protocolId = 86;
		protocolVersion = 2;
		protocolSubVersion = 2;
		transport = 1;
		timeStamp = 0;
		payloadLen = 0;
	}

	public byte[] getDataAsByteArray() {
		// The timestamp sits at offset 7, proxy at 11, from at 17, to at 23, auth at 29,
		// subcommand at 61, reserved at 62 and payload length at 66.
		byte[] toRet = new byte[70];
		int index = 0;
		toRet[index++] = protocolId;
		toRet[index++] = protocolVersion;
		toRet[index++] = protocolSubVersion;
		toRet[index++] = transport;
		toRet[index++] = cmdPad;
		toRet[index++] = cmd;
		toRet[index++] = cmdSeq;
		byte[] tempIntBuffer = new byte[4];
		ByteBuffer b = ByteBuffer.wrap(tempIntBuffer);
		b.putInt(timeStamp);
		for (int i = 0; i < 4; i++) {
			toRet[index++] = tempIntBuffer[i];
		}
		for (int i = 0; i < 6; i++) {
			toRet[index++] = proxyInfo[i];
		}
		for (int i = 0; i < 6; i++) {
			toRet[index++] = fromInfo[i];
		}
		for (int i = 0; i < 6; i++) {
			toRet[index++] = toInfo[i];
		}
		for (int i = 0; i < 32; i++) {
			toRet[index++] = authInfo[i];
		}
		toRet[index++] = subCommand;
		for(int i = 0; i < reserved.length;i++){
			toRet[index++] = reserved[i];
		}
		byte[] intbuffer = new byte[4];
		b = ByteBuffer.wrap(intbuffer);
		b.putInt(payloadLen);
		toRet[index++] = intbuffer[0];
		toRet[index++] = intbuffer[1];
		toRet[index++] = intbuffer[2];
		toRet[index++] = intbuffer[3];
		return toRet;
	}

	public void setBroadcastOriginatorFlag() {
		reserved[0] = (byte) (reserved[0] | 0x80);
	}

	public void setContinuationAvailableFlag() {
		reserved[0] = (byte) (reserved[0] | 0x40);
	}

	public void setContinuingFlag(){
		reserved[0] = (byte) (reserved[0] | 0x20);
	}

	public void setProprietaryFlag() {
		reserved[0] = (byte) (reserved[0] | 0x08);
	}

	public void setTcpIntitiationFlag() {
		reserved[0] = (byte) (reserved[0] | 0x04);
	} 

	public void setBigendianByteOrder(){
		reserved[0] = (byte) (reserved[0] | 0x02);
	}

	/**
	 * The array must hold at least 70 bytes, or reading throws ArrayIndexOutOfBoundsException.
	 */
	public SetpCommandPacket(byte[] data) {
		int index = 0;
		protocolId = data[index++];
		protocolVersion = data[index++];
		protocolSubVersion = data[index++];
		transport = data[index++];
		cmdPad = data[index++];
		cmd = data[index++];
		cmdSeq = data[index++];
		byte[] tempInt = new byte[4];
		for (int i = 0; i < 4; i++) {
			tempInt[i] = data[index++];
		}
		ByteBuffer b = ByteBuffer.wrap(tempInt);
		timeStamp = b.getInt();
		for (int i = 0; i < 6; i++) {
			proxyInfo[i] = data[index++];
		}
		for (int i = 0; i < 6; i++) {
			fromInfo[i] = data[index++];
		}
		for (int i = 0; i < 6; i++) {
			toInfo[i] = data[index++];
		}
		for (int i = 0; i < 32; i++) {
			authInfo[i] = data[index++];
		}
		subCommand = data[index++];
		for(int i = 0; i<4; ++i){
			reserved[i] = data[index++];
		}
		payloadLen = 0;
		for (int i = 0; i < 4; i++) {
			tempInt[i] = data[index++];
		}
		b = ByteBuffer.wrap(tempInt);
		payloadLen = b.getInt();

	}

	/**
	 * Returns the local time of day packed into the low three bytes and leaves the timeStamp field
	 * unchanged; 14:05:09 gives 0x000E0509, which is 918793.
	 */
	public int getTimeStamp() {
		Date d = new Date();
		byte[] time = new byte[4];
		time[0] = 0;
		time[1] = (byte) d.getHours();
		time[2] = (byte) d.getMinutes();
		time[3] = (byte) d.getSeconds();
		ByteBuffer b = ByteBuffer.wrap(time);
		return b.getInt();
	}

}
