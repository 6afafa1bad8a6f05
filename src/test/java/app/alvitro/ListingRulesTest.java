/*
 * Checks, without any screen, the rules under the list and the book's import and export. Listing
 * groups, counts, filters, searches and sorts entries, and Store exports, reimports and rejects
 * JSON. Before each test the store is reset and sync state is pointed at its own file, so entries
 * from earlier tests don't leak in.
 */
package app.alvitro;

import static org.junit.Assert.*;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules the list (Listing) and the book's import/export (Store) rest on. */
@RunWith(RobolectricTestRunner.class)
public class ListingRulesTest {
    Context c = RuntimeEnvironment.getApplication();

    @Before public void setUp() {
        Store.resetForTest();
        SyncRunner.forTest(c, new File(c.getFilesDir(), "sync-test.json"));
    }

    private static Entry e(String name, String number, String group, boolean inContacts) {
        Entry e = new Entry();
        e.name = name; e.number = number; e.group = group; e.inContacts = inContacts;
        return e;
    }

    /**
     * Collects titles; the expected lists below use the names, which the tests show equal the
     * titles here.
     */
    private static List<String> names(List<Entry> l) {
        List<String> out = new ArrayList<>();
        for (Entry e : l) out.add(e.title());
        return out;
    }

    @Test public void groupsCountsAndFilters() {
        List<Entry> all = Arrays.asList(e("A", "0701", "Work", true), e("B", "0702", "family", false),
                e("C", "0703", "", false), e("D", "0704", "Work", false));
        // Each group is listed once, sorted ignoring case so that lowercase family comes before
        // Work; entries without a group add none.
        assertEquals(Arrays.asList("family", "Work"), Listing.groups(all));
        assertEquals(4, Listing.count(all, ""));
        assertEquals(3, Listing.count(all, Listing.NOT_IN_CONTACTS));
        assertEquals(2, Listing.count(all, "Work"));
        // Counting by group is case-sensitive: work matches nothing.
        assertEquals(0, Listing.count(all, "work"));
        assertEquals(Arrays.asList("A", "D"), names(Listing.apply(all, "", "Work", "az")));
        // A null query filters like an empty one; the not-in-contacts filter keeps B, C and D.
        assertEquals(Arrays.asList("B", "C", "D"), names(Listing.apply(all, null, Listing.NOT_IN_CONTACTS, "az")));
    }

    @Test public void queryNeedsEveryWordInTextsOrNumberDigits() {
        Entry x = e("Anna Berg", "070-111 22 33", "Family", false);
        x.people = "Bo"; x.details = "Gate code 4711";
        x.numbers.add(new Item("Work", "08-555 12 34"));
        x.addresses.add(new Item("Home", "Storgatan 1"));
        // Empty and blank queries match. Words match in any order and case across name, people,
        // group, details and item labels and values. A digit query matches inside a number's
        // digits, so 11122 hits 0701112233.
        for (String q : new String[]{"", "  ", "anna BO", "family", "storgatan", "work", "4711",
                "0701112233", "11122", "5551234", "home anna"})
            assertTrue(q, Listing.matches(x, q));
        // Every word must match, so a pair with an absent word fails; 0702 and 999 appear in no
        // number.
        for (String q : new String[]{"anna carl", "0702", "999", "taxi"})
            assertFalse(q, Listing.matches(x, q));
    }

