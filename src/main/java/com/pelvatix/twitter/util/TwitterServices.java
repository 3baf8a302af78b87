/*
 * Wraps twitter4j calls that read timelines, users, followers and search results, and that post,
 * delete, retweet, favorite and follow, all as the single stored user. Every public call builds a
 * fresh Twitter instance and authorizes it through configureToken with the app's consumer key pair
 * and the access token of the stored UserProfile, then makes one API call. Ids arrive as decimal
 * strings and are parsed inside the try. A malformed id, like any library or network failure, is
 * therefore printed and rethrown wrapped in TwitterServiceException. The getFriendshipInfo
 * overloads batch the ids from fetched lists into one lookupFriendships request.
 */
package com.pelvatix.twitter.util;

import com.pelvatix.activeandroid.query.Select;
import com.pelvatix.twitter.Config;
import com.pelvatix.twitter.exception.TwitterServiceException;
import com.pelvatix.twitter.jibe.TwitterAuthException;
import com.pelvatix.twitter.model.UserProfile;
import com.pelvatix.util.ConfigManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

import twitter4j.Friendship;
import twitter4j.PagableResponseList;
import twitter4j.Paging;
import twitter4j.Query;
import twitter4j.QueryResult;
import twitter4j.ResponseList;
import twitter4j.Status;
import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.User;

/**
 * Simple wrapper class around twitter4j API calls that allow us to perform common
 * twitter functions like sending a tweet or retweeting.
 */
public class TwitterServices {

    /**
     * Loaded once when the class initializes and shared by every call; it supplies the consumer
     * key and secret.
     */
    private static Config twitterConfig = ConfigManager.load(Config.class);
    

    public static Status showStatus(String tId) throws TwitterServiceException {
        Twitter mTwitter;
        mTwitter = new TwitterFactory().getInstance();
        // configureToken runs before the try, so a missing access token surfaces as
        // TwitterAuthException rather than wrapped in TwitterServiceException. The same holds in
        // every method here.
        configureToken(mTwitter);
        try {
            return mTwitter.showStatus(Long.parseLong(tId));
        } catch (Exception e) {
            e.printStackTrace();
            throw new TwitterServiceException(e);
        }
    }

    public static PagableResponseList<User> getFollowersList(String uId, long nextCursor) 
    		throws TwitterServiceException {
        Twitter mTwitter;
        mTwitter = new TwitterFactory().getInstance();
        configureToken(mTwitter);
        try {
            // Cursor paging as defined by the Twitter API: -1 asks for the first page, and the
            // returned list carries the cursor for the next one.
            return mTwitter.getFollowersList(Long.parseLong(uId), nextCursor);
        } catch (Exception e) {
            e.printStackTrace();
            throw new TwitterServiceException(e);
        }
    }

    public static PagableResponseList<User> getFriendsList(String uId, long nextCursor) 
    		throws TwitterServiceException {
        Twitter mTwitter;
        mTwitter = new TwitterFactory().getInstance();
        configureToken(mTwitter);
        try {
            // Same cursor paging as getFollowersList, over the accounts that uId follows.
            return mTwitter.getFriendsList(Long.parseLong(uId), nextCursor);
        } catch (Exception e) {
            e.printStackTrace();
            throw new TwitterServiceException(e);
        }
    }

    public static List<Status> search(String queryStr, int count, boolean excludeRetweets) 
    		throws TwitterServiceException {
        Twitter mTwitter;
        mTwitter = new TwitterFactory().getInstance();
        configureToken(mTwitter);
        try {
            // With excludeRetweets, the retweet filter operator is appended to the query text
            // before it is sent. Only the first page of results from one search request is
            // returned.
            String s = excludeRetweets ? (queryStr + " -filter:retweets") : queryStr;
            Query qRef = new Query(s);
            // TODO: Add count
            QueryResult qResult = mTwitter.search(qRef);
            return qResult.getTweets();
        } catch (Exception e) {
            e.printStackTrace();
            throw new TwitterServiceException(e);
        }
    }

    public static List<Status> getHomeTimeline(int pageNumber, int count) 
            throws TwitterServiceException {
        Twitter mTwitter;
        mTwitter = new TwitterFactory().getInstance();
        configureToken(mTwitter);
        try {
            // pageNumber and count go straight into Paging; no range check is made here.
            return mTwitter.getHomeTimeline(new Paging(pageNumber, count));
        } catch (Exception e) {
            e.printStackTrace();
            throw new TwitterServiceException(e);
        }
    }

    public static List<Status> getUserTimeline(String userId, int pageNumber, int count) 
            throws TwitterServiceException {
        Twitter mTwitter;
        mTwitter = new TwitterFactory().getInstance();
        configureToken(mTwitter);
        try {
            return mTwitter.getUserTimeline(Long.parseLong(userId), new Paging(pageNumber, count));
        } catch (Exception e) {
            e.printStackTrace();
            throw new TwitterServiceException(e);
        }
    }

