/*
 * Builds the settings screen as one vertical view: a header with a back button and title sits
 * above a scrolling column of sections for sync, name source, personal phrases, the book, screen
 * size, help and updates. Choice buttons write straight to Store or SyncRunner and then call
 * refresh, or rebuildAll for the screen size; refresh reads the stored values back to recolour
 * chips and rewrite the count notes. The sync section lives in syncBox and is rebuilt by fillSync
 * only when a signature of its state changes or a rebuild is forced. Export hands the JSON to the
 * clipboard and a share chooser, and import goes through importText.
 */
package app.alvitro;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * The Settings page: sync, name sources, personal phrases, the book itself
 * (backup/import), the screen size, and help.
 */
final class SettingsView extends LinearLayout {

    /**
     * The order must match screenLabels and screenChips. Index i of all three is the same choice.
     * These strings are what Store keeps and what refresh compares against.
     */
    private static final String[] SCREENS = {"auto", "phone", "tablet"};

    /**
     * The owning activity serves as the Android context and as the target of callbacks such as
     * entries.refresh, changed, rebuildAll and pickImportFile.
     */
    private final MainActivity a;
    private final LinearLayout syncBox;
    /**
     * Index 0 is the "with contacts" choice and index 1 is the "only" choice; refresh marks
     * exactly one of them.
     */
    private final TextView[] nameChips = new TextView[2];
    private final TextView[] screenChips = new TextView[3];
    private final TextView bookNote;
    private final TextView phrasesNote;
    /**
     * The last signature drawn by fillSync. A real signature always contains two '|' separators,
     * so the initial value never matches and the first fillSync call always builds the box.
     */
    private String syncSig = "";
    /**
     * Set only while sync is not configured; fillSync sets it to null in the connected layout, and
     * useCode returns early in that case.
     */
    private FixedCursorEditText codeBox;

