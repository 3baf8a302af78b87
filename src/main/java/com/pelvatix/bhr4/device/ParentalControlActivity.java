/*
 * Shows a ParentalFragment in the content area. Only the device_id extra is copied from the intent
 * into a fresh argument bundle, and a missing extra becomes 0.
 */
package com.pelvatix.bhr4.device;

import android.os.Bundle;

import com.pelvatix.bhr4.common.BaseActivity;

public class ParentalControlActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ParentalFragment frag = new ParentalFragment();

        long deviceId = getIntent().getLongExtra("com.pelvatix.bhr4.extra.device_id", 0);
        Bundle args = new Bundle();
        args.putLong("com.pelvatix.bhr4.extra.device_id", deviceId);
        frag.setArguments(args);

        getSupportFragmentManager()
                .beginTransaction()
                .replace(android.R.id.content, frag)
                .commit();
    }
}
