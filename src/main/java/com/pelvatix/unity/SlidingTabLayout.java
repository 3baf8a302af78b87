package com.pelvatix.unity;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A scrolling strip of tabs above a ViewPager: one tab per page, titled with the adapter's page
 * title, a coloured line under the selected tab that follows the pager as it scrolls, and dividers
 * between tabs. Tapping a tab selects its page. setViewPager takes over the pager's page change
 * listener (the support library's ViewPager holds only one).
 */
public class SlidingTabLayout extends HorizontalScrollView {

	private static final int TITLE_OFFSET_DIPS = 24;

	private int mTitleOffset;
	private int mTabViewLayoutId;
	private int mTabViewTextViewId;

	private ViewPager mViewPager;
	private final TabStrip mTabStrip;

	public SlidingTabLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setHorizontalScrollBarEnabled(false);
		// The strip fills this view even when its tabs are narrower.
		setFillViewport(true);
		mTitleOffset = (int) (TITLE_OFFSET_DIPS * getResources().getDisplayMetrics().density);
		mTabStrip = new TabStrip(context);
		addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}

	/**
	 * Colours of the dividers between tabs, used in turn, one per tab.
	 */
	public void setDividerColors(int... colors) {
		mTabStrip.setDividerColors(colors);
	}

	/**
	 * Builds each tab from the layout {@code layoutResId}; its title goes into the TextView
	 * {@code textViewId} inside it.
	 */
	public void setCustomTabView(int layoutResId, int textViewId) {
		mTabViewLayoutId = layoutResId;
		mTabViewTextViewId = textViewId;
	}

	/**
	 * Shows one tab per page of the pager's current adapter; may be called again after the
	 * adapter changes, and rebuilds the tabs each time.
	 */
	public void setViewPager(ViewPager viewPager) {
		mTabStrip.removeAllViews();
		mViewPager = viewPager;
		viewPager.setOnPageChangeListener(new InternalViewPagerListener());
		populateTabStrip();
	}

	private void populateTabStrip() {
		final PagerAdapter adapter = mViewPager.getAdapter();
		final View.OnClickListener tabClickListener = new TabClickListener();

		for (int i = 0; i < adapter.getCount(); i++) {
			View tabView = LayoutInflater.from(getContext()).inflate(mTabViewLayoutId, mTabStrip, false);
			TextView tabTitleView = (TextView) tabView.findViewById(mTabViewTextViewId);
			tabTitleView.setText(adapter.getPageTitle(i));
			tabView.setOnClickListener(tabClickListener);
			mTabStrip.addView(tabView);
		}
		mTabStrip.onViewPagerPageChanged(mViewPager.getCurrentItem(), 0f);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (mViewPager != null) {
			scrollToTab(mViewPager.getCurrentItem(), 0);
		}
	}

	private void scrollToTab(int tabIndex, int positionOffset) {
		final int tabStripChildCount = mTabStrip.getChildCount();
		if (tabStripChildCount == 0 || tabIndex < 0 || tabIndex >= tabStripChildCount) return;

		View selectedChild = mTabStrip.getChildAt(tabIndex);
		if (selectedChild != null) {
			int targetScrollX = selectedChild.getLeft() + positionOffset;
			if (tabIndex > 0 || positionOffset > 0) {
				// Leave part of the previous tab showing.
				targetScrollX -= mTitleOffset;
			}
			scrollTo(targetScrollX, 0);
		}
	}

	private class InternalViewPagerListener implements ViewPager.OnPageChangeListener {
		private int mScrollState;

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			int tabStripChildCount = mTabStrip.getChildCount();
			if (tabStripChildCount == 0 || position < 0 || position >= tabStripChildCount) return;

			mTabStrip.onViewPagerPageChanged(position, positionOffset);
			View selectedTitle = mTabStrip.getChildAt(position);
			int extraOffset = (selectedTitle != null) ? (int) (positionOffset * selectedTitle.getWidth()) : 0;
			scrollToTab(position, extraOffset);
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			mScrollState = state;
		}

		@Override
		public void onPageSelected(int position) {
			if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
				mTabStrip.onViewPagerPageChanged(position, 0f);
				scrollToTab(position, 0);
			}
		}
	}

	private class TabClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			for (int i = 0; i < mTabStrip.getChildCount(); i++) {
				if (v == mTabStrip.getChildAt(i)) {
					mViewPager.setCurrentItem(i);
					return;
				}
			}
		}
	}

	/**
	 * The row of tabs: draws the line under the selected tab, a thin line along the bottom and the
	 * dividers between tabs.
	 */
	private static class TabStrip extends LinearLayout {

		private static final int DEFAULT_BOTTOM_BORDER_THICKNESS_DIPS = 2;
		private static final byte DEFAULT_BOTTOM_BORDER_COLOR_ALPHA = 0x26;
		private static final int SELECTED_INDICATOR_THICKNESS_DIPS = 4;
		private static final int DEFAULT_SELECTED_INDICATOR_COLOR = 0xFF33B5E5;
		private static final int DEFAULT_DIVIDER_THICKNESS_DIPS = 1;
		private static final byte DEFAULT_DIVIDER_COLOR_ALPHA = 0x20;
		private static final float DEFAULT_DIVIDER_HEIGHT = 0.5f;

		private final int mBottomBorderThickness;
		private final Paint mBottomBorderPaint;
		private final int mSelectedIndicatorThickness;
		private final Paint mSelectedIndicatorPaint;
		private final Paint mDividerPaint;
		private final float mDividerHeight;

		private int[] mDividerColors;
		private int mSelectedPosition;
		private float mSelectionOffset;

		TabStrip(Context context) {
			super(context);
			setWillNotDraw(false);
			final float density = getResources().getDisplayMetrics().density;

			// Dividers and the bottom line are tinted from the theme's foreground colour.
			TypedValue outValue = new TypedValue();
			context.getTheme().resolveAttribute(android.R.attr.colorForeground, outValue, true);
			final int themeForegroundColor = outValue.data;

			mDividerColors = new int[] { setColorAlpha(themeForegroundColor, DEFAULT_DIVIDER_COLOR_ALPHA) };

			mBottomBorderThickness = (int) (DEFAULT_BOTTOM_BORDER_THICKNESS_DIPS * density);
			mBottomBorderPaint = new Paint();
			mBottomBorderPaint.setColor(setColorAlpha(themeForegroundColor, DEFAULT_BOTTOM_BORDER_COLOR_ALPHA));

			mSelectedIndicatorThickness = (int) (SELECTED_INDICATOR_THICKNESS_DIPS * density);
			mSelectedIndicatorPaint = new Paint();
			mSelectedIndicatorPaint.setColor(DEFAULT_SELECTED_INDICATOR_COLOR);

			mDividerHeight = DEFAULT_DIVIDER_HEIGHT;
			mDividerPaint = new Paint();
			mDividerPaint.setStrokeWidth((int) (DEFAULT_DIVIDER_THICKNESS_DIPS * density));
		}

		void setDividerColors(int... colors) {
			mDividerColors = colors;
			invalidate();
		}

		void onViewPagerPageChanged(int position, float positionOffset) {
			mSelectedPosition = position;
			mSelectionOffset = positionOffset;
			invalidate();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			final int height = getHeight();
			final int childCount = getChildCount();
			final int dividerHeightPx = (int) (Math.min(Math.max(0f, mDividerHeight), 1f) * height);

			// The selected tab's line slides towards the next tab as the pager scrolls.
			if (childCount > 0 && mSelectedPosition < childCount) {
				View selectedTitle = getChildAt(mSelectedPosition);
				int left = selectedTitle.getLeft();
				int right = selectedTitle.getRight();

				if (mSelectionOffset > 0f && mSelectedPosition < (childCount - 1)) {
					View nextTitle = getChildAt(mSelectedPosition + 1);
					left = (int) (mSelectionOffset * nextTitle.getLeft() + (1.0f - mSelectionOffset) * left);
					right = (int) (mSelectionOffset * nextTitle.getRight() + (1.0f - mSelectionOffset) * right);
				}
				canvas.drawRect(left, height - mSelectedIndicatorThickness, right, height, mSelectedIndicatorPaint);
			}

			canvas.drawRect(0, height - mBottomBorderThickness, getWidth(), height, mBottomBorderPaint);

			// Vertical dividers between tabs, centred in the strip's height.
			if (mDividerColors != null && mDividerColors.length > 0) {
				final int separatorTop = (height - dividerHeightPx) / 2;
				for (int i = 0; i < childCount - 1; i++) {
					View child = getChildAt(i);
					mDividerPaint.setColor(mDividerColors[i % mDividerColors.length]);
					canvas.drawLine(child.getRight(), separatorTop, child.getRight(),
							separatorTop + dividerHeightPx, mDividerPaint);
				}
			}
		}

		private static int setColorAlpha(int color, byte alpha) {
			return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
		}
	}
}
