/*
 * Makes sure one status is stored locally and refreshes whether the current account follows its
 * author. doWork looks up the statusId parameter, fetches and stores the status only when it is
 * missing, reads the row again, then asks the service for the follow relation and saves it on the
 * author record.
 */
package com.pelvatix.twitter.jibe;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.pelvatix.activeandroid.query.Select;
import com.pelvatix.twitter.TwitterConstants;
import com.pelvatix.twitter.model.TwitterStatus;
import com.pelvatix.twitter.model.TwitterUser;
import com.pelvatix.twitter.util.TwitterServices;

import twitter4j.Status;

/**
 * This Unit class is used for defining the {@link GetTwitterDetailUnit} Unit.
 */
public class GetTwitterDetailUnit extends TwitterBaseUnit {
    @Override
    public void doWork(Context context, Uri uri, Bundle config) throws Exception {

        //initialization

        String sId = uri.getQueryParameter("statusId");
        TwitterStatus tStatus = new Select().from(TwitterStatus.class).where("sId=?", sId).executeSingle(true);
        // Only a cache miss calls the network; a status that is already stored is not refreshed
        // here.
        if (tStatus == null) {
            Status status = TwitterServices.showStatus(sId);
            TwitterStatus.populate(status);
        }
        // Read again after populate so both branches go on with the stored row.
        TwitterStatus tStatusRefreshed = new Select().from(TwitterStatus.class).where("sId=?", sId).executeSingle(true);
        boolean following = TwitterServices.getFriendshipInfo(Long.parseLong(tStatusRefreshed.tUser.uId));
        TwitterUser.populateFollowing(tStatusRefreshed.tUser.uId, following);
    }

    @Override
    public String getLastRunCacheKey(Context context, Uri uri, Bundle config) {
        return uri.getQueryParameter("statusId");
    }

    @Override
    public boolean shouldDoWork(Context context, Uri uri, Bundle config, Long staleThresholdMilliSeconds) throws Exception {
        // True only for values over two minutes, so 150000 gives true and 120000 false.
        return TwitterConstants.CACHE_STATUS_INTERVAL < staleThresholdMilliSeconds;
    }
}
