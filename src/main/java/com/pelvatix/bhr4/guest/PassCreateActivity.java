/*
 * Hosts a PassEditFragment over the whole content area, giving it the launching intent's extras as
 * arguments; without a pass id extra the fragment creates a new pass.
 */
package com.pelvatix.bhr4.guest;

import android.os.Bundle;

import com.pelvatix.bhr4.common.BaseActivity;

public class PassCreateActivity extends BaseActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		PassEditFragment pFrag = new PassEditFragment();
		pFrag.setArguments(getIntent().getExtras());
		
		getSupportFragmentManager().beginTransaction().
		replace(android.R.id.content, pFrag).commit();
	}

}
