/*
 * Abstract fragment that lists Model rows in the view with id android.R.id.list. onViewCreated
 * builds the inner adapter and the click listener; the adapter needs a layout id, so subclasses
 * must call setListItemLayoutResourceId before the view is created. initLoader starts loader 0
 * with the fragment arguments, and that loader's background work is onLoadResult. Finished results
 * are swapped into the adapter, which calls back into onNewItem, onBindItem and onGetItemId.
 */
package com.pelvatix.thebe.util;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;
import com.pelvatix.activeandroid.Model;
import com.pelvatix.linea.ui.DataLoader;
import com.pelvatix.linea.ui.ListAdapter;
import com.pelvatix.linea.ui.ViewHolder;

import java.util.List;

public abstract class BaseListFragment<T extends Model> extends SherlockFragment implements LoaderManager.LoaderCallbacks<List<T>> {
	
    private int layoutId = 0;
    
	protected void setListItemLayoutResourceId (int layoutResourceId) {
		layoutId = layoutResourceId;
	}
	
	public void initLoader () {
		// Only initialize the loader while the fragment is attached
		if (!this.isDetached () && this.isAdded ()) {
			// initLoader reuses an existing loader with id 0 and its data, while restartLoader
			// discards it and loads again with the current arguments.
			this.getLoaderManager ().initLoader (0, this.getArguments (), this);
		}
	}
	
	public void restartLoader() {
		// Restart the loader 
		if (!this.isDetached () && this.isAdded ()) {
			this.getLoaderManager ().restartLoader (0, this.getArguments (), this);
		}
	}

	private class ItemAdapter extends ListAdapter<T> {
        public ItemAdapter (Context context) {
        	super (context, null);
        	// Thrown from onViewCreated, where the adapter is built, when no layout id was set
        	// beforehand.
        	if (layoutId == 0) {
        		throw new RuntimeException ("Layout resource id is not set. Call setListItemLayoutResourceId(int id)");
        	}
        	this.setLayoutResourceId(layoutId);
        }
        
        protected void newItem(View view, ViewHolder holder) {
        	onNewItem (view, holder);
        }

		@Override
		public long getItemId(int position) {
			// The unchecked cast assumes every item is a T; by default the id comes from the
			// item's getId.
			return onGetItemId((T) getItem(position));
		}
		
		@Override
		protected void bindItem(View view, ViewHolder holder, T item, int position) {
			onBindItem (view, holder, item);
		};
	}

	ItemAdapter adapter;
	List<T> results;
	protected ListView list;
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		list = (ListView) view.findViewById (android.R.id.list);
		// The layout must contain a ListView with id android.R.id.list, or the view setup fails
		// here.
		if (list == null) {
			throw new RuntimeException ("No list with id android.R.id.list was found");
		}
				
		this.adapter = new ItemAdapter (this.getActivity ());
		list.setAdapter(this.adapter);
		
        list.setOnItemClickListener(new AdapterView.OnItemClickListener () {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				onListItemClick (adapterView, view, position, id);
			}
		});
	}

	protected void onListItemClick (AdapterView<?> adapterView, View view, int position, long id) {
	}
	
	protected abstract List<T> onLoadResult();
	protected abstract void onBindItem (View view, ViewHolder holder, T item);
	protected long onGetItemId (T item) {
		return item.getId();
	}
	protected void onNewItem (View view, ViewHolder holder) {
	}
	
	@Override
	public Loader<List<T>> onCreateLoader(int id, Bundle args) {
		return new DataLoader<List<T>> (this.getActivity()) {
			@Override
			public List<T> getResult() {
				return BaseListFragment.this.onLoadResult();
			}
		};
	}

	@Override
	public void onLoadFinished(Loader<List<T>> loader, List<T> results) {
		this.adapter.swapResult (results);
		// Notifies after the swap so the list redraws with the new rows.
		this.adapter.notifyDataSetChanged();
	}

	@Override
	public void onLoaderReset(Loader<List<T>> loader) {
		// Clears the adapter's result when the loader is reset.
		this.adapter.swapResult(null);
	}
    
}
