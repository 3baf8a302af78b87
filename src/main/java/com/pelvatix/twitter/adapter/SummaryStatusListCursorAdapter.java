/*
 * Shows a compact status list. It reuses the full adapter's binding and click handling but caps
 * the row count, swaps in a summary layout and never shows media images.
 */
package com.pelvatix.twitter.adapter;

import android.content.Context;

import com.pelvatix.oxygen.R;

public class SummaryStatusListCursorAdapter extends StatusListCursorAdapter {

	private int MAX_LIST_ITEM_COUNT;
	
    public SummaryStatusListCursorAdapter(Context context, int itemCount,
            final OnItemClickListener clickListener,
            final OnImageClickListener iClickListener, boolean enableUserImageClick, String eventId) {
	    super(context, clickListener, iClickListener, enableUserImageClick, eventId);
	    MAX_LIST_ITEM_COUNT = itemCount;
    }

	@Override
	public int getCount() {
		// Returns the smaller of the cursor's row count and the limit. For example, with a limit
		// of 3, a 10-row cursor gives 3 and a 2-row cursor gives 2.
		return super.getCount() < MAX_LIST_ITEM_COUNT ? super.getCount() : MAX_LIST_ITEM_COUNT;
	}
	
	@Override
	protected int getLayoutResourceId() {
		return R.layout.twitter_summary_status_listitem;
	}
	
	@Override
	protected boolean displayMedia() {
		return false;
	}
	
}
