/*
 * Turns flag text into a Boolean: "0" and an exact "N" give false, while anything else, such as
 * "1", "Y" or "n", gives true.
 */
package com.pelvatix.fios.voice.models.converters;

import com.pelvatix.linea.xml.TypeConverter;

public class FdvBooleanConverter implements TypeConverter {

  @Override
  public Object convert(String value) {

    if (value.equalsIgnoreCase("0") || value.equalsIgnoreCase("1")) {
      return !value.equals("0");
    } else {
      return !value.equals("N");
    }

  }
}
