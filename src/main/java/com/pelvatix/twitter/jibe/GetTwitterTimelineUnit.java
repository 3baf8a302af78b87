/*
 * Fetches one page of the home, user or mentions timeline, chosen by the mode passed at
 * construction, and stores it. getPageInfo sets the page number and size from the URI, and then
 * the matching timeline is requested. The first page, start index 0, clears that table's rows for
 * the userId parameter. The statuses are then linked to a user and saved, and observers of that
 * table's content URI are notified.
 */
package com.pelvatix.twitter.jibe;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.pelvatix.activeandroid.content.ContentProvider;
import com.pelvatix.activeandroid.query.Delete;
import com.pelvatix.activeandroid.query.Select;
import com.pelvatix.twitter.TwitterConstants;
import com.pelvatix.twitter.model.HomeTwitterStatus;
import com.pelvatix.twitter.model.MentionTwitterStatus;
import com.pelvatix.twitter.model.TwitterStatus;
import com.pelvatix.twitter.model.UserProfile;
import com.pelvatix.twitter.model.UserTwitterStatus;
import com.pelvatix.twitter.util.TwitterServices;

import java.util.List;

import twitter4j.Status;

/**
 * This Unit class is used for defining the {@link GetTwitterTimelineUnit} Unit.
 */
public class GetTwitterTimelineUnit extends TwitterPagingBaseUnit {
    /**
     * 1 is the home timeline, 2 a given user's timeline and 3 mentions; other values make doWork
     * fetch nothing.
     */
    private int timelineMode;

    public GetTwitterTimelineUnit(int timeline_mode) {
        //set the timeline mode
        this.timelineMode = timeline_mode;
    }

    @Override
    public void doWork(Context context, Uri uri, Bundle config) throws Exception {

        //initialization
        String tUserId = uri.getQueryParameter("userId");
        //base unit method
        getPageInfo(uri);
        // Only the home branch uses the stored profile, but it is read for every mode.
        UserProfile uProfile = new Select().from(UserProfile.class).executeSingle();
        List<Status> tlList;
        if (timelineMode == 1) {
            tlList = TwitterServices.getHomeTimeline(getPageNumber(), getPageSize());
            if (isFirstPageWithIndex()) {
                new Delete().from(HomeTwitterStatus.class).where("userId=?", tUserId).execute();
            }
            // Rows are written under the stored profile's uId, while the delete above matches the
            // userId parameter; a first-page refresh replaces old home rows only when the two are
            // equal.
            HomeTwitterStatus.populate(uProfile.uId, tlList);
            TwitterStatus.populate(tlList);
            context.getContentResolver().notifyChange(ContentProvider.createUri(HomeTwitterStatus.class, null), null);
        } else if (timelineMode == 2) {
            tlList = TwitterServices.getUserTimeline(tUserId, getPageNumber(), getPageSize());
            if (isFirstPageWithIndex()) {
                new Delete().from(UserTwitterStatus.class).where("userId=?", tUserId).execute();
            }
            UserTwitterStatus.populate(tUserId, tlList);
            TwitterStatus.populate(tlList);
            context.getContentResolver().notifyChange(ContentProvider.createUri(UserTwitterStatus.class, null), null);
        } else if (timelineMode == 3) {
            // The mentions request takes no user id; the userId parameter is used only to store
            // and clear the rows.
            tlList = TwitterServices.getMentionsTimeline(getPageNumber(), getPageSize());
            if (isFirstPageWithIndex()) {
                new Delete().from(MentionTwitterStatus.class).where("userId=?", tUserId).execute();
            }
            MentionTwitterStatus.populate(tUserId, tlList);
            TwitterStatus.populate(tlList);
            context.getContentResolver().notifyChange(ContentProvider.createUri(MentionTwitterStatus.class, null), null);
        }
    }

    @Override
    public String getLastRunCacheKey(Context context, Uri uri, Bundle config) {
        // The mode suffix keeps the three timelines apart, for example 42_1 for home and 42_3 for
        // mentions with the same userId.
        return uri.getQueryParameter("userId") + "_" + timelineMode;
    }

    @Override
    public boolean shouldDoWork(Context context, Uri uri, Bundle config, Long staleThresholdMilliSeconds) throws Exception {
        return TwitterConstants.CACHE_STATUS_INTERVAL < staleThresholdMilliSeconds;
    }

}
