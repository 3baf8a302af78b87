/*
 * Stand-in for cardview-v7's android.support.v7.widget.CardView: a FrameLayout drawn as a card,
 * a white rounded rectangle (2dp corners) raised 2dp, unless the layout gives it a background.
 * The app only shows and hides it.
 */
package android.support.v7.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CardView extends FrameLayout {

    public CardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float dp = context.getResources().getDisplayMetrics().density;
        if (getBackground() == null) {
            GradientDrawable card = new GradientDrawable();
            card.setColor(Color.WHITE);
            card.setCornerRadius(2 * dp);
            setBackground(card);
        }
        setElevation(2 * dp);
        setClipToOutline(true);
    }
}
