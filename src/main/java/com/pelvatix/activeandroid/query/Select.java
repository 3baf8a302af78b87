/*
 * Starts a SELECT: new Select([columns])[.distinct()].from(ModelClass) gives the From that
 * collects the other clauses. The column list only shapes toSql(); execute() loads whole rows.
 */
package com.pelvatix.activeandroid.query;

import com.pelvatix.activeandroid.Model;

public final class Select {

	private final String mColumns;
	private boolean mDistinct;

	public Select() {
		this("*");
	}

	public Select(String columns) {
		mColumns = columns;
	}

	public Select distinct() {
		mDistinct = true;
		return this;
	}

	public From from(Class<? extends Model> type) {
		return new From(type, mDistinct, mColumns);
	}
}
