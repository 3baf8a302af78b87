/*
 * Shows a five-page walkthrough in which each page is a CommonInfoFragment given a layout resource
 * chosen by its position. onClick reads the clicked view's string tag to move through the pages:
 * tags "wifi_info_1" to "wifi_info_4" smooth-scroll forward, and "wifi_info_5" closes the
 * activity. Every page shows the same title, taken from the intent's EXTRA_TITLE extra, which is
 * null when the launcher sends none.
 */
package com.pelvatix.bhr4.wifi;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.pelvatix.bhr4.R;
import com.pelvatix.bhr4.common.BaseActivity;
import com.pelvatix.bhr4.common.CommonInfoFragment;

public class WifiInfoActivity extends BaseActivity
{
    private ViewPager mPager;
    
    private static final int PAGE_VIEW_COUNT = 5;
    /**
     * This field is static, set in onCreate and read by getPageTitle, so every instance shares the
     * most recently received title.
     */
    private static String title;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.bhr4_info_activity);
        
        title = getIntent().getStringExtra(android.content.Intent.EXTRA_TITLE);
        
        mPager = (ViewPager)findViewById(R.id.viewpager);
        setupUI();
        
    }
    
    private void setupUI()
    {
        mPager.setAdapter(new WifiInfoAdapter(getSupportFragmentManager()));
    }

    public void onClick(View view)
    {
        // A null tag or an unknown tag matches none of the branches and leaves the pager where it
        // is.
        String actionType = (String)view.getTag();
        if("wifi_info_1".equals(actionType))
        {
            // Tag "wifi_info_N" moves to page index N. For example, "wifi_info_1" goes to index 1,
            // which shows bhr4_wifi_info_2, the page after the one with that tag.
            mPager.setCurrentItem(1, true);
        }
        else if("wifi_info_2".equals(actionType))
        {
            mPager.setCurrentItem(2, true);
        }
        else if("wifi_info_3".equals(actionType))
        {
            mPager.setCurrentItem(3, true);
        }
        else if("wifi_info_4".equals(actionType))
        {
            mPager.setCurrentItem(4, true);
        }
        else if("wifi_info_5".equals(actionType))
        {
            // The tag on the last layout ends the walkthrough rather than moving to another page.
            finish();
        }
    }
    
    public class WifiInfoAdapter extends FragmentStatePagerAdapter
    {
        public WifiInfoAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public int getItemPosition(Object object)
        {
            return POSITION_NONE;
        }

        @Override
        public int getCount()
        {
            return PAGE_VIEW_COUNT;
        }

        @Override
        public Fragment getItem(int position) 
        { 
            Fragment fragment = new CommonInfoFragment();
            Bundle args = new Bundle();
            // Position p gets layout bhr4_wifi_info_(p+1); getCount keeps p within 0 to 4, so one
            // branch always fills the bundle.
            if(position == 0)
                args.putInt("com.pelvatix.bhr4.extra.info.layout_id", R.layout.bhr4_wifi_info_1);
            else if(position == 1)
                args.putInt("com.pelvatix.bhr4.extra.info.layout_id", R.layout.bhr4_wifi_info_2);
            
            if(position == 2)
                args.putInt("com.pelvatix.bhr4.extra.info.layout_id", R.layout.bhr4_wifi_info_3);
            else if(position == 3)
                args.putInt("com.pelvatix.bhr4.extra.info.layout_id", R.layout.bhr4_wifi_info_4);
            else if(position == 4)
                args.putInt("com.pelvatix.bhr4.extra.info.layout_id", R.layout.bhr4_wifi_info_5);
            
            fragment.setArguments(args);
            return fragment;
        }
        
        @Override
        public CharSequence getPageTitle(int position)
        {
            // Every position returns the same title, including null when the intent had no
            // EXTRA_TITLE.
            return title;
        }
    }
}
