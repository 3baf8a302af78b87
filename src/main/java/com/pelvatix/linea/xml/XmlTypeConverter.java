/*
 * Names a TypeConverter class, made with its no-argument constructor, for a primitive field.
 */
package com.pelvatix.linea.xml;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface XmlTypeConverter {
	Class <?> value();
}