    public static List<Status> getMentionsTimeline(int pageNumber, int count) 
            throws TwitterServiceException {
        Twitter mTwitter;
        mTwitter = new TwitterFactory().getInstance();
        configureToken(mTwitter);
        try {
            // Mentions of the authenticated user, paged the same way as the home timeline.
            return mTwitter.getMentionsTimeline(new Paging(pageNumber, count));
        } catch (Exception e) {
            e.printStackTrace();
            throw new TwitterServiceException(e);
        }
    }

    public static List<Status> getFavorites(String userId, int pageNumber, int count) 
            throws TwitterServiceException {
        Twitter mTwitter;
        mTwitter = new TwitterFactory().getInstance();
        configureToken(mTwitter);
        try {
            // Favorites of the user given by userId, which need not be the stored user.
            return mTwitter.getFavorites(Long.parseLong(userId), new Paging(pageNumber, count));
        } catch (Exception e) {
            e.printStackTrace();
            throw new TwitterServiceException(e);
        }
    }

    public static User showUser(String uId) throws TwitterServiceException {
        Twitter mTwitter;
        mTwitter = new TwitterFactory().getInstance();
        configureToken(mTwitter);
        try {
            return mTwitter.showUser(Long.parseLong(uId));
        } catch (Exception e) {
            e.printStackTrace();
            throw new TwitterServiceException(e);
        }
    }

    public static User showUserForScreenName(String uScreenName) throws TwitterServiceException {
        Twitter mTwitter;
        mTwitter = new TwitterFactory().getInstance();
        configureToken(mTwitter);
        try {
            // Looks the user up by screen name instead of numeric id, so there is no parsing step
            // here.
            return mTwitter.showUser(uScreenName);
        } catch (Exception e) {
            e.printStackTrace();
            throw new TwitterServiceException(e);
        }
    }

    public static Status destroyStatus(String sId) throws TwitterServiceException {
        Twitter mTwitter;
        mTwitter = new TwitterFactory().getInstance();
        configureToken(mTwitter);
        try {
            return mTwitter.destroyStatus(Long.parseLong(sId));
        } catch (Exception e) {
            e.printStackTrace();
            throw new TwitterServiceException(e);
        }
    }

    public static Status retweetStatus(String sId) throws TwitterServiceException {
        Twitter mTwitter;
        mTwitter = new TwitterFactory().getInstance();
        configureToken(mTwitter);
        try {
            return mTwitter.retweetStatus(Long.parseLong(sId));
        } catch (Exception e) {
            e.printStackTrace();
            throw new TwitterServiceException(e);
        }
    }

    /**
     * If {@code isNew} is true, it creates a new tweet, else, it replies to 
     * the status {@code sId} with message {@code tMsg}.
     */
    public static Status updateStatus(boolean isNew, String tMsg, String sId) 
            throws TwitterServiceException {
        Twitter mTwitter;
        mTwitter = new TwitterFactory().getInstance();
        configureToken(mTwitter);
        try {
            StatusUpdate sUpdate = new StatusUpdate(tMsg);
            // sId is parsed only for replies, so it may be null when isNew is true. For a reply, a
            // bad id fails here before anything is sent.
            if(!isNew) {
                sUpdate.setInReplyToStatusId(Long.parseLong(sId));
            }
            return mTwitter.updateStatus(sUpdate);
        } catch (Exception e) {
            e.printStackTrace();
            throw new TwitterServiceException(e);
        }
    }

    public static Status updateStatusWithMedia(boolean isNew, String tMsg, 
                                               String sId, File file) 
            throws TwitterServiceException {
        Twitter mTwitter;
        mTwitter = new TwitterFactory().getInstance();
        configureToken(mTwitter);
        try {
            StatusUpdate sUpdate = new StatusUpdate(tMsg);
            // The local file is attached as media; caption and reply handling match updateStatus.
            sUpdate.media(file);
            if(!isNew) {
                sUpdate.setInReplyToStatusId(Long.parseLong(sId));
            }
            return mTwitter.updateStatus(sUpdate);
        } catch (Exception e) {
            e.printStackTrace();
            throw new TwitterServiceException(e);
        }
    }

