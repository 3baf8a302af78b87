package com.pelvatix.ads;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvatix.android.analytics.Track;
import com.pelvatix.mammoth.HttpClientFactory;
import com.pelvatix.oxygen.R;
import com.pelvatix.thebe.util.AppUtil;
import com.pelvatix.thebe.util.MediaPlayerActivity;
import com.pelvatix.util.AsyncWorker;
import com.pelvatix.util.BitmapManager;
import com.pelvatix.util.ConfigManager;
import com.pelvatix.util.FileCache;
import com.pelvatix.util.Logger;
import com.pelvatix.util.PackageUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

/**
 * Gallery widget that shows the ad thumbnails loaded from the server
 * 
 */
public class AdGallery extends Gallery {

	// screen size classes, derived from AppUtil.getScreenSize
	private static final int SCREEN_SIZE_NORMAL = 0;
	private static final int SCREEN_SIZE_LARGE = 1;
	private static final int SCREEN_SIZE_XLARGE = 2;
	private static final int SCREEN_SIZE_NORMAL_XHD = 3;

	//adgallery config parameters
	private Config config = ConfigManager.load(Config.class);
	private int scSize = SCREEN_SIZE_NORMAL;
	private DisplayMetrics metrics;
	private Context context;
	private BitmapManager bitmapManager;
	private ArrayList<AdItem> ads;
	private long mLastScrollEvent;
		
	private FileCache fileCache;

	/** Normal adgallery initialization */
	public AdGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		metrics = context.getResources().getDisplayMetrics();
		this.context = context;
		bitmapManager = BitmapManager.getInstance(context, 1);
		fileCache = new FileCache(context);

		setFadingEdgeLength(0);

