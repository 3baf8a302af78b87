/*
 * Pager page for an event whose type SecondScreenActivity has no screen for: a centred progress
 * spinner, shown until the event list moves on to a page it can display. It ignores the arguments
 * the pager adapter passes to every page.
 */
package com.pelvatix.secondscreen.ui;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.SherlockFragment;

public class LoadingFragment extends SherlockFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LinearLayout layout = new LinearLayout(getActivity());
		layout.setGravity(Gravity.CENTER);
		layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		ProgressBar progress = new ProgressBar(getActivity());
		progress.setIndeterminate(true);
		layout.addView(progress);
		return layout;
	}
}
