/*
 * Sets up the shared BaseListFragment to show trending shows: each override supplies one part of
 * the list setup. The trending task URI is used both for listening and for requesting,
 * GetTrendingUnit is the cached unit, a TrendingLoader reads the TrendingShow content URI, and a
 * TrendingListCursorAdapter renders the rows, alongside the title and the loading and empty
 * messages.
 */
package com.pelvatix.socialtv.ui;

import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.View;

import com.pelvatix.activeandroid.content.ContentProvider;
import com.pelvatix.jibe.TaskUnit;
import com.pelvatix.socialtv.adapter.TrendingListCursorAdapter;
import com.pelvatix.socialtv.jibe.GetTrendingUnit;
import com.pelvatix.socialtv.loader.TrendingLoader;
import com.pelvatix.socialtv.model.TrendingShow;
import com.pelvatix.thebe.util.AppTaskContract;

public class TrendingListFragment extends BaseListFragment {

    @Override
    protected void init() {
    }

    @Override
    protected int getLoaderId() {
        // Class does not override hashCode, so this is the identity hash of the class object:
        // stable within one process run but not a fixed value across runs.
        return TrendingListFragment.class.hashCode();
    }

    @Override
    protected Uri getTaskUri() {
        return AppTaskContract.TASK_SOCIALTV_TRENDING_URI;
    }

    @Override
    protected Uri getRequestTaskUri() {
        return AppTaskContract.TASK_SOCIALTV_TRENDING_URI;
    }

    @Override
    protected Class<? extends TaskUnit> getCacheUnitClass() {
        return GetTrendingUnit.class;
    }

    @Override
    protected String getCachKey() {
        // No cache key: the unit is identified by its class alone, which matches the null key
        // EventListFragment passes when it resets the last run time of GetTrendingUnit.
        return null;
    }

    @Override
    protected Loader<Cursor> getListLoader() {
        return new TrendingLoader(getActivity(),
                ContentProvider.createUri(TrendingShow.class));
    }

    @Override
    protected CursorAdapter getListAdapter() {
        return new TrendingListCursorAdapter(getActivity());
    }

    @Override
    protected String getTitle() {
        return "Now On FiOS";
    }

    @Override
    protected void onListItemClick(String... strings) {
    }

    @Override
    protected String getLoadingMsg() {
        return "Loading Trending Shows...";
    }

    @Override
    protected String getEmptyMsg() {
        return "No Trending Shows Found";
    }

    @Override
    protected View getHeaderView() {
        return null;
    }
}
