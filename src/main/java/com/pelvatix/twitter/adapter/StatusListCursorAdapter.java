/*
 * Binds status rows from a database cursor to list item views and shows retweets using the
 * original text and date. Each row loads its avatar, and optional media, through BitmapManager
 * with a loader that fetches over one pooled HTTP client. newView inflates the row and caches its
 * child views in a ViewHolder. On the first call, newView also resolves the cursor's column
 * indexes into a static ColumnIndex that bindView then reads for every row. Row, text and handle
 * taps open the status or user detail screen through startActivityForResult and then notify the
 * optional listeners.
 */
package com.pelvatix.twitter.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvatix.oxygen.R;
import com.pelvatix.twitter.TwitterConstants;
import com.pelvatix.twitter.ui.StatusDetailActivity;
import com.pelvatix.twitter.ui.UserDetailActivity;
import com.pelvatix.twitter.util.AppUtils;
import com.pelvatix.util.BitmapLoader;
import com.pelvatix.util.BitmapManager;

import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpParams;

public class StatusListCursorAdapter extends CursorAdapter {

	/**
	 * Called with the status id after the detail screen has already been started.
	 */
	public static interface OnItemClickListener {

		void onClick(String id);

	};
	
	/**
	 * Caches child views found in newView so that bindView avoids repeated findViewById lookups on
	 * recycled rows.
	 */
	static class ViewHolder {

		TextView textViewRT = null;

		TextView textView1 = null;

		TextView textView11 = null;

		TextView textView2 = null;

		TextView textView3 = null;

		ImageView imageView1 = null;

		ImageView imageViewHandle = null;
		
		ImageView imageView2 = null;

	};

	/**
	 * Holds the cursor's column positions, looked up by name once. A column that is missing gets
	 * the index -1 from getColumnIndex.
	 */
	static class ColumnIndex {
		
		private int idx_oText;
		private int idx_oCreateDate;
		private int idx_retweetUserName;
		private int idx_retweetUserScreenName;
		private int idx_name;
		private int idx_retweet;
		private int idx_screenName;
		private int idx_text;
		private int idx_createDate;
		private int idx_profileImageUrl;
		private int idx_mediaUrl;
		private int idx_uId;
		private int idx_sId;
		
		private ColumnIndex(final Cursor cursor) {
			idx_oText = cursor.getColumnIndex("oText");
			idx_oCreateDate = cursor.getColumnIndex("oCreateDate");
			idx_retweetUserName = cursor.getColumnIndex("retweetUserName");
			idx_retweetUserScreenName = cursor.getColumnIndex("retweetUserScreenName");
			idx_name = cursor.getColumnIndex("name");
			idx_retweet = cursor.getColumnIndex("retweet");
			idx_screenName = cursor.getColumnIndex("screenName");
			idx_text = cursor.getColumnIndex("text");
			idx_createDate = cursor.getColumnIndex("createDate");
			idx_profileImageUrl = cursor.getColumnIndex("profileImageUrl");
			idx_mediaUrl = cursor.getColumnIndex("mediaUrl");
			idx_uId = cursor.getColumnIndex("uId");
			idx_sId = cursor.getColumnIndex("sId");
		}
		
		
	}
	
	/**
	 * Static, so it is filled from the first cursor seen by any instance and reused by every
	 * instance after that. All cursors bound here need the same column layout.
	 */
	private static ColumnIndex cIndex = null;

	private LayoutInflater mInflater;

	private OnItemClickListener clickListener;

	private OnImageClickListener iClickListener;

	/**
	 * Shown to the left of the retweet label. It is loaded once per adapter and given fixed bounds
	 * in the constructor.
	 */
	private Drawable retweetDrawable;
	
	/**
	 * One HTTP client with a thread-safe connection pool, shared by all image loads.
	 */
	private static final HttpClient HTTP_CLIENT = createHttpClient();

	/**
	 * The first client only supplies default parameters and its scheme registry. The returned
	 * client reuses both but adds a ThreadSafeClientConnManager so concurrent image loads can
	 * share connections.
	 */
	private static HttpClient createHttpClient() {
		DefaultHttpClient base = new DefaultHttpClient();
		HttpParams params = base.getParams();
		return new DefaultHttpClient(new ThreadSafeClientConnManager(params,
		        base.getConnectionManager().getSchemeRegistry()), params);
	}

