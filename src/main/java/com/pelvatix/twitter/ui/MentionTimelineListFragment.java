/*
 * Shows the user's mentions timeline by filling in the hooks of StatusListFragment. The request is
 * the mentions task URI with twitterUserId as userId, the key the unit stores the rows under.
 * Stored MentionTwitterStatus rows are read by a StatusListLoader keyed by twitterUserId, and
 * GetTwitterTimelineUnit is the cache unit, keyed by the same id and the mentions mode.
 */
package com.pelvatix.twitter.ui;

import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.Loader;

import com.pelvatix.activeandroid.content.ContentProvider;
import com.pelvatix.jibe.TaskUnit;
import com.pelvatix.twitter.TwitterConstants;
import com.pelvatix.twitter.jibe.GetTwitterTimelineUnit;
import com.pelvatix.twitter.jibe.TwitterTaskContract;
import com.pelvatix.twitter.loader.StatusListLoader;
import com.pelvatix.twitter.model.MentionTwitterStatus;

public class MentionTimelineListFragment extends StatusListFragment {
	
	@Override
	protected int getLoaderId() {
		// The loader id comes from the class's hash code, so every instance of this fragment asks
		// for the same loader id.
		return MentionTimelineListFragment.class.hashCode();
	}
	
	@Override
	protected Uri getTaskUri() {
		return TwitterTaskContract.TASK_GET_MENTIONS_TIMELINE;
	}

	@Override
	protected Loader<Cursor> getListLoader() {
		return new StatusListLoader(getActivity(), ContentProvider.createUri(MentionTwitterStatus.class), twitterUserId, TwitterConstants.TIMELINE_MODE_MENTIONS);
	}

	@Override
	protected Uri getRequestTaskUri() {
		return TwitterTaskContract.TASK_GET_MENTIONS_TIMELINE.buildUpon()
				.appendQueryParameter("userId", twitterUserId).build();
	}

	@Override
	protected String getTitle() {
		return "Mentions Timeline";
	}

	@Override
	protected String getLoadingMsg() {
		return "Loading Mentions Timeline...";
	}
	
	@Override
	protected Class<? extends TaskUnit> getCacheUnitClass() {
		return GetTwitterTimelineUnit.class;
	}

	@Override
	protected String getCachKey() {
		return twitterUserId + "_3";
	}
}
