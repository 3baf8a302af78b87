/*
 * A trending list that shows at most a given number of rows, using the standard trending row
 * layout.
 */
package com.pelvatix.socialtv.adapter;

import android.content.Context;

import com.pelvatix.oxygen.R;

public class TrendingSummaryCursorAdapter extends TrendingListCursorAdapter {

	private int MAX_LIST_ITEM_COUNT;

	public TrendingSummaryCursorAdapter(Context context, int limit) {
		super(context);
		this.MAX_LIST_ITEM_COUNT = limit;
	}
	
	@Override
	public int getCount() {
		// Caps the count at the limit. For example, 12 rows with a limit of 5 report 5, while 3
		// rows report 3.
		return (super.getCount() < MAX_LIST_ITEM_COUNT) ? super.getCount() : MAX_LIST_ITEM_COUNT;
	}
	
	@Override
	protected int getLayoutResourceId() {
		return R.layout.socialtv_trending_listitem;
	}
}
