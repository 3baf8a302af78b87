package com.pelvatix.bhr4.wifi;

import android.content.Intent;
import android.os.Bundle;

import com.pelvatix.bhr4.Bhr4Contracts;
import com.pelvatix.bhr4.common.BaseActivity;
import com.pelvatix.bhr4.guest.GuestMainActivity;

/**
 * Gateway settings: hosts WifiListFragment (gateway info and the home and guest Wi-Fi lists). A
 * home network row opens WifiDetailActivity from the fragment; a guest row comes back here through
 * onManageGuest and opens the guest Wi-Fi screen.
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
		startActivity(new Intent(this, GuestMainActivity.class));
	}
}
