package app.alvitro;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Business card text (as text recognition reads it, one line per printed line) into entry
 * fields: numbers, link, address, name and people; what fits none goes to the details.
 */
final class CardParser {

    /** A company line: one ending in a legal-form word such as AB or Ltd. */
    private static final Pattern COMPANY = Pattern.compile(
            "(?i).*\\b(ab|hb|kb|aktiebolag|ltd|inc|llc|gmbh|as|asa|oy|plc|co)\\b\\.?$");
    /** A person: two to four capitalised words of letters. */
    private static final Pattern PERSON = Pattern.compile(
            "\\p{Lu}[\\p{L}'.\\-]*(?: \\p{Lu}[\\p{L}'.\\-]*){1,3}");
    /** Something to call a name at all: words without digits, @ or slashes, at most 40 chars,
     *  not ending like a domain ("bergbygg.se"). */
    private static final Pattern NAMEISH = Pattern.compile("(?!.*\\.\\p{L}{2,}$)[\\p{L}][\\p{L} '.,&\\-]{1,39}");
    /** A fax number's label: a fax is the main number only when there is no other. */
    private static final Pattern FAX = Pattern.compile("(?i)fax.*");

    private CardParser() {}

    /** The recognised lines, blanks and specks (fewer than two letters or digits) left out. */
    static Card parse(String text) {
        List<String> out = new ArrayList<>();
        for (String l : Tools.lines(text)) {
            // Recognition often reads the card's edge or a logo as a stray bar or dash.
            String t = l.replaceAll("^[|_~=\\-\\u2014]+|[|_~=\\-\\u2014]+$", "").replaceAll("\\s+", " ").trim();
            if (t.replaceAll("[^\\p{L}\\p{N}]", "").length() >= 2 && !out.contains(t)) out.add(t);
        }
        return new Card(out);
    }

    static final class Card {
        final List<String> lines;

        Card(List<String> lines) {
            this.lines = Collections.unmodifiableList(lines);
        }

        /**
         * Numbers: every plausible number, labelled by the text before it ("Tel 08-1 Fax 08-2"
         * gives two); the first one not labelled fax is the main number. Link: the first
         * Tools.findUrl. Address: other lines with letters and digits, consecutive ones joined
         * into one ("Storgatan 1" + "111 22 Stockholm"). Name: a company line (AB, Ltd...), with
         * the first person-like line as people; without a company the person, or the first
         * name-like line, is the name. Everything else goes into details.
         */
        Entry toEntry() {
            Entry e = new Entry();
            List<Item> numbers = new ArrayList<>();
            List<String> rest = new ArrayList<>();
            StringBuilder address = null;
            for (String line : lines) {
                boolean inAddress = false;
                if (!Tools.findNumber(line).isEmpty()) {
                    numbers.addAll(numbersOf(line));
                } else if (e.url.isEmpty() && !Tools.findUrl(line).isEmpty()) {
                    e.url = Tools.findUrl(line);
                } else if (line.matches(".*\\p{L}.*") && line.matches(".*\\d.*") && !line.contains("@")) {
                    inAddress = true;
                    if (address == null) address = new StringBuilder(line);
                    else address.append(", ").append(line);
                } else {
                    rest.add(line);
                }
                if (!inAddress && address != null) { addAddress(e, address); address = null; }
            }
            if (address != null) addAddress(e, address);

            for (Item n : numbers) {
                if (e.number.isEmpty() && !FAX.matcher(n.label).matches()) e.number = n.value;
            }
            if (e.number.isEmpty() && !numbers.isEmpty()) e.number = numbers.get(0).value;
            e.numbers = Tools.cleanNumbers(e.number, numbers);

            String company = null, person = null, first = null;
            for (String l : rest) {
                if (!NAMEISH.matcher(l).matches()) continue;
                if (company == null && COMPANY.matcher(l).matches()) company = l;
                else if (person == null && PERSON.matcher(l).matches()) person = l;
                if (first == null) first = l;
            }
            e.name = company != null ? company : person != null ? person : first == null ? "" : first;
            if (company != null && person != null) e.people = person;
            rest.remove(e.name);
            rest.remove(e.people);
            e.details = Tools.join(rest);
            return e;
        }

        /** Each number of a line with the text before it as its label. */
        private static List<Item> numbersOf(String line) {
            List<Item> out = new ArrayList<>();
            String left = line;
            for (String n; !(n = Tools.findNumber(left)).isEmpty(); ) {
                int at = left.indexOf(n);
                out.add(new Item(label(left.substring(0, at)), n));
                left = left.substring(at + n.length());
            }
            // "070-123 45 67 (mobile)": text after a lone unlabelled number labels it.
            if (out.size() == 1 && out.get(0).label.isEmpty() && !label(left).isEmpty())
                out.set(0, new Item(label(left), out.get(0).value));
            return out;
        }

        /** The label part of a text, or "" when it could not read back as one (Tools.parseItems). */
        private static String label(String s) {
            String t = s.replaceAll("^[\\s:,;.()\\-\\u2013|/]+|[\\s:,;.()\\-\\u2013|/]+$", "");
            return t.length() > 24 || t.matches(".*\\d.*") ? "" : t;
        }

        /** "Visit: Storgatan 1" keeps its label, as the editor's "label: value" lines do. */
        private static void addAddress(Entry e, StringBuilder address) {
            List<Item> a = Tools.parseItems(address.toString());
            e.addresses = Tools.mergeAddresses(e.addresses, a);
        }
    }
}
