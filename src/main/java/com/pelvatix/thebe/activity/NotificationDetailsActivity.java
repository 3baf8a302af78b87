/*
 * Shows one notification and lets the user follow its link or close it. Opening the screen, or a
 * new intent for it, reads the id and action code from the extras, logs the click, and asks the
 * sign-in task to run. The loader queries the local inbox by id only after that task reports
 * success. A found row fills the screen, is marked read locally and on the server, and decides
 * which of the two buttons shows. An empty result starts up to two inbox syncs while the user is
 * signed in. The static instance is set in onCreate and cleared in onDestroy.
 */
package com.pelvatix.thebe.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.pelvatix.activeandroid.content.ContentProvider;
import com.pelvatix.android.analytics.Track;
import com.pelvatix.jibe.TaskManager;
import com.pelvatix.jibe.TaskStatusListener;
import com.pelvatix.notifications.data.NotificationNavItem;
import com.pelvatix.notifications.messaging.NotificationHelper;
import com.pelvatix.notifications.model.NotificationInbox;
import com.pelvatix.oxygen.R;
import com.pelvatix.sso.SsoClient;
import com.pelvatix.thebe.util.AppTaskContract;

/**
 * Notification details view
 */
public class NotificationDetailsActivity extends AppBaseActivity implements
View.OnClickListener {
    /**
     * Set in onCreate and cleared in onDestroy; continueFlow treats null as meaning the activity
     * is gone, and markRead uses it as the Context for the resolver and the server call.
     */
    private static NotificationDetailsActivity instance;
    private TextView message;
    private String notitification_id;
    private Button continueButton;
    private NotificationInbox notificationInboxItem;
    private Button closeButton;
    private String selection;
    private MessageLoader loader;
    /**
     * Counts empty query results that started an inbox sync, and is reset to 0 on a found row and
     * on each new intent. With MAX_ATTEMPTS at 2, empty results at counts 0 and 1 each start a
     * sync and raise the count, and a third empty result does nothing.
     */
    private int re_Attempt_count = 0;
    private static final int MAX_ATTEMPTS = 2;
    private static final int MSG_LOADER_ID = 9001;
    /**
     * Holds the intent extra at first, then the row's own action code once the row loads, and
     * later tracking events use whichever value is current.
     */
    private String _actionCode;

    @Override                                                                                                                       
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        loader = new MessageLoader();
        setContentView(R.layout.notification_details);
        message = (TextView) findViewById(R.id.notitificationMessage);
        message.setMovementMethod(new ScrollingMovementMethod());
        continueButton = (Button) findViewById(R.id.continueButton);
        continueButton.setOnClickListener(this);
        closeButton = (Button) findViewById(R.id.closeButton);
        closeButton.setOnClickListener(this);
        // Extras must be read before notificationProcessing, which sends them to tracking and,
        // through the sign-in flow, builds the query from the id.
        getExtraVaules(getIntent());
        notificationProcessing();
    }

    public static NotificationDetailsActivity getInstance() {
        return instance;
    }

    private void getExtraVaules(Intent intent)
    {
    	// With no extras the previous id and action code stay, which matters in onNewIntent where
    	// the fields still hold the last notification.
    	if (intent.getExtras() != null) {
    		notitification_id = intent.getExtras().getString(
    				"NOTIFICATION_ID");
    		_actionCode = intent.getExtras().getString(
    				"ACTION_CODE");
    	}
    }
    
    private void notificationProcessing()
    {
		Track.event("PushNotification", _actionCode,
				"Notification_Clicked", notitification_id);
		
		// Nothing is queried here; the query waits for the sign-in listener's success callback.
		performPrerequisite();
    }

    @Override
    protected void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
    	// This instance is reused for the new notification, so setIntent keeps getIntent() in step
    	// with what is shown.
    	setIntent(intent);
    	getExtraVaules(intent);
    	// Each new notification gets its own two sync retries.
    	re_Attempt_count = 0;
    	notificationProcessing();
    }
    
    @Override
    public void onClick(View v) {
    	switch (v.getId()) {
    	case R.id.continueButton:
    		redirectToCorrespondingActivity();
    		break;
    	case R.id.closeButton:
    		finish();
    		break;
    	}
    }

    /**
     * Displays Message to the user.
     */
    private void displayMessage() {

    	// Reached only from onLoadFinished, after notificationInboxItem has been filled from a
    	// row.
    	message.setText(notificationInboxItem.message);
    	// Without a url there is nothing to continue to, so only Close shows; with a url only
    	// Continue shows.
    	if (TextUtils.isEmpty(notificationInboxItem.url)) {
    		continueButton.setVisibility(View.GONE);
    		closeButton.setVisibility(View.VISIBLE);
    	} else {
    		continueButton.setVisibility(View.VISIBLE);
    		closeButton.setVisibility(View.GONE);
    	}
    	markRead();
    }

    private void markRead() {
    	if (notificationInboxItem != null) {
    		// The local row is written and the change announced only when it was unread, so
    		// viewing it again does not write twice; notifyChange tells observers of the inbox URI
    		// that the table changed.
    		if (!notificationInboxItem.messageStatus) {
    			notificationInboxItem.messageStatus = true;
    			notificationInboxItem.save();
    			instance.getContentResolver().notifyChange(
    					ContentProvider.createUri(
    							NotificationInbox.class, null),
    					null);
    		}
    	}
    	// The server call runs on every display, whether or not the local row was already read.
    	NotificationHelper
    	.markReadOnServer(instance, notitification_id, true);
    }

    private void redirectToCorrespondingActivity() {
    	String msg;
    	// The item stays null until a row has loaded, so a Continue click before then only logs.
    	if (notificationInboxItem != null) {
    		NotificationNavItem notfNavItem = new NotificationNavItem(
    				notificationInboxItem);
    		Track.event("PushNotification",
    				_actionCode, "Notification_Go",
    				notitification_id);
    		// A failure to send the navigation intent is only printed, and the screen still
    		// finishes.
    		try {
    			notfNavItem.getIntent(this).send();
    		} catch (Exception e) {
    			e.printStackTrace();
    		}

    		finish();
    	} else {
    		msg = "There is no action defined for this notification.";
    		Log.e("Notifications", " CATEGORY ID " + _actionCode + " : " + msg); 
    	}
    }

    @Override
    public void onBackPressed() {
    	// When this screen is alone in its task, for example opened from a push, the inbox is
    	// started so Back lands there instead of leaving the app.
    	finish();
    	if (isTaskRoot()) {
    		startActivity(new Intent(Intent.ACTION_VIEW, Uri
    				.parse("app_internal://com.pelvatix.thebe/notifications")));
    	}
    }

    @Override
    public void onDestroy() {
    	instance = null;
    	// The listener is registered on each notificationProcessing call; removing it here stops
    	// sign-in callbacks from reaching a destroyed activity.
    	TaskManager.unregisterListener(signInStatusListener);
    	super.onDestroy();
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
    	boolean r = false;
    	int itemId = item.getItemId();
    	// The action bar Home item behaves exactly like Back.
    	if (itemId == android.R.id.home) {
    		finish();
    		if (isTaskRoot()) {
    			startActivity(new Intent(Intent.ACTION_VIEW, Uri
    					.parse("app_internal://com.pelvatix.thebe/notifications")));
    		}
    		r = true;
    	} else {
    		r = super.onMenuItemSelected(featureId, item);
    	}
    	return r;
    }

    /**
     * Success runs the inbox query for the current id; a cancelled sign-in closes the screen.
     */
    protected TaskStatusListener signInStatusListener = new TaskStatusListener() {
    	public void onSuccess(Bundle extras) {
    		super.onSuccess(extras);
    		continueFlow();
    	}

    	public void onCanceled(Bundle extras) {
    		finish();
    	}
    };

    private void continueFlow() {
    	// Ignores a sign-in callback that arrives after the activity was destroyed or began
    	// finishing.
    	if (instance != null && !isFinishing()) {
    		// sqlEscapeString wraps the id in single quotes and doubles inner quotes, so id 42
    		// gives notificationID='42' and id a'b gives notificationID='a''b'; a null id becomes
    		// the text null through String.valueOf.
    		selection = "notificationID=" + DatabaseUtils.sqlEscapeString(String.valueOf(notitification_id));
    		// restartLoader replaces any existing loader with this id, so each sign-in success
    		// runs the query again with the current selection.
    		getSupportLoaderManager().restartLoader(MSG_LOADER_ID,
    				new Bundle(), loader);
    	}
    }

    private void performPrerequisite() {
    	// The listener is registered before the request so it is in place when the task reports
    	// back.
    	TaskManager.registerListener(AppTaskContract.TASK_USER_SIGNIN,
				signInStatusListener);
    	TaskManager.requestTaskExecution(this, AppTaskContract.TASK_USER_SIGNIN);
    }

    /**
     * onCreateLoader reads the activity's selection field, so continueFlow must set it before
     * restartLoader.
     */
    class MessageLoader implements LoaderManager.LoaderCallbacks<Cursor> {
    	private final Context context;

    	public MessageLoader() {
    		this.context = NotificationDetailsActivity.this;
    	}

    	@Override
    	public Loader<Cursor> onCreateLoader(int loaderid, Bundle data) {
    		return new CursorLoader(context, ContentProvider.createUri(
    				NotificationInbox.class, null), null, selection, null, null);
    	}

    	@Override
    	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
    		// Only the first row is used, even if several rows share the id.
    		if (cursor != null && cursor.getCount() > 0) {
    			re_Attempt_count = 0;
    			cursor.moveToFirst();

    			notificationInboxItem = new NotificationInbox();
    			notificationInboxItem.loadFromCursor(cursor, true);
    			_actionCode = notificationInboxItem.actionCode;
    			displayMessage();
    		} else {
    			// A retry needs a signed-in user and fewer than MAX_ATTEMPTS earlier retries; the
    			// placeholder text shows while the sync runs.
    			if (re_Attempt_count < MAX_ATTEMPTS
    					&& (cursor == null || cursor.getCount() == 0)
    					&& SsoClient.isLoggedIn(context)) {
    				message.setText("Message");
    				re_Attempt_count++;
    				TaskManager
    				.requestTaskExecution(
    						context,
    						AppTaskContract.TASK_SYNC_NOTIFICATION_INBOX);
    			}
    		}
    	}

    	@Override
    	public void onLoaderReset(Loader<Cursor> loader) {
    	}
    }
}
