/*
 * Notification cleanup at sign-out. It empties the notification table, clears the welcome message
 * state for the current user, clears notifications, unregisters the device, closes an open
 * NotificationDetailsActivity, and resets the inbox unit's last run time.
 */
package com.pelvatix.notifications.units;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.pelvatix.jibe.TaskManager;
import com.pelvatix.jibe.units.BaseTaskUnit;
import com.pelvatix.notifications.messaging.NotificationHelper;
import com.pelvatix.pushed.api.Registrar;
import com.pelvatix.thebe.activity.NotificationDetailsActivity;
import com.pelvatix.thebe.util.AppUtil;

public class NotificationSignOutUnit extends BaseTaskUnit {

	@Override
	public void doWork(Context context, Uri uri, Bundle flags) throws Exception {
		//clean database
		NotificationHelper.cleanTable(context);
		// The state is keyed by the user id read here, so only the current user's flag is set to
		// false.
		AppUtil.saveWelcomeMessageState(context, getUserId(context), false);
		NotificationHelper.clearNotifications(context);
		// Any exception here propagates, and the steps after it do not run.
		Registrar.unregisterDevice(context);

		//close details
		if (NotificationDetailsActivity.getInstance() != null){
			NotificationDetailsActivity.getInstance().finish();
		}

        //refresh inbox
        TaskManager.resetLastRunTime(context, NotificationInboxUnit.class, null);
	}

}
