/*
 * Parses a TV info payload as name/length/value entries until the bytes run out, and stores
 * selected values in public fields chosen by each entry's name byte. Entry order does not matter.
 * Unknown names and zero-length entries are skipped, and a later entry with the same name
 * overwrites an earlier one.
 */
package com.pelvatix.remote.middleware.setp.data;

import java.nio.ByteBuffer;

public class SetpFiosTvInfoData {
	
	/** The nlvData. */
	public SetpNlvData nlvData = null;
	public String widgetInfo = null;
	public String vodInfo = null;
	public String dvrInfo = null;
	public String channelInfo = null;
	public int tunerCount = 0;

	/**
	 * Instantiates a new FiOS TV info data.
	 * 
	 * @param payloadData
	 *            the payload data
	 */
	public SetpFiosTvInfoData(byte payloadData[]) {
		int index = 0;
		byte[] temp = new byte[2];
		try {
			// There are no bounds checks. A cut-off header or value raises
			// ArrayIndexOutOfBoundsException and a negative length raises
			// NegativeArraySizeException; both are caught below, so fields parsed before the fault
			// keep their values.
			while (index < payloadData.length) {
				nlvData = new SetpNlvData();
				nlvData.name = payloadData[index];
				index++;
				temp[0] = payloadData[index];
				index++;
				temp[1] = payloadData[index];
				index++;
				nlvData.length = ByteBuffer.wrap(temp).getShort();
				if (nlvData.length != 0) {
					nlvData.value = new byte[nlvData.length];
					for (int i = 0; i < nlvData.length; i++) {
						nlvData.value[i] = payloadData[index];
						index++;
					}
					setValues(nlvData.name, nlvData.value);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	private void setValues(byte name, byte[] value)
	{
		switch (name) {
		case 53:
			widgetInfo = new String(value);
			break;
		case 54:
			vodInfo = new String(value);
			break;
		case 55:
			dvrInfo = new String(value);
			break;
		case 1:
			channelInfo = new String(value);
			break;
		case 22:
			// Only the first byte counts, and it is sign-extended to int.
			tunerCount = value[0];
			break;

		}
	}
}
