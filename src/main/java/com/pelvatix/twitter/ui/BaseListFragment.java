/*
 * Shared base for the Twitter list screens: it shows rows from a cursor loader in a ListView and
 * asks TaskManager to run paged fetch tasks. A TaskStatusListener registered for the subclass's
 * task URI saves the next paging cursor on success, and restarts the loader on finish so the list
 * queries again. The lifecycle order matters: onAttach registers the listener, onCreate calls
 * init, onCreateView builds the list and adapter, and onActivityCreated starts the loader and then
 * the first load. Subclasses supply URIs, loader, adapter, cache key and the texts shown.
 */
package com.pelvatix.twitter.ui;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;
import com.pelvatix.jibe.TaskManager;
import com.pelvatix.jibe.TaskStatusListener;
import com.pelvatix.jibe.TaskUnit;
import com.pelvatix.oxygen.R;
import com.pelvatix.twitter.TwitterConstants;

public abstract class BaseListFragment extends TwitterBaseFragment implements
        LoaderManager.LoaderCallbacks<Cursor> {
    protected TextView emptyMsg;
    protected ListView tListView;
    protected MenuItem refreshItem;
    private boolean refreshStatus = false;
    private boolean isTaskCompleted = false;
    private CursorAdapter itemAdapter;
    /**
     * Upper bound on rows; the scroll listener stops asking for pages once the list holds 500
     * rows.
     */
    int maxItemCount = TwitterConstants.MAX_ITEMS_DEFAULT;
    /**
     * Paging cursor sent with every request; "-1" is used for the first page and restored on a
     * forced reload, and each success bundle replaces it with its "nextCursor" value.
     */
    String nextCursor = "-1";
    /**
     * Every callback is ignored while detached. onStarted clears isTaskCompleted so an empty list
     * keeps showing the loading text until onFinished sets it again.
     */
    protected TaskStatusListener taskListListener = new TaskStatusListener() {

        @Override
        public void onStarted(Bundle data) {
            if (isAttached()) {
                isTaskCompleted = false;
            }
        }

        @Override
        public void onSuccess(Bundle data) {
            if (isAttached()) {
                getPageInfo(data);
            }
        }

        @Override
        public void onError(Bundle data, Exception ex) {
            if (isAttached()) {
                Toast.makeText(getActivity(),
                        "Unable process your request, Please try again later",
                        Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onCanceled(Bundle data) {
            // A cancelled task closes the whole hosting activity, not just this list.
            if (isAttached()) {
                getActivity().finish();
            }
        }

        @Override
        public void onFinished(Bundle data) {
            if (isAttached()) {
                isTaskCompleted = true;
                completeRefresh();
                // restartLoader, not initLoader, so a fresh query runs and picks up what the
                // finished task produced.
                getActivity().getSupportLoaderManager().restartLoader(
                        getLoaderId(), null, BaseListFragment.this);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        init();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
            final ViewGroup container, final Bundle savedInstanceState) {
    	View view = inflater.inflate(R.layout.common_listview_layout, null);
        tListView = (ListView) view.findViewById(R.id.listView);
        emptyMsg = (TextView) view.findViewById(R.id.emptyMsg);
        itemAdapter = getListAdapter();
        tListView.setAdapter(itemAdapter);
        // Asks for the next page when the last visible row is within 3 rows of the end of the
        // list.
        tListView.setOnScrollListener(new ListScrollListener(3));
        tListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                onListItemClick();
            }
        });
        getActivity().setTitle(getTitle());
        return view;
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Registered in onAttach and removed in onDetach, so callbacks arrive only while attached.
        registerListeners();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        unregisterListeners();
    }

    protected void registerListeners() {
        TaskManager.registerListener(getTaskUri(), taskListListener);
    }

    protected void unregisterListeners() {
        TaskManager.unregisterListener(taskListListener);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The loader starts before the request, so rows already in the provider show while the
        // fetch runs.
        getActivity().getSupportLoaderManager().initLoader(getLoaderId(), null,
                this);
        loadData(false);
    }

    /**
     * A forced reload restarts paging from cursor "-1"; a normal load keeps the current cursor.
     * Both start at index 0.
     */
    protected void loadData(boolean forceLoad) {
        if (forceLoad) {
            nextCursor = "-1";
        }
        loadMoreData(0, forceLoad);
    }

    /**
     * Adds the paging parameters to the subclass's request URI, e.g. ...?userId=42 becomes
     * ...&pageSize=25&startIndex=0&nextCursor=-1. A forced refresh first resets TaskManager's last
     * run time for the subclass's cache unit class and key.
     */
    protected void loadMoreData(int nextstartIndex, boolean forceRefresh) {
        Uri.Builder reqBuilder = getRequestTaskUri().buildUpon();
        reqBuilder.appendQueryParameter("pageSize", String.valueOf(TwitterConstants.PAGE_SIZE));
        reqBuilder.appendQueryParameter("startIndex", String.valueOf(nextstartIndex));
        reqBuilder.appendQueryParameter("nextCursor", nextCursor);
        if (forceRefresh) {
            TaskManager.resetLastRunTime(getActivity(),
            		getCacheUnitClass(), getCachKey());
        }
        TaskManager.requestTaskExecution(getActivity(), reqBuilder.build());
        onRefresh();
    }
    
    protected boolean isAttached() {
        return getActivity() != null && isAdded() && !isDetached();
    }

    protected boolean isFragmentAvailable() {
        return getActivity() != null && !getActivity().isFinishing()
                && !isDetached();
    }

    /**
     * Applies the current refresh state to a menu item supplied later, so a refresh already
     * running still shows the progress view.
     */
    public void setRefreshItem(MenuItem item) {
        this.refreshItem = item;
        if (refreshStatus) {
            this.refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
        } else {
            refreshItem.setActionView(null);
        }
    }

    /**
     * While a request runs, an empty adapter is replaced by the loading text.
     */
    private void onRefresh() {
        refreshStatus = true;
        if (tListView.getAdapter().isEmpty()) {
            emptyMsg.setText(getLoadingMsg());
            emptyMsg.setVisibility(View.VISIBLE);
        } else {
            emptyMsg.setVisibility(View.GONE);
        }
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
        }
    }

    private void completeRefresh() {
        refreshStatus = false;
        if (refreshItem != null && refreshItem.getActionView() != null) {
            refreshItem.setActionView(null);
        }
        // The message is hidden here; the restarted loader's onLoadFinished decides again what to
        // show.
        emptyMsg.setVisibility(View.GONE);
    }

    private void getPageInfo(Bundle data) {
        nextCursor = data.getString("nextCursor");
    }

    private class ListScrollListener implements AbsListView.OnScrollListener {
        private int visibleThreshold = 0;
        private int previousTotal = 0;
        /**
         * Starts true so that no page is requested until the first rows arrive.
         */
        private boolean loading = true;

        public ListScrollListener(int threshold) {
            this.visibleThreshold = threshold;
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                int visibleItemCount, int totalItemCount) {
            // Stays in the loading state until the row count grows past the count seen last time,
            // so one page is never requested twice.
            if (loading) {
                if (totalItemCount > previousTotal) {
                    loading = false;
                    previousTotal = totalItemCount;
                }
            }
            // Example: 25 rows, 8 visible, first visible 14: 25-8=17 <= 3+14=17 and 500 > 25, so
            // the request uses start index 26. An empty view (visibleItemCount 0) never triggers a
            // request.
            if (!loading
                    && visibleItemCount != 0
                    && totalItemCount - visibleItemCount <= visibleThreshold
                            + firstVisibleItem
                    && maxItemCount > totalItemCount) {
                loadMoreData(totalItemCount + 1, true);
                loading = true;
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        itemAdapter.swapCursor(cursor);
        if (cursor.getCount() == 0) {
            if (isTaskCompleted) {
                emptyMsg.setText(getEmptyMsg());
            } else {
                emptyMsg.setText(getLoadingMsg());
            }
            emptyMsg.setVisibility(View.VISIBLE);
        } else {
            emptyMsg.setVisibility(View.GONE);
        }
    }

    @Override
    public void onLoaderReset(final Loader<Cursor> loader) {
        // Lets go of the old cursor when the loader is reset.
        itemAdapter.swapCursor(null);
    }

    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
        return getListLoader();
    }

    protected abstract void init();

    protected abstract String getLoadingMsg();
    
    protected abstract String getEmptyMsg();
    
    protected abstract Uri getRequestTaskUri();
    
    protected abstract Loader<Cursor> getListLoader();
    
    protected abstract String getTitle();
    
    protected abstract Uri getTaskUri();

    protected abstract int getLoaderId();
    
    protected abstract void onListItemClick(String... params);
    
    protected abstract CursorAdapter getListAdapter();
    
    protected abstract String getCachKey();
    
    protected abstract Class<? extends TaskUnit> getCacheUnitClass();
}
