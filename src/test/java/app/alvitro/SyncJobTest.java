/*
 * Runs the settings page's sync section end to end against a SyncServer that each test instance
 * starts in a field initialiser and stops afterwards. syncJob enters codes, presses sync now and
 * disconnects through the UI, while a plain Book synced with NbSync.syncOnce acts as a second
 * install sharing the server. Sync rounds run off the main thread and post back to it, so settle
 * alternates idling the main looper with polling busy. After the test the app's sync config is
 * disconnected, since it is kept in a file.
 */
package app.alvitro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Looper;
import android.widget.EditText;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.SyncServer;

/** Settings › Book sync against the stand-in server, a second install being a plain Book. */
@RunWith(RobolectricTestRunner.class)
public class SyncJobTest {
    /**
     * A fresh server per test, since JUnit creates a new instance for each test; start() rethrows
     * any failure unchecked so it can sit in a field initialiser.
     */
    private final SyncServer server = start();
    private MainActivity a;
    private SyncRunner runner;

    private static SyncServer start() {
        try {
            return new SyncServer(0);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @After public void stop() {
        server.stop();
        SyncRunner.get(RuntimeEnvironment.getApplication()).cfg.disconnect();   // later tests start unconnected
    }

    @Test public void syncJob() throws Exception {
        a = Screens.start();
        runner = SyncRunner.get(a);
        Screens.click(a.getWindow().getDecorView(), a.getString(R.string.settings));
        // A second member with level "me" and write access, whose URL and token let Book b sync
        // with the same server.
        NbSync.Code other = NbSync.parseCode(server.add("Ola", "me", true));
        Book b = new Book(new Object());
        NbSync.Server bs = new NbSync.Server(other.url, other.token);

        // A bad code is refused; a good one pasted connects and runs a first round.
        field().setText("not a code");
        click(R.string.use_code);
        assertEquals(a.getString(R.string.code_bad), ShadowToast.getTextOfLatestToast());
        ClipboardManager cm = a.getSystemService(ClipboardManager.class);
        // A valid code for member Anna at family level; paste reads it from the clipboard,
        // connects and starts a first round.
        cm.setPrimaryClip(ClipData.newPlainText("", server.add("Anna", "family", true)));
        click(R.string.paste);
        settle();
        String who = a.getString(R.string.sync_connected, "Anna · " + a.getString(R.string.lvl_family));
        assertTrue(shown(), shown().contains(who));
        // sync_last is formatted with an empty argument and trimmed, so only its fixed text is
        // checked, whatever time is shown.
        assertTrue(shown(), shown().contains(a.getString(R.string.sync_last, "").trim()));

        // This install → the other, and back.
        Entry e = entry("+46701234567", "Mormor", "family");
        Store.add(a, e);
        click(R.string.sync_now);
        settle();
        // The first pass goes from this install to b, then b adds Morfar and pushes it back.
        NbSync.syncOnce(b, bs);
        assertEquals("Mormor", b.get(e.id).name);
        Entry f = entry("+46709876543", "Morfar", "family");
        b.add(f);
        NbSync.syncOnce(b, bs);
        click(R.string.sync_now);
        settle();
        assertEquals("Morfar", Store.find(a, f.id).name);

        // The same field edited on both: the server's text stays, ours goes into details.
        b.get(e.id).name = "Farmor";
        b.changed();
        NbSync.syncOnce(b, bs);
        Entry mine = Store.find(a, e.id);
        mine.name = "Mommo";
        Store.update(a, mine);
        click(R.string.sync_now);
        settle();
        // The other install's Farmor reached the server first and wins; the local Mommo is not
        // lost but kept in details, and the next check shows it reaches b too.
        assertEquals("Farmor", Store.find(a, e.id).name);
        assertTrue(Store.find(a, e.id).details.contains("Mommo"));
        NbSync.syncOnce(b, bs);
        assertTrue(b.get(e.id).details.contains("Mommo"));

        // A private entry is refused for a family member and counted as blocked.
        Store.add(a, entry("+46705550000", "Dagbok", "me"));
        click(R.string.sync_now);
        settle();
        // Dagbok has level "me", above what a family member may share, so the round counts one
        // blocked entry.
        assertTrue(shown(), shown().contains(a.getString(R.string.sync_blocked, 1)));

        // Disconnect asks first.
        click(R.string.disconnect);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.disconnect_ask), shadowOf(d).getMessage().toString());
        // The confirming button; only after it does the page show sync_off.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(shown().contains(a.getString(R.string.sync_off)));

        // A token the server doesn't know: the problem is shown and automatic rounds pause.
        field().setText(server.url() + "|" + "x".repeat(32));
        // The code has the server's real URL but a 32-character token the server never issued.
        click(R.string.use_code);
        settle();
        assertTrue(shown(), shown().contains(a.getString(R.string.sync_problem, a.getString(R.string.err_wrongcode))));
        assertTrue(shown().contains(a.getString(R.string.sync_paused)));
        // Calls are counted before a change and a 40 s wait, longer than the 4 s debounce, so an
        // unchanged count shows no automatic round ran while paused.
        int calls = server.calls();
        Store.add(a, entry("+46701112223", "Ny", "family"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        assertEquals(calls, server.calls());
    }

    private static Entry entry(String number, String name, String level) {
        Entry e = new Entry();
        e.number = number;
        e.name = name;
        e.level = level;
        return e;
    }

    /** Waits for the round on the sync thread, running what it posts to the main thread. */
    private void settle() throws InterruptedException {
        settle(runner);
    }

    /**
     * Up to 1000 passes of 10 ms, about ten seconds; the looper is idled before reading busy so
     * what the round posted runs first. Static so SyncRulesTest can reuse it.
     */
    static void settle(SyncRunner runner) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!runner.busy()) return;
            Thread.sleep(10);
        }
        fail("sync round did not finish");
    }

    private String shown() {
        return Screens.texts(a.settings);
    }

    private EditText field() {
        return Screens.field(a.settings, a.getString(R.string.sync_code_hint));
    }

    private void click(int res) {
        Screens.click(a.settings, a.getString(res));
    }
}
