/*
 * List adapter for models whose getItemId returns the model's id, so item ids follow the stored
 * rows and not the row positions.
 */
package com.pelvatix.linea.ui;

import android.content.Context;

import com.pelvatix.activeandroid.Model;

import java.util.List;

/**
 * Extends ListAdapter and makes the getItemId method return the id of the {@link Model}
 */
public abstract class DataEntityAdapter<T extends Model> extends ListAdapter<T> {

	public DataEntityAdapter(Context context, List<T> result, int layoutResourceId) {
		super(context, result, layoutResourceId);
	}

	@Override
	public long getItemId(int position) {
		return result.get(position).getId();
	}
}
