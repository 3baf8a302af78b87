/*
 * Shows VMSettingsFragment as the whole screen content, with a title asking the user to select a
 * number.
 */
package com.pelvatix.fios.voice.ui;

import android.os.Bundle;

import com.pelvatix.oxygen.R;
import com.pelvatix.thebe.activity.AppBaseActivity;

public class VoiceMailSettingsActivity extends AppBaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.title_select_number);
		// The fragment replaces android.R.id.content directly, so no layout file is set.
		getSupportFragmentManager().beginTransaction()
				.replace(android.R.id.content, new VMSettingsFragment())
				.commit();
	}
}
