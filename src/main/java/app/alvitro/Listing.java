package app.alvitro;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

/** What the list shows: groups, filter, search and sort. No Android views here. */
final class Listing {
    private Listing() {}

    static final String NOT_IN_CONTACTS = "\u0001not-in-contacts";

    /** The groups in use: distinct, non-empty, sorted. */
    static List<String> groups(List<Entry> all) {
        TreeSet<String> s = new TreeSet<>(String.CASE_INSENSITIVE_ORDER.thenComparing(Comparator.naturalOrder()));
        for (Entry e : all) if (!e.group.isEmpty()) s.add(e.group);
        return new ArrayList<>(s);
    }

    /** "" = all, NOT_IN_CONTACTS, else one group. */
    static boolean passes(Entry e, String filter) {
        if (filter == null || filter.isEmpty()) return true;
        if (NOT_IN_CONTACTS.equals(filter)) return !e.inContacts;
        return e.group.equals(filter);
    }

    static int count(List<Entry> all, String filter) {
        int n = 0;
        for (Entry e : all) if (passes(e, filter)) n++;
        return n;
    }

    /** Every word of the query must be found in the entry's texts, or its digits in a number. */
    static boolean matches(Entry e, String query) {
        StringBuilder b = new StringBuilder();
        for (String s : new String[]{e.number, e.name, e.people, e.group, e.note, e.url, e.note2, e.details})
            b.append(s).append('\n');
        StringBuilder digits = new StringBuilder(Tools.digits(e.number)).append(' ');
        for (Item i : e.numbers) {
            b.append(i.line()).append('\n');
            digits.append(Tools.digits(i.value)).append(' ');
        }
        for (Item i : e.addresses) b.append(i.line()).append('\n');
        String text = b.toString().toLowerCase(Locale.ROOT);
        String nums = digits.toString().replace("+", "");
        for (String w : query.trim().toLowerCase(Locale.ROOT).split("\\s+")) {
            if (w.isEmpty() || text.contains(w)) continue;
            String d = Tools.digits(w).replace("+", "");
            // "070 123" typed with or without spaces still finds 0701234567.
            if (d.isEmpty() || !nums.contains(d)) return false;
        }
        return true;
    }

    static List<Entry> apply(List<Entry> all, String query, String filter, String sort) {
        List<Entry> out = new ArrayList<>();
        for (Entry e : all) if (passes(e, filter) && matches(e, query == null ? "" : query)) out.add(e);
        Collator c = Collator.getInstance();
        Comparator<Entry> az = (x, y) -> c.compare(x.title(), y.title());
        Comparator<Entry> cmp;
        if ("used".equals(sort)) cmp = Comparator.<Entry>comparingInt(e -> -e.opens).thenComparing(az);
        else if ("recent".equals(sort)) cmp = Comparator.<Entry>comparingLong(e -> -e.lastUsed).thenComparing(az);
        else if ("newest".equals(sort)) cmp = Comparator.<Entry>comparingLong(e -> -e.added).thenComparing(az);
        else cmp = az;
        out.sort(cmp);
        return out;
    }
}
