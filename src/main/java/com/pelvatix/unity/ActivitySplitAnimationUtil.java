/*
 * Opens and closes an activity with a split animation: its content opens outwards from the
 * middle line and, on close, folds back into it before the activity finishes. The window's own
 * open and close transitions are turned off so that only this animation is seen.
 * prepareAnimation is called in onCreate before the content is added, animate after it, and
 * close in place of finish().
 */
package com.pelvatix.unity;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;

public class ActivitySplitAnimationUtil {

	/**
	 * Turns off the window's opening transition, which would otherwise run with the split.
	 */
	public static void prepareAnimation(Activity activity) {
		activity.overridePendingTransition(0, 0);
	}

	/**
	 * Opens the content from the middle line over duration ms.
	 */
	public static void animate(Activity activity, int duration) {
		View content = activity.findViewById(android.R.id.content);
		if (content != null) {
			Animation open = new ScaleAnimation(1f, 1f, 0f, 1f,
					Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			open.setDuration(duration);
			open.setInterpolator(new DecelerateInterpolator());
			content.startAnimation(open);
		}
	}

	/**
	 * Folds the content into the middle line over duration ms, then finishes the activity.
	 */
	public static void close(final Activity activity, int duration) {
		View content = activity.findViewById(android.R.id.content);
		if (content != null) {
			Animation fold = new ScaleAnimation(1f, 1f, 1f, 0f,
					Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			fold.setDuration(duration);
			fold.setInterpolator(new AccelerateInterpolator());
			fold.setFillAfter(true);
			content.startAnimation(fold);
		}
		// Finished by the clock rather than by the animation's end, which never comes for a
		// window that is not being drawn.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!activity.isFinishing()) {
					activity.finish();
					activity.overridePendingTransition(0, 0);
				}
			}
		}, duration);
	}
}
