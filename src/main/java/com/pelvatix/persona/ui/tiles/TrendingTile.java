/*
 * Shows trending TV shows in a tile. The tile asks TaskManager to run the trending task and
 * listens to its status. When the task succeeds, it restarts a loader whose cursor of TrendingShow
 * rows feeds a cursor adapter bound to a Repeater. The listener is registered in onAttach and
 * removed in onDetach, so status callbacks arrive only while the tile is attached. The progress
 * bar shows while the task runs, but only if the adapter has no rows yet.
 */
package com.pelvatix.persona.ui.tiles;

import android.app.Activity;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.pelvatix.activeandroid.content.ContentProvider;
import com.pelvatix.jibe.TaskManager;
import com.pelvatix.jibe.TaskStatusListener;
import com.pelvatix.oxygen.R;
import com.pelvatix.socialtv.adapter.TrendingTileCursorAdapter;
import com.pelvatix.socialtv.loader.TrendingLoader;
import com.pelvatix.socialtv.model.TrendingShow;
import com.pelvatix.thebe.util.AppTaskContract;
import com.pelvatix.unity.Repeater;

/**
 * Class to display Trending TV Tile
 * extends BaseTile
 * 
 */
public class TrendingTile extends BaseTile implements LoaderManager.LoaderCallbacks<Cursor>
{
    /**
     * Loader id taken from a string's hash, so this tile's loader keeps the same id each time it
     * is restarted on the activity's LoaderManager.
     */
    private static final int LOADER_TRENDING_ID = "LOADER_TRENDING_ID".hashCode();

    private Repeater tRepeater;

    ProgressBar tProgress;

    private CursorAdapter trItemAdapter;
    
    /*
     * (non-Javadoc)
     * @see com.pelvatix.persona.ui.tiles.BaseTile#onCreateTile(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    protected View onCreateTile(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View trendingView = inflater.inflate(R.layout.persona_tile_trending, container, false);
        tRepeater = (Repeater) trendingView.findViewById(R.id.trending_list_container);
        tProgress = (ProgressBar) trendingView.findViewById(R.id.tile_progress);

        // Item clicks are forwarded to the tile's root view, so tapping a trending row acts like
        // tapping the tile itself; the null check covers a click arriving when the fragment has no
        // view.
        trItemAdapter = new TrendingTileCursorAdapter(getActivity(),3) {

            @Override
            protected void onItemClick(View view) {
                if (getTileView() != null)
                    getTileView().performClick();
            }

        };

        tRepeater.setAdapter(trItemAdapter);

        return trendingView;
    }
    
    private View getTileView() {
        return this.getView();
    }
    
    /*
     * (non-Javadoc)
     * @see com.pelvatix.persona.ui.tiles.BaseTile#onTileCreated()
     */
    @Override
    protected void onTileCreated()
    {
        super.onTileCreated();
        // Starts the trending fetch; its results reach the tile only through taskListListener,
        // never through this call.
        TaskManager.requestTaskExecution(getActivity(), AppTaskContract.TASK_SOCIALTV_TRENDING_URI);

    }

    /*
     * (non-Javadoc)
     * @see android.app.Fragment#onConfigurationChanged(android.content.res.Configuration)
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        trItemAdapter.notifyDataSetChanged();
    }

    /*
     * (non-Javadoc)
     * @see com.pelvatix.persona.ui.tiles.BaseTile#onDetach()
     */
    @Override
    public void onDetach()
    {
        super.onDetach();
        TaskManager.unregisterListener(taskListListener);
        
    }

    /*
     * (non-Javadoc)
     * @see com.pelvatix.persona.ui.tiles.BaseTile#onAttach(android.app.Activity)
     */
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // Uses the same task URI that onTileCreated requests, so this listener hears that task's
        // start, success and finish.
        TaskManager.registerListener(AppTaskContract.TASK_SOCIALTV_TRENDING_URI, taskListListener);
    }

    /**
     * Every callback except onFinished checks isAttached first, since they use the activity.
     * onCanceled hides the progress bar and onError takes no action.
     */
    protected TaskStatusListener taskListListener = new TaskStatusListener() {

        @Override
        public void onStarted(Bundle info)
        {

            if (isAttached()) {
                displayProgress(true);
            }
        }

        @Override
        public void onSuccess(Bundle info)
        {

            if (isAttached()) {
                // restartLoader drops any earlier load and queries the TrendingShow table again,
                // so the freshly fetched rows reach onLoadFinished.
                getActivity().getSupportLoaderManager().restartLoader(LOADER_TRENDING_ID, null, TrendingTile.this);
            }

        }

        @Override
        public void onError(Bundle info, Exception exp)
        {
            if (isAttached()) {

            }
        }

        @Override
        public void onCanceled(Bundle info)
        {
            if (isAttached()) {
                displayProgress(false);
            }
        }

        @Override
        public void onFinished(Bundle info)
        {
            completeRefresh();
            displayProgress(false);
        }
    };

    private void displayProgress(boolean value)
    {
        // The spinner appears only while the list is empty: with 0 rows, displayProgress(true)
        // shows it, while with 5 rows already shown it stays hidden so a refresh does not cover
        // content.
        if (trItemAdapter.getCount() == 0) {
            tProgress.setVisibility(value ? View.VISIBLE : View.GONE);
            
        } else {
            tProgress.setVisibility(View.GONE);
        }

    }

    private void completeRefresh()
    {
        tProgress.setVisibility(View.GONE);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        return new TrendingLoader(getActivity(), ContentProvider.createUri(TrendingShow.class));
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data)
    {
        // swapCursor hands back the old cursor without closing it, leaving that to the loader; the
        // adapter is then set on the Repeater again with the new data.
        trItemAdapter.swapCursor(data);
        tRepeater.setAdapter(trItemAdapter);
        
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
        // Drops the cursor before the loader closes it, so the adapter never reads a closed
        // cursor.
        trItemAdapter.swapCursor(null);
    }
}
