/*
 * AsyncTaskLoader base class that keeps its last result and reloads when the watched content
 * changes. At construction it registers a ContentObserver for each URI and its descendants. A
 * change is passed through a Handler that holds the loader only weakly, and the Handler then calls
 * onContentChanged. That call clears the cached result and forces a new background getResult. A
 * start delivers the cached result if there is one, otherwise it loads. onReset unregisters the
 * observer.
 */
package com.pelvatix.linea.ui;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.AsyncTaskLoader;

import java.lang.ref.WeakReference;

/**
 * Convenience loader base class. Automatically registers provided URI and handles
 * {@link #onContentChanged} event.
 * 
 * @param <T>
 *            the results type contained by the loader
 */
public abstract class ModelLoader<T> extends AsyncTaskLoader<T> {
	/**
	 * Static and holding a WeakReference, so messages still queued do not keep the loader
	 * reachable; a loader that has been collected is skipped.
	 */
	static class MyHandler<T> extends Handler{
		WeakReference<ModelLoader<T>> loaderRef;
		
		public MyHandler(ModelLoader<T> loader) {
			loaderRef = new WeakReference<ModelLoader<T>>(loader);
		}
		
		@Override
		public void handleMessage(Message msg)
		{
			ModelLoader<T> loader = loaderRef.get();
			if (loader != null)
				loader.onContentChanged();
		}
	}
	
	private T result;
	final ContentObserver mObserver;
	/**
	 * Field initializers run before the constructor body, so the handler exists by the time
	 * mObserver is built. The no-argument Handler binds to the Looper of the constructing thread.
	 */
	private MyHandler<T> handler = new MyHandler<T>(this);
	private Uri[] contentUris;

	/**
	 * This will register the provided ContentUri with a {@link ContentObserver} with notification for descendents
	 * 
	 * @param context
	 * @param contentUri
	 */
	public ModelLoader(Context context, Uri... contentUri) {
		super(context);
		contentUris = contentUri;
		mObserver = new ContentObserver(handler) {
			@Override
			public void onChange(boolean selfChange) {
				// onChange already runs on the handler's thread; it posts message 0, and
				// handleMessage then calls onContentChanged.
				handler.sendEmptyMessage(0);
			}
		};

		// Registered once here, not in onStartLoading as in DataLoader.
		if (null != contentUris) {
			for (Uri uri : contentUris) {
				getContext().getContentResolver().registerContentObserver(uri, true, mObserver);
			}
		}
	}

	/**
	 * Handles a request to start the Loader and calls {@link #forceLoad()} if necessary
	 */
	@Override
	protected void onStartLoading() {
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
	 * Descendent classes can use this function to force a data reload into this loader. This will reset the result
	 * data and start a new load.
	 */
	@Override
	public void onContentChanged() {
		// Clearing the cache first means that a later onStartLoading reloads instead of delivering
		// the old data.
		result = null;
		forceLoad();
	}

	/**
	 * This is where the bulk of our work is done. This function is called in a background thread and should generate a
	 * new set of data to be delivered back to the client.
	 */
	@Override
	public T loadInBackground() {
		result = getResult();
		return result;
	}

	/**
	 * Get the result set for this loader
	 */
	public abstract T getResult();
}
