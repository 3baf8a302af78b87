/*
 * Vertical layout that turns every adapter row into a child view at once, without recycling.
 * setAdapter and every data change only clear the children and request a layout. The next
 * onMeasure then rebuilds them through ensureChildren as header, rows and footer, with optional
 * dividers between them. The empty view is never added as a child; only its visibility is
 * switched.
 */
package com.pelvatix.unity;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

public class Repeater extends LinearLayout{

	private View empty, footer, header;
	private ListAdapter adapter;
	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			removeAllViews();
			requestLayout();
		}
	};
	/**
	 * 0 means no dividers; any other value is a layout resource inflated fresh for each divider.
	 */
	private int dividerResourceId = 0;
	private LayoutInflater inflater;
	public Repeater(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(LinearLayout.VERTICAL);
		inflater = LayoutInflater.from(context);
	}
	
	/**
	 * Every data change clears the children so the next measure rebuilds them. The single observer
	 * is removed from the previous adapter before it is registered on the new one.
	 */
	public Repeater setAdapter(ListAdapter adapter){
		if (this.adapter != null) this.adapter.unregisterDataSetObserver(observer);
		this.adapter = adapter;
		removeAllViews();
		requestLayout();
		adapter.registerDataSetObserver(observer);
		return this;
	}
	
	public Repeater setDividerResource(int resId){
		this.dividerResourceId = resId;
		return this;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		ensureChildren();
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	protected void ensureChildren() {
		// Any existing child means the list is already built, so header or footer changes show
		// only after the next data change.
		if (getChildCount() > 0) return;
		if (adapter != null && adapter.getCount() != 0){
			if (empty != null) empty.setVisibility(View.GONE);
			if (header != null){
				addView(header);
				if (dividerResourceId != 0) addView(inflater.inflate(dividerResourceId, null));
			}
			for (int i = 0;i<adapter.getCount();i++){
				// No convertView is passed, so each row is a new view from the adapter.
				addView(adapter.getView(i, null, this));
				// With 3 rows plus a header and a footer, the order is header, divider, row0,
				// divider, row1, divider, row2, divider, footer.
				if (dividerResourceId != 0 && i<adapter.getCount()-1) addView(inflater.inflate(dividerResourceId, null));
			}
			if (footer != null){
				if (dividerResourceId != 0) addView(inflater.inflate(dividerResourceId, null));
				addView(footer);
			}
		} else {
			// With no rows, the header and footer are not added either.
			if (empty != null) empty.setVisibility(View.VISIBLE);
		}
	}

	public Repeater setEmptyView(View empty){
		this.empty = empty;
		return this;
	}
	
	public Repeater setHeaderView(View header){
		this.header = header;
		return this;
	}
	
	public Repeater setFooterView(View footer){
		this.footer = footer;
		return this;
	}
}
