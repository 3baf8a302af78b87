/*
 * Converts dates to and from a six-byte form (day, month, big-endian year, hour, minute), deletes
 * a file by path, and builds one string per set-top-box id for digesting. All methods are static
 * and share no state.
 */
package com.pelvatix.remote.middleware.util;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class Utilities {
	/**
	 * 	This is a static function to make Date object from a byte array. 
	 * 
	 * @param dataByteArray			byte[]
	 * @return						Date object corresponding to data represented in array.
	 */
	public static Date getDateFromByteArray(byte[] dataByteArray) {
		// The layout read here matches the one written by getByteArrayFromDate: index 0 is the
		// day, 1 the month, 2–3 the year, 4 the hour and 5 the minute. An array shorter than six
		// bytes throws ArrayIndexOutOfBoundsException.
		byte dateActual = dataByteArray[0];
		byte monthActual = dataByteArray[1];
		byte[] tempShort = new byte[2];
		tempShort[0] = dataByteArray[2];
		tempShort[1] = dataByteArray[3];
		// ByteBuffer reads big-endian by default, so bytes 0x01 and 0xF4 give year 500.
		short yearActual = ByteBuffer.wrap(tempShort).getShort();
		byte hrActual = dataByteArray[4];
		byte minActual = dataByteArray[5];
	    // Only year through minute are set, so seconds and milliseconds keep the values of the
	    // current time taken by getInstance.
	    Calendar cal = Calendar.getInstance();
		// The month byte is stored plus one, so it is decremented, as Calendar counts 0 as January.
		cal.set(yearActual, monthActual - 1, dateActual, hrActual, minActual);
		return cal.getTime();
	}

	/**
	 * Static function to make a byte array from Date object. 
	 * byte[0] = day of month
	 * byte[1] = month (value + 1). Why? Because January value in calendar is 0.
	 * byte[2] = high-byte of year
	 * byte[3] = low-byte of year
	 * byte[4] = hr
	 * byte[5] = minutes
	 * 
	 * @param date			Date object
	 * @return byte array representing the date
	 */
	public static byte[] getByteArrayFromDate(Date date) {
		byte[] toRet = new byte[6];
		// The deprecated Date getters return the day of month, a zero-based month, the year minus
		// 1900, the hour 0–23 and the minute. Every value except the year fits in a signed byte.
		toRet[0] = (byte) date.getDate();
		toRet[1] = (byte) (date.getMonth() + 1);
		byte[] tempShort = new byte[2];
		// getYear counts from 1900, so adding 1900 gives the full year. It is written big-endian,
		// so year 500 becomes bytes 0x01 and 0xF4.
		ByteBuffer buf = ByteBuffer.wrap(tempShort).putShort((short) (date.getYear() + 1900));
		tempShort = buf.array();
		toRet[2] = tempShort[0];
		toRet[3] = tempShort[1];
		toRet[4] = (byte) date.getHours();
		toRet[5] = (byte) date.getMinutes();
		return toRet;
	}
	
	/**
	 * Delete  file from phone
	 * @param path
	 */
	public static boolean deleteFileFromPhone(String path){

		File file = new File(path);
		
		 // A missing file counts as success, so the caller sees false only when an existing file
		 // could not be deleted.
		 if (file.exists())
	       {
	           return file.delete();
	       }
		 else 
		 {
			 System.out.println("Utilities: deleteFileFromPhone: File not found");
			 return true;
		 }
	}
	
	/**
	 * Builds one digest input per STB id: the id twice followed by the time stamp.
	 * 
	 * @param stbIdList
	 * @param timeStamp
	 * @return array of digest inputs, or null if the list is null or empty
	 */
	public static String[] getInputToDigest(ArrayList<String> stbIdList,int timeStamp) {
		String[] inputToDigest = null;
		// A null or empty list yields null rather than an empty array, so callers must check for
		// null.
		if(stbIdList!=null && stbIdList.size()>0) {
			inputToDigest = new String[stbIdList.size()];
		
			for (int i=0;i<stbIdList.size();i++) {
				// Each entry is the id twice followed by the decimal time stamp: id "A1" with
				// stamp 5 gives "A1A15".
				inputToDigest[i] = stbIdList.get(i)+stbIdList.get(i)+timeStamp;
			}
		}
		return inputToDigest;
	}
}
