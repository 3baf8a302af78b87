/*
 * A JOIN or LEFT JOIN clause of a From: .as(alias) names the joined table and .on(condition)
 * returns to the From.
 */
package com.pelvatix.activeandroid.query;

public final class Join {

	private final From mFrom;
	private final String mKind;
	private final String mTable;
	private String mAlias;
	private String mOn;

	Join(From from, String kind, String table) {
		mFrom = from;
		mKind = kind;
		mTable = table;
	}

	public Join as(String alias) {
		mAlias = alias;
		return this;
	}

	public From on(String on) {
		mOn = on;
		return mFrom;
	}

	String toSql() {
		return " " + mKind + " " + mTable + (mAlias != null ? " AS " + mAlias : "") + (mOn != null ? " ON " + mOn : "");
	}
}
