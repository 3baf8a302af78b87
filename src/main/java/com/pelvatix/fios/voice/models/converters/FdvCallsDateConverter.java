/*
 * Parses a timestamp string to epoch milliseconds by trying a month-first pattern and then an
 * ISO-style pattern, both read as GMT. It throws a RuntimeException only when both patterns fail.
 * Each parsed instant is moved back one hour when the device's current time zone is in daylight
 * time at that instant.
 */
package com.pelvatix.fios.voice.models.converters;

import android.text.format.Time;

import com.pelvatix.linea.xml.TypeConverter;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class FdvCallsDateConverter implements TypeConverter {
  DateFormat df = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss", Locale.US);
  DateFormat df2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);

  @Override
  public Object convert(String value) {
    Long result = null;
    ParseException pe = null;
    try {
      df.setTimeZone(TimeZone.getTimeZone("GMT"));
      result = adjustDaylightTime(df.parse(value));
    } catch (ParseException e) {
    }
    if (result == null) {
      try {
        df2.setTimeZone(TimeZone.getTimeZone("GMT"));
        result = adjustDaylightTime(df2.parse(value));
      } catch (ParseException e) {
        pe = e;
      }
    }
    if (pe != null) {
      throw new RuntimeException("DateTimeConverter could not parse " + value, pe);
    }
    return result;
  }

  /**
   * Uses the device zone from Time.getCurrentTimezone, not GMT, to decide; outside daylight time
   * the instant is returned unchanged.
   */
  private long adjustDaylightTime(Date date) {
    TimeZone tz = TimeZone.getTimeZone(Time.getCurrentTimezone());
    if (tz.inDaylightTime(date)) {
      Calendar cal = Calendar.getInstance();
      cal.setTime(date);
      cal.add(Calendar.HOUR,-1);
      date = cal.getTime();
    }
    return date.getTime();
  }

}
