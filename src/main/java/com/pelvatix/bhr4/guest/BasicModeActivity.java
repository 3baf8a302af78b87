/*
 * Hosts the basic guest network screens. It starts on the detail fragment and swaps in the edit
 * fragment when the detail screen asks to edit.
 */
package com.pelvatix.bhr4.guest;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.pelvatix.bhr4.Bhr4Contracts;
import com.pelvatix.bhr4.common.BaseActivity;

public class BasicModeActivity extends BaseActivity implements Bhr4Contracts.BasicModeEditListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This is skipped after recreation, because the fragment manager already restores the
		// fragment that was showing.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().replace(android.R.id.content,
					new BasicModeDetailFragment()).commit();
		}
	}

	@Override
	public void onEdit() {
		Bundle args = new Bundle();
		Fragment frag = new BasicModeEditFragment();
		frag.setArguments(args);
		// The back stack entry lets Back return to the detail fragment.
		getSupportFragmentManager().beginTransaction().replace(android.R.id.content, frag)
				.addToBackStack(frag.getClass().getSimpleName()).commit();
	}
}
