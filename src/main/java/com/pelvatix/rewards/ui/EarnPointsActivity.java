/*
 * Shows two tabbed pages of ways to earn points, each an EarnPointsFragment2 of a different type,
 * in a ViewPager linked to a SlidingTabLayout. onCreate sets up the pager and tabs, logs a
 * page-view event, then starts CampaignsUnit and AccountActivityUnit through Tasker. The adapter
 * builds each page's fragment once and keeps it in a field, and tab titles come from the static
 * titles array.
 */
package com.pelvatix.rewards.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import com.pelvatix.incubate.jibe.Tasker;
import com.pelvatix.oxygen.R;
import com.pelvatix.rewards.RewardsMetrics;
import com.pelvatix.rewards.service.jibe.AccountActivityUnit;
import com.pelvatix.rewards.service.jibe.CampaignsUnit;
import com.pelvatix.thebe.activity.AppBaseActivity;
import com.pelvatix.unity.SlidingTabLayout;

public class EarnPointsActivity extends AppBaseActivity{
	
	/**
	 * Must match the positions handled by getItem and getPageTitle, which are 0 and 1; any other
	 * position gets a null fragment and an empty title.
	 */
	private static final int PAGE_VIEW_COUNT = 2;
	/**
	 * Index 0 labels the earn-now tab and index 1 the other-ways tab, in the same order getItem
	 * builds the fragments.
	 */
	private static String titles[] = {"EARN POINTS", "OTHER WAYS"};
	private ViewPager mPager;
	private SlidingTabLayout mSlidingTabLayout;
	FragmentStatePagerAdapter mAdapter;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setTitle(R.string.earn_points_title);
		setContentView(R.layout.myrewards_earn_points);
		
		mPager = (ViewPager) findViewById(R.id.viewpager);
        mAdapter = new EarnPointsDataAdapter(getSupportFragmentManager());
        mPager.setAdapter(mAdapter);
        mPager.setOnPageChangeListener(onPageChangeListener);

        // Set up the Sliding Tab layout and pass in the ViewPager
        mSlidingTabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);

        mSlidingTabLayout.setDividerColors(Color.parseColor("#666666"));
        mSlidingTabLayout.setCustomTabView(com.pelvatix.sso.R.layout.tab_view, com.pelvatix.sso.R.id.tabtext);
        mSlidingTabLayout.setViewPager(mPager);
        
        RewardsMetrics.trackEvent("SocialRewards_EarnPoints_page");
        
        // Both units are started on every call to onCreate, including when the activity is
        // recreated.
        Tasker.execute(EarnPointsActivity.this, CampaignsUnit.class);
        Tasker.execute(EarnPointsActivity.this, AccountActivityUnit.class);
        
	}
	
	ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {


		@Override
		public void onPageSelected(int position) {

		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {

		}

		@Override
		public void onPageScrollStateChanged(int state) {

		}
	};
	
	/**
	 * Adapter for Fragment
	 *
	 */
	public class EarnPointsDataAdapter extends FragmentStatePagerAdapter {
        private Fragment earnPointsFragment;
        private Fragment otherEarnPointsFragment;

		public EarnPointsDataAdapter(FragmentManager fm) {
			super(fm);
		}
		
		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the pager treat every page as gone on notifyDataSetChanged, so
			// it rebuilds all pages instead of keeping the current ones.
			return POSITION_NONE;
		}

		@Override
		public int getCount() {
			return PAGE_VIEW_COUNT;
		}

		@Override
		public Fragment getItem(int position) {
			// Example: the first call with position 1 builds an EarnPointsFragment2 of type
			// TYPE_EARN_OTHER and stores it; later calls with 1 return that same instance.
			Fragment fragment = null;
			if (position == 0) {
			    if(earnPointsFragment == null){
	                earnPointsFragment = new EarnPointsFragment2(EarnPointsFragment2.TYPE_EARN_NOW);
			    }
                fragment = earnPointsFragment;
            }else if (position == 1) {
			    if(otherEarnPointsFragment == null){
			        otherEarnPointsFragment = new EarnPointsFragment2(EarnPointsFragment2.TYPE_EARN_OTHER);
			    }
			    
			    fragment = otherEarnPointsFragment;
			}
			
			return fragment;
		}
		
		@Override
	    public CharSequence getPageTitle(int position) {
	        if (position == 0) {
	            return titles[0];
	        } else if (position == 1) {
	            return titles[1];
	        }
	        return "";
	    }

	}
}
