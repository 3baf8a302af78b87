/*
 * Reveals a navigation view by shifting the activity's content sideways and hides it by shifting
 * back. The subclass supplies the view through onCreateView, and show inserts it at the bottom of
 * the window's decor so it sits behind the content. The expanded flag is static, so it is shared
 * by every instance, survives the activity being recreated, and is read by NavigationScrollView
 * through getIsExpanded. Each state change calls onVisible so subclasses can react. When the host
 * passes its touch events to dispatchTouchEvent, a tap right of the panel closes it.
 */
package com.pelvatix.unity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

public abstract class NavigationPanel {
	/**
	 * Fixed id used to find the panel view in the decor, so show can reuse it and clear can remove
	 * it.
	 */
	private static final int NAV_ID = 12301992;
	private ViewGroup decor;
	private View nav;
	private ViewGroup screen;
	/**
	 * statusHeight is measured on the first show and then cached for every instance.
	 */
	private static int statusHeight = 0, ANIMATION_MILLIS = 250;
	private static boolean expanded = false;
	private DisplayMetrics metrics = new DisplayMetrics();
	private int widthPx;
	protected Activity activity;
	private boolean finishOnClick;
	public NavigationPanel(Activity activity, boolean finishOnClick, int navWidthDp){
		this.activity = activity;
		this.finishOnClick = finishOnClick;
		WindowManager wmgr = activity.getWindow().getWindowManager();
		wmgr.getDefaultDisplay().getMetrics(metrics);
		
		decor = (ViewGroup)activity.getWindow().getDecorView();
		// The parent of the content frame is the view that gets shifted, so the whole activity UI
		// moves as one.
		screen = (ViewGroup) activity.findViewById(android.R.id.content).getParent();
		// For example, 240 dp at density 1.5 gives a 360 px panel width.
		widthPx = (int)(navWidthDp*metrics.density);
		// Reports the shared state at construction so a new instance starts in sync with it.
		if (expanded) {
			onVisible(true);
		} else {
			onVisible(false);
		}
	}
	public NavigationPanel(Activity activity, int navWidthDp){
		this(activity, true, navWidthDp);
	}
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// With a 360 px panel, a tap at x = 400 closes it and is consumed; taps over the panel
		// return false and dispatch carries on as usual.
		if (expanded && ev.getX() > widthPx) {
            hide(true);
            return true;
        }
		return false;
	}
	
	public static boolean getIsExpanded(){
		return expanded;
	}
	
	public void toggle(boolean animate){
		if (expanded) {
			hide(animate);
		} else {
			show(animate);
		}
	}
	
	public void clear(){
		// After removal, the next show builds a fresh view through onCreateView.
		if (decor!=null &&decor.findViewById(NAV_ID)!=null) decor.removeView(decor.findViewById(NAV_ID));
	}
	
	public void show(boolean animate){
		expanded = true;
		onVisible(true);
		// The top of the visible frame is taken as the status bar height; a result of 0 leaves it
		// to be measured again on the next show.
		if (statusHeight == 0) {
			Rect rect = new Rect();
			decor.getWindowVisibleDisplayFrame(rect);
			statusHeight = rect.top;
		}
		nav = decor.findViewById(NAV_ID);
		if (nav == null) {
			Log.d("view", "creating nav view");
			// Built with the application context, not the activity.
			nav = onCreateView(activity.getApplicationContext());
			nav.setId(NAV_ID);
        	// Full height with a top margin of statusHeight, so the panel starts below the status
        	// bar.
        	FrameLayout.LayoutParams navparams = new FrameLayout.LayoutParams(widthPx, LayoutParams.FILL_PARENT, Gravity.BOTTOM);
        	navparams.setMargins(0, statusHeight, 0, 0);
        	nav.setLayoutParams(navparams);
        	// Index 0 puts it beneath the content in z-order, so it shows only where the content
        	// has moved aside.
        	decor.addView(nav, 0);
		}
		final FrameLayout.LayoutParams screenparams = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, Gravity.LEFT);
    	// A left margin of +widthPx and a right margin of -widthPx move the content right without
    	// narrowing it.
    	screenparams.setMargins(widthPx, 0, -widthPx, 0);
    	if (!animate){
    		screen.setLayoutParams(screenparams);
    	} else {
	    	// The new layout is applied when the animation starts, so starting at -widthPx draws
	    	// the content at its old place and slides it into the new one.
	    	TranslateAnimation animation = new TranslateAnimation(-widthPx, 0, 0, 0);
	    	animation.setZAdjustment(10); 
	    	animation.setDuration(ANIMATION_MILLIS);
	    	animation.setInterpolator(new DecelerateInterpolator());
	    	animation.setFillBefore(false);
	    	animation.setAnimationListener(new AnimationListener() {
				public void onAnimationStart(Animation animation) {
					screen.setLayoutParams(screenparams);
				}
				public void onAnimationRepeat(Animation animation) {
				}
				public void onAnimationEnd(Animation animation) {
				}
			});
	    	screen.startAnimation(animation);
    	}
	}
	
	protected void onVisible(boolean status){
		
	}
	
	public void hide(boolean animate){
		expanded = false;
		onVisible(false);
		final FrameLayout.LayoutParams screenparams = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
    	screenparams.setMargins(0, 0, 0, 0);
    	if (!animate){
    		screen.setLayoutParams(screenparams);
    	} else {
	    	// The content is laid out back at zero margins, so starting at +widthPx slides it left
	    	// from where it was.
	    	TranslateAnimation animation = new TranslateAnimation(widthPx, 0, 0, 0);
	    	animation.setZAdjustment(10); 
	    	animation.setDuration(ANIMATION_MILLIS);
	    	animation.setInterpolator(new DecelerateInterpolator());
	    	animation.setFillBefore(false);
	    	animation.setAnimationListener(new AnimationListener() {
				public void onAnimationStart(Animation animation) {
					screen.setLayoutParams(screenparams);
				}
				public void onAnimationRepeat(Animation animation) {
				}
				public void onAnimationEnd(Animation animation) {
				}
			});
	    	screen.startAnimation(animation);
    	}
	}
	/**
	 * Called only when no view with NAV_ID is in the decor, which is at most once per clear.
	 */
	protected abstract View onCreateView(Context context);
	public void onItemClick(View view){
		// The shared flag is cleared before finishing, so a panel built in the next activity
		// starts collapsed.
		expanded = false;
		if (finishOnClick) activity.finish(); else hide(false);
	}
}
