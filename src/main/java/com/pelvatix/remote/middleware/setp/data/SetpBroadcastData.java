/*
 * Builds the SETP broadcast payload as name/length/value entries and flattens them into one byte
 * array. The entries hold fixed protocol constants, one 32-byte digest per set-top box, a port and
 * the device name. Because the entry count grows with the number of digests, every field after the
 * digests sits at an index offset by noOfSettopBox.
 */
package com.pelvatix.remote.middleware.setp.data;

import com.pelvatix.remote.middleware.setp.Setp;

import java.nio.ByteBuffer;

/**
 * The Class BroadcastData.
 */
public class SetpBroadcastData implements SetpNlvDataCommands {
	
	/** The data. */
	private SetpNlvData nlvData[] = null;
	int noOfSettopBox;
	
	
	/**
	 * Instantiates a new broadcast data.
	 *
	 * @param name the device name
	 * @param port the port
	 */
	public SetpBroadcastData(String name,short port, byte digest[][]) {
		// A null digest array throws here; an empty one gives 9 entries and no digest fields.
		noOfSettopBox = digest.length;
		nlvData = new SetpNlvData[9+noOfSettopBox];
		for(int i = 0;i <nlvData.length;i++) {
			nlvData[i] = new SetpNlvData();
		}
			nlvData[0].name = 18;
			nlvData[0].length = 1;
			nlvData[0].value = new byte[nlvData[0].length];
			nlvData[0].value[0] = 0x02;
			
			nlvData[1].name = 4;
			nlvData[1].length = 1;
			nlvData[1].value = new byte[nlvData[1].length];
			nlvData[1].value[0] = 0x01;
			
			nlvData[2].name = 5;
			nlvData[2].length = 1;
			nlvData[2].value = new byte[nlvData[2].length];
			nlvData[2].value[0] = 0x00;
			
			nlvData[3].name = 6;
			nlvData[3].length = 4;
			nlvData[3].value = new byte[nlvData[3].length];
			byte[] temp = new byte[2];
			ByteBuffer shortBuf  = ByteBuffer.wrap(temp);
			shortBuf.putShort((short) 0);
			nlvData[3].value[0] = temp[0];
			nlvData[3].value[1] = temp[1];
			
			shortBuf  = ByteBuffer.wrap(temp);
			shortBuf.putShort((short) 19);
			nlvData[3].value[2] = temp[0];
			nlvData[3].value[3] = temp[1];

			
			nlvData[4].name = 22;
			nlvData[4].length = 1;
			nlvData[4].value = new byte[nlvData[4].length];
			// The count is cast to byte, so more than 127 digests reads back as negative and more
			// than 255 wraps around.
			nlvData[4].value[0] = (byte) digest.length;
			
			for(int i = 0;i <noOfSettopBox;i++) {
				nlvData[5+i].name = 7;
				nlvData[5+i].length = 32;
				nlvData[5+i].value = new byte[nlvData[5+i].length];
			}

			byte []ss = new byte[noOfSettopBox];
			for(int i=0;i<digest.length;i++){
				byte[] mDigest = digest[i];
				// Each digest is copied into a zeroed 32-byte value; a digest longer than 32 bytes
				// throws ArrayIndexOutOfBoundsException.
				for(int j =0;j <mDigest.length;j++){
					nlvData[5+i].value[j] = mDigest[j];
				}
			}
			

			nlvData[5+noOfSettopBox].name = 8;
			nlvData[5+noOfSettopBox].length = 6;
			// This six-byte field is left all zeros.
			nlvData[5+noOfSettopBox].value = new byte[nlvData[5+noOfSettopBox].length];
			
			
			nlvData[6+noOfSettopBox].name = 9;
			nlvData[6+noOfSettopBox].length = 2;
			nlvData[6+noOfSettopBox].value = new byte[nlvData[6+noOfSettopBox].length];
			
			ByteBuffer portBuf  = ByteBuffer.wrap(nlvData[6+noOfSettopBox].value);
			// ByteBuffer writes the port big-endian, high byte first.
			portBuf.putShort(port);

			nlvData[7+noOfSettopBox].name = 10;
			nlvData[7+noOfSettopBox].length = 1;
			nlvData[7+noOfSettopBox].value = new byte[nlvData[7+noOfSettopBox].length];
			nlvData[7+noOfSettopBox].value[0] = 0x01;
			
			nlvData[8+noOfSettopBox].name = 1;
			nlvData[8+noOfSettopBox].length = (short) name.getBytes().length;
			nlvData[8+noOfSettopBox].value = new byte[nlvData[8+noOfSettopBox].length];
			// This replaces the array allocated just above. The length field and this value agree
			// because both come from getBytes() with the platform default charset.
			nlvData[8+noOfSettopBox].value = name.getBytes();
			
			
	}
	
	/** Method getData.
	 *
	 * @return the byte array data
	 */
	public byte[] getDataAsByteArray() {
		byte[] retData = null;
		int index = 0;
		int i = 0;
		if(nlvData != null) {
			int noOfNlv = nlvData.length*3;
			int settopBoxsize = (32*noOfSettopBox);
			// The size is 3 header bytes per entry, 17 bytes of fixed values (1+1+1+4+1+6+2+1), 32
			// bytes per digest, plus the name. For example, two digests and a 2-byte name give 33
			// + 17 + 64 + 2 = 116.
			retData = new byte[noOfNlv+17+settopBoxsize+nlvData[8+noOfSettopBox].length];

			if(Setp.DEBUG)
				System.out.println("SetpBroadcastData :: getDataAsByteArray() - retData len: " + retData.length);
			byte[] ss = new byte[nlvData[i].length];
			for(i = 0;i < nlvData.length;i++) {
				byte[] tempData =  nlvData[i].getDataAsByteArray();
				for(int j = 0;j < tempData.length;j++) {
					retData[index] = tempData[j];
					index++;
				}
			}
		}
		
		return retData;
	}	
}
