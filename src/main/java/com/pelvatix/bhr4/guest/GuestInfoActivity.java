/*
 * Shows a static info screen by giving CommonInfoFragment, through its arguments, the Wi-Fi info
 * layout to display. Any view click routed to onClick closes the screen.
 */
package com.pelvatix.bhr4.guest;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.pelvatix.bhr4.R;
import com.pelvatix.bhr4.common.BaseActivity;
import com.pelvatix.bhr4.common.CommonInfoFragment;

public class GuestInfoActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Fragment frag = new CommonInfoFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("com.pelvatix.bhr4.extra.info.layout_id", R.layout.bhr4_wifi_info);
		frag.setArguments(bundle);
		getSupportFragmentManager().beginTransaction().replace(android.R.id.content, frag).commit();
	}

	/**
	 * Ignores which view was clicked; any call ends the activity.
	 */
	public void onClick(View view) {
		finish();
	}

}
