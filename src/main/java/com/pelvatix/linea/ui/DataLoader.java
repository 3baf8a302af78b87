/*
 * AsyncTaskLoader base class that runs getResult on a background thread and keeps the last result.
 * A restart then delivers that result at once instead of loading again. At every start it
 * registers a ForceLoadContentObserver for each given URI and its descendants, so a content change
 * makes the loader reload. onReset unregisters the observer.
 */
package com.pelvatix.linea.ui;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;

/**
 * Convenience loader base class. Automatically registers provided uri and handles
 * {@link #onContentChanged} event
 * 
 * @param <T>
 *            the result type for this loader
 */
@Deprecated
public abstract class DataLoader<T> extends AsyncTaskLoader<T> {
	/**
	 * Last loaded value; when it is not null, onStartLoading delivers it without running a new
	 * load.
	 */
	private T result;
	final Loader<T>.ForceLoadContentObserver mObserver;
	private Uri[] contentUris;

	/**
	 * Create a new Loader using the specified contexts and optionally setting the contentUri
	 */
	public DataLoader(Context context, Uri... contentUri) {
		super(context);
		contentUris = contentUri;
		mObserver = new ForceLoadContentObserver();
	}
	
	/**
	 * Handles a request to start the Loader.
	 */
	@Override
	protected void onStartLoading() {
		// A loader built with no URIs gets an empty array, so no observer is registered.
		if (null != contentUris) {
			getContext().getContentResolver().unregisterContentObserver(mObserver);
			for (Uri uri : contentUris) {
				getContext().getContentResolver().registerContentObserver(uri, true, mObserver);
			}
		}
		if (result != null) {
			// If we currently have a result available, deliver it
			// immediately.
			deliverResult(result);
		} else {
			forceLoad();
		}
	}

	/**
	 * Handles a request to completely reset the Loader.
	 */
	@Override
	protected void onReset() {
		super.onReset();

		// Stop listening for content changes.
		getContext().getContentResolver().unregisterContentObserver(mObserver);
	}

	/**
	 * This is where the bulk of our work is done. This function is called in a background thread and should generate a
	 * new set of data to be delivered back to the client.
	 */
	@Override
	public T loadInBackground() {
		// Stored before it is returned so that the next onStartLoading can deliver it without
		// loading again.
		result = getResult();
		return result;
	}

	/**
	 * Get the result set for this loader
	 */
	public abstract T getResult();
}
