/*
 * Hosts a StatusComposeFragment in the twitter_content container and passes the launching intent's
 * extras on as its arguments, so reply and prefill settings reach the fragment.
 */
package com.pelvatix.twitter.ui;

import android.os.Bundle;

import com.pelvatix.oxygen.R;

public class StatusComposeActivity extends TwitterBaseActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			return;
		}
		StatusComposeFragment composeFragment = new StatusComposeFragment();
		if (getIntent() != null) {
			Bundle args = getIntent().getExtras();
			composeFragment.setArguments(args != null ? args : new Bundle());
		}
		getSupportFragmentManager().beginTransaction().replace(R.id.twitter_content, composeFragment).commit();
	}
}
