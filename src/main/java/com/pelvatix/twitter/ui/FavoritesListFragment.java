/*
 * Favorites list for the user in twitterUserId, built on StatusListFragment. It reads
 * FavoriteTwitterStatus rows through StatusListLoader and fetches them with the favorites task,
 * filtered by the userId parameter. A forced refresh resets the favorites unit's run time keyed by
 * that user id.
 */
package com.pelvatix.twitter.ui;

import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.Loader;

import com.pelvatix.activeandroid.content.ContentProvider;
import com.pelvatix.jibe.TaskUnit;
import com.pelvatix.twitter.TwitterConstants;
import com.pelvatix.twitter.jibe.GetTwitterFavoritesUnit;
import com.pelvatix.twitter.jibe.TwitterTaskContract;
import com.pelvatix.twitter.loader.StatusListLoader;
import com.pelvatix.twitter.model.FavoriteTwitterStatus;

public class FavoritesListFragment extends StatusListFragment {
    
    @Override
    protected int getLoaderId() {
        return FavoritesListFragment.class.hashCode();
    }
    
    @Override
    protected Uri getTaskUri() {
        return TwitterTaskContract.TASK_GET_USER_FAVORITES;
    }
    
    @Override
    protected Loader<Cursor> getListLoader() {
        // loader type 5: user's favorites
        return new StatusListLoader(getActivity(),
                ContentProvider.createUri(FavoriteTwitterStatus.class), twitterUserId, TwitterConstants.USER_FAVORITES_MODE);
    }
    
    @Override
    protected Uri getRequestTaskUri() {
        Uri.Builder reqBuilder = TwitterTaskContract.TASK_GET_USER_FAVORITES.buildUpon();
        reqBuilder.appendQueryParameter("userId", twitterUserId);
        return reqBuilder.build();
    }
    
    @Override
    protected String getTitle() {
        return "Favorites";
    }
    
    @Override
    protected String getLoadingMsg() {
        return "Loading Favorites...";
    }
    
    @Override
    protected Class<? extends TaskUnit> getCacheUnitClass() {
        return GetTwitterFavoritesUnit.class;
    }
    
    @Override
    protected String getCachKey() {
        return twitterUserId;
    }

}
