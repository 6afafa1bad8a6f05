/*
 * Registers Phonebook, an in-memory SQLite provider, under ContactsContract.AUTHORITY, so the
 * app's contact reads land on tables these tests fill. The tests pick a contact through the
 * ACTION_PICK result and check the editor, read with Importer directly, and check the
 * ACTION_INSERT intent that Save to contacts hands over. Phonebook's static flags turn its queries
 * into SecurityExceptions, for the cases where the contact's data rows, or the contact itself,
 * can't be read; setUp clears them before each test.
 */
package app.alvitro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.*;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.ArrayList;
import java.util.List;

/** Fetch from contacts, and the detail's Save to contacts. */
@RunWith(RobolectricTestRunner.class)
public class ContactsJobTest {

    /** The phone's contacts as ContactsContract holds them: contacts and their data rows. */
    public static final class Phonebook extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance; tests set them directly and
         * setUp resets them.
         */
        static boolean denyData, denyAll;
        SQLiteDatabase db;

        @Override public boolean onCreate() {
            // A null path gives an in-memory database, empty each time setUp creates the provider.
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE contacts(_id INTEGER PRIMARY KEY, display_name TEXT)");
            // The columns carry the names the app queries: data1 holds the value, data2 the type,
            // and data3 a custom label.
            db.execSQL("CREATE TABLE data(_id INTEGER PRIMARY KEY, contact_id INTEGER, mimetype TEXT,"
                    + " data1 TEXT, data2 INTEGER, data3 TEXT, is_primary INTEGER DEFAULT 0,"
                    + " is_super_primary INTEGER DEFAULT 0)");
            return true;
        }

        @Override public Cursor query(Uri u, String[] p, String sel, String[] args, String sort) {
            // A Uri whose path is exactly "/data" reads the data table with the caller's selection
            // and order. Any other Uri is taken as one contact.
            boolean data = u.getPath().equals("/data");
            // Without READ_CONTACTS only the picked contact itself is granted.
            if (denyAll || data && denyData) throw new SecurityException("READ_CONTACTS");
            // For a contact, only the last path segment is used, as its _id; the caller's
            // selection and order are ignored. A missing id gives an empty cursor, not an
            // exception.
            return data ? db.query("data", p, sel, args, null, null, sort)
                    : db.query("contacts", p, "_id=?", new String[]{u.getLastPathSegment()}, null, null, null);
        }

        /** rows: mimetype, data1, data2 (type), data3 (label). */
        Uri add(String display, Object[]... rows) {
            ContentValues c = new ContentValues();
            c.put("display_name", display);
            // The new row's id ties the data rows to this contact and ends the returned Uri.
            long id = db.insert("contacts", null, c);
            for (Object[] r : rows) {
                ContentValues d = new ContentValues();
                d.put("contact_id", id);
                d.put("mimetype", (String) r[0]);
                d.put("data1", (String) r[1]);
                // Type and label are optional, so a two-element row stores only mimetype and
                // value.
                if (r.length > 2) d.put("data2", (Integer) r[2]);
                if (r.length > 3) d.put("data3", (String) r[3]);
                db.insert("data", null, d);
            }
            // A lookup Uri ends in the id, so query finds the contact by its last path segment.
            return ContactsContract.Contacts.getLookupUri(id, "k" + id);
        }

        /**
         * Writes are never used by these tests and change nothing.
         */
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    Phonebook book;
    Uri anna;

