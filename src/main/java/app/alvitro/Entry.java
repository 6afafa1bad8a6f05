package app.alvitro;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One record in the book: its synced fields, local bookkeeping and the last synced snapshot.
 *
 * <p>The flat synced fields map one-to-one to the storage keys; the secondary numbers and
 * addresses are {@link Item} lists, and the phrase list is plain strings. {@link #data()}/
 * {@link #setData(Map)} move the synced fields as a JSON-shaped tree (lists of
 * {@code {label,value}} objects).
 */
final class Entry {
    /** The baseline of what was last synced, in the wire field schema
     *  (lists of {@code {label,value}}). */
    static final class Sync {
        /**
         * Each field describes the server state at one revision; entry fields changed since then
         * differ from this snapshot.
         */
        long rev;                  // the revision this baseline matches
        String level = "me";       // the access level as of that revision
        boolean deleted;           // the tombstone as of that revision
        Map<String, Object> data;  // synced fields as of that revision (wire-shaped)

        Sync(long rev, String level, boolean deleted, Map<String, Object> data) {
            this.rev = rev;
            this.level = level;
            this.deleted = deleted;
            this.data = data;
        }

        JSONObject toJson() throws JSONException {
            return new JSONObject()
                .put("rev", rev)
                .put("level", level)
                .put("deleted", deleted)
                .put("data", Json.toOrg(data));
        }

        /** Null when missing or malformed. */
        static Sync fromJson(JSONObject o) {
            // Returns null for a missing object or on a JSONException; a missing or invalid level
            // falls back to "me".
            if (o == null) return null;
            try {
                Map<String, Object> d = Merge.norm(Json.asMap(Json.fromOrg(o.optJSONObject("data"))));
                String lv = o.optString("level", "me");
                return new Sync(o.optLong("rev", 0), Merge.validLevel(lv) ? lv : "me",
                    o.optBoolean("deleted", false), d);
            } catch (JSONException e) {
                return null;
            }
        }
    }

    // The synced, editable fields (the normalized data shape, see Merge).
    String number = "";
    String name = "";
    String people = "";
    String group = "";
    String note = "";
    String url = "";
    String note2 = "";
    String details = "";
    List<Item> numbers = new ArrayList<>();
    List<Item> addresses = new ArrayList<>();
    /** Phrases are plain strings. */
    List<String> phrases = new ArrayList<>();

    // Bookkeeping.
    String id = newId();
    String level = "me";
    long added = System.currentTimeMillis();
    long lastUsed;
    int opens;
    boolean inContacts;     // already in your address book
    boolean deleted;        // tombstone
    Sync sync;              // last-synced snapshot; null when never synced
    String blocked = "";

    /**
     * The UUID without dashes is 32 hex digits, for example "123e4567e89b42d3…" becomes
     * "123e4567e89b". The first 12 stop before the version digit, so all 48 bits are random.
     */
    static String newId() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    }

    /**
     * The display name falls back from name to people to number, and is empty only when all three
     * are.
     */
    String title() {
        if (!name.isEmpty()) return name;
        if (!people.isEmpty()) return people;
        return number;
    }

    // ── model <-> JSON-shaped tree ──────────────────────────────────────────

    private static List<Object> itemList(List<Item> items) {
        List<Object> list = new ArrayList<>();
        for (Item i : items) list.add(Merge.item(i.label, i.value));
        return list;
    }

    private static List<Item> itemsOf(List<Object> list) {
        List<Item> out = new ArrayList<>();
        for (Object o : list) {
            Map<String, Object> m = Json.asMap(o);
            if (m != null) out.add(new Item(Json.str(m, "label", ""), Json.str(m, "value", "")));
        }
        return out;
    }

    /** The editable synced fields as a tree (the {@link Merge} data shape). */
    Map<String, Object> data() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("number", number);
        m.put("name", name);
        m.put("people", people);
        m.put("group", group);
        m.put("note", note);
        m.put("url", url);
        m.put("note2", note2);
        m.put("details", details);
        m.put("numbers", itemList(numbers));
        m.put("addresses", itemList(addresses));
        m.put("phrases", new ArrayList<>(phrases));
        // The tree is passed through Merge.norm, so data() and setData() agree on one normalized
        // shape.
        return Merge.norm(m);
    }

    /** Load the synced fields from a tree, normalized by {@link Merge#norm}. */
    @SuppressWarnings("unchecked")
    void setData(Map<String, Object> raw) {
        // The String casts below assume Merge.norm leaves a String under every flat key.
        Map<String, Object> d = Merge.norm(raw);
        number = (String) d.get("number");
        name = (String) d.get("name");
        people = (String) d.get("people");
        group = (String) d.get("group");
        note = (String) d.get("note");
        url = (String) d.get("url");
        note2 = (String) d.get("note2");
        details = (String) d.get("details");
        numbers = itemsOf(Json.list(d, "numbers"));
        addresses = itemsOf(Json.list(d, "addresses"));
        List<String> ph = new ArrayList<>();
        for (Object o : Json.list(d, "phrases")) ph.add((String) o);
        phrases = ph;
    }

    // ── on-disk JSON (carries sync + tombstone + local fields) ────

    JSONObject toJson() throws JSONException {
        // The stored form is the export form plus bookkeeping. deleted and blocked are written
        // only when set, and parse reads their absence back as false and "".
        JSONObject o = toExportJson();
        if (deleted) o.put("deleted", true);
        if (sync != null) o.put("sync", sync.toJson());
        if (!blocked.isEmpty()) o.put("blocked", blocked);
        return o;
    }

    /** The portable export JSON, without sync/tombstone bookkeeping. */
    JSONObject toExportJson() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", id);
        o.put("number", number);
        o.put("name", name);
        o.put("people", people);
        o.put("group", group);
        o.put("note", note);
        o.put("url", url);
        o.put("note2", note2);
        o.put("details", details);
        o.put("numbers", Item.toJson(numbers));
        o.put("addresses", Item.toJson(addresses));
        JSONArray ph = new JSONArray();
        for (String s : phrases) ph.put(s);
        o.put("phrases", ph);
        o.put("level", level);
        o.put("inContacts", inContacts);
        o.put("opens", opens);
        o.put("last", lastUsed);
        o.put("added", added);
        return o;
    }

    /** Parse the portable export form; returns null when the required number is absent or
     *  invalid. */
    static Entry fromJson(JSONObject o) {
        // An import must carry a valid number; an entry without one is dropped, not created empty.
        if (o == null) return null;
        String number = o.optString("number", "").trim();
        if (!Tools.validNumber(number)) return null;
        return parse(o, false);
    }

    /** Parse the on-disk form, keeping sync/tombstone bookkeeping. */
    static Entry fromStored(JSONObject o) {
        // A stored record is keyed by id and is accepted without a valid number, so tombstones and
        // partial records still load.
        if (o == null || o.optString("id", "").isEmpty()) return null;
        return parse(o, true);
    }

    private static Entry parse(JSONObject o, boolean stored) {
        Entry e = new Entry();
        String id = o.optString("id", "");
        // A record without an id keeps the fresh id from the constructor.
        if (!id.isEmpty()) e.id = id;
        e.number = o.optString("number", "").trim();
        e.name = o.optString("name", "").trim();
        e.people = o.optString("people", "").trim();
        e.group = o.optString("group", "").trim();
        e.note = o.optString("note", "").trim();
        e.url = Tools.url(o.optString("url", ""));
        e.note2 = o.optString("note2", "").trim();
        e.details = o.optString("details", "").trim();
        e.numbers = Item.fromJson(o.optJSONArray("numbers"));
        e.addresses = Item.fromJson(o.optJSONArray("addresses"));
        JSONArray ph = o.optJSONArray("phrases");
        if (ph != null) {
            for (int i = 0; i < ph.length(); i++) {
                String s = ph.optString(i, "").trim();
                if (!s.isEmpty()) e.phrases.add(s);
            }
        }
        String lv = o.optString("level", "me");
        e.level = Merge.validLevel(lv) ? lv : "me";
        e.inContacts = o.optBoolean("inContacts", false);
        // A negative open count from the file is clamped to zero.
        e.opens = Math.max(0, o.optInt("opens", 0));
        e.lastUsed = o.optLong("last", 0);
        // A record without a creation time is stamped with the load time.
        e.added = o.optLong("added", System.currentTimeMillis());
        // Only the on-disk form restores tombstone, sync baseline and block state; an import
        // always arrives live and never synced.
        if (stored) {
            e.deleted = o.optBoolean("deleted", false);
            e.sync = Sync.fromJson(o.optJSONObject("sync"));
            e.blocked = o.optString("blocked", "");
        }
        return e;
    }
}
