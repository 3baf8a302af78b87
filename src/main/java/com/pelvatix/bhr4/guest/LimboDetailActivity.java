/*
 * Fills the whole content view with a LimboDetailFragment, passing the launching intent's extras
 * as the fragment's arguments.
 */
package com.pelvatix.bhr4.guest;

import android.os.Bundle;

import com.pelvatix.bhr4.common.BaseActivity;

public class LimboDetailActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LimboDetailFragment rFrag = new LimboDetailFragment();
		rFrag.setArguments(getIntent().getExtras());
		getSupportFragmentManager().beginTransaction()
				.replace(android.R.id.content, rFrag).commit();
	}

}
