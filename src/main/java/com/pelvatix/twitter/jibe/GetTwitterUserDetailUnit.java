/*
 * Loads one user profile, by id when one is given or else by screen name, and stores it together
 * with whether the current account follows that user.
 */
package com.pelvatix.twitter.jibe;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.pelvatix.twitter.TwitterConstants;
import com.pelvatix.twitter.model.TwitterUser;
import com.pelvatix.twitter.util.TwitterServices;

import twitter4j.User;

/**
 * This Unit class is used for defining the {@link GetTwitterUserDetailUnit} Unit.
 */
public class GetTwitterUserDetailUnit extends TwitterBaseUnit {
    @Override
    public void doWork(Context context, Uri uri, Bundle config) throws Exception {
        //initialization

        String uId = uri.getQueryParameter("userId");
        String uScreenName = uri.getQueryParameter("userScreenName");
        User user;
        // An empty id or the text null falls back to the userScreenName parameter.
        if (TextUtils.isEmpty(uId) || uId.equals("null")) {
            user = TwitterServices.showUserForScreenName(uScreenName);
        } else {
            user = TwitterServices.showUser(uId);
        }
        // Uses the numeric id from the returned user, so the screen-name path still gets a follow
        // lookup.
        boolean following = TwitterServices.getFriendshipInfo(user.getId());
        TwitterUser.populate(user, following);
    }

    @Override
    public String getLastRunCacheKey(Context context, Uri uri, Bundle config) {
        //initialization
        String uId = uri.getQueryParameter("userId");
        String uScreenName = uri.getQueryParameter("userScreenName");
        // Mirrors the choice in doWork, so a request by screen name is keyed by the screen name
        // and one by id is keyed by the id.
        if (TextUtils.isEmpty(uId) || uId.equals("null"))
            uId = uScreenName;
        return uId;

    }

    @Override
    public boolean shouldDoWork(Context context, Uri uri, Bundle config, Long staleThresholdMilliSeconds) throws Exception {
        return TwitterConstants.CACHE_USER_INTERVAL < staleThresholdMilliSeconds;
    }
}
