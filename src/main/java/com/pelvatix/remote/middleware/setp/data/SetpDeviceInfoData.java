/*
 * Parses an SETP device-info payload into seven fields: name, MAC address, software version,
 * model, internal storage and external storage as strings, and a device type as an int. The
 * constructor walks the payload once with a running index. It reads each entry as a name byte, a
 * two-byte big-endian length and that many value bytes, always in this fixed order, and the name
 * byte is stored but never used to choose the field. Every read is guarded by hasBytes. A short
 * payload stops parsing early and leaves the later fields null or 0 instead of throwing.
 */
package com.pelvatix.remote.middleware.setp.data;

import java.nio.ByteBuffer;

/**
 * The Class DeviceInfoData.
 */
public class SetpDeviceInfoData {
	
	/** The nlv data. */
	public SetpNlvData nlvData[] = null;
	
	/** The device name. */
	private String deviceName = null;
	
	/** The mac address. */
	private String macAddress = null;
	
	/** The software version. */
	private String softwareVersion = null;
	
	/** The device model. */
	private String deviceModel = null;
	
	/** The internal storage. */
	private String internalStorage = null;
	
	/** The external storage. */
	private String externalStorage = null;
	
	/** The device type. */
	private int deviceType = 0;
	
	/**
	 * Instantiates a new device info data.
	 *
	 * @param payloadData the payload data
	 */
	public SetpDeviceInfoData(byte payloadData[]) {
		// All seven entries are allocated up front, so entries the payload never reaches still
		// exist with their default contents.
		nlvData = new SetpNlvData[7];
		int index = 0;
		// One scratch buffer serves every two-byte length; each entry overwrites both bytes before
		// wrapping it.
		byte []temp = new byte[2];
		for(int i = 0;i <nlvData.length;i++) {
			nlvData[i] = new SetpNlvData();
		}
		
			// Three bytes are needed for the name and length header. A null payload throws
			// NullPointerException inside hasBytes.
			if(!hasBytes(payloadData, index, 3)) {
				return;
			}
			nlvData[0].name = payloadData[index];
			index++;
			temp[0] = payloadData[index];
			index++;
			temp[1] = payloadData[index];
			index++;
			// The length is read as a big-endian signed short: bytes 00 0C give 12, while bytes 80
			// 00 give a negative length that hasBytes rejects below.
			nlvData[0].length = ByteBuffer.wrap(temp).getShort();
			// The length is checked before allocating. A length larger than the bytes left, for
			// example 20 with 12 remaining, ends parsing instead of overrunning the array.
			if(!hasBytes(payloadData, index, nlvData[0].length)) {
				return;
			}
			// A zero-length entry leaves both the value and deviceName null, while the index moves
			// on to the next header.
			if(nlvData[0].length != 0) {
				nlvData[0].value = new byte[nlvData[0].length];
				for(int i= 0;i < nlvData[0].length;i++) {
					nlvData[0].value[i] = payloadData[index];
					index++;
				}
				// The bytes are decoded with the platform default charset, as are the other string
				// fields.
				deviceName = new String(nlvData[0].value);
			}
						
			if(!hasBytes(payloadData, index, 3)) {
				return;
			}
			nlvData[1].name = payloadData[index];
			index++;
			temp[0] = payloadData[index];
			index++;
			temp[1] = payloadData[index];
			index++;
			nlvData[1].length = ByteBuffer.wrap(temp).getShort();
			if(!hasBytes(payloadData, index, nlvData[1].length)) {
				return;
			}
			if(nlvData[1].length != 0) {
				nlvData[1].value = new byte[nlvData[1].length];
				for(int i= 0;i < nlvData[1].length;i++) {
					nlvData[1].value[i] = payloadData[index];
					index++;
				}
				macAddress = new String(nlvData[1].value);
			}
			
			/* Add device version details */
			if(!hasBytes(payloadData, index, 3)) {
				return;
			}
			nlvData[2].name = payloadData[index];
			index++;
			temp[0] = payloadData[index];
			index++;
			temp[1] = payloadData[index];
			index++;
			nlvData[2].length = ByteBuffer.wrap(temp).getShort();
			if(!hasBytes(payloadData, index, nlvData[2].length)) {
				return;
			}
			if(nlvData[2].length != 0) {
				nlvData[2].value = new byte[nlvData[2].length];
				for(int i= 0;i < nlvData[2].length;i++) {
					nlvData[2].value[i] = payloadData[index];
					index++;
				}
				softwareVersion = new String(nlvData[2].value);
			}
			
			/* device model */
			if(!hasBytes(payloadData, index, 3)) {
				return;
			}
			nlvData[3].name = payloadData[index];
			index++;
			temp[0] = payloadData[index];
			index++;
			temp[1] = payloadData[index];
			index++;
			nlvData[3].length = ByteBuffer.wrap(temp).getShort();
			if(!hasBytes(payloadData, index, nlvData[3].length)) {
				return;
			}
			if(nlvData[3].length != 0) {
				nlvData[3].value = new byte[nlvData[3].length];
				for(int i= 0;i < nlvData[3].length;i++) {
					nlvData[3].value[i] = payloadData[index];
					index++;
				}
				deviceModel = new String(nlvData[3].value);
			}
			
			/* internal storage */
			if(!hasBytes(payloadData, index, 3)) {
				return;
			}
			nlvData[4].name = payloadData[index];
			index++;
			temp[0] = payloadData[index];
			index++;
			temp[1] = payloadData[index];
			index++;
			nlvData[4].length = ByteBuffer.wrap(temp).getShort();
			if(!hasBytes(payloadData, index, nlvData[4].length)) {
				return;
			}
			if(nlvData[4].length != 0) {
				nlvData[4].value = new byte[nlvData[4].length];
				for(int i= 0;i < nlvData[4].length;i++) {
					nlvData[4].value[i] = payloadData[index];
					index++;
				}
				internalStorage = new String(nlvData[4].value);
			}
			
			/* external storage */
			if(!hasBytes(payloadData, index, 3)) {
				return;
			}
			nlvData[5].name = payloadData[index];
			index++;
			temp[0] = payloadData[index];
			index++;
			temp[1] = payloadData[index];
			index++;
			nlvData[5].length = ByteBuffer.wrap(temp).getShort();
			if(!hasBytes(payloadData, index, nlvData[5].length)) {
				return;
			}
			if(nlvData[5].length != 0) {
				nlvData[5].value = new byte[nlvData[5].length];
				for(int i= 0;i < nlvData[5].length;i++) {
					nlvData[5].value[i] = payloadData[index];
					index++;
				}
				externalStorage = new String(nlvData[5].value);
			}
			
			/*Device type*/
			if(!hasBytes(payloadData, index, 3)) {
				return;
			}
			nlvData[6].name = payloadData[index];
			index++;
			temp[0] = payloadData[index];
			index++;
			temp[1] = payloadData[index];
			index++;
			nlvData[6].length = ByteBuffer.wrap(temp).getShort();
			// Only the first value byte is read, whatever the declared length, and the index moves
			// past just that byte.
			if(nlvData[6].length != 0) {
				if(!hasBytes(payloadData, index, 1)) {
					return;
				}
				nlvData[6].value = new byte[1];
				nlvData[6].value[0] = payloadData[index];
				index++;
				// The byte is sign-extended, so a value of 0xFF yields -1.
				deviceType = nlvData[6].value[0];
			}
						
	}
	
