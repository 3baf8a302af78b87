/*
 * Displays a map of email addresses to display names as read-only contact handles, each drawn as
 * an image and made clickable to open that contact. setAddresses stores the map and rebuilds the
 * text, and the handle labels read names from the same map. The text is applied after a short
 * delay, and every finger lift sends an analytics event.
 */
package com.pelvatix.email.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.pelvatix.android.analytics.Track;
import com.pelvatix.oxygen.R;

import java.util.HashMap;

/**
 * 
 * Read-only view that shows email addresses as clickable contact handles
 * 
 */
public class EmailAddrTextView extends TextView {

	private LayoutInflater layoutInflater;
	/**
	 * Keys are addresses, and values are display names; a null value makes the handle show the
	 * address itself.
	 */
	private HashMap<String, String> emailMap = new HashMap<String, String>();

	private Activity activity;

	public EmailAddrTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// The cast requires an Activity context; any other context throws ClassCastException.
		activity = (Activity) context;
		layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public EmailAddrTextView(Context context) {
		super(context);
		activity = (Activity) context;
		layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public EmailAddrTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		activity = (Activity) context;
		layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void setAddresses(HashMap<String, String> eMap) {
		// Keeps the caller's map rather than a copy, and getBitmapFromHandle reads it while the
		// text is built.
		this.emailMap = eMap;
		populateMap();
	}

	public void getAddresses() {

	}

	private void populateMap() {
		SpannableStringBuilder ssb = new SpannableStringBuilder();
		int spanStart = 0;
		for (final String eId : emailMap.keySet()) {
			// Both offsets are local to each one-address SpannableString, so every span covers its
			// whole address.
			int spanEnd = eId.length();
			SpannableString ss = new SpannableString(eId);
			BitmapDrawable bmpDrawable = getBitmapFromHandle(eId);
			// Unlike the edit view, the handle keeps its full intrinsic width.
			bmpDrawable.setBounds(0, 0, bmpDrawable.getIntrinsicWidth()
					, bmpDrawable.getIntrinsicHeight());
			ss.setSpan(new ImageSpan(bmpDrawable), spanStart, spanEnd,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			setMovementMethod(LinkMovementMethod.getInstance());
			final String refId=eId;
			final String refName=emailMap.get(refId);
			ClickableSpan clickSpan = new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					Util.displayContact(activity, widget, refId, refName);
				}
			};

			ss.setSpan(clickSpan,spanStart,spanEnd,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			ssb.append(ss);
			// Two spaces keep adjacent handles apart.
			ssb.append(new SpannableString("  "));
		}
		setSpannableText(ssb);
	}

	private void setSpannableText(final Spannable ssb) {
		final Handler handler = new Handler();
		// Posted about 5 ms later on the calling thread's Looper, replacing the whole text at
		// once.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				setText(ssb);
			}
		}, 5);
	}

	private BitmapDrawable getBitmapFromHandle(String email) {
		View view = layoutInflater.inflate(R.layout.email_handle, null);
		String name = emailMap.get(email);
		if (name != null) {
			((TextView) view.findViewById(R.id.eText)).setText(name);
		} else {
			((TextView) view.findViewById(R.id.eText)).setText(email);
		}

		BitmapDrawable bitmapDrawable = (BitmapDrawable) Util
				.extractBitmapFromTextView(activity, view);

		return bitmapDrawable;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean rValue = false;
		try {
			this.getParent().requestDisallowInterceptTouchEvent(true);

			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_UP:
				// Sent on every finger lift over the view, not only when a handle is tapped.
				Track.event("EMAIL", "Email_Detail_View",
						"Add_Contact_To_Address_Book", null);
				this.getParent().requestDisallowInterceptTouchEvent(false);
				break;
			}
			rValue = super.onTouchEvent(event);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return rValue;

	}
}
