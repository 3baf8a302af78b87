/*
 * Shows a task's progress in an activity. The title bar's indeterminate spinner runs from start to
 * finish. A text view, usually the list's empty view, shows loading, progress, error or result
 * text. The callbacks arrive through TaskStatusListener.
 */
package com.pelvatix.jibe;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.TextView;

/**
 * ProgressListener is a pretty simple implementation that can be added to a
 * ListActivity to show progress of a task through an indefinite indeterminate
 * view within an Activity. Both the activity's title bar progress indicator and
 * ListView's empty text are used to show progress.
 */
public class ProgressListener extends TaskStatusListener {

	private Activity activity;
	/**
	 * Looked up by android.R.id.empty in the first two constructors; it may be null, which the
	 * status callbacks tolerate.
	 */
	private TextView empty;

	public ProgressListener(Activity activity) {
		this.activity = activity;
		this.empty = (TextView) activity.findViewById(android.R.id.empty);
	}

	public ProgressListener(Activity activity, int progressDrawableId) {
		this.activity = activity;
		this.empty = (TextView) activity.findViewById(android.R.id.empty);
		Drawable spinner = activity.getResources().getDrawable(progressDrawableId);
		// Intrinsic bounds are used because a drawable loaded from resources has no bounds yet.
		if (empty != null)
			empty.setCompoundDrawablesWithIntrinsicBounds(spinner, null, null, null);
	}

	public ProgressListener(Activity activity, TextView empty) {
		this.activity = activity;
		this.empty = empty;
	}

	public ProgressListener(Activity activity, TextView empty, Drawable spinner) {
		this.activity = activity;
		this.empty = empty;
		// setCompoundDrawables uses the drawable's current bounds, so the caller must set them or
		// the spinner will not show.
		this.empty.setCompoundDrawables(spinner, null, null, null);
	}

	@Override
	public void onProgress(Bundle extras) {
		// Reads the progress-text extra; a missing key sets null text.
		String progress_text = extras.getString("com.pelvatix.jibe.EXTRA_PROGRESS_TEXT");
		if (empty != null)
			empty.setText(progress_text);
	}

	@Override
	public void onStarted(Bundle extras) {
		activity.setProgressBarIndeterminateVisibility(true);
		if (empty != null)
			empty.setText("Loading...");
	}

	@Override
	public void onError(Bundle extras, Exception ex) {
		if (empty != null)
			empty.setText(ex.getMessage());
	}

	@Override
	public void onSuccess(Bundle extras) {
		if (empty != null) {
			// Success clears the spinner drawable and leaves the empty-list message, which is
			// visible only when the list has no items.
			empty.setText("No items found.");
			empty.setCompoundDrawables(null, null, null, null);
		}
	}

	@Override
	public void onCanceled(Bundle extras) {
		if (empty != null) {
			empty.setText("Task canceled.");
			empty.setCompoundDrawables(null, null, null, null);
		}
	}

	@Override
	public void onFinished(Bundle extras) {
		// Only the title bar spinner is stopped here; the text is set by the success, cancel or
		// error callbacks.
		activity.setProgressBarIndeterminateVisibility(false);
	}

}
