/*
 * Downloads the server inbox, turns each item into a NotificationInbox row, and replaces the whole
 * local table with the result in one transaction. shouldDoWork runs the unit when more than ten
 * minutes have passed or the table is empty. A local read flag survives a refresh because each
 * item is matched by notificationID against the stored row before the table is wiped. Observers of
 * the NotificationInbox content URI are notified afterwards.
 */
package com.pelvatix.notifications.units;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateUtils;

import com.pelvatix.activeandroid.ActiveAndroid;
import com.pelvatix.activeandroid.content.ContentProvider;
import com.pelvatix.activeandroid.query.Delete;
import com.pelvatix.activeandroid.query.Select;
import com.pelvatix.jibe.units.BaseTaskUnit;
import com.pelvatix.notifications.model.NotificationInbox;
import com.pelvatix.pushed.api.AppServerAgent;
import com.pelvatix.pushed.api.InboxItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class NotificationInboxUnit extends BaseTaskUnit {


	/**
	 * 10 × 60,000 = 600,000 ms, the elapsed time that shouldDoWork compares against.
	 */
	private static final long REFRESH_INTERVAL = DateUtils.MINUTE_IN_MILLIS * 10;

	public NotificationInboxUnit(){
		
	}

	@Override
	public void doWork(Context context, Uri uri, Bundle flags) throws Exception {

		AppServerAgent inboxAgent = AppServerAgent.newInstance(context);
		ArrayList<InboxItem> items = inboxAgent.getInbox(context);
		
		SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aa", Locale.US);
		// The pattern uses a 12-hour clock with an AM/PM marker. Parsing in UTC keeps the stored
		// epoch millis independent of the device zone.
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		

		ArrayList<NotificationInbox> notificationsList = new ArrayList<NotificationInbox>();
		for(InboxItem item : items){
			NotificationInbox nData = new NotificationInbox();
			
			// A date that does not match the pattern makes parse throw ParseException, which ends
			// the run before saveData, so the stored inbox stays unchanged.
			Date convertedDate = dateFormat.parse(item.getDate());

			nData.actionCode = item.getActionCode();
			nData.data = item.getData();
			nData.date = convertedDate.getTime();
			nData.message = item.getMessage();
			nData.notificationID = item.getMessageId();
			nData.messageStatus = item.isRead();
			
			nData.appId = item.getAppId();
			nData.clickStream = item.getClickStream();
			nData.subjectLine = item.getSubjectLine();
			nData.title = item.getTitle();
			nData.type = item.getType();
			nData.url = item.getUrl();
			nData.httpurl = item.getHttpurl();
			
			// keep the local read state of an already stored message
			NotificationInbox ni = new Select().from(NotificationInbox.class).where("notificationID = ?", nData.notificationID).executeSingle();
			// The locally stored read flag replaces the server's value, so a message marked read
			// on the device stays read after a refresh. This costs one query per item.
			if(ni != null){
				nData.messageStatus = ni.messageStatus;
			}
			
			notificationsList.add(nData);
		}
		
		// The lookups above happen before saveData deletes the table, so the old flags can still
		// be read at that point.
		saveData(notificationsList);

		context.getContentResolver().notifyChange(ContentProvider.createUri(NotificationInbox.class, null), null);
	}

	@Override
	public boolean shouldDoWork(Context context, Uri uri, Bundle flags, Long millisSinceLastRun) throws Exception {
		// millisSinceLastRun is unboxed, so it must be non-null. For example, 300,000 ms skips the
		// run unless the table is empty, and 600,001 ms runs it.
		return millisSinceLastRun > REFRESH_INTERVAL || !dataExists();
	}
	
	private void saveData(ArrayList<NotificationInbox> notificationsList){
		// The delete and the inserts share one transaction. If a save throws, the exception is
		// only printed, setTransactionSuccessful is skipped, and endTransaction rolls back,
		// keeping the previous rows.
		ActiveAndroid.beginTransaction();
		try {
			new Delete().from(NotificationInbox.class).execute();
			
			for (NotificationInbox ni : notificationsList) {				
				ni.save();
			}
			ActiveAndroid.setTransactionSuccessful();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			ActiveAndroid.endTransaction();
		}
	}

	
	private boolean dataExists() {
		// Selects only _id and takes the first row, which is enough to tell an empty table from a
		// non-empty one.
		NotificationInbox db = new Select("_id").from(NotificationInbox.class).executeSingle();
		return db != null;
	}
	
}
