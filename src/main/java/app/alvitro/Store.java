/*
 * Keeps phone entries, common phrases, per-entry drafts and UI settings in one private preferences
 * file. book() builds a single shared Book from the stored "entries" JSON on first use, installs
 * persist as its saver and a change hook that kicks SyncRunner, and later calls reuse that Book.
 * Entry operations are class-synchronized and reach the Book through book(c), so whichever call
 * comes first loads it. Drafts and settings read and write preferences directly, without the Book.
 */
package app.alvitro;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/** The JSON store in app preferences via {@link Book}, with ready UI operations. */
final class Store {

    /**
     * Every key below lives in this one preferences file, so renaming it makes all stored data
     * unreachable.
     */
    private static final String PREFS = "alvitro";

    private Store() {
    }

    private static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // =================================================================
    // The book
    // =================================================================

    private static Book book;
    /**
     * Captured by the first book() call so that persist, which takes no Context, can still reach
     * the preferences.
     */
    private static Context appCtx;

    /**
     * Only the Book is dropped and appCtx is kept, so the next book() call reloads everything from
     * the preferences.
     */
    static synchronized void resetForTest() {
        book = null;
    }

    static synchronized Book book(Context c) {
        if (book == null) {
            appCtx = c.getApplicationContext();
            Book b = new Book(Store.class);
            SharedPreferences p = prefs(c);
            try {
                // A missing key reads as "[]", which gives an empty book; rows for which
                // fromStored returns null are dropped without notice.
                JSONArray a = new JSONArray(p.getString("entries", "[]"));
                for (int i = 0; i < a.length(); i++) {
                    Entry e = Entry.fromStored(a.optJSONObject(i));
                    if (e != null) b.recs.put(e.id, e);
                }
            } catch (JSONException e) {
                // On a parse error the book starts empty, and the raw text is copied aside first
                // because the next persist overwrites "entries" with that empty list.
                p.edit().putString("entries_broken", p.getString("entries", "")).apply();
            }
            // The sync position and server URL are restored even when the entries failed to parse.
            b.seq = p.getLong("sync_seq", 0);
            b.syncUrl = p.getString("sync_url", "");
            b.saver = Store::persist;
            // A local edit kicks the sync. No-op without a configured server.
            Context app = appCtx;
            b.onChange = () -> SyncRunner.kick(app);
            book = b;
        }
        return book;
    }

    /** Save entries incl. sync status to prefs. */
    private static synchronized void persist() {
        // Before the first book() call there is nothing loaded to write.
        if (book == null || appCtx == null) return;
        JSONArray a = new JSONArray();
        try {
            for (Entry e : book.recs.values()) a.put(e.toJson());
        } catch (JSONException e) {
            // If any entry fails to serialize, nothing is written, so the stored list stays at its
            // last complete state instead of a partial one.
            return;
        }
        prefs(appCtx).edit()
                .putString("entries", a.toString())
                .putLong("sync_seq", book.seq)
                .putString("sync_url", book.syncUrl)
                .apply();
    }

    static synchronized List<Entry> all(Context c) {
        // The copy lets callers iterate while the book changes underneath.
        return new ArrayList<>(book(c).live());
    }

    static synchronized void add(Context c, Entry e) {
        book(c).add(e);
    }

    static synchronized void update(Context c, Entry e) {
        book(c).update(e);
    }

    static synchronized void delete(Context c, String id) {
        book(c).delete(id);
        // The entry's draft is dropped with it, so an id never shows a stale draft.
        prefs(c).edit().remove("draft_" + id).apply();
    }