    public static Status updateStatusWithMedia(boolean isNew, String tMsg, 
                                               String sId, String url) 
             throws TwitterServiceException {
        Twitter mTwitter;
        InputStream mediaStream = null;
        mTwitter = new TwitterFactory().getInstance();
        configureToken(mTwitter);
        try {
            StatusUpdate sUpdate = new StatusUpdate(tMsg);
            // The media is downloaded before posting and named by the URL's last path segment.
            // getStreamFromUrl returns null when the download fails, and that null is passed to
            // media as it is.
            sUpdate.media(AppUtils.getNameFromUrl(url) , 
                          mediaStream = AppUtils.getStreamFromUrl(url));
            if(!isNew) {
                sUpdate.setInReplyToStatusId(Long.parseLong(sId));
            }
            return mTwitter.updateStatus(sUpdate);
        } catch (Exception e) {
            e.printStackTrace();
            throw new TwitterServiceException(e);
        } finally {
            if (mediaStream != null) {
                try {
                    mediaStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static Status createFavorite(String sId) throws TwitterServiceException {
        Twitter mTwitter;
        mTwitter = new TwitterFactory().getInstance();
        configureToken(mTwitter);
        try {
            // Favorites the status; destroyFavorite below undoes it.
            return mTwitter.createFavorite(Long.parseLong(sId));
        } catch (Exception e) {
            e.printStackTrace();
            throw new TwitterServiceException(e);
        }
    }

    public static Status destroyFavorite(String sId) throws TwitterServiceException {
        Twitter mTwitter;
        mTwitter = new TwitterFactory().getInstance();
        configureToken(mTwitter);
        try {
            return mTwitter.destroyFavorite(Long.parseLong(sId));
        } catch (Exception e) {
            e.printStackTrace();
            throw new TwitterServiceException(e);
        }
    }

    public static User createFriendship(String uId) throws TwitterServiceException {
        Twitter mTwitter;
        mTwitter = new TwitterFactory().getInstance();
        configureToken(mTwitter);
        try {
            // Follows the user; destroyFriendship below unfollows.
            return mTwitter.createFriendship(Long.parseLong(uId));
        } catch (Exception e) {
            e.printStackTrace();
            throw new TwitterServiceException(e);
        }
    }

    public static User destroyFriendship(String uId) throws TwitterServiceException {
        Twitter mTwitter;
        mTwitter = new TwitterFactory().getInstance();
        configureToken(mTwitter);
        try {
            return mTwitter.destroyFriendship(Long.parseLong(uId));
        } catch (Exception e) {
            e.printStackTrace();
            throw new TwitterServiceException(e);
        }
    }

    public static ResponseList<Friendship> lookupFriendships(long[] uIdArr) 
    		throws TwitterServiceException {
        Twitter mTwitter;
        mTwitter = new TwitterFactory().getInstance();
        configureToken(mTwitter);
        try {
            // One request covers all ids in the array. Each Friendship in the response tells
            // whether the authenticated user follows that account.
            return mTwitter.lookupFriendships(uIdArr);
        } catch (Exception e) {
            e.printStackTrace();
            throw new TwitterServiceException(e);
        }
    }

    public static HashMap<Long, Boolean> getFriendshipInfo(PagableResponseList<User> uList) 
    		throws TwitterServiceException {
        HashMap<Long, Boolean> fMap = new HashMap<Long, Boolean>();
        // Ids are copied in list order. Ids absent from the response get no map entry, so get
        // returns null for them. For users 7 and 9 where only 7 is followed, the map is {7=true,
        // 9=false}.
        long uIdArr[] = new long[uList.size()];
        for(int index=0; index<uList.size(); index++) {
            uIdArr[index] = uList.get(index).getId();
        }
        ResponseList<Friendship> friendships = lookupFriendships(uIdArr);
        for (Friendship friendship : friendships) {
            fMap.put(friendship.getId(), friendship.isFollowing());
        }
        return fMap;
    }

    public static HashMap<Long, Boolean> getFriendshipInfo(List<Status> tList) 
    		throws TwitterServiceException {
        HashMap<Long, Boolean> fMap = new HashMap<Long, Boolean>();
        long uIdArr[] = new long[tList.size()];
        for(int index=0; index<tList.size(); index++) {
            // A status list may repeat an author; that id is then sent more than once, and the map
            // keeps one entry per user id.
            uIdArr[index] = tList.get(index).getUser().getId();
        }
        ResponseList<Friendship> friendships = lookupFriendships(uIdArr);
        for (Friendship friendship : friendships) {
            fMap.put(friendship.getId(), friendship.isFollowing());
        }
        return fMap;
    }
    
    public static boolean getFriendshipInfo(long uId) 
    		throws TwitterServiceException {
        boolean result = false;
        long uIdArr[] = new long[1];
        uIdArr[0] = uId;
        // Only the first Friendship in the response is read; an empty response leaves the result
        // false.
        ResponseList<Friendship> friendships = lookupFriendships(uIdArr);
        for (Friendship friendship : friendships) {
            result = friendship.isFollowing();
            break;
        }
        return result;
    }
    
    private static boolean isRateLimitError(twitter4j.Status status) {
        status.getRateLimitStatus();
        return true;
    }

    private static void configureToken(Twitter mTwitter) {
    	
    	// Reads the single stored UserProfile row. Without a usable access token,
    	// TwitterAuthException is thrown before any credentials are set.
    	UserProfile uProfile = new Select().from(UserProfile.class).executeSingle();
    	if (!UserProfile.hasAccessToken( uProfile)) {
    		throw new TwitterAuthException();
    	}
        
        // Both the consumer pair from the shared config and the profile's access token must be set
        // before this instance can make authorized calls.
        mTwitter.setOAuthConsumer(twitterConfig.consumerKey, twitterConfig.consumerSecret);
        mTwitter.setOAuthAccessToken(UserProfile.getAccessToken(uProfile));
    }
}
