/*
 * An UPDATE of every row of a model's table: new Update(ModelClass).set("clause", args...) then
 * execute() runs UPDATE <table> SET <clause>, with the arguments bound to its placeholders.
 */
package com.pelvatix.activeandroid.query;

import com.pelvatix.activeandroid.Cache;
import com.pelvatix.activeandroid.Model;

public final class Update {

	private final String mTable;
	private String mSet;
	private Object[] mArgs = new Object[0];

	public Update(Class<? extends Model> type) {
		mTable = Cache.getTableInfo(type).getTableName();
	}

	public Update set(String set, Object... args) {
		mSet = set;
		mArgs = args != null ? args : new Object[0];
		return this;
	}

	public void execute() {
		Cache.openDatabase().execSQL("UPDATE " + mTable + " SET " + mSet, mArgs);
	}
}
