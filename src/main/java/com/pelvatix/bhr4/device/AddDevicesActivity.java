/*
 * Hosts the add-device flow in the fragholder container. AddDevicesFragment starts with the
 * launching intent's extras. Choosing WPS swaps in WpsPairingFragment under the back-stack tag
 * "wps", and a successful pairing swaps in AddDeviceFragment, carrying the MAC id, under
 * "add_device_tag".
 */
package com.pelvatix.bhr4.device;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.pelvatix.bhr4.Bhr4Contracts;
import com.pelvatix.bhr4.R;
import com.pelvatix.bhr4.common.BaseActivity;

public class AddDevicesActivity extends BaseActivity implements Bhr4Contracts.WpsSelectedListener{
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bhr4_add_device_layout);
        AddDevicesFragment dFrag = new AddDevicesFragment();
        dFrag.setArguments(getIntent().getExtras());
        // This first transaction is not added to the back stack, so popping returns to it and
        // never removes it.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragholder, dFrag).commit();
    }

    @Override
    public void onWpsSelected () {
        Fragment frag = new WpsPairingFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.fragholder, frag)
                .addToBackStack("wps")
                .commit();
    }

    @Override
    public void onWpsConnectionSuccess(String macId) {
        AddDeviceFragment addDeviceFragment = new AddDeviceFragment();
        Bundle bundle = new Bundle();
        // AddDeviceFragment reads this key in setupUI to build its device query.
        bundle.putString (AddDeviceFragment.EXTRA_MAC_ID, macId);
        addDeviceFragment.setArguments(bundle);
        getSupportFragmentManager().beginTransaction().replace(R.id.fragholder, addDeviceFragment)
                .addToBackStack("add_device_tag")
                .commit();

    }

    @Override
    public void onWpsCancel() {
        // Undoes only the most recent transaction, which is normally the WPS pairing screen.
        getSupportFragmentManager().popBackStack();
    }



}
