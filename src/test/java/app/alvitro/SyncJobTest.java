package app.alvitro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.SyncServer;

/** Job 18: Settings › Book sync against the stand-in server, a second install being a plain Book. */
@RunWith(RobolectricTestRunner.class)
public class SyncJobTest {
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
        Store.resetForTest();
        runner = SyncRunner.forTest(RuntimeEnvironment.getApplication(), File.createTempFile("sync", ".json"));
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(find(a.getWindow().getDecorView(), a.getString(R.string.settings)));
        NbSync.Code other = NbSync.parseCode(server.add("Ola", "me", true));
        Book b = new Book(new Object());
        NbSync.Server bs = new NbSync.Server(other.url, other.token);

        // A bad code is refused; a good one pasted connects and runs a first round.
        field().setText("not a code");
        click(text(R.string.use_code));
        assertEquals(a.getString(R.string.code_bad), ShadowToast.getTextOfLatestToast());
        ClipboardManager cm = a.getSystemService(ClipboardManager.class);
        cm.setPrimaryClip(ClipData.newPlainText("", server.add("Anna", "family", true)));
        click(text(R.string.paste));
        settle();
        String who = a.getString(R.string.sync_connected, "Anna · " + a.getString(R.string.lvl_family));
        assertTrue(shown(), shown().contains(who));
        assertTrue(shown(), shown().contains(a.getString(R.string.sync_last, "").trim()));

        // This install → the other, and back.
        Entry e = entry("+46701234567", "Mormor", "family");
        Store.add(a, e);
        click(text(R.string.sync_now));
        settle();
        NbSync.syncOnce(b, bs);
        assertEquals("Mormor", b.get(e.id).name);
        Entry f = entry("+46709876543", "Morfar", "family");
        b.add(f);
        NbSync.syncOnce(b, bs);
        click(text(R.string.sync_now));
        settle();
        assertEquals("Morfar", Store.find(a, f.id).name);

        // The same field edited on both: the server's text stays, ours goes into details.
        b.get(e.id).name = "Farmor";
        b.changed();
        NbSync.syncOnce(b, bs);
        Entry mine = Store.find(a, e.id);
        mine.name = "Mommo";
        Store.update(a, mine);
        click(text(R.string.sync_now));
        settle();
        assertEquals("Farmor", Store.find(a, e.id).name);
        assertTrue(Store.find(a, e.id).details.contains("Mommo"));
        NbSync.syncOnce(b, bs);
        assertTrue(b.get(e.id).details.contains("Mommo"));

        // A private entry is refused for a family member and counted as blocked.
        Store.add(a, entry("+46705550000", "Dagbok", "me"));
        click(text(R.string.sync_now));
        settle();
        assertTrue(shown(), shown().contains(a.getString(R.string.sync_blocked, 1)));

        // Disconnect asks first.
        click(text(R.string.disconnect));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.disconnect_ask), shadowOf(d).getMessage().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(shown().contains(a.getString(R.string.sync_off)));

        // A token the server doesn't know: the problem is shown and automatic rounds pause.
        field().setText(server.url() + "|" + "x".repeat(32));
        click(text(R.string.use_code));
        settle();
        assertTrue(shown(), shown().contains(a.getString(R.string.sync_problem, a.getString(R.string.err_wrongcode))));
        assertTrue(shown().contains(a.getString(R.string.sync_paused)));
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

    static void settle(SyncRunner runner) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!runner.busy()) return;
            Thread.sleep(10);
        }
        fail("sync round did not finish");
    }

    private String shown() {
        StringBuilder sb = new StringBuilder();
        collect(a.settings, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
    }

    private EditText field() {
        EditText t = find(a.settings, EditText.class);
        assertNotNull(t);
        return t;
    }

    private View text(int res) {
        return find(a.settings, a.getString(res));
    }

    /** The first shown view whose text or description is the label. */
    private static View find(View v, String label) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && label.contentEquals(((TextView) v).getText())
                || label.contentEquals(String.valueOf(v.getContentDescription()))) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), label);
                if (f != null) return f;
            }
        return null;
    }

    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T f = find(((ViewGroup) v).getChildAt(i), type);
                if (f != null) return f;
            }
        return null;
    }

    private static void click(View v) {
        assertNotNull(v);
        v.performClick();
    }
}
