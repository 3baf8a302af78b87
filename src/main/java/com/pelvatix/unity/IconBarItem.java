/*
 * Builds a 50 dp square icon for the bar, whose clicks go through dispatchOnClick to a listener
 * held by weak reference. Factory methods take the icon from a resource, a Drawable, or the shared
 * search and remote icons. They either accept a listener or wrap a PendingIntent in one. Wrapped
 * listeners are also stored in ownedListener, so only they stay alive without an outside
 * reference.
 */
package com.pelvatix.unity;

import android.app.PendingIntent;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

public class IconBarItem extends BarItem {
  private Drawable icon;
  /**
   * A listener passed in by the caller is held only weakly, so the caller must keep it reachable
   * or clicks are silently dropped.
   */
  private WeakReference<View.OnClickListener> onClickListener;
  /**
   * Strong reference to a listener this class built itself from a PendingIntent.
   */
  private View.OnClickListener ownedListener;

  /**
   * Leaves icon and listener unset, so the view shows no image and clicks do nothing until
   * setOnClickListener is called.
   */
  protected IconBarItem() {
    super();
  }
  
  protected void dispatchOnClick(View v) {
    if (onClickListener != null) {
      View.OnClickListener listener = onClickListener.get();
      if (listener != null)
        listener.onClick(v);
    }
  }

  /**
   * Replaces the weak target but leaves ownedListener unchanged, so a PendingIntent listener set
   * at creation stays referenced yet no longer receives clicks.
   */
  public IconBarItem setOnClickListener(View.OnClickListener listener) {
    onClickListener = new WeakReference<View.OnClickListener>(listener);
    return this;
  }

  public static IconBarItem create(Drawable icon) {
    return new IconBarItem(icon, null);
  }

  public static IconBarItem create(Context context, int iconResourceId) {
    return new IconBarItem(context.getResources().getDrawable(iconResourceId), null);
  }

  public static IconBarItem create(Context context, int iconResourceId, View.OnClickListener listener) {
    return new IconBarItem(context.getResources().getDrawable(iconResourceId), listener);
  }

  public static IconBarItem create(Context context, int iconResourceId, PendingIntent pending) {
    return new IconBarItem(context.getResources().getDrawable(iconResourceId), new PendingClickListener(pending));
  }

  public static IconBarItem createSearch(PendingIntent pending) {
    return new IconBarItem(Drawables.getSearchIcon(), new PendingClickListener(pending));
  }

  public static IconBarItem createSearch(View.OnClickListener listener) {
    return new IconBarItem(Drawables.getSearchIcon(), listener);
  }

  public static IconBarItem createRemote(PendingIntent pending) {
    return new IconBarItem(Drawables.getRemoteIcon(), new PendingClickListener(pending));
  }

  public static IconBarItem createRemote(View.OnClickListener listener) {
    return new IconBarItem(Drawables.getRemoteIcon(), listener);
  }
  
  private IconBarItem(Drawable icon, View.OnClickListener listener) {
    this.icon = icon;
    // A null listener still gets a wrapper whose get returns null, so dispatchOnClick simply does
    // nothing.
    this.onClickListener = new WeakReference<View.OnClickListener>(listener);
    if (listener instanceof PendingClickListener)
      this.ownedListener = listener;
  }

  /**
   * Utility class for executing PendingIntent from a BarItem
   */
  private static class PendingClickListener implements View.OnClickListener {
    private PendingIntent pending;

    public PendingClickListener(PendingIntent pending) {
      this.pending = pending;
    }

    @Override
    public void onClick(View v) {
      try {
        pending.send();
      } catch (PendingIntent.CanceledException e) {
        // A canceled PendingIntent surfaces as an unchecked exception from the click handler.
        throw new RuntimeException(e);
      }
    }
  }

  @Override
  protected View onCreate(Context context, DisplayMetrics metrics) {
    ImageView v = new ImageView(context);
    v.setImageDrawable(icon);
    v.setScaleType(ImageView.ScaleType.CENTER_CROP);
    // At density 1.5, for example, the icon is 75 by 75 px, right-aligned within a LinearLayout
    // parent.
    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams((int) (50 * metrics.density), (int) (50 * metrics.density));
    p.gravity = Gravity.RIGHT;
    v.setLayoutParams(p);
    // The listener is looked up at click time, so a later setOnClickListener applies to a view
    // that already exists.
    v.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dispatchOnClick(v);
      }
    });
    return v;
  }
}
