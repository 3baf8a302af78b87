package com.pelvatix.ads;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.graphics.drawable.shapes.RectShape;
import android.util.Log;

/**
 * Factory class for drawables
 */
public class DrawableFactory {
	/** Create a green arrow drawable */
	public static Drawable getArrow() {
		// setup shape
		Path p = new Path();
		p.moveTo(10, 0);
		p.lineTo(30, 0);
		p.lineTo(30, 20);
		p.lineTo(40, 20);
		p.lineTo(20, 40);
		p.lineTo(0, 20);
		p.lineTo(10, 20);
		p.lineTo(10, 0);

		// setup drawable/color
		PathShape s = new PathShape(p, 40, 40);
		PaintDrawable d = new PaintDrawable(Color.GREEN);
		d.setShape(s);
		d.setIntrinsicHeight(40);
		d.setIntrinsicWidth(40);

		return d;
	}

	/** Create a shadow/background for the buttons */
	public static Drawable getShadow() {
		RectShape s = new RectShape();
		PaintDrawable d = new PaintDrawable(Color.argb(10, 0, 0, 0));
		d.setShape(s);
		d.setIntrinsicHeight(40);
		d.setIntrinsicWidth(40);
		return d;
	}
	/*Function to get the drawable id*/
	public static int getDrawableId(Context context, String resourceName) {
		// look the drawable up in the app's own package
		String packageName = context.getPackageName();
		int resourceId = context.getResources().getIdentifier(resourceName,
				"drawable", packageName);
		if (resourceId == 0) {
			Log.d("APPSWITCH", String.format(
					"Resource %s was not found in package %s.", resourceName,
					packageName));
		}

		return resourceId;
	}
}