		// show dialog on click
		setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View view,
					int position, long arg3) {
				Activity activity = (Activity) view.getContext();
				AdItem ad = ads.get(position);
				Track.event("Ads", "AdBannerThumbnailClick", ad.webUrl);
				Dialog dialog = createDialog(ad.webUrl);
				if (!activity.isFinishing()) {
					dialog.show();
				}
			}
		});

		// there is probably a nicer way to do this
		int size = AppUtil.getScreenSize(context);
		if (size == 4) {
			this.scSize = SCREEN_SIZE_XLARGE;
			setMinimumHeight(dip(200));
		} else if (size == 3) {
			this.scSize = SCREEN_SIZE_LARGE;
			setMinimumHeight(dip(200));
		} else if (size == 2) {
			this.scSize = SCREEN_SIZE_NORMAL;
			setMinimumHeight(dip(200));
		} else {
			this.scSize = SCREEN_SIZE_NORMAL;
			setMinimumHeight(dip(200));
		}
	}

	// turn DIP into pixels to work around screen density differences
	public int dip(int sizein) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				sizein, metrics);
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();

		if (ads == null || ads.size() == 0) {
			// bootstrap the adgallery xml if loading for the first time
			new XmlTask().execute();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// update the selection if the user is no longer touching the scroller
		long now = SystemClock.uptimeMillis();
		if (Math.abs(now - mLastScrollEvent) > 1000)
			super.onLayout(changed, l, t, r, b);
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		// set the time of the last scroll event
		mLastScrollEvent = SystemClock.uptimeMillis();
		return super.onScroll(e1, e2, distanceX, distanceY);
	}

	/** Full-screen dialog showing the ad's web page */
	protected Dialog createDialog(String url) {
		//create a dialog that is not a "dialog"
		Dialog dialog = new Dialog(getContext(),
				android.R.style.Theme_Translucent_NoTitleBar);

		// get the layout
		View interstitial = getInterstitial(getContext(), dialog, url);
		dialog.setContentView(interstitial);

		return dialog;
	}

	/** Create interstitial controls */
	protected View getInterstitial(Context context, final Dialog dialog,
			String url) {
		FrameLayout frame = new FrameLayout(context); // root viewgroup

		/** Create custom WebView */
		WebView webview = new WebView(context);

		final ImageView close = new ImageView(context);
		final TextView loading = new TextView(context);

		frame.setBackgroundColor(Color.parseColor("#D0030017"));

		// set parameters for the loading text
		FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		p.gravity = Gravity.CENTER;
		loading.setTextAppearance(context, android.R.style.TextAppearance_Medium);
		loading.setLayoutParams(p);
		loading.setText("Loading...");
		loading.setTextColor(Color.WHITE);

		close.setVisibility(View.GONE);

		// transparent webview background
		webview.setBackgroundColor(0x000000);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.addJavascriptInterface(new JavaScriptInterface(), "interstitial");

		// set the interaction with the Web view
		webview.setWebViewClient(new WebViewClient() {
			boolean overrideload = false;
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Uri uri = Uri.parse(url);
				if (overrideload) {
					// if full ad loaded, pass uri to app action processor
					doAppAction(uri);
				}
				return overrideload;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// show close button, allow link to be opened
				close.setVisibility(View.VISIBLE);
				overrideload = true;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// hide webview
				webview.setVisibility(View.INVISIBLE);

				// Set the loading text to the description or ask to check
				// connectivity, based on the airplane mode.
				if (airPlaneModeOn()) {
					loading.setText("The Feature needs internet connectivity");
				} else {
					loading.setText("Error loading content. " + description);
				}
			}
		});

		webview.loadUrl(url); // warm up the page

		// setup close button
		close.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// exit when user clicks the close button
				dialog.cancel();
			}
		});

		// set options for close button
		FrameLayout.LayoutParams pclose = new FrameLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		pclose.gravity = Gravity.RIGHT; // right floated
		close.setLayoutParams(pclose);
		close.setImageResource(DrawableFactory.getDrawableId(context,
				"ads_close"));

		// Wrap controls in the frame layout
		frame.addView(loading);
		frame.addView(webview);
		frame.addView(close);

		return frame;
	}

	// Function to check if it is Airplane mode or not
	public boolean airPlaneModeOn() {
		return Settings.System.getInt(context.getContentResolver(),
				Settings.System.AIRPLANE_MODE_ON, 0) == 1;
	}

	/** Open external apps */
	public void doAppAction(Uri uri) {
		uri = adjustUriForInternalWebView(uri);

		String packageName = uri.getHost();
		Track.event("Ads", "LinkOut", uri.toString());

		if (uri.getScheme().equals("launch")) {
			// try to launch the app - if we can't launch the app,
			// prompt for download.
			Intent launch = PackageUtil.getLaunchIntent(getContext(),
					packageName);
			if (launch != null) {
				getContext().startActivity(launch);
			} else {
				getContext().startActivity(PackageUtil.getMarketIntent(
						packageName));
			}
		} else {
			// figure out if we can handle it
			if (!PackageUtil.isIntentAvailable(this.getContext(), uri)) {

				// if we can't handle it, and we're an app, open the playstore
				if (uri.getScheme().equals("app")) {
					Uri market = Uri.parse(String.format(
							"market://details?id=%s", uri.getHost()));
					getContext().startActivity(
							new Intent(Intent.ACTION_VIEW, market));
					return;
				} else {
					Toast.makeText(
							this.getContext(),
							"There was an error launching the application.",
							Toast.LENGTH_LONG).show();
				}
			}

			// launch from intent
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				getContext().startActivity(intent);
			} catch (Exception exception) {
				Toast.makeText(this.getContext(),
						"There was an error launching the application.",
						Toast.LENGTH_LONG).show();
			}
		}
	}

	private Uri adjustUriForInternalWebView(Uri uri) {
		// If the uri scheme is HTTP or HTTPS and the intWV query parameter
		// is "1", open it inside the internal WebView
		if (uri.getScheme().toLowerCase().startsWith("http")) {
			String qWV = uri.getQueryParameter("intWV");
			if ("1".equals(qWV)) {
				uri = Uri.parse("app_internal://com.pelvatix.thebe/webview?url="
						+ Uri.encode(uri.toString()));
			}
		}
		return uri;
	}

	class ThumbAdapter extends BaseAdapter {
		private ArrayList<AdItem> ads;

		public ThumbAdapter(ArrayList<AdItem> List) {
			ads = List;
		}

		public int getCount() {
			return ads.size();
		}

		public Object getItem(int position) {
			return ads.get(position);
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView ret = null;
			if (convertView == null) {
				ret = new ImageView(context);
				ret.setScaleType(ImageView.ScaleType.FIT_XY);
				setLayoutParamsAndPaddingBasedOnScreenSize(ret);
			} else {
				ret = (ImageView) convertView;
			}

			// set the blank image (shadow), while we grab the thumbnail
			ret.setImageResource(R.drawable.ads_shadow);

			// get the url from the ads array
			String url = ads.get(position).imgUrl;

			// drop the bitmap manager on it
			bitmapManager.setBitmap(ret, AppUtil.BITMAP_LOADER, url);
			return ret;
		}

		// set layout parameters for different screen size/density
		private void setLayoutParamsAndPaddingBasedOnScreenSize(ImageView imageView) {
			if (scSize == SCREEN_SIZE_XLARGE) {
				imageView.setLayoutParams(new LayoutParams(dip(342), dip(200)));
			} else if (scSize == SCREEN_SIZE_LARGE) {
				imageView.setLayoutParams(new LayoutParams(dip(342), dip(200)));
			} else if (scSize == SCREEN_SIZE_NORMAL) {
				imageView.setLayoutParams(new LayoutParams(dip(342), dip(200)));
			} else {
				imageView.setLayoutParams(new LayoutParams(dip(342), dip(200)));
			}
		}
	}

	class XmlTask extends AsyncWorker {
		public void doInBackground() throws Exception {
			// get the ad xml
			String xmlurl = String.format(config.urlFormat, getContext()
					.getPackageName());

			// if the previous xml is there, and less than a day old,
			// then use that
			InputStream stream = fileCache.get(xmlurl,
					System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS);
			if (stream == null) {
				// make new request and push it to the fileCache
				stream = HttpClientFactory.doGet(xmlurl);
				fileCache.put(xmlurl, stream);
				stream = fileCache.get(xmlurl); // get the stream
			}
			try {
				ads = AdParser.parseStream(stream); // parse the stream
			} finally {
				stream.close(); // done with the stream
			}

			// if no ads parsed
			if (ads.size() == 0) {
				// Also need to clean the file
				fileCache.remove(xmlurl);
			}
			
			// seed the shuffle based off the current time
			long seed = System.nanoTime();
			Collections.shuffle(ads, new Random(seed)); // randomize the ads
		}

		public void onPostExecute() {
			setAdapter(new ThumbAdapter(ads));
			setSelection(1, true);
		}
	}

	/** Inner class which handles JS interface */
	private final class JavaScriptInterface {

		@JavascriptInterface
		public void launchActionViewIntent(final String uri) {
			((Activity) getContext()).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Intent i = new Intent(getContext(),MediaPlayerActivity.class);
					Logger.log(uri);
					i.putExtra("url", uri);
					getContext().startActivity(i);
				}
			});
		}
	}
}
