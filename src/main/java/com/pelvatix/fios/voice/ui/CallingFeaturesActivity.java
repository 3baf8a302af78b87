/*
 * Shows a CallFeaturesFragment filling the activity's content area under the select-number title.
 */
package com.pelvatix.fios.voice.ui;

import android.os.Bundle;

import com.pelvatix.oxygen.R;
import com.pelvatix.thebe.activity.AppBaseActivity;

public class CallingFeaturesActivity extends AppBaseActivity {
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.title_select_number);
		getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new CallFeaturesFragment())
				.commit();
	}
}