    @Before public void setUp() {
        // The flags outlive each test, so they are cleared before anything reads from the
        // provider.
        Phonebook.denyAll = Phonebook.denyData = false;
        book = Robolectric.setupContentProvider(Phonebook.class, ContactsContract.AUTHORITY);
        // The contact has the same mobile twice in different forms, a custom-labelled number, a
        // two-line address, a web address without a scheme and a note, so the fetch test can check
        // each rule.
        anna = book.add("Anna Berg",
                new Object[]{StructuredName.CONTENT_ITEM_TYPE, "Anna Berg"},
                new Object[]{Nickname.CONTENT_ITEM_TYPE, "Bo"},
                new Object[]{Phone.CONTENT_ITEM_TYPE, "070-123 45 67", Phone.TYPE_MOBILE},
                new Object[]{Phone.CONTENT_ITEM_TYPE, "08-555 12 34", Phone.TYPE_WORK},
                new Object[]{Phone.CONTENT_ITEM_TYPE, "+46 70 123 45 67", Phone.TYPE_MOBILE},
                new Object[]{Phone.CONTENT_ITEM_TYPE, "031-22 33 44", Phone.TYPE_CUSTOM, "Summer house"},
                new Object[]{StructuredPostal.CONTENT_ITEM_TYPE, "Storgatan 1\n111 22 Stockholm", StructuredPostal.TYPE_HOME},
                new Object[]{Website.CONTENT_ITEM_TYPE, "anna.example.com"},
                new Object[]{Note.CONTENT_ITEM_TYPE, "Call after 9"});
    }

    @Test public void fetchFromContactsFillsTheEditor() {
        MainActivity a = Screens.start();
        Screens.click(a.getWindow().getDecorView(), a.getString(R.string.contacts));
        pick(a, anna);
        View ed = Screens.dialog();
        assertEquals("070-123 45 67", field(ed, a, R.string.ed_number));
        assertEquals("Anna Berg", field(ed, a, R.string.ed_name));
        assertEquals("Bo", field(ed, a, R.string.ed_people));
        // The repeated mobile is dropped. The work number gets its type's label and the custom
        // number keeps its own label.
        assertEquals("Work: 08-555 12 34\nSummer house: 031-22 33 44", field(ed, a, R.string.ed_numbers));
        // The address's newline becomes ", " and the home type becomes the label.
        assertEquals("Home: Storgatan 1, 111 22 Stockholm", field(ed, a, R.string.ed_addresses));
        assertEquals("https://anna.example.com", field(ed, a, R.string.ed_link));
        assertEquals("Call after 9", field(ed, a, R.string.ed_note));
        Screens.click(ed, a.getString(R.string.save));
        // Looked up by digits only. The saved entry is marked as in contacts and becomes the
        // selected one.
        Entry e = Store.findByNumber(a, "0701234567");
        assertTrue(e.inContacts);
        assertEquals(e.id, a.selectedId);
    }

    @Test public void unreadableContactFailsPartlyReadableWarns() {
        MainActivity a = Screens.start();
        Screens.click(a.getWindow().getDecorView(), a.getString(R.string.fetch_contacts));
        // No contact row has id 99, so the read fails and no editor opens.
        pick(a, ContactsContract.Contacts.getLookupUri(99, "gone"));
        assertEquals(a.getString(R.string.fetch_failed), Screens.toast());
        assertNull(Screens.dialog());

        // The contact row is still readable but its data rows are not, so the name arrives with a
        // warning and no number.
        Phonebook.denyData = true;
        Screens.click(a.getWindow().getDecorView(), a.getString(R.string.fetch_contacts));
        pick(a, anna);
        assertEquals(a.getString(R.string.fetch_partial), Screens.toast());
        View ed = Screens.dialog();
        assertEquals("Anna Berg", field(ed, a, R.string.ed_name));
        assertEquals("", field(ed, a, R.string.ed_number));
    }

