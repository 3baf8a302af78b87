/*
 * Turns text into a Boolean; anything except "true", in any case, gives false.
 */
package com.pelvatix.linea.xml;

class BooleanConverter implements TypeConverter {

	@Override
	public Object convert(String value) {
		return Boolean.parseBoolean(value);
	}

}
