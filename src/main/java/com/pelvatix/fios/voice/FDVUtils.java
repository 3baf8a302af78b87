/*
 * Formats dates, times, durations and telephone numbers for display, tests whether strings are
 * numeric, and copies streams and files. Dates are handled by two groups of methods. getDate and
 * its private helpers build a new formatter on each call, in the default time zone.
 * getDisplayDate, getDisplayTime, getDay and getDateYear share static formatters, and they set
 * each one to the device's current zone before they format.
 */
package com.pelvatix.fios.voice;

import android.content.Context;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.format.Time;

import com.pelvatix.thebe.util.AppUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FDVUtils {
	public final static String FDV_TIMEZONE = "GMT";
	/**
	 * These formatters are shared by all calls, so each public Date helper sets their zone first;
	 * that way the output follows the device zone even if the zone changes while the app runs.
	 */
	private static SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm a");
	private static SimpleDateFormat dayFormat = new SimpleDateFormat("EEEE");
	private static SimpleDateFormat stdFormat = new SimpleDateFormat("M/d/yyyy");
	private static SimpleDateFormat dateYearFormat = new SimpleDateFormat("MMM dd, yyyy");

	/**
	 * Today gives a time, another day in the current year gives "MMM d", and any other year gives
	 * "MM/dd/yyyy".
	 */
	public static String getDate(long lDate) {
		String dateStr = "";
		if (isToday(lDate)) {
			String strTime = getTimeString(lDate);
			if (strTime != null)
				dateStr = strTime;
		} else {
			String date = getLongDate(lDate);
			if (date != null)
				dateStr = date;
		}

		return dateStr;
	}

	/**
	 * Both year and day of year must match, since the same date a year earlier has an equal day of
	 * year.
	 */
	private static boolean isToday(long longDate) {
		boolean sameDay = false;
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(longDate);
		Calendar today = Calendar.getInstance();
		sameDay = calendar.get(Calendar.YEAR) == today.get(Calendar.YEAR)
				&& calendar.get(Calendar.DAY_OF_YEAR) == today
						.get(Calendar.DAY_OF_YEAR);
		return sameDay;
	}

	private static String getTimeString(long lDate) {
		Date anotherCurDate = new Date(lDate);
		final SimpleDateFormat formatter = new SimpleDateFormat("hh:mm aa");
		return formatter.format(anotherCurDate);
	}

	private static String getLongDate(long lDate) {
		return thisYear(lDate) ? getDateMonthDayString(lDate)
				: getDateString(lDate);
	}

	private static String getDateMonthDayString(long lDate) {
		Date anotherCurDate = new Date(lDate);
		final SimpleDateFormat formatter = new SimpleDateFormat("MMM d");
		return formatter.format(anotherCurDate);
	}

	private static String getDateString(long lDate) {
		Date anotherCurDate = new Date(lDate);
		final SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy");
		return formatter.format(anotherCurDate);
	}

	private static boolean thisYear(long date) {
		boolean sameYear = false;
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(date);
		Calendar today = Calendar.getInstance();
		sameYear = calendar.get(Calendar.YEAR) == today.get(Calendar.YEAR);
		return sameYear;
	}

	public static String getDisplayDate(Date cDate) {
		String output = "";
		try {
			String deviceTimezone = Time.getCurrentTimezone();
			timeFormat.setTimeZone(TimeZone.getTimeZone(deviceTimezone));
			dayFormat.setTimeZone(TimeZone.getTimeZone(deviceTimezone));
			stdFormat.setTimeZone(TimeZone.getTimeZone(deviceTimezone));

			// get todays Date Time.
			Date today = new Date();

			// Calculate the Day difference .
			double deltaDays = Math.floor((today.getTime() - cDate.getTime())
					/ 1000 / 86400);
			// Long division truncates the elapsed time to whole 24-hour periods: 30 hours gives
			// 108000000 ms, then 108000 s, then 1. A negative result (a future date) or a result
			// of 7 or more falls through to the numeric M/d/yyyy form.
			if ((deltaDays < 7) && (deltaDays >= 0)) {
				switch ((int) deltaDays) {
				case 0:
					// Less than 24 hours ago can still be yesterday. At 01:00, a call from 23:00
					// the night before has a delta of 0 but lies before midnight, so it shows the
					// weekday name.
					if (getToday12am().after(cDate))
						// means yesterday
						output = dayFormat.format(cDate);
					else
						// otherwise today
						output = timeFormat.format(cDate);
					break;
				case 1:
					output = dayFormat.format(cDate); 
					break;
				default:
					output = dayFormat.format(cDate);
				}
			} else {
				output = stdFormat.format(cDate);
			}
		} catch (Exception localException) {
		}

		// Any failure, such as a null date, is swallowed and leaves the empty string.
		return output;
	}

	public static String getDisplayTime(Date cDate) {
		String output = "";
		try {
			String deviceTimezone = Time.getCurrentTimezone();
			timeFormat.setTimeZone(TimeZone.getTimeZone(deviceTimezone));
			// pop the time
			output = timeFormat.format(cDate);

		} catch (Exception localException) {
		}

		return output;
	}

	public static String getDay(Date cDate) {
		String output = "";
		try {
			String deviceTimezone = Time.getCurrentTimezone();
			dayFormat.setTimeZone(TimeZone.getTimeZone(deviceTimezone));
			// pop the day
			output = dayFormat.format(cDate);

		} catch (Exception localException) {
		}

		return output;
	}

	public static String getDateYear(Date cDate) {
		String output = "";
		try {
			String deviceTimezone = Time.getCurrentTimezone();
			dateYearFormat.setTimeZone(TimeZone.getTimeZone(deviceTimezone));
			// pop the date with year
			output = dateYearFormat.format(cDate);

		} catch (Exception localException) {
		}

		return output;
	}

	/**
	 * Rewinds the current time to midnight. For 3:25:40 PM, subtracting 25 minutes and then the
	 * 12-hour-clock hour 3 gives 12:00:40 PM, subtracting 40 seconds gives 12:00:00 PM, and
	 * forcing AM gives 12:00 AM.
	 */
	static Date getToday12am() {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.MINUTE, -cal.get(Calendar.MINUTE));
		cal.add(Calendar.HOUR, -cal.get(Calendar.HOUR));
		cal.add(Calendar.SECOND, -cal.get(Calendar.SECOND));
		cal.set(Calendar.AM_PM, Calendar.AM);
		return cal.getTime();

	}

	public static Date getNextExpirationDate(int numDays) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, numDays);
		return cal.getTime();
	}

	/**
	 * Null becomes "". A leading "+" is dropped only from strings longer than ten characters, and
	 * only an exact ten gets the "(123) 456-7890" layout, so "+11234567890" becomes "11234567890"
	 * and stays unformatted.
	 */
	public static String FormatDisplayTN(String inputTn) {
		inputTn = nullToString(inputTn);

		if (inputTn.length() > 10) {
			if (inputTn.indexOf("+") == 0) {
				inputTn = inputTn.substring(1);
			}
		}

		inputTn = (inputTn.length() == 10) ? "("
				+ inputTn.substring(0, 3)
				+ ") "
				+ inputTn.substring(3, 6)
				+ "-"
				+ inputTn.substring(6)
				: inputTn;
		return inputTn;
	}

	/**
	 * A leading "+" and then a leading "1" are stripped only when the length is not ten; then
	 * parentheses, dashes and spaces are removed. "+1 (123) 456-7890" becomes "1234567890".
	 */
	public static String unFormatTN(String tn) {
		String sTN = tn;
		if (sTN.length() != 10) {
			if (sTN.indexOf("+") == 0)
				sTN = sTN.substring(1);
			if (sTN.indexOf("1") == 0)
				sTN = sTN.substring(1);
		}

		sTN = sTN.replace("(", "").replace(")", "").replace("-", "")
				.replace(" ", "");

		return sTN;
	}

	/**
	 * Takes seconds: 45 gives "45 sec" and 125 gives "2 min 5 sec". Minutes never roll into hours.
	 */
	public static String getDisplayDuration(long duration) {
		String formattedDuration = null;
		if (duration < 60) {
			formattedDuration = duration + " sec";
		} else {
			long minutes = duration / 60;
			long seconds = duration % 60;
			formattedDuration = minutes + " min " + seconds + " sec";
		}
		return formattedDuration;
	}

	public static String nullToString(String str) {
		String validStr = "";
		if (str != null) {
			validStr = AppUtil.decodeXMLString(str.trim());
		}
		return validStr;
	}

	/**
	 * Accepts anything Long.parseLong takes after nullToString. If parsing fails, a raw string of
	 * 19 or 20 characters still counts when it passes the isNaN pattern, so a 20-digit value above
	 * Long.MAX_VALUE returns true.
	 */
	public static boolean isNumber(String toCheck) {
		boolean number = true;
		try {
			Long.parseLong(nullToString(toCheck));
		} catch (NumberFormatException e) {
			number = false;
			if (toCheck != null && toCheck.length() >= 19 && toCheck.length() <= 20) {

				if (isNaN(toCheck)) {
					number = false;
				} else {
					number = true;
				}

			} else {
				number = false;
			}

		}
		return number;

	}

	/**
	 * True when the string is not an optionally signed decimal such as "-12" or "3.5"; an empty
	 * string and any letter or symbol count as non-numeric.
	 */
	private static boolean isNaN(String tn) {

		boolean bNaN = false;
		String expression = "^[-+]?[0-9]*\\.?[0-9]+$";
		CharSequence inputStr = tn;
		Pattern pattern = Pattern.compile(expression);
		Matcher matcher = pattern.matcher(inputStr);

		if (matcher.matches()) {
			bNaN = false;
		} else {
			bNaN = true;
		}

		return bNaN;
	}

	public static boolean hasAlphabets(String tn) {
		if (isNaN(tn)) {
			return true;
		}
		return false;
	}

	/**
	 * The format uses only the second and fifth arguments, total minutes and leftover seconds, so
	 * 3725 seconds gives "62:05".
	 */
	public static String makeTimeString(Context context, long secs) {
		StringBuilder sFormatBuilder = new StringBuilder();
		Formatter sFormatter = new Formatter(sFormatBuilder, Locale.getDefault());
		final Object[] sTimeArgs = new Object[5];
		final String durationformat = "%2$d:%5$02d";
		String timeString = null;
		/*
		 * Provide multiple arguments so the format can be changed easily.
		 */
		sFormatBuilder.setLength(0);

		final Object[] timeArgs = sTimeArgs;
		timeArgs[0] = secs / 3600;
		timeArgs[1] = secs / 60;
		timeArgs[2] = (secs / 60) % 60;
		timeArgs[3] = secs;
		timeArgs[4] = secs % 60;

		timeString = sFormatter.format(durationformat, timeArgs).toString();
		sFormatter.close();
		return timeString;
	}

	/**
	 * Appends "\n" after every line, so the result always ends with a newline when anything was
	 * read. On a read error the text gathered so far is returned, and the stream is closed in both
	 * cases.
	 */
	public static String streamToString(InputStream is) {

		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();

		String line;
		try {

			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return sb.toString();

	}

	/**
	 * Recurses through directories, using mkdir to create each missing target, one level at a
	 * time, and copies regular files through a 1 KB buffer.
	 */
	public static void copyDirectoryOneLocationToAnotherLocation(
			File sourceLocation, File targetLocation) throws IOException {

		if (sourceLocation.isDirectory()) {
			if (!targetLocation.exists()) {
				targetLocation.mkdir();
			}

			String[] children = sourceLocation.list();
			for (int i = 0; i < sourceLocation.listFiles().length; i++) {

				copyDirectoryOneLocationToAnotherLocation(new File(
						sourceLocation, children[i]), new File(targetLocation,
						children[i]));
			}
		} else {

			InputStream in = new FileInputStream(sourceLocation);
			try {
				OutputStream out = new FileOutputStream(targetLocation);
				try {
					// Copy the bits from instream to outstream
					byte[] buf = new byte[1024];
					int len;
					while ((len = in.read(buf)) > 0) {
						out.write(buf, 0, len);
					}
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
		}
	}

	/**
	 * Codes other than 1, 2 and 3 give an empty label.
	 */
	public static String getPhoneTypeLabel(int deviceTNType) {
		String s;
		switch (deviceTNType) {
		case Phone.TYPE_HOME:
			s = "(H)";
			break;
		case Phone.TYPE_MOBILE:
			s = "(M)";
			break;
		case Phone.TYPE_WORK:
			s = "(W)";
			break;
		default:
			s = "";
		}
		return s;
	}
}
