/*
 * Holds the signed-in account: a TwitterUser subclass that also keeps the OAuth token and token
 * secret. storeAccessToken fills an existing instance from a twitter4j User and AccessToken and
 * saves it; hasAccessToken checks whether a profile holds usable credentials, and getAccessToken
 * rebuilds a twitter4j AccessToken from the stored strings.
 */
package com.pelvatix.twitter.model;

import android.text.TextUtils;

import twitter4j.TwitterException;
import twitter4j.User;
import twitter4j.auth.AccessToken;

public class UserProfile extends TwitterUser
{
    public String accessToken;
    public String accessTokenSecret;

    public UserProfile()
    {
        super();
    }

    /**
     * Copies the same profile fields as TwitterUser.populateSingle onto this instance, but does
     * not look up an existing row by uId, does not touch following, and saves without opening a
     * transaction.
     */
    private void populate(User user, AccessToken accessToken)
    {
        this.accessToken = accessToken.getToken();
        this.accessTokenSecret = accessToken.getTokenSecret();
        this.uId = String.valueOf(user.getId());
        this.name = user.getName();
        this.createDate = String.valueOf(user.getCreatedAt().getTime());
        this.profileImageUrl = user.getProfileImageURL();
        this.screenName = user.getScreenName();
        this.verified = user.isVerified();
        this.desc = user.getDescription();

        this.tweetsCount = user.getStatusesCount();
        this.followersCount = user.getFollowersCount();
        this.friendsCount = user.getFriendsCount();
        this.favoritesCount = user.getFavouritesCount();

        this.profileBackgroundImageUrl = user.getProfileBackgroundImageURL();
        this.profileUseBackgroundImage = user.isProfileUseBackgroundImage();
        this.profileBannerUrl = user.getProfileBannerURL();

        this.displayUrl = user.getURLEntity().getDisplayURL();
        this.url = user.getURLEntity().getURL();
        this.save();
    }

    /**
     * The caller supplies the UserProfile to fill; whether it updates an existing row or adds a
     * new one depends on that instance, not on uId.
     */
    public static void storeAccessToken(UserProfile uProfile, AccessToken accessToken, User user) throws TwitterException
    {
        uProfile.populate(user, accessToken);
    }

    public static boolean hasAccessToken(UserProfile uProfile)
    {
        // True only when a profile exists and both token and secret are non-empty;
        // TextUtils.isEmpty counts null as empty, so an unfilled profile returns false.
        return (uProfile != null) && !TextUtils.isEmpty(uProfile.accessToken) && !TextUtils.isEmpty(uProfile.accessTokenSecret);
    }

    /**
     * uProfile is dereferenced with no check, so call this after hasAccessToken has returned true
     * for it.
     */
    public static AccessToken getAccessToken(UserProfile uProfile)
    {
        return new AccessToken(uProfile.accessToken,
                uProfile.accessTokenSecret);
    }
}
