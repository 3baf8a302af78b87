/*
 * Posts system notifications for push messages and keeps local notification state in step with the
 * signed-in user. requestUserNotification parses a push payload and queues a new-notification task
 * carrying alert, action code and data. sendMessageReceived builds the tray entry, choosing the
 * target screen and notification id from the action code. registerDevice compares the saved
 * previous user with the current SSO user. On a switch it clears the tray, the counter and the
 * inbox table, then queues an unregister task; otherwise it queues registration. NOTIFY_ID and
 * isSocialTVNotificationEnabled are static mutable fields shared by every caller in the process.
 */
package com.pelvatix.notifications.messaging;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.pelvatix.activeandroid.content.ContentProvider;
import com.pelvatix.activeandroid.query.Delete;
import com.pelvatix.android.analytics.Track;
import com.pelvatix.fios.lifeonfios.CardsConstants;
import com.pelvatix.fios.lifeonfios.jibe.FetchCardsUnit;
import com.pelvatix.jibe.TaskManager;
import com.pelvatix.notifications.model.NotificationInbox;
import com.pelvatix.oxygen.R;
import com.pelvatix.pushed.api.AgentInstantiationException;
import com.pelvatix.pushed.api.AppServerAgent;
import com.pelvatix.pushed.api.SetStatusException;
import com.pelvatix.sso.SsoClient;
import com.pelvatix.thebe.util.AppTaskContract;
import com.pelvatix.thebe.util.AppUtil;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationHelper {

  public static final String ACTION_CODE_SOCIAL_TV = "111";
  public static final String ACTION_CODE_ACCOUNT_LOCKED = "56";

  private static final String ACTION_CODE_SMART_CAM = "110";
  private static final String ACTION_CODE_LIFE_ON_FIOS = "500";
  /**
   * Fixed ids make a newer message of the same kind replace the older one in the tray, because
   * notify with an existing id updates that entry.
   */
  private static final int NOTIFY_ID_SOCIAL_TV = 1119173;
  private static final int NOTIFY_ID_SMARTCAM = 1119174;
  private static final int NOTIFY_ID_LIFE_ON_FIOS = 1119175;
  private static final int NOTIFY_ID_WELCOME = 1415195;
  /**
   * Overwritten by every sendMessageReceived with the id of the message being posted.
   */
  private static int NOTIFY_ID = 1415195;
  /**
   * Held only in memory, so it returns to true whenever the process restarts; it changes only
   * through setSocialTvNotifications.
   */
  private static boolean isSocialTVNotificationEnabled = true;

  public static void sendWelcomeNotification(Context context) {
    // Shown once until saveWelcomeMessageState stores false for the user, which registerDevice
    // does on an account switch.
    if(!AppUtil.isWelcomeMessageShown(context)){
	  NotificationCompat.Builder builder =
	      new NotificationCompat.Builder(context).setSmallIcon(R.drawable.ic_launcher).setContentTitle("Welcome!")
	          .setContentText("Welcome to My FiOS");
	  Intent notificationIntent =
	      new Intent(Intent.ACTION_VIEW, Uri.parse("app://com.pelvatix.thebe/notifications"));

	  PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
	      notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

	  builder.setContentIntent(contentIntent);
	  Notification note = builder.getNotification();
	  // Auto-cancel removes the entry from the tray when it is tapped.
	  note.flags |= Notification.FLAG_AUTO_CANCEL;

	  NotificationManager mgr =
	      (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	  mgr.notify(NOTIFY_ID_WELCOME, note);

	  AppUtil.saveWelcomeMessageState(context, SsoClient.getUserId(context), true);
    }
  }

  /**
   * Posts a notification for a received push message.
   *
   * @param context
   * @param message text shown in the notification
   * @param actioncode action code deciding which screen the notification opens
   * @param data payload passed to the opened screen
   */
  public static void sendMessageReceived(Context context, String message, String actioncode, String data) {
    // Message receipt
    AppUtil.updateNewNotificationsCount(context, AppUtil.getNewNotificationsCount(context) + 1);

    // The unread count has already gone up before this check, so messages still count while
    // notifications are turned off.
    if (AppUtil.isNotificationEnabled(context)) {
      // Random id so that each message gets its own notification entry
      NOTIFY_ID = (int) UUID.randomUUID().getMostSignificantBits();

      NotificationCompat.Builder builder =
          new NotificationCompat.Builder(context)
              .setSmallIcon(R.drawable.ic_launcher)
              .setContentTitle(context.getResources().getString(com.pelvatix.sso.R.string.app_name))
          .setContentText(message);

      Intent notificationIntent;
      if (ACTION_CODE_SOCIAL_TV.equals(actioncode)) {
        // Returning here leaves the count already incremented and NOTIFY_ID already set to the
        // random value.
        if (!isSocialTVNotificationEnabled) {
          // Social TV is disabled, do not send notification
          return;
        }

        NOTIFY_ID = NOTIFY_ID_SOCIAL_TV;
        // For social TV, the push data itself is the target URI.
        notificationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(data));
      } else if (ACTION_CODE_SMART_CAM.equals(actioncode)) {

          NOTIFY_ID = NOTIFY_ID_SMARTCAM;
	    notificationIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("app://com.pelvatix.thebe/smartCam"));
	    notificationIntent.putExtra("data", data);
      } else if (ACTION_CODE_LIFE_ON_FIOS.equals(actioncode)) {

          NOTIFY_ID = NOTIFY_ID_LIFE_ON_FIOS;
        notificationIntent =
            new Intent(Intent.ACTION_VIEW, Uri.parse("app://com.pelvatix.thebe/lifeonfios"));
	    // Content observers of the cards URI are told to reload when the message arrives, before
	    // the user taps anything; the last fetch is forgotten so that their reload fetches anew.
	    notificationIntent.putExtra("RefreshCards", true);
	    TaskManager.resetLastRunTime(context, FetchCardsUnit.class, null);
	    context.getContentResolver().notifyChange(
            Uri.parse(CardsConstants.CONTENT_LOF_NOTIFY.toString()), null);
	  } else {

	    notificationIntent =
          new Intent(Intent.ACTION_VIEW, Uri.parse("app://com.pelvatix.thebe/notitificationDetails"));
      // For the default case, the data field is treated as the notification id.
      notificationIntent.putExtra("NOTIFICATION_ID", data);
      notificationIntent.putExtra("ACTION_CODE", actioncode);
        // mark as internal, we don't need to show back button to news details
        // from push notification
        notificationIntent.putExtra("not_root", true);
      }

	  // The notification id is the request code, so each tray entry keeps its own PendingIntent;
	  // FLAG_UPDATE_CURRENT replaces the extras only when the same id is posted again.
	  PendingIntent contentIntent = PendingIntent.getActivity(context, NOTIFY_ID,
	      notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

	  builder.setContentIntent(contentIntent);
	  Notification note = builder.getNotification();
    note.flags |= Notification.FLAG_AUTO_CANCEL;
    // Lights, sound and vibration use the system defaults; the welcome notification sets none of
    // these.
    note.defaults |= Notification.DEFAULT_LIGHTS;
    note.defaults |= Notification.DEFAULT_SOUND;
    note.defaults |= Notification.DEFAULT_VIBRATE;

    NotificationManager mgr =
        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    mgr.notify(NOTIFY_ID, note);

      /**firing an event to log the notification received event just before its posted in the tray*/
      Track.event("PushNotification",actioncode, "Notification_Received", data);
  }
  }

  /**
   * When new push notification arrived from push notification server, which is
   * handled by PushedIntentService-onMessage()
   * 
   * @param context
   * @param intent
   */
  public static void requestUserNotification(Context context, Intent intent) {
    try {
      // retrieve a payload string
      String payLoadJson = intent.getExtras().getString("payload");
      // The payload must be JSON with an "alert" key, or getString throws and no task is queued;
      // "ac" and "d" default to empty strings through optString.
      JSONObject json = new JSONObject(payLoadJson);
      // Fire a TASK get the notification and update it in DB
      Uri.Builder b = AppTaskContract.TASK_NEW_NOTIFICATION.buildUpon();
      b.appendQueryParameter("alert", json.getString("alert"));
      b.appendQueryParameter("actioncode", json.optString("ac"));
      b.appendQueryParameter("data", json.optString("d"));
      TaskManager.requestTaskExecution(context, b.build());
    } catch (JSONException e) {
      e.printStackTrace();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Register User and get the user inbox details
   * 
   * @param context
   */
  public static void registerDevice(Context context) {
    // set previous user
    //After the login, which user is having backup file of previous user should be
    // un-registered. User in shared preferences will the logged in user.

    //If the user id's are not matched, then un-register the user who is available in
    // backup file
    if (AppUtil.getPreviousUserName(context) != null && !(AppUtil.getPreviousUserName(context).equals(SsoClient.getUserId(context)))) {
      // Account switch: the tray and counter are cleared, the inbox table is wiped and the
      // previous user's welcome flag is reset before the unregister task is queued. The same user,
      // or no saved user, only queues registration.
      clearNotifications(context);
        cleanTable(context);
        //Need for showing welcome notification
        AppUtil.saveWelcomeMessageState(context,AppUtil.getPreviousUserName(context), false);
        TaskManager.requestTaskExecution(context, AppTaskContract.TASK_UNREGISTER_REGISTERED_USER);
    } else {
        TaskManager.requestTaskExecution(context, AppTaskContract.TASK_REGISTER_DEVICE);
    }
  }

  public static void clearNotifications(Context context) {
    NotificationManager mgr =
        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    // cancelAll removes every notification this app has posted, including the welcome entry.
    mgr.cancelAll();

      AppUtil.updateNewNotificationsCount(context, 0);
  }

  public static void cleanTable(Context ctx) {
    // Deletes every inbox row, then notifies observers of the table URI so open lists reload as
    // empty.
    new Delete().from(NotificationInbox.class).execute();
    ctx.getContentResolver().notifyChange(
        ContentProvider.createUri(NotificationInbox.class, null), null);
  }

  public static void setSocialTvNotifications(boolean status) {
    isSocialTVNotificationEnabled = status;
  }

    /**
     * Method to mark notification id as read or unread on server
     * @param context
     * @param notificationId
     * @param read true for read , false for unread
     */
    public static void markReadOnServer(final Context context, final String notificationId , final boolean read )
    {
        new AsyncTask<Object, Void, Void>() {
            @Override
            protected Void doInBackground(Object... params) {

                try {
                    AppServerAgent agent =  AppServerAgent.newInstance(context);
                    // Runs on an AsyncTask background thread with a new agent for each call; the
                    // server result is only logged, and failures are printed.
                    Log.d("Notification setMessageStatus", String.valueOf(agent.setMessageRead(context,notificationId,read )));
                } catch (AgentInstantiationException e) {
                    e.printStackTrace();
                } catch (SetStatusException e) {
                    e.printStackTrace();
                }
                return null;
            }
        }.execute();

    }

}
