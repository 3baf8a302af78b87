/*
 * Row adapter over a List that inflates layoutResourceId for each new row and stores a ViewHolder
 * in the row's tag. newItem runs once for each inflated row, and bindItem runs on every getView
 * for both new and recycled rows. Subclasses fill in the data.
 */
package com.pelvatix.linea.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * Base adapter class that inflates a layout for each row and leaves binding the data to subclasses
 * 
 * @param <T>
 *            The object class type used to populate the entity data for the {@link View} elements
 */
public abstract class ListAdapter<T> extends BaseAdapter {

	/**
	 * May be null; getCount then reports 0 rows.
	 */
	protected List<T> result;
	protected LayoutInflater inflater;
	protected int layoutResourceId;
	
	public ListAdapter(Context context, List<T> result) {
	    // -1 means there is no layout yet; call setLayoutResourceId before any row is inflated.
	    this(context, result, -1);
	}

	public ListAdapter(Context context, List<T> result, int layoutResourceId) {
		this.result = result;
		inflater = LayoutInflater.from(context);
		this.layoutResourceId = layoutResourceId;
	}

	/**
	 * Only replaces the list; observers are not notified, so the caller must refresh the list
	 * view.
	 */
	public void swapResult(List<T> result) {
		this.result = result;
	}

	public void setLayoutResourceId(int layoutResourceId) {
		this.layoutResourceId = layoutResourceId;
	}

	@Override
	public int getCount() {
		return (result == null) ? 0 : result.size();
	}

	@Override
	public T getItem(int position) {
		return result.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final T item = result.get(position);
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(layoutResourceId, null);
			holder = new ViewHolder(convertView);
			// The tag lets a recycled convertView reuse its holder below; the cast expects rows
			// that this adapter created.
			convertView.setTag(holder);
			newItem(convertView, holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Runs for recycled rows too, so bindItem must set every piece of view state it relies on.
		bindItem(convertView, holder, item, position);

		return convertView;
	}

	/**
	 * Called once when a new row view has been inflated, before it is bound
	 */
	protected void newItem(View v, ViewHolder holder) {
	}

	protected abstract void bindItem(View v, ViewHolder holder, T item, int position);

}
