/*
 * For each broadcast it receives, whatever the action, re-arms the cached reminders: it gets the
 * shared ReminderAlarmService, then has it schedule every loaded reminder.
 */
package com.pelvatix.reminder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ReminderBootReceiver extends BroadcastReceiver {
	private static final String CLASSTAG = ReminderBootReceiver.class.getSimpleName();

	@Override
  public void onReceive(Context context, Intent intent) {
			Log.v(CLASSTAG, "ReminderBootReceiver.onReceiver(). receive android.intent.action.BOOT_COMPLETED");
			// The context must be stored first, because the service's constructor and its alarm
			// scheduling both use it.
			ReminderAlarmService reminderServ = ReminderAlarmService.getInstance(context);
			
			//re-schedule the alarms when phone boots up
			if(reminderServ != null) {
				reminderServ.resumeAllReminders();
			}
  }
}
