package app.alvitro;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Process-wide sync driver (singleton). Runs {@link NbSync} rounds for the
 * {@link Store}'s book on a background thread; settings through {@link SyncConfig}.
 *
 * Strategy: a local edit is debounced by 4s, but a change stream waits at most
 * 30s from its first save. While the app is in the foreground another round runs
 * every 30s (picks up external changes too); "Sync now" forces one immediately.
 * A change during a round leads to one more debounced round afterwards.
 * Going to the background stops the clock and runs one final round.
 */
final class SyncRunner {

    /** Runs on the main thread; both null = state change (started/disconnected). */
    interface Listener {
        void onSync(NbSync.Result result, NbSync.Fail fail);
    }

    final SyncConfig cfg;
    final Context app;

    static final long DEBOUNCE_MS = 4_000;
    static final long TICK_MS = 30_000;
    /** Maximum wait from the first save in a change stream. */
    static final long BURST_MS = 30_000;

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread means rounds never overlap on the network; as a daemon thread it does not
     * keep the process alive.
     */
    private final ExecutorService net = Executors.newSingleThreadExecutor(r -> {
        Thread th = new Thread(r, "alvitro-sync");
        th.setDaemon(true);
        return th;
    });
    /**
     * Copy-on-write lets a listener remove itself during a callback.
     */
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();

    private boolean busy;
    private boolean again;       // change during a sync → repeat afterwards
    private boolean againNow;    // a manual request during a sync → manual repeat

    private boolean tickOn;      // clock runs only in the foreground
    /**
     * busy, again, tickOn and burstStart are only touched on the main thread; kick and finish post
     * there.
     */
    private long burstStart;     // start of the current change stream, 0 = idle
    private NbSync.Result lastResult; // last successful result, for the UI

    // ---- Singleton ----

    private static SyncRunner inst;

    static synchronized SyncRunner get(Context c) {
        if (inst == null) inst = new SyncRunner(c.getApplicationContext(), null);
        return inst;
    }

    /** Test hook: isolated instance with its own config file. */
    static synchronized SyncRunner forTest(Context c, File configFile) {
        // Replaces the shared instance, so kick() also reaches the test instance.
        inst = new SyncRunner(c.getApplicationContext(), configFile);
        return inst;
    }

    /** A local change was saved (called from the store, any thread). */
    static void kick(Context c) {
        SyncRunner r = get(c);
        r.main.post(r::kickSync);
    }

    private SyncRunner(Context app, File configFile) {
        this.app = app;
        // The no-backup directory keeps the token file out of Android auto backup.
        this.cfg = new SyncConfig(configFile != null ? configFile
                : new File(app.getNoBackupFilesDir(), "nb_sync.json"));
    }

    void addListener(Listener l) {
        listeners.addIfAbsent(l);
    }

    void removeListener(Listener l) {
        listeners.remove(l);
    }

    boolean busy() {
        return busy;
    }

    NbSync.Result lastResult() {
        return lastResult;
    }

    // ---- Control ----

    /** QR payload of a scan. False if it isn't a usable AlviTro code. */
    boolean connect(String raw) {
        NbSync.Code code = NbSync.parseCode(raw);
        if (!NbSync.usable(code)) return false;
        cfg.connect(code);
        // The old result belonged to the previous server.
        lastResult = null;
        syncNow();
        return true;
    }

    void disconnect() {
        cfg.disconnect();
        lastResult = null;
        // The tick keeps running; its rounds stop at the configured() check.
        main.removeCallbacks(syncRun);
        notifyAll(null, null);
    }

    private final Runnable syncRun = new Runnable() {
        @Override
        public void run() {
            // The change stream ends when its round starts; the next kick opens a new one.
            burstStart = 0;
            startRound(false);
        }
    };

    /** Every local change: keep stream start fixed and shift end by 4 s, max 30 s wait. */
    private void kickSync() {
        // With auto off or a pause active, the change is not scheduled; it goes out with the next
        // manual round.
        if (!cfg.configured() || !cfg.auto() || cfg.paused()) return;
        long now = SystemClock.uptimeMillis();
        if (burstStart == 0) burstStart = now;
        // For example, a first kick at t=0 runs at 4000. A kick at t=28000 waits min(4000, 2000) =
        // 2000. A kick at t=31000 gives max(0, -1000) = 0 and runs at once.
        long delay = Math.max(0, Math.min(DEBOUNCE_MS, burstStart + BURST_MS - now));
        // Each kick replaces the pending run, so a stream yields one round.
        main.removeCallbacks(syncRun);
        main.postDelayed(syncRun, delay);
    }

    /** Foreground: start the 30s clock; the first tick comes after 2 s. */
    void onFront() {
        // Guards against starting a second tick chain.
        if (tickOn) return;
        tickOn = true;
        main.postDelayed(tick, 2_000);
    }

    /** Background: stop the clock and any pending debounce, then run one final round. */
    void onBack() {
        tickOn = false;
        main.removeCallbacks(tick);
        main.removeCallbacks(syncRun);
        burstStart = 0;
        // Runs even without pending changes, to push anything still unsent before the app goes to
        // the background.
        startRound(false);
    }

    /** Foreground tick — at most one round per 30 seconds, skipped while a sync runs. */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // A tick posted before onBack ends the chain here.
            if (!tickOn) return;
            // A busy tick is simply dropped and does not set again.
            if (!busy) startRound(false);
            main.postDelayed(this, TICK_MS);
        }
    };

    /** "Sync now" - overrides auto and the wrong-code pause. */
    void syncNow() {
        main.removeCallbacks(syncRun);
        burstStart = 0;
        // Unpausing here also lets later automatic rounds run again.
        cfg.setPaused(false);
        startRound(true);
    }

    // ---- Round ----

    private void startRound(boolean manual) {
        if (!cfg.configured()) return;
        if (!manual && (!cfg.auto() || cfg.paused())) return;
        if (busy) {
            // Overlapping requests collapse into one follow-up handled in finish.
            again = true;
            againNow |= manual;
            return;
        }
        Book book = Store.book(app);
        NbSync.Server s = new NbSync.Server(cfg.url(), cfg.token());
        busy = true;
        // Both null tells listeners a round has started.
        notifyAll(null, null);
        net.execute(() -> {
            NbSync.Result res = null;
            NbSync.Fail fail = null;
            try {
                res = NbSync.syncOnce(book, s);
            } catch (NbSync.Fail f) {
                fail = f;
            } catch (RuntimeException e) {
                // Runtime errors are reported as a "net" failure named by exception class, so
                // finish still runs and clears busy.
                fail = new NbSync.Fail("net", e.getClass().getSimpleName());
            }
            NbSync.Result r = res;
            NbSync.Fail f = fail;
            // Results return to the main thread before any state is touched.
            main.post(() -> finish(r, f));
        });
    }

    private void finish(NbSync.Result res, NbSync.Fail fail) {
        busy = false;
        if (res != null) {
            lastResult = res;
            // last is stored in seconds.
            cfg.ok(res, System.currentTimeMillis() / 1000);
        } else if (fail != null) {
            cfg.failed(fail);
        }
        notifyAll(res, fail);
        if (again) {
            again = false;
            // A manual request runs at once; otherwise the follow-up goes through kickSync, so it
            // is debounced and respects auto and the pause.
            if (againNow) {
                againNow = false;
                startRound(true);
            } else {
                kickSync(); // synchronise this new change stream in one round
            }
        }
    }

    private void notifyAll(NbSync.Result res, NbSync.Fail fail) {
        for (Listener l : listeners) l.onSync(res, fail);
    }
}
