/*
 * Drives MainActivity's settings page under Robolectric the way a user would, through the Screens
 * helpers. Each test starts from a fresh activity with an empty book, adds entries with put, opens
 * settings by clicking its label in the entry list, then clicks chips, buttons and dialog fields
 * by their shown text. Results are read back from visible texts, chip text colour, toasts, the
 * clipboard, intents recorded by Robolectric and Store itself. The last test builds a second
 * activity after resetting Store, so only what was written to storage can reach it.
 */
package app.alvitro;

import static app.alvitro.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/** The settings page, and what survives a restart. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
    /**
     * Replaced before every test by setUp; the restart test builds its own second activity next to
     * it.
     */
    MainActivity a;

    @Before public void setUp() { a = start(); }

    /**
     * Shorthand so each check uses the resource text of the running configuration rather than a
     * literal.
     */
    private String s(int id) { return a.getString(id); }

    /**
     * Sets only name, number and people, then goes through Screens.add, which stores the entry,
     * refreshes the entry list and idles the main looper so the new row can be clicked at once.
     */
    private Entry put(String name, String number, String people) {
        Entry e = new Entry();
        e.name = name; e.number = number; e.people = people;
        return Screens.add(a, e);
    }

    /**
     * Settings is reached through its label inside the entry list view, so the entry list must be
     * the view that is showing it.
     */
    private static void settings(MainActivity m) { click(m.entries, m.getString(R.string.settings)); }

    /** A chosen chip is drawn with black text on the accent. */
    private static boolean marked(MainActivity m, int chip) {
        // The whole ARGB value is compared, so only opaque black counts; a chip that is not shown
        // makes find return null and this line throw instead of returning false.
        return ((TextView) find(m.settings, m.getString(chip))).getCurrentTextColor() == 0xFF000000;
    }

    /**
     * A substring match over texts(), so it finds a phrase inside a longer label but never sees
     * hidden views.
     */
    private static boolean shows(View v, String text) { return texts(v).contains(text); }

    private ClipboardManager clipboard() { return (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE); }

    /** The button (not a title with the same text) showing s. */
    private static View button(View v, String s) {
        if (v.getVisibility() != View.VISIBLE) return null;
        // Unlike Screens.find, the TextView itself must be clickable and no parent is tried, so a
        // dialog title showing the same word as its button is passed over.
        if (v instanceof TextView && v.isClickable() && s.equals(((TextView) v).getText().toString())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = button(((ViewGroup) v).getChildAt(i), s);
            if (f != null) return f;
        }
        return null;
    }

    /**
     * names_with is the default; after switching to names_only the contact insert must carry
     * exactly the entry name, without the people value.
     */
    @Test public void nameSourceChipsDecideTheContactName() {
        put("Anna Berg", "070-123 45 67", "Bo");
        click(a.entries, "Anna Berg");
        settings(a);
        assertTrue(marked(a, R.string.names_with));
        click(a.settings, s(R.string.names_only));
        assertTrue(marked(a, R.string.names_only));
        assertFalse(marked(a, R.string.names_with));
        // Back leaves settings and returns to the entry detail opened earlier, where the contacts
        // button is.
        a.onBackPressed();
        click(a.detail, s(R.string.to_contacts));
        // The contact insert is started for a result, so it is taken from Robolectric's record of
        // results-expecting starts.
        assertEquals("Anna Berg", shadowOf(a).getNextStartedActivityForResult().intent
                .getStringExtra(ContactsContract.Intents.Insert.NAME));
    }

    @Test public void commonPhrasesDialogAndCount() {
        put("Anna", "070-123 45 67", "Bo");
        click(a.entries, "Anna");
        settings(a);
        assertTrue(shows(a.settings, a.getString(R.string.phrases_count, 0)));
        click(a.settings, s(R.string.edit_phrases));
        // The text holds a blank line, padded spaces and a repeated line; the check below expects
        // lines trimmed, empties dropped and the duplicate removed in first-seen order, leaving
        // two phrases.
        field(dialog(), s(R.string.ed_phrases)).setText("Hi {people}\n\n On my way \nHi {people}");
        click(dialog(), s(R.string.save));
        assertNull(dialog());
        assertEquals(Arrays.asList("Hi {people}", "On my way"), Store.commonPhrases(a));
        assertTrue(shows(a.settings, a.getString(R.string.phrases_count, 2)));

        click(a.settings, s(R.string.edit_phrases));
        // Reopening shows the stored phrases joined by single newlines, not the text as typed.
        assertEquals("Hi {people}\nOn my way", field(dialog(), s(R.string.ed_phrases)).getText().toString());
        field(dialog(), s(R.string.ed_phrases)).setText("gone");
        // Cancel throws away "gone", so the stored count is still two.
        click(dialog(), s(R.string.cancel));
        assertNull(dialog());
        assertEquals(2, Store.commonPhrases(a).size());
        // The open entry offers them at once.
        a.onBackPressed();
        // The {people} placeholder is filled from the entry's people value, Bo.
        assertTrue(shows(a.detail, "Hi Bo"));
    }

    @Test public void bookCountExportAndImportByTextOrFile() throws Exception {
        Entry e = put("Anna", "070-123 45 67", "");
        settings(a);
        assertTrue(shows(a.settings, a.getString(R.string.book_count, 1)));
        // One export does three things: the JSON goes to the clipboard, a toast is shown and a
        // chooser wrapping a text/plain ACTION_SEND is started.
        click(a.settings, s(R.string.export));
        assertEquals(s(R.string.export_copied), toast());
        String json = clipboard().getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(json, json.contains("070-123 45 67"));
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND + " text/plain", send.getAction() + " " + send.getType());
        assertEquals(json, send.getStringExtra(Intent.EXTRA_TEXT));

        // Pasted text: the field starts with the export from the clipboard.
        Store.delete(a, e.id);
        // The entry was deleted straight in Store, so both views are refreshed by hand to match
        // the now empty book.
        a.entries.refresh();
        a.settings.refresh();
        click(a.settings, s(R.string.import_));
        assertEquals(json, field(dialog(), s(R.string.import_hint)).getText().toString());
        // button() is used rather than click(), since the dialog also shows the same text outside
        // its button.
        button(dialog(), s(R.string.import_)).performClick();
        // The file import below formats this string with 0 and 1 for an export whose entry already
        // exists, so the first number counts added entries and the second skipped ones.
        assertEquals(a.getString(R.string.import_done, 1, 0), toast());
        assertNull(dialog());
        assertTrue(shows(a.settings, a.getString(R.string.book_count, 1)));
        assertNotNull(find(a.entries, "Anna"));

        // Any other clipboard text is not offered; it is refused and the dialog stays.
        clipboard().setPrimaryClip(ClipData.newPlainText("x", "hello"));
        click(a.settings, s(R.string.import_));
        // The clipboard now holds plain "hello", which is not offered, so the field starts empty.
        assertEquals("", field(dialog(), s(R.string.import_hint)).getText().toString());
        field(dialog(), s(R.string.import_hint)).setText("hello");
        button(dialog(), s(R.string.import_)).performClick();
        assertEquals(s(R.string.import_bad), toast());
        assertNotNull(dialog());

        // A picked file: the same export again, so its entry is skipped.
        click(dialog(), s(R.string.import_file));
        // Choosing a file closes the dialog before the document picker is started.
        assertNull(dialog());
        IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        File f = new File(a.getCacheDir(), "alvitro.json");
        Files.write(f.toPath(), json.getBytes(StandardCharsets.UTF_8));
        // The picker's answer is given as a file URI to a cache file holding the same JSON; idle
        // lets the read and its toast run.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        idle();
        assertEquals(a.getString(R.string.import_done, 0, 1), toast());
        // Still one entry in the book: the duplicate was skipped, not added.
        assertEquals(1, Store.all(a).size());
    }

    /**
     * At this 800 by 480 dp size, auto mode shows no pick_one prompt in the detail view and tablet
     * mode does; the checks rely on that.
     */
    @Config(qualifiers = "w800dp-h480dp")
    @Test public void screenModeRebuildsTheScreens() {
        settings(a);
        String pick = s(R.string.pick_one);
        assertTrue(marked(a, R.string.screen_auto));
        assertFalse(shows(a.detail, pick));
        click(a.settings, s(R.string.screen_tablet));
        assertTrue(marked(a, R.string.screen_tablet));
        // Settings stays visible after the screens are rebuilt, so changing mode does not navigate
        // away.
        assertEquals(View.VISIBLE, a.settings.getVisibility());
        assertTrue(shows(a.detail, pick));
        click(a.settings, s(R.string.screen_phone));
        assertFalse(shows(a.detail, pick));
    }

    @Test public void helpDialog() {
        settings(a);
        click(a.settings, s(R.string.help));
        assertNotNull(find(dialog(), s(R.string.help)));
        assertNotNull(find(dialog(), s(R.string.help_text)));
        click(dialog(), s(R.string.close));
        assertNull(dialog());
    }

    @Test public void bookDraftsPhrasesAndSettingsSurviveARestart() {
        Entry e = put("Anna", "070-123 45 67", "Bo");
        click(a.entries, "Anna");
        field(a.detail, s(R.string.message_hint)).setText("See you at 5");
        Store.setCommonPhrases(a, Arrays.asList("On my way"));
        settings(a);
        click(a.settings, s(R.string.names_only));
        click(a.settings, s(R.string.screen_phone));
        // Records one open of the entry; after the restart opens is expected to be 1.
        Store.used(a, e.id);

        // A new process: only what was stored is left.
        Store.resetForTest();
        // Built directly rather than through start(), which would reset Store a second time and
        // set SyncRunner up again.
        MainActivity b = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(b.entries, "Anna");
        // The draft was only typed, never saved by a click, yet it comes back after the restart.
        assertEquals("See you at 5", field(b.detail, s(R.string.message_hint)).getText().toString());
        assertTrue(shows(b.detail, "On my way"));
        assertEquals(1, Store.find(b, e.id).opens);
        settings(b);
        assertTrue(marked(b, R.string.names_only));
        assertTrue(marked(b, R.string.screen_phone));
    }
}
