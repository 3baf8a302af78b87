/*
 * Task unit for an incoming push. It reads the alert, actioncode and data query parameters from
 * the task URI, passes them to NotificationHelper, then resets the last run time recorded for
 * NotificationInboxUnit.
 */
package com.pelvatix.notifications.units;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.pelvatix.jibe.TaskManager;
import com.pelvatix.jibe.units.BaseTaskUnit;
import com.pelvatix.notifications.messaging.NotificationHelper;

public class IncomingNotificationUnit extends BaseTaskUnit {
    @Override
    public void doWork(Context context, Uri uri, Bundle flags) throws Exception {
        // A parameter missing from the URI comes back as null and is passed on unchanged.
        String msg = uri.getQueryParameter("alert");
        String actionCode = uri.getQueryParameter("actioncode");
        String data = uri.getQueryParameter("data");
        NotificationHelper.sendMessageReceived(context, msg, actionCode, data);

        //refresh inbox
        TaskManager.resetLastRunTime(context, NotificationInboxUnit.class, null);

    }

}
