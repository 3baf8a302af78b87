/*
 * Parses a timestamp string to epoch milliseconds as a Long, trying the month-first pattern before
 * the ISO-style one, both as GMT, with no daylight adjustment.
 */
package com.pelvatix.fios.voice.models.converters;

import com.pelvatix.linea.xml.TypeConverter;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class FdvDateConverter implements TypeConverter {
  DateFormat df = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss", Locale.US);
  DateFormat df2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);

  @Override
  public Object convert(String value) {
    Long result = null;
    ParseException pe = null;
    try {
      df.setTimeZone(TimeZone.getTimeZone("GMT"));
      result = df.parse(value).getTime();
    } catch (ParseException e) {

    }
    // result is still null only when the first pattern failed; pe is set only if the second also
    // fails, so a RuntimeException means neither pattern matched.
    if (result == null) {
      try {
        df2.setTimeZone(TimeZone.getTimeZone("GMT"));
        result = df2.parse(value).getTime();
      } catch (ParseException e) {
        pe = e;
      }
    }
    if (pe != null) {
      throw new RuntimeException("DateTimeConverter could not parse " + value, pe);
    }
    return result;
  }

}
