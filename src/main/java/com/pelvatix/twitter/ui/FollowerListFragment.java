/*
 * Follower list for the user in twitterUserId, built on UserListFragment. It fetches through the
 * follower-list task with a userId parameter and reads FollowingTwitterUser rows through
 * UserListLoader. Forced refreshes reset GetTwitterRelationListUnit under a key ending in "_1".
 */
package com.pelvatix.twitter.ui;

import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.Loader;

import com.pelvatix.activeandroid.content.ContentProvider;
import com.pelvatix.jibe.TaskUnit;
import com.pelvatix.twitter.TwitterConstants;
import com.pelvatix.twitter.jibe.GetTwitterRelationListUnit;
import com.pelvatix.twitter.jibe.TwitterTaskContract;
import com.pelvatix.twitter.loader.UserListLoader;
import com.pelvatix.twitter.model.FollowingTwitterUser;

public class FollowerListFragment extends UserListFragment {
    
    @Override
    protected int getLoaderId() {
        return FollowerListFragment.class.hashCode();
    }
    
    @Override
    protected Uri getTaskUri() {
        return TwitterTaskContract.TASK_GET_TWITTER_FOLLOWER_LIST;
    }
    
    @Override
    protected Loader<Cursor> getListLoader() {
        // loader type 1: followers
        return new UserListLoader(getActivity(),
                ContentProvider.createUri(FollowingTwitterUser.class), twitterUserId, TwitterConstants.RELATIONSHIP_MODE_FOLLOWERS);
    }
    
    @Override
    protected String getTitle() {
        return "Followers";
    }
    
    @Override
    protected String getLoadingMsg() {
        return "Loading Followers...";
    }
    
    @Override
    protected Uri getRequestTaskUri() {
        Uri.Builder reqBuilder = TwitterTaskContract.TASK_GET_TWITTER_FOLLOWER_LIST.buildUpon();
        reqBuilder.appendQueryParameter("userId", twitterUserId);
        return reqBuilder.build();
    }
    
    @Override
    protected Class<? extends TaskUnit> getCacheUnitClass() {
        return GetTwitterRelationListUnit.class;
    }
    
    @Override
    protected String getCachKey() {
        return twitterUserId + "_1";
    }

}