    SettingsView(MainActivity a) {
        super(a);
        this.a = a;
        setOrientation(VERTICAL);
        setBackgroundColor(Ui.BG);

        LinearLayout head = new LinearLayout(a);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(Ui.dp(a, 4), Ui.dp(a, 6), Ui.dp(a, 8), 0);
        // In these layout helpers -2 is WRAP_CONTENT and -1 is MATCH_PARENT, following Android's
        // LayoutParams constants.
        head.addView(Ui.iconButton(a, R.drawable.ic_back_arrow, "", 24, 0, Ui.TEXT,
                v -> a.onBackPressed()), Ui.lp(-2, -2, 0));
        head.addView(Ui.text(a, a.getString(R.string.settings), 22, Ui.TEXT, true),
                Ui.lp(0, -2, 1f));
        addView(head, new LayoutParams(-1, -2));

        ScrollView sv = new ScrollView(a);
        LinearLayout col = new LinearLayout(a);
        col.setOrientation(VERTICAL);
        int pad = Ui.dp(a, 16);
        col.setPadding(pad, 0, pad, pad);
        sv.addView(col);
        // A height of 0 with weight 1 makes the scroll view fill whatever height is left below the
        // header.
        addView(sv, new LayoutParams(-1, 0, 1f));

        // --- Book sync ----------------------------------------------------
        col.addView(heading(R.string.set_sync));
        syncBox = new LinearLayout(a);
        syncBox.setOrientation(VERTICAL);
        col.addView(syncBox, new LayoutParams(-1, -2));

        // --- Name source --------------------------------------------------
        col.addView(heading(R.string.set_names));
        col.addView(note(R.string.set_names_note));
        LinearLayout nc = new LinearLayout(a);
        int[] nameLabels = {R.string.names_with, R.string.names_only};
        // Each iteration copies its own withContacts value because the click lambda can only
        // capture an effectively final local.
        for (int i = 0; i < 2; i++) {
            boolean withContacts = i == 0;
            nameChips[i] = Ui.button(a, a.getString(nameLabels[i]), Ui.BTN, Ui.TEXT,
                    v -> {
                        Store.setNamesInContacts(a, withContacts);
                        refresh();
                    });
            // The outer edge gets no margin and the inner edges get 4, so the two chips share the
            // row with an 8 gap between them.
            nc.addView(nameChips[i], Ui.lpMargin(a, 0, -2, 1f,
                    i == 0 ? 0 : 4, 0, i == 1 ? 0 : 4, 0));
        }
        col.addView(nc, gap(8));

        // --- Personal phrases --------------------------------------------
        col.addView(heading(R.string.set_phrases));
        col.addView(note(R.string.set_phrases_note));
        phrasesNote = Ui.text(a, "", 13, Ui.TEXT, false);
        col.addView(phrasesNote, gap(6));
        col.addView(Ui.button(a, a.getString(R.string.edit_phrases), Ui.BTN, Ui.TEXT,
                v -> phrasesDialog()), gap(8));

        // --- The book -----------------------------------------------------
        col.addView(heading(R.string.set_book));
        bookNote = Ui.text(a, "", 13, Ui.DIM, false);
        col.addView(bookNote);
        col.addView(Ui.button(a, a.getString(R.string.empty_example), Ui.BTN, Ui.TEXT,
                v -> {
                    // addExample reports false when the example is already in the book, which
                    // picks the "already there" toast instead of "added".
                    boolean added = Store.addExample(a);
                    Toast.makeText(a, added ? R.string.example_added
                            : R.string.example_there, Toast.LENGTH_SHORT).show();
                    // The entries list is refreshed as well, so the new example appears there too
                    // and not only in this page's count.
                    a.entries.refresh();
                    refresh();
                }), gap(8));
        LinearLayout eb = new LinearLayout(a);
        eb.addView(Ui.button(a, a.getString(R.string.export), Ui.BTN, Ui.TEXT,
                v -> export()), Ui.lpMargin(a, 0, -2, 1f, 0, 0, 4, 0));
        eb.addView(Ui.button(a, a.getString(R.string.import_), Ui.BTN, Ui.TEXT,
                v -> importDialog()), Ui.lpMargin(a, 0, -2, 1f, 4, 0, 0, 0));
        col.addView(eb, gap(8));
        col.addView(note(R.string.set_book_note), gap(6));

        // --- Screen -------------------------------------------------------
        col.addView(heading(R.string.screen_title));
        col.addView(note(R.string.screen_note));
        LinearLayout sc = new LinearLayout(a);
        int[] screenLabels = {R.string.screen_auto, R.string.screen_phone, R.string.screen_tablet};
        for (int i = 0; i < 3; i++) {
            // The stored key is copied into a per-iteration local so each chip's lambda saves its
            // own SCREENS value.
            String s = SCREENS[i];
            screenChips[i] = Ui.button(a, a.getString(screenLabels[i]), Ui.BTN, Ui.TEXT,
                    v -> {
                        // The choice is saved first, then the activity is asked to rebuild its
                        // views; this handler does not call refresh itself.
                        Store.setScreen(a, s);
                        a.rebuildAll();
                    });
            // Margins follow the same pattern as the name chips: 0 at both outer edges, 4 on every
            // inner side.
            sc.addView(screenChips[i], Ui.lpMargin(a, 0, -2, 1f,
                    i == 0 ? 0 : 4, 0, i == 2 ? 0 : 4, 0));
        }
        col.addView(sc, gap(8));

        // --- Help ---------------------------------------------------------
        col.addView(heading(R.string.help_title));
        LinearLayout hb = new LinearLayout(a);
        hb.addView(Ui.button(a, a.getString(R.string.help), Ui.BTN, Ui.TEXT,
                v -> Dialogs.text(a, a.getString(R.string.help), a.getString(R.string.help_text))),
                Ui.lpMargin(a, 0, -2, 1f, 0, 0, 4, 0));
        hb.addView(Ui.button(a, a.getString(R.string.about), Ui.BTN, Ui.TEXT,
                v -> {
                    // If the package lookup throws, the version stays an empty string and the
                    // About dialog is still shown.
                    String ver = "";
                    try {
                        ver = a.getPackageManager().getPackageInfo(a.getPackageName(), 0).versionName;
                    } catch (Exception ignored) {
                    }
                    About.show(a, "📒", a.getString(R.string.app_name), ver, a.getString(R.string.about_tagline));
                }),
                Ui.lpMargin(a, 0, -2, 1f, 4, 0, 4, 0));
        hb.addView(Ui.button(a, a.getString(R.string.terms), Ui.BTN, Ui.TEXT,
                v -> License.show(a)), Ui.lpMargin(a, 0, -2, 1f, 4, 0, 0, 0));
        col.addView(hb, gap(8));

        col.addView(heading(R.string.set_update_title));
        col.addView(note(R.string.set_update_note));
        col.addView(Ui.button(a, UpdateCheck.label(a) + " · " + UpdateCheck.versionLine(a), Ui.BTN,
                Ui.TEXT, v -> UpdateCheck.status(a)), gap(8));

        // This runs last because refresh reads every chip and note field, so all of them must
        // already be assigned.
        refresh();
    }

