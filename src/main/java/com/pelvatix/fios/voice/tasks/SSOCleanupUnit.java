/*
 * Detects a change of signed-in user by comparing the user ID stored in the FDV_SETTINGS
 * preferences with the current one. When they differ it runs FDVCleanup and sends a local
 * FDV_CLEANUP_ACTION broadcast, then stores the current ID for the next run.
 */
package com.pelvatix.fios.voice.tasks;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.pelvatix.fios.voice.FDVCleanup;
import com.pelvatix.jibe.units.BaseTaskUnit;

/**
 * Cleans up local data when a different user signs in.
 */
public class SSOCleanupUnit extends BaseTaskUnit {

	@Override
	public void doWork(Context context, Uri uri, Bundle extra) throws Exception {

		String previousUser = getPreviousInUser(context);

		// An empty stored ID, as on the first run, skips cleanup. The comparison ignores case, so
		// IDs that differ only in case count as the same user.
		if (!previousUser.equalsIgnoreCase("")
				&& !previousUser.equalsIgnoreCase(getUserId(context))) {
			new FDVCleanup();
			FDVCleanup.cleanUp(context);
			LocalBroadcastManager
					.getInstance(context)
					.sendBroadcast(
							new Intent("com.pelvatix.fios.voice.FDV_CLEANUP_ACTION"));
		}
		// Saved on every run, whether or not cleanup happened, so the next comparison uses this
		// user.
		saveSignedInUser(context);
	}

	private void saveSignedInUser(Context context) {
		SharedPreferences settings = context.getSharedPreferences("FDV_SETTINGS", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("FDV_LOGGEDIN_USER", getUserId(context));
		// commit writes synchronously, so the value is stored before doWork returns.
		editor.commit();
	}

	private String getPreviousInUser(Context context) {
		SharedPreferences settings = context.getSharedPreferences("FDV_SETTINGS", Context.MODE_PRIVATE);
		return settings.getString("FDV_LOGGEDIN_USER", "");
	}

	/**
	 * Sends a global broadcast rather than a local one, carrying the status as an int extra; a
	 * null context sends nothing.
	 */
	private static void sendBroadcastMessage(Context context, int cleanupStatus) {
		if (context != null) {
			Intent intent = new Intent("com.pelvatix.fios.voice.FDV_CLEANUP_ACTION");
			intent.putExtra("com.pelvatix.fios.voice.FDV_CLEAN_UP_STATUS", cleanupStatus);
			context.sendBroadcast(intent);
		}
	}
}
