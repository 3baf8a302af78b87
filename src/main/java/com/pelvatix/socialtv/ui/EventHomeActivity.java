/*
 * Shows an EventListFragment as the whole content view and passes the launching intent's extras to
 * it as the fragment's arguments.
 */
package com.pelvatix.socialtv.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.pelvatix.thebe.activity.AppBaseActivity;

public class EventHomeActivity extends AppBaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Fragment frag = new EventListFragment();

		Bundle arg = getIntent().getExtras();
		frag.setArguments(arg);

		getSupportFragmentManager().beginTransaction().replace(android.R.id.content, frag).commit();

	}

}
