/*
 * Turns text into a Float; malformed text throws NumberFormatException.
 */
package com.pelvatix.linea.xml;

public class FloatConverter implements TypeConverter {

	@Override
	public Object convert(String value) {
		return Float.parseFloat(value);
	}

}
