/*
 * List fragment base class that loads a List of models in the background and shows them through a
 * ListView found in the fragment's layout. onCreateLoader builds a DataLoader that watches the
 * URIs set by registerContentListener, and on every finished load a new ItemAdapter is attached.
 * The adapter inflates itemLayoutResourceId for each row, then sends clicks to onListItemClick and
 * binding to onBindItem. The layout must contain android.R.id.list.
 */
package com.pelvatix.linea.ui;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.ListView;

import com.pelvatix.activeandroid.Model;

import java.util.List;

public abstract class BaseListFragment<T extends Model> extends Fragment implements LoaderManager.LoaderCallbacks<List<T>> {
	
	private int itemLayoutResourceId = 0;
	protected ListView list;
	List<T> results;
	/**
	 * Null until registerContentListener is called; DataLoader skips observer registration when it
	 * is null.
	 */
	private Uri[] listenerContentUri;
	
	protected BaseListFragment(int itemLayoutResourceId) {
		this.itemLayoutResourceId = itemLayoutResourceId;
	}
	
	/**
	 * onCreateLoader reads this field when the loader is built, so call it before the first load;
	 * later calls only reach loaders created afterwards, for example by restartLoader.
	 */
	protected void registerContentListener(Uri... listenerContentUri) {
		this.listenerContentUri = listenerContentUri;
	}
	
	public void restartLoader() {
		if (!isDetached()) {
			getLoaderManager().restartLoader(0, getArguments(), this);
		}
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Checked when the view is created so that a bad layout fails here rather than later in
		// onLoadFinished.
		list = (ListView) view.findViewById(android.R.id.list);
		if (list == null) {
			throw new RuntimeException("No list with id android.R.id.list was found");
		}
	}

	protected void onListItemClick(View v, int position, T item) {
		
	}
	
	protected void onNewItem(View v, ViewHolder holder) {
	}

	@Override
	public Loader<List<T>> onCreateLoader(int id, Bundle args) {
		DataLoader<List<T>> loader = new DataLoader<List<T>>(getActivity(), listenerContentUri) {

			@Override
			public List<T> getResult() {
				return onLoadResult();
			}

		};
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<List<T>> loader, List<T> result) {
		// Each finished load attaches a new adapter over the new list instead of updating the old
		// one.
		list.setAdapter(new ItemAdapter(getActivity(), result, itemLayoutResourceId));
	}
	
	protected abstract void onBindItem(View v, ViewHolder holder, T item, int position);
	protected abstract List<T> onLoadResult();
	
	private class ItemAdapter extends DataEntityAdapter<T> {

		public ItemAdapter(Context context, List<T> result, int layoutResourceId) {
			super(context, result, layoutResourceId);
		}

		@Override
		protected void bindItem(View v, ViewHolder holder, final T item, final int position) {
			// Set in bindItem rather than newItem because a recycled row is rebound to a different
			// position and item.
			v.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					onListItemClick(v, position, item);
				}
			});
			onBindItem(v, holder, item, position);
		}

		@Override
		protected void newItem(View v, ViewHolder holder) {
			onNewItem(v, holder);
		}
		
	}

	@Override
	public void onLoaderReset(Loader<List<T>> arg0) {
		// Detaches the adapter so the list no longer shows data from the loader being reset.
		list.setAdapter(null);
	}
}
