/*
 * Binds user rows from a database cursor to list item views. Each row shows the name, the @handle
 * and the description, loads the avatar through BitmapManager, and marks the follow toggle from
 * the following column. newView inflates the row, caches its child views in a ViewHolder, and on
 * the first call stores the cursor's column indexes in a static ColumnIndex that bindView reads. A
 * row tap opens the user detail screen. A toggle tap flips the toggle's activated state and then
 * reports the user id to the FollowListener.
 */
package com.pelvatix.twitter.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvatix.oxygen.R;
import com.pelvatix.twitter.TwitterConstants;
import com.pelvatix.twitter.ui.UserDetailActivity;
import com.pelvatix.util.BitmapLoader;
import com.pelvatix.util.HttpBitmapLoader;
import com.pelvatix.util.BitmapManager;

public class UserListCursorAdapter extends CursorAdapter {

	/**
	 * Caches child views found in newView so that recycled rows skip findViewById. imageView2 is
	 * the follow toggle.
	 */
	static class ViewHolder {

		TextView textView1 = null;

		TextView textView2 = null;

		TextView textView3 = null;

		ImageView imageView1 = null;

		ImageView imageView2 = null;

	};

	/**
	 * Column positions are looked up by name once. A missing column gives the index -1.
	 */
	static class ColumnIndex {
		
		private int idx_name;
		private int idx_following;
		private int idx_screenName;
		private int idx_desc;
		private int idx_profileImageUrl;
		private int idx_uId;
		
		private ColumnIndex(final Cursor cursor) {
			idx_name = cursor.getColumnIndex("name");
			idx_following = cursor.getColumnIndex("following");
			idx_screenName = cursor.getColumnIndex("screenName");
			idx_desc = cursor.getColumnIndex("desc");
			idx_profileImageUrl = cursor.getColumnIndex("profileImageUrl");
			idx_uId = cursor.getColumnIndex("uId");
		}
		
		
	}
	
	/**
	 * Static, so the first cursor seen by any instance fixes the indexes used by all instances.
	 * Every cursor bound here must share that column layout.
	 */
	private static ColumnIndex cIndex = null;

	private LayoutInflater mInflater;

	private FollowListener fListener;

	/**
	 * Called with the user id each time the follow toggle is tapped, after its activated state has
	 * already been flipped.
	 */
	public static interface FollowListener {

		void onClick(String id);

	};
	
	public final BitmapLoader BITMAP_LOADER = new HttpBitmapLoader();
	
	/**
	 * The context must be an Activity for launchUserDetail's cast. fListener must not be null,
	 * because the toggle handler calls it without a check.
	 */
	public UserListCursorAdapter(Context context, FollowListener fListener) {
		super(context, null, false);
		mContext = context;
		this.fListener = fListener;
	}
	
	@Override
	public void bindView(View view, final Context context,
			final Cursor cursor) {
		final ViewHolder holder = (ViewHolder) view.getTag();
		holder.textView1.setText(cursor.getString(cIndex.idx_name));
		// The following flag is stored as an integer, and only the value 1 counts as true. Both
		// branches set the state explicitly, so a recycled row never keeps the previous user's
		// state.
		final boolean following = 1 ==  cursor.getInt(cIndex.idx_following);
		if (following) {
			holder.imageView2.setActivated(true);
		} else {
			holder.imageView2.setActivated(false);
		}
		holder.textView2.setText("@" + cursor.getString(cIndex.idx_screenName));
		holder.textView3.setText(cursor.getString(cIndex.idx_desc));
		BitmapManager bitmapManager = BitmapManager.getInstance(context, 1);
		// The placeholder is set before setBitmap, so a recycled row starts from the default image
		// and not from the previous avatar.
		holder.imageView1.setImageResource(R.drawable.default_listitem_img);
		bitmapManager.setBitmap(holder.imageView1, BITMAP_LOADER,
		        cursor.getString(cIndex.idx_profileImageUrl));
		final String uId = cursor.getString(cIndex.idx_uId);
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				launchUserDetail(uId);
			}
		});
		holder.imageView2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The toggle flips locally before the listener is told, so the view shows the new
				// state at once. A later rebind resets it from the cursor's following column.
				holder.imageView2.setActivated(!holder.imageView2.isActivated());
				fListener.onClick(uId);
			}
		});
	}

    /**
     * Unlike the status adapter, no eventId extra is added here. Only the user id is passed.
     */
    private void launchUserDetail(String uId) {
    	Intent detailIntent = new Intent(mContext, UserDetailActivity.class);
    	detailIntent.putExtra(TwitterConstants.USER_ID, uId);
    	((Activity) mContext).startActivityForResult(detailIntent,
    	        TwitterConstants.TWITTER_REQUEST_CODE);	    	
	}
	
	/* (non-Javadoc)
	 * @see android.support.v4.widget.CursorAdapter#newView(android.content.Context, android.database.Cursor, android.view.ViewGroup)
	 */
	@Override
	public View newView(final Context context,
			final Cursor cursor, final ViewGroup parent) {
		mInflater = LayoutInflater.from(context);
		View v = mInflater.inflate(R.layout.twitter_user_listitem, null);
		ViewHolder holder = new ViewHolder();
		v.setTag(holder);
		holder.textView1 = (TextView) v.findViewById(com.pelvatix.sso.R.id.text1);
		holder.textView2 = (TextView) v.findViewById(com.pelvatix.sso.R.id.text2);
		holder.textView3 = (TextView) v.findViewById(com.pelvatix.sso.R.id.text3);
		holder.imageView1 = (ImageView) v.findViewById(com.pelvatix.sso.R.id.image1);
		holder.imageView2 = (ImageView) v.findViewById(R.id.image2);
		// Only the first cursor passed to newView builds the shared column map.
		if (cIndex == null) {
			cIndex = new ColumnIndex(cursor);
		}
		return v;
	}
	
}
