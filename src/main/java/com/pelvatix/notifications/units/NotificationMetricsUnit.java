/*
 * Task unit that records whether the user has app notifications turned on (the Settings switch,
 * stored by AppUtil) as a metrics event. The dashboard requests it for a signed-in user.
 */
package com.pelvatix.notifications.units;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.pelvatix.jibe.units.BaseTaskUnit;
import com.pelvatix.thebe.util.AppUtil;

public class NotificationMetricsUnit extends BaseTaskUnit {

	@Override
	public void doWork(Context context, Uri uri, Bundle flags) throws Exception {
		AppUtil.logNotificationStatus(AppUtil.isNotificationEnabled(context));
	}

}
