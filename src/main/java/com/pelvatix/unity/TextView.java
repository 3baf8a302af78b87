/*
 * A TextView that replaces its typeface with one loaded from assets at fonts/<name>.ttf, so "apex"
 * loads fonts/apex.ttf. Each loaded Typeface is cached by name in a static map shared by all
 * instances. The one-argument and three-argument constructors use "apex". The attribute
 * constructor uses the XML font name and keeps the default typeface when none is given.
 */
package com.pelvatix.unity;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import java.util.HashMap;

public class TextView extends android.widget.TextView {
	static HashMap<String, Typeface> TYPE_CACHE = new HashMap<>(4);

	public TextView(Context context) {
		super(context);
		setSpecialTypeface(context, "apex");
	}

	public TextView(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TextView, 0, 0);
		try {
			// first attribute of the TextView styleable: the font face name
			String fontFace = a.getString(0);

			if (fontFace != null) {
				setSpecialTypeface(context, fontFace);
			}
		} finally {
			a.recycle();
		}
	}

	public TextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setSpecialTypeface(context, "apex");
	}

	private void setSpecialTypeface(Context context, String fontFace) {
		// In the layout editor no font is loaded.
		if (isInEditMode()) {
			return;
		}

		Typeface customFont = TYPE_CACHE.get(fontFace);

		if (customFont == null) {
			customFont = Typeface.createFromAsset(context.getAssets(), String.format("fonts/%s.ttf", fontFace));
			TYPE_CACHE.put(fontFace, customFont);
		}

		final Typeface tf = getTypeface();

		// Passing the current style keeps any bold or italic already applied.
		if (tf == null)
			setTypeface(customFont);
		else
			setTypeface(customFont, tf.getStyle());
	}
}
