/*
 * Base for views placed in a BarView row: subclasses create the view in onCreate, and build gives
 * it an id, tags it with the item, adds it and positions it with RelativeLayout rules. Left and
 * right items chain inward from their edges through the bar's lastLeftId and lastRightId.
 * expandActionView needs build to have run first, since it reads barview.
 */
package com.pelvatix.unity;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public abstract class BarItem
{
    protected BarView barview;
    
    /**
     * Places this BarItem in a BarView
     *
     * @param bar
     *            the BarView to add this BarItem to
     * @param side
     *            ON_LEFT or ON_RIGHT
     * @return this BarItem for chaining calls
     */
    public BarItem build(BarView bar, int side)
    {
    	this.barview = bar;
        View v = onCreate(barview.getContext(), barview.getDisplayMetrics());
        // The id is the child count before adding plus one, so the first item gets 1 and no id is
        // ever 0, the value the bar uses for an empty side.
        v.setId(barview.barFrame.getChildCount()+1);
        v.setTag(this);
        // Added before the rules are set so the view holds RelativeLayout params, which addRule
        // casts to.
        barview.barFrame.addView(v);
        addRule(v, RelativeLayout.CENTER_VERTICAL);
        if(side == BarView.ON_LEFT) {
            if(barview.lastLeftId == 0) {
            	addRule(v, RelativeLayout.ALIGN_PARENT_LEFT);
            	barview.lastLeftId = v.getId();
            }else {
            	// Each new left item sits right of the previous one, so left items run from the
            	// edge in build order.
            	addRule(v, RelativeLayout.RIGHT_OF, barview.lastLeftId);
            	barview.lastLeftId = v.getId();
            }
        } else {
            if(barview.lastRightId == 0) {
            	addRule(v, RelativeLayout.ALIGN_PARENT_RIGHT);
            	barview.lastRightId = v.getId();
            }else {
            	// Right items mirror this, running leftward from the right edge.
            	addRule(v, RelativeLayout.LEFT_OF, barview.lastRightId);
            	barview.lastRightId = v.getId();
            }
        }
        return this;
    }

    private static void addRule(View v, int verb) {
    	RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams)v.getLayoutParams();
    	p.addRule(verb);
    	v.setLayoutParams(p);
    }

    private static void addRule(View v, int verb, int anchor) {
    	RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams)v.getLayoutParams();
    	p.addRule(verb, anchor);
    	v.setLayoutParams(p);
    }
    

    View getActionView(Context context, DisplayMetrics metrics) {
    	return null;
    }
    
    public void expandActionView() {
    	View expanded = getActionView(barview.getContext(), barview.getDisplayMetrics());
		
    	
        // Grows vertically from zero to full height, width unchanged, over 300 ms, then joins the
        // frame under the bar row.
        ScaleAnimation anim = new ScaleAnimation(1f, 1f, 0f, 1f);
        anim.setDuration(300L);
        expanded.startAnimation(anim);
        barview.actionViewFrame.addView(expanded);
    }
    
    private ImageView getDivider(Context context)
    {
        ImageView v = new ImageView(context);
        v.setImageDrawable(Drawables.getDivider());
        // 2 pixels wide and the parent's full height.
        ViewGroup.LayoutParams p = new ViewGroup.LayoutParams(2, ViewGroup.LayoutParams.MATCH_PARENT);
        v.setLayoutParams(p);
        return v;
    }
    /**
     * Creates the view for this BarView item
     *
     * @param context
     *            the context for the new view
     * @param metrics
     *            DisplayMetrics derived from the context
     * @return the created view
     */
    abstract View onCreate(Context context, DisplayMetrics metrics);
}
