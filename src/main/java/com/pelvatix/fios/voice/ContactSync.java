/*
 * Matches stored calls or voicemail messages for the selected phone number against the device
 * address book, then writes back the contact id, name and number type of each record whose match
 * changed. doWork loads the rows whose calledTN equals Constants.selectedTN and clears their
 * contact info. It then passes them to syncWithDevice as Lookup items and saves only the list that
 * comes back. Because Call and Message are cast to Lookup, both must implement it.
 */
package com.pelvatix.fios.voice;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;

import com.pelvatix.android.analytics.Track;
import com.pelvatix.fios.voice.models.Call;
import com.pelvatix.fios.voice.models.Message;
import com.pelvatix.jibe.units.BaseTaskUnit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ContactSync<T> extends BaseTaskUnit {

	static final boolean DEBUG = false;
	public static final int TYPE_MESSAGES = 1;
	public static final int TYPE_CALLS = 0;
	protected Context context;

	/**
	 * Chooses which model doWork loads and saves; the constructor always overwrites this default.
	 */
	private SYNC_TYPE syncType = SYNC_TYPE.SYNC_CALL;

	public ContactSync(SYNC_TYPE syncType) {
		this.syncType = syncType;
	}

	/**
	 * Lets syncWithDevice read a record's number and its current device match, and store a new
	 * match, without knowing whether the record is a Call or a Message.
	 */
	public interface Lookup {
		public String getTN();

		public void setDeviceContactInfo(long contactId, String contactName, int contactType);

		public int getDeviceTNType();

		public String getDeviceContactName();

		public long getDeviceContactId();
	}

	@Override
	public void doWork(Context context, Uri task, Bundle bundle) throws Exception {
		System.currentTimeMillis();

		List<T> items = null;
		if (this.syncType == SYNC_TYPE.SYNC_CALL) {
			items = (List<T>) Call.getCalls(null, null, "calledTN=?", Constants.selectedTN);
			Call.clearContactInfo((List<Call>) items);
			// items now holds only the changed records, so updateRecords writes just those.
			items = (List<T>) syncWithDevice(context, (List<? extends Lookup>) items);
			Call.updateRecords((List<Call>) items);
		} else {
			items = (List<T>) Message.getMessages(null, "calledTN=?", Constants.selectedTN);
			Message.clearContactInfo((List<Message>) items);
			items = (List<T>) syncWithDevice(context, (List<? extends Lookup>) items);
			Message.updateRecords((List<Message>) items);
		}
	}

	/**
	 * Returns the input list unchanged when it is empty. Otherwise it returns only the entries
	 * whose stored match differed from a device row, or whatever was collected before an
	 * exception, which is logged rather than thrown.
	 */
	private List<? extends Lookup> syncWithDevice(Context context, List<? extends Lookup> items) {
		if (items.size() != 0) {
			List<Lookup> updateOnly = new ArrayList<>(10);
			try {
				// Groups items by number so that one device row can update every record sharing
				// that number.
				HashMap<String, List<Lookup>> hm = new HashMap<>(items.size() + 30);

				for (int i = 0; i < items.size(); i++) {
					List<Lookup> list = hm.get(items.get(i).getTN());
					if (list == null) {
						list = new ArrayList<>(20);
						hm.put(items.get(i).getTN(), list);
					}
					list.add(items.get(i));
				}

				StringBuilder sbW = new StringBuilder(300);

				Iterator<Map.Entry<String, List<Lookup>>> it = hm.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry<String, List<Lookup>> pairs = it.next();

					// Builds one escaped PHONE_NUMBERS_EQUAL clause per distinct number, joined by
					// OR, so the whole batch needs a single provider query; two numbers give "A OR
					// B" with no trailing OR.
					sbW.append("PHONE_NUMBERS_EQUAL(").
							append(ContactsContract.CommonDataKinds.Phone.NUMBER).
							append(",").append(DatabaseUtils.sqlEscapeString(String.valueOf(pairs.getKey()))).append(")");
					if (it.hasNext())
						sbW.append(" OR ");
				}

				String where = sbW.toString();

				Cursor cur = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				        new String[] { ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
				                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
				                ContactsContract.CommonDataKinds.Phone.NUMBER,
				                ContactsContract.CommonDataKinds.Phone.TYPE }, where, null, null);

				if (cur.getCount() > 0) {
					int idIndex = cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
					int nameIndex = cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
					int numberIndex = cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
					int numberTypeIndex = cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);

					while (cur.moveToNext()) {
						// compare with given list and mark contact matches.
						String number = cur.getString(numberIndex).replaceAll("[^0-9]+", "");
						String name = cur.getString(nameIndex);
						long id = cur.getLong(idIndex);
						int numType = cur.getInt(numberTypeIndex);

						List<Lookup> entries = hm.get(number);
						// PHONE_NUMBERS_EQUAL also matched numbers saved with a country code
						// (+1 ...): those are found by their last ten digits
						if (entries == null && number.length() > 10)
							entries = hm.get(number.substring(number.length() - 10));
						if (entries != null) {
							for (Lookup entry : entries) {

								// Entries that already hold this id, name and type are skipped, so
								// unchanged records are not rewritten.
								if ((entry.getDeviceContactId() != id) || (!entry.getDeviceContactName().equals(name))
								        || entry.getDeviceTNType() != numType) {
									entry.setDeviceContactInfo(cur.getLong(idIndex), cur.getString(nameIndex), cur.getInt(numberTypeIndex));
									updateOnly.add(entry);
								}
							}
						}
					}
				}
				cur.close();
			} catch (Exception ex) {
				Track.error("Device contacts lookup failed.", ex);
			}
			return updateOnly;
		} else { return items; }
	}

	public enum SYNC_TYPE {
		SYNC_CALL,
		SYNC_MESSAGES,
	}
}
