package com.pelvatix.bhr4.guest;

import android.os.Bundle;

import com.pelvatix.bhr4.common.BaseActivity;

/**
 * Hosts BasicModeEditFragment, which edits the basic guest network (guest1) and finishes this
 * activity once the change is saved.
 */
public class BasicModeEditActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportFragmentManager().beginTransaction().replace(android.R.id.content,
				new BasicModeEditFragment()).commit();
	}
}
