/*
 * Loads a tweet list as a Cursor. loadInBackground picks one of five link tables by
 * statusListMode, joins it to the shared status and user tables, and runs the query on the
 * database opened by Cache. The returned cursor is tied to a force-load observer and to the
 * loader's URI, so a content change or a notification on that URI makes the loader load again.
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
import com.pelvatix.twitter.model.FavoriteTwitterStatus;
import com.pelvatix.twitter.model.HomeTwitterStatus;
import com.pelvatix.twitter.model.MentionTwitterStatus;
import com.pelvatix.twitter.model.SearchTwitterStatus;
import com.pelvatix.twitter.model.TwitterStatus;
import com.pelvatix.twitter.model.TwitterUser;
import com.pelvatix.twitter.model.UserProfile;
import com.pelvatix.twitter.model.UserTwitterStatus;

public class StatusListLoader extends CursorLoader {
	/**
	 * Registered on every returned cursor; when that cursor reports changed content, it forces
	 * this loader to reload.
	 */
	private final Loader<Cursor>.ForceLoadContentObserver	mObserver			= new ForceLoadContentObserver();

	private int statusListMode;
	/**
	 * Filter value for the query. It is a user id for modes 1, 2, 3 and 5, and the search text for
	 * mode 4.
	 */
	private String key;
	private Context context;

	public StatusListLoader(Context context, Uri uri, String key, int statusListMode) {
		super(context);
		this.statusListMode = statusListMode;
		this.key = key;
		this.context = context;
		setUri(uri);
	}

	@Override
	public Cursor loadInBackground() {
		
		String sql = null;
		String[] selectionArgs = null;
		
		// Read on every load whatever the mode, though only mode 1 uses it.
		UserProfile uProfile = new Select().from(UserProfile.class).executeSingle();
		
		// modes: 1 home, 2 user, 3 mentions, 4 search, 5 favorites
		if(statusListMode == TwitterConstants.TIMELINE_MODE_HOME){
			
			// The home timeline follows the signed-in profile. If a profile row exists, its uId
			// replaces the constructor key, and that replacement stays in the field for later
			// loads.
			if(uProfile!=null){
				key = uProfile.uId;
			}
			
			// Left joins keep every link row even when its status or author is missing, leaving
			// those columns null. b.* supplies the status columns, c adds the author's name, id,
			// screen name and image, and rows are sorted newest first.
			sql = new Select("b.*, c.name, c.uId, c.screenName, c.profileImageUrl").from(HomeTwitterStatus.class).as("a")
					.leftJoin(TwitterStatus.class).as("b").on("a.twitterStatusId = b.sId")
					.leftJoin(TwitterUser.class).as("c").on("b.tUser = c._id")
					.where("(a.userId = ?)")
					.orderBy("b.createDate desc").toSql();
			selectionArgs = new String[] { String.valueOf(key) };
		}else if (statusListMode == TwitterConstants.TIMELINE_MODE_USER){
			sql = new Select("b.*, c.name, c.uId, c.screenName, c.profileImageUrl").from(UserTwitterStatus.class).as("a")
					.leftJoin(TwitterStatus.class).as("b").on("a.twitterStatusId = b.sId")
					.leftJoin(TwitterUser.class).as("c").on("b.tUser = c._id")
					.where("(a.userId = ?)")
					.orderBy("b.createDate desc").toSql();
			selectionArgs = new String[] { String.valueOf(key) };
		}else if (statusListMode == TwitterConstants.TIMELINE_MODE_MENTIONS){
			sql = new Select("b.*, c.name, c.uId, c.screenName, c.profileImageUrl").from(MentionTwitterStatus.class).as("a")
					.leftJoin(TwitterStatus.class).as("b").on("a.twitterStatusId = b.sId")
					.leftJoin(TwitterUser.class).as("c").on("b.tUser = c._id")
					.where("(a.userId = ?)")
					.orderBy("b.createDate desc").toSql();
			selectionArgs = new String[] { String.valueOf(key) };
		}else if (statusListMode == TwitterConstants.SEARACH_MODE){
			
			// the search key is passed as a query argument
			sql = new Select("b.*, c.name, c.uId, c.screenName, c.profileImageUrl").from(SearchTwitterStatus.class).as("a")
					.leftJoin(TwitterStatus.class).as("b").on("a.twitterStatusId = b.sId")
					.leftJoin(TwitterUser.class).as("c").on("b.tUser = c._id")
					.where("(a.searchKey = ?)")
					.orderBy("b.createDate desc").toSql();
			selectionArgs = new String[] { String.valueOf(key) };
		}else if (statusListMode == TwitterConstants.USER_FAVORITES_MODE){
			sql = new Select("b.*, c.name, c.uId, c.screenName, c.profileImageUrl").from(FavoriteTwitterStatus.class).as("a")
					.leftJoin(TwitterStatus.class).as("b").on("a.twitterStatusId = b.sId")
					.leftJoin(TwitterUser.class).as("c").on("b.tUser = c._id")
					.where("(a.userId = ?)")
					.orderBy("b.createDate desc").toSql();
			selectionArgs = new String[] { String.valueOf(key) };
		}
		
		
		Cursor cursor = Cache.openDatabase().rawQuery(sql ,selectionArgs);		
		cursor.registerContentObserver(mObserver);
		cursor.setNotificationUri(context.getContentResolver(), getUri());
		return cursor;
	}
}
