/*
 * Loads the single stored AtEvent row whose historyId column matches the id given at construction,
 * and does the query off the main thread.
 */
package com.pelvatix.secondscreen.ui;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.pelvatix.activeandroid.query.Select;
import com.pelvatix.secondscreen.service.model.AtEvent;

class AtEventLoader extends AsyncTaskLoader<AtEvent> {
	String historyId = null;

	public AtEventLoader(Context context, String historyId) {
		super(context);
		this.historyId = historyId;
		// Marks the content as changed so the first onStartLoading forces a load; later starts
		// reuse the result unless the content is marked changed again.
		onContentChanged();
	}

	@Override
	public AtEvent loadInBackground() {
		return (new Select().from(AtEvent.class).where("historyId=?", historyId).executeSingle(true));
	}

	@Override
	protected void onStartLoading() {
		if (takeContentChanged()) {
			forceLoad();
		}
	}

}
