/*
 * Shows an info screen by putting a CommonInfoFragment in the activity, passing it the WPS info
 * layout id as an argument; a click handler closes the activity.
 */
package com.pelvatix.bhr4.device;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.pelvatix.bhr4.R;
import com.pelvatix.bhr4.common.BaseActivity;
import com.pelvatix.bhr4.common.CommonInfoFragment;

public class WpsInfoActivity extends BaseActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Fragment frag = new CommonInfoFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("com.pelvatix.bhr4.extra.info.layout_id", R.layout.bhr4_wps_info);
        frag.setArguments(bundle);

        // Replacing android.R.id.content puts the fragment in the activity's root view, so the
        // activity inflates no layout of its own.
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, frag).commit();
    }

    // closes the info screen
    public void onClick(View view) {
        finish();
    }
}
