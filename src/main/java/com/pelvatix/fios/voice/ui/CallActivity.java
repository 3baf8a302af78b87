/*
 * Hosts a four-page swipeable pager of call lists, each page a CallFragment given a filter code in
 * its arguments. The adapter records each page's fragment in one of four activity fields so that
 * the page-change listener can tell a newly selected page to reload. On create, the activity
 * registers a listener for the call-sync task. Each resume requests a sync for the selected
 * number, and a flag tracks whether that request is still outstanding. Tapping a faded side label
 * of the title strip jumps to the named page, and the strip and swiping are hidden or shown
 * together.
 */
package com.pelvatix.fios.voice.ui;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerTitleStrip;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvatix.fios.voice.Constants;
import com.pelvatix.fios.voice.FDVService;
import com.pelvatix.jibe.TaskManager;
import com.pelvatix.jibe.TaskStatusListener;
import com.pelvatix.oxygen.R;
import com.pelvatix.thebe.activity.AppBaseActivity;

/**
 * Tabbed fragments for all, missed, incoming and outgoing calls.
 */
public class CallActivity extends AppBaseActivity {

    /**
     * Set true by startSync and cleared when the sync task reports success or error; a cancel
     * finishes the activity instead of clearing it.
     */
    private boolean mSyncInProgress = false;

    FDVViewPager mPager;

    FragmentStatePagerAdapter mAdapter;

    /**
     * getCount returns this, so it has to agree with the length of titles and with the four
     * position constants below.
     */
    private static int PAGE_VIEW_COUNT = 4;

    /**
     * Page positions, also used as indexes into titles; for example CALLS_INCOMING_LOC (2) pairs
     * with "INCOMING".
     */
    public static final int CALLS_ALL_LOC = 0;

    public static final int CALLS_MISSED_LOC = 1;

    public static final int CALLS_INCOMING_LOC = 2;

    public static final int CALLS_OUTGOING_LOC = 3;

    private static String[] titles = new String[]{"ALL", "MISSED", "INCOMING", "OUTGOING"};

    /**
     * Filter codes passed to each CallFragment under the "calls_filter" argument, one per page
     * position.
     */
    public static final String FDV_ALL_CALLS = "A";

    public static final String FDV_MISSED_CALLS = "M";

    public static final String FDV_INCOMING_CALLS = "I";

    public static final String FDV_OUTGOING_CALLS = "O";

    public static final String FDV_SENDTO_VM = "V";

    /**
     * Latest fragment for each page, written by the adapter's setLoadedFragment and read back
     * through getLoadedFragment.
     */
    private Fragment allFragment, incomingFragment, outgoingFragment, missedFragment;

    ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(final int position) {
			// Until the pager has built the selected page, the lookup yields null; the exception
			// that follows, like a failed cast, is printed and swallowed, so a page change never
			// propagates it.
			try {
	            CallFragment mFragment = (CallFragment) ((CallDataAdapter) mAdapter).getLoadedFragment(position);
	            mFragment.reloadTNs();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }
    };

    /**
     * Pager adapter supplying one call list fragment per filter.
     */
    public class CallDataAdapter extends FragmentStatePagerAdapter {

        public CallDataAdapter(final FragmentManager fm) {
            super(fm);
        }

        /**
         * Returning POSITION_NONE for every object makes notifyDataSetChanged discard and rebuild
         * all pages instead of keeping the existing fragments.
         */
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            return PAGE_VIEW_COUNT;
        }

        @Override
        public Fragment getItem(final int position) {
            return getCallFragment(position);
        }

        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {
            // The superclass either calls getItem for a new fragment or hands back one the
            // fragment manager restored, for example after rotation; recording the result here
            // keeps the activity's fields pointing at the live instance in both cases.
            final Fragment mFragment = (Fragment) super.instantiateItem(container, position);
            setLoadedFragment(position, mFragment);
            return mFragment;
        }

        /**
         * Returns the fragment last built or restored by the pager for this position. This is null until
         * the pager has created that page, and also for positions outside 0..3.
         */
        public Fragment getLoadedFragment(int position) {
            Fragment mFragment = null;
            switch (position) {
                case CALLS_ALL_LOC:
                    mFragment = allFragment;
                    break;
                case CALLS_MISSED_LOC:
                    mFragment = missedFragment;
                    break;
                case CALLS_INCOMING_LOC:
                    mFragment = incomingFragment;
                    break;
                case CALLS_OUTGOING_LOC:
                    mFragment = outgoingFragment;
                    break;
            }
            return mFragment;
        }

        /**
         * A position outside 0..3 still gets a CallFragment, but with no "calls_filter" argument.
         */
        private Fragment getCallFragment(final int position) {
            final CallFragment mFragment = new CallFragment();
            final Bundle args = new Bundle();
            switch (position) {
                case CALLS_ALL_LOC:
                    args.putString("calls_filter", FDV_ALL_CALLS);
                    break;
                case CALLS_MISSED_LOC:
                    args.putString("calls_filter", FDV_MISSED_CALLS);
                    break;
                case CALLS_INCOMING_LOC:
                    args.putString("calls_filter", FDV_INCOMING_CALLS);
                    break;
                case CALLS_OUTGOING_LOC:
                    args.putString("calls_filter", FDV_OUTGOING_CALLS);
                    break;
            }
            mFragment.setArguments(args);
            setLoadedFragment(position, mFragment);
            return mFragment;
        }

