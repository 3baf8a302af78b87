/*
 * Template for data screens: onCreateView inflates the subclass layout, binds a ViewHolder, sets
 * the activity title, wires an optional swipe-to-refresh and calls setupUI. onViewCreated starts a
 * loader whose non-null results go to updateUI. From attach to detach the fragment listens to the
 * task at getTaskUri; the listener shows and hides the refresh spinner, reports errors and
 * restarts the loader when the task finishes. Unless a subclass overrides getLoader, the data is
 * one row of getDataClass selected by getDataQuery.
 */
package com.pelvatix.bhr4.common;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.pelvatix.activeandroid.content.ContentProvider;
import com.pelvatix.activeandroid.query.Select;
import com.pelvatix.bhr4.R;
import com.pelvatix.jibe.TaskManager;
import com.pelvatix.jibe.TaskStatusListener;
import com.pelvatix.linea.ui.ModelLoader;
import com.pelvatix.linea.ui.ViewHolder;

public abstract class BaseFragment<T> extends Fragment implements LoaderManager.LoaderCallbacks<T> {
    protected LayoutInflater inflater;
    protected ViewHolder holder;
    /**
     * Filled as a side effect of the default loader's getResult, then handed to updateUI.
     */
    protected T modelData;
    /**
     * Null when the layout has no view with id R.id.layout; every use checks for that.
     */
    private SwipeRefreshLayout swipeLayout;

    private Handler handler = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        this.inflater = inflater;
        View layout = inflater.inflate(getLayoutResourceId(), null);
        holder = ViewHolder.getHolder(layout);
        getActivity().setTitle(getTitle());
        setupRefresh(layout);
        // Runs after holder is set, so subclasses can look up views through it in setupUI.
        setupUI();
        return layout;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initLoader();
        loadData();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Registered in onAttach, before the view exists, so getTaskUri must work without any view
        // state.
        TaskManager.registerListener(getTaskUri(), listener);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        TaskManager.unregisterListener(listener);
    }

    /**
     * Guards the task callbacks, which can arrive after the fragment has left its activity and
     * would otherwise touch a missing context.
     */
    protected boolean isAttached() {
        return getActivity() != null && isAdded() && !isDetached();
    }

    protected void initLoader() {
        getLoaderManager().initLoader(getLoaderId(), getArguments(), this);
    }

    protected void restartLoader(){
        getLoaderManager().restartLoader(getLoaderId(), getArguments(), this);
    }

    private void setupRefresh(View layout) {
        swipeLayout = (SwipeRefreshLayout) layout.findViewById(R.id.layout);
        if (swipeLayout != null) swipeLayout.setOnRefreshListener(refreshListener);
    }

    /**
     * Connects the background task to this screen: start shows the spinner, error shows a toast,
     * and finish hides the spinner and reloads the data.
     */
    TaskStatusListener listener = new TaskStatusListener(){
        @Override
        public void onStarted(Bundle data) {
            if (!isAttached()) return;
            showProgress();
        }

        @Override
        public void onError(Bundle data, Exception ex) {
            if (!isAttached()) return;
            // only report errors of tasks belonging to this app
            if ("com.pelvatix.bhr4".equals(Uri.parse(data.getString("com.pelvatix.jibe.EXTRA_TASK_URI")).getHost())){
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onFinished(Bundle data) {
            if (!isAttached()) return;
            hideProgress();
            // Restarting, not just initialising, makes the loader run again so data written by the
            // finished task reaches updateUI.
            restartLoader();
        }

        private void showProgress() {
            // Show and hide use the same 500 ms delay, so their posts run in the order the task
            // events came; a task that starts and finishes within that time still leaves the
            // spinner off.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (swipeLayout != null) swipeLayout.setRefreshing(true);
                }
            }, 500);
        }

        private void hideProgress() {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (swipeLayout != null) swipeLayout.setRefreshing(false);
                }
            }, 500);
        }
    };

    /**
     * A pull only requests the task; the spinner is then driven by the listener's start and finish
     * callbacks.
     */
    SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            TaskManager.requestTaskExecution(getActivity(), getTaskUri());
        }
    };

    /**
     * Hooks each subclass supplies: layout, title, view setup, task URI, loader id, data class and
     * query for the default loader, and how to show a result.
     */
    protected abstract int getLayoutResourceId();
    protected abstract String getTitle();
    protected abstract void setupUI();
    protected abstract Uri getTaskUri();
    protected abstract int getLoaderId();
    protected abstract Class getDataClass();
    protected abstract String getDataQuery();
    protected abstract void updateUI(T mData);

    @Override
    public Loader<T> onCreateLoader(int id, Bundle args) {
        return getLoader(id, args);
    }

    /**
     * A null result leaves the current UI unchanged.
     */
    @Override
    public void onLoadFinished(Loader<T> loader, T data) {
        if (data != null) {
            updateUI(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<T> loader) {

    }

    protected void loadData() {

    }

    protected Loader<T> getLoader(int id, Bundle args) {
        // The loader is given the content URI of getDataClass, and getResult selects one row of
        // that class that matches getDataQuery.
        return new ModelLoader<T>(getActivity(), ContentProvider.createUri(getDataClass())) {

            @Override
            public T getResult() {
                modelData = (T) new Select().from(getDataClass()).where(getDataQuery()).executeSingle();
                return modelData;
            }
        };
    }
}
