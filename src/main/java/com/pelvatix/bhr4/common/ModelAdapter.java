/*
 * ObjectAdapter for ORM models: a row's id is its model's id, so click listeners receive the
 * stored row id (AdapterView.INVALID_ROW_ID for a model that has none).
 */
package com.pelvatix.bhr4.common;

import android.widget.AdapterView;

import com.pelvatix.activeandroid.Model;

import java.util.List;

public abstract class ModelAdapter<T extends Model> extends ObjectAdapter<T> {

    public ModelAdapter(List<T> items) {
        super(items);
    }

    @Override
    public long getItemId(int position) {
        final Long id = getItem(position).getId();
        return (id == null) ? AdapterView.INVALID_ROW_ID : id;
    }
}
