/*
 * Shows a list of social TV events beneath a header strip that summarises trending shows, and
 * routes a chosen event either to the event screen or to reminder handling. Data moves in two
 * stages: loadMoreData asks TaskManager to run the trending and event-list tasks, and two cursor
 * loaders then read the stored TrendingShow and SocialEvent rows into the adapters. The task
 * listeners link the two stages by restarting the trending loader when that task succeeds and by
 * ending the refresh state when it finishes. The refreshStatus flag and refreshItem are shared by
 * onRefresh, completeRefresh and setRefreshItem, so the action bar spinner stays correct even when
 * the menu is built after a refresh has started. The listeners are registered in onAttach and
 * removed in onDetach, and the callbacks that touch the UI also check isAttached first.
 */
package com.pelvatix.socialtv.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.pelvatix.activeandroid.content.ContentProvider;
import com.pelvatix.jibe.TaskManager;
import com.pelvatix.jibe.TaskStatusListener;
import com.pelvatix.oxygen.R;
import com.pelvatix.reminder.ReminderAlarmService;
import com.pelvatix.secondscreen.SecondScreenConfig;
import com.pelvatix.secondscreen.SecondScreenMetrics;
import com.pelvatix.secondscreen.service.model.EventManager;
import com.pelvatix.secondscreen.service.model.SocialEvent;
import com.pelvatix.socialtv.adapter.EventListCursorAdapter;
import com.pelvatix.socialtv.adapter.TrendingSummaryCursorAdapter;
import com.pelvatix.socialtv.jibe.GetTrendingUnit;
import com.pelvatix.socialtv.loader.EventsLoader;
import com.pelvatix.socialtv.loader.TrendingLoader;
import com.pelvatix.socialtv.model.TrendingShow;
import com.pelvatix.thebe.util.AppTaskContract;
import com.pelvatix.thebe.util.AppUtil;

/**
 * Passed to EventListCursorAdapter as its EventListener, which is how launchEvent is reached from
 * an event row.
 */
