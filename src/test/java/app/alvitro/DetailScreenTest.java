/*
 * Tests the entry detail screen end to end. Each test builds entries, stores them and opens one by
 * clicking its title in the list. It then reads the detail view's texts, or clicks its buttons and
 * checks the intents the activity starts. The controller and activity are set up fresh before
 * every test, and the pane test re-reads the activity after it is recreated. Started intents are
 * taken one at a time from the shadow's queue, so each click that starts an activity is read
 * before the next such click.
 */
package app.alvitro;

import static app.alvitro.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

/** The detail screen, driven through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class DetailScreenTest {
    /**
     * Kept so the pane test can recreate the activity and deliver a configuration change; a must
     * be re-read from it afterwards.
     */
    ActivityController<MainActivity> c;
    MainActivity a;

    @Before public void setUp() { c = launch(); a = c.get(); }

    private String s(int id) { return a.getString(id); }

    /**
     * Only name and number are set, so every other field keeps Entry's defaults; the private-entry
     * check at the end of the first test relies on those defaults showing no level line.
     */
    private static Entry entry(String name, String number) {
        Entry e = new Entry();
        e.name = name; e.number = number;
        return e;
    }

    /** Puts the entry in the book and opens it from the list. */
    private Entry open(Entry e) {
        // Adding only when the id is not found lets a test reopen an entry after going back
        // without storing it twice; the list is refreshed and idled so the row exists before the
        // click.
        if (Store.find(a, e.id) == null) Store.add(a, e);
        a.entries.refresh();
        idle();
        click(a.entries, e.title());
        return e;
    }

    private EditText box() { return field(a.detail, s(R.string.message_hint)); }

    /**
     * Takes the oldest started intent not yet read off the shadow's queue, so each check sees the
     * intent from the click just before it.
     */
    private Intent next() { return shadowOf(a).getNextStartedActivity(); }

    /** The detail row (extra number or address) that shows this value. */
    private View row(String value) { return (View) find(a.detail, value).getParent().getParent(); }

    /** The first thing in a screen's header: the back arrow on one pane, else the title. */
    private static View first(View screen) { return ((ViewGroup) ((ViewGroup) screen).getChildAt(0)).getChildAt(0); }

    /**
     * Each part is searched from where the previous one was found, so parts must appear in the
     * given order. For the text "a b c" and the parts "b", "a", the search for "a" starts at index
     * 2 and fails, and the message shows the whole text.
     */
    private static void inOrder(String t, String... parts) {
        int at = 0;
        for (String p : parts) {
            at = t.indexOf(p, at);
            assertTrue(p + " missing or out of order in\n" + t, at >= 0);
        }
    }

    @Test public void showsTheWholeEntryAndALevelLineOnlyWhenShared() {
        Entry e = entry("Anna Berg", "070-123 45 67");
        e.people = "Bo"; e.group = "Work"; e.level = "family"; e.inContacts = true;
        e.note = "Call after 9"; e.url = "https://anna.example.com/"; e.note2 = "Gate code 1234";
        e.numbers.add(new Item("Office", "08-555 12 34"));
        e.addresses.add(new Item("Home", "Storgatan 1"));
        e.details = "Parking at the back";
        open(e);
        // The link is shown without its scheme, so only the host part is looked for.
        inOrder(texts(a.detail), "Anna Berg", "070-123 45 67", "Bo", "Work", s(R.string.lvl_family),
                s(R.string.in_contacts), "Call after 9", "anna.example.com", "Gate code 1234",
                s(R.string.details), "Office", "08-555 12 34", "Home", "Storgatan 1", "Parking at the back");

        Entry pub = entry("Taxi", "031-12 34 56");
        pub.level = "public";
        // Back is pressed first so the list is showing again for the click that opens the next
        // entry.
        a.onBackPressed();
        open(pub);
        assertTrue(texts(a.detail).contains(s(R.string.lvl_public)));

        a.onBackPressed();
        // An entry with only a name and a number is private: no level line, in-contacts mark or
        // details heading may appear.
        open(entry("Mine", "031-99 88 77"));
        String t = texts(a.detail);
        for (int id : new int[]{R.string.lvl_me, R.string.lvl_family, R.string.lvl_public, R.string.in_contacts,
                R.string.details})
            assertFalse(s(id) + " shown for a private entry:\n" + t, t.contains(s(id)));
    }

    @Test public void callAndMessageHandTheNumberAndTextOver() {
        Entry e = open(entry("Anna", "070-123 45 67"));
        // The message box text becomes the SMS body; both URIs carry the number as digits only, so
        // 070-123 45 67 becomes 0701234567.
        box().setText("Hi there");
        click(a.detail, s(R.string.call));
        Intent i = next();
        assertEquals(Intent.ACTION_DIAL, i.getAction());
        assertEquals("tel:0701234567", i.getDataString());
        click(a.detail, s(R.string.message));
        i = next();
        assertEquals(Intent.ACTION_SENDTO, i.getAction());
        assertEquals("smsto:0701234567", i.getDataString());
        assertEquals("Hi there", i.getStringExtra("sms_body"));
        assertEquals(2, Store.find(a, e.id).opens);
    }

    @Test public void linkExtraNumberAndAddress() {
        Entry e = entry("Anna", "070-123 45 67");
        e.url = "https://anna.example.com/x";
        e.numbers.add(new Item("Office", "08-555 12 34"));
        e.addresses.add(new Item("Home", "Storgatan 1, Stockholm"));
        open(e);
        box().setText("Running late");

        click(a.detail, "anna.example.com/x");
        Intent i = next();
        assertEquals("android.intent.action.VIEW https://anna.example.com/x", i.getAction() + " " + i.getDataString());

        // row() climbs from the value's text to its row, so the row's own call and message buttons
        // act on that extra number and not the main one.
        View n = row("08-555 12 34");
        click(n, s(R.string.call));
        assertEquals("tel:085551234", next().getDataString());
        click(n, s(R.string.message));
        i = next();
        // The text in the message box also travels with a message to an extra number.
        assertEquals("smsto:085551234|Running late", i.getDataString() + "|" + i.getStringExtra("sms_body"));

        View ad = row("Storgatan 1, Stockholm");
        click(ad, s(R.string.route));
        i = next();
        // The route intent is aimed at the maps package and carries the address URL-encoded: the
        // space becomes %20 and the comma %2C.
        assertEquals(Actions.MAPS_PACKAGE, i.getPackage());
        assertEquals("https://www.google.com/maps/dir/?api=1&travelmode=driving&destination=Storgatan%201%2C%20Stockholm",
                i.getDataString());
        click(ad, s(R.string.map));
        i = next();
        // The map action uses a geo URI at 0,0 with the address as the query, encoded the same
        // way.
        assertEquals(Intent.ACTION_VIEW + " geo:0,0?q=Storgatan%201%2C%20Stockholm", i.getAction() + " " + i.getDataString());
        assertEquals(4, Store.find(a, e.id).opens);
    }

    @Test public void messageBoxDraftsPhrasesAndButtons() {
        Store.setCommonPhrases(a, Arrays.asList("See you, {name}"));
        Entry e = entry("Anna", "070-123 45 67");
        e.people = "Bo";
        e.phrases.add("Hi {people}!");
        Entry taxi = entry("Taxi", "031-12 34 56");
        taxi.phrases.add("Pick up {people}");
        Store.add(a, taxi);
        open(e);
        // Own phrases are listed before common ones, each filled in for this entry: {people} takes
        // the people value and {name} the name.
        inOrder(texts(a.detail), s(R.string.phrases_own), "Hi Bo!", s(R.string.phrases_common), "See you, Anna");

        // A phrase goes in at the cursor, and the cursor follows it.
        box().setText("Hello world");
        // With the cursor after "Hello", the first phrase goes in with a space on each side and
        // the cursor moves to its end, so the second phrase lands straight after it.
        box().setSelection(5);
        click(a.detail, "Hi Bo!");
        click(a.detail, "See you, Anna");
        String msg = "Hello Hi Bo! See you, Anna world";
        assertEquals(msg, box().getText().toString());

        // Each entry keeps its own draft; {people} falls back to the name.
        a.onBackPressed();
        // Drafts are kept per entry, so this box starts empty; the taxi has no people value, so
        // its phrase shows the entry name.
        open(taxi);
        assertEquals("", box().getText().toString());
        click(a.detail, "Pick up Taxi");
        a.onBackPressed();
        open(e);
        assertEquals(msg, box().getText().toString());
        // In a loaded draft whose cursor was not placed, a phrase goes at the end.
        click(a.detail, "Hi Bo!");
        // The phrase is appended after one separating space.
        msg += " Hi Bo!";
        assertEquals(msg, box().getText().toString());

        // Sending, copying and clearing all use the current box text; clearing also empties this
        // entry's stored draft while the taxi's draft stays.
        click(a.detail, s(R.string.open_messages));
        assertEquals(msg, next().getStringExtra("sms_body"));
        click(a.detail, s(R.string.copy_text));
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(msg, cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(s(R.string.text_copied), toast());
        click(a.detail, s(R.string.clear));
        assertEquals("", box().getText().toString());
        assertEquals("", Store.draft(a, e.id));
        assertEquals("Pick up Taxi", Store.draft(a, taxi.id));
    }

    @Test public void onePaneWithBackOnAPhoneTwoOnATabletSelectionKept() {
        Entry e = open(entry("Anna", "070-123 45 67"));
        // At the default test size the list is not inside a LinearLayout, which is how the
        // single-pane layout is told apart.
        assertFalse(a.entries.getParent() instanceof LinearLayout);
        // Opening settings from the list and pressing back returns to the open detail.
        click(a.entries, s(R.string.settings));
        a.onBackPressed();
        assertEquals(View.GONE, a.settings.getVisibility());
        assertEquals(View.VISIBLE, a.detail.getVisibility());

        // Recreating replaces the activity, so a is read again; the selection survives and the
        // detail shows the same entry.
        c.recreate();
        a = c.get();
        assertEquals(e.id, a.selectedId);
        assertTrue(texts(a.detail).contains("070-123 45 67"));
        // In one pane the header's first child is the back arrow; clicking it hides the detail and
        // clears the selection.
        first(a.detail).performClick();
        idle();
        assertEquals(View.GONE, a.detail.getVisibility());
        assertNull(a.selectedId);

        // The same phone unfolded to tablet size: list and detail side by side, no back arrow.
        open(e);
        // New qualifiers for a 720dp-wide screen plus a delivered configuration change switch the
        // same activity to two panes: the list sits in a LinearLayout, the selection stays and the
        // header starts with the entry title.
        RuntimeEnvironment.setQualifiers("sw720dp-w1280dp-h800dp");
        c.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        assertTrue(a.entries.getParent() instanceof LinearLayout);
        assertEquals(e.id, a.selectedId);
        assertEquals("Anna", ((TextView) first(a.detail)).getText().toString());
        // With both panes shown, back has nothing to close and finishes the activity.
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }
}