	/**
	 * Each load uses the shared HTTP client and hands back the open response stream for
	 * BitmapManager to read.
	 */
	public final BitmapLoader BITMAP_LOADER = new BitmapLoader() {

		@Override
		public InputStream load(final String url) throws Exception {
			HttpClient httpclient = HTTP_CLIENT;
			HttpGet httpget = new HttpGet(url);
			HttpResponse response = httpclient.execute(httpget);
			// The stream is backed by the pooled connection, so the connection returns to the pool
			// only after the reader consumes or closes it.
			return response.getEntity().getContent();
		}

	};
	
	
    /**
     * Receives the user id after the user detail screen has been launched from the handle image.
     */
    public static interface OnImageClickListener {
    	
    	void onClick(String id);
    	
    };
    
    
	/**
	 * Put into every detail Intent under the "eventId" extra.
	 */
	protected String eventId;
	private boolean enableUserImageClick;
	
	/**
	 * The context must be an Activity, because the click handlers cast mContext to Activity to
	 * call startActivityForResult.
	 */
	public StatusListCursorAdapter(final Context context,
	        final OnItemClickListener clickListener,
	        final OnImageClickListener iClickListener, boolean enableUserImageClick, String eventId) {
		// Starts with no cursor and auto-requery off, so rows appear only after a cursor is
		// supplied later.
		super(context, null, false);
		this.mContext = context;
		this.clickListener = clickListener;
		this.iClickListener = iClickListener;
		this.enableUserImageClick = enableUserImageClick;
		this.eventId = eventId;
		retweetDrawable = context.getResources()
		        .getDrawable(R.drawable.ic_retweet);
		// setCompoundDrawables draws using the drawable's own bounds, so without this 40x40 bounds
		// call the icon would not be sized.
		retweetDrawable.setBounds(0, 0, 40, 40);
	}