    @Test public void saveToContactsHandsOverTheEntryAndMarksIt() {
        MainActivity a = Screens.start();
        Entry e = new Entry();
        e.name = "Anna Berg";
        e.people = "Bo";
        e.number = "070-123 45 67";
        e.numbers.add(new Item("Work", "08-555 12 34"));
        e.addresses.add(new Item("Home", "Storgatan 1, Stockholm"));
        e.url = "https://anna.example.com";
        e.note = "Call after 9";
        Screens.add(a, e);
        Screens.click(a.getWindow().getDecorView(), "Anna Berg");

        Screens.click(a.getWindow().getDecorView(), a.getString(R.string.to_contacts));
        IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Actions.REQ_CONTACT, r.requestCode);
        Intent i = r.intent;
        assertEquals(Intent.ACTION_INSERT, i.getAction());
        // The people are added to the name in parentheses; the end of this test shows that setting
        // can be turned off.
        assertEquals("Anna Berg (Bo)", i.getStringExtra(ContactsContract.Intents.Insert.NAME));
        // The main number is handed over as digits only.
        assertEquals("0701234567", i.getStringExtra(ContactsContract.Intents.Insert.PHONE));
        // The note and the link both go into the notes, in that order.
        assertEquals("Call after 9\nhttps://anna.example.com", i.getStringExtra(ContactsContract.Intents.Insert.NOTES));
        List<String> rows = new ArrayList<>();
        for (ContentValues v : i.<ContentValues>getParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA))
            rows.add(v.getAsString("data1") + "|" + v.getAsString("data3"));
        // The data rows, in order: nickname, web address, the work number as digits with its
        // label, and the address with its label.
        assertEquals("[Bo|null, https://anna.example.com|null, 085551234|Work, Storgatan 1, Stockholm|Home]",
                rows.toString());

        // Once the contacts app answers RESULT_OK for REQ_CONTACT, the entry is marked as in
        // contacts and a toast confirms it.
        shadowOf(a).receiveResult(i, Activity.RESULT_OK, null);
        assertTrue(Store.find(a, e.id).inContacts);
        assertEquals(a.getString(R.string.contact_saved), Screens.toast());

        // With names in contacts off, the name is handed over without the people part.
        Store.setNamesInContacts(a, false);
        Screens.click(a.getWindow().getDecorView(), a.getString(R.string.to_contacts));
        assertEquals("Anna Berg", shadowOf(a).getNextStartedActivityForResult().intent
                .getStringExtra(ContactsContract.Intents.Insert.NAME));
    }

    @Test public void importerLabelsFallbacksAndRefusal() {
        Context c = RuntimeEnvironment.getApplication();
        // A contact named only by its number, with an "other" number, a web value that isn't a
        // link and two notes.
        Uri bare = book.add("0709 99 88 77",
                new Object[]{Phone.CONTENT_ITEM_TYPE, "0709 99 88 77", Phone.TYPE_MOBILE},
                new Object[]{Phone.CONTENT_ITEM_TYPE, "040-12 34 56", Phone.TYPE_OTHER},
                new Object[]{Website.CONTENT_ITEM_TYPE, "not a link"},
                new Object[]{Note.CONTENT_ITEM_TYPE, "first"},
                new Object[]{Note.CONTENT_ITEM_TYPE, "second"});
        Importer.Result r = Importer.read(c, bare);
        // Every read succeeded, so the result is not partial.
        assertFalse(r.partial);
        // a number as display name is no name; "other" as Actions saves it has no label
        assertEquals("", r.entry.name);
        // The "other" number is the first labelled number and carries no label, so its line is the
        // bare number.
        assertEquals("040-12 34 56", r.entry.numbers.get(0).line());
        assertEquals("", r.entry.url);
        // The first note becomes the note and the second goes to details.
        assertEquals("first|second", r.entry.note + "|" + r.entry.details);

        Phonebook.denyAll = true;
        // When even the contact row can't be read, read returns null rather than an empty entry.
        assertNull(Importer.read(c, anna));
    }

    private static void pick(MainActivity a, Uri contact) {
        // The activity must already have started the contact picker for REQ_PICK. The reply then
        // hands it the chosen contact's Uri.
        IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, r.intent.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_URI, r.intent.getData());
        assertEquals(Actions.REQ_PICK, r.requestCode);
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(contact));
    }

    /** The editor field with this hint. */
    static String field(View v, Activity a, int hint) {
        // Finds the editor field by its hint, so the check doesn't depend on the field's position
        // in the dialog.
        return Screens.field(v, a.getString(hint)).getText().toString();
    }
}
