/*
 * List adapter over a List of plain objects. Subclasses bind a row in
 * getView(position, convertView, parent, item); the list is held, not copied, so changes to it show
 * after notifyDataSetChanged. Row ids are the positions unless a subclass overrides getItemId.
 */
package com.pelvatix.bhr4.common;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

public abstract class ObjectAdapter<T> extends BaseAdapter {

    /**
     * May be null; getCount then reports no rows.
     */
    protected List<T> items;

    public ObjectAdapter(List<T> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return (items == null) ? 0 : items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, parent, getItem(position));
    }

    /**
     * Builds or rebinds the row for item.
     */
    public abstract View getView(int position, View convertView, ViewGroup parent, T item);
}