	/**
	 * Gets the device name.
	 *
	 * @return the device name
	 */
	public String getDeviceName() {
		// Returns null when the payload ended before this entry or the entry's length was zero;
		// the other string getters behave the same way.
		return deviceName;
	}
	
	/**
	 * Gets the mac address.
	 *
	 * @return the mac address
	 */
	public String getMacAddress() {
		return macAddress;
	}
	
	/**
	 * Gets the software version.
	 *
	 * @return the software version
	 */
	public String getSoftwareVersion() {
		return softwareVersion;
	}
	
	/**
	 * Gets the device model.
	 *
	 * @return the device model
	 */
	public String getDeviceModel() {
		return deviceModel;
	}
	
	/**
	 * Gets the internal storage.
	 *
	 * @return the internal storage
	 */
	public String getInternalStorage() {
		return internalStorage;
	}
	
	/**
	 * Gets the external storage.
	 *
	 * @return the external storage
	 */
	public String getExternalStorage() {
		return externalStorage;
	}
	
	/**
	 * Gets the device type.
	 *
	 * @return the device type
	 */
	public int getDeviceType(){
		// Returns 0 when the type entry was absent, empty or cut off.
		return this.deviceType;
	}
	
	/**
	 * The test is written as index <= length - count rather than index + count <= length, so a
	 * large count cannot overflow int. For example, with length 10 and index 7 it passes for count
	 * 3 and fails for count 4.
	 */
	private static boolean hasBytes(byte[] data, int index, int count) {
		return count >= 0 && index >= 0 && index <= data.length - count;
	}
}
