package com.pelvatix.unity;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class ToggleBarItem extends BarItem {
    /**
     * Listener for toggling ToggleBarItem. The listener will be called
     * when the user taps on the ToggleBarItem.
     */
    public interface OnToggleListener {
        /**
         * Invoked when the state of the ToggleBarItem changes.
         *
         * @param v The view being clicked.
         * @param toggled The new state of the ToggleBarItem.
         */
        void onToggle(View v, boolean toggled);
    }

    private boolean toggled;
    private LevelListDrawable levelList;
    /**
     * The listener is held strongly, so it keeps receiving callbacks even when the caller keeps
     * no other reference to it.
     */
    private OnToggleListener onToggleListener;

    protected ToggleBarItem() {
    }

    protected void dispatchOnToggle(View v, boolean toggled) {
    	// Level 0 shows the first icon and level 1 the second, matching the ranges added in
    	// create.
    	levelList.setLevel(toggled ? 1 : 0);
        if (onToggleListener != null) {
            onToggleListener.onToggle(v, toggled);
        }
    }

    /**
     * Register a callback to be invoked when the ToggleBarItem
     * changes state.
     *
     * @param listener The callback that will run.
     */
    public ToggleBarItem setOnToggleListener(OnToggleListener listener) {
    	// A null listener is also stored; dispatch then finds no listener and skips the callback.
    	this.onToggleListener = listener;
    	return this;
    }

    public static ToggleBarItem create(LevelListDrawable levelList) {
        return new ToggleBarItem(levelList);
    }

    public static ToggleBarItem create(Drawable icon1, Drawable icon2) {
        LevelListDrawable levelList = new LevelListDrawable();
        // Each icon gets a single-level range, so level 0 shows icon1 and level 1 shows icon2.
        levelList.addLevel(0, 0, icon1);
        levelList.addLevel(1, 1, icon2);

        return new ToggleBarItem(levelList);
    }

    public static ToggleBarItem create(Context context, int icon1ResourceId, int icon2ResourceId) {
    	Drawable icon1 = context.getResources().getDrawable(icon1ResourceId);
    	Drawable icon2 = context.getResources().getDrawable(icon2ResourceId);
        return create(icon1, icon2);
    }

    public static ToggleBarItem createListGrid() {
        // This starts on the list icon, and the first tap switches to the grid icon.
        return create(Drawables.getListIcon(), Drawables.getGridIcon());
    }

    private ToggleBarItem(LevelListDrawable levelList) {
        this.levelList = levelList;
    }

	@Override
	protected View onCreate(Context context, DisplayMetrics metrics) {
		ImageView v = new ImageView(context);
		v.setImageDrawable(levelList);
		// The drawable is reset to the untoggled image, but the toggled field keeps whatever value
		// it had before.
		levelList.setLevel(0);
        v.setScaleType(ImageView.ScaleType.CENTER_CROP);

        // This gives a 50dp square; at density 2.0 that is 100 by 100 pixels.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams((int) (50 * metrics.density), (int) (50 * metrics.density));
        p.gravity = Gravity.RIGHT;

        v.setLayoutParams(p);

        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// The state flips before dispatch, so listeners receive the new state.
            	toggled = !toggled;
                dispatchOnToggle(v, toggled);
            }
        });

        return v;
	}
}
