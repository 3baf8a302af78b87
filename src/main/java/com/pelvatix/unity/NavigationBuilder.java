/*
 * Builds a vertical list of navigation rows (icon items, category labels, separators and arbitrary
 * views) inside a scroll view through chained calls that each return the builder. Rows appear in
 * the order the add calls are made, and build() hands back the scroll view that holds them. Sizes
 * are given in dp and turned into pixels with the display density read once in the constructor. An
 * icon item's click first notifies the NavigationPanel and then fires its PendingIntent, so the
 * panel can finish the activity or collapse before the target opens.
 */
package com.pelvatix.unity;

import android.app.PendingIntent;
import android.app.PendingIntent.CanceledException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;

public class NavigationBuilder {
    /**
     * Padding and height are dp values; each use multiplies by metrics.density, so at density 2.0
     * a pad of 15 becomes 30 px and a height of 65 becomes 130 px.
     */
    private final static int ICON_ITEM_PAD = 15;
    private final static int ICON_ITEM_HEIGHT_DP = 65;
    private static final int CATEGORY_PAD = 5;
    /**
     * #AARRGGBB strings: translucent white for category text over a translucent black band.
     */
    private static final int CATEGORY_TEXT_COLOR = Color.parseColor("#60FFFFFF");
    private static final int CATEGORY_BACKGROUND_COLOR = Color.parseColor("#30000000");
    private Context context;
    private LinearLayout layout;
    private ScrollView scrollview;
    /**
     * Filled by the constructor; every pixel size computed by the add methods depends on it.
     */
    private DisplayMetrics metrics = new DisplayMetrics();
    private NavigationPanel panel;
    public NavigationBuilder(Context context, NavigationPanel panel) {
        this.context = context;
        this.panel = panel;
        layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        
        // This scroll view swallows touches while the panel is collapsed, so hidden rows can't be
        // clicked.
        scrollview = new NavigationScrollView(context);
        scrollview.setBackgroundDrawable(Drawables.getNavBackground());
        scrollview.addView(layout);
        scrollview.setVerticalScrollBarEnabled(false);
        
        WindowManager wmgr = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wmgr.getDefaultDisplay().getMetrics(metrics);
    }
    /**
     * Returns the same scroll view on every call; rows added afterwards still show because they go
     * into the layout it already holds.
     */
    public ScrollView build() {
        return scrollview;
    }
    
    public NavigationBuilder setBackgroundResource(int resid){
    	scrollview.setBackgroundResource(resid);
    	return this;
    }
    
    public NavigationBuilder setBackgroundColor(int color){
    	scrollview.setBackgroundColor(color);
    	return this;
    }
    
    /**
     * -1 is the sentinel for "no background resource", checked in the four-argument overload.
     */
    public NavigationBuilder addIconItem(int iconResourceId, String text, final String viewActionUri) {
    	return addIconItem(iconResourceId, -1, text, viewActionUri);
    }
    
    public NavigationBuilder addIconItem(int iconResourceId, int backgroundResourceId, String text, final String viewActionUri) {
    	int flags = 0;
        // Wraps a VIEW intent for the URI in a PendingIntent, so URI items and PendingIntent items
        // share one click path.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(viewActionUri));
        PendingIntent pending = PendingIntent.getActivity(context, 0, intent, flags);
        return addIconItem(iconResourceId, backgroundResourceId, text, pending);
    }
    
    public NavigationBuilder addIconItem(int iconResourceId, String text, final PendingIntent pending) {
    	return addIconItem(iconResourceId, -1, text, pending);
    }
    
    public NavigationBuilder addIconItem(int iconResourceId, int backgroundResourceId, String text, final PendingIntent pending) {
        // Pixel padding used both around the text and between the icon and the text.
        int pad = (int) (ICON_ITEM_PAD * metrics.density);
        final TextView textView = new TextView(context);
        // With -1 the TextView keeps its default background.
        if (backgroundResourceId!=-1) textView.setBackgroundResource(backgroundResourceId);
        textView.setText(text);
        textView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
        // Fills the parent's width and has a fixed height of 65 dp, whatever the text length.
        textView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, (int)(ICON_ITEM_HEIGHT_DP*metrics.density)));
        textView.setPadding(pad, pad, pad, pad);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        // The icon goes on the left at its intrinsic size; the zeros mean no drawable on the other
        // sides.
        textView.setCompoundDrawablesWithIntrinsicBounds(iconResourceId,0,0,0);
        textView.setCompoundDrawablePadding(pad);
        textView.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                try {
                	// The panel runs first; the intent is sent only if one was given, so a null
                	// PendingIntent gives an item that just closes the panel.
                	panel.onItemClick(v);
                    if (pending!=null) pending.send();
                } catch (CanceledException e) {
                    // onClick can't throw checked exceptions, so a cancelled PendingIntent is
                    // rethrown as unchecked.
                    throw new RuntimeException(e);
                }
            }
        });
        layout.addView(textView);
        return this;
    }
    
    public NavigationBuilder addSeparator(int resourceId) {
        ImageView imageView = new ImageView(context);
        imageView.setImageResource(resourceId);
        layout.addView(imageView);
		return this;
    }
    
    /**
     * The view is appended as is, in call order, with no padding or sizing applied.
     */
    public NavigationBuilder addView(View view) {
        layout.addView(view);
        return this;
    }
    
    public NavigationBuilder addCategory(String name) {
    	return addCategory(-1, name);
    }
    
    public NavigationBuilder addCategory(int backgroundResourceId, String name) {
        int pad = (int) (CATEGORY_PAD * metrics.density);
        final TextView textView = new TextView(context);
        textView.setText(name);
        textView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
        // -1 selects the default translucent band; any other value is used as a drawable resource.
        if (backgroundResourceId == -1){
        	textView.setBackgroundColor(CATEGORY_BACKGROUND_COLOR);
        } else {
        	textView.setBackgroundResource(backgroundResourceId);
        }
        // Set after setTextAppearance, so this colour replaces the one the appearance applied.
        textView.setTextColor(CATEGORY_TEXT_COLOR);
        textView.setPadding(pad, pad, pad, pad);
        layout.addView(textView);
        return this;
    }
}
