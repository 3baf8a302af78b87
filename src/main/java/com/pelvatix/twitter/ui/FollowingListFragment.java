/*
 * Friends (following) list for the user in twitterUserId, built on UserListFragment. It fetches
 * through the following-list task with a userId parameter and reads FollowingTwitterUser rows
 * through UserListLoader. Forced refreshes reset GetTwitterRelationListUnit under a key ending in
 * "_2".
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

public class FollowingListFragment extends UserListFragment {
    
    @Override
    protected int getLoaderId() {
        return FollowingListFragment.class.hashCode();
    }
    
    @Override
    protected Uri getTaskUri() {
        return TwitterTaskContract.TASK_GET_TWITTER_FOLLOWING_LIST;
    }
    
    @Override
    protected Loader<Cursor> getListLoader() {
        // loader type 2: following
        return new UserListLoader(getActivity(),
                ContentProvider.createUri(FollowingTwitterUser.class), twitterUserId, TwitterConstants.RELATIONSHIP_MODE_FOLLOWING);
    }
    
    @Override
    protected String getTitle() {
        return "Friends";
    }
    
    @Override
    protected String getLoadingMsg() {
        return "Loading Friends...";
    }
    
    @Override
    protected Uri getRequestTaskUri() {
        Uri.Builder reqBuilder = TwitterTaskContract.TASK_GET_TWITTER_FOLLOWING_LIST.buildUpon();
        reqBuilder.appendQueryParameter("userId", twitterUserId);
        return reqBuilder.build();
    }
    
    @Override
    protected Class<? extends TaskUnit> getCacheUnitClass() {
        return GetTwitterRelationListUnit.class;
    }
    
    @Override
    protected String getCachKey() {
        return twitterUserId + "_2";
    }

}
