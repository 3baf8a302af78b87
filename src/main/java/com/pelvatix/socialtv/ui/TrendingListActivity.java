/*
 * Hosts a TrendingListFragment as the whole content view and passes the launching intent's extras
 * on as the fragment's arguments.
 */
package com.pelvatix.socialtv.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.pelvatix.thebe.activity.AppBaseActivity;

public class TrendingListActivity extends AppBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fragment frag = new TrendingListFragment();
        Bundle arg = getIntent().getExtras();
        frag.setArguments(arg);
        getSupportFragmentManager().beginTransaction()
            .replace(android.R.id.content, frag).commit();
    }
}
