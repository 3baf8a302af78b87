/*
 * Turns text into an Integer; malformed text throws NumberFormatException.
 */
package com.pelvatix.linea.xml;

class IntegerConverter implements TypeConverter {

	@Override
	public Object convert(String value) {
		return Integer.parseInt(value);
	}

}
