/*
 * Sets up shared services once when the Android process starts. ConfigManager is initialized
 * first, then the ActiveAndroid database layer, and last the ten model classes are registered with
 * ActiveAndroid in a single call.
 */
package com.pelvatix.twitter;

import android.app.Application;

import com.pelvatix.activeandroid.ActiveAndroid;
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
import com.pelvatix.util.ConfigManager;

public class TwitterApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		// ConfigManager gets the Application context, so it outlives any single Activity.
		ConfigManager.initialize(this);
		ActiveAndroid.initialize(this, false);
		// The base status and user models are listed together with each per-list subtype (home,
		// user, mentions, search, favorites, followers, following), which makes ten classes in
		// all.
		Class<?>[] cls = {UserProfile.class, TwitterStatus.class, TwitterUser.class,
				HomeTwitterStatus.class, UserTwitterStatus.class, MentionTwitterStatus.class,
				SearchTwitterStatus.class, FavoriteTwitterStatus.class, FollowerTwitterUser.class,
				FollowingTwitterUser.class};
		ActiveAndroid.register(cls);
	}
	
}
