/*
 * Loads a follower or following list as a Cursor. loadInBackground picks the link table by
 * userListMode and left joins it to the user table on the Twitter user id. It filters by the
 * owning userId and sorts newest first by createDate. The cursor reloads the loader on a content
 * change or on a notification for the loader's URI.
 */
package com.pelvatix.twitter.loader;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import com.pelvatix.activeandroid.Cache;
import com.pelvatix.activeandroid.query.Select;
import com.pelvatix.twitter.TwitterConstants;
import com.pelvatix.twitter.model.FollowerTwitterUser;
import com.pelvatix.twitter.model.FollowingTwitterUser;
import com.pelvatix.twitter.model.TwitterUser;

public class UserListLoader extends CursorLoader {
	private final Loader<Cursor>.ForceLoadContentObserver	mObserver			= new ForceLoadContentObserver();

	private Context context;
	private String userId;
	private int userListMode;

	public UserListLoader(Context context, Uri uri, String key, int userListMode) {
		super(context);
		this.context = context;
		this.userId = key;
		this.userListMode = userListMode;
		setUri(uri);
	}

	@Override
	public Cursor loadInBackground() {
		
		String sql = null;
		String[] selectionArgs = null;
		
		// modes: 1 followers, 2 following
		if(userListMode == TwitterConstants.RELATIONSHIP_MODE_FOLLOWERS){
			// a.userId is selected along with b.* so each row carries the list owner. Link rows
			// with no matching user still appear, with null user columns.
			sql = new Select("a.userId, b.*").from(FollowerTwitterUser.class).as("a")
					.leftJoin(TwitterUser.class).as("b").on("(a.twitterUserId = b.uId)")
					.where("(a.userId = ?)")
					.orderBy("b.createDate desc").toSql();
			// String.valueOf turns a null userId into the text "null", and that text is the bound
			// argument.
			selectionArgs = new String[] { String.valueOf(userId) };
		}else if (userListMode == TwitterConstants.RELATIONSHIP_MODE_FOLLOWING){
			sql = new Select("a.userId, b.*").from(FollowingTwitterUser.class).as("a")
					.leftJoin(TwitterUser.class).as("b").on("(a.twitterUserId = b.uId)")
					.where("(a.userId = ?)")
					.orderBy("b.createDate desc").toSql();
			selectionArgs = new String[] { String.valueOf(userId) };
		}
		
		
		Cursor cursor = Cache.openDatabase().rawQuery(sql ,selectionArgs);		
		cursor.registerContentObserver(mObserver);
		cursor.setNotificationUri(context.getContentResolver(), getUri());
		return cursor;
	}
}
