/*
 * The bar and navigation panel art, built in code: plain solid placeholder shapes, each in its own
 * colour.
 */
package com.pelvatix.unity;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.Shape;

/**
 * Each call builds a new drawable, so a caller can change its bounds, alpha or state without
 * affecting the others.
 */
public final class Drawables {

    /**
     * Intrinsic width and height in pixels, not scaled by screen density.
     */
    private static final int ICON_SIZE = 48;

    private Drawables() {
    }

    public static Drawable getNavBackground() {
        // ColorDrawable has no intrinsic size, so the background fills whatever bounds its view
        // gives it.
        return new ColorDrawable(0xFF2B2B2B);
    }

    public static Drawable getDivider() {
        return new ColorDrawable(0xFF888888);
    }

    public static Drawable getSearchIcon() {
        return icon(new OvalShape(), 0xFF1E88E5);
    }

    public static Drawable getRemoteIcon() {
        return icon(new RectShape(), 0xFF43A047);
    }

    public static Drawable getListIcon() {
        return icon(new RectShape(), 0xFFFB8C00);
    }

    public static Drawable getGridIcon() {
        return icon(new OvalShape(), 0xFF8E24AA);
    }

    /**
     * The shape only decides round or square; the paint fills it with the colour, and the 48 by 48
     * size is what a view uses when it has no other size.
     */
    private static Drawable icon(Shape shape, int color) {
        ShapeDrawable drawable = new ShapeDrawable(shape);
        drawable.getPaint().setColor(color);
        drawable.setIntrinsicWidth(ICON_SIZE);
        drawable.setIntrinsicHeight(ICON_SIZE);
        return drawable;
    }
}