    /**
     * Saves the edited entry with 3-way reconciliation (see {@link Merge}):
     * baseData/baseLevel = snapshot at the edit start, data/level = the user's target.
     * Parallel edits and incoming sync keep both sides' changes.
     */
    static synchronized Entry edit(Context c, String id, Map<String, Object> baseData,
                                   String baseLevel, Map<String, Object> data, String level,
                                   boolean inContacts) {
        // Arguments go to Merge as base, the user's target, then the current stored value, so
        // changes made since the edit began are reconciled rather than overwritten.
        Book b = book(c);
        Entry cur = b.get(id);
        // An edit of an id that no longer exists is saved as a new entry carrying the user's data
        // and level.
        if (cur == null) { // no record (anymore) → add as new
            Entry e = new Entry();
            e.id = id;
            e.setData(data);
            e.level = level;
            e.inContacts = inContacts;
            b.add(e);
            return e;
        }
        if (cur.deleted) {
            // Deleted in the meantime: the edit brings it back with the user's data.
            cur.deleted = false;
            cur.setData(data);
            cur.level = level;
        } else {
            cur.setData(Merge.merge3(baseData, data, cur.data()).data);
            cur.level = Merge.mergeLevel(baseLevel, level, cur.level);
        }
        // An edit can only turn inContacts on; turning it off goes through setInContacts.
        if (inContacts) cur.inContacts = true;
        // cur is the live object in the book and was changed in place, so the book has to be told
        // explicitly.
        b.changed();
        return cur;
    }

    static synchronized Entry find(Context c, String id) {
        if (id == null) return null;
        Entry e = book(c).get(id);
        // Deleted entries stay in the book as tombstones and are hidden here.
        return e == null || e.deleted ? null : e;
    }

    static synchronized Entry findByNumber(Context c, String number) {
        // Example: "+46 70-123 45 67" gives digits "+46701234567" and key "0701234567", the same
        // key as "0701234567". An empty key means the input has no digits, so it returns null
        // instead of matching entries without a number.
        String k = Tools.key(number);
        if (k.isEmpty()) return null;
        for (Entry e : all(c)) {
            if (Tools.key(e.number).equals(k)) return e;
        }
        return null;
    }

    static synchronized void used(Context c, String id) {
        Entry e = find(c, id);
        if (e == null) return;
        e.opens++;
        e.lastUsed = System.currentTimeMillis();
        // Usage counters are stored through save(), not changed() as edit uses.
        book(c).save();
    }

    static synchronized void setInContacts(Context c, String id, boolean on) {
        Entry e = find(c, id);
        if (e == null) return;
        e.inContacts = on;
        book(c).save();
    }

    // =================================================================
    // Common phrases (global)
    // =================================================================

    static synchronized List<String> commonPhrases(Context c) {
        List<String> out = new ArrayList<>();
        try {
            JSONArray a = new JSONArray(prefs(c).getString("phrases", "[]"));
            for (int i = 0; i < a.length(); i++) {
                // Empty elements are skipped; unparseable stored text yields an empty list.
                if (!a.optString(i, "").isEmpty()) out.add(a.optString(i));
            }
        } catch (JSONException ignored) {
        }
        return out;
    }

    static synchronized void setCommonPhrases(Context c, List<String> phrases) {
        JSONArray a = new JSONArray();
        for (String s : phrases) a.put(s);
        prefs(c).edit().putString("phrases", a.toString()).apply();
    }

    // =================================================================
    // Drafts (text draft per entry)
    // =================================================================

    static String draft(Context c, String id) {
        return prefs(c).getString("draft_" + id, "");
    }

    static void setDraft(Context c, String id, String text) {
        SharedPreferences.Editor ed = prefs(c).edit();
        // Null and empty text both remove the key, so draft() returns "" in either case.
        if (text == null || text.isEmpty()) ed.remove("draft_" + id);
        else ed.putString("draft_" + id, text);
        ed.apply();
    }

    // =================================================================
    // Import / export / example
    // =================================================================

    static synchronized String exportJson(Context c) {
        JSONObject o = new JSONObject();
        JSONArray a = new JSONArray();
        try {
            // Only live entries are exported, so tombstones never leave the device.
            for (Entry e : all(c)) a.put(e.toExportJson());
            o.put("app", "AlviTro");
            o.put("version", 1);
            o.put("entries", a);
            o.put("phrases", new JSONArray(commonPhrases(c)));
            // Indented by two spaces; any JSON failure gives "" instead of partial output.
            return o.toString(2);
        } catch (JSONException e) {
            return "";
        }
    }

