/*
 * Wipes the voice module's local state. It clears the selected number and deletes every row of the
 * Call, Message, User, Telephone, ICBTN, MailBox and SyncAction tables. It then removes voicemail
 * .wav files from the app files directory and drops the module's saved settings keys. cleanUp runs
 * these steps in order inside one try, so an exception during file deletion stops the preference
 * step. clearFDVDB catches its own errors and never stops the later steps.
 */
package com.pelvatix.fios.voice;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelvatix.activeandroid.content.ContentProvider;
import com.pelvatix.fios.voice.models.Call;
import com.pelvatix.fios.voice.models.ICBTN;
import com.pelvatix.fios.voice.models.MailBox;
import com.pelvatix.fios.voice.models.Message;
import com.pelvatix.fios.voice.models.SyncAction;
import com.pelvatix.fios.voice.models.Telephone;
import com.pelvatix.fios.voice.models.User;

import java.io.File;
import java.io.FilenameFilter;

public class FDVCleanup {

	public static void cleanUp(Context context) {
		try {

			Constants.selectedTN = null;
			clearFDVDB(context);
			deleteAllFiles(context.getFilesDir().getPath(), VOICEMAIL_EXTENSION);
			deleteSharedPrefs(context);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	// Deleting FDV DB.
	private static void clearFDVDB(Context context) {

		try {

			Call.deleteAll();
			Message.deleteAll();
			User.deleteAll();
			Telephone.deleteAll();
			ICBTN.deleteAll();
			MailBox.deleteAll();
			SyncAction.deleteAll();

			// Notifies observers of the Call and Message content URIs so that anything watching
			// those lists reloads once the rows are gone.
			context.getContentResolver().notifyChange(ContentProvider.createUri(Call.class, null), null);
			context.getContentResolver().notifyChange(ContentProvider.createUri(Message.class, null), null);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private static void deleteAllFiles(final String dir, String ext) {
		FilenameFilter extensionWavFileFilter = new ExtensionFilter(ext);
		File directory = new File(dir);

		String[] list = directory.list(extensionWavFileFilter);
		// File.list returns null when the directory is missing or cannot be read, so there is
		// nothing to delete.
		if (list == null || list.length == 0) { return; }

		File fileDel;
		for (int i = 0; i < list.length; i++) {
			fileDel = new File(dir + "/" + list[i]);
			boolean isdeleted = fileDel.delete();
			System.out.print(fileDel);
			System.out.println("  deleted " + isdeleted);
		}
	}

	// filter for list -- files with the given extension only.
	private static class ExtensionFilter implements FilenameFilter {
		private String extension;

		public ExtensionFilter(String ext) {
			this.extension = ext;
		}

		@Override
		public boolean accept(File dir, String name) {
			// The suffix match is case-sensitive, so a file ending in .WAV is kept.
			return name.endsWith(this.extension);
		}
	}

	// shared pref deletion.
	private static void deleteSharedPrefs(Context ctx) {
		// Only the five keys below are removed and other entries in this
		// file stay; commit writes synchronously.
		SharedPreferences settings = ctx.getSharedPreferences(Constants.FV_USER_SETTINGS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		if (settings.contains(Constants.SETTINGS_PROFILE_RETREIVAL_TIME)) {
			editor.remove(Constants.SETTINGS_PROFILE_RETREIVAL_TIME);
		}
		if (settings.contains(Constants.SETTINGS_ADD_CONTACT_TO_DEVICE_PHONEBOOK)) {
			editor.remove(Constants.SETTINGS_ADD_CONTACT_TO_DEVICE_PHONEBOOK);
		}
		if (settings.contains(Constants.SETTINGS_CALLS_USAGE_ALERT)) {
			editor.remove(Constants.SETTINGS_CALLS_USAGE_ALERT);
		}
		if (settings.contains(Constants.SETTINGS_SMS_USAGE_ALERT)) {
			editor.remove(Constants.SETTINGS_SMS_USAGE_ALERT);
		}
		if (settings.contains(Constants.FDV_LOGGEDIN_USER)) {
			editor.remove(Constants.FDV_LOGGEDIN_USER);
		}
		editor.commit();
	}

	private final static String VOICEMAIL_EXTENSION = ".wav";

}
