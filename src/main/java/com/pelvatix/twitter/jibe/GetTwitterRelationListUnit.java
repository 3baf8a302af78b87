/*
 * Fetches one cursor page of a user's followers, or of the accounts they follow, chosen by the
 * mode given at construction. Each page is stored as relation rows for the user. The current
 * account's follow status for every listed user is looked up in one batch and saved with the user
 * records, and the next cursor is written into the config bundle. The first page, cursor -1,
 * clears the stored relation rows first.
 */
package com.pelvatix.twitter.jibe;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.pelvatix.activeandroid.content.ContentProvider;
import com.pelvatix.activeandroid.query.Delete;
import com.pelvatix.twitter.TwitterConstants;
import com.pelvatix.twitter.model.FollowerTwitterUser;
import com.pelvatix.twitter.model.FollowingTwitterUser;
import com.pelvatix.twitter.model.TwitterUser;
import com.pelvatix.twitter.util.TwitterServices;

import java.util.HashMap;

import twitter4j.PagableResponseList;
import twitter4j.User;

/**
 * This Unit class is used for defining the {@link GetTwitterRelationListUnit} Unit.
 */
@SuppressWarnings("rawtypes")
public class GetTwitterRelationListUnit extends TwitterPagingBaseUnit {
    /**
     * 1 selects followers and 2 selects followed accounts; any other value makes doWork fetch
     * nothing.
     */
    private int relationshipMode;

    public GetTwitterRelationListUnit(int relation_mode) {
        //set the relationship mode
        this.relationshipMode = relation_mode;
    }

    @Override
    public void doWork(Context context, Uri uri, Bundle config) throws Exception {
        //initialization
        HashMap<Long, Boolean> fMap = new HashMap<Long, Boolean>();
        String uId = uri.getQueryParameter("userId");
        //base unit method
        getPageInfo(uri);
        if (relationshipMode == TwitterConstants.RELATIONSHIP_MODE_FOLLOWERS) {
            PagableResponseList<User> uList = TwitterServices.getFollowersList(uId, getNextCursor());
            // The cursor comes from the nextCursor parameter, so only the first page clears old
            // rows and later pages add to them.
            if (isFirstPageWithCursor()) {
                new Delete().from(FollowerTwitterUser.class).where("userId=?", uId).execute();
            }
            FollowerTwitterUser.populate(uId, uList);
            // One batch lookup for the whole page, whose map is passed to populate so each stored
            // user carries its follow flag.
            fMap = TwitterServices.getFriendshipInfo(uList);
            TwitterUser.populate(uList, fMap);
            setPageInfo(config, uList.getNextCursor());
            context.getContentResolver().notifyChange(ContentProvider.createUri(FollowerTwitterUser.class, null), null);
        } else if (relationshipMode == TwitterConstants.RELATIONSHIP_MODE_FOLLOWING) {
            PagableResponseList<User> uList = TwitterServices.getFriendsList(uId, getNextCursor());
            if (isFirstPageWithCursor()) {
                new Delete().from(FollowingTwitterUser.class).where("userId=?", uId).execute();
            }
            FollowingTwitterUser.populate(uId, uList);
            fMap = TwitterServices.getFriendshipInfo(uList);
            TwitterUser.populate(uList, fMap);
            setPageInfo(config, uList.getNextCursor());
            context.getContentResolver().notifyChange(ContentProvider.createUri(FollowingTwitterUser.class, null), null);
        }

    }

    @Override
    public String getLastRunCacheKey(Context context, Uri uri, Bundle config) {
        // The mode is part of the key, so followers and followed lists of one user, such as 42_1
        // and 42_2, are kept apart.
        return uri.getQueryParameter("userId") + "_" + relationshipMode;
    }

    @Override
    public boolean shouldDoWork(Context context, Uri uri, Bundle config, Long staleThresholdMilliSeconds) throws Exception {
        // Five-minute cutoff, longer than the two minutes the status units use.
        return TwitterConstants.CACHE_USER_INTERVAL < staleThresholdMilliSeconds;
    }
}
