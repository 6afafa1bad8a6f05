/*
 * Checks the rules a sync round rests on. Two tests feed hand-built remote records straight into
 * NbSync.applyRemote on a Book; others run NbSync.syncOnce between Books and a SyncServer that
 * member() starts on first use and shares within the test. One test drives SyncRunner's automatic
 * rounds with the main looper's clock, and configRules checks SyncConfig against a file read back
 * by a new instance. After each test the server is stopped and the app's sync config disconnected.
 */
package app.alvitro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubs.SyncServer;

/** The rules a sync round rests on: NbSync's merge branches against the stand-in server, SyncConfig. */
@RunWith(RobolectricTestRunner.class)
public class SyncRulesTest {
    private SyncServer server;

    @After public void stop() {
        if (server != null) server.stop();
        SyncRunner.get(RuntimeEnvironment.getApplication()).cfg.disconnect();
    }

    /**
     * Starts the server only once per test, so every member made in one test shares the same
     * records.
     */
    private NbSync.Server member(String role, boolean write) throws Exception {
        if (server == null) server = new SyncServer(0);
        NbSync.Code c = NbSync.parseCode(server.add(role, role, write));
        return new NbSync.Server(c.url, c.token);
    }

    /**
     * With syncedRev 0 the entry has never been synced; with a positive rev it gets a Sync record
     * holding its level and its current data as of that revision, so edits made afterwards differ
     * from that record.
     */
    private static Entry entry(String id, String name, String level, long syncedRev) {
        Entry e = new Entry();
        e.id = id;
        e.number = "+46701234567";
        e.name = name;
        e.level = level;
        if (syncedRev > 0) e.sync = new Entry.Sync(syncedRev, level, false, e.data());
        return e;
    }

