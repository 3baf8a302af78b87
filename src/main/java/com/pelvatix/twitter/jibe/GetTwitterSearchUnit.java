/*
 * Runs a phrase search for the searchKey parameter and stores the results under that key. The
 * result count defaults to 15, and an empty query raises TwitterAppException before any request is
 * made. Results are linked to the key in the search table and saved as statuses, then observers of
 * the search URI are notified. The cache key is the URL-decoded query.
 */
package com.pelvatix.twitter.jibe;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.pelvatix.activeandroid.content.ContentProvider;
import com.pelvatix.activeandroid.query.Delete;
import com.pelvatix.twitter.TwitterConstants;
import com.pelvatix.twitter.exception.TwitterAppException;
import com.pelvatix.twitter.model.SearchTwitterStatus;
import com.pelvatix.twitter.model.TwitterStatus;
import com.pelvatix.twitter.util.TwitterServices;

import java.util.List;

import twitter4j.Status;

/**
 * This Unit class is used for defining the {@link GetTwitterSearchUnit} Unit.
 */
public class GetTwitterSearchUnit extends TwitterBaseUnit {
    @Override
    public void doWork(Context context, Uri uri, Bundle config) throws Exception {

        //initialization
        String queryStr = uri.getQueryParameter("searchKey");
        String ctStr = uri.getQueryParameter("searchResultCount");
        int resultCount;
        // The text null counts as missing and falls back to 15; any other non-number throws
        // NumberFormatException.
        if (TextUtils.isEmpty(ctStr) || ctStr.equals("null")) {
            resultCount = 15;
        } else {
            resultCount = Integer.parseInt(ctStr);
        }
        if (TextUtils.isEmpty(queryStr)) {
            throw new TwitterAppException("The search query is invalid.");
        }
        // Wrapping the query in double quotes asks the search for the exact phrase rather than any
        // of its words.
        List<Status> sList = TwitterServices.search("\"" + queryStr + "\"", resultCount, true);
        // Old rows for this key are removed only when at least one status came back; with zero
        // results they are kept.
        if (sList != null && sList.size() > 0) {
            new Delete().from(SearchTwitterStatus.class).where("searchKey=?", queryStr).execute();
        }
        SearchTwitterStatus.populate(queryStr, sList);
        TwitterStatus.populate(sList);
        context.getContentResolver().notifyChange(ContentProvider.createUri(SearchTwitterStatus.class, null), null);

    }

    @Override
    public String getLastRunCacheKey(Context context, Uri uri, Bundle config) {
        //initialization
        return uri.getQueryParameter("searchKey");
    }

    @Override
    public boolean shouldDoWork(Context context, Uri uri, Bundle config, Long staleThresholdMilliSeconds) throws Exception {
        return TwitterConstants.CACHE_STATUS_INTERVAL < staleThresholdMilliSeconds;
    }
}
