/*
 * Tests the main screen's contacts tab against a fake contacts provider registered under
 * ContactsContract.AUTHORITY. PhoneContacts keeps two in-memory SQLite tables and answers each
 * query from the table named by the URI's first path segment. NamelessContact extends it with one
 * extra row. contactsTab registers a provider, opens the main screen, selects the tab and waits
 * for a given row count. names and texts then read what the list and the side index show.
 */
package com.ci.connectdialer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ci.connectdialer.Host;
import com.connect.dialer.speed.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

    /** The phone's contacts provider, holding the rows the contacts app would have stored. */
    public static class PhoneContacts extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // Passing null creates an in-memory database, so every provider instance starts from
            // only the rows inserted below.
            db = SQLiteDatabase.create(null);
            // Column names equal the ContactsContract constants (lookup, display_name,
            // photo_thumb_uri, has_phone_number), so the app's projections and selections run
            // unchanged against this table.
            db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, lookup TEXT, display_name TEXT,"
                    + " photo_thumb_uri TEXT, has_phone_number INTEGER)");
            // Phone rows are tied to contacts by the lookup string, not the numeric id, and carry
            // the number in data1.
            db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, lookup TEXT, mimetype TEXT, data1 TEXT)");
            contact(1, "Bob Stone", "+1 555-0102", "555 0103");
            contact(2, "Ann Lee", "+1 (555) 0101");
            // Carl Ames gets no number and so has_phone_number 0; the tests expect four rows with
            // him absent.
            contact(3, "Carl Ames");
            contact(4, "2nd Office", "5550104");
            contact(5, "Émile Zola", "5550105");
            return true;
        }

        void contact(int id, String name, String... numbers) {
            db.execSQL("INSERT INTO contacts VALUES (?, ?, ?, NULL, ?)",
                    new Object[]{id, "lk" + id, name, numbers.length > 0 ? 1 : 0});
            for (String number : numbers) {
                db.execSQL("INSERT INTO data (lookup, mimetype, data1) VALUES (?, ?, ?)",
                        new Object[]{"lk" + id, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, number});
            }
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The table is chosen by the URI's first path segment. Contacts.CONTENT_URI gives
            // "contacts", and Phone.CONTENT_URI (.../data/phones) gives "data". A URI with another
            // first segment fails in SQLite, and one with no path throws
            // IndexOutOfBoundsException.
            return db.query(uri.getPathSegments().get(0), projection, selection, args, null, null, order);
        }

        @Override
        public String getType(Uri uri) {
            // No type and no writes are needed: the tests only read, so the remaining overrides
            // return null or 0.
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

    /** The same contacts and one stored with an empty name. */
    public static class NamelessContact extends PhoneContacts {
        @Override
        public boolean onCreate() {
            super.onCreate();
            // Added after the base rows, so the table holds six contacts and five have numbers.
            contact(6, "", "5550106");
            return true;
        }
    }

    @After
    public void tearDown() {
        Host.reset();
    }

    private static String names(ListView list) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Assumes a cursor-backed adapter whose getItem returns the cursor moved to row i.
            Cursor row = (Cursor) list.getAdapter().getItem(i);
            out.append(row.getString(row.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME))).append(';');
        }
        return out.toString();
    }

    private static String texts(LinearLayout index) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < index.getChildCount(); i++) {
            // Joins every letter view in order, e.g. "#", "A", "B", "*" → "#AB*".
            out.append(((TextView) index.getChildAt(i)).getText());
        }
        return out.toString();
    }

    /** The main screen's CONTACTS tab over the given contacts, once it lists the given count. */
    private static MainActivity contactsTab(Class<? extends ContentProvider> contacts, int count) throws Exception {
        // Registered before the screen opens so the tab's first query already reaches this
        // provider.
        Robolectric.setupContentProvider(contacts, ContactsContract.AUTHORITY);
        MainActivity main = Host.openMain();
        main.selectTab(1);
        ListView list = (ListView) main.findViewById(R.id.contactList);
        assertTrue(Host.idleUntil(() -> list.getAdapter().getCount() == count, 10000));
        return main;
    }

    @Test
    public void contactsListSearchIndexAndPickFillTheDialer() throws Exception {
        MainActivity main = contactsTab(PhoneContacts.class, 4);
        ListView list = (ListView) main.findViewById(R.id.contactList);
        LinearLayout index = (LinearLayout) main.findViewById(R.id.side_index);
        // Digit-led names sort first and Émile Zola sorts last. The index gets no E or Z entry and
        // ends with "*".
        assertEquals("2nd Office;Ann Lee;Bob Stone;Émile Zola;", names(list));
        assertEquals("#AB*", texts(index));

        // With four equal entries, 2.5/4 of the height is the middle of the third one, "B"; e.g.
        // height 400 → y 250, inside 200–300.
        float letterB = index.getHeight() * 2.5f / 4;
        index.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                MotionEvent.ACTION_DOWN, 5, letterB, 0));
        assertEquals("B", Host.text(main, R.id.text_bubble));
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_text_bubble).getVisibility());

        EditText search = (EditText) main.findViewById(R.id.find_contacts);
        // Searching "sto" keeps only Bob Stone, so the match ignores case and falls inside the
        // name. The side index is hidden while a filter is active and shown again when the text is
        // cleared.
        search.setText("sto");
        assertTrue(Host.idleUntil(() -> list.getAdapter().getCount() == 1, 10000));
        assertEquals("Bob Stone;", names(list));
        assertEquals(View.INVISIBLE, index.getVisibility());
        search.setText("");
        assertTrue(Host.idleUntil(() -> list.getAdapter().getCount() == 4, 10000));
        assertEquals(View.VISIBLE, index.getVisibility());

        TextView name = (TextView) main.findViewById(R.id.dialerContact);
        EditText number = (EditText) main.findViewById(R.id.EditTextPhoneNumber);
        // Position 1 with id 2 is Ann Lee. Her stored "+1 (555) 0101" reaches the dialer as
        // "15550101", with plus, spaces and brackets dropped.
        list.performItemClick(null, 1, 2);
        assertTrue(Host.idleUntil(() -> number.getText().toString().equals("15550101"), 10000));
        assertEquals("Ann Lee", name.getText().toString());

        // Bob Stone (id 1) has two numbers, so a chooser lists both. Picking index 1 gives "555
        // 0103" entered as "5550103".
        list.performItemClick(null, 2, 1);
        assertTrue(Host.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().getListView() != null, 10000));
        AlertDialog choices = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, choices.getListView().getAdapter().getCount());
        choices.getListView().performItemClick(null, 1, 1);
        assertTrue(Host.idleUntil(() -> number.getText().toString().equals("5550103"), 10000));
        assertEquals("Bob Stone", name.getText().toString());
    }

    @Test
    public void contactWithEmptyNameIsIndexedUnderHash() throws Exception {
        MainActivity main = contactsTab(NamelessContact.class, 5);
        // The nameless contact sorts first and shows as an empty entry before the first ';'. The
        // index stays "#AB*", so it is filed under '#' with no new letter.
        assertEquals(";2nd Office;Ann Lee;Bob Stone;Émile Zola;", names((ListView) main.findViewById(R.id.contactList)));
        assertEquals("#AB*", texts((LinearLayout) main.findViewById(R.id.side_index)));
    }
}
