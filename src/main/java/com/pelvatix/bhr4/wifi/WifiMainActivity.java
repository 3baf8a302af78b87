package com.pelvatix.bhr4.wifi;

import android.os.Bundle;

import com.pelvatix.bhr4.Bhr4Contracts;
import com.pelvatix.bhr4.common.BaseActivity;
import com.pelvatix.bhr4.guest.GuestWifiFragment;

/**
 * Gateway settings: hosts WifiListFragment (gateway info and the home and guest Wi-Fi lists). A
 * home network row opens WifiDetailActivity from the fragment; a guest row comes back here through
 * onManageGuest and opens the guest Wi-Fi settings (GuestWifiFragment: guest Wi-Fi on or off,
 * basic or passes mode, and the way on to each mode's screens); Back returns to the list.
 */
public class WifiMainActivity extends BaseActivity implements Bhr4Contracts.ManageGuestListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportFragmentManager().beginTransaction().replace(android.R.id.content,
				new WifiListFragment()).commit();
	}

	@Override
	public void onManageGuest() {
		loadFragment(new GuestWifiFragment(), new Bundle(), true);
	}
}
