/*
 * A trending adapter that uses the tile row layout and shows at most a given number of items.
 */
package com.pelvatix.socialtv.adapter;

import android.content.Context;

import com.pelvatix.oxygen.R;

public class TrendingTileCursorAdapter extends TrendingListCursorAdapter {
	
	private int MAX_LIST_ITEM_COUNT;

	public TrendingTileCursorAdapter(Context context,int itemCount) {
		super(context);
		MAX_LIST_ITEM_COUNT = itemCount;
	}
	
	@Override
	public int getCount() {
		// Reports the smaller of the cursor's row count and itemCount, so rows past the limit are
		// never requested.
		return (super.getCount() < MAX_LIST_ITEM_COUNT) ? super.getCount() : MAX_LIST_ITEM_COUNT;
	}
	
	@Override
	protected int getLayoutResourceId() {
		return R.layout.socialtv_trending_tile_listitem;
	}

}
