/*
 * Hosts the home Wi-Fi details (WifiDetailFragment) over the whole content area; reached from the
 * dashboard's Wi-Fi tile through the "wifi" link. The back and home buttons close it.
 */
package com.pelvatix.fios.wifi;

import android.os.Bundle;

import com.pelvatix.thebe.activity.AppBaseActivity;

public class WifiActivity extends AppBaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.replace(android.R.id.content, new WifiDetailFragment())
					.commit();
		}
	}
}
