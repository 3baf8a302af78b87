/*
 * Shows earned and redeemed points history as two pager tabs, with labels drawn by a sliding tab
 * strip bound to the pager. onCreate starts the AccountActivityUnit task through Tasker. When the
 * task succeeds, the listener takes both cached tab fragments from the adapter and calls bindData
 * on each so they redraw. onDestroy removes the listener that onCreate registered.
 */
package com.pelvatix.rewards.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.pelvatix.android.analytics.Track;
import com.pelvatix.incubate.jibe.Tasker;
import com.pelvatix.jibe.TaskStatusListener;
import com.pelvatix.oxygen.R;
import com.pelvatix.rewards.service.jibe.AccountActivityUnit;
import com.pelvatix.thebe.activity.AppBaseActivity;
import com.pelvatix.unity.SlidingTabLayout;

public class PointsHistoryActivity extends AppBaseActivity {
	/**
	 * Tab count. getItem and getPageTitle handle only positions 0 and 1, matching the two entries
	 * in titles.
	 */
	private static final int PAGE_VIEW_COUNT = 2;
	private ViewPager mPager;
	private SlidingTabLayout mSlidingTabLayout;
	FragmentStatePagerAdapter mAdapter;
	private static String[] titles = { "Earned", "Redeemed" }; 
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.points_history_title);
		setContentView(R.layout.myrewards_points_history);
		mPager = (ViewPager)findViewById(R.id.viewpager);
		mAdapter = new PointsHistoryDataAdapter(getSupportFragmentManager());
		mPager.setAdapter(mAdapter);
		mPager.setOnPageChangeListener(onPageChangeListener);
		mSlidingTabLayout = (SlidingTabLayout)findViewById(R.id.sliding_tabs);
		mSlidingTabLayout.setDividerColors(Color.parseColor("#666666"));
		mSlidingTabLayout.setCustomTabView(com.pelvatix.sso.R.layout.tab_view, com.pelvatix.sso.R.id.tabtext);
		mSlidingTabLayout.setViewPager(mPager);
		
		// Registering before execute means the listener is already in place when the task reports.
		Tasker.registerListener(AccountActivityUnit.class, taskListener);
		Tasker.execute(this, AccountActivityUnit.class);
	}

	@Override
	protected void onDestroy() {
		// Keeps later task results from calling into this destroyed activity and its fragments.
		Tasker.unregisterListener(taskListener);
		super.onDestroy();
	}

	public class PointsHistoryDataAdapter extends
			FragmentStatePagerAdapter {

		EarnedPointsFragment earnedPointsFragment;
		ClaimedPointsFragment claimedPointsFragment;

		public PointsHistoryDataAdapter(FragmentManager fm) {
			super(fm);
		}
		
		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE marks every page as stale, so a notifyDataSetChanged call destroys and
			// rebuilds both pages instead of keeping them.
			return POSITION_NONE;
		}

		@Override
		public int getCount() {
			return PAGE_VIEW_COUNT;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Keeps the cache pointed at the instances the pager shows, including restored ones.
			Object item = super.instantiateItem(container, position);
			if (position == 0) {
				earnedPointsFragment = (EarnedPointsFragment)item;
			} else if (position == 1) {
				claimedPointsFragment = (ClaimedPointsFragment)item;
			}
			return item;
		}

		@Override
		public Fragment getItem(int position) {
			// Caches one instance per tab so the success callback can reach the same fragments the
			// pager shows. After a state restore instantiateItem replaces them with the restored instances.
			MyRewardsBaseFragment fragment = null;
			if (position == 0) {
				if(earnedPointsFragment == null)
					earnedPointsFragment = new EarnedPointsFragment();

				fragment = earnedPointsFragment;
			} else if (position == 1) {
				if(claimedPointsFragment == null)
					claimedPointsFragment = new ClaimedPointsFragment();
				fragment = claimedPointsFragment;
			}

			return fragment;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Any position other than 0 or 1 gets an empty title.
			if (position == 0) {
				return PointsHistoryActivity.titles[0];
			} else if (position == 1) {
				return PointsHistoryActivity.titles[1];
			} else {
				return "";
			}
		}
	}
	
	TaskStatusListener taskListener = new TaskStatusListener() {
		@Override
		public void onSuccess(Bundle data) {
			// getItem returns the cached fragment for each tab and creates one only if none is
			// cached yet. The casts hold because getItem stores both tab classes as
			// MyRewardsBaseFragment.
			MyRewardsBaseFragment fragment = (MyRewardsBaseFragment)mAdapter.getItem(0);
			fragment.bindData();
			fragment = (MyRewardsBaseFragment)mAdapter.getItem(1);
			fragment.bindData();
		}

		@Override
		public void onError(Bundle data, Exception ex) {
			// Only logs the error; the tabs keep whatever they already show.
			Track.error("Error refreshing PointsHistoryActivity", ex);
		}
	};

    /**
     * Does nothing on any page event.
     */
    ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override public void onPageScrollStateChanged(int state) { }
        @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
        @Override public void onPageSelected(int position) { }
    };
}
