/*
 * Shows a drawer of Twitter search results for the query set through init, or a login button when
 * no UserProfile row is stored. Each time the drawer opens, updateUI checks for a profile, then
 * starts a cursor loader over SearchTwitterStatus rows and asks TaskManager to run a search task
 * with the same query. The loader callbacks fill the shared itemAdapter and update the header
 * count. Tapping login opens StatusListActivity for a result, then closes the drawer through a
 * delayed Handler message.
 */
package com.pelvatix.twitter.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.pelvatix.activeandroid.content.ContentProvider;
import com.pelvatix.activeandroid.query.Select;
import com.pelvatix.jibe.TaskManager;
import com.pelvatix.oxygen.R;
import com.pelvatix.secondscreen.SecondScreenMetrics;
import com.pelvatix.twitter.TwitterConstants;
import com.pelvatix.twitter.adapter.StatusListCursorAdapter;
import com.pelvatix.twitter.adapter.SummaryStatusListCursorAdapter;
import com.pelvatix.twitter.jibe.TwitterTaskContract;
import com.pelvatix.twitter.loader.StatusListLoader;
import com.pelvatix.twitter.model.SearchTwitterStatus;
import com.pelvatix.twitter.model.UserProfile;
import com.pelvatix.twitter.util.AppUtils;

/**
 * An extended SlidingDrawer class to integrate Twitter fragments.
 * 
 */
public class TwitterSlidingDrawer extends SlidingDrawer implements
		SlidingDrawer.OnDrawerOpenListener, View.OnClickListener {

	private Button tLogin;
	private ListView tListView;
	private TextView tTextView;
	private CursorAdapter itemAdapter;
	private String searchQuery = "";
	private Context mContext;
	private String eventId;

	public TwitterSlidingDrawer(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Child views exist only once inflation has finished, so they cannot be looked up in the
		// constructor.
		tLogin = (Button) findViewById(R.id.btn_twitter_login);
		tListView = (ListView) findViewById(R.id.tweet_list);
		tTextView = (TextView) findViewById(R.id.twitter_info);
		tLogin.setOnClickListener(this);
		setOnDrawerOpenListener(this);
	}

	@Override
	public void onDrawerOpened() {
		updateUI();
	}

	/**
	 * Must run before the drawer opens, because both the loader and the task read searchQuery and
	 * eventId. The query text shows as the header until the loader reports a count.
	 */
	public void init(String title, String query, String eventId) {
		this.eventId = eventId;
		this.searchQuery = query;
		tTextView.setText(query);
	}

	/**
	 * Initialize twitter summary adapter and loader with search query.
	 */
	private void updateUI() {
		// executeSingle gives null when no profile row exists, which is treated as logged out.
		UserProfile uProfile = new Select().from(UserProfile.class)
				.executeSingle();
		if (uProfile != null) {
			tListView.setVisibility(View.VISIBLE);
			tLogin.setVisibility(View.GONE);
			itemAdapter = new SummaryStatusListCursorAdapter(mContext,
					100,
					new StatusListCursorAdapter.OnItemClickListener() {
						@Override
						public void onClick(String sId) {
							// do nothing for now
						}
					}, new StatusListCursorAdapter.OnImageClickListener() {
						@Override
						public void onClick(String sId) {
							// do nothing for now
						}
					}, true, eventId);
			tListView.setAdapter(itemAdapter);
			((FragmentActivity) mContext)
					.getSupportLoaderManager()
					.restartLoader(TwitterSlidingDrawer.class.hashCode(), null,
							new TwitterLoader());
			// The search task is requested on every open, alongside the loader above.
			loadTwitterSearch();
		} else {
			tListView.setVisibility(View.GONE);
			tLogin.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_twitter_login:
			launchTwitterSearch(searchQuery);
			// The drawer closes 500 ms after the click through sliderHandler, not at once.
			sliderHandler.sendEmptyMessageDelayed(0, 500);
			break;
		}
	}

	/**
	 * Any message closes the drawer, whatever its what value.
	 */
	private Handler sliderHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			close();
		}
	};

	/**
	 * Helper method to launch Twitter search activity.
	 * 
	 * @param searchQuery
	 *            String containing the search query.
	 */
	private void launchTwitterSearch(String searchQuery) {
		Intent intent = new Intent(getContext(), StatusListActivity.class);
		intent.putExtra("LAUNCH_MODE_KEY", "twittersearch");
		// Only the query in the extra is URL-encoded. trackEvent below receives the raw text.
		intent.putExtra("SEARCH_QUERY", AppUtils.UrlEncode(searchQuery));
		intent.putExtra("SEARCH_RESULT_COUNT_KEY", "100");
		intent.putExtra("eventId", eventId);
		((Activity) getContext()).startActivityForResult(intent, TwitterConstants.TWITTER_REQUEST_CODE);
		SecondScreenMetrics.trackEvent("SocialTV_Twitter_Search", searchQuery);
	}

	/**
	 * Helper method to trigger search from jibe.
	 */
	private void loadTwitterSearch() {
		Uri.Builder reqBuilder = TwitterTaskContract.TASK_SEARCH_TWEETS
				.buildUpon();
		// Uri.Builder encodes the query parameter values itself, so the raw query is passed.
		reqBuilder.appendQueryParameter(
				"searchKey", searchQuery);
		reqBuilder.appendQueryParameter(
				"searchResultCount",
				String.valueOf(TwitterConstants.DEFAULT_SEARCH_RESULT_COUNT));
		TaskManager.requestTaskExecution(mContext, reqBuilder.build());
	}

	class TwitterLoader implements LoaderManager.LoaderCallbacks<Cursor> {
		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			return new StatusListLoader(mContext, ContentProvider
					.createUri(SearchTwitterStatus.class), searchQuery,
					TwitterConstants.SEARACH_MODE);
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
			// For example, query "news" with 12 rows shows "news (12)".
			tTextView.setText(searchQuery + " (" + cursor.getCount() + ")");
			itemAdapter.swapCursor(cursor);
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
			// Drops the adapter's reference to the cursor the loader is about to release.
			itemAdapter.swapCursor(null);
		}

	}

}
