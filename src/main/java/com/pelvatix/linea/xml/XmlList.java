/*
 * Marks a collection field whose items are child elements named qname, each parsed as type.
 */
package com.pelvatix.linea.xml;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface XmlList {
	String qname();
	Class <?> type();
}
