/*
 * Entry screen for guest Wi-Fi. It shows first-time setup when the basic guest network lacks a
 * name or password, and the basic detail fragment otherwise. Edit requests from the detail screen
 * open a separate edit activity.
 */
package com.pelvatix.bhr4.guest;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.pelvatix.bhr4.Bhr4Contracts;
import com.pelvatix.bhr4.common.BaseActivity;
import com.pelvatix.bhr4.models.Wifi;

public class GuestMainActivity extends BaseActivity implements Bhr4Contracts.BasicModeEditListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!hasGuestNetwork()) {
			showFirstTimeGuestSetup();
		} else {
			getSupportFragmentManager().beginTransaction().replace(android.R.id.content,
					new BasicModeDetailFragment()).commit();
		}
	}

	private void showFirstTimeGuestSetup() {
		getSupportFragmentManager().beginTransaction().replace(android.R.id.content,
				new BasicGuestFirstTimeFragment()).commit();
	}

	private boolean hasGuestNetwork() {
		Wifi guestBasicWifi = Wifi.getBasicGuestWifi();
		// Both fields must be non-empty. TextUtils.isEmpty counts null as empty, so a row with a
		// name but no password still goes to setup.
		return !TextUtils.isEmpty(guestBasicWifi.getPassword())
				&& !TextUtils.isEmpty(guestBasicWifi.ssid);
	}

	@Override
	public void onEdit() {
		startActivity(new Intent(this, BasicModeEditActivity.class));
	}
}
