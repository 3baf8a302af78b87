/*
 * Optional settings for a model class's table: its name (default: the class name with '.' and '$'
 * turned into '_') and a table-wide UNIQUE constraint over uniqueColumns with a conflict action.
 */
package com.pelvatix.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Table {

	enum ConflictAction { ROLLBACK, ABORT, FAIL, IGNORE, REPLACE }

	String name() default "";

	boolean unique() default false;

	/** Comma-separated column names, e.g. "mailId, folderId"; used when unique is true. */
	String uniqueColumns() default "";

	ConflictAction onUniqueConflict() default ConflictAction.FAIL;
}
