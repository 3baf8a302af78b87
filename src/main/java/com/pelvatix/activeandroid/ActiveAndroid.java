/*
 * Entry point of the ORM. initialize() keeps the application context, from which the database
 * and the authority of the content URIs (the package name) are taken, and switches the ORM's
 * info logging; a second call only changes the logging until dispose(). register() creates the
 * tables of the given model classes now (other tables are created when first used). The rest are
 * transaction helpers, which nest, saving a list of models in one transaction, and deepTruncate.
 */
package com.pelvatix.activeandroid;

import android.content.Context;

import com.pelvatix.activeandroid.util.Log;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class ActiveAndroid {

	private ActiveAndroid() {
	}

	public static void initialize(Context context, boolean loggingEnabled) {
		Log.setEnabled(loggingEnabled);
		Cache.initialize(context);
	}

	/** Creates the tables of the given classes; classes that are not models are ignored. */
	@SuppressWarnings("unchecked")
	public static void register(Class<?>... types) {
		for (Class<?> type : types) {
			if (Model.class.isAssignableFrom(type) && type != Model.class) {
				Cache.getTableInfo((Class<? extends Model>) type);
			}
		}
	}

	/** Closes the database and forgets the context and tables. */
	public static void dispose() {
		Cache.dispose();
	}

	public static void beginTransaction() {
		Cache.openDatabase().beginTransaction();
	}

	public static void setTransactionSuccessful() {
		Cache.openDatabase().setTransactionSuccessful();
	}

	public static void endTransaction() {
		Cache.openDatabase().endTransaction();
	}

	public static void save(List<? extends Model> models) {
		beginTransaction();
		try {
			for (Model model : models) {
				model.save();
			}
			setTransactionSuccessful();
		} finally {
			endTransaction();
		}
	}

	/**
	 * Deletes every row of the class's table and, recursively, of the tables of its model fields
	 * and of the elements of its model lists.
	 */
	public static void deepTruncate(Class<? extends Model> type) {
		deepTruncate(type, new HashSet<Class<?>>());
	}

	@SuppressWarnings("unchecked")
	private static void deepTruncate(Class<? extends Model> type, Set<Class<?>> done) {
		if (!done.add(type)) {
			return;
		}
		TableInfo info = Cache.getTableInfo(type);
		Cache.openDatabase().delete(info.getTableName(), null, null);
		for (Field field : info.getModelFields()) {
			deepTruncate((Class<? extends Model>) field.getType(), done);
		}
		for (Field field : info.getModelListFields()) {
			deepTruncate(info.getModelListType(field), done);
		}
	}
}
