/*
 * Main devices screen. A ViewPager with sliding tabs shows private and guest DeviceListFragments.
 * Selecting, editing, inspecting or pairing a device hides the pager and tabs and shows a fragment
 * in fragholder instead. isChildView and the static optionMode record which view is showing and
 * which menu is built, and switchToChildView and switchToParentView always change them together
 * with invalidateOptionsMenu. Home, back and WPS cancel return to the pager, while parental
 * controls open ParentalControlActivity with the device id.
 */
package com.pelvatix.bhr4.device;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import com.pelvatix.bhr4.Bhr4Contracts;
import com.pelvatix.bhr4.Bhr4Metrics;
import com.pelvatix.bhr4.R;
import com.pelvatix.bhr4.common.BaseActivity;
import com.pelvatix.unity.SlidingTabLayout;

public class DeviceActivity extends BaseActivity implements Bhr4Contracts.DeviceSelectedListener,
        Bhr4Contracts.WpsSelectedListener, Bhr4Contracts.DeviceEditListener, Bhr4Contracts.DeviceTechListener, Bhr4Contracts.ParentalClickListener {
    FragmentStatePagerAdapter mAdapter;
    private ViewPager mPager;
    private SlidingTabLayout mSlidingTabLayout;

    private static final int PAGE_VIEW_COUNT = 2;
    /**
     * Indexed by page position: 0 is the private list and 1 is the guest list.
     */
    private static String[] titles = {"MY NETWORK", "GUEST NETWORK"};

    private boolean isChildView = false;
    /**
     * -1 means no device has been selected yet, and menu_edit does nothing until onDeviceSelected
     * sets it.
     */
    private long selectedDeviceId = -1;

    public static final int MODE_PRIVATE = 1;
    public static final int MODE_GUEST = 2;
    private FrameLayout fragholder;

    public static final int DAYS_OF_THE_WEEK_MONDAY = 0;
    public static final int DAYS_OF_THE_WEEK_TUESDAY = 1;
    public static final int DAYS_OF_THE_WEEK_WEDNESDAY = 2;
    public static final int DAYS_OF_THE_WEEK_THURSDAY = 3;
    public static final int DAYS_OF_THE_WEEK_FRIDAY = 4;
    public static final int DAYS_OF_THE_WEEK_SATURDAY = 5;
    public static final int DAYS_OF_THE_WEEK_SUNDAY = 6;
    /**
     * Static, so it is shared by every DeviceActivity instance and is read by onCreateOptionsMenu
     * to pick the menu.
     */
    private static OPTION_MODE optionMode = OPTION_MODE.SHOW_LIST_MENU;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bhr4_device_activity);
        optionMode = OPTION_MODE.SHOW_LIST_MENU;
        mPager = (ViewPager)findViewById(R.id.viewpager);
        fragholder = (FrameLayout)findViewById(R.id.fragholder);
        // MyNetwork/GuestNetwork FragmentAdapter to scroll list.
        mAdapter = new DeviceAdapter(getSupportFragmentManager());
        mPager.setAdapter(mAdapter);
        // The listener's methods are all empty, so page changes trigger nothing here.
        mPager.setOnPageChangeListener(onPageChangeListener);

        mSlidingTabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
        mSlidingTabLayout.setDividerColors  (Color.parseColor("#666666"));
        mSlidingTabLayout.setCustomTabView(R.layout.tab_view, R.id.tabtext);
        // Give the SlidingTabLayout the ViewPager
        mSlidingTabLayout.setViewPager(mPager);

    }


    ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(int i, float v, int i1) {

        }

        @Override
        public void onPageSelected(int position) {
        }

        @Override
        public void onPageScrollStateChanged(int i) {

        }

    };

    @Override
    public void onDeviceSelected(long deviceId) {
        selectedDeviceId = deviceId;
        // Switches before loading so that the pager is hidden and the detail menu replaces the
        // list menu.
        switchToChildView(OPTION_MODE.SHOW_DETAIL_MENU);
        loadFragment(new DeviceDetailFragment(), "com.pelvatix.bhr4.extra.device_id", deviceId);
    }

    @Override
    public void onDeviceEdit(long deviceId) {
        // SHOW_NONE leaves only the menu items the superclass adds; selectedDeviceId is kept, so
        // it still refers to the device being edited.
        switchToChildView(OPTION_MODE.SHOW_NONE);
        loadFragment(new DeviceEditFragment(), "com.pelvatix.bhr4.extra.device_id", deviceId);
    }

    @Override
    public void onDeviceTech(long deviceId) {
        switchToChildView(OPTION_MODE.SHOW_NONE);
        loadFragment(new DeviceTechFragment(), "com.pelvatix.bhr4.extra.device_id", deviceId);
    }

    @Override
    public void onParentalClick(long deviceId) {
        Intent parentalIntent = new Intent();
        parentalIntent.putExtra("com.pelvatix.bhr4.extra.device_id", deviceId);
        parentalIntent.setClass(this, ParentalControlActivity.class);
        startActivity(parentalIntent);
    }


    private void switchToChildView(OPTION_MODE optionMode) {
        DeviceActivity.optionMode = optionMode;
        isChildView = true;
        // invalidateOptionsMenu makes onCreateOptionsMenu run again, and that reads optionMode, so
        // the mode must be set first.
        invalidateOptionsMenu();
        mPager.setVisibility(View.GONE);
        mSlidingTabLayout.setVisibility(View.GONE);
        fragholder.setVisibility(View.VISIBLE);
    }

    private void switchToParentView() {
        isChildView = false;
        optionMode = OPTION_MODE.SHOW_LIST_MENU;
        invalidateOptionsMenu();
        mPager.setVisibility(View.VISIBLE);
        // Because getItemPosition returns POSITION_NONE, this makes the pager drop and re-add its
        // pages when the lists come back.
        mAdapter.notifyDataSetChanged();
        mSlidingTabLayout.setVisibility(View.VISIBLE);
        fragholder.setVisibility(View.GONE);
    }

    @Override
    public void onWpsSelected () {
        switchToChildView(OPTION_MODE.SHOW_NONE);
        Fragment frag = new WpsPairingFragment();

        getSupportFragmentManager().beginTransaction().replace(R.id.fragholder, frag)
                .addToBackStack("wps")
                .commit();
    }

    @Override
    public void onWpsConnectionSuccess(String macId) {
        AddDeviceFragment addDeviceFragment = new AddDeviceFragment();
        Bundle bundle = new Bundle();
        bundle.putString (AddDeviceFragment.EXTRA_MAC_ID, macId);
        addDeviceFragment.setArguments(bundle);
        getSupportFragmentManager().beginTransaction().replace(R.id.fragholder, addDeviceFragment)
                .addToBackStack("add_device_tag")
                .commit();
    }

    @Override
    public void onWpsCancel() {
        // Only leaves the child view if one is showing; on the pager view a cancel changes
        // nothing.
        if(isChildView) {
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            switchToParentView();
        }
    }

    /**
     * Takes a View so that it can serve as a click handler; it logs the event before opening the
     * WPS info screen.
     */
    public void onWpsInfoClick (View view) {
        Bhr4Metrics.trackEvent("Bhr4_Devices_WPS_Info");
        startActivity (new Intent(this, WpsInfoActivity.class));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Only detail mode adds the bhr4_devicedetail items; list and none modes add nothing
        // beyond what the superclass adds.
        if(optionMode.equals(OPTION_MODE.SHOW_DETAIL_MENU)) {
            getMenuInflater().inflate(R.menu.bhr4_devicedetail, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        if (item.getItemId() == R.id.menu_add)
        {
            onWpsSelected();
        }
        else if (item.getItemId() == R.id.menu_edit)
        {
            // Ignored until a device has been selected, because onDeviceEdit needs a real id.
            if( selectedDeviceId != -1)
                onDeviceEdit(selectedDeviceId);
        }
        else if (item.getItemId() == android.R.id.home)
        {
            // Home first leaves a child view; only from the pager view does it close the activity.
            if(isChildView)
            {
                getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                switchToParentView();
            }
            else finish();
        }
        else
            handled = super.onOptionsItemSelected(item);
        return handled;
    }

    @Override
         public void onBackPressed() {
        // The superclass handles the back stack or finishing first, and then, if a child fragment
        // was showing, the pager view is restored.
        super.onBackPressed();
        if (isChildView) {
            switchToParentView();
        }
    }

    private enum OPTION_MODE {
        SHOW_LIST_MENU,
        SHOW_DETAIL_MENU,
        SHOW_NONE
    }

    public class DeviceAdapter extends FragmentStatePagerAdapter {
        private Fragment privateFragment;
        private Fragment guestFragment;

        public DeviceAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE tells the pager that every page has changed, so notifyDataSetChanged
            // re-adds both pages instead of keeping them.
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            return PAGE_VIEW_COUNT;
        }

        @Override
        public Fragment getItem(int i) {

            // Each call creates a new list fragment, as the state adapter expects. Positions other
            // than 0 and 1 return null, but getCount limits the pager to those two.
            Fragment fragment = null;

            if (i == 0) {
                privateFragment = new DeviceListFragment();
                Bundle args = new Bundle();
                // The mode argument tells DeviceListFragment which network's devices to list.
                args.putInt ("com.pelvatix.bhr4.extra.device_mode", MODE_PRIVATE);
                privateFragment.setArguments (args);

                fragment = privateFragment;
            } else if (i == 1) {

                guestFragment = new DeviceListFragment();
                Bundle args = new Bundle();
                args.putInt ("com.pelvatix.bhr4.extra.device_mode", MODE_GUEST);
                guestFragment.setArguments (args);

                fragment = guestFragment;
            }
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Positions outside 0 and 1 get an empty title.
            String title = "";

            if (position == 0) {
                title = titles[0];
            } else if (position == 1) {
                title = titles[1];
            }

            return title;
        }
    }
}
