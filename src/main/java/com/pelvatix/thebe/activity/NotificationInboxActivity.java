/*
 * Lists the locally stored notification inbox, newest first, and keeps it in step with the server.
 * A cursor loader fills the adapter from the inbox content URI. Each resume starts an inbox sync
 * task unless one is running. Sync success restarts the loader, and a sync error restarts it only
 * if the list is still empty. The isInboxTaskInProgress flag decides whether an empty result shows
 * the empty message or keeps the progress bar up. Tapping a row either opens its stored URI
 * directly or opens the details screen with the row's id and action code.
 */
package com.pelvatix.thebe.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelvatix.activeandroid.content.ContentProvider;
import com.pelvatix.android.analytics.Track;
import com.pelvatix.email.util.Util;
import com.pelvatix.jibe.TaskManager;
import com.pelvatix.jibe.TaskStatusListener;
import com.pelvatix.notifications.messaging.NotificationHelper;
import com.pelvatix.notifications.model.NotificationInbox;
import com.pelvatix.oxygen.R;
import com.pelvatix.pushed.api.InboxFetchException;
import com.pelvatix.thebe.util.AppTaskContract;
import com.pelvatix.thebe.util.AppUtil;

public class NotificationInboxActivity extends AppBaseActivity {
	ProgressBar progress;
	ListView listView;
	TextView emptyMessage;
	CursorAdapter adapter;
	MessageLoader loader;

