package com.pelvatix.linea;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Used when the member field is a {@link PrimaryKey}
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface GeneratedValue {

}
