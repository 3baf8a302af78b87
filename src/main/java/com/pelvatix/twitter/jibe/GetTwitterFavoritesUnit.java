/*
 * Fetches one page of a user's favorited statuses and stores them. The page position comes from
 * getPageInfo in the paging base class. On the first page the user's stored favorite links are
 * deleted first, so a refresh replaces the list, while later pages add to it. Observers of the
 * favorites content URI are then notified.
 */
package com.pelvatix.twitter.jibe;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.pelvatix.activeandroid.content.ContentProvider;
import com.pelvatix.activeandroid.query.Delete;
import com.pelvatix.twitter.TwitterConstants;
import com.pelvatix.twitter.model.FavoriteTwitterStatus;
import com.pelvatix.twitter.model.TwitterStatus;
import com.pelvatix.twitter.util.TwitterServices;

import java.util.List;

import twitter4j.Status;

/**
 * This Unit class is used for defining the {@link GetTwitterFavoritesUnit} Unit.
 */
public class GetTwitterFavoritesUnit extends TwitterPagingBaseUnit {
    @Override
    public void doWork(Context context, Uri uri, Bundle config) throws Exception {
        String tUserId = uri.getQueryParameter("userId");
        //base unit method
        getPageInfo(uri);
        List<Status> sList = TwitterServices.getFavorites(tUserId, getPageNumber(), getPageSize());
        // The fetch comes before the delete, so a failed request leaves the old list in place.
        if (isFirstPageWithIndex()) {
            new Delete().from(FavoriteTwitterStatus.class).where("userId=?", tUserId).execute();
        }
        FavoriteTwitterStatus.populate(tUserId, sList);
        TwitterStatus.populate(sList);
        context.getContentResolver().notifyChange(ContentProvider.createUri(FavoriteTwitterStatus.class, null), null);
    }

    @Override
    public String getLastRunCacheKey(Context context, Uri uri, Bundle config) {
        return uri.getQueryParameter("userId");
    }

    @Override
    public boolean shouldDoWork(Context context, Uri uri, Bundle config, Long staleThresholdMilliSeconds) throws Exception {
        // Two-minute cutoff: 150000 returns true and 120000 returns false.
        return TwitterConstants.CACHE_STATUS_INTERVAL < staleThresholdMilliSeconds;
    }
}
