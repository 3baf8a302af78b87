/*
 * Shows one request's details full-screen. If a pass is requested from that screen, the pass
 * editor replaces the details in the same content area.
 */
package com.pelvatix.bhr4.guest;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.pelvatix.bhr4.Bhr4Contracts;
import com.pelvatix.bhr4.common.BaseActivity;

/**
 * Activity for showing the details of a request.
 */
public class RequestDetailActivity extends BaseActivity implements Bhr4Contracts.PassCreateListener {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        RequestDetailFragment rFrag = new RequestDetailFragment();
        // The launching intent's extras, including the request id, become the fragment's
        // arguments.
        rFrag.setArguments(getIntent().getExtras());
        // On recreation the fragment manager restores the earlier fragment, so adding another
        // would create a duplicate. In that case the fragment built above goes unused.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, rFrag).commit();
        }
    }

    @Override
    public void onPassCreate(String name) {
        Bundle args = new Bundle();
        args.putString("com.pelvatix.bhr4.extra.pass_name", name);
        
        Fragment frag = new PassEditFragment();
        frag.setArguments(args);
        // This replaces the details rather than adding on top of them, and no back-stack entry is
        // recorded, so Back leaves the activity.
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, frag).commit();
    }
}
