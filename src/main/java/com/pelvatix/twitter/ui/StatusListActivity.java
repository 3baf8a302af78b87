/*
 * Picks which status-list fragment to show from a launch mode. The mode comes first from the
 * LAUNCH_MODE_KEY extra, and otherwise from the first path segment of the intent's data URI. Mode
 * names map to 1 home, 2 user, 3 mentions, 4 search and 5 favorites, and anything unknown falls
 * back to home. The fragment gets the intent extras plus the values its mode needs. Each value
 * comes from an extra or, when that is empty, from a later URI path segment.
 */
package com.pelvatix.twitter.ui;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.pelvatix.oxygen.R;
import com.pelvatix.twitter.TwitterConstants;
import com.pelvatix.twitter.util.AppUtils;

import java.util.List;

public class StatusListActivity extends TwitterBaseActivity {
	/**
	 * Stays 1, the home timeline, when there is no intent.
	 */
	private int launchMode = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getIntent() != null) {
			launchMode = getLaunchMode();
		}
		if (savedInstanceState != null) {
			return;
		}

		Fragment fragment = null;

		// The numbers follow getLaunchModeType. Any other value still gets the home timeline.
		if (launchMode == TwitterConstants.TIMELINE_MODE_HOME) {
			fragment = new HomeTimelineListFragment();
		} else if (launchMode == TwitterConstants.TIMELINE_MODE_USER) {
			fragment = new UserTimelineListFragment();
		} else if (launchMode == TwitterConstants.TIMELINE_MODE_MENTIONS) {
			fragment = new MentionTimelineListFragment();
		} else if (launchMode == TwitterConstants.SEARACH_MODE) {
			fragment = new SearchListFragment();
		} else if (launchMode == TwitterConstants.USER_FAVORITES_MODE) {
			fragment = new FavoritesListFragment();
		} else {
			fragment = new HomeTimelineListFragment();
		}

		Bundle extras = getIntent().getExtras();

		// A new Bundle lets populateExtras add values even when the intent carries no extras.
		if (extras == null) {
			extras = new Bundle();
		}

		populateExtras(launchMode, extras);

		fragment.setArguments(extras);
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.twitter_content, fragment).commit();
	}

	private int getLaunchModeFromUri() {
		Uri uri = this.getIntent().getData();
		int launchMode = TwitterConstants.TIMELINE_MODE_HOME;
		if (uri != null) {
			// Segment 0 is read from the raw URI here, while getParamValue reads later segments
			// after AppUtils.encodeHash.
			List<String> params = uri.getPathSegments();
			if (params.size() > 0) {
				String value = params.get(0);
				launchMode = getLaunchModeType(value);
			}
		}
		return launchMode;
	}

	private int getLaunchMode() {
		String launchMode = getIntent().getStringExtra(
				"LAUNCH_MODE_KEY");
		if (!TextUtils.isEmpty(launchMode))
			return getLaunchModeType(launchMode);
		else
			return getLaunchModeFromUri();
	}

	/**
	 * Matching is exact and case-sensitive: "twittersearch" gives 4, while "TwitterSearch" or null
	 * gives 1.
	 */
	private int getLaunchModeType(String launchMode) {
		int launch = TwitterConstants.TIMELINE_MODE_HOME;
		if ("twitterhometimeline".equals(launchMode)) {
			launch = TwitterConstants.TIMELINE_MODE_HOME;
		} else if ("twittermentionstimeline"
				.equals(launchMode)) {
			launch = TwitterConstants.TIMELINE_MODE_MENTIONS;
		} else if ("twitterusertimeline".equals(launchMode)) {
			launch = TwitterConstants.TIMELINE_MODE_USER;
		} else if ("twittersearch".equals(launchMode)) {
			launch = TwitterConstants.SEARACH_MODE;
		} else if ("twitterfavorites"
				.equals(launchMode)) {
			launch = TwitterConstants.USER_FAVORITES_MODE;
		}
		return launch;
	}

	private void populateExtras(int launchmode, Bundle arg) {
		String userId = getIntent().getStringExtra(
				"USER_ID");
		String screenName = getIntent().getStringExtra(
				"USER_NAME");
		String searchQuery = getIntent().getStringExtra(
				"SEARCH_QUERY");
		String searchCount = getIntent().getStringExtra(
				"SEARCH_RESULT_COUNT_KEY");
		switch (launchmode) {
		// Favorites, home and user timelines need USER_ID, mentions take USER_NAME as their
		// USER_ID (the key their rows are stored under), and search needs both a query and a count.
		case TwitterConstants.USER_FAVORITES_MODE:
			if (TextUtils.isEmpty(userId)) {
				userId = getParamValue(1);
			}
			arg.putString("USER_ID", userId);
			break;
		case TwitterConstants.TIMELINE_MODE_HOME:
		case TwitterConstants.TIMELINE_MODE_USER:
			if (TextUtils.isEmpty(userId)) {
				userId = getParamValue(1);
			}
			arg.putString("USER_ID", userId);
			break;
		case TwitterConstants.TIMELINE_MODE_MENTIONS:
			if (TextUtils.isEmpty(screenName)) {
				screenName = getParamValue(1);
			}
			arg.putString("USER_ID",
					screenName);
			break;
		case TwitterConstants.SEARACH_MODE:
			// If a search link's segments come out as [twittersearch, cats, 50], the query becomes
			// cats and the count 50, unless extras already supplied them.
			if (TextUtils.isEmpty(searchQuery)) {
				searchQuery = getParamValue(1);
			}
			arg.putString("SEARCH_QUERY",
					searchQuery);
			if (TextUtils.isEmpty(searchCount)) {
				searchCount = getParamValue(2);
			}
			arg.putString("SEARCH_RESULT_COUNT_KEY",
					searchCount);
			break;
		default:
			break;
		}
	}

	// This gets the parameter segment based on the known service data scheme provided in the app
	// links.
	private String getParamValue(int index) {
		String value = null;
		// If the URI is missing or the index is past the last segment, this returns null, and that
		// null is stored in the arguments as is.
		Uri uri = AppUtils.encodeHash(this.getIntent().getData());

		if (uri != null) {
			List<String> params = uri.getPathSegments();
			if (params.size() > index) {
				value = params.get(index);
			}
		}
		return value;
	}

}
