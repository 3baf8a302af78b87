/*
 * Fragment base class that loads one item of type T in the background and binds it once loaded.
 * The fragment is its own loader callbacks: onCreateLoader builds a DataLoader whose getResult
 * calls onLoadResult off the main thread, and onLoadFinished passes the result to onBindItem.
 */
package com.pelvatix.linea.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

public abstract class BaseItemFragment<T> extends Fragment implements LoaderManager.LoaderCallbacks<T> {

	@Override
	public Loader<T> onCreateLoader(int id, Bundle args) {
		DataLoader<T> loader = new DataLoader<T>(getActivity()) {

			@Override
			public T getResult() {
				return onLoadResult();
			}
			
		};
		return loader;
	}
	
	public void restartLoader() {
		if (!isDetached()) {
			// Loader id 0 is the only loader; restarting drops the old one and reloads with the
			// fragment arguments.
			getLoaderManager().restartLoader(0, getArguments(), this);
		}
	}
	
	@Override
	public void onLoadFinished(Loader<T> loader, T result) {
		onBindItem(result);
	}

	@Override
	public void onLoaderReset(Loader<T> arg0) {
	}
	
	public abstract void onBindItem(T item);
	public abstract T onLoadResult();
}
