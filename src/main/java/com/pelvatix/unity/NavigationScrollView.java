/*
 * Scroll view that consumes and drops every touch while the navigation panel is collapsed, and
 * scrolls normally only when it is expanded.
 */
package com.pelvatix.unity;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class NavigationScrollView extends ScrollView {

	public NavigationScrollView(Context context) {
		super(context);
	}
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (!NavigationPanel.getIsExpanded()) return true;
		else return super.dispatchTouchEvent(ev);
	}
}
