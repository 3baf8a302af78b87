/*
 * Returns the text unchanged as the value.
 */
package com.pelvatix.linea.xml;

class StringConverter implements TypeConverter {

	@Override
	public Object convert(String value) {
		return value;
	}

}
