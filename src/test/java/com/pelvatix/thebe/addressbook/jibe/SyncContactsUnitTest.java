package com.pelvatix.thebe.addressbook.jibe;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import com.pelvatix.activeandroid.query.Select;
import com.pelvatix.host.Phone;
import com.pelvatix.thebe.addressbook.model.ContactInfo;
import com.pelvatix.jibe.TaskManager;
import com.pelvatix.thebe.util.AppTaskContract;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SyncContactsUnitTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Phone phone = new Phone(app);
    private Contacts contacts;

    /** The phone's contacts provider: its e-mail rows (display_name, data1), queried with SQL. */
    public static class Contacts extends ContentProvider {
        /**
         * create(null) opens an in-memory database, so each provider instance starts with no table
         * and no rows until onCreate runs.
         */
        final SQLiteDatabase rows = SQLiteDatabase.create(null);

        @Override
        public boolean onCreate() {
            rows.execSQL("CREATE TABLE email (display_name TEXT, data1 TEXT)");
            return true;
        }

        void add(String name, String email) {
            ContentValues values = new ContentValues();
            values.put("display_name", name);
            values.put("data1", email);
            rows.insert("email", null, values);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The URI is ignored and the projection, selection, arguments and order are passed
            // straight to SQLite, so every contacts query the app makes reads this one email
            // table.
            return rows.query("email", projection, selection, args, null, null, order);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes through the resolver do nothing; the test adds rows only through add().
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

    @Before
    public void phoneWithContacts() {
        ProviderInfo info = new ProviderInfo();
        info.authority = ContactsContract.AUTHORITY;
        // Registering under ContactsContract.AUTHORITY routes the resolver's contacts queries to
        // this provider.
        contacts = Robolectric.buildContentProvider(Contacts.class).create(info).get();
        contacts.add("Ann Lee", "ann@example.com");
        contacts.add("Bob Ray", "bob@example.com");
        // An empty address, which the expected copy leaves out.
        contacts.add("No Mail", "");
    }

    private static List<String> stored() {
        List<String> out = new ArrayList<String>();
        // Ordered by display_name so the comparison does not depend on the order the sync inserts
        // rows.
        List<ContactInfo> rows = new Select().from(ContactInfo.class).orderBy("display_name").execute();
        for (ContactInfo contact : rows)
            out.add(contact.display_name + " <" + contact.email_address + ">");
        return out;
    }

    @Test
    public void contactsWithAnEmailAreCopiedAndAChangeToTheContactsCopiesThemAgain() throws Exception {
        TaskManager.requestTaskExecution(app, AppTaskContract.TASK_SYNC_CONTACTS);
        phone.settle();
        assertEquals(java.util.Arrays.asList("Ann Lee <ann@example.com>", "Bob Ray <bob@example.com>"), stored());

        contacts.add("Cy Dow", "cy@example.com");
        // add() notifies no one, so the test signals the change on the contacts URI itself; the
        // resync must then bring in the third contact.
        app.getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
        phone.settle();
        assertEquals(java.util.Arrays.asList("Ann Lee <ann@example.com>", "Bob Ray <bob@example.com>",
                "Cy Dow <cy@example.com>"), stored());
    }
}
