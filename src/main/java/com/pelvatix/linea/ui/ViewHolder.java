/*
 * Cache for one row that looks up each child view by id once and keeps it for reuse. It also
 * carries a Bundle of per-row values. It lives in the row's tag, and getHolder attaches one when
 * the tag is empty. The typed getters all go through getView, which caches lookups and fails on
 * missing ids.
 */
package com.pelvatix.linea.ui;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

/**
 * The purpose of this object is to make storing of the View items more flexible and less static. All view objects
 * should be stored in a View.Tag and retrieved via {@link View#getTag()}
 */
public class ViewHolder {
	public View parent;
	/**
	 * Values for this row only; getters for keys that are missing return the Bundle defaults:
	 * null, 0, false, 0f or 0L.
	 */
	private Bundle args = new Bundle();
	
	/**
	 * Keyed by resource id; it holds only views that have been looked up already.
	 */
	private SparseArray<View> views = new SparseArray<View>();

	public ViewHolder(View parent) {
		super();
		this.parent = parent;
	}
	
	/**
	 * The typed getters cast the cached view, so an id whose view has another type throws
	 * ClassCastException.
	 */
	public TextView getTextView(int resourceId) {
		return (TextView) getView(resourceId);
	}

	public ImageView getImageView(int resourceId) {
		return (ImageView) getView(resourceId);
	}

	public Button getButton(int resourceId) {
		return (Button) getView(resourceId);
	}

	public CheckBox getCheckBox(int resourceId) {
		return (CheckBox) getView(resourceId);
	}

	public RadioButton getRadioButton(int resourceId) {
		return (RadioButton) getView(resourceId);
	}
	
	public Spinner getSpinner(int resourceId) {
		return (Spinner) getView(resourceId);
	}


	public View getView(int resourceId) {
		// The first call for an id searches the parent and caches the result; later calls skip
		// findViewById.
		View view = views.get(resourceId);
		if (view == null) {
			view = parent.findViewById(resourceId);
			if (view == null) {
				// A missing id fails here instead of returning null.
				throw new RuntimeException("No view was found for resource id " + resourceId);
			}
			views.put(resourceId, view);
		}
		return view;
	}
	
	public static ViewHolder getHolder(View view) {
		// Creates a holder only when the tag is empty; a tag holding some other object fails on
		// the cast below.
		if (view.getTag() == null) {
			view.setTag(new ViewHolder(view));
		}
		return (ViewHolder) view.getTag();
	}
	
	public String getString(String key) {
		return args.getString(key);
	}

	public void putString(String key, String value) {
		args.putString(key, value);
	}

	public int getInt(String key) {
		return args.getInt(key);
	}

	public void putInt(String key, int value) {
		args.putInt(key, value);
	}

	public boolean getBoolean(String key) {
		return args.getBoolean(key);
	}

	public void putBoolean(String key, Boolean value) {
		// The boxed value is unboxed here, so null throws NullPointerException.
		args.putBoolean(key, value);
	}

	public float getFloat(String key) {
		return args.getFloat(key);
	}

	public void putFloat(String key, float value) {
		args.putFloat(key, value);
	}

	public long getLong(String key) {
		return args.getLong(key);
	}

	public void putLong(String key, long value) {
		args.putLong(key, value);
	}

}
