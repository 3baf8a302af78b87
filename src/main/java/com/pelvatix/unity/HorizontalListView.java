/*
 * Lays out adapter views side by side, scrolls them horizontally, and creates only the children
 * that overlap the visible width. Scroll state lives in PositionInfo: gestures and the Scroller
 * set nextX. Each onLayout shifts children by the difference from currentX, moves those pushed off
 * either edge into a recycle queue, fills gaps from the adapter at both ends, and positions
 * children from displayOffset. While a fling runs, onLayout posts another layout pass. All touches
 * go to a GestureDetector, which maps taps and long presses to adapter positions using child
 * bounds.
 */
package com.pelvatix.unity;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.LinkedList;
import java.util.Queue;

/**
 * A horizontal ListView that follows the Android listview/adapter structure.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

  public HorizontalListView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public HorizontalListView(Context context) {
    super(context);
    init();
  }

  private ListAdapter adapter;

  private OnItemSelectedListener itemSelectedListener;

  private OnItemClickListener itemClickedListener;

  private OnItemLongClickListener itemLongClickedListener;

  /**
   * Between layouts, children hold adapter positions leftIndex + 1 through rightIndex - 1.
   * displayOffset is the x of the first child, and maxX is the largest allowed scroll offset.
   */
  private PositionInfo info;

  private boolean dataChanged;

  private Scroller scroller;

  private GestureDetector detector;

  /**
   * Views removed off screen are queued here and handed back to the adapter as convertView.
   */
  private Queue<View> removedViewCache = new LinkedList<View>();

  private Runnable requestLayoutCommand = new Runnable() {
    @Override
    public void run() {
      requestLayout();
    }
  };

  private void init() {
    info = new PositionInfo();
    // -1 and 0 mean there are no children yet, so the first layout fills rightward from position
    // 0.
    info.leftIndex = -1;
    info.rightIndex = 0;
    info.displayOffset = 0;
    info.currentX = 0;
    info.nextX = 0;
    // maxX stays unbounded until the last adapter item has been laid out.
    info.maxX = Integer.MAX_VALUE;
    scroller = new Scroller(getContext());
    detector = new GestureDetector(getContext(), gestureAwareness);
  }

  @Override
  public ListAdapter getAdapter() {
    return adapter;
  }

  @Override
  public void setAdapter(ListAdapter value) {
    if (adapter != null)
      adapter.unregisterDataSetObserver(dataObserver);
    adapter = value;
    adapter.registerDataSetObserver(dataObserver);
    // reset clears children and scroll state, so a new adapter always starts at x 0.
    reset();
  }

  @Override
  public View getSelectedView() {
    // TODO override this method properly
    return null;
  }

  @Override
  public void setSelection(int position) {
    // TODO override this method properly
  }

  @Override
  public void setOnItemClickListener(OnItemClickListener listener) {
    itemClickedListener = listener;
  }

  @Override
  public void setOnItemLongClickListener(OnItemLongClickListener listener) {
    itemLongClickedListener = listener;
  }

  @Override
  public void setOnItemSelectedListener(OnItemSelectedListener listener) {
    itemSelectedListener = listener;
  }

  /**
   * Synchronized with reset, scrollTo, fling and scroll handling, because they all read or write
   * the shared info.
   */
  @Override
  protected synchronized void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);
    if (adapter == null) {
      return;
    }

    // Rebuilds all children after a data change but keeps the scroll position by restoring the old
    // currentX as the target.
    if (dataChanged) {
      int oldX = info.currentX;
      init();
      removeAllViewsInLayout();
      info.nextX = oldX;
      dataChanged = false;
    }

    // A running fling or scrollTo supplies the new target.
    if (scroller.computeScrollOffset()) {
      int sx = scroller.getCurrX();
      info.nextX = sx;
    }

    // Clamping at either end also stops the scroller, so it does not keep posting layouts against
    // the edge.
    if (info.nextX < 1) {
      info.nextX = 0;
      scroller.forceFinished(true);
    }

    if (info.nextX >= info.maxX) {
      info.nextX = info.maxX;
      scroller.forceFinished(true);
    }

    // The value is positive when scrolling back toward the start. For example, currentX 100 and
    // nextX 130 give -30, which moves every child 30 px left.
    int changedX = info.currentX - info.nextX;
    // Removing before populating lets the recycled views be reused for newly exposed items in the
    // same pass.
    removeNonVisibleChildren(changedX);
    populateList(changedX);
    positionChildren(changedX);

    info.currentX = info.nextX;

    if (!scroller.isFinished()) {
      // Keeps the animation going: each pass advances the scroller and queues the next one until
      // it finishes.
      post(requestLayoutCommand);
    }
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
    // Returning only the detector's result means children never receive touch events themselves.
    return detector.onTouchEvent(ev);
  }

  private void populateList(int deltaX) {
    int edge = 0;
    View child = getChildAt(getChildCount() - 1);
    if (child != null)
      edge = child.getRight();
    populateRight(edge, deltaX);

    edge = 0;
    child = getChildAt(0);
    if (child != null)
      edge = child.getLeft();
    populateLeft(edge, deltaX);
  }

  private void populateRight(int edge, int deltaX) {
    // Appends items while the shifted right edge is still inside the width.
    while (edge + deltaX < getWidth() && info.rightIndex < adapter.getCount()) {
      View child = adapter.getView(info.rightIndex, removedViewCache.poll(), this);

      addAndMeasureChild(child, -1);

      edge += child.getMeasuredWidth();

      if (info.rightIndex == adapter.getCount() - 1) {
        // Set once the last item is added. For example, with currentX 0, width 480 and the last
        // child ending at 1200, maxX becomes 720.
        info.maxX = info.currentX + edge - getWidth();
      }

      // Content narrower than the view yields 0, so no scrolling is possible.
      if (info.maxX < 0) {
        info.maxX = 0;
      }

      info.rightIndex++;
    }
  }

  private void populateLeft(int edge, int deltaX) {
    // Walks leftward from the first child, prepending earlier items. displayOffset moves left by
    // each width so that positioning starts before them.
    while (edge + deltaX > 0 && info.leftIndex > -1) {
      View child = adapter.getView(info.leftIndex, removedViewCache.poll(), this);
      addAndMeasureChild(child, 0);

      edge -= child.getMeasuredWidth();
      info.leftIndex--;
      info.displayOffset -= child.getMeasuredWidth();
    }
  }

  private void removeNonVisibleChildren(int deltaX) {
    View view = getChildAt(0);
    // A child whose shifted right edge is 0 or less lies fully off the left. Removing it moves
    // displayOffset right by its width, so the next child keeps its place.
    while (view != null && view.getRight() + deltaX < 1) {
      info.displayOffset += view.getMeasuredWidth();
      removedViewCache.offer(view);
      removeViewInLayout(view);
      info.leftIndex++;
      view = getChildAt(0);
    }

    view = getChildAt(getChildCount() - 1);
    // Children starting at or beyond the width are off the right edge and are released from the
    // end.
    while (view != null && view.getLeft() + deltaX >= getWidth()) {
      removedViewCache.offer(view);
      removeViewInLayout(view);
      info.rightIndex--;
      view = getChildAt(getChildCount() - 1);
    }
  }

  private void positionChildren(int deltaX) {
    int childCount = getChildCount();
    if (childCount > 0) {
      // The delta is applied to displayOffset here; children are then placed edge to edge from it
      // at top 0.
      info.displayOffset += deltaX;
      int left = info.displayOffset;
      for (int i = 0; i < childCount; i++) {
        View child = getChildAt(i);
        int childWidth = child.getMeasuredWidth();
        child.layout(left, 0, left + childWidth, child.getMeasuredHeight());
        left += childWidth;
      }
    }
  }

  synchronized private void reset() {
    init();
    removeAllViewsInLayout();
    requestLayout();
  }

  private void addAndMeasureChild(View child, int index) {
    LayoutParams params = child.getLayoutParams();
    if (params == null) {
      params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
    }

    // Index -1 appends and 0 prepends. Passing true skips a new layout request, since this runs
    // inside onLayout.
    addViewInLayout(child, index, params, true);
    final int itemWidth = getWidth();
    final int itemHeight = getHeight();
    // Children may be at most as large as the list in each dimension.
    child.measure(MeasureSpec.makeMeasureSpec(itemWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(itemHeight,
                                                                                                            MeasureSpec.AT_MOST));
  }

  synchronized public void scrollTo(int x) {
    // Animates from the current target to x using the Scroller's default duration, and onLayout
    // picks up each step.
    scroller.startScroll(info.nextX, 0, x - info.nextX, 0);
    requestLayout();
  }

  static final class PositionInfo {
    public int leftIndex = -1;

    public int rightIndex = 0;

    public int displayOffset = 0;

    public int currentX = 0;

    public int nextX = 0;

    public int maxX = Integer.MAX_VALUE;
  }

  protected boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
    synchronized (HorizontalListView.this) {
      // Velocity is negated because a leftward swipe, which has negative velocity, should increase
      // the scroll offset. The fling is bounded to 0 through maxX.
      scroller.fling(info.nextX, 0, (int) -velocityX, 0, 0, info.maxX, 0, 0);
    }
    requestLayout();

    return true;
  }

  protected boolean onDown(MotionEvent e) {
    // Touching stops any fling, and returning true lets the detector continue the gesture.
    scroller.forceFinished(true);
    return true;
  }

  private final GestureDetector.OnGestureListener gestureAwareness = new GestureDetector.SimpleOnGestureListener() {
    @Override
    public boolean onDown(MotionEvent e) {
      return HorizontalListView.this.onDown(e);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
      return HorizontalListView.this.onFling(e1, e2, velocityX, velocityY);
    }

    @Override
    public void onLongPress(MotionEvent e) {
      int childCount = getChildCount();
      Rect r = new Rect();
      for (int i = 0; i < childCount; i++) {
        View child = getChildAt(i);
        int left = child.getLeft();
        int right = child.getRight();
        int bottom = child.getBottom();
        int top = child.getTop();
        r.set(left, top, right, bottom);
        if (r.contains((int) e.getX(), (int) e.getY())) {
          // Visible children start at leftIndex + 1; for example, leftIndex 4 and child 2 give
          // position 7.
          int position = info.leftIndex + 1 + i;
          long id = adapter.getItemId(position);

          if (itemLongClickedListener != null)
            itemLongClickedListener.onItemLongClick(HorizontalListView.this, child, position, id);
        }
      }
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
      // Stops a parent from taking over the drag once horizontal scrolling starts.
      getParent().requestDisallowInterceptTouchEvent(true);
      synchronized (HorizontalListView.this) {
        // distanceX is positive when the finger moves left, so the offset grows; clamping happens
        // in onLayout.
        info.nextX = (int) (info.nextX + distanceX);
      }
      requestLayout();
      return true;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
      int childCount = getChildCount();
      Rect r = new Rect();
      for (int i = 0; i < childCount; i++) {
        View child = getChildAt(i);
        int left = child.getLeft();
        int right = child.getRight();
        int bottom = child.getBottom();
        int top = child.getTop();
        r.set(left, top, right, bottom);
        if (r.contains((int) e.getX(), (int) e.getY())) {
          int position = info.leftIndex + 1 + i;
          long id = adapter.getItemId(position);

          if (itemClickedListener != null)
            itemClickedListener.onItemClick(HorizontalListView.this, child, position, id);

          if (itemSelectedListener != null)
            itemSelectedListener.onItemSelected(HorizontalListView.this, child, position, id);
        }
      }

      return true;
    }
  };

  private DataSetObserver dataObserver = new DataSetObserver() {
    @Override
    public void onChanged() {
      synchronized (HorizontalListView.this) {
        // Only a flag is set here; the next layout rebuilds the children while keeping the scroll
        // position.
        dataChanged = true;
      }
      setEmptyView(getEmptyView());
      invalidate();
      requestLayout();
    }

    @Override
    public void onInvalidated() {
      // Invalidation discards the children and returns to the start.
      reset();
      invalidate();
      requestLayout();
    }
  };

}
