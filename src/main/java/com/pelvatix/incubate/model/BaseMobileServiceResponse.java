/*
 * Base for server response models stored through the ORM. It checks the server status code,
 * replaces the stored rows of its subclass with a time-stamped copy, and answers whether that
 * stored data is still fresh. Times are kept in whole minutes since the epoch, so freshness means
 * minRetrievedOn plus refreshInterval is still above the current minute.
 */
package com.pelvatix.incubate.model;

import android.util.Log;

import com.pelvatix.activeandroid.ActiveAndroid;
import com.pelvatix.activeandroid.Model;
import com.pelvatix.activeandroid.query.Select;
import com.pelvatix.activeandroid.query.Update;

import org.apache.http.HttpException;

public abstract class BaseMobileServiceResponse extends Model {

	/**
	 * Cap on refreshInterval in minutes, which is one day.
	 */
	public static final int MAX_ALLOWED_REFRESH_INTERVAL_MINS = 1440;

	/**
	 * status code from server
	 */
	public int statusCode;

	/**
	 * status description from server
	 */
	public String status;

	/**
	 * optional status or error message from server
	 */
	public String statusMessage;

	/**
	 * Retrieval time in minutes since the epoch.
	 */
	public long minRetrievedOn;

	/**
	 * Used by {@link #hasExpired(Class)} method to check if records have
	 * expired.
	 */
	public int refreshInterval;

	/**
	 * used to expire refreshable content.
	 */
	public void expire() {
		// The update has no where clause, so every row of the subclass gets minRetrievedOn 0 and
		// hasExpired then returns true.
		Update u = new Update(getClass());
		u.set("minRetrievedOn = 0");
		u.execute();
	}

	/**
	 * Returns true when no record of the given type is still within its
	 * refresh interval.
	 * 
	 * @param clazz
	 * @return
	 */
	public static boolean hasExpired(Class<? extends BaseMobileServiceResponse> clazz) {
		// Example: a row saved at minute 1000 with interval 60 is fresh while now is below 1060,
		// and expired from minute 1060 on, because the comparison is strict.
		String where = "minRetrievedOn + refreshInterval > " + System.currentTimeMillis()/(60*1000); 
		Model obj = new Select("_id").from(clazz).where(where).executeSingle();
		return obj == null;
	}

	/**
	 * Validate success status code response from server.
	 * 
	 * @throws HttpException
	 */
	public void validate() throws HttpException {
		// Only status code 0 passes.
		if (this.statusCode != 0) {
			throw new HttpException("Invalid json statuscode:"
					+ this.statusCode + ", status:" + this.status);
		}
	}

	public void truncateAndSave() {
		// Clears the subclass's stored rows before the save, so this response replaces them.
		ActiveAndroid.deepTruncate(this.getClass());
		if (this.refreshInterval > MAX_ALLOWED_REFRESH_INTERVAL_MINS) {
			this.refreshInterval = MAX_ALLOWED_REFRESH_INTERVAL_MINS;
			Log.d(BaseMobileServiceResponse.class.getSimpleName(), "Server refresh interval for "
					+ this.getClass().getCanonicalName()
					+ " exceeds max " + MAX_ALLOWED_REFRESH_INTERVAL_MINS
					+ "mins, using default of 1440mins");
		}
		// Stamped after the cap, so hasExpired counts the clamped interval from now.
		this.minRetrievedOn = System.currentTimeMillis() / (60 * 1000);
		this.deepSave();
	}
}
