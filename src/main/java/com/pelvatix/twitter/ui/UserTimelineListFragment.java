/*
 * Status list of one user's own tweets: it reads stored UserTwitterStatus rows for the inherited
 * twitterUserId and requests TASK_GET_USER_TIMELINE with a userId parameter to refresh them, the
 * same loader and request UserDetailFragment uses for its short list.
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
import com.pelvatix.twitter.model.UserTwitterStatus;

public class UserTimelineListFragment extends StatusListFragment {

    @Override
    protected int getLoaderId() {
        // The class hash gives a fixed id, the same on every call.
        return UserTimelineListFragment.class.hashCode();
    }

    @Override
    protected Uri getTaskUri() {
        return TwitterTaskContract.TASK_GET_USER_TIMELINE;
    }

    @Override
    protected Loader<Cursor> getListLoader() {
        return new StatusListLoader(getActivity(), ContentProvider.createUri(UserTwitterStatus.class), twitterUserId, TwitterConstants.TIMELINE_MODE_USER);
    }

    @Override
    protected Uri getRequestTaskUri() {
        Uri.Builder reqBuilder = TwitterTaskContract.TASK_GET_USER_TIMELINE.buildUpon();
        reqBuilder.appendQueryParameter("userId", twitterUserId);
        return reqBuilder.build();
    }

    @Override
    protected String getTitle() {
        return "User Timeline";
    }

    @Override
    protected String getLoadingMsg() {
        return "Loading User Timeline...";
    }


    @Override
    protected Class<? extends TaskUnit> getCacheUnitClass() {
        return GetTwitterTimelineUnit.class;
    }

    /**
     * Returns twitterUserId and the user timeline's mode, the key GetTwitterTimelineUnit runs
     * under, so the cached timeline is keyed per user.
     */
    @Override
    protected String getCachKey() {
        return twitterUserId + "_2";
    }
}