        /** Records the fragment in the field that getLoadedFragment reads for this position. */
        private void setLoadedFragment(final int position, final Fragment mFragment) {
            switch (position) {
                case CALLS_ALL_LOC:
                    allFragment = mFragment;
                    break;
                case CALLS_MISSED_LOC:
                    missedFragment = mFragment;
                    break;
                case CALLS_INCOMING_LOC:
                    incomingFragment = mFragment;
                    break;
                case CALLS_OUTGOING_LOC:
                    outgoingFragment = mFragment;
                    break;
            }
        }

        @Override
        public CharSequence getPageTitle(final int position) {
            // Position 2 gives "INCOMING"; any position outside 0..3 gives an empty title.
            return position == 0 ? titles[0] : position == 1 ? titles[1] : position == 2 ? titles[2]
                            : position == 3 ? titles[3] : "";
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fdv_calls_activity);
        mPager = (FDVViewPager) findViewById(R.id.viewpager);
        // Kept in mAdapter because the page-change listener casts that field back to
        // CallDataAdapter to find loaded fragments.
        mPager.setAdapter(mAdapter = new CallDataAdapter(getSupportFragmentManager()));
        mPager.setOnPageChangeListener(onPageChangeListener);
        setTitleStripStyle();
        // Registered once here and removed only in onDestroy, so sync status still updates the
        // flag while the activity is paused.
        TaskManager.registerListener(FDVService.TASK_SYNC_CALLS, syncStatus);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every return to the foreground, the first included, requests a fresh sync.
        startSync();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        TaskManager.unregisterListener(syncStatus);
    }

    protected void startSync() {
        // The selected telephone number travels to the sync task as the FDV_SELECTED_TN query
        // parameter of its URI.
        Uri syncTaskUri = FDVService.TASK_SYNC_CALLS.buildUpon()
                .appendQueryParameter("FDV_SELECTED_TN", Constants.selectedTN).build();
        TaskManager.requestTaskExecution(this, syncTaskUri);
        mSyncInProgress = true;
    }

    TaskStatusListener syncStatus = new TaskStatusListener() {
        @Override
        public void onSuccess(final Bundle taskData) {
            mSyncInProgress = false;
        }

        @Override
        public void onError(final Bundle taskData, final Exception e) {
            mSyncInProgress = false;
        }

        @Override
        public void onCanceled(final Bundle taskData) {
            finish();
        }
    };

    /**
     * True from a startSync call until the sync task reports success or error.
     */
    public boolean isSyncInProgress() {
        return mSyncInProgress;
    }

    private void setTitleStripStyle() {
        PagerTitleStrip pagerTitle = (PagerTitleStrip) findViewById(R.id.pagerTitle);
        // Children 0 and 2 of the strip are taken as its left and right labels; the middle,
        // current-page label keeps its full color.
        final TextView left_textView = (TextView) pagerTitle.getChildAt(0);
        final TextView right_textView = (TextView) pagerTitle.getChildAt(2);
        int defaultColor = left_textView.getTextColors().getDefaultColor();
        // Keeps the RGB of the default color and replaces its alpha with 0x66: an opaque
        // 0xFF202020 becomes 0x66202020, about 40% opacity.
        int transparentColor = (defaultColor & 0x00ffffff) | 0x66000000;
        left_textView.setTextColor(transparentColor);
        right_textView.setTextColor(transparentColor);
        left_textView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The side labels change as pages move, so the tapped label's current text is
                // matched back to a page.
                String mTitle = left_textView.getText().toString();
                setCurrentItemOnTapofLabel(mTitle);
            }
        });
        right_textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String mTitle = right_textView.getText().toString();
                setCurrentItemOnTapofLabel(mTitle);
            }
        });
    }

    private void setCurrentItemOnTapofLabel(String _title) {
        if (_title != null) {
            // Matching is case-insensitive against titles; text that matches none of them leaves
            // the pager where it is.
            if (_title.equalsIgnoreCase(titles[CALLS_ALL_LOC]))
                setCurrentItem(CALLS_ALL_LOC);
            else if (_title.equalsIgnoreCase(titles[CALLS_MISSED_LOC]))
                setCurrentItem(CALLS_MISSED_LOC);
            else if (_title.equalsIgnoreCase(titles[CALLS_INCOMING_LOC]))
                setCurrentItem(CALLS_INCOMING_LOC);
            else if (_title.equalsIgnoreCase(titles[CALLS_OUTGOING_LOC]))
                setCurrentItem(CALLS_OUTGOING_LOC);

        }
    }

    private void setCurrentItem(int position) {
        mPager.setCurrentItem(position);
    }

    public boolean isFragmentVisible(int fragId) {
        // Compares against the page positions, so callers pass one of the *_LOC constants.
        return mPager.getCurrentItem() == fragId ? true : false;
    }

    public void hidePagerTitle() {
        PagerTitleStrip pagerTitle = (PagerTitleStrip) findViewById(R.id.pagerTitle);
        // Hiding the strip also turns off swiping, so the page can't change while its label is
        // hidden; showPagerTitle restores both.
        pagerTitle.setVisibility(View.GONE);
        if (mPager != null)
            mPager.setPagingEnabled(false);
    }

    public void showPagerTitle() {
        PagerTitleStrip pagerTitle = (PagerTitleStrip) findViewById(R.id.pagerTitle);
        pagerTitle.setVisibility(View.VISIBLE);
        if (mPager != null)
            mPager.setPagingEnabled(true);
    }

}