    /**
     * Builds the record shape applyRemote reads: id, seq, level, deleted flag and the data of an
     * entry with the given name.
     */
    private static Map<String, Object> remote(String id, long seq, String level, boolean deleted, String name) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("id", id);
        r.put("seq", seq);
        r.put("level", level);
        r.put("deleted", deleted);
        r.put("data", entry(id, name, level, 0).data());
        return r;
    }

    @Test public void serverVersionIsTakenWhenOnlyTheServerChanged() {
        Book b = new Book(new Object());
        NbSync.Result res = new NbSync.Result();
        NbSync.applyRemote(b, remote("new", 1, "family", false, "Ann"), res);
        NbSync.applyRemote(b, remote("gone", 2, "family", true, "Bo"), res);
        assertEquals("Ann", b.get("new").name);
        assertNull(b.get("gone"));
        // Already at this revision: a local edit stays as it is.
        b.get("new").name = "Anna";
        NbSync.applyRemote(b, remote("new", 1, "family", false, "Ann"), res);
        assertEquals("Anna", b.get("new").name);
        // Clean: taken over, level and a stale block too.
        Entry c = entry("clean", "Cy", "me", 3);
        c.blocked = "x";
        b.add(c);
        NbSync.applyRemote(b, remote("clean", 4, "public", false, "Cyd"), res);
        assertEquals("Cyd", c.name);
        assertEquals("public", c.level);
        assertEquals("", c.blocked);
        // Taking the server's version leaves the entry matching its sync record, so nothing is
        // left to push.
        assertFalse(Book.isDirty(c));
        NbSync.applyRemote(b, remote("clean", 5, "public", true, "Cyd"), res);
        assertNull(b.get("clean"));
        // Traced: "new" at seq 1 is pulled, the delete of absent "gone" counts nothing, the
        // repeated seq 1 is skipped, "clean" at seq 4 is pulled and its delete at seq 5 is
        // removed, giving 2 pulled and 1 removed.
        assertEquals(2, res.pulled);
        assertEquals(1, res.removed);
    }

    @Test public void bothSidesChangedIsDecidedWithoutTheClock() {
        Book b = new Book(new Object());
        NbSync.Result res = new NbSync.Result();
        // All four were synced at rev 1, then changed locally before the server's seq 2 arrives.
        Entry both = entry("both", "A", "family", 1), kept = entry("kept", "B", "family", 1),
                back = entry("back", "C", "family", 1), merged = entry("m", "D", "family", 1);
        both.deleted = back.deleted = true;
        kept.note = "local note";
        merged.name = "Dee";
        merged.note = "mine";
        merged.level = "me";
        for (Entry e : new Entry[]{both, kept, back, merged}) b.add(e);
        NbSync.applyRemote(b, remote("both", 2, "family", true, "A"), res);
        NbSync.applyRemote(b, remote("kept", 2, "family", true, "B"), res);
        NbSync.applyRemote(b, remote("back", 2, "family", false, "Cee"), res);
        NbSync.applyRemote(b, remote("m", 2, "public", false, "Dora"), res);
        // Deleted on both sides, the entry simply goes.
        assertNull(b.get("both"));
        // Our edit outlives the server's delete, to be sent again against its revision.
        assertEquals("local note", kept.note);
        assertEquals(2, kept.sync.rev);
        assertTrue(Book.isDirty(kept));
        // The server's change undoes our delete.
        assertFalse(back.deleted);
        assertEquals("Cee", back.name);
        // Field by field: the server's name wins, ours is kept in details; our note stays; the more private level.
        assertEquals("Dora", merged.name);
        assertEquals("mine", merged.note);
        assertTrue(merged.details.contains("Dee"));
        // Ours is "me" and the server's "public"; the more private "me" is kept.
        assertEquals("me", merged.level);
        // Three conflicts: kept, back and m; "both", deleted on both sides, is not counted.
        assertEquals(3, res.conflicts);
    }

    @Test public void pushConflictIsMergedAndSentAgain() throws Exception {
        NbSync.Server s = member("me", true);
        Book a = new Book(new Object()), b = new Book(new Object());
        a.add(entry("x", "Eva", "family", 0));
        NbSync.syncOnce(a, s);
        NbSync.syncOnce(b, s);
        b.get("x").name = "Eve";
        NbSync.syncOnce(b, s);
        a.get("x").note = "late";
        a.seq = 1000;       // a has not seen b's push, so its own push meets the newer revision
        NbSync.Result r = NbSync.syncOnce(a, s);
        // a's push is refused once against b's newer revision, merged, and then pushed, so both
        // counters read 1.
        assertEquals(1, r.conflicts);
        assertEquals(1, r.pushed);
        NbSync.syncOnce(b, s);
        // b ends with its own name Eve and a's note late, merged field by field.
        assertEquals("Eve", b.get("x").name);
        assertEquals("late", b.get("x").note);
    }

    @Test public void refusedIsBlockedAndNotSentAgainUntilChanged() throws Exception {
        NbSync.Server s = member("family", true);
        Book b = new Book(new Object());
        b.add(entry("p", "Diary", "me", 0));
        NbSync.Result r = NbSync.syncOnce(b, s);
        // A family member may not receive a "me" entry: it is blocked, counted in the book, and
        // leaves no work behind.
        assertEquals(1, r.blocked.size());
        assertEquals(1, b.blockedCount());
        assertFalse(b.hasWork());
        int calls = server.calls();
        assertTrue(NbSync.syncOnce(b, s).blocked.isEmpty());
        assertEquals(calls + 2, server.calls());       // me and changes, no push
        // Raising the level to family is a change, so the entry is pushed and its block cleared.
        b.get("p").level = "family";
        assertEquals(1, NbSync.syncOnce(b, s).pushed);
        assertEquals(0, b.blockedCount());
    }

    @Test public void newServerUrlStartsTheSyncStateOver() throws Exception {
        NbSync.Server s = member("me", true);
        Book b = new Book(new Object());
        // The stored URL differs from server.url(), which makes the round treat its sync state as
        // stale.
        b.syncUrl = "http://old.example.com/";
        b.seq = 77;
        b.add(entry("kept", "Kim", "family", 9));
        Entry gone = entry("gone", "Gus", "family", 9);
        gone.deleted = true;
        b.add(gone);
        NbSync.Result r = NbSync.syncOnce(b, s);
        assertEquals(server.url(), b.syncUrl);
        // An entry deleted locally against the old server is dropped, not sent.
        assertNull(b.get("gone"));
        assertEquals(1, r.pushed);              // sent as new, not against the old server's rev 9
        // Revision 9 belonged to the old server; kept now holds rev 1 from the new one.
        assertEquals(1, b.get("kept").sync.rev);
    }

    @Test public void changesComeInPagesAndHiddenOnesLeave() throws Exception {
        NbSync.Server me = member("me", true), fam = member("family", false);
        Book a = new Book(new Object()), b = new Book(new Object());
        // 501 entries, one more than a page of 500, put straight into recs.
        for (int i = 0; i < 501; i++) a.recs.put("e" + i, entry("e" + i, "N" + i, "family", 0));
        assertEquals(501, NbSync.syncOnce(a, me).pushed);
        assertEquals(501, NbSync.syncOnce(b, fam).pulled);   // more than one page of 500
        // Both pages were read, so b's seq reaches 501.
        assertEquals(501, b.seq);
        // Moving e7 to "me" hides it from the read-only family member, whose next round removes
        // it; write is false because that member was made without write access.
        a.get("e7").level = "me";
        NbSync.syncOnce(a, me);
        NbSync.Result r = NbSync.syncOnce(b, fam);
        assertEquals(1, r.removed);
        assertNull(b.get("e7"));
        assertFalse(r.write);
    }

    @Test public void automaticRoundsWaitForQuietTickAndStopWhenOff() throws Exception {
        Store.resetForTest();
        Context app = RuntimeEnvironment.getApplication();
        // Its own temporary config file keeps this runner's state apart from other tests.
        SyncRunner r = SyncRunner.forTest(app, File.createTempFile("sync", ".json"));
        server = new SyncServer(0);
        assertTrue(r.connect(server.add("Me", "me", true)));
        SyncJobTest.settle(r);
        Store.add(app, entry("k", "Kai", "me", 0));
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // 3.9 s after the change no round has started; 0.2 s more crosses the 4 s mark and one
        // has.
        main.idleFor(Duration.ofMillis(3900));
        assertFalse(r.busy());                   // debounced: 4 s after the last change
        main.idleFor(Duration.ofMillis(200));
        assertTrue(r.busy());
        SyncJobTest.settle(r);
        assertFalse(Book.isDirty(Store.find(app, "k")));
        r.onFront();
        // Within 2.1 s of coming to the front a round has started.
        main.idleFor(Duration.ofMillis(2100));
        assertTrue(r.busy());                    // the foreground tick
        SyncJobTest.settle(r);
        // With automatic rounds off, a change and 60 s of looper time start none.
        r.cfg.setAuto(false);
        Store.add(app, entry("m", "Mo", "me", 0));
        main.idleFor(Duration.ofSeconds(60));
        assertFalse(r.busy());
        r.cfg.setAuto(true);
        r.onBack();
        assertTrue(r.busy());                    // one last round on the way to the background
        SyncJobTest.settle(r);
    }

    @Test public void configRules() throws Exception {
        File f = File.createTempFile("sync", ".json");
        SyncConfig c = new SyncConfig(f);
        // A config with nothing connected allows "me" and defaults to it.
        assertTrue(c.allows("me"));
        assertEquals("me", c.defaultLevel());
        c.connect(NbSync.parseCode("https://nb.example.com|" + "t".repeat(24)));
        assertTrue(c.allows("me"));              // role unknown: nothing is held back
        assertTrue(c.write());
        NbSync.Code pub = NbSync.parseCode("https://nb.example.com|" + "p".repeat(24));
        // The role is set by hand to public: no write access, family not allowed, default level
        // public.
        pub.role = "public";
        c.connect(pub);
        assertFalse(c.write());
        assertFalse(c.allows("family"));
        assertEquals("public", c.defaultLevel());
        NbSync.Result ok = new NbSync.Result();
        ok.role = "family";
        ok.write = true;
        // A successful round reporting family with write widens the config to family, turns off
        // "me", and stores 1234 as the last time, read back below.
        c.ok(ok, 1234);
        assertTrue(c.allows("family"));
        assertFalse(c.allows("me"));
        assertEquals("family", c.defaultLevel());
        // An http 503 does not pause rounds; a wrongcode failure does.
        c.failed(new NbSync.Fail("http", "503"));
        assertFalse(c.paused());
        c.failed(new NbSync.Fail("wrongcode", ""));
        assertTrue(c.paused());
        c.setAuto(false);
        // A new instance over the same file reads back token, role, last error, last time and the
        // auto flag, but not the pause.
        SyncConfig again = new SyncConfig(f);
        assertEquals(pub.token, again.token());
        assertEquals("family", again.role());
        assertEquals("wrongcode", again.lastError());
        assertEquals(1234, again.last());
        assertFalse(again.auto());
        assertFalse(again.paused());             // a restart tries again
        c.disconnect();
        // After disconnect the same file yields a config that is no longer configured.
        assertFalse(new SyncConfig(f).configured());
    }
}
