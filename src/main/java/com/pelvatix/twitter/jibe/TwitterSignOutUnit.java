/*
 * Signs the user out by wiping local state: doWork deletes every row from the profile, shared
 * status and user tables and from each per-list link table, then clears web view form data, web
 * storage and the web view database files. The database deletions run first, and any exception
 * they throw propagates out of doWork. Failures during web view cleanup are caught and only
 * printed.
 */
package com.pelvatix.twitter.jibe;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebStorage;
import android.webkit.WebViewDatabase;

import com.pelvatix.activeandroid.query.Delete;
import com.pelvatix.jibe.units.BaseTaskUnit;
import com.pelvatix.twitter.model.FavoriteTwitterStatus;
import com.pelvatix.twitter.model.FollowerTwitterUser;
import com.pelvatix.twitter.model.FollowingTwitterUser;
import com.pelvatix.twitter.model.HomeTwitterStatus;
import com.pelvatix.twitter.model.MentionTwitterStatus;
import com.pelvatix.twitter.model.SearchTwitterStatus;
import com.pelvatix.twitter.model.TwitterStatus;
import com.pelvatix.twitter.model.TwitterUser;
import com.pelvatix.twitter.model.UserProfile;
import com.pelvatix.twitter.model.UserTwitterStatus;

/**
 * Task unit that signs the user out of Twitter by clearing all locally stored
 * Twitter data and the web view data.
 */
public class TwitterSignOutUnit extends BaseTaskUnit {

	/**
	 * Method to perform an operation
	 * 
	 * @param context
	 *            application context
	 * @param uri
	 *            the task URI
	 * @param args
	 *            argument passed in to the task
	 * @throws Exception
	 *             any exceptions during execution
	 */
	@Override
	public void doWork(Context context, Uri uri, Bundle args) throws Exception {

		new Delete().from(UserProfile.class).execute();
		new Delete().from(TwitterStatus.class).execute();
		new Delete().from(TwitterUser.class).execute();

		// These are the link tables for the home, user, mentions, search, favorites, follower and
		// following lists. They are emptied too, so no list row is left pointing at a status or
		// user deleted above.
		new Delete().from(HomeTwitterStatus.class).execute();
		new Delete().from(UserTwitterStatus.class).execute();
		new Delete().from(MentionTwitterStatus.class).execute();
		new Delete().from(SearchTwitterStatus.class).execute();
		new Delete().from(FavoriteTwitterStatus.class).execute();
		new Delete().from(FollowerTwitterUser.class).execute();
		new Delete().from(FollowingTwitterUser.class).execute();

		clearWebViewData(context);

	}

	private void clearWebViewData(Context context) {
		// Each step is best effort: a failure skips the rest of this block but does not fail the
		// sign-out task.
		try {
			WebViewDatabase.getInstance(context).clearFormData();
			WebStorage.getInstance().deleteAllData();
			context.deleteDatabase("webview.db");
			context.deleteDatabase("webviewCache.db");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
