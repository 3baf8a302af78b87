/*
 * The call log's ViewPager (All, Missed, Incoming, Outgoing). CallActivity turns swiping off
 * with setPagingEnabled(false) while the tab titles are hidden, so the user stays on the
 * current tab; setCurrentItem still works then.
 */
package com.pelvatix.fios.voice.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class FDVViewPager extends ViewPager {

    private boolean pagingEnabled = true;

    public FDVViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean enabled) {
        pagingEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While paging is off, touches go to the page's own views
        return pagingEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return pagingEnabled && super.onTouchEvent(ev);
    }
}
