/*
 * Hosts WifiEditFragment in android.R.id.content, copying the wifi id extra from the launching
 * intent into the fragment's arguments, with 0 when the extra is absent.
 */
package com.pelvatix.bhr4.wifi;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.pelvatix.bhr4.common.BaseActivity;

public class WifiEditActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Fragment fragment = new WifiEditFragment();
		Bundle bundle = new Bundle();
		bundle.putLong("com.pelvatix.bhr4.extra.wifi_id",  
				getIntent().getLongExtra("com.pelvatix.bhr4.extra.wifi_id", 0));
		fragment.setArguments(bundle);
		
		getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
	}
}
