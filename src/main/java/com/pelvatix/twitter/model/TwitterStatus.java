/*
 * Caches full status content, one row per status id, which the per-user and per-search link tables
 * point to by that id string. populateSingle upserts: it finds an existing row by sId and
 * overwrites it, otherwise it creates one, and it saves the author through TwitterUser before
 * saving the status. The two populate overloads wrap a list or a single status in a transaction.
 */
package com.pelvatix.twitter.model;

import com.pelvatix.activeandroid.ActiveAndroid;
import com.pelvatix.activeandroid.Model;
import com.pelvatix.activeandroid.annotation.Column;
import com.pelvatix.activeandroid.query.Select;

import java.util.List;

import twitter4j.MediaEntity;
import twitter4j.Status;
import twitter4j.User;

public class TwitterStatus extends Model
{
    /**
     * sId holds the status id as a decimal string, e.g. 12345 gives "12345"; populateSingle looks
     * rows up by this same string.
     */
    @Column(name = "sId", onUniqueConflict = Column.ConflictAction.IGNORE, unique = true)
    public String sId;
    /**
     * For a retweet this is the original author, not the account that retweeted, which is held in
     * the retweetUser fields instead.
     */
    public TwitterUser tUser;
    public String text;
    public String createDate;
    public boolean retweet;
    public boolean retweeted;
    public boolean favorited;
    public int retweetCount;
    public int favoriteCount;
    public String retweetId;
    public String retweetUserId;
    public String retweetUserName;
    public String retweetUserScreenName;
    public String oText;
    public String oCreateDate;
    public int oRetweetCount;
    public int oFavoriteCount;
    public String mediaUrl;


    public TwitterStatus()
    {
        super();
    }

    /**
     * Runs every status in one transaction, so a failure on any of them rolls back the author and
     * status rows of the whole list.
     */
    public static void populate(List<Status> tlList)
    {
        ActiveAndroid.beginTransaction();
        try
        {
            for (Status status : tlList)
            {
                populateSingle(status);
            }
            ActiveAndroid.setTransactionSuccessful();
        }
        finally
        {
            ActiveAndroid.endTransaction();
        }
    }

    public static void populate(Status status)
    {
        ActiveAndroid.beginTransaction();
        try
        {
            populateSingle(status);
            ActiveAndroid.setTransactionSuccessful();
        }
        finally
        {
            ActiveAndroid.endTransaction();
        }
    }

    private static void populateSingle(Status status)
    {
        // Looking the row up first means a later load of the same status updates its text, counts
        // and flags in place rather than leaving the first stored values.
        TwitterStatus tStatus = new Select().from(TwitterStatus.class).where(
                "sId=?", String.valueOf(status.getId())).executeSingle();

        if (tStatus == null)
        {
            tStatus = new TwitterStatus();
        }

        tStatus.sId = String.valueOf(status.getId());
        tStatus.text = status.getText();
        // Creation time is kept as epoch milliseconds in string form, e.g. a Date with getTime()
        // 1000 becomes "1000".
        tStatus.createDate = String.valueOf(status.getCreatedAt().getTime());
        tStatus.retweet = status.isRetweet();
        tStatus.retweeted = status.isRetweeted();
        tStatus.favorited = status.isFavorited();
        tStatus.favoriteCount = status.getFavoriteCount();
        tStatus.retweetCount = status.getRetweetCount();
        // The current user's retweet id is stored as a string whatever value twitter4j reports, so
        // readers must interpret it themselves.
        tStatus.retweetId = String.valueOf(status.getCurrentUserRetweetId());
        MediaEntity[] mArr = status.getMediaEntities();

        // Only the first media entity's URL is kept; with no media the field keeps its current
        // value, which is null on a new row.
        if (mArr != null && mArr.length > 0)
        {
            tStatus.mediaUrl = mArr[0].getMediaURL();
        }

        // For a retweet the top-level text, counts and createDate above describe the retweet
        // wrapper, while the o-prefixed fields below copy the original status.
        if (tStatus.retweet)
        {
            User oUser = status.getRetweetedStatus().getUser();
            User user = status.getUser();
            tStatus.retweetUserId = String.valueOf(user.getId());
            tStatus.retweetUserName = user.getName();
            tStatus.retweetUserScreenName = user.getScreenName();
            // save user first
            tStatus.tUser = TwitterUser.populateSingle(oUser);
            tStatus.oText = status.getRetweetedStatus().getText();
            tStatus.oCreateDate = String.valueOf(status.getRetweetedStatus().getCreatedAt().getTime());
            tStatus.oRetweetCount = status.getRetweetedStatus().getRetweetCount();
            tStatus.oFavoriteCount = status.getRetweetedStatus().getFavoriteCount();
        }
        else
        {
            User user = status.getUser();
            tStatus.tUser = TwitterUser.populateSingle(user);
        }
        tStatus.save();
    }
}