	/**
	 * Fills a recycled row. Every view that one branch changes is reset in the other branch,
	 * because the same view may have shown a different kind of row before.
	 */
	@Override
	public void bindView(View view, final Context context,
			final Cursor cursor) {
		ViewHolder holder = (ViewHolder) view.getTag();
		holder.textView1.setText(cursor.getString(cIndex.idx_name));
		// The retweet flag is stored as an integer, and only the value 1 counts as true.
		boolean retweet = 1 ==  cursor.getInt(cIndex.idx_retweet);
		// For a retweet, the body and time come from oText and oCreateDate and the label names the
		// retweeting user. For example, "Ann retweeted" is shown above the original text.
		if (retweet) {
			holder.textViewRT.setVisibility(View.VISIBLE);
			holder.textViewRT.setCompoundDrawables(retweetDrawable, null, null, null);
			holder.textViewRT.setText(cursor.getString(
			         cIndex.idx_retweetUserName) + " retweeted");
			holder.textView2.setText(cursor.getString(cIndex.idx_oText));
			holder.textView3.setText(AppUtils.getListTimeString(context,
			            cursor.getString(cIndex.idx_oCreateDate)));
		} else {
			// The icon is cleared as well as hidden, so a row reused from a retweet does not keep
			// the drawable.
			holder.textViewRT.setVisibility(View.GONE);
			holder.textViewRT.setCompoundDrawables(null, null, null, null);
			holder.textView2.setText(cursor.getString(cIndex.idx_text));
			holder.textView3.setText(AppUtils.getListTimeString(context,
			        cursor.getString(cIndex.idx_createDate)));
		}
		holder.textView11.setText("@" + cursor.getString(cIndex.idx_screenName));
		// Runs after the body text has been set in either branch, so links are built from the text
		// that is actually shown.
		AppUtils.createUrlLinks(holder.textView2);
		// The placeholder is set before the load is requested, so a recycled row starts from the
		// default image and not from the previous row's picture.
		holder.imageView1.setImageResource(R.drawable.default_listitem_img);
		BitmapManager bitmapManager = BitmapManager.getInstance(context, 1);
		bitmapManager.setBitmap(holder.imageView1, BITMAP_LOADER,
		        cursor.getString(cIndex.idx_profileImageUrl));
		String mUrl = cursor.getString(cIndex.idx_mediaUrl);
		// Media is shown only when the subclass hook allows it and the URL is neither null nor
		// empty. Otherwise the image is hidden.
		if (displayMedia() && !TextUtils.isEmpty(mUrl)) {
			holder.imageView2.setVisibility(View.VISIBLE);
			BitmapManager bitmapManager2 = BitmapManager.getInstance(context, 1);
			bitmapManager2.setBitmap(holder.imageView2, BITMAP_LOADER, mUrl);
		} else {
			holder.imageView2.setVisibility(View.GONE);
		}
		final String uId = cursor.getString(cIndex.idx_uId);
		// When this is false, no handler is attached here. The listener goes on imageViewHandle,
		// not on the avatar imageView1.
		if (enableUserImageClick) {
			holder.imageViewHandle.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					launchUserDetail(uId);
					if (iClickListener != null) {
						iClickListener.onClick(uId);
					}
				}
			});
		}
		// Read once per bind and captured by both click handlers below.
		final String sId = cursor.getString(cIndex.idx_sId);
		view.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent detailIntent = new Intent(context,
				        StatusDetailActivity.class);
				detailIntent.putExtra("eventId", eventId);
				detailIntent.putExtra(TwitterConstants.STATUS_ID, sId);
				((Activity) mContext).startActivityForResult(detailIntent,
				        TwitterConstants.TWITTER_REQUEST_CODE);
				if (clickListener != null) {
					clickListener.onClick(sId);
				}
			}
		});
		// The body text gets the same handler as the row, so tapping the text also opens the
		// status detail.
		holder.textView2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent detailIntent = new Intent(context,
				        StatusDetailActivity.class);
				detailIntent.putExtra("eventId", eventId);
				detailIntent.putExtra(TwitterConstants.STATUS_ID, sId);
				((Activity) mContext).startActivityForResult(detailIntent,
				        TwitterConstants.TWITTER_REQUEST_CODE);
				if (clickListener != null) {
					clickListener.onClick(sId);
				}
			}
		});
	}

	/**
	 * Subclasses override this hook to inflate a different row layout. That layout still needs
	 * every view id that newView looks up.
	 */
	protected int getLayoutResourceId() {
		return R.layout.twitter_status_listitem;
	}
	
	/**
	 * Subclass hook; when it returns false, the media image is always hidden.
	 */
	protected boolean displayMedia() {
		return true;
	}
	
	/* (non-Javadoc)
	 * @see android.support.v4.widget.CursorAdapter#newView(android.content.Context, android.database.Cursor, android.view.ViewGroup)
	 */
	@Override
	public View newView(final Context context,
			final Cursor cursor, final ViewGroup parent) {
		mInflater = LayoutInflater.from(context);
		View v = mInflater.inflate(getLayoutResourceId(), null);
		ViewHolder holder = new ViewHolder();
		v.setTag(holder);
		holder.textViewRT = (TextView) v.findViewById(R.id.retweet_text);
		holder.textView1 = (TextView) v.findViewById(com.pelvatix.sso.R.id.text1);
		holder.textView11 = (TextView) v.findViewById(R.id.text11);
		holder.textView2 = (TextView) v.findViewById(com.pelvatix.sso.R.id.text2);
		holder.textView3 = (TextView) v.findViewById(com.pelvatix.sso.R.id.text3);
		holder.imageView1 = (ImageView) v.findViewById(com.pelvatix.sso.R.id.image1);
		holder.imageViewHandle = (ImageView) v.findViewById(R.id.image_handle);
		holder.imageView2 = (ImageView) v.findViewById(R.id.image2);
		// Only the first cursor passed to newView is used to build the static column map.
		if (cIndex == null) {
			cIndex = new ColumnIndex(cursor);
		}
		return v;
	}
	
    /**
     * Uses mContext, so the adapter must have been created with an Activity.
     */
    private void launchUserDetail(String uId) {
    	Intent detailIntent = new Intent(mContext, UserDetailActivity.class);
    	detailIntent.putExtra("eventId", eventId);
    	detailIntent.putExtra(TwitterConstants.USER_ID, uId);
    	((Activity) mContext).startActivityForResult(detailIntent,
    	        TwitterConstants.TWITTER_REQUEST_CODE);	    	
	}
	
}
