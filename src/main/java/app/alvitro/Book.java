package app.alvitro;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The address book — data and its rules only, no activity or widget concerns.
 *
 *  `recs` and `seq` are the book's state, while HOW it is stored is one injected step: `saver`.
 *  All book state lives here behind the one lock that guards it.
 *
 *  Writers go through add, update, delete and changed, so every change is saved and
 *  `onChange` is notified. */
final class Book {

    // --- state ---------------------------------------------------------

    // Backing store. Read via `snapshot()`, `live()` or `get(id)`; mutate via add/update/delete.
    final LinkedHashMap<String, Entry> recs = new LinkedHashMap<>();
    // The injected persist step, run by `save()` while `lock` is held.
    Runnable saver;
    /** A counter kept with the book. */
    long seq;
    // The sync endpoint ("" when none is set).
    String syncUrl = "";

    // Guards the book's state; supplied by the owner so other code can share it.
    final Object lock;

    // Fires after every mutation (add/update/delete) so listeners learn the book changed.
    // Runs outside the lock; a RuntimeException it throws is swallowed.
    Runnable onChange;

    /**
     * The lock is supplied by the owner, and every method here synchronizes on it.
     */
    Book(Object lock) {
        this.lock = lock;
    }

    // --- persistence ---------------------------------------------------

    /** Persist the current book state via the injected saver, holding the lock. Blocking. */
    void save() {
        synchronized (lock) {
            // A null saver makes save a no-op, so changes stay in memory only.
            if (saver != null) saver.run();
        }
    }

    /** Every live (not deleted) entry, copied out under the lock. The returned list is a COPY:
     *  safe to iterate after the lock is released. */
    List<Entry> live() {
        synchronized (lock) {
            // The list is new, but the Entry objects are shared with the book. Changing one
            // directly bypasses update() and its save and notify.
            List<Entry> out = new ArrayList<>();
            for (Entry e : recs.values())
                if (!e.deleted) out.add(e);
            return out;
        }
    }

    /** The record for `id`, or null. */
    Entry get(String id) {
        synchronized (lock) {
            return recs.get(id);
        }
    }

    // --- sync state ----------------------------------------------------

    /** Dirty = sync state missing (never synced) OR the level, deleted flag or data drifted
     *  from what was last synced. */
    static boolean isDirty(Entry e) {
        // An entry that was never synced is always dirty.
        if (e.sync == null) return true;
        return !e.level.equals(e.sync.level)
                || e.deleted != e.sync.deleted
                || !e.data().equals(e.sync.data);
    }

    /** Canonical JSON snapshot of the entry's level, deleted flag and data. */
    static String stamp(Entry e) {
        return stamp(e.level, e.deleted, e.data());
    }

    static String stamp(String level, boolean deleted, Map<String, Object> data) {
        // Order matters: the list is [level, deleted, data]. Canonical JSON makes equal states
        // give equal strings.
        return Json.canonical(Arrays.asList(level, deleted, data));
    }

    /** The part of a blocked marker before the first NUL character — the stamp it recorded,
     *  compared against {@link #stamp(Entry)}. */
    static String blockedStamp(String blocked) {
        // For example, "S\0rest" gives "S". A marker with no NUL is the stamp in full.
        int at = blocked.indexOf('\0');
        return at < 0 ? blocked : blocked.substring(0, at);
    }

    /** Live entries currently marked as blocked. */
    int blockedCount() {
        synchronized (lock) {
            int n = 0;
            // Deleted entries are not counted even if they carry a blocked marker.
            for (Entry e : recs.values()) if (!e.deleted && !e.blocked.isEmpty()) n++;
            return n;
        }
    }

    // --- mutations (the ONLY sanctioned writers) -----------------------

    void add(Entry e) {
        synchronized (lock) {
            // An existing id is replaced in place and keeps its original insertion position.
            recs.put(e.id, e);
        }
        // changed() runs after the lock is released, since it takes the lock again for save() and
        // calls onChange outside it.
        changed();
    }

    /** Persist an EXISTING record's edited fields and notify. A missing or deleted record is
     *  not written.
     *  @return true if the edit was written and notified */
    boolean update(Entry e) {
        synchronized (lock) {
            Entry cur = recs.get(e.id);
            // Returns false without saving or notifying.
            if (cur == null || cur.deleted) return false;
            // The same object already in the map needs no put, but it is still saved and notified.
            if (cur != e) recs.put(e.id, e);
        }
        changed();
        return true;
    }

    /** Soft-delete. A synced record is tombstoned (kept for sync, hidden immediately); an
     *  unsynced one is dropped outright. */
    void delete(String id) {
        synchronized (lock) {
            Entry e = recs.get(id);
            // An unknown id returns without saving or notifying.
            if (e == null) return;
            if (e.sync == null) recs.remove(id);   // never synced — nothing upstream to tombstone
            else e.deleted = true;                 // synced — tombstone for the sync engine
        }
        changed();
    }

    // --- the change fan-out exit point ---------------------------------

    /** Saves and then notifies `onChange`; called after every mutation. */
    void changed() {
        save();
        // onChange is read once into a local, so reassigning it between the null check and run()
        // cannot cause a NullPointerException.
        Runnable cb = onChange;
        if (cb != null) {
            try {
                cb.run();
            } catch (RuntimeException ignored) {
            }
        }
    }

    /** True if any entry is dirty and not held back by a blocked marker recording its
     *  current stamp. */
    boolean hasWork() {
        synchronized (lock) {
            for (Entry e : recs.values()) {
                if (!isDirty(e)) continue;
                // A blocked marker holds an entry back only while its recorded stamp matches the
                // current one. Any later edit turns the entry back into work.
                if (!e.blocked.isEmpty() && blockedStamp(e.blocked).equals(stamp(e))) continue;
                return true;
            }
            return false;
        }
    }

    Map<String, Entry> snapshot() {
        synchronized (lock) {
            // A shallow copy in insertion order. The entries themselves are shared with the book.
            return new LinkedHashMap<>(recs);
        }
    }
}
