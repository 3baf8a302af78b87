/*
 * Shows Wi-Fi details either as a two-page tabbed pager, one WifiDetailFragment per radio
 * frequency, or as a single WifiDetailFragment for one frequency. The PAGER_MODE and
 * WIFI_FREQUENCY_MODE intent extras choose the layout and the starting frequency. Frequency value
 * 0 pairs with the "5.0 GHz" title and the second page, and value 1 pairs with "2.4 GHz" and the
 * first page. Fragments report an edit request through onWifiEdit, which opens WifiEditActivity
 * carrying the row id.
 */
package com.pelvatix.bhr4.wifi;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import com.pelvatix.bhr4.Bhr4Contracts;
import com.pelvatix.bhr4.R;
import com.pelvatix.bhr4.common.BaseActivity;
import com.pelvatix.unity.SlidingTabLayout;

public class WifiDetailActivity extends BaseActivity implements Bhr4Contracts.WifiEditListener {
	private ViewPager mPager;
	private SlidingTabLayout mSlidingTabLayout;
	private boolean pagerMode = false;
	public static final String PAGER_MODE = "com.pelvatix.bhr4.wifi.ui.PAGER_MODE";
	public static final String WIFI_FREQUENCY_MODE = "com.pelvatix.bhr4.wifi.WIFI_FREQUENCY_MODE";
	/**
	 * Holds the frequency read from the intent; setupUI treats any value other than 0 like 1, so
	 * it selects the first page.
	 */
	private int freqMode = 0;

	private static final int PAGE_VIEW_COUNT = 2;
	/**
	 * Index 0 goes with frequency value 1 and index 1 with frequency value 0, so titles are looked
	 * up crosswise to the frequency number.
	 */
	private static String[] titles = new String[] { "2.4 GHz", "5.0 GHz" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bhr4_wifi_detail_activity);
		mPager = (ViewPager) findViewById(R.id.viewpager);
		mSlidingTabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);

		// With no extras the activity opens in pager mode on frequency 1, which shows the "2.4
		// GHz" tab first.
		pagerMode = getIntent().getBooleanExtra(PAGER_MODE, true);
		freqMode = getIntent().getIntExtra(WIFI_FREQUENCY_MODE, 1);
		// In pager mode setupUI dereferences mPager and mSlidingTabLayout, so it has to run after
		// both views are looked up.
		setupUI();
	}

	private void setupUI() {
		if (pagerMode) {
			mPager.setAdapter(new WifiDetailsAdapter(getSupportFragmentManager()));
			// frequency mode 0 lives on the second page
			if (freqMode == 0)
				mPager.setCurrentItem(1);
			else
				mPager.setCurrentItem(0);

			mSlidingTabLayout.setDividerColors(Color.parseColor("#666666"));
			mSlidingTabLayout
					.setCustomTabView(R.layout.tab_view, R.id.tabtext);
			// Assign the ViewPager to the SlidingTabLayout.
			mSlidingTabLayout.setViewPager(mPager);
		} else {
			// In single mode the title and the fragment argument follow the same crossed mapping
			// as the pager: 0 gives "5.0 GHz", and anything else gives "2.4 GHz" with argument 1.
			WifiDetailFragment fragment = new WifiDetailFragment();
			Bundle args = new Bundle();
			int freqMode = getIntent().getIntExtra(WIFI_FREQUENCY_MODE, 1);
			if (freqMode == 0) {
				setTitle(titles[1]);
				args.putInt("com.pelvatix.bhr4.extra.wifi_frequency", 0);
			} else {
				setTitle(titles[0]);
				args.putInt("com.pelvatix.bhr4.extra.wifi_frequency", 1);
			}
			loadFragment(fragment, args, false);
		}
	}

	/**
	 * Supplies two pages: position 0 gets frequency argument 1 (2.4 GHz), and position 1 gets
	 * frequency argument 0 (5.0 GHz).
	 */
	public class WifiDetailsAdapter extends FragmentStatePagerAdapter {

		public WifiDetailsAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes ViewPager treat every existing page as stale whenever the
			// adapter is notified, so it rebuilds the pages instead of reusing them.
			return POSITION_NONE;
		}

		@Override
		public int getCount() {
			return PAGE_VIEW_COUNT;
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment = new WifiDetailFragment();
			Bundle args = new Bundle();
			if (position == 0)
				args.putInt("com.pelvatix.bhr4.extra.wifi_frequency", 1);
			else if (position == 1)
				args.putInt("com.pelvatix.bhr4.extra.wifi_frequency", 0);
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			if (position == 0) {
				return titles[0];
			} else if (position == 1) {
				return titles[1];
			}
			// getCount restricts positions to 0 and 1, so this empty title is only a fallback.
			return "";
		}
	}

	@Override
	public void onWifiEdit(long id) {
		Intent intent = new Intent(this, WifiEditActivity.class);
		// The id goes in under the same extra key that WifiEditActivity reads back when it builds
		// its fragment.
		intent.putExtra("com.pelvatix.bhr4.extra.wifi_id", id);
		startActivity(intent);
	}
}
