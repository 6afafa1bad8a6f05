/*
 * Unit checks of the data rules behind the detail and settings jobs. Merge cleans entry data maps
 * and merges three versions of them. Tools parses numbers, links, item lines and phrases. Book
 * keeps track of saves, deletes and pending sync work. Small helpers build ordered maps and item
 * lists so inputs read like the fields they model.
 */
package app.alvitro;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The rules the detail and settings jobs rest on: Merge, Tools, Book. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * Arguments alternate key and value; the LinkedHashMap keeps them in the order given.
     */
    private static Map<String, Object> data(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /**
     * Items get an empty label, so comparisons rest on the values alone.
     */
    private static List<Object> items(String... values) {
        List<Object> l = new ArrayList<>();
        for (String v : values) l.add(Merge.item("", v));
        return l;
    }

    private static List<String> labelled(List<Item> items) {
        List<String> out = new ArrayList<>();
        for (Item i : items) out.add(i.label + "|" + i.value);
        return out;
    }

    @Test public void normCleansEveryField() {
        Map<String, Object> n = Merge.norm(data("name", "  Anna \u0085", "url", "javascript:alert(1)",
                "numbers", Arrays.asList(Merge.item(" Work ", " 08-1 "), Merge.item("Work", "08-1"),
                        Merge.item("x", " "), "junk", Merge.item("Home", "08-1"), Merge.item("Fax", null),
                        Merge.item(null, "08-2")),
                "phrases", Arrays.asList(" Hi ", "Hi", "", null)));
        // The result has exactly the Merge.FIELDS keys in that order, fields not given included.
        assertEquals(Arrays.asList(Merge.FIELDS), new ArrayList<>(n.keySet()));
        // The name is trimmed, the script link becomes empty, and the missing details field is
        // empty.
        assertEquals("Anna||", n.get("name") + "|" + n.get("url") + "|" + n.get("details"));
        // Items are trimmed. An exact repeat, a blank value, a non-item and a null value are
        // dropped, a null label becomes empty, and the same value under another label is kept.
        assertEquals(Arrays.asList(Merge.item("Work", "08-1"), Merge.item("Home", "08-1"), Merge.item("", "08-2")),
                n.get("numbers"));
        // Phrases are trimmed and empties and nulls dropped, but repeats stay.
        assertEquals(Arrays.asList("Hi", "Hi"), n.get("phrases"));
        // A bare www host gets an https scheme.
        assertEquals("https://www.x.se", Merge.norm(data("url", " www.x.se ")).get("url"));
    }

    @Test public void merge3KeepsBothSidesAndNeverDropsText() {
        Map<String, Object> base = data("name", "Anna", "note", "n", "people", "Bo", "details", "line1",
                "numbers", items("a", "b"), "phrases", Arrays.asList("x"));
        Map<String, Object> mine = data("name", "Bob", "note", "n2", "people", "Bo", "group", "Family",
                "details", "line1\nmine", "numbers", items("b", "c"), "phrases", Arrays.asList("x", "y"));
        Map<String, Object> theirs = data("name", "Cecilia", "note", "n", "people", "Bea", "group", "Family",
                "details", "line1\ntheirs", "numbers", items("a", "b", "d"));
        Merge.Merged m = Merge.merge3(base, mine, theirs);
        // A field changed on one side takes that side's value; a field both sides set to the same
        // value keeps it.
        assertEquals("n2 Bea Family", m.data.get("note") + " " + m.data.get("people") + " " + m.data.get("group"));
        // Both edited the name: the server's wins and mine is kept in the details.
        assertEquals("Cecilia", m.data.get("name"));
        assertEquals(Arrays.asList("name"), m.clashes);
        // Both sides' added detail lines are kept, theirs first, followed by a clash note holding
        // my name.
        assertEquals("line1\ntheirs\nmine\nConflict - my name here was: Bob", m.data.get("details"));
        // Lists merge by value: mine removed a, theirs added d and mine added c, giving b, d, c.
        assertEquals(items("b", "d", "c"), m.data.get("numbers"));
        // Theirs has no phrases, so x is gone, while y, added by mine, stays.
        assertEquals(Arrays.asList("y"), m.data.get("phrases"));
    }

    @Test public void levelMovedByOneSideFollowsItByBothTheMorePrivate() {
        // Arguments are base, mine, theirs. When only one side moved from base, the level follows
        // it; when both moved, the more private one wins, me over family and family over public.
        assertEquals("family public family me me", String.join(" ", Merge.mergeLevel("me", "family", "me"),
                Merge.mergeLevel("me", "me", "public"), Merge.mergeLevel("me", "family", "public"),
                Merge.mergeLevel("family", "me", "public"), Merge.mergeLevel("family", "public", "me")));
    }

    @Test public void numbers() {
        // digits keeps a leading plus and every ASCII digit, the 0 in parentheses included; the
        // escaped input on the next line gives an empty result.
        assertEquals("+460701234567", Tools.digits(" +46 (0)70-123 45 67"));
        assertEquals("", Tools.digits("\u0660\u0667\u0660\u0661\u0662\u0663"));
        assertFalse(Tools.validNumber("12") || Tools.validNumber("+12"));
        // The key turns +46 and 0046 into a leading 0; another country code stays as digits
        // without the plus.
        for (String n : new String[]{"+46 70 123 45 67", "0046 70 123 45 67", "070-123 45 67"})
            assertEquals(n, "0701234567", Tools.key(n));
        assertEquals("4712345678", Tools.key("+47 123 45 678"));

        assertEquals("070-123 45 67", Tools.findNumber("Ring Anna på 070-123 45 67 i kväll"));
        // The second text holds figures but no number findNumber accepts, so the result is empty.
        assertEquals("", Tools.findNumber("Ref 2024-05, kl 12.30"));
        // split returns the number and the remaining words, with a colon after the name dropped.
        assertArrayEquals(new String[]{"0701234567", "Anna taxi"}, Tools.split("Anna 0701234567 taxi"));
        assertArrayEquals(new String[]{"031-12 34 56", "Taxi Göteborg"}, Tools.split("Taxi Göteborg: 031-12 34 56"));

        List<Item> extra = Tools.cleanNumbers("070-123 45 67", Arrays.asList(new Item("Mobile", "+46 70 123 45 67"),
                new Item("", "12"), new Item("Work", "08-555 12 34"), new Item("Växel", "08 555 12 34"),
                new Item("", "031-1")));
        // cleanNumbers drops numbers with the main number's key, invalid ones and ones whose key
        // repeats a kept one, so Mobile, 12 and Växel go.
        assertEquals(Arrays.asList("Work|08-555 12 34", "|031-1"), labelled(extra));
    }

    @Test public void linksOnlyHttpAndNothingWithSpaceInside() {
        // Anything but http or https, bare localhost, inner whitespace or a line break gives an
        // empty string.
        for (String bad : new String[]{"javascript:alert(1)", "mailto:a@b.se", "ftp://x.se", "localhost", "a b.se",
                "https://x.se\r\nmore", "x.se\n\njavascript:alert(1)", ""})
            assertEquals(bad, "", Tools.url(bad));
        // The scheme is added, and a port and a path are kept.
        assertEquals("https://example.com", Tools.url(" example.com "));
        assertEquals("https://example.com:8080/x", Tools.url("example.com:8080/x"));
        // findUrl trims a trailing full stop and surrounding brackets and commas.
        assertEquals("https://www.example.com/a", Tools.findUrl("see www.example.com/a."));
        assertEquals("https://x.se/p", Tools.findUrl("(https://x.se/p),"));
    }

    @Test public void itemsTextsAndPhrases() {
        // Work splits at the colon into label and value. 10:30, Note: with no value and the label
        // longer than twenty-four characters stay whole values with an empty label. The later Work
        // line without a space adds no item, and blank lines are dropped.
        assertEquals(Arrays.asList("Work|08-555 12 34", "|10:30 meet", "|Note:",
                        "|A label far longer than twenty-four chars: x"),
                labelled(Tools.parseItems("Work: 08-555 12 34\n10:30 meet\nNote:\n"
                        + "A label far longer than twenty-four chars: x\nWork:08-555 12 34\n\n")));
        // Lines of the second text already found in the first, ignoring case, are skipped, as are
        // repeats; gate 1 lies inside Gate 12 open.
        assertEquals("Gate 12 open\nNew line", Tools.mergeText("Gate 12 open", "gate 1\nNew line\nnew line\n"));

        Entry e = new Entry();
        e.name = "Anna"; e.people = "Bo"; e.number = "070";
        assertEquals("Bo: Anna", Tools.fill("{people}: {name}", e));
        e.people = "";
        // An empty people value is filled with the name.
        assertEquals("Anna: Anna", Tools.fill("{people}: {name}", e));
        // A contact is named by whatever the entry has: name, else people, else the number.
        e.name = "";
        assertEquals("070", Tools.contactName(e, true));
        e.people = "Bo";
        assertEquals("Bo", Tools.contactName(e, false));
    }

    @Test public void bookDeletesUpdatesAndWork() {
        Book b = new Book(new Object());
        int[] saves = {0};
        // Counts each save: two adds and two real deletes make 4 below.
        b.saver = () -> saves[0]++;
        Entry local = new Entry(), synced = new Entry();
        local.number = "070"; synced.number = "071";
        // A sync snapshot equal to the current data makes the entry clean; an entry that was never
        // synced is dirty.
        synced.sync = new Entry.Sync(1, "me", false, synced.data());
        b.add(local);
        b.add(synced);
        assertTrue(Book.isDirty(local));
        assertFalse(Book.isDirty(synced));
        synced.level = "family";
        assertTrue(Book.isDirty(synced));
        synced.level = "me";

        // Never synced: gone; synced: a hidden tombstone the sync still sends.
        b.delete(local.id);
        b.delete(synced.id);
        // Deleting an unknown id saves nothing.
        b.delete("nope");
        assertEquals(4, saves[0]);
        assertNull(b.get(local.id));
        assertTrue(b.get(synced.id).deleted);
        // live() hides the tombstone, which still counts as dirty and as work to send.
        assertTrue(b.live().isEmpty());
        assertTrue(Book.isDirty(synced));
        assertTrue(b.hasWork());

        // A refusal recorded for this very state holds it back until it changes again.
        synced.blocked = Book.stamp(synced) + "\0not allowed";
        assertFalse(b.hasWork());
        synced.note = "again";
        assertTrue(b.hasWork());

        // update refuses a deleted entry and one no longer in the book, without saving; once
        // undeleted, the entry updates and saves.
        assertFalse(b.update(synced));
        assertFalse(b.update(local));
        assertEquals(4, saves[0]);
        synced.deleted = false;
        assertTrue(b.update(synced));
        assertEquals(5, saves[0]);
    }
}
