/*
 * Toggles following for a user. It loads the stored user by the userId query parameter and calls
 * createFriendship or destroyFriendship based on its following flag. It then looks up the
 * friendship and saves whatever following state that lookup reports. tUser.uId must parse as a
 * long for the lookup.
 */
package com.pelvatix.twitter.jibe;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.pelvatix.activeandroid.query.Select;
import com.pelvatix.twitter.model.TwitterUser;
import com.pelvatix.twitter.util.TwitterServices;

import java.util.Iterator;

import twitter4j.Friendship;
import twitter4j.ResponseList;

/**
 * Task unit that follows or unfollows a user and stores the refreshed
 * following state locally.
 */
public class UpdateFollowUnit extends TwitterBaseUnit {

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

		String uId = uri.getQueryParameter(TwitterTaskContract.ARG_USER_ID);
		TwitterUser tUser = new Select().from(TwitterUser.class).where("uId=?", uId).executeSingle();
		if (!tUser.following) {
			TwitterServices.createFriendship(tUser.uId);
		} else {
			TwitterServices.destroyFriendship(tUser.uId);
		}
		// look up the friendship to get the current following state
		long[] uIdArr = { Long.parseLong(tUser.uId) };
		ResponseList<Friendship> friendships = TwitterServices.lookupFriendships(uIdArr);
		Iterator<Friendship> iterator = friendships.iterator();
		// The lookup asks about exactly one id, so only the first entry is read. If the result is
		// empty, nothing is saved and the stored flag keeps its old value.
		if (iterator.hasNext()) {
			Friendship friendship = iterator.next();
			tUser.following = friendship.isFollowing();
			tUser.save();
		}
	}
}
