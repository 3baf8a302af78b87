/*
 * Optional settings for a model field's column. Every non-static, non-transient field is a column
 * without this annotation; it renames the column, makes it unique with a conflict action, or
 * (isTransient) keeps the field out of the table. onDelete is accepted but not applied.
 */
package com.pelvatix.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {

	enum ConflictAction { ROLLBACK, ABORT, FAIL, IGNORE, REPLACE }

	enum ForeignKeyAction { SET_NULL, SET_DEFAULT, CASCADE, RESTRICT, NO_ACTION }

	/** Column name; empty means the field name. */
	String name() default "";

	boolean unique() default false;

	ConflictAction onUniqueConflict() default ConflictAction.FAIL;

	ForeignKeyAction onDelete() default ForeignKeyAction.NO_ACTION;

	boolean isTransient() default false;
}
