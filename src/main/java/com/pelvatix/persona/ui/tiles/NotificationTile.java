/*
 * Shows the count of inbox notifications whose messageStatus is 0. On tile creation it registers
 * the device for notifications and starts a cursor loader on the activity's loader manager. Each
 * resume requests the inbox sync task. The listener, registered in onAttach and removed in
 * onDetach, restarts the loader when that task finishes, so the count is requeried after new data
 * lands. Each load writes the row count into the tile and then adjusts its visibility.
 */
package com.pelvatix.persona.ui.tiles;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvatix.activeandroid.content.ContentProvider;
import com.pelvatix.jibe.TaskManager;
import com.pelvatix.jibe.TaskStatusListener;
import com.pelvatix.notifications.messaging.NotificationHelper;
import com.pelvatix.notifications.model.NotificationInbox;
import com.pelvatix.oxygen.R;
import com.pelvatix.thebe.util.AppTaskContract;

public class NotificationTile extends BaseTile {

    private static final int NOTIFICATION_INBOX_LOADER = 4545;

    TextView mNotification;

    MessageLoader loader;

    /**
     * Only the ID column is fetched because only the row count is used.
     */
    static final String[] projection = new String[]{
            "notificationID"
    };

    @Override
    protected View onCreateTile(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.persona_tile_notification, container, false);
        mNotification = (TextView) rootView.findViewById(R.id.tile_data_count);
        rootView.setOnClickListener(getDefaultTileListener());
        // Created here so its context field captures the activity this view belongs to.
        loader = new MessageLoader();
        return rootView;
    }

    @Override
    protected void onTileCreated() {
        NotificationHelper.registerDevice(getActivity());
        getActivity().getSupportLoaderManager().initLoader(NOTIFICATION_INBOX_LOADER, new Bundle(), loader);
    }

    @Override
    protected void loadTileData() {
        TaskManager.requestTaskExecution(getActivity(), AppTaskContract.TASK_TILE_SYNC_NOTIFICATION_INBOX);
    }

    protected TaskStatusListener taskStatusListener = new TaskStatusListener() {

        @Override
        public void onStarted(Bundle data) {
            // isTaskCompleted is false while a sync runs and true once it ends.
            isTaskCompleted = false;
        }

        @Override
        public void onFinished(Bundle data) {
            isTaskCompleted = true;
            // The restart is skipped when the tile is no longer attached, since it would need the
            // fragment's loader manager.
            if (isAttached()) {
                getLoaderManager().restartLoader(NOTIFICATION_INBOX_LOADER, null, loader);
            }
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        TaskManager.registerListener(AppTaskContract.TASK_TILE_SYNC_NOTIFICATION_INBOX, taskStatusListener);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        TaskManager.unregisterListener(taskStatusListener);
    }

    @Override
    public void onResume() {
        // The sync request is made before the base resume runs, unlike the other tiles, which call
        // super first.
        loadTileData();
        super.onResume();
    }

    class MessageLoader implements LoaderManager.LoaderCallbacks<Cursor> {

        private final Context context = getActivity();

        public MessageLoader() {
        }

        @Override
        public Loader<Cursor> onCreateLoader(int loaderid, Bundle data) {
            return new CursorLoader(context,
                    ContentProvider.createUri(NotificationInbox.class, null), projection, "messageStatus = 0", null, null);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
                // The text is the number of rows matching the status filter.
                mNotification.setText(cursor.getCount() + "");
                adjustTileVisibility();
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
        }
    }
}