    /** @return {added, skipped} or null if the format could not be read */
    static synchronized int[] importText(Context c, String text) {
        if (text == null) return null;
        JSONArray arr;
        JSONArray common = null;
        try {
            // Accepts either a bare array of entries or an object with an "entries" array,
            // optionally with "phrases"; anything else returns null.
            Object top = new JSONTokener(text.trim()).nextValue();
            if (top instanceof JSONArray) {
                arr = (JSONArray) top;
            } else if (top instanceof JSONObject && ((JSONObject) top).optJSONArray("entries") != null) {
                arr = ((JSONObject) top).optJSONArray("entries");
                common = ((JSONObject) top).optJSONArray("phrases");
            } else return null;
        } catch (JSONException e) {
            return null;
        }
        Book b = book(c);
        Set<String> keys = new HashSet<>();
        // Ids include deleted records too, so an imported id that matches a tombstone gets a new
        // id rather than replacing it.
        Set<String> ids = new HashSet<>(b.recs.keySet());
        // Keys come only from live entries, so a number whose entry was deleted can be imported
        // again.
        for (Entry e : b.live()) keys.add(Tools.key(e.number));
        int added = 0;
        int skipped = 0;
        for (int i = 0; i < arr.length(); i++) {
            Entry e = Entry.fromJson(arr.optJSONObject(i));
            if (e == null) {
                skipped++;
                continue;
            }
            // A number may occur only once: dedupe against live entries and the import itself.
            if (!keys.add(Tools.key(e.number))) {
                skipped++;
                continue;
            }
            if (!ids.add(e.id)) {
                e.id = Entry.newId();
                ids.add(e.id);
            }
            // Rows are put straight into the map, and a single changed() after the loop reports
            // the whole batch.
            b.recs.put(e.id, e);
            added++;
        }
        if (added > 0) b.changed();
        if (common != null) {
            List<String> have = commonPhrases(c);
            boolean more = false;
            for (int i = 0; i < common.length(); i++) {
                // Incoming phrases are trimmed and appended in order after the existing ones,
                // skipping blanks and exact duplicates.
                String s = common.optString(i, "").trim();
                if (!s.isEmpty() && !have.contains(s)) {
                    have.add(s);
                    more = true;
                }
            }
            if (more) setCommonPhrases(c, have);
        }
        return new int[]{added, skipped};
    }

    static boolean addExample(Context c) {
        // The lookup and the add sit under one lock so two concurrent calls cannot both insert the
        // example; the nested synchronized calls re-enter the same lock.
        synchronized (Store.class) {
            if (findByNumber(c, "070-1740605") != null) return false;
            Entry e = new Entry();
            e.number = "070-1740605";
            e.name = "Långtidsparkering Göteborg/Landvetter";
            e.people = "Anna och Erik";
            e.group = "Resa";
            e.note = "Ring när ni har fått bagaget.";
            e.url = "";
            e.phrases.add("Hej {people}! Vi har landat och fått bagaget, kan ni hämta oss?");
            e.phrases.add("Vi är på väg, ungefär 10 minuter kvar.");
            add(c, e);
            return true;
        }
    }

    // =================================================================
    // Settings
    // =================================================================

    static String screen(Context c) {
        // Settings are stored as raw strings with no validation; the defaults "auto", "az" and ""
        // apply while a key is unset.
        return prefs(c).getString("screen", "auto");
    }

    static void setScreen(Context c, String v) {
        prefs(c).edit().putString("screen", v).apply();
    }

    static String sort(Context c) {
        return prefs(c).getString("sort", "az");
    }

    static void setSort(Context c, String v) {
        prefs(c).edit().putString("sort", v).apply();
    }

    static String filter(Context c) {
        return prefs(c).getString("filter", "");
    }

    static void setFilter(Context c, String v) {
        prefs(c).edit().putString("filter", v).apply();
    }

    /** Whether contact names show "(People)". Default: on. */
    static boolean namesInContacts(Context c) {
        return prefs(c).getBoolean("names_in_contacts", true);
    }

    static void setNamesInContacts(Context c, boolean v) {
        prefs(c).edit().putBoolean("names_in_contacts", v).apply();
    }
}
