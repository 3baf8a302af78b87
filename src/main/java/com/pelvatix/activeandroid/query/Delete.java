/*
 * Starts a DELETE: new Delete().from(ModelClass)[.where(...)].execute().
 */
package com.pelvatix.activeandroid.query;

import com.pelvatix.activeandroid.Model;

public final class Delete {

	/**
	 * Passes null as the column list, so From builds a DELETE and execute() returns an empty list.
	 */
	public From from(Class<? extends Model> type) {
		return new From(type, false, null);
	}
}
