/*
 * Shows the expiring-points screen by setting its title and placing an ExpiringPointsFragment
 * directly into the content root, without a layout of its own.
 */
package com.pelvatix.rewards.ui;

import android.os.Bundle;

import com.pelvatix.oxygen.R;
import com.pelvatix.thebe.activity.AppBaseActivity;

public class ExpiringPointsActivity extends AppBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.myrewards_expiring_points_title);
		getSupportFragmentManager()
		.beginTransaction()
		.replace(android.R.id.content, new ExpiringPointsFragment())
		.commit(); 
	}
}
