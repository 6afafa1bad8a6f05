package app.alvitro;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers without Android context: number normalization/matching, find/strip
 * numbers in text, web links (leniently completed), items with label,
 * and filling phrases.
 */
final class Tools {

    /** Plausible phone number: optional "+", at least 7 digits with single separators. */
    private static final Pattern NUMBER = Pattern.compile("\\+?\\d(?:[ \\-./()]?\\d){6,}");

    /** Explicit web link in text (with scheme or "www."). */
    private static final Pattern WEB = Pattern.compile(
            "(?i)\\b(?:https?://|www\\.)[^\\s<>\"']+");

    private Tools() {
    }

    // =================================================================
    // Phone numbers
    // =================================================================

    /** Digits of a number, "+" only as a leading marker (spaces/dashes stripped). */
    static String digits(String number) {
        if (number == null) return "";
        StringBuilder b = new StringBuilder();
        String n = number.trim();
        for (int i = 0; i < n.length(); i++) {
            char c = n.charAt(i);
            // Only ASCII digits are kept; Character.isDigit alone would also accept digits from
            // other scripts.
            if (Character.isDigit(c) && c < 128) b.append(c);
            else if (c == '+' && b.length() == 0) b.append(c);
        }
        return b.toString();
    }

    /** A number needs at least 3 digits. */
    static boolean validNumber(String number) {
        // The "+" does not count as a digit, so "+12" is invalid.
        return digits(number).replace("+", "").length() >= 3;
    }

    /** Match key: Swedish normalized (0700123456 = +46 700 123 456 = 0046…). */
    static String key(String number) {
        String d = digits(number);
        // Country code 46 becomes a leading 0: "+46 70 123 45 67" and "0046701234567" both give
        // "0701234567". Other codes only lose the "+", so "+47123" and "0047123" give different
        // keys.
        if (d.startsWith("+46")) d = "0" + d.substring(3);
        else if (d.startsWith("0046")) d = "0" + d.substring(4);
        return d.replace("+", "");
    }

    /** The first plausible number in text. */
    static String findNumber(String text) {
        if (text == null) return "";
        Matcher m = NUMBER.matcher(text);
        return m.find() ? m.group().trim() : "";
    }

    /**
     * Splits any free text into {number, name}: number + name = all
     * original info. First plausible number; the rest of the text becomes the
     * name ("Anna 0701234567 taxi" -> "0701234567", "Anna taxi").
     */
    static String[] split(String text) {
        if (text == null) return new String[]{"", ""};
        Matcher m = NUMBER.matcher(text);
        if (!m.find()) return new String[]{"", text.trim()};
        // The parts are joined with a space so the words around the number do not fuse.
        String rest = (text.substring(0, m.start()) + " " + text.substring(m.end())).trim();
        // Strips separators (including en dash) left at the ends and collapses runs of whitespace.
        rest = rest.replaceAll("^[\\s:,;\\-\\u2013]+|[\\s:,;\\-\\u2013]+$", "")
                .replaceAll("\\s{2,}", " ");
        return new String[]{m.group().trim(), rest};
    }

    // =================================================================
    // Web links
    // =================================================================

    /** First plausible web link in text, otherwise "". */
    static String findUrl(String text) {
        if (text == null) return "";
        Matcher m = WEB.matcher(text);
        if (!m.find()) return "";
        // Trailing punctuation is dropped because the link pattern also swallows sentence ends
        // like "." or ")".
        return url(m.group().replaceAll("[.,;:!?)]+$", ""));
    }

    /**
     * Normalizes a link leniently: trimmed; http(s) links kept; other explicit
     * schemes (except hostname:port) rejected; without scheme -> https:// if it
     * contains a dot; otherwise "".
     */
    static String url(String s) {
        if (s == null) return "";
        String t = s.trim();
        if (t.isEmpty() || t.matches("(?s).*\\s.*")) return "";
        if (t.matches("(?i)https?://.+")) return t;
        if (t.matches("(?i)[a-z][a-z0-9+.\\-]*:.*")
                && !t.matches("(?i)[^/]+:\\d+.*")) return "";
        return t.contains(".") ? "https://" + t : "";
    }

    /** Short display form of a link: scheme and www stripped. */
    static String prettyUrl(String url) {
        String t = url == null ? "" : url.replaceFirst("(?i)^https?://", "").replaceFirst("^www\\.", "");
        return t.endsWith("/") ? t.substring(0, t.length() - 1) : t;
    }

