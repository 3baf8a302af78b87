/*
 * Test stand-in for the device's address book (Robolectric has no Contacts provider): answers the
 * phone-number query of ContactSync from the contacts a test adds, as the contacts app would have
 * saved them, and each contact's photo (a 1x1 PNG).
 */
package com.pelvatix.fios.voice;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Base64;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

/**
 * Stands in for the Contacts provider under Robolectric: a test calls install(), adds phone rows
 * with add(), and query() answers from those rows. A photo-directory URI gets one row holding
 * PHOTO, whichever contact it names; a URI under the phone CONTENT_URI gets one row per added
 * phone whose last ten digits appear in the selection text, or every phone when the selection is
 * null; any other URI gets null. Inserts, updates and deletes change nothing.
 */
public class DeviceContacts extends ContentProvider {
    /**
     * Each entry is {contactId, name, number, type}; query reads them by these positions.
     */
    private final List<Object[]> phones = new ArrayList<Object[]>();

    public static DeviceContacts install() {
        // Registering under ContactsContract.AUTHORITY makes resolver queries to the contacts
        // authority reach this instance.
        return Robolectric.buildContentProvider(DeviceContacts.class).create(ContactsContract.AUTHORITY).get();
    }

    public void add(long contactId, String name, String number, int type) {
        phones.add(new Object[] {contactId, name, number, type});
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    private static final byte[] PHOTO = Base64.decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==", 0);

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // Tested before the phone prefix, so a photo request needs no matching number.
        if (uri.getLastPathSegment().equals(ContactsContract.Contacts.Photo.CONTENT_DIRECTORY)) {
            MatrixCursor photo = new MatrixCursor(projection);
            // The row holds one value, so the projection must name exactly one column.
            photo.addRow(new Object[] {PHOTO});
            return photo;
        }
        if (!uri.toString().startsWith(Phone.CONTENT_URI.toString()))
            return null;
        MatrixCursor cursor = new MatrixCursor(projection);
        for (Object[] phone : phones) {
            // Example: "(555) 123-4567" becomes "5551234567", whose last ten digits are then
            // searched for in the selection; args are not read, and a number needs at least ten
            // digits.
            String digits = ((String) phone[2]).replaceAll("[^0-9]", "");
            if (selection != null && !selection.contains(digits.substring(digits.length() - 10)))
                continue;
            Object[] row = new Object[projection.length];
            // Columns other than the four named here come back null.
            for (int i = 0; i < projection.length; i++)
                row[i] = projection[i].equals(Phone.CONTACT_ID) ? phone[0] : projection[i].equals(Phone.DISPLAY_NAME) ? phone[1]
                        : projection[i].equals(Phone.NUMBER) ? phone[2] : projection[i].equals(Phone.TYPE) ? phone[3] : null;
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