    /**
     * Section titles use accent colour with extra space above, which visually separates one
     * section from the next.
     */
    private TextView heading(int res) {
        TextView t = Ui.text(a, a.getString(res), 16, Ui.ACCENT, true);
        t.setPadding(0, Ui.dp(a, 22), 0, Ui.dp(a, 4));
        return t;
    }

    private TextView note(int res) {
        TextView t = Ui.text(a, a.getString(res), 13, Ui.DIM, false);
        t.setLineSpacing(0, 1.1f);
        return t;
    }

    /**
     * Full-width, wrap-height layout params whose only margin is the given top gap, before dp
     * conversion by Ui.lpMargin.
     */
    private LinearLayout.LayoutParams gap(int top) {
        return Ui.lpMargin(a, -1, -2, 0f, 0, top, 0, 0);
    }

    // ---------------------------------------------------------------------

    void refresh() {
        // Only one of the two name chips can be on, since the second gets the negated value.
        boolean withC = Store.namesInContacts(a);
        mark(nameChips[0], withC);
        mark(nameChips[1], !withC);

        String cur = Store.screen(a);
        // If the stored screen value matches none of SCREENS, no screen chip is marked.
        for (int i = 0; i < 3; i++) mark(screenChips[i], SCREENS[i].equals(cur));

        bookNote.setText(a.getString(R.string.book_count, Store.all(a).size()));
        phrasesNote.setText(a.getString(R.string.phrases_count, Store.commonPhrases(a).size()));

        // Passing false lets the sync box stay untouched when nothing about sync has changed since
        // the last draw.
        fillSync(false);
    }

    /**
     * Any role other than "family" or "public" falls back to the "me" label; stateText handles an
     * empty role before calling this.
     */
    private String levelName(String role) {
        if ("family".equals(role)) return a.getString(R.string.lvl_family);
        if ("public".equals(role)) return a.getString(R.string.lvl_public);
        return a.getString(R.string.lvl_me);
    }

    /**
     * Each nonzero counter adds one phrase, joined with ", ". For example, pulled 3, pushed 0,
     * conflicts 1 and removed 0 give two parts, fetched then merged. When all four counters are
     * zero, the "nothing" message is used instead.
     */
    private String resultText(NbSync.Result r) {
        java.util.List<String> parts = new java.util.ArrayList<>();
        if (r.pulled > 0) parts.add(a.getString(R.string.sync_fetched, r.pulled));
        if (r.pushed > 0) parts.add(a.getString(R.string.sync_sent, r.pushed));
        if (r.conflicts > 0) parts.add(a.getString(R.string.sync_merged, r.conflicts));
        if (r.removed > 0) parts.add(a.getString(R.string.sync_removed, r.removed));
        return parts.isEmpty() ? a.getString(R.string.sync_nothing) : android.text.TextUtils.join(", ", parts);
    }

    /**
     * The saved error is split at its first colon into a code and a detail. For example,
     * "http:503" becomes code "http" with detail "503". A value such as "notallowed" with no colon
     * gets an empty detail, so no suffix is added. Any unrecognised code falls through to the
     * generic network message.
     */
    private String errorText(String saved) {
        int colon = saved.indexOf(':');
        String code = colon < 0 ? saved : saved.substring(0, colon);
        String detail = colon < 0 ? "" : saved.substring(colon + 1);
        switch (code) {
            case "wrongcode":
                return a.getString(R.string.err_wrongcode);
            case "notallowed":
                return a.getString(R.string.err_notallowed) + (detail.isEmpty() ? "" : ": " + detail);
            case "many":
                return a.getString(R.string.err_many);
            case "answer":
                return a.getString(R.string.err_answer);
            case "http":
                return a.getString(R.string.err_http, detail);
            default:
                return a.getString(R.string.err_net);
        }
    }

