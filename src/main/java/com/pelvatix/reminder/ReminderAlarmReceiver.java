package com.pelvatix.reminder;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.pelvatix.oxygen.R;

//
// This is the broadcast receiver class of reminder notification.
// The receiver post reminder notification when onReceiver() is called
//
public class ReminderAlarmReceiver extends BroadcastReceiver {
    private static final String CLASSTAG = ReminderAlarmReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
        //pull the following from intent extras
            Bundle bundle = intent.getExtras();

            String  key = bundle.getString("Key");
            String 	notifMsg1 = bundle.getString("NotificationMsg1");
            String 	notifMsg2 = bundle.getString("NotificationMsg2");
            String 	contentUri = bundle.getString("ContentUri");
            long    reminderTime = bundle.getLong("ReminderTime");
            long    reminderTimeInMins = bundle.getLong("ReminderTimeInMins");
            int     notifID = bundle.getInt("NotificationID");

            if(Constants.LOG_D)	Log.v(CLASSTAG, "ReminderAlarmReceiver.onReceive(): notifID="+notifID);
            if(Constants.LOG_D)	Log.v(CLASSTAG, "ReminderAlarmReceiver.onReceive(): " + notifMsg1 + " " + notifMsg2);

            Reminder reminder = new Reminder(key, notifMsg1, notifMsg2, reminderTime, reminderTimeInMins, notifID, contentUri);

            //post a reminder which is triggered by an scheduled Alarm
            postReminder(context, reminder);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //
    // This function post a reminder
    //
    private void postReminder(Context context, Reminder reminder) {
        int    notifyID = reminder.notifyID;

        //get a instance of Notification Manager to post our reminder
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        //now create a builder this is compatible with all OSversions
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(reminder.notifMsg1)
                .setContentText(reminder.notifMsg2);

        //create the notification and set the look and feel notification has an icon and a msg
        Notification notification = builder.getNotification();

        // if reminder.contentUri is set, open it when the notification is tapped
        Intent notificationIntent;
        if (reminder.contentUri != null)
            notificationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(reminder.contentUri));
        else
            notificationIntent = new Intent();

        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

        notification.contentIntent = contentIntent;

        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        notification.defaults |= Notification.DEFAULT_LIGHTS;
        notification.flags |= Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;

        //display the notification
        mNotificationManager.notify(notifyID, notification);
    }
}
