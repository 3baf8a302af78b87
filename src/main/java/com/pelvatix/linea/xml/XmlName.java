/*
 * Overrides the XML name that a class's root element or a field is matched by.
 */
package com.pelvatix.linea.xml;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface XmlName {
	String value();
}
