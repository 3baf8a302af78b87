/*
 * Shared base for follower and following lists: it reads USER_ID from its arguments, supplies a
 * row adapter whose follow button sends a TASK_UPDATE_FOLLOW request for that row's user, and
 * restarts the list loader when a follow update succeeds so rows reflect the stored state. The
 * refresh menu item scrolls to the top and reloads. The task URIs and title return null here
 * unless a subclass overrides them.
 */
package com.pelvatix.twitter.ui;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.widget.CursorAdapter;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.pelvatix.jibe.TaskManager;
import com.pelvatix.jibe.TaskStatusListener;
import com.pelvatix.oxygen.R;
import com.pelvatix.twitter.adapter.UserListCursorAdapter;
import com.pelvatix.twitter.jibe.TwitterTaskContract;

/**
 * Base class for lists of Twitter users
 *
 */
public abstract class UserListFragment extends BaseListFragment implements
        LoaderManager.LoaderCallbacks<Cursor> {
    protected String twitterUserId;
    /* (non-Javadoc)
     * @see com.pelvatix.twitter.ui.BaseListFragment#onCreateOptionsMenu(com.actionbarsherlock.view.Menu, com.actionbarsherlock.view.MenuInflater)
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Menu items are added only while the fragment is available and added.
        if (isFragmentAvailable() && isAdded()) {
            inflater.inflate(R.menu.twitter_user_list_menu, menu);
            setRefreshItem(menu.findItem(R.id.menuRefresh));
        }
    }

    /* (non-Javadoc)
     * @see com.pelvatix.twitter.ui.BaseListFragment#onOptionsItemSelected(com.actionbarsherlock.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The superclass runs first; this method then returns true for every item, so each
        // selection counts as handled.
        super.onOptionsItemSelected(item);
        if (item.getItemId() == R.id.menuRefresh) {
            // Jumps back to the top so the reloaded list starts at its first row.
            tListView.setSelectionAfterHeaderView();
            loadData(true);
        }
        return true;
    }

    /* (non-Javadoc)
     * @see com.pelvatix.twitter.ui.BaseListFragment#init()
     */
    @Override
    protected void init() {
        twitterUserId = getArguments().getString("USER_ID");
    }

    /* (non-Javadoc)
     * @see com.pelvatix.twitter.ui.BaseListFragment#registerListeners()
     */
    @Override
    protected void registerListeners() {
        super.registerListeners();
        // Added alongside the base listeners and removed in unregisterListeners, so follow results
        // arrive only between those two calls.
        TaskManager.registerListener(TwitterTaskContract.TASK_UPDATE_FOLLOW, followTaskListListener);
    }

    /* (non-Javadoc)
     * @see com.pelvatix.twitter.ui.BaseListFragment#unregisterListeners()
     */
    @Override
    protected void unregisterListeners() {
        super.unregisterListeners();
        TaskManager.unregisterListener(followTaskListListener);
    }

    /* (non-Javadoc)
     * @see com.pelvatix.twitter.ui.BaseListFragment#getTaskUri()
     */
    @Override
    protected Uri getTaskUri() {
        return null;
    }

    /* (non-Javadoc)
     * @see com.pelvatix.twitter.ui.BaseListFragment#getRequestTaskUri()
     */
    @Override
    protected Uri getRequestTaskUri() {
        return null;
    }

    /* (non-Javadoc)
     * @see com.pelvatix.twitter.ui.BaseListFragment#getTitle()
     */
    @Override
    protected String getTitle() {
        return null;
    }

    /* (non-Javadoc)
     * @see com.pelvatix.twitter.ui.BaseListFragment#getListAdapter()
     */
    @Override
    protected CursorAdapter getListAdapter() {
        // A new adapter is made on each call; its FollowListener passes the tapped row's user id
        // to updateFollow.
        return new UserListCursorAdapter(getActivity(), new UserListCursorAdapter.FollowListener() {
            public void onClick(String uId) {
                updateFollow(uId);
            }
        });
    }

    /* (non-Javadoc)
     * @see com.pelvatix.twitter.ui.BaseListFragment#getEmptyMsg()
     */
    @Override
    protected String getEmptyMsg() {
        return "No Users Found";
    }
    
    protected TaskStatusListener followTaskListListener = new TaskStatusListener() {
        @Override
        public void onSuccess(Bundle data) {
            if(isAttached()) {
                // Restarting rather than initializing the loader forces a new query, so each row's
                // follow state is reread from the store.
                getActivity().getSupportLoaderManager().restartLoader(getLoaderId(), null, UserListFragment.this);
                displayToast("Updated Follow !!");;
            }
        }
        
        @Override
        public void onError(Bundle data, Exception ex) {
            if(!isAttached()) {
            }
        }

        @Override
        public void onCanceled(Bundle data) {
            if(!isAttached()) {
            }
        }
    };
    
    /**
     * Row taps do nothing; only the follow button inside a row acts.
     */
    @Override
    protected void onListItemClick(String... itemIds) {
    }

    private void updateFollow(String userId) {
        // Unlike UserDetailFragment, the list leaves the button unchanged when sending; it waits
        // for success and the loader restart.
        Uri.Builder reqBuilder = TwitterTaskContract.TASK_UPDATE_FOLLOW.buildUpon();
        reqBuilder.appendQueryParameter("userId", userId);
        TaskManager.requestTaskExecution(getActivity(), reqBuilder.build());
    }
    
    private void displayToast(String msg) {
    }
}
