/*
 * Stand-in for android.support.v4.widget.SwipeRefreshLayout (support-v4 r19.1 and later; the app
 * builds with r7). A FrameLayout around the content: pulling down while the content is at its top
 * shows a spinner, and letting go past the trigger distance starts refreshing and calls the
 * OnRefreshListener. setRefreshing shows or hides the spinner, whose tint cycles through the
 * color scheme. Only the members the app calls.
 */
package android.support.v4.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public class SwipeRefreshLayout extends FrameLayout {

    public interface OnRefreshListener {
        void onRefresh();
    }

    private static final long COLOR_STEP_MS = 750;

    private final ProgressBar spinner;
    private final int touchSlop;
    private final float triggerDistance;
    private OnRefreshListener listener;
    private boolean refreshing;
    private boolean dragging;
    private float downY;
    private int[] colors = new int[0];
    private int colorIndex;

    private final Runnable nextColor = new Runnable() {
        @Override
        public void run() {
            if (!refreshing || colors.length == 0) return;
            spinner.setIndeterminateTintList(ColorStateList.valueOf(colors[colorIndex++ % colors.length]));
            postDelayed(this, COLOR_STEP_MS);
        }
    };

    /**
     * Only this two-argument constructor is provided. The support library's class also has a
     * SwipeRefreshLayout(Context) constructor, so creating one in code without attributes does not
     * compile against this stub.
     */
    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        float dp = context.getResources().getDisplayMetrics().density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        triggerDistance = 64 * dp;
        spinner = new ProgressBar(context);
        spinner.setIndeterminate(true);
        spinner.setVisibility(GONE);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        lp.topMargin = (int) (16 * dp);
        addView(spinner, lp);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    public void setColorSchemeResources(int... colorResIds) {
        colors = new int[colorResIds.length];
        for (int i = 0; i < colorResIds.length; i++) {
            colors[i] = getResources().getColor(colorResIds[i], getContext().getTheme());
        }
        colorIndex = 0;
    }

    /** Shows or hides the spinner; unlike a pull, this does not call the listener. */
    public void setRefreshing(boolean refreshing) {
        if (this.refreshing == refreshing) return;
        this.refreshing = refreshing;
        removeCallbacks(nextColor);
        showSpinner(refreshing, 1f);
        if (refreshing) {
            colorIndex = 0;
            nextColor.run();
        }
    }

    private void showSpinner(boolean show, float alpha) {
        spinner.setVisibility(show ? VISIBLE : GONE);
        spinner.setAlpha(alpha);
        if (show) spinner.bringToFront();
    }

    /** The content may still scroll up, so a downward drag belongs to it. */
    private boolean canChildScrollUp() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != spinner && child.getVisibility() == VISIBLE && child.canScrollVertically(-1)) return true;
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!isEnabled() || refreshing || canChildScrollUp()) {
            dragging = false;
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (ev.getY() - downY > touchSlop) dragging = true;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled() || refreshing) return false;
        float pulled = ev.getY() - downY;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && pulled > touchSlop && !canChildScrollUp()) dragging = true;
                if (dragging) showSpinner(pulled > 0, Math.min(1f, pulled / triggerDistance));
                return true;
            case MotionEvent.ACTION_UP:
                boolean pulledFar = dragging && pulled > triggerDistance;
                dragging = false;
                showSpinner(false, 1f);
                if (pulledFar) {
                    setRefreshing(true);
                    if (listener != null) listener.onRefresh();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                showSpinner(false, 1f);
                return true;
        }
        return true;
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(nextColor);
        super.onDetachedFromWindow();
    }
}
