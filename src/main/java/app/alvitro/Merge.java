package app.alvitro;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

// The sync reconciler: a three-way merge that decides, field by field,
// against the common ancestor, so a field one side never touched picks up
// the other side's edit; only two edits of the same field conflict.
final class Merge {
    private Merge() {}

    /**
     * This order is the key order of norm() and merge3() output.
     */
    static final String[] FIELDS = {"number", "name", "people", "group", "note",
            "url", "note2", "details", "numbers", "addresses", "phrases"};

    static final Set<String> LIST_FIELDS = new HashSet<>(Arrays.asList("numbers", "addresses", "phrases"));

    // the sync levels, least sensitive first
    static final String[] LEVELS = {"public", "family", "me"};

    /**
     * Unknown or null levels rank as the most private.
     */
    static int rank(String level) {
        if ("public".equals(level)) return 1;
        if ("family".equals(level)) return 2;
        return 3;  // me
    }

    static boolean validLevel(String level) {
        return "public".equals(level) || "family".equals(level) || "me".equals(level);
    }

    static String strip(String s) {
        // s must not be null.
        int a = 0, b = s.length();
        while (a < b && space(s.charAt(a))) a++;
        while (b > a && space(s.charAt(b - 1))) b--;
        return s.substring(a, b);
    }

    // Whitespace in the broad sense, including NEL (U+0085), which
    // Java's own checks do not count.
    private static boolean space(char c) {
        return Character.isWhitespace(c)
                || Character.isSpaceChar(c)
                || c == '\u0085';
    }

    // A value as text, Python-style: null, false, zero and empty lists or
    // maps become the empty string, true becomes "True".
    static String pyStr(Object v) {
        if (v == null) return "";
        if (v instanceof Boolean) return ((Boolean) v) ? "True" : "";
        if (v instanceof Number) {
            // 0 and -0.0 both give ""; 5 gives "5" and 2.5 gives "2.5".
            return ((Number) v).doubleValue() != 0.0 ? v.toString() : "";
        }
        if (v instanceof List) return ((List<?>) v).isEmpty() ? "" : v.toString();
        if (v instanceof Map) return ((Map<?, ?>) v).isEmpty() ? "" : v.toString();
        return v.toString();
    }

    // True when s contains any whitespace character.
    private static boolean hasSpace(String s) {
        for (int i = 0; i < s.length(); i++) {
            if (space(s.charAt(i))) return true;
        }
        return false;
    }

    // url guard: only http/https links are kept, as written. A value
    // without a scheme but with a dot gets "https://" in front; anything
    // else, or anything with whitespace inside, becomes empty.
    static String cleanUrl(String s) {
        String t = strip(s == null ? "" : s);
        if (t.isEmpty() || hasSpace(t)) return "";  // "foo javascript:x", "x\ny"
        if (HTTP.matcher(t).matches()) return t;
        // an explicit other scheme is never upgraded
        if (SCHEME.matcher(t).matches() && !HOST_PORT.matcher(t).matches()) return "";
        return t.contains(".") ? "https://" + t : "";
    }

    private static final Pattern HTTP = Pattern.compile("https?://.+", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern SCHEME = Pattern.compile("[a-z][a-z0-9+.\\-]*:.*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern HOST_PORT = Pattern.compile("[^/]+:\\d+.*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    // the text as lines: strip each line, drop blanks and duplicates,
    // keep first-appearance order
    static List<String> textLines(String text) {
        List<String> out = new ArrayList<>();
        if (text == null) return out;
        // The -1 limit keeps trailing empty parts, but they are dropped as blanks anyway.
        for (String s : text.split("\\r?\\n", -1)) {
            String t = strip(s);
            if (!t.isEmpty() && !out.contains(t)) out.add(t);
        }
        return out;
    }

    // Append each line of `more` that `text` does not already contain
    // (ignoring case), one per line.
    static String mergeText(String text, String more) {
        String out = strip(text == null ? "" : text);
        for (String line : textLines(more)) {
            // This tests for a substring, not an equal line: with text "cab", the line "ab" is not
            // added.
            if (!out.toLowerCase(Locale.ROOT).contains(line.toLowerCase(Locale.ROOT))) {
                out += (out.isEmpty() ? "" : "\n") + line;
            }
        }
        return out;
    }

    // a labelled entry of the numbers and addresses lists
    static Map<String, Object> item(String label, String value) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("label", label);
        m.put("value", value);
        return m;
    }

    // Every field present, every value trimmed; empty and duplicate list
    // items dropped.
    static Map<String, Object> norm(Map<String, Object> d) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (String f : FIELDS) {
            Object v = d == null ? null : d.get(f);
            if (f.equals("numbers") || f.equals("addresses")) {
                List<Object> lst = new ArrayList<>();
                if (v instanceof List) {
                    for (Object i : (List<?>) v) {
                        if (!(i instanceof Map)) continue;
                        Map<?, ?> im = (Map<?, ?>) i;
                        String value = strip(Objects.toString(im.get("value"), ""));
                        if (value.isEmpty()) continue;
                        Map<String, Object> n = item(strip(Objects.toString(im.get("label"), "")), value);
                        // Duplicates need both label and value equal, so one value with two labels
                        // stays twice.
                        if (!lst.contains(n)) lst.add(n);
                    }
                }
                out.put(f, lst);
            } else if (f.equals("phrases")) {
                List<Object> lst = new ArrayList<>();
                // Phrases keep duplicates; only blank ones are dropped.
                if (v instanceof List) for (Object x : (List<?>) v) {
                    String s = strip(Objects.toString(x, ""));
                    if (!s.isEmpty()) lst.add(s);
                }
                out.put(f, lst);
            } else if (f.equals("url")) {
                // only a clean link is kept
                out.put(f, cleanUrl(pyStr(v)));
            } else {
                out.put(f, strip(pyStr(v)));
            }
        }
        return out;
    }

