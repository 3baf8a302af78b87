/*
 * Turns the raw text of an XML attribute or element into a field value.
 */
package com.pelvatix.linea.xml;

public interface TypeConverter {
	Object convert (String value);
}
