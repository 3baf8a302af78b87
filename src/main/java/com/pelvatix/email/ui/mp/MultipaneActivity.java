/*
 * Hosts a list fragment in frame_list and, when the inflated layout also has frame_detail, shows
 * detail fragments beside it; otherwise each selection starts the intent it comes with. The mode
 * is fixed once in onCreate. List fragments are placed through setListFragment and can ask
 * isDualPane which path a selection will take.
 */
package com.pelvatix.email.ui.mp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.view.MenuItem;
import com.pelvatix.oxygen.R;
import com.pelvatix.thebe.activity.AppBaseActivity;

/**
 * An activity showing a list pane and, when the layout has a detail pane,
 * the item details beside it.
 * <p>
 * This activity implements the
 * {@link MultipaneFragment.Callbacks} interface to listen for item selections.
 */
public class MultipaneActivity extends AppBaseActivity implements MultipaneFragment.Callbacks {

	/**
	 * Whether or not the activity is in two-pane mode, i.e. the layout
	 * contains a detail frame.
	 */
	private boolean mTwoPane;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mpactivity);

		// The presence of the detail frame in the inflated layout is the only signal for two-pane
		// mode; otherwise the flag stays false.
		if (findViewById(R.id.frame_detail) != null) {
			mTwoPane = true;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns false for every item, so no menu selection is consumed here.
		return false;
	}
	
	/**
	 * Callback method from {@link MultipaneFragment.Callbacks} indicating that
	 * an item was selected.
	 */
	@Override
	public void onItemSelected(Fragment detailsFrag, Intent i) {
		if (mTwoPane) {
			// Skips the transaction while finishing. commitAllowingStateLoss avoids an exception
			// after onSaveInstanceState, at the cost that this replacement may not survive a state
			// restore.
			if (!isFinishing()) {
				// In two-pane mode, show the detail view in this activity by
				// replacing the detail fragment using a
				// fragment transaction.
				
				getSupportFragmentManager().beginTransaction().replace(R.id.frame_detail, detailsFrag).commitAllowingStateLoss();
			}
		} else {
			// In single-pane mode detailsFrag is ignored and only the intent is used.
			startActivity(i);
		}
	}

	public void setListFragment(Fragment frag) {
        FragmentManager fm = getSupportFragmentManager();
        
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.frame_list, frag);
        // commit() throws IllegalStateException once state has been saved, so this must be called
        // before that point.
        ft.commit();
	}

	@Override
	public boolean isDualPane() {
		return mTwoPane;
	}
}
