/*
 * Tests the list screen and its dialogs through the activity. It covers the empty state, adding
 * and editing, search, group chips, sorting, the long-press menu, quick call and message, the
 * example entry and text shared into the app. Each test starts a fresh activity and adds entries
 * through the Screens helper so they show in the list. Results are checked on the stored entries,
 * the texts shown, toasts, the clipboard and started intents. Group and sort choices are checked
 * again on a second activity to show they persist.
 */
package app.alvitro;

import static app.alvitro.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** The list screen, driven through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class ListScreenTest {
    MainActivity a;

    @Before public void setUp() { a = start(); }

    /**
     * Searched when a control may lie outside the list view, such as the empty-state and add
     * buttons.
     */
    private View root() { return a.getWindow().getDecorView(); }

    private String s(int id) { return a.getString(id); }

    /**
     * Stored through Screens.add; tests read ids from the returned entry or change it.
     */
    private Entry put(String name, String number, String group, boolean inContacts) {
        Entry e = new Entry();
        e.name = name; e.number = number; e.group = group; e.inContacts = inContacts;
        return Screens.add(a, e);
    }

    /**
     * Finds an edit field by its hint text and replaces its content.
     */
    private void type(View d, int hint, String text) { field(d, s(hint)).setText(text); }

    /** The names appear on screen in this order. */
    private void order(String... names) {
        // Each name's first position must be greater than the previous name's, so the names must
        // appear in the given order; a missing name gives -1 and fails.
        String t = texts(a.entries);
        for (int i = 0, at = -1; i < names.length; i++) {
            assertTrue(Arrays.toString(names) + "\n" + t, t.indexOf(names[i]) > at);
            at = t.indexOf(names[i]);
        }
    }

    @Test public void startShowsTheEmptyState() {
        String t = texts(root());
        for (int id : new int[]{R.string.empty_title, R.string.empty_text, R.string.empty_add,
                R.string.fetch_contacts, R.string.scan_card, R.string.empty_example})
            assertTrue(s(id), t.contains(s(id)));
    }

    @Test public void addValidatesCleansAndSelects() {
        // A two-digit number is rejected: a toast explains, and the dialog stays open with its
        // input, which the next steps complete.
        click(root(), s(R.string.add));
        View d = dialog();
        type(d, R.string.ed_number, "12");
        click(d, s(R.string.save));
        assertEquals(s(R.string.bad_number), toast());
        assertNotNull(dialog());

        type(d, R.string.ed_number, "070-111 22 33");
        type(d, R.string.ed_name, "Anna");
        type(d, R.string.ed_link, "mailto:anna@example.com");
        // The +46 extra number has the main number's key and 12 is invalid, so only the Work line
        // is kept. The unlabelled address is kept as it is. The phrases lose the blank line, the
        // repeat and the trailing space.
        type(d, R.string.ed_numbers, "Work: 08-555 12 34\n+46 70 111 22 33\n12");
        type(d, R.string.ed_addresses, "Home: Storgatan 1\nBox 5");
        type(d, R.string.ed_phrases, "Hi\n\nHi\nBye ");
        click(d, s(R.string.save));
        // The mailto link is not an http link, so it is dropped with a toast while the rest is
        // saved; the dialog closes and the new entry is selected.
        assertEquals(s(R.string.link_dropped), toast());
        assertNull(dialog());
        // Looked up by the digits-only key of the number typed.
        Entry e = Store.findByNumber(a, "0701112233");
        assertEquals(e.id, a.selectedId);
        assertEquals("", e.url);
        assertEquals("Work: 08-555 12 34", Tools.itemsText(e.numbers));
        assertEquals("Home: Storgatan 1\nBox 5", Tools.itemsText(e.addresses));
        assertEquals(Arrays.asList("Hi", "Bye"), e.phrases);

        // The same number in another form opens the entry that has it.
        click(root(), s(R.string.add));
        // +46701112233 has the same key as 070-111 22 33, so no second entry is made; a toast
        // names the existing entry and the dialog turns into its editor, filled in.
        type(dialog(), R.string.ed_number, "+46701112233");
        click(dialog(), s(R.string.save));
        assertEquals(a.getString(R.string.already_there, "Anna"), toast());
        assertNotNull(find(dialog(), s(R.string.ed_edit)));
        assertEquals("Anna", field(dialog(), s(R.string.ed_name)).getText().toString());
        assertEquals(1, Store.all(a).size());

        // A family member can't see Only me records, so may not pick that level; new entries start at the role's.
        NbSync.Code c = new NbSync.Code();
        c.url = "http://127.0.0.1:9"; c.token = "t"; c.role = "family";
        SyncRunner.get(a).cfg.connect(c);
        click(root(), s(R.string.add));
        // The Only me option is disabled in two ways, dimmed to 0.4 alpha and not clickable, while
        // public stays at full alpha and family is preselected.
        View me = find(dialog(), s(R.string.lvl_me));
        assertEquals(0.4f, me.getAlpha(), 0.01);
        assertFalse(me.isClickable());
        assertEquals(1f, find(dialog(), s(R.string.lvl_public)).getAlpha(), 0.01);
        assertTrue(find(dialog(), s(R.string.lvl_family)).isSelected());
    }

    @Test public void editMergesAndDeleteAsks() {
        Entry e = put("Anna", "070-111 22 33", "", false);
        click(root(), "Anna");
        click(root(), s(R.string.m_edit));
        type(dialog(), R.string.ed_note, "new note");
        // A sync changes another field while the editor is open: both changes are kept.
        Store.find(a, e.id).people = "Bo";
        click(dialog(), s(R.string.save));
        Entry now = Store.find(a, e.id);
        // Saving writes what the editor changed, so the edited note and the people value set
        // meanwhile are both present.
        assertEquals("new note|Bo", now.note + "|" + now.people);

        longClick(root(), "Anna");
        click(dialog(), s(R.string.m_edit));
        // The first delete only asks; the entry stays stored until delete is pressed in the
        // confirmation.
        click(dialog(), s(R.string.delete));
        assertNotNull(find(dialog(), s(R.string.delete_ask)));
        assertNotNull(Store.find(a, e.id));
        click(dialog(), s(R.string.delete));
        assertNull(Store.find(a, e.id));
        // Deleting the selected and last entry clears the selection and brings back the empty
        // state.
        assertNull(a.selectedId);
        assertNotNull(find(root(), s(R.string.empty_title)));
    }

    @Test public void cardsShowAndSearchFiltersAsYouType() {
        Entry e = put("Anna", "070-111 22 33", "Family", true);
        e.people = "Bo"; e.note = "n1"; e.note2 = "n2";
        put("Taxi", "031-12 34 56", "", false);
        String t = texts(a.entries);
        // A card shows the initial letter as a heading, then the name, then people and number,
        // then both notes, with parts joined by a spaced middle dot.
        assertTrue(t, t.contains("A\nAnna\nBo  \u00b7  070-111 22 33\nn1  \u00b7  n2\n"));
        assertNotNull(find(a.entries, s(R.string.in_contacts)));

        // Search follows the text as it changes and ignores case; idle() lets the filtered list be
        // drawn before checking.
        field(a.entries, s(R.string.search_hint)).setText("taxi");
        idle();
        assertNull(find(a.entries, "Anna"));
        assertNotNull(find(a.entries, "Taxi"));
        // Digits typed with a space between them still match the number's digits.
        field(a.entries, s(R.string.search_hint)).setText("070 111");
        idle();
        assertNotNull(find(a.entries, "Anna"));
        assertNull(find(a.entries, "Taxi"));
        field(a.entries, s(R.string.search_hint)).setText("nobody");
        idle();
        // With no match, the nothing-found message shows instead of the empty-book add button.
        assertNotNull(find(a.entries, s(R.string.nothing_title)));
        assertNull(find(a.entries, s(R.string.empty_add)));
    }

    @Test public void groupChipsFilterAndAreKept() {
        put("Anna", "070-111 22 33", "Family", true);
        Entry taxi = put("Taxi", "031-12 34 56", "Work", false);
        put("Bo", "070-999 88 77", "", false);
        String t = texts(a.entries);
        // Chips show their counts, all three, two not in contacts, then one per group, in that
        // order.
        assertTrue(t, t.contains("All 3\nNot in contacts 2\nFamily 1\nWork 1\n"));
        click(a.entries, "Work 1");
        assertTrue(find(a.entries, "Work 1").isSelected());
        assertNull(find(a.entries, "Anna"));

        // A new activity on the same stored data starts with the Work chip selected and its filter
        // applied.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(find(again.entries, "Work 1").isSelected());
        assertNull(find(again.entries, "Bo"));

        // The group is gone: back to All.
        taxi.group = "";
        Store.update(a, taxi);
        a.entries.refresh();
        assertTrue(find(a.entries, "All 3").isSelected());
        assertEquals("", Store.filter(a));
    }

    @Test public void sortMenuOrdersAndIsKept() {
        // Row i holds opens, last use and added time for the i-th name.
        long[][] v = {{5, 200, 300}, {9, 100, 100}, {1, 300, 200}}; // opens, last use, added
        String[] n = {"Alpha", "Beta", "Gamma"};
        for (int i = 0; i < 3; i++) {
            Entry e = put(n[i], "070-00000" + i + "0", "", false);
            e.opens = (int) v[i][0]; e.lastUsed = v[i][1]; e.added = v[i][2];
        }
        a.entries.refresh();
        idle();
        order("Alpha", "Beta", "Gamma");
        click(a.entries, s(R.string.sort_az));
        // Sort labels in the dialog start with five spaces, so the click text includes them. Most
        // used goes by opens 9, 5, 1 and gives Beta, Alpha, Gamma, and the sort button then shows
        // the chosen label.
        click(dialog(), "     " + s(R.string.sort_used));
        order("Beta", "Alpha", "Gamma");
        assertNotNull(find(a.entries, s(R.string.sort_used)));
        click(a.entries, s(R.string.sort_used));
        click(dialog(), "     " + s(R.string.sort_recent));
        // Recent goes by last use 300, 200, 100 and gives Gamma, Alpha, Beta; newest goes by added
        // 300, 200, 100 and gives Alpha, Gamma, Beta.
        order("Gamma", "Alpha", "Beta");
        click(a.entries, s(R.string.sort_recent));
        click(dialog(), "     " + s(R.string.sort_newest));
        order("Alpha", "Gamma", "Beta");

        // A new activity shows the last choice, newest, on the sort button.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(find(again.entries, s(R.string.sort_newest)));
    }

    @Test public void entryMenuCopiesMarksAndDeletes() {
        Entry e = put("Anna", "070-111 22 33", "", false);
        longClick(root(), "Anna");
        // Copy puts the number on the clipboard as typed, not its key.
        click(dialog(), s(R.string.m_copy_number));
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("070-111 22 33", cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(s(R.string.number_copied), toast());

        longClick(root(), "Anna");
        // Marking and unmarking toggle the stored in-contacts flag, and the card's in-contacts
        // label follows.
        click(dialog(), s(R.string.m_mark));
        assertTrue(Store.find(a, e.id).inContacts);
        assertNotNull(find(a.entries, s(R.string.in_contacts)));
        longClick(root(), "Anna");
        click(dialog(), s(R.string.m_unmark));
        assertFalse(Store.find(a, e.id).inContacts);

        longClick(root(), "Anna");
        click(dialog(), s(R.string.m_delete));
        // Cancel in the delete confirmation leaves the entry stored.
        click(dialog(), s(R.string.cancel));
        assertNotNull(Store.find(a, e.id));
        longClick(root(), "Anna");
        click(dialog(), s(R.string.m_delete));
        assertNotNull(find(dialog(), s(R.string.delete_ask)));
        click(dialog(), s(R.string.delete));
        assertNull(Store.find(a, e.id));
    }

    @Test public void quickCallAndMessageCountOnlyWhenTaken() {
        Entry e = put("Anna", "070-111 22 33", "", false);
        Store.setDraft(a, e.id, "See you");
        // A quick call from the card counts as a use: opens becomes 1 and lastUsed is set.
        click(a.entries, s(R.string.call));
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, i.getAction());
        assertEquals("tel:0701112233", i.getDataString());
        assertEquals(1, Store.find(a, e.id).opens);
        assertTrue(Store.find(a, e.id).lastUsed > 0);

        // A quick message sends the entry's stored draft as the SMS body.
        click(a.entries, s(R.string.message));
        i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, i.getAction());
        assertEquals("smsto:0701112233", i.getDataString());
        assertEquals("See you", i.getStringExtra("sms_body"));
        assertEquals(2, Store.find(a, e.id).opens);

        // From here no activity resolves the intents, so a call shows the no-app toast and neither
        // action changes opens or lastUsed.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        long last = Store.find(a, e.id).lastUsed;
        click(a.entries, s(R.string.call));
        assertEquals(s(R.string.no_app), toast());
        click(a.entries, s(R.string.message));
        assertEquals(2, Store.find(a, e.id).opens);
        assertEquals(last, Store.find(a, e.id).lastUsed);
    }

    @Test public void exampleIsAddedOnce() {
        // The example can be added from the empty state once; asking again from settings only
        // shows a toast and adds nothing.
        click(root(), s(R.string.empty_example));
        assertEquals(s(R.string.example_added), toast());
        assertNotNull(find(a.entries, "Långtidsparkering Göteborg/Landvetter"));
        click(root(), s(R.string.settings));
        click(a.settings, s(R.string.empty_example));
        assertEquals(s(R.string.example_there), toast());
        assertEquals(1, Store.all(a).size());
    }

    @Test public void sharedTextSelectsOrOpensTheEditor() {
        Entry e = put("Anna", "070-111 22 33", "", false);
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Ring +46 70 111 22 33 snart");
        // A new activity started with shared text finds the number in it; the number's key matches
        // the stored entry, so that entry is selected and its detail shown.
        MainActivity b = Robolectric.buildActivity(MainActivity.class, share).setup().get();
        assertEquals(a.getString(R.string.already_there, "Anna"), toast());
        assertEquals(e.id, b.selectedId);
        assertEquals(View.VISIBLE, b.detail.getVisibility());

        // Sharing an unknown number to the running activity opens the add dialog, filled with the
        // number and with the text before it, colon dropped.
        b.onNewIntent(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Taxi Göteborg: 031-12 34 56"));
        idle();
        assertEquals("031-12 34 56", field(dialog(), s(R.string.ed_number)).getText().toString());
        assertEquals("Taxi Göteborg", field(dialog(), s(R.string.ed_name)).getText().toString());
    }
}
