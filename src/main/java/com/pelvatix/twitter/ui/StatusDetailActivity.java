/*
 * Hosts one status-detail fragment and gives it this activity's intent extras as arguments. It
 * also intercepts view intents raised from inside the fragment. Links with the scheme twitter_user
 * or twitter_search open in-app screens, using the second URI path segment as the screen name or
 * the search query. Other view intents start with launch failures caught, and all other intents
 * take the normal start path. Child screens start for result with request code 1 and carry the
 * event id.
 */
package com.pelvatix.twitter.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.pelvatix.oxygen.R;
import com.pelvatix.twitter.TwitterConstants;
import com.pelvatix.twitter.util.AppUtils;

import java.util.List;

public class StatusDetailActivity extends TwitterBaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragment is placed on the first create only; a fragment the manager restored is kept.
		if (savedInstanceState != null) {
			return;
		}
		StatusDetailFragment detailFragment = new StatusDetailFragment();
		if (getIntent() != null) {
			Bundle extras = getIntent().getExtras();
			detailFragment.setArguments(extras);
		}
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.twitter_content, detailFragment).commit();
	}

	@Override
	public void startActivity(Intent intent) {
		// View intents with the app link schemes "twitter_user" and "twitter_search" are
		// handled here; other view intents are started without crashing if nothing handles them.
		if (TextUtils.equals(intent.getAction(), Intent.ACTION_VIEW)) {
			if (intent != null && "twitter_user".equals(intent.getData().getScheme())) {
				// Index 1 is the second path segment. If the URI has fewer than two segments, the
				// screen name passed on is null.
				launchUserDetail(getParamValue(intent, 1));
			} else if (intent != null && "twitter_search".equals(intent.getData().getScheme())) {
				launchTwitterSearch(getParamValue(intent, 1));
			} else {
				startActionViewActivity(intent);
			}
		} else {
			super.startActivity(intent);
		}
	}

	private void startActionViewActivity(Intent intent) {
		// Catches the exception so this activity doesn't crash when no activity can handle
		// the intent
		try {
			// The base class catches nothing here, so a view intent with no matching activity
			// would throw without this try.
			super.startActivity(intent);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void launchUserDetail(String userScreenName) {
		final Intent intent = new Intent(StatusDetailActivity.this, UserDetailActivity.class);
		intent.putExtra("eventId", eventId);
		intent.putExtra("USER_SCREEN_NAME", userScreenName);
		startActivityForResult(intent, TwitterConstants.TWITTER_REQUEST_CODE);
	}

	private void launchTwitterSearch(String searchQuery) {
		Intent i = new Intent(StatusDetailActivity.this, StatusListActivity.class);
		i.putExtra("LAUNCH_MODE_KEY", "twittersearch");
		i.putExtra("SEARCH_QUERY",
				AppUtils.UrlEncode(searchQuery));
		// The count is sent as a string because StatusListActivity reads it with getStringExtra.
		i.putExtra("SEARCH_RESULT_COUNT_KEY", "100");
		i.putExtra("eventId", eventId);
		startActivityForResult(i, TwitterConstants.TWITTER_REQUEST_CODE);
	}

	// This gets the parameter segment based on the known service data scheme provided in the app
	// links.
	private String getParamValue(Intent intent, int index) {
		String value = null;
		// Segments come from the URI after AppUtils.encodeHash. If they come out as [x, alice],
		// index 1 gives alice and index 2 gives null.
		Uri uri = AppUtils.encodeHash(intent.getData());

		if (uri != null) {
			List<String> params = uri.getPathSegments();
			if (params.size() > index) {
				value = params.get(index);
			}
		}
		return value;
	}
}
