/*
 * Static helpers of the email screens, also used by the dashboard tiles, the notification inbox
 * and the tweet composer. Dates arrive as decimal strings of epoch milliseconds: today's give a
 * time, other days a short date, and the detail view a full date, formatted through the date
 * helpers of thebe's AppUtil where it has the format. Attachments are kept in the
 * app's internal files directory under the last path segment of their file token
 * ("fid_mid_part_name"), which is also the name EmailDetailFragment opens with openFileInput and
 * parses when it saves a copy. The rest covers file sizes and MIME types, address and search-text
 * checks, list check boxes, contact handles drawn as bitmaps and opening an address in Contacts.
 */
package com.pelvatix.email.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Toast;

import com.pelvatix.email.model.Attachment;
import com.pelvatix.thebe.util.AppUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.io.FilenameUtils;

public class Util {

	private static final String DEFAULT_MIME_TYPE = "application/octet-stream";

	/**
	 * Called by writeFileToStorage each time the downloaded share of the file grows by a whole
	 * percent.
	 */
	public interface DownloadProgressListener {
		public void updateProgress(int percent);
	}

	/*
	 * ###########################################################
	 * Dates
	 * ###########################################################
	 */

	/**
	 * True when the date falls on the current day of the current year. Null or non-numeric text
	 * is never today.
	 */
	public static boolean isToday(String strDate) {
		Long time = toMillis(strDate);
		return time != null && "Today".equals(AppUtil.isTodayOrYesterday(time));
	}

	/**
	 * The time of day, e.g. "09:05 AM". Null gives null, and text that is not a number is
	 * returned as it is.
	 */
	public static String getTimeString(String strDate) {
		Long time = toMillis(strDate);
		return time != null ? AppUtil.convertDateToHourMin(time) : strDate;
	}

	/**
	 * "MMM d" for a date in the current year, e.g. "Mar 7", otherwise "MM/dd/yyyy". Null gives
	 * null, and text that is not a number is returned as it is.
	 */
	public static String getFormatedDate(String strDate) {
		Long time = toMillis(strDate);
		if (time == null) {
			return strDate;
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		if (calendar.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR)) {
			return new SimpleDateFormat("MMM d").format(new Date(time));
		}
		return AppUtil.convertDateToMonthDayYear(time);
	}

	/**
	 * Day, date and time, e.g. "Tue Mar 7, 2014 09:05 AM". Null gives "", and text that is not a
	 * number is returned as it is.
	 */
	public static CharSequence getFullDateString(String strDate) {
		if (strDate == null) {
			return "";
		}
		Long time = toMillis(strDate);
		if (time == null) {
			return strDate;
		}
		return AppUtil.convertDateToDayMonthDateYear(time) + " " + AppUtil.convertDateToHourMin(time);
	}

	private static Long toMillis(String strDate) {
		if (strDate == null) {
			return null;
		}
		try {
			return Long.parseLong(strDate.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/*
	 * ###########################################################
	 * Attachment files
	 * ###########################################################
	 */

	/**
	 * The internal-storage path for a file token; only its last path segment is used as the file
	 * name.
	 */
	public static String getFilePath(Context context, String fileToken) {
		return new File(context.getFilesDir(), FilenameUtils.getName(fileToken)).getAbsolutePath();
	}

	/**
	 * True when the attachment was already downloaded to internal storage.
	 */
	public static boolean fileInStorage(Context context, Attachment att) {
		File file = new File(getFilePath(context, att.getFileToken()));
		return file.exists() && file.length() > 0;
	}

	/**
	 * Copies the stream into internal storage under the token's name and returns the file's path.
	 * size is the expected length in bytes and only drives the progress; with a size of 0 or less
	 * no progress is reported. The stream is closed in all cases, and a failed copy removes the
	 * partial file before the exception is passed on.
	 */
	public static String writeFileToStorage(Context context, String fileToken, long size, InputStream in,
			DownloadProgressListener listener) throws IOException {
		String fileName = FilenameUtils.getName(fileToken);
		OutputStream out = null;
		boolean done = false;
		try {
			out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			byte[] buffer = new byte[8192];
			long written = 0;
			int lastPercent = -1;
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
				written += len;
				if (size > 0) {
					int percent = (int) Math.min(100, written * 100 / size);
					if (percent != lastPercent) {
						lastPercent = percent;
						listener.updateProgress(percent);
					}
				}
			}
			out.flush();
			done = true;
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
			if (!done) {
				context.deleteFile(fileName);
			}
		}
		return getFilePath(context, fileToken);
	}

	/**
	 * The MIME type for a file path, by its extension. Unknown types give
	 * "application/octet-stream".
	 */
	public static String getMimeType(Context context, String path) {
		String mime = null;
		String extension = FilenameUtils.getExtension(path);
		if (!TextUtils.isEmpty(extension)) {
			mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.US));
		}
		if (mime == null) {
			mime = URLConnection.guessContentTypeFromName(path);
		}
		return mime != null ? mime : DEFAULT_MIME_TYPE;
	}

