/*
 * Shows support groups as swipeable tabs, one SupportFragment per group, built from SupportGroup
 * rows stored locally. showSupportContent reads the stored groups ordered by orderIndex and either
 * builds the pager or shows the loading view. It runs again when SupportUnit succeeds, so new data
 * rebuilds the tabs. mUIRendered records that content has been shown once; after that, refreshes
 * and errors leave the tabs in place instead of switching to the loading or retry view. While the
 * unit runs, the refresh menu item turns into a spinner, and refreshStatus holds that state until
 * the menu exists.
 */
package com.pelvatix.support.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.pelvatix.activeandroid.query.Select;
import com.pelvatix.incubate.jibe.Tasker;
import com.pelvatix.jibe.TaskStatusListener;
import com.pelvatix.oxygen.R;
import com.pelvatix.support.jibe.SupportUnit;
import com.pelvatix.support.model.SupportResponse;
import com.pelvatix.support.search.ui.SuggestionActivity;
import com.pelvatix.thebe.activity.AppBaseActivity;
import com.pelvatix.unity.SlidingTabLayout;

import java.util.List;

public class SupportActivity extends AppBaseActivity {

	private ViewPager mvPager;
	private SlidingTabLayout mvSlidingTabLayout;
	private LinearLayout mvLoading, mvSupportView, mvErrorView;
	private Button mBtnRetry;
	/**
	 * Set once content has been shown; this class never clears it.
	 */
	private boolean mUIRendered = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.support_activity);		
		mvLoading = (LinearLayout) findViewById(R.id.support_loading_view);
		mvSupportView = (LinearLayout) findViewById(R.id.support_tab_view);
		mvErrorView = (LinearLayout) findViewById(R.id.view_retry);
		mBtnRetry = (Button) findViewById(R.id.retry);

		mBtnRetry.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Retry always forces a load.
				refresh(true);				
			}
		});
		mvPager = (ViewPager) findViewById(R.id.support_viewpager);
		mvSlidingTabLayout = (SlidingTabLayout) findViewById(R.id.support_sliding_tabs);
		mvSlidingTabLayout.setCustomTabView(com.pelvatix.sso.R.layout.tab_view, com.pelvatix.sso.R.id.tabtext);
	
		// Stored groups show at once, before the load below finishes.
		showSupportContent();

		// Load the support groups
		Tasker.registerListener(SupportUnit.class, supportTaskListener);
		// A normal load; the retry button and the refresh menu item use forceLoad instead.
		refresh(false);
	}

	private void showSupportContent() {
		// This method checks if data has been stored, if yes shows content 
		// or shows the loading view
		List<SupportResponse.SupportGroup> groups = new Select()
				.from(SupportResponse.SupportGroup.class)
				.orderBy("orderIndex asc")
				.execute();

		// An empty table leaves only the loading view visible.
		if (groups.size() > 0) {
			// We have data, show it!
			mvPager.setAdapter(new SupportGroupPagerAdapter(
					getSupportFragmentManager(), groups));
			mvSlidingTabLayout.setViewPager(mvPager);

			mvLoading.setVisibility(View.GONE);
			mvErrorView.setVisibility(View.GONE);
			mvSupportView.setVisibility(View.VISIBLE);

			// Go to the group deeplinked by URI.
			switchToUriDeepLinkGroup(groups);
			mUIRendered = true;
		} else {
			// Nothing to show, only progress
			mvLoading.setVisibility(View.VISIBLE);
			mvSupportView.setVisibility(View.GONE);
			mvErrorView.setVisibility(View.GONE);
		}
	}

	/**
	 * Selects the tab named by the "group" query parameter of the launching intent's data URI,
	 * ignoring case; for example, "?group=payments" selects a group named "Payments". Without a
	 * URI, a parameter or a match, the pager stays on its current page.
	 */
	private void switchToUriDeepLinkGroup(List<SupportResponse.SupportGroup> groups) {
		Intent intent = getIntent();
		Uri uri = null;
		if (intent != null)
			uri = intent.getData();

		if (uri != null) {
			String groupName = uri.getQueryParameter("group");
			if (groupName != null) {
				for (int i = 0; i < groups.size(); i++) {
					if (groups.get(i).name != null && groups.get(i).name.equalsIgnoreCase(groupName)) {
						if(mvPager.getAdapter() != null && i <= mvPager.getAdapter().getCount()) {
							mvPager.setCurrentItem(i);
							// The first matching group wins.
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * With bForce the unit is built with forceLoad; without it, the plain execute is used.
	 */
	private void refresh(boolean bForce) {
		if(bForce) {
			Tasker.build(this, SupportUnit.class).forceLoad().execute();
		} else {
			Tasker.execute(this, SupportUnit.class);
		}
		// Before any content is shown, a refresh swaps the retry view for the loading view. After
		// content is shown, only the menu spinner signals the load.
		if(!mUIRendered) {
			mvLoading.setVisibility(View.VISIBLE);
			mvSupportView.setVisibility(View.GONE);
			mvErrorView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onDestroy() {		
		Tasker.unregisterListener(supportTaskListener);		
		super.onDestroy();
	}
	
	protected TaskStatusListener supportTaskListener = new TaskStatusListener() {

		/**
		 * @see com.pelvatix.jibe.TaskStatusListener#onStarted(android.os.Bundle)
		 */
		@Override
		public void onStarted(Bundle data) {
			Log.d("Support", "Started task");
			setIsRefreshing(true);
		}

		/**
		 * @see com.pelvatix.jibe.TaskStatusListener#onFinished(android.os.Bundle)
		 */
		@Override
		public void onFinished(Bundle data) {
			Log.d("Support", "onFinish task");
			setIsRefreshing(false);
		}

		/**
		 * @see com.pelvatix.jibe.TaskStatusListener#onSuccess(android.os.Bundle)
		 */
		@Override
		public void onSuccess(Bundle data) {
			Log.d("Support", "onSuccess task");
			showSupportContent();
		}

		/**
		 * @see com.pelvatix.jibe.TaskStatusListener#onError(android.os.Bundle,
		 *      java.lang.Exception)
		 */
		@Override
		public void onError(Bundle data, Exception ex) {
			// The spinner stops. With no content yet the retry view replaces the loading view;
			// otherwise the existing tabs stay.
			setIsRefreshing(false);
			Log.d("Support", "Error task");
			if(!mUIRendered) {
				mvLoading.setVisibility(View.GONE);
				mvSupportView.setVisibility(View.GONE);
				mvErrorView.setVisibility(View.VISIBLE);
			}
		}
	};
	
	protected MenuItem refreshItem;
	protected boolean refreshStatus;
	/**
	 * refreshStatus remembers the state so onCreateOptionsMenu can apply it if the task started
	 * before the menu existed. Setting the spinner layout as the action view replaces the icon,
	 * and null restores it.
	 */
	private void setIsRefreshing(boolean refreshing) {
		refreshStatus = refreshing;

		if (refreshItem != null) {
			if (refreshing) {
				refreshItem
						.setActionView(R.layout.actionbar_indeterminate_progress);
			} else {
				refreshItem.setActionView(null);
			}
		}
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.support_menu, menu);
		inflater.inflate(R.menu.refresh_menu, menu);
		refreshItem = menu.findItem(R.id.menuRefresh);
		// Applies the state remembered while the menu item was still null.
		setIsRefreshing(refreshStatus);
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menuContactUs) {
			Intent i = new Intent(Intent.ACTION_VIEW,
					Uri.parse("app_internal://com.pelvatix.thebe/support_contact"));
			i.putExtra("not_root", false);
			startActivity(i);
		} else if (item.getItemId() == R.id.menuRefresh) {
			refresh(true);
		} else if(item.getItemId()==R.id.menu_support_search){
    	Intent supportSuggestIntent = new Intent(this, SuggestionActivity.class);
    	startActivity(supportSuggestIntent);
    }
		// Returns true for every item, including ones not matched above.
		return true;
	}

	/**
	 * Each page is a new SupportFragment given its group's name. Page titles, which the sliding
	 * tabs display, are the group names in list order.
	 */
	public class SupportGroupPagerAdapter extends FragmentStatePagerAdapter {

		private List<SupportResponse.SupportGroup> mGroups;

		public SupportGroupPagerAdapter(FragmentManager fm,
				List<SupportResponse.SupportGroup> groups) {
			super(fm);
			mGroups = groups;
		}

		@Override
		public int getCount() {
			return mGroups.size();
		}

		@Override
		public Fragment getItem(int position) {
			return new SupportFragment(mGroups.get(position).name);
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			return mGroups.get(position).name;
		}
	}
}
