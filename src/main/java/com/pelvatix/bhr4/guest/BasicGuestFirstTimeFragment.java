/*
 * Reuses the basic guest edit screen for first-time setup, showing the first-time text before the
 * inherited setup wires the Done and info buttons.
 */
package com.pelvatix.bhr4.guest;

import android.view.View;

import com.pelvatix.bhr4.R;

public class BasicGuestFirstTimeFragment extends BasicModeEditFragment {
	@Override
	protected void setupUI() {
		holder.getView(R.id.first_time_text).setVisibility(View.VISIBLE);
		super.setupUI();
	}
	@Override
	protected String getTitle() {
		return getString(R.string.title_bhr4_wifi_guest_network);
	}

}
