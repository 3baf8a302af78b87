package com.pelvatix.linea;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Used to annotate the primary key of a model object.
 * 
 * @see GeneratedValue
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface PrimaryKey {

}
