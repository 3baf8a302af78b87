/*
 * Toggles a tweet's favorite state. It reads the stored status by the statusId query parameter and
 * calls destroyFavorite or createFavorite depending on its current flag. It then fetches the
 * status again and saves the favorite flag and count that come back, rather than flipping them
 * locally.
 */
package com.pelvatix.twitter.jibe;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.pelvatix.activeandroid.query.Select;
import com.pelvatix.twitter.model.TwitterStatus;
import com.pelvatix.twitter.util.TwitterServices;

import twitter4j.Status;

/**
 * Task unit that toggles the favorite state of a tweet and stores the
 * refreshed state locally.
 */
public class UpdateFavoriteUnit extends TwitterBaseUnit {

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

		String sId = uri.getQueryParameter(TwitterTaskContract.ARG_STATUS_ID);

		TwitterStatus tStatus = new Select().from(TwitterStatus.class).where("sId=?", sId).executeSingle();
		if (tStatus.favorited) {
			TwitterServices.destroyFavorite(sId);
		} else {
			TwitterServices.createFavorite(sId);
		}
		Status status = TwitterServices.showStatus(sId);
		tStatus.favorited = status.isFavorited();
		tStatus.favoriteCount = status.getFavoriteCount();
		// For a retweet, the original tweet's favorite count is read from the embedded retweeted
		// status and kept in oFavoriteCount.
		if (tStatus.retweet) {
			tStatus.oFavoriteCount = status.getRetweetedStatus().getFavoriteCount();
		}
		tStatus.save();
	}
}
