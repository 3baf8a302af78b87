/*
 * Shows guest passes and guest requests as two swipeable pages, with a sliding tab strip bound to
 * the pager. The list fragments in those pages report the user's choices back through the three
 * listener interfaces. Each callback starts a separate creation or detail activity and passes the
 * chosen name or id as an intent extra.
 */
package com.pelvatix.bhr4.guest;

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

/**
 * Activity showing guest passes and requests in tabs.
 */
public class PassesModeActivity extends BaseActivity
        implements
            Bhr4Contracts.PassCreateListener,
            Bhr4Contracts.RequestSelectedListener,
            Bhr4Contracts.LimboDeviceSelectedListener {
    /**
     * Must stay in step with getItem and getPageTitle, which only tell positions 0 and 1 apart.
     */
    private final static int PAGE_VIEW_COUNT = 2;
    private ViewPager mPager;
    
    /**
     * The pager adapter for this activity, built once per onCreate. A state pager adapter may
     * destroy off-screen page fragments and restore them later from their saved state.
     */
    FragmentStatePagerAdapter mAdapter;
    
    /**
     * Indexed by page position: 0 is the passes page and 1 is the requests page.
     */
    private static String[] titles = {"Passes", "Requests"};
    
    private SlidingTabLayout mSlidingTabLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.bhr4_fragment_pass_manage);
        mPager = (ViewPager) findViewById(R.id.viewpager);
        // The support fragment manager owns the page fragments, so they are managed together with
        // this activity's other fragments.
        mAdapter = new GuestPassesPageAdapter(getSupportFragmentManager());
        mPager.setAdapter(mAdapter);
        
        //Setup Tabs
        mSlidingTabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
        mSlidingTabLayout.setDividerColors(Color.parseColor("#666666"));
        mSlidingTabLayout.setCustomTabView(R.layout.tab_view, R.id.tabtext);
        // Bound last, after the tab view and divider colour are configured and the pager already
        // has its adapter.
        mSlidingTabLayout.setViewPager(mPager);
    }

    @Override
    public void onPassCreate(String name) {
        // The pass name uses the same extra key that RequestDetailActivity uses when it hands a
        // name to PassEditFragment.
        Intent pIntent = new Intent(this, PassCreateActivity.class).putExtra("com.pelvatix.bhr4.extra.pass_name", name);
        startActivity(pIntent);
    }

    @Override
    public void onLimboSelected(long deviceId) {
        Intent pIntent = new Intent(this, LimboDetailActivity.class);
        // Stored as a long, which matches the Long tag that RequestListFragment sets on its device
        // rows.
        pIntent.putExtra("com.pelvatix.bhr4.extra.device_id", deviceId);
        startActivity(pIntent);
    }

    @Override
    public void onRequestSelected(long requestId) {
        Intent pIntent = new Intent(this, RequestDetailActivity.class);
        // RequestDetailFragment reads this key with getLong to build its query, because
        // RequestDetailActivity forwards its intent extras as the fragment's arguments.
        pIntent.putExtra("com.pelvatix.bhr4.extra.request_id", requestId);
        startActivity(pIntent);
    }

    private class GuestPassesPageAdapter extends FragmentStatePagerAdapter {
        private GuestPassesPageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Position 0 gives the pass list, and any other position gives the request list. A new
            // fragment is created on each call.
            return position == 0 ? new PassListFragment() : new RequestListFragment();
        }

        @Override
        public int getCount() {
            return PAGE_VIEW_COUNT;
        }
        
        @Override
        public CharSequence getPageTitle(int position) {
            // Positions outside 0 and 1 return an empty title instead of indexing past the array.
            if (position == 0)
                return titles[0];
            else if (position == 1)
                return titles[1];
            else
                return "";
        }

    }
}
