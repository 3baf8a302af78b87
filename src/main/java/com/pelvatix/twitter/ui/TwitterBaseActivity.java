/*
 * Container for the twitter screens. It sets the shared layout, reads the eventId extra, and wires
 * a notification view that is active while resumed and inactive while paused. A notification click
 * finishes with result code 2, carrying eventId, atId and historyId. A child returning code 2
 * makes this activity finish with the same data, so the result passes back through every stacked
 * twitter screen.
 */
package com.pelvatix.twitter.ui;

import android.content.Intent;
import android.os.Bundle;

import com.pelvatix.oxygen.R;
import com.pelvatix.secondscreen.ui.EventNotificationView;
import com.pelvatix.thebe.activity.AppBaseActivity;
import com.pelvatix.twitter.TwitterConstants;

/**
 * Concrete Activity class that can be used to host different fragments for
 * displaying twitter content.
 */
public class TwitterBaseActivity extends AppBaseActivity {

	protected String eventId;
	private EventNotificationView notificationView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must exist before the notification container is looked up. Subclasses then
		// place their fragment into its twitter_content view after super.onCreate.
		setContentView(R.layout.twitter_container_layout);
		setupSecondScreenNotification();
	}

	private void setupSecondScreenNotification() {
		notificationView = (EventNotificationView) findViewById(R.id.event_notification_container);

		// Read during super.onCreate, so subclasses can already use eventId in their own onCreate.
		eventId = getIntent().getStringExtra(
				"eventId");

		notificationView.init(eventId,
				new EventNotificationView.NotificationInterface() {

					@Override
					public void onClick(String eventType, String atId,
							String historyId) {
						finishWithResult(eventId, atId, historyId);
					}

					@Override
					public String[] getCurrentViewData() {
						// Returning null offers no current view data to the notification view.
						return null;
					}
				});
	}

	@Override
	protected void onResume() {
		super.onResume();
		notificationView.activate();
	}

	@Override
	protected void onPause() {
		super.onPause();
		notificationView.deactivate();
	}

	protected void finishWithResult(String eventId, String atId, String historyId) {
		Intent returnIntent = new Intent();
		returnIntent.putExtra("eventId",
				eventId);
		returnIntent.putExtra("atId",
				atId);
		returnIntent.putExtra(
				"historyId", historyId);
		// Result code 2 is the code onActivityResult below watches for.
		setResult(TwitterConstants.TWITTER_EXIT_RESULT_CODE, returnIntent);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other result code, such as the one set by a plain back press, leaves this activity
		// open.
		if (resultCode == TwitterConstants.TWITTER_EXIT_RESULT_CODE) {
			setResult(TwitterConstants.TWITTER_EXIT_RESULT_CODE, data);
			finish();
		}
	}

}
