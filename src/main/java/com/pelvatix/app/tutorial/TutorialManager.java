/*
 * Shows a full-window tutorial overlay at most once per TUTORIAL_DISPLAY_INTERVAL for each
 * tutorial id, keeping the last display time in the default SharedPreferences under that id.
 * displayTutorial waits for the next global layout of the decor view, then checks the stored time.
 * When a display is due, it inflates the layout named tutorialId + "_layout", adds it to the decor
 * and records the time. The overlay fades in below the action bar and status bar, and a tap fades
 * it out and removes it.
 */
package com.pelvatix.app.tutorial;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * 
 * Tutorial visibility helper class
 * 
 */
public class TutorialManager {

	/**
	 * Cached for the whole process after the first computed value; it stays 0, and is recomputed,
	 * only when the measured height plus top is 0.
	 */
	private static int displayOffset = 0;

	public static void displayTutorial(final Activity activity,
			final String tutorialId) {

		final ViewGroup decor = (ViewGroup) activity.getWindow()
				.getDecorView();
		// Waiting for layout lets the action bar and visible frame report real sizes in
		// loadTutorialLayout.
		decor.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {

						if (displayRequired(activity, tutorialId)) {
							loadTutorialLayout(activity, tutorialId);
							storeLastRunTime(activity, tutorialId);
						}

						// The listener is removed after its first call so the check runs only once
						// per displayTutorial call. The older removal method is used below Jelly
						// Bean, where removeOnGlobalLayoutListener is not available.
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
							decor.getViewTreeObserver()
									.removeGlobalOnLayoutListener(this);
						else
							decor.getViewTreeObserver()
									.removeOnGlobalLayoutListener(this);
					}
				});
	}

	/*
	 * Check if tutorial display is required based on stored value.
	 */
	private static boolean displayRequired(Context context, String tutorialId) {

		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		// An id with no stored time reads as 0, so a tutorial shows the first time. If it was last
		// shown 23 hours ago, 82,800,000 ms is not greater than 86,400,000 ms, so it is skipped.
		long lastRunTime = preferences.getLong(tutorialId, 0);
		return ((System.currentTimeMillis() - lastRunTime) > TutorialConstants.TUTORIAL_DISPLAY_INTERVAL);
	}

	private static void storeLastRunTime(Context context, String tutorialId) {

		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		preferences.edit()
				.putLong(tutorialId, System.currentTimeMillis())
				.commit();
	}

	private static void loadTutorialLayout(final Activity activity,
			String tutorialId) {

		final ViewGroup decor = (ViewGroup) activity.getWindow()
				.getDecorView();

		if (displayOffset == 0) {
			// The activity must be a SherlockFragmentActivity, or the cast throws. For example, a
			// 96 px action bar plus a 50 px status bar top gives a 146 px top margin.
			displayOffset = ((SherlockFragmentActivity) activity)
					.getSupportActionBar().getHeight();
			Rect rect = new Rect();
			decor.getWindowVisibleDisplayFrame(rect);
			displayOffset += rect.top;
		}

		// For TUTORIAL_SOCIALTV_HOME this looks up the layout
		// "myfios_tutorial_socialtv_home_layout".
		View view = LayoutInflater.from(activity).inflate(
				activity.getResources().getIdentifier(
						tutorialId + "_layout", "layout",
						activity.getPackageName()), null);
		// The view starts hidden so it appears only through the fade-in in show.
		view.setVisibility(View.GONE);
		android.widget.FrameLayout.LayoutParams tParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.BOTTOM);
		tParams.setMargins(0, displayOffset, 0, 0);
		view.setLayoutParams(tParams);
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				hide(activity, view);
				((ViewGroup) view.getParent()).removeView(view);
			}
		});

		decor.addView(view);
		show(activity, view);
	}

	private static void show(Activity activity, View view) {

		Animation anim = AnimationUtils.loadAnimation(activity,
				android.R.anim.fade_in);
		anim.setFillAfter(true);
		view.startAnimation(anim);
		view.setVisibility(View.VISIBLE);
	}

	private static void hide(Activity activity, View view) {

		Animation anim = AnimationUtils.loadAnimation(activity,
				android.R.anim.fade_out);
		anim.setFillBefore(true);
		view.startAnimation(anim);
		view.setVisibility(View.GONE);
	}

}
