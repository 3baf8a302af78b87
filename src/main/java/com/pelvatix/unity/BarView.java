/*
 * Vertical container with a fixed-height RelativeLayout row for BarItem views above a FrameLayout
 * for an expanded action view. BarItem.build reads and updates the chain anchors lastLeftId and
 * lastRightId kept here; clear empties both areas and resets them so new items start at the edges
 * again.
 */
package com.pelvatix.unity;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class BarView extends LinearLayout
{
	public static final int ON_LEFT = 0;
	public static final int ON_RIGHT = 1;
	private final static int FILTERBAR_HEIGHT_DP = 48;

	/** The parent holding BarItems */
	RelativeLayout barFrame;
	FrameLayout actionViewFrame;
	private DisplayMetrics metrics = new DisplayMetrics();

	/**
	 * Id of the innermost item on each side, 0 when that side is empty.
	 */
	int lastLeftId = 0;
	int lastRightId = 0;
	
	public BarView(Context context)
	{
		super(context);
		initialize(context);
	}

	public BarView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initialize(context);
	}

	public DisplayMetrics getDisplayMetrics()
	{
		return metrics;
	}

	private void initialize(Context context)
	{
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		windowManager.getDefaultDisplay().getMetrics(metrics);

		setOrientation(VERTICAL);
		LayoutInflater inflater = LayoutInflater.from(context);
		barFrame = (RelativeLayout) inflater.inflate(R.layout.filterbarframe, null);
		addView(barFrame);
		ViewGroup.LayoutParams lp = barFrame.getLayoutParams();
		// Converts 48 dp to pixels; at density 2.0 the row is 96 px tall, and the cast drops any
		// fraction.
		lp.height = (int) (FILTERBAR_HEIGHT_DP * metrics.density);
		barFrame.setLayoutParams(lp);
		actionViewFrame = new FrameLayout(context);
		addView(actionViewFrame);
	}

	public void clear()
	{
		barFrame.removeAllViews();
		actionViewFrame.removeAllViews();
		lastLeftId = 0;
		lastRightId = 0;
	}

	public void deselectAll()
	{
		// Unselects every item but keeps them, while dropping any expanded action view.
		for (int i = 0; i < barFrame.getChildCount(); ++i)
			barFrame.getChildAt(i).setSelected(false);
		actionViewFrame.removeAllViews();
	}

	public static BarView getBarView(Activity activity) {
		// Looks up the id by name at run time; 0 means no such id resource exists, so it throws.
		int id = activity.getResources().getIdentifier("barview", "id", activity.getPackageName());
		if (id == 0)
			throw new RuntimeException(String.format("No BarView was found with id=barview in activity %s", activity.getClass().getName()));
		return (BarView) activity.findViewById(id);
	}
}
