/*
 * Builds and parses a session-initiation body made of thirteen name-length-value entries. The
 * user-name constructor fills a fixed template, which getDataAsByteArray encodes entry by entry in
 * array order. The byte-array constructor walks an incoming body at fixed offsets and keeps only
 * the nonce or timestamp and a 20-byte digest, so incoming entries must arrive in the template's
 * order and sizes.
 */
package com.pelvatix.remote.middleware.setp.data;

import java.nio.ByteBuffer;

public class SetpInitData implements SetpNlvDataCommands{

	/**
	 * Set only by the parsing constructor, and only when the nonce entry's length is not 1; its
	 * four bytes are read big-endian.
	 */
	public int timeStamp;
	/**
	 * Null after the building constructor; parsing fills exactly 20 bytes after the key entry's
	 * header, whatever length that header declares.
	 */
	public byte[] digest;
	private SetpNlvData[] nlvData;

	public SetpInitData(String userName,byte[] inSha1Key){
		digest = null;
		nlvData = new SetpNlvData[13];
		for(int k=0;k<nlvData.length;k++) {
			nlvData[k] = new SetpNlvData();
		}
		nlvData[0].name = SetpNlvDataCommands.SETP_NLV_BINARYDATAMODEL;
		nlvData[0].length = 1;
		nlvData[0].value = new byte[1];
		nlvData[0].value[0] = SetpNlvDataCommands.SETP_NLV_BIGENDIAN;

		nlvData[1].name = SetpNlvDataCommands.SETP_NLV_DISPLAYNAME;
		// The length is the byte count of the encoded name, which can exceed the character count
		// for non-ASCII names.
		nlvData[1].length = (short) userName.getBytes().length;
		nlvData[1].value = new byte[nlvData[1].length];
		nlvData[1].value = userName.getBytes();

		nlvData[2].name = SetpNlvDataCommands.SETP_NLV_ALGORITHM;
		nlvData[2].length = 1;
		nlvData[2].value = new byte[1];
		nlvData[2].value[0] = 1;

		nlvData[3].name = SetpNlvDataCommands.SETP_NLV_NONCEVALUE;
		nlvData[3].length = 1;
		nlvData[3].value = new byte[1];
		nlvData[3].value[0] = 0;

		nlvData[4].name = SetpNlvDataCommands.SETP_NLV_KEYLIMIT;
		nlvData[4].length = 4;
		nlvData[4].value = new byte[4];
		byte[] temp = new byte[2];
		ByteBuffer b = ByteBuffer.wrap(temp);
		// Two big-endian shorts, 0 then 19, go through one reused two-byte buffer, giving value
		// bytes 00 00 00 13.
		b.putShort((short) 0);
		nlvData[4].value[0] = temp[0];
		nlvData[4].value[1] = temp[1];
		b = ByteBuffer.wrap(temp);
		b.putShort((short) 19);
		nlvData[4].value[2] = temp[0];
		nlvData[4].value[3] = temp[1];

		nlvData[5].name = SetpNlvDataCommands.SETP_NLV_KEY;
		// The field is 32 bytes either way; a shorter key, such as 20 bytes, fills the front and
		// the remaining bytes stay zero.
		if(inSha1Key == null){
			nlvData[5].length = 32;
			nlvData[5].value = new byte[nlvData[5].length];
		}else{
			nlvData[5].length = 32;
			nlvData[5].value = new byte[nlvData[5].length];
			for (int j = 0; j < inSha1Key.length; j++) {
				nlvData[5].value[j] = inSha1Key[j];
			}
		}

		nlvData[6].name = SetpNlvDataCommands.SETP_NLV_SESSIONSUPPORT;
		nlvData[6].length = 4;
		nlvData[6].value = new byte[4];

		nlvData[7].name = SetpNlvDataCommands.SETP_NLV_TRANSPORTSUPPORT;
		nlvData[7].length = 2;
		nlvData[7].value = new byte[2];

		nlvData[8].name = SetpNlvDataCommands.SETP_NLV_MEDIASUPPORT;
		nlvData[8].length = 4;
		nlvData[8].value = new byte[4];

		nlvData[9].name = SetpNlvDataCommands.SETP_NLV_MAXIMUMFILELENGTH;
		nlvData[9].length = 4;
		nlvData[9].value = new byte[4];

		nlvData[10].name = SetpNlvDataCommands.SETP_NLV_SESSIONINITTIME;
		nlvData[10].length = 6;
		nlvData[10].value = new byte[6];

		nlvData[11].name = SetpNlvDataCommands.SETP_NLV_SESSIONVALIDITY;
		nlvData[11].length = 4;
		nlvData[11].value = new byte[4];

		nlvData[12].name = SetpNlvDataCommands.SETP_NLV_MAXPAYLOADSUPPORT;
		nlvData[12].length = 4;
		nlvData[12].value = new byte[4];

	}
	public SetpInitData(byte[] payLoadData) {
		int index = 0;
		byte[] temp = new byte[2];
		byte[] tempInt = new byte[4];
		nlvData = new SetpNlvData[13];
		for(int k=0;k<nlvData.length;k++) {
			nlvData[k] = new SetpNlvData();
		}
		// Each entry header is one name byte followed by a two-byte big-endian length.
		nlvData[0].name = payLoadData[index++];
		temp[0] = payLoadData[index++];
		temp[1] = payLoadData[index++];
		nlvData[0].length = ByteBuffer.wrap(temp).getShort();
		nlvData[0].value = new byte[1];
		nlvData[0].value[0] = payLoadData[index++];

		nlvData[1].name = payLoadData[index++];
		temp[0] = payLoadData[index++];
		temp[1] = payLoadData[index++];
		nlvData[1].length = ByteBuffer.wrap(temp).getShort();
		// The length is read as unsigned, so a declared length above 32767 still moves the index
		// forward.
		index += nlvData[1].length & 0xFFFF;

		// skip the one-byte entry that follows the name
		index += 4;

		nlvData[3].name = payLoadData[index++];
		temp[0] = payLoadData[index++];
		temp[1] = payLoadData[index++];
		nlvData[3].length = ByteBuffer.wrap(temp).getShort();
		// A one-byte value is kept as the nonce; any other length is read as a four-byte
		// timestamp, consuming exactly four bytes.
		if (nlvData[3].length == 1) {
			nlvData[3].value = new byte[nlvData[3].length];
			nlvData[3].value[0] = payLoadData[index++];
		} else {
			tempInt[0] = payLoadData[index++];
			tempInt[1] = payLoadData[index++];
			tempInt[2] = payLoadData[index++];
			tempInt[3] = payLoadData[index++];
			timeStamp = ByteBuffer.wrap(tempInt).getInt();
		}

		// skip the four-byte key limit entry
		index += 7;
		
		nlvData[5].name = payLoadData[index++];
		temp[0] = payLoadData[index++];
		temp[1] = payLoadData[index++];
		nlvData[5].length = ByteBuffer.wrap(temp).getShort();
		// Parsing stops after the digest, so later entries are never read and their slots keep
		// empty values.
		digest = new byte[20];
		for (int idx = 0; idx < 20; idx++) {
			digest[idx] = payLoadData[index++];
		}

	}

	public byte[] getDataAsByteArray() {
		byte[] retData = null;
		int index = 0;
		if (nlvData != null) {
			// Every entry except the display name has a fixed size, and their encodings (three
			// header bytes plus the value) sum to 106; a 5-byte name gives 111 bytes.
			retData = new byte[nlvData[1].length + 106];
			byte[] bs = new byte[nlvData[index].length];
			for (int k = 0; k < nlvData.length; k++) {
				bs = nlvData[k].getDataAsByteArray();
				for (int j = 0; j < bs.length; j++) {
					retData[index] = bs[j];
					index++;
				}
			}

		}
		return retData;
	}

}
