/*
 * Broadcasts a text message under a fixed action so that any receiver registered for it can show
 * the text. displayMessage is package-private, so only this messaging package can call it.
 */
package com.pelvatix.notifications.messaging;

import android.content.Context;
import android.content.Intent;

public class LifecycleUtil {

	public static final String DISPLAY_MESSAGE_ACTION = "com.pelvatix.pushed.gcm.DISPLAY_EVENT";

	public static final String EXTRA_MESSAGE = "lifecycle.msg";

	/**
	 * Notifies UI to display a message.
	 *
	 * @param context
	 *            application's context.
	 * @param message
	 *            message to be displayed.
	 */
	static void displayMessage(Context context, String message) {
		Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
		intent.putExtra(EXTRA_MESSAGE, message);
		// An unordered broadcast: every receiver registered for DISPLAY_MESSAGE_ACTION gets it,
		// and none can stop the others.
		context.sendBroadcast(intent);
	}


}
