/*
 * Caches user profiles, one row per user id, upserting them by looking up an existing row by uId
 * and overwriting its fields. The populateSingle overloads do the lookup, copy and save and return
 * the saved row so TwitterStatus can reference it; the populate overloads wrap them in a
 * transaction. The following flag is written only by the two-argument populateSingle and by
 * populateFollowing, so refreshing a profile through the one-argument form keeps whatever flag the
 * row already had.
 */
package com.pelvatix.twitter.model;

import com.pelvatix.activeandroid.ActiveAndroid;
import com.pelvatix.activeandroid.Model;
import com.pelvatix.activeandroid.annotation.Column;
import com.pelvatix.activeandroid.query.Select;

import java.util.HashMap;
import java.util.List;

import twitter4j.User;

public class TwitterUser extends Model
{
    /**
     * uId is the user id as a decimal string, e.g. 4242 gives "4242"; every lookup in this class
     * matches on this string form.
     */
    @Column(name = "uId", onUniqueConflict = Column.ConflictAction.IGNORE, unique = true)
    public String uId;
    public String name;
    public String screenName;
    public String createDate;
    public String profileImageUrl;
    public boolean verified;
    public String desc;
    public int tweetsCount;
    public int followersCount;
    public int friendsCount;
    public int favoritesCount;
    public String displayUrl;
    public String url;
    public String profileBackgroundImageUrl;
    public boolean profileUseBackgroundImage;

    // profile banner image url
    public String profileBannerUrl;
    public String timeZone;
    public int listedCount;
    public String location;
    /**
     * Nothing shown here writes statusCount; the posted-status count is copied into tweetsCount.
     */
    public int statusCount;
    public boolean following;
    public boolean followRequestSent;

    public TwitterUser()
    {
        super();
    }

    /**
     * fMap maps each user id to that user's following flag, and all users of the list are saved in
     * one transaction, so a failure on one rolls back the batch.
     */
    public static void populate(List<User> uList, HashMap<Long, Boolean> fMap)
    {
        ActiveAndroid.beginTransaction();
        try
        {
            for (User user : uList)
            {
                populateSingle(user, fMap.get(user.getId()));
            }
            ActiveAndroid.setTransactionSuccessful();
        }
        finally
        {
            ActiveAndroid.endTransaction();
        }
    }

    /**
     * Saves one profile in its own transaction and keeps any following flag the row already has.
     */
    public static void populate(User user)
    {
        ActiveAndroid.beginTransaction();
        try
        {
            populateSingle(user);
            ActiveAndroid.setTransactionSuccessful();
        }
        finally
        {
            ActiveAndroid.endTransaction();
        }
    }

    /**
     * Saves one profile in its own transaction and sets its following flag to the given value.
     */
    public static void populate(User user, boolean following)
    {
        ActiveAndroid.beginTransaction();
        try
        {
            populateSingle(user, following);
            ActiveAndroid.setTransactionSuccessful();
        }
        finally
        {
            ActiveAndroid.endTransaction();
        }
    }

    /**
     * Returns the saved row, with its database id set, so a caller such as TwitterStatus can store
     * a reference to it. It opens no transaction of its own and joins any the caller has started.
     */
    public static TwitterUser populateSingle(User user)
    {
        // Finding the existing row first lets repeated loads update the same row and keep fields
        // this method does not write, such as following.
        TwitterUser tUser = new Select().from(TwitterUser.class).where("uId=?", String.valueOf(user.getId())).executeSingle();

        if (tUser == null)
        {
            tUser = new TwitterUser();
        }

        tUser.uId = String.valueOf(user.getId());
        tUser.name = user.getName();
        // Account creation time is stored as epoch milliseconds in string form, e.g. getTime()
        // 1000 becomes "1000".
        tUser.createDate = String.valueOf(user.getCreatedAt().getTime());
        tUser.profileImageUrl = user.getProfileImageURL();
        tUser.screenName = user.getScreenName();
        tUser.verified = user.isVerified();
        tUser.desc = user.getDescription();

        // Statuses, followers, friends and favourites counts are copied as they are at fetch time
        // and only change when the user is populated again.
        tUser.tweetsCount = user.getStatusesCount();
        tUser.followersCount = user.getFollowersCount();
        tUser.friendsCount = user.getFriendsCount();
        tUser.favoritesCount = user.getFavouritesCount();

        tUser.profileBackgroundImageUrl = user.getProfileBackgroundImageURL();
        tUser.profileUseBackgroundImage = user.isProfileUseBackgroundImage();
        tUser.profileBannerUrl = user.getProfileBannerURL();

        // Both the shortened display form and the full URL come from the user's URL entity.
        tUser.displayUrl = user.getURLEntity().getDisplayURL();
        tUser.url = user.getURLEntity().getURL();
        tUser.save();
        return tUser;
    }

    /**
     * Same lookup, copy and save as the one-argument form, but also overwrites following with the
     * given value; on a new row it is the only way the flag is set during insert.
     */
    public static TwitterUser populateSingle(User user, boolean following)
    {
        TwitterUser tUser = new Select().from(TwitterUser.class).
                where("uId=?", String.valueOf(user.getId())).executeSingle();

        if (tUser == null)
        {
            tUser = new TwitterUser();
        }

        tUser.uId = String.valueOf(user.getId());
        tUser.name = user.getName();
        tUser.createDate = String.valueOf(user.getCreatedAt().getTime());
        tUser.profileImageUrl = user.getProfileImageURL();
        tUser.screenName = user.getScreenName();
        tUser.verified = user.isVerified();
        tUser.desc = user.getDescription();

        tUser.tweetsCount = user.getStatusesCount();
        tUser.followersCount = user.getFollowersCount();
        tUser.friendsCount = user.getFriendsCount();
        tUser.favoritesCount = user.getFavouritesCount();
        tUser.following = following;

        tUser.profileBackgroundImageUrl = user.getProfileBackgroundImageURL();
        tUser.profileUseBackgroundImage = user.isProfileUseBackgroundImage();
        tUser.profileBannerUrl = user.getProfileBannerURL();

        tUser.displayUrl = user.getURLEntity().getDisplayURL();
        tUser.url = user.getURLEntity().getURL();
        tUser.save();
        return tUser;
    }

    /**
     * Changes only the following flag of a user already cached under this uId string; if no row
     * matches, nothing is written and the empty transaction still commits.
     */
    public static void populateFollowing(String uId, boolean following)
    {
        ActiveAndroid.beginTransaction();
        try
        {
            TwitterUser tUser = new Select().from(TwitterUser.class).
                    where("uId=?", uId).executeSingle();
            if (tUser != null)
            {
                tUser.following = following;
                tUser.save();
            }
            ActiveAndroid.setTransactionSuccessful();
        }
        finally
        {
            ActiveAndroid.endTransaction();
        }
    }

}
