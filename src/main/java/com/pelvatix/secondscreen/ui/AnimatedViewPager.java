/*
 * A ViewPager that, on its first draw, slides each of its current child pages in from past the
 * right edge of the screen with a decelerating two-second translation. init must run before that
 * first draw so the shared animation exists.
 */
package com.pelvatix.secondscreen.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;

public class AnimatedViewPager extends ViewPager{
	private Context mContext;
	DisplayMetrics metrics;
	TranslateAnimation anim;
	/**
	 * Set on the first draw so the entry animation plays only once per instance.
	 */
	private boolean startAnimationDone = false;

	public AnimatedViewPager(Context context) {
		super(context);
		mContext = context;
	}

	public AnimatedViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	public void init(){
		// Children slide in from beyond the right edge of the screen
		metrics= mContext.getResources().getDisplayMetrics();
		// On a 1080-pixel-wide display the children start 1280 pixels to the right and end at
		// their laid-out position.
		anim = new TranslateAnimation(metrics.widthPixels + 200, 0, 0, 0);
		anim.setInterpolator(new DecelerateInterpolator());
		anim.setDuration(2000);
	}

	private Canvas enterAnimation(Canvas c){
		startAnimationDone = true;
		int childCount = getChildCount();
		for(int i = 0; i < childCount; i ++){
			View child = getChildAt(i);
			child.startAnimation(anim);
		}
		return c;
	}

	@Override 
	protected void onDraw(Canvas c){    
		super.onDraw(!startAnimationDone ? enterAnimation(c) : c);
	}
}