    // =================================================================
    // Contact display / note / items / merging
    // =================================================================

    /** "Name (People)" or "People" if unnamed - or "Number" if not even that. */
    static String contactName(Entry e, boolean withPeople) {
        if (e.name.isEmpty()) return e.people.isEmpty() ? e.number : e.people;
        if (!withPeople || e.people.isEmpty()) return e.name;
        return e.name + " (" + e.people + ")";
    }

    /** Contact note: note plus link and additional items. */
    static String contactNote(Entry e) {
        StringBuilder b = new StringBuilder();
        for (String s : new String[]{e.note, e.url, e.note2, e.details}) {
            if (!s.isEmpty()) b.append(b.length() > 0 ? "\n" : "").append(s);
        }
        return b.toString();
    }

    /** "label: value" lines; a colon separates label from value when short and unnumbered. */
    static List<Item> parseItems(String text) {
        List<Item> out = new ArrayList<>();
        for (String line : lines(text)) {
            Item it = null;
            int colon = line.indexOf(':');
            // The label must be non-empty, at most 24 characters, and followed by text: "Note:"
            // stays an unlabeled value.
            if (colon > 0 && colon <= 24 && colon < line.length() - 1) {
                String label = line.substring(0, colon).trim();
                // Labels with digits stay part of the value, so "10:30 meet" is not split.
                if (!label.isEmpty() && !label.matches(".*\\d.*")) {
                    it = new Item(label, line.substring(colon + 1));
                }
            }
            if (it == null) it = new Item("", line);
            // Lines with an empty value and repeated items are dropped.
            if (!it.value.isEmpty() && !out.contains(it)) out.add(it);
        }
        return out;
    }

    /** Back to "label: value" lines. */
    static String itemsText(List<Item> items) {
        StringBuilder b = new StringBuilder();
        for (Item i : items) b.append(b.length() > 0 ? "\n" : "").append(i.line());
        return b.toString();
    }

    /** Cleans additional numbers against the main number and uniquely. */
    static List<Item> cleanNumbers(String mainNumber, List<Item> items) {
        List<Item> out = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        // Seeding with the main number's key drops any extra number equal to it in any format.
        seen.add(key(mainNumber)); // same number must not appear again
        for (Item i : items) {
            if (!validNumber(i.value)) continue; // fewer than 3 digits -> ignore
            if (seen.add(key(i.value))) out.add(i);
        }
        return out;
    }

    /** Adds new addresses (without duplicates) to an existing list. */
    static List<Item> mergeAddresses(List<Item> have, List<Item> add) {
        List<Item> out = new ArrayList<>(have);
        for (Item a : add) {
            boolean dup = false;
            // Values are compared case-insensitively; labels are ignored.
            for (Item h : out) if (h.value.equalsIgnoreCase(a.value)) dup = true;
            if (!dup) out.add(a);
        }
        return out;
    }

    /** Adds new notes to the existing note unless identical to text already present. */
    static String mergeText(String text, String more) {
        StringBuilder b = new StringBuilder(text == null ? "" : text.trim());
        for (String l : lines(more)) {
            // Containment is a case-insensitive substring test, so "Gate 1" is skipped when the
            // text holds "Gate 12 open".
            if (!b.toString().toLowerCase().contains(l.toLowerCase())) {
                b.append(b.length() > 0 ? "\n" : "").append(l);
            }
        }
        return b.toString();
    }

    /** Fills a phrase with contact data: {people}/{name}. */
    static String fill(String phrase, Entry e) {
        // {people} falls back to the name; if both are empty, the placeholders become "".
        String who = e.people.isEmpty() ? e.name : e.people;
        return phrase.replace("{people}", who).replace("{name}", e.name);
    }

    /** Splits text into trimmed, non-empty, unique lines. */
    static List<String> lines(String text) {
        List<String> out = new ArrayList<>();
        if (text == null) return out;
        // Splits on \n and \r\n; a lone \r stays inside the line.
        for (String s : text.split("\\r?\\n")) {
            String t = s.trim();
            if (!t.isEmpty() && !out.contains(t)) out.add(t);
        }
        return out;
    }

    /** Joins lines back into one block. */
    static String join(List<String> lines) {
        StringBuilder b = new StringBuilder();
        for (String s : lines) b.append(b.length() > 0 ? "\n" : "").append(s);
        return b.toString();
    }
}
