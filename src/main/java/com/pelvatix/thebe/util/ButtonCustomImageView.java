/*
 * Image view that gives its image a pressed look. On the first touch it wraps the current drawable
 * in a StateListDrawable whose pressed and focused states show a darker copy. The wrapping runs
 * from onTouchEvent and is tried again on later touches while no usable drawable is set.
 */
package com.pelvatix.thebe.util;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ButtonCustomImageView extends CustomImageView {
	private StateListDrawable stateDrawable = null;
	private Context context;

	public ButtonCustomImageView(Context context) {
		super(context);
		this.context = context;
	}

	public ButtonCustomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public ButtonCustomImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (stateDrawable == null) {
			prepStateDrawable();
		}
		return super.onTouchEvent(event);
	}

	private void prepStateDrawable() {
		Drawable upDrawable = getDrawable();
		if (upDrawable == null || upDrawable.getConstantState() == null) {
			return;
		}
		// mutate() gives the copy its own state, so the gray MULTIPLY filter darkens only the copy
		// and not the original image.
		Drawable downDrawable = upDrawable.getConstantState().newDrawable().mutate();
		downDrawable.setColorFilter(context.getResources().getColor(android.R.color.darker_gray),
				PorterDuff.Mode.MULTIPLY);
		stateDrawable = new StateListDrawable();
		// The current image is kept for the normal state and a darkened copy is used when pressed
		// or focused.
		stateDrawable.addState(new int[] { android.R.attr.state_pressed }, downDrawable);
		stateDrawable.addState(new int[] { android.R.attr.state_focused }, downDrawable);
		// The empty state set matches any state, so it is added last as the fallback after the
		// pressed and focused entries.
		stateDrawable.addState(new int[] {}, upDrawable);
		setImageDrawable(stateDrawable);
	}
}
