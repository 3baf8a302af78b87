/*
 * Turns text into a Long; malformed text throws NumberFormatException.
 */
package com.pelvatix.linea.xml;

class LongConverter implements TypeConverter {

	@Override
	public Object convert(String value) {
		return Long.parseLong(value);
	}

}
