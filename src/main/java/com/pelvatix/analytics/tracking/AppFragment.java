package com.pelvatix.analytics.tracking;

import android.content.res.Resources;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.MenuItem;

/**
 * The base Fragment for the hosting App. This should be extended to track all
 * of the Fragment level analytics. You can override the onCreate or onResume
 * methods if you need to do any additional/custom setup.
 * 
 */
public class AppFragment extends SherlockFragment {

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The view event is recorded before super.onCreate, so a fragment is counted even if its
		// own setup later throws.
		EventTracker.logViewEvent(getClass().getName(), getClass().getName(), getClass().getName(), null);
		super.onCreate(savedInstanceState);
	}

	/*
	 * (non-Javadoc)
	 * @see com.actionbarsherlock.app.SherlockFragment#onOptionsItemSelected(com.actionbarsherlock.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// getResourceName throws if the item id has no matching resource, for example an id set in
		// code, so the numeric id is logged instead.
		String itemName;
		try {
			itemName = this.getResources().getResourceName(item.getItemId());
		} catch (Resources.NotFoundException e) {
			itemName = String.valueOf(item.getItemId());
		}
		EventTracker.logMenuEvent(getClass().getName(), getClass().getName(), itemName, null);
		return super.onOptionsItemSelected(item);
	}
	
	
	
}