	private static final int MSG_LOADER_ID = 934;
	/**
	 * The only columns the query returns, so bindView's loadFromCursor sees just these.
	 */
	static final String[] projection = { "_id",
		"actionCode", "data",
		"messageStatus", "date",
		"message", "notificationID",
		"subjectLine" };
	/**
	 * True from the moment a sync is requested until its finished or error callback; while it is
	 * true, an empty cursor keeps the spinner up instead of showing the empty message.
	 */
	private boolean isInboxTaskInProgress = false;
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}
	@Override  
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notification_inbox);
		loader = new MessageLoader();
		progress = (ProgressBar) findViewById(android.R.id.progress);
		listView = (ListView) findViewById(android.R.id.list);
		emptyMessage = (TextView) findViewById(R.id.notification_emptymessage);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View item, int pos,
					long id) {
				// Opening any row clears the app's posted notifications.
				NotificationHelper.clearNotifications(getApplicationContext());
				// bindView fills the holder, so the tap builds its intent from the row's view
				// without going back to the cursor.
				ViewHolder holder = (ViewHolder) item.getTag();
				Intent intent;
				// Action code "111" rows carry a URI in data (as the push does), which is opened
				// directly instead of through the details screen.
				if ("111".equals(holder.actionCode))
				{
					intent = new Intent(Intent.ACTION_VIEW, holder.endpoint);
				}
					else
				{
					intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse("app_internal://com.pelvatix.thebe/notitificationDetails"));
					intent.putExtra("NOTIFICATION_ID", holder.msgId);
					intent.putExtra("ACTION_CODE", holder.actionCode);
					intent.putExtra("not_root", true);
				}
				startActivity(intent);
			}
		});
		// Opening the inbox also clears posted notifications, just as a row tap does.
		NotificationHelper.clearNotifications(getApplicationContext());
		// The adapter starts without a cursor; the loader swaps one in when the first query
		// finishes.
		adapter = new InboxAdapter(this, null, 0);
		listView.setAdapter(adapter);

		// initLoader reuses an existing loader with this id, for example after rotation, instead
		// of starting a new query.
		getSupportLoaderManager().initLoader(MSG_LOADER_ID, new Bundle(),
				loader);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The flag stops a second sync from being queued when the activity resumes while one is
		// still running.
		if(!isInboxTaskInProgress)
		{
			fetchNotificationsInbox();
		}
	}
	
	@Override
	protected void onDestroy() {
		TaskManager.unregisterListener(taskStatusListener);
		super.onDestroy();
	}

	protected TaskStatusListener taskStatusListener = new TaskStatusListener() {
		public void onCanceled(Bundle extras) {
			super.onCanceled(extras);
			finish();
		};

		@Override
		public void onError(Bundle extras, Exception e) {
			super.onError(extras, e);
			if(e instanceof InboxFetchException){
				int code = ((InboxFetchException)e).getAppServerStatusCode();
				Track.event("VZError", e.getMessage(),
						"Notification_Inbox_Exception", String.valueOf(code));
			}else{
				Track.error("VZError",e);
			}
			isInboxTaskInProgress = false;
			// The flag is already cleared here, so rerunning the query on an empty list lets the
			// empty message show instead of leaving the spinner up.
			if(adapter.getCount()==0)
			{
				getSupportLoaderManager().restartLoader(MSG_LOADER_ID,
						new Bundle(),
						loader);
			}
		};

		public void onFinished(Bundle extras) {
			super.onFinished(extras);
			isInboxTaskInProgress = false;
		}

		public void onSuccess(Bundle extras) {
			super.onSuccess(extras);
			// Queries again so rows written by the sync appear.
			getSupportLoaderManager().restartLoader(MSG_LOADER_ID, null, loader);
		}
	};

	private void fetchNotificationsInbox(){
		isInboxTaskInProgress = true;
		// The listener is registered before the request so it is in place for the task's
		// callbacks.
		TaskManager.registerListener(
				AppTaskContract.TASK_SYNC_NOTIFICATION_INBOX, taskStatusListener);
		TaskManager.requestTaskExecution(this,
				AppTaskContract.TASK_SYNC_NOTIFICATION_INBOX);
	}

	class MessageLoader implements
	LoaderManager.LoaderCallbacks<Cursor> {

		private final Context context;

		public MessageLoader() {
			this.context = NotificationInboxActivity.this;
		}

		@Override
		public Loader<Cursor> onCreateLoader(int loaderid, Bundle data) {
			// Each new query shows the spinner, and onLoadFinished hides it.
			progress.setVisibility(View.VISIBLE);
			return new CursorLoader(context, ContentProvider.createUri(
					NotificationInbox.class, null), projection,
					null, null, "date DESC");
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
			adapter.swapCursor(cursor);
			// An empty result while a sync is still running changes nothing, so the spinner stays
			// until a later load brings rows or finishes with the flag cleared.
			if (cursor != null && cursor.getCount() > 0) {
				progress.setVisibility(View.INVISIBLE);
				emptyMessage.setVisibility(View.GONE);
			} else if ((cursor == null || cursor.getCount() == 0) && !isInboxTaskInProgress) {
				progress.setVisibility(View.INVISIBLE);
				emptyMessage.setVisibility(View.VISIBLE);

			}
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {

			// Drops the adapter's hold on the cursor when the loader resets.
			adapter.swapCursor(null);

		}

	}

	class InboxAdapter extends CursorAdapter {
		LayoutInflater inflater;

		@SuppressWarnings("deprecation")
		public InboxAdapter(Context context, Cursor c, int flags) {
			super(context, c, flags);
			inflater = LayoutInflater.from(context);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			ViewHolder holder = (ViewHolder) view.getTag();
			// Each bind builds a fresh model object from the current row.
			NotificationInbox ni = new NotificationInbox();
			ni.loadFromCursor(cursor, true);
			holder.body.setText(ni.message);
			holder.title.setText(ni.subjectLine);
			holder.timestamp.setText(formatDate(ni.date));

			holder.actionCode = ni.actionCode;
			holder.msgId = ni.notificationID;

			String data = ni.data;
			// endpoint is replaced only when data is non-empty; newView sets it to null for a new
			// row.
			if (!TextUtils.isEmpty(data)) {
				holder.endpoint = Uri.parse(data);
			}
			
			// Read rows use plain type and the consumed background, unread rows bold type and the
			// regular background.
			if (ni.messageStatus) {
				holder.body.setTypeface(null);
				holder.title.setTypeface(null);
				view.setBackgroundResource(R.drawable.listitem_background_consumed);
			} else {
				holder.body.setTypeface(null, Typeface.BOLD);
				holder.title.setTypeface(null, Typeface.BOLD);
				view.setBackgroundResource(R.drawable.listitem_background);
			}
			view.setSelected(true);
		}

		@Override
		public View newView(Context context, Cursor cursor,
				ViewGroup parent) {
			View view = inflater.inflate(
					R.layout.notification_list_item, null);
			ViewHolder holder = new ViewHolder();

			// Defaults for a fresh view, before bindView fills it.
			holder.actionCode = "";
			holder.endpoint = null;

			holder.body = (TextView) view.findViewById(R.id.body);
			holder.timestamp = (TextView) view.findViewById(R.id.timestamp);
			holder.title = (TextView) view.findViewById(com.pelvatix.sso.R.id.title);
			view.setTag(holder);
			return view;
		}

	}

	/**
	 * Holds the row's views plus the values the click listener needs to build its intent.
	 */
	static class ViewHolder {
		public TextView body;
		public TextView timestamp;
		public TextView title;
		public String actionCode;
		public Uri endpoint;
		public String msgId;
	}
	
	/**
	 * A non-null label from isTodayOrYesterday is used as is; otherwise the millisecond timestamp
	 * is passed to Util as text for formatting.
	 */
	private String formatDate(long dateSent) {
		String date = AppUtil.isTodayOrYesterday(dateSent);

		if (date != null) {
			return date;
		}
		return Util.getFormatedDate(String.valueOf(dateSent));
	}

	@Override
	public void onBackPressed() {
		finish();
		// As on the details screen, Back from the task root opens home instead of leaving the app.
		if (isTaskRoot()) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri
					.parse("app_internal://com.pelvatix.thebe/home")));
		}
	}
}
