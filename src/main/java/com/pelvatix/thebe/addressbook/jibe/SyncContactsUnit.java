/*
 * Replaces the stored ContactInfo table with a fresh snapshot of device contacts that have an
 * email address. doWork reads every email row from the contacts provider first, then deletes all
 * stored ContactInfo rows and saves the new list in one transaction. Any exception is logged and
 * rethrown to the caller.
 */
package com.pelvatix.thebe.addressbook.jibe;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.util.Log;

import com.pelvatix.activeandroid.ActiveAndroid;
import com.pelvatix.activeandroid.query.Delete;
import com.pelvatix.jibe.units.BaseTaskUnit;
import com.pelvatix.thebe.addressbook.model.ContactInfo;

import java.util.ArrayList;
import java.util.List;

public class SyncContactsUnit extends BaseTaskUnit {
    private static final String CLASSTAG = SyncContactsUnit.class.getSimpleName();

    /**
     * Reading happens before the delete, so a failing query leaves the stored rows untouched;
     * synchronized keeps two runs on one instance from interleaving delete and save.
     */
    @Override
    public synchronized void doWork(Context context, Uri targetUri,
                                    Bundle extras) throws Exception {
        try {
            List<ContactInfo> cList = getContacts(context);
            new Delete().from(ContactInfo.class).execute();
            saveData(cList);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(CLASSTAG, "Exception: " + e.getMessage());
            throw e;
        }
    }

    private void saveData(List<ContactInfo> cList) {
        // Saves are committed together only if the loop completes; an exception skips
        // setTransactionSuccessful, so endTransaction does not commit them.
        ActiveAndroid.beginTransaction();
        try {
            for (ContactInfo contact : cList) {
                contact.save();
            }
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    private static List<ContactInfo> getContacts(Context context) {
        List<ContactInfo> cList = new ArrayList<ContactInfo>();
        // Index 0 is the display name and index 1 the email address, matching the getString calls
        // below.
        String[] PROJECTION = { "display_name", Email.DATA };
        // Rows with an empty email are excluded; a null cursor or no matches yields an empty list.
        String filter = Email.DATA + " NOT LIKE ''";

        Cursor cursor = context.getContentResolver().query(Email.CONTENT_URI,
                PROJECTION, filter, null, null);
        if (null != cursor) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                ContactInfo contact = new ContactInfo();
                contact.email_address = cursor.getString(1);
                contact.display_name = cursor.getString(0);
                cList.add(contact);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return cList;
    }
}