public class EventListFragment extends SherlockFragment implements
        LoaderManager.LoaderCallbacks<Cursor>, EventListCursorAdapter.EventListener {

    /**
     * Both loader IDs go to the activity's support LoaderManager rather than the fragment's, so
     * they must stay distinct from each other and from any other loader that activity manages; the
     * single set of LoaderCallbacks below tells the two loaders apart by these IDs.
     */
    private static final int LOADER_TRENDING_ID = 24577;
    private static final int LOADER_EVENTS_ID = 24578;
    private LayoutInflater mInflater;
    private static final int REMINDER_TIME_MINS = 5;
    /**
     * True from onRefresh until completeRefresh; setRefreshItem reads it so that a menu created in
     * the middle of a refresh starts with the spinner already showing.
     */
    private boolean refreshStatus = false;
    ProgressBar tProgress;
    LinearLayout tLayout;
    /**
     * evtItemAdapter backs the ListView rows, while trItemAdapter is never set on any list: it
     * only supplies row views, which populateHeaderView copies into tLayout.
     */
    private CursorAdapter evtItemAdapter;
    private CursorAdapter trItemAdapter;
    protected ListView tListView;

    private ProgressDialog progressDialog;
    private LinearLayout progressView;
    protected MenuItem refreshItem;
    /**
     * Set by launchEvent because the eventStatusListener callbacks do not receive the event;
     * onFinished uses this ID to look the event up again once the status task is done.
     */
    private String selectedEventId;
    int maxItemCount = 500;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Kept so that addDividerView can inflate dividers later, outside onCreateView where the
        // inflater argument is available.
        mInflater = (LayoutInflater) getActivity().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.socialtv_event_listview_layout,
                null);

        tListView = (ListView) view.findViewById(R.id.listView);
        progressView = (LinearLayout) view
                .findViewById(R.id.view_loading_events);

        evtItemAdapter = new EventListCursorAdapter(getActivity(), this);
        trItemAdapter = new TrendingSummaryCursorAdapter(getActivity(), 3);

        // Add header
        View tView = inflater.inflate(R.layout.socialtv_trending_summary_layout,
                null, false);
        tLayout = (LinearLayout) tView
                .findViewById(R.id.trending_summary_list);
        tProgress = (ProgressBar) tView.findViewById(R.id.trending_summary_list_progress);
        // The header is added before setAdapter below, because ListView on older platform versions
        // rejects addHeaderView once an adapter has been set.
        tListView.addHeaderView(tView);

        TextView seeMoreView = (TextView) tView
                .findViewById(R.id.trending_more);
        seeMoreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchTrending();
            }
        });

        // With a header present, ListView wraps this adapter, and the wrapper's isEmpty (used by
        // onRefresh) reports on the event rows only, not on the header.
        tListView.setAdapter(evtItemAdapter);
        tListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
            }
        });
        getActivity().setTitle("Watch and Play");
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Paired with unregisterListeners in onDetach, so each attach adds one registration of
        // each listener and each detach removes it again.
        registerListeners();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        unregisterListeners();
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * taskListListener follows the trending task; eventStatusListener follows the per-event status
     * task that launchEvent requests.
     */
    protected void registerListeners() {
        TaskManager.registerListener(AppTaskContract.TASK_SOCIALTV_TRENDING_URI,
                taskListListener);
        TaskManager.registerListener(
                SecondScreenConfig.Tasks.TASK_SECONDSCREEN_EVENT_STATUS_URI,
                eventStatusListener);
    }

    protected void unregisterListeners() {
        TaskManager.unregisterListener(taskListListener);
        TaskManager.unregisterListener(eventStatusListener);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initLoader reuses an existing loader with the same ID, for example after a configuration
        // change, instead of querying again; the trending loader is later restarted by
        // taskListListener.onSuccess when fresh data has been stored.
        getActivity().getSupportLoaderManager().initLoader(LOADER_TRENDING_ID, null,
                this);
        getActivity().getSupportLoaderManager().initLoader(LOADER_EVENTS_ID, null,
                this);

        // A normal load when the fragment is created; only the refresh menu item passes true.
        loadData(false);
    }

    protected void loadData(boolean forceLoad) {
        loadMoreData(0, forceLoad);
    }

    /**
     * With forceRefresh, the recorded last run time of GetTrendingUnit is reset before the
     * trending task is requested, and the event list is requested through its refetch URI instead
     * of the normal one. Both branches end in onRefresh, which shows progress until
     * taskListListener.onFinished calls completeRefresh. The start index is not used by either
     * branch.
     */
    protected void loadMoreData(int nextstartIndex, boolean forceRefresh) {
        if (forceRefresh) {
            // reset last run time
            TaskManager.resetLastRunTime(getActivity(),
                    GetTrendingUnit.class, null);

            // request trending and event list refetch tasks
            TaskManager.requestTaskExecution(getActivity(),
                    AppTaskContract.TASK_SOCIALTV_TRENDING_URI);
            TaskManager
                    .requestTaskExecution(
                            getActivity(),
                            SecondScreenConfig.Tasks.TASK_SECONDSCREEN_EVENT_LIST_REFETCH_URI);

        } else {
            // request trending and event list tasks
            TaskManager.requestTaskExecution(getActivity(),
                    AppTaskContract.TASK_SOCIALTV_TRENDING_URI);
            TaskManager
                    .requestTaskExecution(
                            getActivity(),
                            SecondScreenConfig.Tasks.TASK_SECONDSCREEN_EVENT_LIST_URI);
        }
        onRefresh();
    }

    /**
     * Guard used by the task callbacks, which can arrive in any lifecycle state: it needs an
     * activity, isAdded, and not detached.
     */
    protected boolean isAttached() {
        return getActivity() != null && isAdded() && !isDetached();
    }

    /**
     * Unlike isAttached, this one also rejects a finishing activity but does not check isAdded.
     */
    protected boolean isFragmentAvailable() {
        return getActivity() != null && !getActivity().isFinishing()
                && !isDetached();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.event_menu, menu);
        // setRefreshItem runs each time the menu is built, so a refresh that is already running
        // shows its spinner at once.
        setRefreshItem(menu.findItem(R.id.menuEventRefresh));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        if (item.getItemId() == R.id.menuEventRefresh) {
            // force refresh of trending shows and events
            loadData(true);
        }
        // Returns true for every item, so every selection is reported as handled, not only the
        // refresh item.
        return true;
    }

    /**
     * Expects a non-null item: menu.findItem returns null when the inflated menu has no item with
     * that ID.
     */
    public void setRefreshItem(MenuItem item) {
        refreshItem = item;
        if (refreshStatus) {
            // enable refresh spinning
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
        } else {
            refreshItem.setActionView(null);
        }
    }

    private void onRefresh() {
        refreshStatus = true;
        // The full-screen loading view appears only when there are no event rows yet; with
        // existing rows the list stays visible and only the action bar spinner shows the refresh.
        if (tListView.getAdapter().isEmpty()) {
            progressView.setVisibility(View.VISIBLE);
        } else {
            progressView.setVisibility(View.GONE);
        }

        if (refreshItem != null) {
            // make action button spin
            refreshItem
                    .setActionView(R.layout.actionbar_indeterminate_progress);
        }
    }

    /**
     * Handle refresh completion, called when the trending task finishes
     */
    private void completeRefresh() {
        refreshStatus = false;
        // The getActionView check skips items that are already idle.
        if (refreshItem != null && refreshItem.getActionView() != null) {
            // change the refresh action button to idle icon
            refreshItem.setActionView(null);
        }
        progressView.setVisibility(View.GONE);
    }

    private void launchTrending() {
        // Opens the full trending list through an internal view URI handled by an intent filter,
        // not by a direct class reference, and then records the metric.
        Intent intent = new Intent(
                Intent.ACTION_VIEW,
                Uri.parse("app_internal://com.pelvatix.thebe/socialtvtrending/"));
        getActivity().startActivity(intent);
        SecondScreenMetrics.trackEvent("SocialTV_View_All_Trending_Shows", "");
    }

    /**
     * Follows the trending task. onStarted shows the header spinner, onSuccess restarts the
     * trending loader so the header reloads from the newly stored rows, onError shows a toast, and
     * onCanceled finishes the hosting activity. onFinished runs without the isAttached guard and
     * ends both the refresh state and the header spinner.
     */
    protected TaskStatusListener taskListListener = new TaskStatusListener() {
        public void onStarted(Bundle data) {
            if (isAttached()) {
                displayProgress(true);
            }
        };

        public void onSuccess(Bundle data) {
            if (isAttached()) {
                getActivity()
                        .getSupportLoaderManager()
                        .restartLoader(LOADER_TRENDING_ID, null,
                                EventListFragment.this);
            }
        };

        public void onError(Bundle data, Exception ex) {
            if (isAttached()) {
                Toast.makeText(
                        getActivity(),
                        "Unable process your request, Please try again later",
                        Toast.LENGTH_SHORT).show();
            }
        };

        public void onCanceled(Bundle data) {
            if (isAttached()) {
                getActivity().finish();
            }
        };

        public void onFinished(Bundle data) {
            completeRefresh();
            displayProgress(false);
        };
    };

    /**
     * The header spinner can show only while the trending summary is empty; once rows exist it
     * stays hidden even during a refresh, so the old data is not covered. For example, a count of
     * 0 with true makes it visible, and a count of 3 hides it whatever the value.
     */
    private void displayProgress(boolean value) {
        if (0 == trItemAdapter.getCount()) {
            tProgress.setVisibility(value ? View.VISIBLE : View.GONE);
        } else {
            tProgress.setVisibility(View.GONE);
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Trending data goes to the header, which must be rebuilt by hand because its rows sit in
        // a plain LinearLayout and not in an adapter-backed list.
        if (loader.getId() == LOADER_TRENDING_ID) {
            trItemAdapter.swapCursor(data);
            populateHeaderView();
        } else if (loader.getId() == LOADER_EVENTS_ID) {
            evtItemAdapter.swapCursor(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Swapping in null drops this fragment's references to the cursor that the loader is about
        // to close.
        if (loader.getId() == LOADER_TRENDING_ID) {
            trItemAdapter.swapCursor(null);
        } else if (loader.getId() == LOADER_EVENTS_ID) {
            evtItemAdapter.swapCursor(null);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle bundle) {
        // Both loaders query the content provider URI of their model class; any other ID returns
        // null.
        if (loaderId == LOADER_TRENDING_ID) {
            return new TrendingLoader(getActivity(),
                    ContentProvider.createUri(TrendingShow.class));
        } else if (loaderId == LOADER_EVENTS_ID) {
            return new EventsLoader(getActivity(),
                    ContentProvider.createUri(SocialEvent.class));
        }
        return null;
    }

    /**
     * Each trending row is built fresh, with no convertView and no parent, and is followed by a
     * divider, so n rows produce 2n children, including a divider after the last row;
     * removeAllViews first keeps repeated loads from stacking copies.
     */
    protected void populateHeaderView() {
        tLayout.removeAllViews();
        for (int position = 0; position < trItemAdapter.getCount(); position++) {
            View v = trItemAdapter.getView(position, null, null);
            tLayout.addView(v, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            addDividerView();
        }
    }

    private void addDividerView() {
        // attachToRoot is true, so the divider is appended straight to tLayout.
        mInflater.inflate(R.layout.common_divider_view, tLayout, true);
    }

    /**
     * Builds the deep link by appending the event ID to a fixed internal path; setEventReminder
     * stores a link in the same form.
     */
    private void goToEvent(String eventId) {
        Intent intent = new Intent(
                Intent.ACTION_VIEW,
                Uri.parse("app_internal://com.pelvatix.thebe/second_screen/"
                        + eventId));
        getActivity().startActivity(intent);
    }

    /**
     * Works as a toggle: an existing reminder leads to a dialog that offers to delete it, and
     * otherwise a new reminder is created at once without asking.
     */
    private void processEventReminder(String eventId, String eventTitle,
            long startTime) {
        if (isReminderSet(eventId)) {
            showDeleteReminderDialog(eventId, eventTitle, startTime);
        } else {
            setEventReminder(eventId, eventTitle, startTime);
        }
    }

    private boolean isReminderSet(String eventId) {
        // ReminderAlarmService is fetched through getInstance on each use rather than being kept
        // in a field.
        ReminderAlarmService rService = ReminderAlarmService
                .getInstance(getActivity());
        return rService.isReminderSet(eventId);
    }

    private void setEventReminder(String eventId, String eventTitle,
            long startTime) {
        String deeplinkUrl = "app_internal://com.pelvatix.thebe/second_screen/"
                + eventId;
        ReminderAlarmService rService = ReminderAlarmService
                .getInstance(getActivity());
        // The reminder carries the event's start time and the REMINDER_TIME_MINS lead time,
        // together with the same deep link that goToEvent opens.
        rService.setReminder(getActivity(), eventId, eventTitle, eventTitle
                + " starts in 5 mins. Check it out", startTime,
                REMINDER_TIME_MINS, deeplinkUrl);

        AppUtil.showDialog(
                "Reminder for '" + eventTitle + "' has been set.", "Reminder",
                getActivity(), false);

        SecondScreenMetrics.trackEvent("SocialTV_PreEvent_Create_Reminder",
                eventId);
    }

    private void deleteEventReminder(String eventId) {
        ReminderAlarmService rService = ReminderAlarmService
                .getInstance(getActivity());
        rService.deleteReminder(eventId);

        SecondScreenMetrics.trackEvent("SocialTV_PreEvent_Delete_Reminder",
                eventId);
    }

    private void showDeleteReminderDialog(final String eventId,
            String eventTitle, long startTime) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Only OK deletes the reminder; Cancel or a back press (the dialog is cancelable) just
        // closes it and leaves the reminder in place.
        builder.setTitle("Reminder")
                .setMessage(
                        "Reminder for '"
                                + eventTitle
                                + "' has been set. Would you like to delete the reminder ?")
                .setCancelable(true)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        deleteEventReminder(eventId);
                    }
                });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel(); // Canceling the dialog.
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Called by the event adapter. A live event opens at once; any other event first triggers the
     * event status task with its ID as a query parameter, and eventStatusListener.onFinished acts
     * on the result through selectedEventId.
     */
    @Override
    public void launchEvent(SocialEvent evt) {
        trackEvent(evt);
        selectedEventId = evt.eventId;
        if (evt.isLive()) {
            goToEvent(evt.eventId);
        } else {
            Uri uri = SecondScreenConfig.Tasks.TASK_SECONDSCREEN_EVENT_STATUS_URI
                    .buildUpon().appendQueryParameter("eventId", selectedEventId)
                    .build();
            TaskManager.requestTaskExecution(getActivity(), uri);
        }
    }

    /**
     * Shows a progress dialog while the status task runs; the dialog is indeterminate and cannot
     * be cancelled. When the task finishes, the event is read again from EventManager by
     * selectedEventId and handed to processEvent; if the event is not found, only the dialog is
     * closed.
     */
    protected TaskStatusListener eventStatusListener = new TaskStatusListener() {
        @Override
        public void onStarted(Bundle data) {
            if (isAttached()) {
                progressDialog = ProgressDialog.show(getActivity(), "",
                        "Checking event status...", true, false);
            }
        }

        @Override
        public void onFinished(Bundle data) {
            if (isAttached()) {
                if (EventManager.getEvent(selectedEventId) != null) {
                    processEvent(EventManager.getEvent(selectedEventId));
                }
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
        }
    };

    /**
     * A non-empty iamatStatus decides the action: "live" or "past" opens the event, "future" goes
     * to reminder handling, and any other value shows a toast. If the status is empty, the event's
     * own time checks decide in the same way. For example, a status of "future" leads to
     * processEventReminder with the event's name and start time.
     */
    private void processEvent(SocialEvent evt) {
        if (!TextUtils.isEmpty(evt.iamatStatus)) {
            if ("live".equals(evt.iamatStatus)
                    || "past".equals(evt.iamatStatus)) {
                goToEvent(evt.eventId);
            } else if ("future".equals(evt.iamatStatus)) {
                processEventReminder(evt.eventId, evt.name, evt.startTime);
            } else {
                Toast.makeText(getActivity(),
                        "Invalid event status, Please try again later",
                        Toast.LENGTH_SHORT).show();
            }
        } else {
            if (evt.isLive() || evt.isPastEvent()) {
                goToEvent(evt.eventId);
            } else if (evt.isFutureEvent()) {
                processEventReminder(evt.eventId, evt.name, evt.startTime);
            } else {
                Toast.makeText(getActivity(),
                        "Unable to fetch event status, Please try again later",
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void trackEvent(SocialEvent evt) {
        // A null event is ignored, and any exception from the time checks or the metrics call is
        // logged and swallowed, so tracking never stops the navigation that follows.
        if (null != evt) {
            try {
                if (evt.isLive()) {
                    SecondScreenMetrics.trackEvent(
                            "SocialTV_Calendar_InEvent_Click", "");
                } else if (evt.isPastEvent()) {
                    SecondScreenMetrics.trackEvent(
                            "SocialTV_Calendar_PostEvent_Click", "");
                } else if (evt.isFutureEvent()) {
                    SecondScreenMetrics.trackEvent(
                            "SocialTV_Calendar_PreEvent_Click", "");
                }
            } catch (Exception e) {
                Log.e("SecondScreen", "EventListFragment - Error occured in trackEvent()");
            }
        }
    }
}
