/*
 * Home timeline list, built on StatusListFragment, that reads HomeTwitterStatus rows through
 * StatusListLoader. Unlike the other lists, it sends no user id with the request and gives the
 * loader a null user id. The user id and the home mode are still the cache key when forced
 * refreshes reset the timeline unit's run time.
 */
package com.pelvatix.twitter.ui;

import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.Loader;

import com.pelvatix.activeandroid.content.ContentProvider;
import com.pelvatix.jibe.TaskUnit;
import com.pelvatix.twitter.TwitterConstants;
import com.pelvatix.twitter.jibe.GetTwitterTimelineUnit;
import com.pelvatix.twitter.jibe.TwitterTaskContract;
import com.pelvatix.twitter.loader.StatusListLoader;
import com.pelvatix.twitter.model.HomeTwitterStatus;

public class HomeTimelineListFragment extends StatusListFragment {

    @Override
    protected int getLoaderId() {
        return HomeTimelineListFragment.class.hashCode();
    }
    
    @Override
    protected Uri getTaskUri() {
        return TwitterTaskContract.TASK_GET_HOME_TIMELINE;
    }
    
    @Override
    protected Loader<Cursor> getListLoader() {
        // loader type 1: home timeline
        return new StatusListLoader(getActivity(), ContentProvider
                .createUri(HomeTwitterStatus.class), null, TwitterConstants.TIMELINE_MODE_HOME);
    }
    
    @Override
    protected Uri getRequestTaskUri() {
        return TwitterTaskContract.TASK_GET_HOME_TIMELINE;
    }
    
    @Override
    protected String getTitle() {
        return "Home Timeline";
    }
    
    @Override
    protected String getLoadingMsg() {
        return "Loading Home Timeline...";
    }
    
    @Override
    protected Class<? extends TaskUnit> getCacheUnitClass() {
        return GetTwitterTimelineUnit.class;
    }
    
    @Override
    protected String getCachKey() {
        return twitterUserId + "_1";
    }
}
