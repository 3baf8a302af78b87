/*
 * Shows a DeviceTechFragment over the whole content area, passing the launching intent's extras
 * through unchanged as the fragment's arguments so the fragment can read the device id.
 */
package com.pelvatix.bhr4.device;

import android.os.Bundle;

import com.pelvatix.bhr4.common.BaseActivity;

public class DeviceTechDetailActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DeviceTechFragment dFrag = new DeviceTechFragment();
        dFrag.setArguments(getIntent().getExtras());

        getSupportFragmentManager()
                .beginTransaction()
                .replace(android.R.id.content, dFrag)
                .commit();
    }
}
