/*
 * Shows a two-page intro in a ViewPager: the first page is a layout-only info fragment, the second
 * a web fragment loading a bundled HTML asset. Views tagged bhr4_intro_1 and bhr4_intro_2 drive
 * it, the first moving to page two and the second closing the screen.
 */
package com.pelvatix.bhr4;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.pelvatix.bhr4.common.BaseActivity;
import com.pelvatix.bhr4.common.CommonInfoFragment;
import com.pelvatix.bhr4.common.WebInfoFragment;

public class Bhr4InfoActivity extends BaseActivity {
    /**
     * Static, so it is shared by every instance and holds whatever the latest onCreate read; it is
     * filled from the platform's Intent.EXTRA_TITLE key, not Bhr4Contracts.EXTRA_TITLE.
     */
    private static String title;
    private static final int PAGE_VIEW_COUNT = 2;
    private ViewPager mPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bhr4_info_activity);

        Intent intent = getIntent();
        title = intent.getStringExtra(Intent.EXTRA_TITLE);
        mPager = (ViewPager) findViewById(R.id.viewpager);
        setupUI();
    }

    private void setupUI() {
        mPager.setAdapter(new WifiInfoAdapter(getSupportFragmentManager()));
    }

    public void onClick(View v) {
        String actionType = (String) v.getTag();
        // Tags that are null or match neither string fall through and do nothing.
        if("bhr4_intro_1".equals(actionType)) {
            mPager.setCurrentItem(1, true);
        } else if("bhr4_intro_2".equals(actionType)) {
            finish();
        }

    }


    public class WifiInfoAdapter extends FragmentStatePagerAdapter {
        public WifiInfoAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            return PAGE_VIEW_COUNT;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment frag = null;

            final Bundle bundle = new Bundle();

            // Positions other than 0 and 1 would return null, but getCount keeps the pager to
            // those two.
            if (position == 0) {
                bundle.putInt(Bhr4Contracts.EXTRA_INFO_LAYOUT_ID, R.layout.bhr4_intro_1);
                frag = new CommonInfoFragment();
                frag.setArguments(bundle);
            } else if (position == 1) {
                bundle.putInt(Bhr4Contracts.EXTRA_INFO_LAYOUT_ID, R.layout.bhr4_intro_2);
                bundle.putString(Bhr4Contracts.EXTRA_INFO_LOAD_URL, "file:///android_asset/bhr4_feature_info.html");
                frag = new WebInfoFragment();
                frag.setArguments(bundle);
            }

            return frag;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Both pages report the same title.
            return title;
        }
    }

}