    private String stateText() {
        SyncRunner r = SyncRunner.get(a);
        SyncConfig c = r.cfg;
        // When sync is not configured, the only state shown is the "off" text; none of the lines
        // below are added.
        if (!c.configured()) return a.getString(R.string.sync_off);
        StringBuilder sb = new StringBuilder();
        // The name, when present, is prefixed with " · " before the role label, and an empty role
        // shows the "unknown" text.
        sb.append(a.getString(R.string.sync_connected,
                (c.name().isEmpty() ? "" : c.name() + " · ")
                        + (c.role().isEmpty() ? a.getString(R.string.sync_role_unknown) : levelName(c.role()))));
        if (!c.write()) sb.append("\n").append(a.getString(R.string.sync_readonly));
        // A running sync takes priority: while busy, neither the last error nor the last-sync time
        // is shown. When not busy, a stored error hides the last-sync line.
        if (r.busy()) sb.append("\n").append(a.getString(R.string.syncing));
        else if (!c.lastError().isEmpty()) {
            sb.append("\n").append(a.getString(R.string.sync_problem, errorText(c.lastError())));
        } else if (c.last() > 0) {
            String when = java.text.DateFormat.getDateTimeInstance(
                    java.text.DateFormat.SHORT, java.text.DateFormat.SHORT).format(
                    new java.util.Date(c.last() * 1000L));
            sb.append("\n").append(a.getString(R.string.sync_last, when));
            if (r.lastResult() != null) sb.append(" - ").append(resultText(r.lastResult()));
        }
        // The blocked count and paused notes are appended after the status line whenever they
        // apply, whether or not a sync is running.
        int blocked = Store.book(a).blockedCount();
        if (blocked > 0) sb.append("\n").append(a.getString(R.string.sync_blocked, blocked));
        if (c.paused()) sb.append("\n").append(a.getString(R.string.sync_paused));
        return sb.toString();
    }

