/*
 * Shows DeviceDetailFragment full-screen, passing the launching intent's extras on as its
 * arguments. Edit requests are logged and load DeviceEditFragment with the device id. Parental
 * control requests start ParentalControlActivity for a result with request code 1001.
 */
package com.pelvatix.bhr4.device;

import android.content.Intent;
import android.os.Bundle;

import com.pelvatix.bhr4.Bhr4Contracts;
import com.pelvatix.bhr4.Bhr4Metrics;
import com.pelvatix.bhr4.common.BaseActivity;

public class DeviceDetailActivity extends BaseActivity implements Bhr4Contracts.DeviceEditListener, Bhr4Contracts.ParentalClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DeviceDetailFragment dFrag = new DeviceDetailFragment();
        dFrag.setArguments(getIntent().getExtras());
        // android.R.id.content places the fragment in the activity's root content view, so no
        // layout is set.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, dFrag).commit();
        }

    }

    @Override
    public void onDeviceEdit(long deviceId)
    {
        Bhr4Metrics.trackEvent("Bhr4_DeviceDetail_Edit_Click");
        loadFragment(new DeviceEditFragment(), "com.pelvatix.bhr4.extra.device_id", deviceId);
    }

    @Override
    public void onParentalClick(long deviceId) {
        Intent parentalIntent = new Intent();
        parentalIntent.putExtra("com.pelvatix.bhr4.extra.device_id", deviceId);
        parentalIntent.setClass(this, ParentalControlActivity.class);
        startActivityForResult(parentalIntent, Bhr4Contracts.REQUEST_CODE_PARENTAL_CONTROL_SCREEN);
    }
}
