/*
 * Hosts three views (the entry list, the entry detail and the settings panel) inside one root
 * frame, placed side by side on wide tablets and stacked otherwise. The selected entry id is the
 * shared state: select, deselect and changed keep the detail pane and the list in step with it,
 * and it survives recreation through the saved-instance bundle. A sync listener is attached only
 * between onResume and onPause and redraws the screens when a sync changes the book.
 * onActivityResult routes each returning request code to card scanning, contact saving, file
 * picking or backup import.
 */
package app.alvitro;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

public class MainActivity extends Activity {
    /**
     * Id of the entry shown in the detail pane, or null for none; build and changed set it back to
     * null when Store.find no longer finds it.
     */
    String selectedId;
    /**
     * Entry id waiting for the contact result; onActivityResult reads it once and clears it.
     */
    String pendingContact;
    File cardFile;
    Consumer<CardParser.Card> cardCallback;
    /**
     * Taken and cleared in onActivityResult before the result is checked, so a cancelled pick
     * never leaves a stale callback behind.
     */
    Consumer<Importer.Result> pickCallback;
    EntriesView entries;
    DetailView detail;
    SettingsView settings;
    private FrameLayout root;

    // After a sync that changed the book: refresh the screens and, if the
    // selected entry changed or is gone, follow it.
    private final SyncRunner.Listener syncListener = (res, err) -> {
        // Runs on every callback, including errors and syncs that changed nothing, before the
        // early return.
        settings.fillSync(false);
        if (res == null || !res.bookChanged()) return;
        entries.refresh();
        settings.refresh();
        if (selectedId == null) return;
        Entry cur = Store.find(this, selectedId);
        // The detail pane is redrawn only when the stamp of the stored entry differs from the
        // stamp of the one on screen.
        if (cur == null) deselect();
        else if (!DetailView.stamp(cur).equals(detail.stamp())) detail.show(cur);
    };

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        getWindow().setBackgroundDrawable(new ColorDrawable(Ui.BG));
        // A non-null bundle means recreation, so the selection is restored and the launching
        // intent is not handled a second time.
        if (b != null) {
            selectedId = b.getString("selected");
            pendingContact = b.getString("pending_contact");
        }
        // createViews must run before build, because build reads the settings visibility.
        createViews();
        build();
        registerBackGesture();
        if (b == null) handleIntent(getIntent());
    }

    @Override protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        if (selectedId != null) out.putString("selected", selectedId);
        if (pendingContact != null) out.putString("pending_contact", pendingContact);
    }

    @Override protected void onNewIntent(Intent i) {
        super.onNewIntent(i);
        setIntent(i);
        handleIntent(i);
    }

    @Override protected void onStart() {
        super.onStart();
        UpdateCheck.auto(this);
    }

    @Override protected void onResume() {
        super.onResume();
        // Refreshing here picks up changes made while the activity was in the background.
        entries.refresh();
        settings.refresh();
        SyncRunner r = SyncRunner.get(this);
        // Adding here and removing in onPause means sync callbacks reach only the foreground
        // activity; onFront and onBack report that state to the runner.
        r.addListener(syncListener);
        r.onFront();
    }

    @Override protected void onPause() {
        super.onPause();
        SyncRunner r = SyncRunner.get(this);
        r.removeListener(syncListener);
        r.onBack();
    }

    @Override public void onConfigurationChanged(Configuration c) {
        super.onConfigurationChanged(c);
        // The existing views are laid out again, so turning the device can switch between one pane
        // and two.
        build();
    }

    boolean isTablet() {
        String s = Store.screen(this);
        // A stored "tablet" or "phone" choice overrides detection; otherwise a smallest width of
        // 600dp counts as a tablet.
        if (s.equals("tablet")) return true;
        if (s.equals("phone")) return false;
        return getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    boolean isWide() {
        // For example, a tablet held in portrait with a width of 600dp is a tablet but not wide
        // (that needs 700dp), so it gets the single-pane layout.
        return isTablet() && getResources().getConfiguration().screenWidthDp >= 700;
    }

    private void createViews() {
        // Set before the views are constructed.
        Ui.k = isTablet() ? 1.15f : 1.0f;
        entries = new EntriesView(this);
        detail = new DetailView(this);
        settings = new SettingsView(this);
        settings.setVisibility(View.GONE);
    }

    // Recreate all views and lay them out again, keeping the settings
    // panel open if it was.
    void rebuildAll() {
        // The null check covers a call made before any views exist.
        boolean s = settings != null && settings.getVisibility() == View.VISIBLE;
        createViews();
        build();
        settings.setVisibility(s ? View.VISIBLE : View.GONE);
        settings.refresh();
    }

    private static void detach(View v) {
        if (v != null && v.getParent() instanceof ViewGroup)
            ((ViewGroup) v.getParent()).removeView(v);
    }

    void build() {
        // Read before the views are detached and the root is replaced.
        boolean s = settings.getVisibility() == View.VISIBLE;
        // A view can have only one parent, so each is removed from the old root before being added
        // to the new one.
        detach(entries);
        detach(detail);
        detach(settings);
        root = new FrameLayout(this);
        root.setBackgroundColor(Ui.BG);
        // Keep everything off the status bar, the gesture bar, the
        // display cutouts, and above the keyboard.
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout()
                    | WindowInsetsCompat.Type.ime());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            // Consuming the insets keeps children from padding for them again.
            return WindowInsetsCompat.CONSUMED;
        });
        setContentView(root);
        ViewCompat.requestApplyInsets(root);
        Entry e = Store.find(this, selectedId);
        // A selection whose entry no longer exists is dropped here.
        if (e == null) selectedId = null;
        if (isWide()) {
            LinearLayout two = new LinearLayout(this);
            // A width of 0 with weights 4 and 5 splits the row four to five between list and
            // detail; -1 fills the parent.
            two.addView(entries, new LinearLayout.LayoutParams(0, -1, 4f));
            View line = new View(this);
            line.setBackgroundColor(Ui.BTN);
            two.addView(line, new LinearLayout.LayoutParams(Ui.dpFixed(this, 1f), -1));
            two.addView(detail, new LinearLayout.LayoutParams(0, -1, 5f));
            root.addView(two, new FrameLayout.LayoutParams(-1, -1));
            detail.setVisibility(View.VISIBLE);
        } else {
            root.addView(entries, new FrameLayout.LayoutParams(-1, -1));
            root.addView(detail, new FrameLayout.LayoutParams(-1, -1));
            detail.setVisibility(e != null ? View.VISIBLE : View.GONE);
        }
        // Added last, so the settings panel draws over both panes.
        root.addView(settings, new FrameLayout.LayoutParams(-1, -1));
        settings.setVisibility(s ? View.VISIBLE : View.GONE);
        // Called with null too, which clears the detail pane.
        detail.show(e);
        entries.refresh();
    }

    void showSettings(boolean on) {
        settings.setVisibility(on ? View.VISIBLE : View.GONE);
        if (on) settings.refresh();
    }

    void select(String id) {
        Entry e = Store.find(this, id);
        if (e == null) return;
        selectedId = id;
        detail.show(e);
        // On a single-pane layout the detail view covers the list.
        if (!isWide()) detail.setVisibility(View.VISIBLE);
        entries.refresh();
    }

    void deselect() {
        selectedId = null;
        if (!isWide()) detail.setVisibility(View.GONE);
        detail.show(null);
        entries.refresh();
    }

    // The selected entry was edited: re-show it, or drop back to the list
    // if it is gone.
    void changed() {
        Entry e = Store.find(this, selectedId);
        if (e == null) {
            selectedId = null;
            if (!isWide()) detail.setVisibility(View.GONE);
        } else if (!isWide()) {
            detail.setVisibility(View.VISIBLE);
        }
        detail.show(e);
        entries.refresh();
    }

    // Only SEND shares. The action is cleared as it is read, so the same
    // intent is not handled twice.
    private void handleIntent(Intent i) {
        if (i == null || !Intent.ACTION_SEND.equals(i.getAction())) return;
        String text = i.getStringExtra(Intent.EXTRA_TEXT);
        i.setAction(null);
        if (text == null || text.trim().isEmpty()) return;
        // A shared text whose number matches a stored entry opens that entry instead of creating a
        // duplicate.
        Entry dup = Store.findByNumber(this, Tools.findNumber(text));
        if (dup != null) {
            Toast.makeText(this, getString(R.string.already_there, dup.title()), Toast.LENGTH_LONG).show();
            select(dup.id);
        } else {
            Editor.open(this, null, text);
        }
    }

    // Pick the backup file through Android's document picker.
    void pickImportFile() {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .setType("*/*")
                .addCategory(Intent.CATEGORY_OPENABLE);
        try { startActivityForResult(i, REQ_IMPORT); }
        catch (RuntimeException e) {
            // No document picker available: tell the user rather than
            // doing nothing.
            Toast.makeText(this, R.string.import_bad, Toast.LENGTH_LONG).show();
        }
    }

    static final int REQ_IMPORT = 31;

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);

        if (req == CardScan.REQ_CAMERA || req == CardScan.REQ_GALLERY) { CardScan.onResult(this, req, res, data); return; }

        if (req == Actions.REQ_CONTACT) {
            // Taken and cleared first, so a cancelled contact save also forgets the id.
            String id = pendingContact; pendingContact = null;
            if (id != null && res == RESULT_OK) {
                Store.setInContacts(this, id, true);
                Toast.makeText(this, R.string.contact_saved, Toast.LENGTH_SHORT).show();
                changed();
            }
            return;
        }

        if (req == Actions.REQ_PICK) {
            Consumer<Importer.Result> then = pickCallback; pickCallback = null;
            if (then == null || res != RESULT_OK || data == null || data.getData() == null) return;
            Importer.Result r = Importer.read(this, data.getData());
            if (r == null) { Toast.makeText(this, R.string.fetch_failed, Toast.LENGTH_LONG).show(); return; }
            if (r.partial) Toast.makeText(this, R.string.fetch_partial, Toast.LENGTH_LONG).show();
            then.accept(r);
            return;
        }

        // Any other request code, a cancel, or a result without a URI ends here.
        if (req != REQ_IMPORT || res != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            // Read at most about 4 MiB of the file.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192]; int n;
            // The size is checked before each write, so the total can pass 4194304 bytes by up to
            // one chunk: at 4194300 bytes a full 8192-byte read is still written, giving 4202492
            // bytes, and then the loop stops. A null stream imports empty text.
            while (in != null && (n = in.read(buf)) > 0 && out.size() < 4194304) {
                out.write(buf, 0, n);
            }
            // The whole buffer is decoded at once, so a multibyte character split between chunks
            // is not broken.
            settings.importText(new String(out.toByteArray(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            Toast.makeText(this, R.string.import_bad, Toast.LENGTH_LONG).show();
        }
    }

    @Override public void onBackPressed() {
        // Back closes settings first, then on a single pane leaves the detail view, and only then
        // falls through to the default behaviour.
        if (settings.getVisibility() == View.VISIBLE) { showSettings(false); return; }
        if (!isWide() && detail.getVisibility() == View.VISIBLE) { deselect(); return; }
        super.onBackPressed();
    }

    // On API 33 and up, route the system back gesture to onBackPressed.
    private void registerBackGesture() {
        // The 0 passed is the default priority; on older versions the system calls onBackPressed
        // itself.
        if (Build.VERSION.SDK_INT >= 33)
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    0 /* priority default */, this::onBackPressed);
    }
}