    /** Rebuilds the sync box; skipped when not forced and its state is unchanged. */
    void fillSync(boolean force) {
        SyncRunner r = SyncRunner.get(a);
        SyncConfig c = r.cfg;
        // The auto flag is added to the signature because stateText does not mention it, so
        // toggling auto still changes the signature and triggers a rebuild.
        String sig = stateText() + "|" + c.configured() + "|" + c.auto();
        if (!force && sig.equals(syncSig)) return;
        syncSig = sig;
        // Everything in the box is rebuilt from scratch each time, so there is no stale mix of
        // configured and unconfigured controls.
        syncBox.removeAllViews();
        syncBox.addView(note(R.string.set_sync_note));
        TextView state = Ui.text(a, stateText(), 14, Ui.TEXT, false);
        syncBox.addView(state, gap(8));

        if (!c.configured()) {
            // A rebuild replaces this field, so any text typed into it before a forced rebuild is
            // not kept.
            codeBox = Dialogs.field(a, a.getString(R.string.sync_code_hint), "", true);
            codeBox.setMinLines(3);
            syncBox.addView(codeBox, gap(8));
            LinearLayout row = new LinearLayout(a);
            row.addView(Ui.button(a, a.getString(R.string.paste), Ui.BTN, Ui.TEXT, v -> {
                ClipboardManager cm = (ClipboardManager)
                        a.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
                // Each step of the chain guards the next: no clipboard service, no clip, or an
                // empty clip all end with t set to null.
                CharSequence t = cm != null && cm.hasPrimaryClip() && cm.getPrimaryClip() != null
                        && cm.getPrimaryClip().getItemCount() != 0
                        ? cm.getPrimaryClip().getItemAt(0).coerceToText(a) : null;
                if (t == null || t.toString().trim().isEmpty()) {
                    Toast.makeText(a, R.string.ed_paste_none, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Pasting fills the field and then immediately tries to connect with that code.
                codeBox.setText(t);
                useCode();
            }), Ui.lpMargin(a, 0, -2, 1f, 0, 0, 4, 0));
            row.addView(Ui.button(a, a.getString(R.string.use_code), Ui.ACCENT, Color.BLACK,
                    v -> useCode()), Ui.lpMargin(a, 0, -2, 1f, 4, 0, 0, 0));
            syncBox.addView(row, gap(8));
            // The unconfigured layout stops here, without the sync-now, auto and disconnect
            // controls.
            return;
        }
        codeBox = null;

        syncBox.addView(Ui.button(a, a.getString(R.string.sync_now), Ui.ACCENT, Color.BLACK,
                v -> {
                    // After starting the sync, a non-forced fillSync redraws the box only if the
                    // state text has changed, for example to show it as busy.
                    r.syncNow();
                    Toast.makeText(a, R.string.syncing, Toast.LENGTH_SHORT).show();
                    fillSync(false);
                }), gap(10));

        LinearLayout auto = new LinearLayout(a);
        auto.setGravity(Gravity.CENTER_VERTICAL);
        auto.addView(Ui.text(a, a.getString(R.string.set_auto), 15, Ui.TEXT, false),
                Ui.lp(0, -2, 1f));
        auto.addView(Ui.chip(a, a.getString(R.string.on), c.auto(), v -> {
            c.setAuto(true);
            fillSync(true);
        }));
        auto.addView(Ui.chip(a, a.getString(R.string.off), !c.auto(), v -> {
            c.setAuto(false);
            fillSync(true);
        }), Ui.lpMargin(a, -2, -2, 0f, 6, 0, 0, 0));
        syncBox.addView(auto, gap(10));
        syncBox.addView(Ui.text(a, a.getString(R.string.set_auto_note), 12, Ui.DIM, false),
                gap(2));

        syncBox.addView(Ui.button(a, a.getString(R.string.disconnect), Ui.BTN, Ui.WARN,
                v -> Dialogs.confirm(a, a.getString(R.string.disconnect),
                        a.getString(R.string.disconnect_ask), R.string.disconnect, () -> {
                            // Forcing the rebuild after disconnecting switches the box back to the
                            // code-entry layout.
                            r.disconnect();
                            fillSync(true);
                        })), gap(12));
    }

    private void useCode() {
        if (codeBox == null) return;
        // On success the box is rebuilt into the connected layout; on failure the field and its
        // text stay in place so the code can be corrected.
        if (SyncRunner.get(a).connect(codeBox.getText().toString())) {
            Toast.makeText(a, R.string.code_ok, Toast.LENGTH_SHORT).show();
            fillSync(true);
        } else {
            Toast.makeText(a, R.string.code_bad, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A selected chip gets an accent background with black text; an unselected one gets the plain
     * button colour with normal text.
     */
    private void mark(TextView t, boolean on) {
        Ui.pressable(t, on ? Ui.ACCENT : Ui.BTN, 10, a);
        t.setTextColor(on ? Color.BLACK : Ui.TEXT);
    }

    /** Dialog for editing the common phrases. */
    private void phrasesDialog() {
        LinearLayout col = new LinearLayout(a);
        col.setOrientation(VERTICAL);
        int pad = Ui.dpFixed(a, 16);
        col.setPadding(pad, pad, pad, pad);
        col.addView(Ui.text(a, a.getString(R.string.set_phrases), 18, Ui.ACCENT, true));
        col.addView(Ui.text(a, a.getString(R.string.ed_phrases_note), 13, Ui.DIM, false),
                gap(6));
        // Current phrases are joined into one editable text, and on save Tools.lines splits the
        // text back into a list.
        FixedCursorEditText box = Dialogs.field(a, a.getString(R.string.ed_phrases),
                Tools.join(Store.commonPhrases(a)), true);
        box.setMinLines(6);
        col.addView(box, gap(10));

        ScrollView sv = new ScrollView(a);
        sv.addView(col);
        AlertDialog dlg = new AlertDialog.Builder(a,
                AlertDialog.THEME_DEVICE_DEFAULT_DARK).setView(sv).create();
        LinearLayout bar = new LinearLayout(a);
        bar.addView(Ui.button(a, a.getString(R.string.save), Ui.ACCENT, Color.BLACK, v -> {
            // After saving, the dialog closes, the activity is told data changed, and refresh
            // updates the phrase count note.
            Store.setCommonPhrases(a, Tools.lines(box.getText().toString()));
            dlg.dismiss();
            a.changed();
            refresh();
        }), Ui.lpMargin(a, 0, -2, 1f, 0, 0, 4, 0));
        bar.addView(Ui.button(a, a.getString(R.string.cancel), Ui.BTN, Ui.TEXT,
                v -> dlg.dismiss()), Ui.lpMargin(a, 0, -2, 1f, 4, 0, 0, 0));
        col.addView(bar, gap(12));
        dlg.show();
        // The window background is swapped for a rounded card shape when the dialog has a window.
        if (dlg.getWindow() != null)
            dlg.getWindow().setBackgroundDrawable(Ui.round(Ui.CARD, 12, a));
    }

    /** Export: the text goes to the clipboard, and the system share sheet opens too. */
    private void export() {
        // The same JSON text goes to both the clipboard and the share intent. If there is no
        // clipboard service, only the copy step is skipped; the toast still shows.
        String json = Store.exportJson(a);
        ClipboardManager cm = (ClipboardManager)
                a.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("alvitro", json));
        Toast.makeText(a, R.string.export_copied, Toast.LENGTH_SHORT).show();
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, a.getString(R.string.app_name))
                .putExtra(Intent.EXTRA_TEXT, json);
        a.startActivity(Intent.createChooser(send, a.getString(R.string.export)));
    }

    /** Import: paste the text, or pick the export file. */
    private void importDialog() {
        LinearLayout col = new LinearLayout(a);
        col.setOrientation(VERTICAL);
        int pad = Ui.dpFixed(a, 16);
        col.setPadding(pad, pad, pad, pad);
        col.addView(Ui.text(a, a.getString(R.string.import_), 18, Ui.ACCENT, true));
        col.addView(Ui.text(a, a.getString(R.string.import_note), 13, Ui.DIM, false),
                gap(6));

        // Pre-fill with the clipboard if it looks like an export file.
        String pre = "";
        ClipboardManager cm = (ClipboardManager)
                a.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        if (cm != null && cm.hasPrimaryClip() && cm.getPrimaryClip() != null
                && cm.getPrimaryClip().getItemCount() > 0) {
            CharSequence t = cm.getPrimaryClip().getItemAt(0).coerceToText(a);
            // The field is pre-filled only when the clipboard text contains the "entries" key in
            // quotes; otherwise it starts empty.
            if (t != null && t.toString().contains("\"entries\"")) pre = t.toString();
        }
        FixedCursorEditText box = Dialogs.field(a, a.getString(R.string.import_hint), pre, true);
        // Capping the field at six lines keeps the dialog short even when a long export is pasted
        // in.
        box.setMaxLines(6);
        col.addView(box, gap(10));

        ScrollView sv = new ScrollView(a);
        sv.addView(col);
        AlertDialog dlg = new AlertDialog.Builder(a,
                AlertDialog.THEME_DEVICE_DEFAULT_DARK).setView(sv).create();
        col.addView(Ui.button(a, a.getString(R.string.import_), Ui.ACCENT, Color.BLACK, v -> {
            // The dialog closes only when the import succeeds, so bad text stays in the field to
            // be corrected.
            if (importText(box.getText().toString())) dlg.dismiss();
        }), gap(12));
        col.addView(Ui.button(a, a.getString(R.string.import_file), Ui.BTN, Ui.TEXT, v -> {
            // The dialog is dismissed before the activity's file picker is opened.
            dlg.dismiss();
            a.pickImportFile();
        }), gap(8));
        dlg.show();
        if (dlg.getWindow() != null)
            dlg.getWindow().setBackgroundDrawable(Ui.round(Ui.CARD, 12, a));
    }

    /** Imports the given text, and reports the result. Returns true on success. */
    boolean importText(String text) {
        // Store.importText returns null for input it rejects; otherwise the first two values of
        // the array fill the two numbers in the done message.
        int[] r = Store.importText(a, text);
        if (r == null) {
            Toast.makeText(a, R.string.import_bad, Toast.LENGTH_LONG).show();
            return false;
        }
        Toast.makeText(a, a.getString(R.string.import_done, r[0], r[1]), Toast.LENGTH_LONG).show();
        // A successful import notifies the activity and refreshes this page, so the book count
        // matches the new contents.
        a.changed();
        refresh();
        return true;
    }
}
