/*
 * Shows a pass in a PassDetailFragment built from the intent extras. As the PassEditListener that
 * fragment calls, it swaps in a PassEditFragment for the same pass id through loadFragment.
 */
package com.pelvatix.bhr4.guest;

import android.os.Bundle;

import com.pelvatix.bhr4.Bhr4Contracts;
import com.pelvatix.bhr4.common.BaseActivity;

public class PassDetailActivity extends BaseActivity implements Bhr4Contracts.PassEditListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		PassDetailFragment pFrag = new PassDetailFragment();
		pFrag.setArguments(getIntent().getExtras());
		
		// Skipped on recreation, because the fragment manager then restores the fragment that is
		// already there.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().
				replace(android.R.id.content, pFrag).commit();
		}
	}

	@Override
	public void onPassEdit(long passId) {
		loadFragment(new PassEditFragment(), "com.pelvatix.bhr4.extra.pass_id", passId);
	}
}
