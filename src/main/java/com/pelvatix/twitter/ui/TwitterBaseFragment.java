/*
 * Copies the eventId argument into a field once the view exists, so getArguments() must be
 * non-null by then.
 */
package com.pelvatix.twitter.ui;

import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.app.SherlockFragment;

/**
 * Base fragment for twitter content that reads the event id from its
 * arguments.
 */
public class TwitterBaseFragment extends SherlockFragment {

	protected String eventId;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		eventId = getArguments().getString(
				"eventId");
	}
}