    @Test public void eachSortAndItsTieBreak() {
        Entry a = e("Alpha", "1", "", false), b = e("beta", "2", "", false), g = e("Gamma", "3", "", false);
        a.opens = 2; b.opens = 2; g.opens = 5;
        a.lastUsed = 10; b.lastUsed = 30; g.lastUsed = 10;
        a.added = 1; b.added = 1; g.added = 2;
        List<Entry> all = Arrays.asList(g, b, a);
        // Name sort ignores case, so beta sits between Alpha and Gamma; an unknown sort name falls
        // back to it.
        assertEquals(Arrays.asList("Alpha", "beta", "Gamma"), names(Listing.apply(all, "", "", "az")));
        assertEquals(Arrays.asList("Alpha", "beta", "Gamma"), names(Listing.apply(all, "", "", "bogus")));
        // Ties fall back to name order. Most used puts Gamma (5) first, then Alpha and beta at 2.
        // Recent puts beta (30) first, then Alpha and Gamma at 10. Newest puts Gamma (2) first,
        // then Alpha and beta at 1.
        assertEquals(Arrays.asList("Gamma", "Alpha", "beta"), names(Listing.apply(all, "", "", "used")));
        assertEquals(Arrays.asList("beta", "Alpha", "Gamma"), names(Listing.apply(all, "", "", "recent")));
        assertEquals(Arrays.asList("Gamma", "Alpha", "beta"), names(Listing.apply(all, "", "", "newest")));
    }

    @Test public void exportImportRoundTripSkipsDuplicatesAndMergesPhrases() {
        Entry x = e("Anna", "070-111 22 33", "Family", true);
        x.numbers.add(new Item("Work", "08-555 12 34"));
        x.phrases.add("Hi {people}");
        x.opens = 3;
        Store.add(c, x);
        Store.add(c, e("Taxi", "031-12 34 56", "", false));
        Store.setCommonPhrases(c, Arrays.asList("On my way"));
        String out = Store.exportJson(c);

        // A fresh phone: everything comes back as it was.
        c.getSharedPreferences("alvitro", Context.MODE_PRIVATE).edit().clear().commit();
        Store.resetForTest();
        Store.setCommonPhrases(c, Arrays.asList("Bye"));
        // importText returns the counts added and skipped; imported common phrases are added after
        // those already there.
        assertArrayEquals(new int[]{2, 0}, Store.importText(c, out));
        assertEquals(Arrays.asList("Bye", "On my way"), Store.commonPhrases(c));
        // With the phrases set back, the export matches the first one exactly, so every exported
        // field, the open count included, came back.
        Store.setCommonPhrases(c, Arrays.asList("On my way"));
        assertEquals(out, Store.exportJson(c));

        // Again: both numbers are there already; an entry without a number is skipped too.
        assertArrayEquals(new int[]{0, 2}, Store.importText(c, out));
        // The +46 31 number has the stored taxi's key and the nameless entry has no number, so
        // both are skipped. The second 0709 repeats within the same import and is skipped too: 1
        // added, 3 skipped.
        assertArrayEquals(new int[]{1, 3}, Store.importText(c,
                "[{\"number\":\"+46 31 12 34 56\"},{\"name\":\"none\"},{\"number\":\"0709\"},{\"number\":\"0709\"}]"));
        assertEquals(3, Store.all(c).size());
    }

    @Test public void badTextIsRefusedAndAnIdClashGetsANewId() {
        // null, empty, non-JSON, a non-list entries value, an object without entries and a bare
        // number all give null instead of counts.
        for (String bad : new String[]{null, "", "hello", "{\"entries\":5}", "{\"app\":\"x\"}", "42"})
            assertNull(bad, Store.importText(c, bad));

        Entry x = e("Anna", "070-111 22 33", "", false);
        Store.add(c, x);
        // The incoming entry reuses a stored id, so it is stored under a new id and the existing
        // entry keeps its name.
        assertArrayEquals(new int[]{1, 0}, Store.importText(c,
                "{\"entries\":[{\"id\":\"" + x.id + "\",\"number\":\"031-12 34 56\",\"name\":\"Taxi\"}]}"));
        assertEquals("Anna", Store.find(c, x.id).name);
        // Lookup by number goes by digits, so an oddly spaced form still finds the entry.
        Entry t = Store.findByNumber(c, "0311234 56");
        assertNotEquals(x.id, t.id);
        assertEquals("Taxi", t.name);
    }
}
