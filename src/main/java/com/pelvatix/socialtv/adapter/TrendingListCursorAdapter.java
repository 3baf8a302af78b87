/*
 * Binds trending-channel cursor rows to list items. The first newView call on any instance records
 * the column positions in a static ColumnIndex, which every later bindView uses. bindView shows
 * the title, an abbreviated viewer count and a channel logo whose URL is built from the configured
 * base, then sizes a percentage bar once layout has run. Subclasses choose the row layout through
 * getLayoutResourceId and can react to row clicks through onItemClick.
 */
package com.pelvatix.socialtv.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvatix.oxygen.R;
import com.pelvatix.socialtv.AppConfig;
import com.pelvatix.util.BitmapLoader;
import com.pelvatix.util.HttpBitmapLoader;
import com.pelvatix.util.BitmapManager;
import com.pelvatix.util.ConfigManager;

public class TrendingListCursorAdapter extends CursorAdapter {

	/**
	 * Static, so it is shared by all instances and subclasses; it is filled once from the first
	 * cursor seen, and every later cursor must use the same column order.
	 */
	private static ColumnIndex cIndex;
	/**
	 * Loaded once, when the class is initialised, and shared by every instance.
	 */
	private static AppConfig socialTVConfig = ConfigManager.load(AppConfig.class);
	private static int COUNT_THOUSAND = 1000;
	private static int COUNT_MILLION = 1000000;

	/**
	 * Appended to the configured logo base. For example, region "r1" and channel 5 give
	 * "?region=r1&channel=5&height=trim".
	 */
	private final static String GET_CHANNEL_LOGO_URL = "?region=%s&channel=%d&height=%s";
	
	private LayoutInflater mInflater;

	static class ViewHolder {
		TextView textView1 = null;
		TextView textView2 = null;
		ImageView imageView1 = null;
		ImageView imagePercent = null;
		ImageView imagePercentBg = null;
	}

	static class ColumnIndex {
		private int idx_strTitle;
		private int idx_intPercentage;
		private int idx_strRegionID;
		private int idx_intChannelPosition;
		private int idx_intViewerShipCount;
		
		private ColumnIndex(Cursor cursor){
			this.idx_strTitle = cursor.getColumnIndex("strTitle");
			this.idx_intPercentage = cursor.getColumnIndex("intPercentage");
			this.idx_strRegionID = cursor.getColumnIndex("strRegionID");
			this.idx_intChannelPosition = cursor.getColumnIndex("intChannelPosition");
			this.idx_intViewerShipCount = cursor.getColumnIndex("intViewerShipCount");
		}
	}

	public TrendingListCursorAdapter(Context context) {
		super(context, null, false);
		// mContext is the CursorAdapter field; the inflater is created once here and reused by
		// every newView call.
		mContext = context;	
		mInflater = LayoutInflater.from(mContext);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		final ViewHolder holder = (ViewHolder) view.getTag();
		holder.textView1.setText(cursor.getString(cIndex.idx_strTitle));
		// The count column is read as a string and converted by getAbbrevCount, which throws
		// NumberFormatException if the value is not an integer.
		holder.textView2.setText(getAbbrevCount(cursor
				.getString(cIndex.idx_intViewerShipCount)));
		String regionId = cursor.getString(cIndex.idx_strRegionID);
		int channelNum = cursor.getInt(cIndex.idx_intChannelPosition);
		
		String channelLogoUrl = socialTVConfig.channel_logo_url + String.format(GET_CHANNEL_LOGO_URL, regionId,channelNum, "trim");
		BitmapManager bitmapManager = BitmapManager.getInstance(context,1);
		// The default image is set first so a recycled row does not show the previous channel's
		// logo while the new one loads.
		holder.imageView1.setImageResource(R.drawable.default_listitem_img);
		bitmapManager.setBitmap(holder.imageView1,BITMAP_LOADER, channelLogoUrl);
		
		final int percent = cursor.getInt(cIndex.idx_intPercentage);
		
		// Size the percentage bar once the background has been laid out
		holder.imagePercentBg.post(new Runnable() {
			@Override
			public void run() {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.imagePercent.getLayoutParams();
				// The bar width is a share of the background width. For example, a background of
				// 400 px and a percent of 25 give 400 * 0.25 = 100 px. Posting to the background
				// view defers this until it has been measured, so getWidth is not still zero.
				params.width = (int) (holder.imagePercentBg.getWidth() * (percent / (float)100.0));
				holder.imagePercent.setLayoutParams(params);
				holder.imagePercent.requestLayout();				
			}
		});
		
		view.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onItemClick(v);
			}
		});
		
	}
	
	/**
	 * Empty hook called for every row click; override it to handle clicks.
	 */
	protected void onItemClick(View v) {
		
	}
	
	/**
	 * Overridden by subclasses to choose the row layout used in newView.
	 */
	protected int getLayoutResourceId() {
		return R.layout.socialtv_trending_listitem;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {		
		View view = mInflater.inflate(getLayoutResourceId(), null);
		ViewHolder holder = new ViewHolder();
		view.setTag(holder);
		holder.imageView1 = (ImageView) view.findViewById(com.pelvatix.sso.R.id.image1);
		holder.textView1 = (TextView) view.findViewById(com.pelvatix.sso.R.id.text1);
		holder.textView2 = (TextView) view.findViewById(com.pelvatix.sso.R.id.text2);
		holder.imagePercent = (ImageView) view.findViewById(R.id.image_percent);
		holder.imagePercentBg = (ImageView) view.findViewById(R.id.image_percent_background);
		// The column lookup needs a cursor, and this is the first point where one is available,
		// since newView runs before bindView for each new view.
		if (cIndex == null) {
			cIndex = new ColumnIndex(cursor);
		}
		return view;
	}

	private static String getAbbrevCount(String counts) {
		// Below 1000 the number is shown as it stands; for example, 999 stays "999". Between 1000
		// and 999,999 it is rounded to whole thousands, so 1500 becomes 1.5, which rounds to "2K".
		// The %.1f output follows the default locale, so the decimal separator can be a comma.
		int count = Integer.parseInt(counts);
		if (count < COUNT_THOUSAND) {
			// 10s ----> 10s
			counts = String.valueOf(count);
		} else if (count >= COUNT_THOUSAND && count < COUNT_MILLION) {
			// 10,000s ----> 10K
			// 10,100s ----> 10K
			// 10,700s ----> 11K
			counts = String.format("%dK",
					Math.round((float) count / (float) COUNT_THOUSAND));
		} else if (count >= COUNT_MILLION) {
			// 10,000,000s ----> 10.0M
			// 10,500,000s ----> 10.5M
			// 12,543,000s ----> 12.5M
			counts = String.format("%.1fM", (float) count
					/ (float) COUNT_MILLION);
		}

		return counts;
	}

	/**
	 * One loader per adapter instance, passed to BitmapManager together with each logo URL.
	 */
	public final BitmapLoader BITMAP_LOADER = new HttpBitmapLoader();
	
	public static interface OnItemClickListener {
		void onClick(String item);
	}

}