    // The canonical JSON form of each item, for set membership.
    private static Set<String> keys(List<Object> l) {
        Set<String> s = new HashSet<>();
        for (Object o : l) s.add(Json.canonical(o));
        return s;
    }

    static List<Object> mergeList(String f, List<Object> base, List<Object> local, List<Object> remote) {
        Set<String> kb = keys(base), kl = keys(local), kr = keys(remote);
        List<Object> out = new ArrayList<>();
        for (Object i : remote) {  // remote's order survives
            String k = Json.canonical(i);
            // Base [a,b], local [b,c], remote [a,b,d] gives [b,d,c]. An item that remote removed
            // and local kept is also dropped, because the local pass skips everything already in
            // base.
            if (kb.contains(k) && !kl.contains(k)) continue;  // our deletion wins
            out.add(i);
        }
        for (Object i : local) {
            String k = Json.canonical(i);
            if (!kb.contains(k) && !kr.contains(k)) out.add(i);  // our addition
        }
        return out;
    }

    static final class Merged {
        Map<String, Object> data;
        List<String> clashes = new ArrayList<>();
    }

    static Merged merge3(Map<String, Object> base, Map<String, Object> local, Map<String, Object> remote) {
        // After norm every non-list field is a non-null String, so equals() below cannot throw.
        Map<String, Object> b = norm(base), l = norm(local), r = norm(remote);
        Map<String, Object> out = new LinkedHashMap<>(), lost = new LinkedHashMap<>();
        Merged m = new Merged();
        for (String f : FIELDS) {
            Object bv = b.get(f), lv = l.get(f), rv = r.get(f);
            if (LIST_FIELDS.contains(f)) {
                out.put(f, mergeList(f, Json.list(b, f), Json.list(l, f), Json.list(r, f)));
            } else if (lv.equals(bv) || lv.equals(rv)) {
                out.put(f, rv);                // equal, or only the remote changed
            } else if (rv.equals(bv)) {
                out.put(f, lv);                // only the local changed
            } else if (f.equals("details")) {
                // When both sides edit details, the result is never a clash: remote text plus the
                // local lines it lacks.
                out.put(f, mergeText((String) rv, (String) lv));  // line union (nothing silently vanishes)
            } else {
                out.put(f, rv);                // both edited: the remote wins, not silently
                m.clashes.add(f);              // surfaced, the superseded text preserved in details
                lost.put(f, lv);
            }
        }
        // Runs after the loop so the notes follow the merged details, in FIELDS order. For
        // example: "Conflict - my name here was: Bob".
        for (String f : m.clashes) {           // so no value is thrown away
            out.put("details", mergeText((String) out.get("details"),
                    "Conflict - my " + f + " here was: " + lost.get(f)));
        }
        // A second norm cleans values such as a url that came through unchanged.
        m.data = norm(out);
        return m;
    }

    // The level merges on its own rule: if only one side moved it, that
    // side's value wins; if both moved it apart, the more private one wins.
    static String mergeLevel(String base, String local, String remote) {
        // Arguments must be non-null. With base "family", local "me" and remote "public", the
        // result is "me".
        if (local.equals(base)) return remote;    // only one side moved (or neither did)
        if (remote.equals(base) || remote.equals(local)) return local;
        // both edited: the higher rank (more private) wins
        return rank(remote) > rank(local) ? remote : local;
    }
}