	/**
	 * Byte count in the largest fitting unit, e.g. 0 gives "0 B", 1536 gives "1.5 KB".
	 */
	public static CharSequence readableFileSize(long size) {
		if (size <= 0) {
			return "0 B";
		}
		final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
		int group = (int) (Math.log10(size) / Math.log10(1024));
		group = Math.min(group, units.length - 1);
		return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, group)) + " " + units[group];
	}

	/*
	 * ###########################################################
	 * Checks
	 * ###########################################################
	 */

	public static boolean hasHoneycomb() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	/**
	 * Leading and trailing blanks are ignored.
	 */
	public static boolean isEmailValid(String email) {
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
	}

	/**
	 * The search screen writes the text into a JSON string as is, so it must hold something other
	 * than blanks and no double quote or backslash.
	 */
	public static boolean searchStringValid(String query) {
		return query != null && query.trim().length() > 0 && query.indexOf('"') < 0
				&& query.indexOf('\\') < 0;
	}

	/*
	 * ###########################################################
	 * Views
	 * ###########################################################
	 */

	/**
	 * Clears the list's choices and unchecks every check box in the rows now shown; rows bound
	 * later take their state from the adapter.
	 */
	public static void removeAllChecks(ListView listView) {
		if (listView == null) {
			return;
		}
		listView.clearChoices();
		for (int i = 0; i < listView.getChildCount(); i++) {
			uncheck(listView.getChildAt(i));
		}
	}

	private static void uncheck(View view) {
		if (view instanceof CompoundButton) {
			((CompoundButton) view).setChecked(false);
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				uncheck(group.getChildAt(i));
			}
		}
	}

	/**
	 * Draws a view that is not attached to any window, such as an inflated address handle, at its
	 * natural size and returns the picture as a BitmapDrawable with its bounds set to that size.
	 */
	public static Drawable extractBitmapFromTextView(Activity activity, View view) {
		int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		view.measure(spec, spec);
		int width = Math.max(1, view.getMeasuredWidth());
		int height = Math.max(1, view.getMeasuredHeight());
		view.layout(0, 0, width, height);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		view.draw(canvas);
		BitmapDrawable drawable = new BitmapDrawable(activity.getResources(), bitmap);
		drawable.setBounds(0, 0, width, height);
		return drawable;
	}

	/**
	 * Opens the address in Contacts: a known contact shows its quick-contact card next to the
	 * tapped view, an unknown address goes to the show-or-create screen with the name, when
	 * given, filled in.
	 */
	public static void displayContact(Activity activity, View view, String address, String name) {
		if (activity == null || TextUtils.isEmpty(address)) {
			return;
		}
		Uri contactUri = null;
		Cursor cursor = null;
		try {
			Uri lookup = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Email.CONTENT_LOOKUP_URI,
					Uri.encode(address.trim()));
			cursor = activity.getContentResolver().query(lookup, new String[] {
					ContactsContract.Data.CONTACT_ID, ContactsContract.Data.LOOKUP_KEY }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				contactUri = ContactsContract.Contacts.getLookupUri(cursor.getLong(0), cursor.getString(1));
			}
		} catch (Exception e) {
			// Without access to the contacts the address is handled as unknown.
			contactUri = null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		try {
			if (contactUri != null) {
				ContactsContract.QuickContact.showQuickContact(activity, view, contactUri,
						ContactsContract.QuickContact.MODE_MEDIUM, null);
			} else {
				Intent intent = new Intent(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT,
						Uri.fromParts("mailto", address.trim(), null));
				if (!TextUtils.isEmpty(name)) {
					intent.putExtra(ContactsContract.Intents.Insert.NAME, name);
				}
				activity.startActivity(intent);
			}
		} catch (ActivityNotFoundException e) {
			Toast.makeText(activity, "No contacts application found", Toast.LENGTH_SHORT).show();
		}
	}
}
