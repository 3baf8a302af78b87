/*
 * Shows all stored rows of a subclass-chosen model class in a ListView and keeps them in step with
 * a background task. Rows come through a ModelLoader whose query selects every row of
 * getDataClass(). Each load result gets a fresh adapter that hands item views to updateItemUI. A
 * swipe-to-refresh gesture asks TaskManager to run the task at getTaskUri(). A status listener,
 * registered from onAttach to onDetach, drives the refresh spinner, toasts errors and restarts the
 * loader when the task finishes.
 */
package com.pelvatix.bhr4.common;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.pelvatix.activeandroid.Model;
import com.pelvatix.activeandroid.content.ContentProvider;
import com.pelvatix.activeandroid.query.Select;
import com.pelvatix.bhr4.R;
import com.pelvatix.jibe.TaskManager;
import com.pelvatix.jibe.TaskStatusListener;
import com.pelvatix.linea.ui.ModelLoader;
import com.pelvatix.linea.ui.ViewHolder;

import java.util.List;

/**
 * Base list fragment class.
 */
public abstract class BaseListFragment<T extends Model> extends Fragment implements LoaderManager.LoaderCallbacks<List<T>> {

    /**
     * The list.
     */
    protected ListView list;

    /**
     * The swipe layout.
     */
    private SwipeRefreshLayout swipeLayout;

    /**
     * The refresh listener.
     */
    SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // Only requests the task; the spinner is turned on by the listener's onStarted, not
            // here, and turned off again in onFinished.
            TaskManager.requestTaskExecution(getActivity(), getTaskUri());
        }
    };

    TaskStatusListener listener = new TaskStatusListener() {
        @Override
        public void onStarted(Bundle extras) {
            // Task callbacks can arrive while the fragment has no activity, so each one checks
            // isAttached first; swipeLayout stays null when the layout has no R.id.layout view.
            if (isAttached() && swipeLayout != null) {
                swipeLayout.setRefreshing(true);
            }
        }

        @Override
        public void onError(Bundle extras, Exception err) {
            if (isAttached()) {
                // Errors are toasted only for tasks whose URI, read from the task URI extra, has
                // the host com.pelvatix.bhr4; errors from any other host pass without a message.
                if ("com.pelvatix.bhr4".equals(Uri.parse(extras.getString("com.pelvatix.jibe.EXTRA_TASK_URI")).getHost())) {
                    Toast.makeText(getActivity(), err.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        }

        @Override
        public void onFinished(Bundle extras) {
            if (isAttached()) {
                if (swipeLayout != null) {
                    swipeLayout.setRefreshing(false);
                }
                // Restarting rather than reusing the loader runs the select in getLoader again, so
                // the list shows the rows as the task left them.
                restartLoader();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null parent drops the layout params given on the root element in XML.
        View layout = inflater.inflate(getLayoutResourceId(), null);
        // The layout must hold a ListView with id android.R.id.list; the android.R.id.empty view
        // is shown in its place while the adapter has no rows.
        list = (ListView) layout.findViewById(android.R.id.list);
        list.setEmptyView(layout.findViewById(android.R.id.empty));
        list.setOnItemClickListener(getItemClickListener());
        setHasOptionsMenu(true);
        getActivity().setTitle(getTitle());
        setupRefresh(layout);
        // setupUI runs last, when the list, its click listener and the swipe layout are already
        // set up.
        setupUI();
        return layout;
    }

    private void restartLoader() {
        // restartLoader discards an existing loader with this id and its data, and creates a
        // new loader.
        getLoaderManager().restartLoader(getLoaderId(), new Bundle(), this);
    }

    /**
     * Sets up the swipe refresh layout, if the layout has one.
     *
     * @param layout The layout
     */
    private void setupRefresh(View layout) {
        swipeLayout = (SwipeRefreshLayout) layout.findViewById(R.id.layout);
        if (swipeLayout != null) {
            swipeLayout.setOnRefreshListener(refreshListener);
            swipeLayout.setColorSchemeResources(android.R.color.holo_blue_dark, android.R.color.holo_blue_light,
                    android.R.color.holo_orange_dark, android.R.color.holo_green_light);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initLoader reuses a loader already kept under this id, for example across a rotation,
        // and delivers its last result instead of querying again.
        getLoaderManager().initLoader(getLoaderId(), new Bundle(), this);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Registration happens before onCreateView, so a subclass's getTaskUri must already return
        // its URI at attach time; the listener then hears that task's status until onDetach.
        TaskManager.registerListener(getTaskUri(), listener);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        TaskManager.unregisterListener(listener);
    }

    private boolean isAttached() {
        // getActivity alone is not enough: isAdded and isDetached also rule out a fragment that is
        // not in its activity or was detached by a fragment transaction.
        return getActivity() != null && isAdded() && !isDetached();
    }

    @Override
    public Loader<List<T>> onCreateLoader(int id, Bundle args) {
        return getLoader(id, args);
    }

    @Override
    public void onLoadFinished(Loader<List<T>> loader, List<T> tList) {
        // A new adapter is built for every result, so each reload replaces the list's adapter
        // outright.
        ModelAdapter<T> adapter = new ModelAdapter<T>(tList) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent, T item) {
                if (convertView == null) {
                    // A row view is inflated only when the list has no recycled row to pass in;
                    // otherwise the old view is rebound through updateItemUI.
                    convertView = getActivity().getLayoutInflater().inflate(getItemLayoutResourceId(), null);
                }
                ViewHolder holder = ViewHolder.getHolder(convertView);
                updateItemUI(holder, convertView, item);
                return convertView;
            }
        };
        list.setAdapter(adapter);
    }

    @Override
    public void onLoaderReset(Loader<List<T>> loader) {
        // Dropping the adapter lets go of the list the reset loader had handed out.
        list.setAdapter(null);
    }

    protected Loader<List<T>> getLoader(int loaderId, Bundle args) {
        // The loader gets the content-provider URI built for the data class, and its getResult
        // selects every row of that class with no filter or order; overriding getLoader replaces
        // this query.
        return new ModelLoader<List<T>>(getActivity(), ContentProvider.createUri(getDataClass())) {
            @Override
            public List<T> getResult() {
                return new Select().from(getDataClass()).execute();
            }
        };
    }

    /**
     * Gets the item click listener.
     *
     * @return the item click listener
     */
    protected abstract AdapterView.OnItemClickListener getItemClickListener();

    /**
     * Update item ui.
     *
     * @param holder The holder
     * @param view   The item view
     * @param item   The data item
     */
    protected abstract void updateItemUI(ViewHolder holder, View view, T item);

    /**
     * Setup ui.
     */
    protected abstract void setupUI();

    /**
     * Gets the item layout resource id.
     *
     * @return the item layout resource id
     */
    protected abstract int getItemLayoutResourceId();

    /**
     * Gets the layout resource id.
     *
     * @return the layout resource id
     */
    protected abstract int getLayoutResourceId();

    /**
     * Gets the data class.
     *
     * @return The data class.
     */
    protected abstract Class getDataClass();

    /**
     * Gets the loader id.
     *
     * @return loader id
     */
    protected abstract int getLoaderId();

    /**
     * Gets the title.
     *
     * @return the title
     */
    protected abstract String getTitle();

    /**
     * The listener registers for this URI and a swipe refresh requests it, so the spinner follows
     * the task this fragment starts.
     */
    protected abstract Uri getTaskUri();
}
