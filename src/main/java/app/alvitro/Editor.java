/*
 * Builds and runs the dark dialog that adds a phone-number entry or edits an existing one. open
 * prefills one text field per attribute, either from the entry being edited or from text split
 * into number and name. It lays the fields out with headings and wires the paste, contact-pick,
 * card-scan, level, save, cancel and delete buttons. The level picked in the chips is held in a
 * one-element array that the save handler reads. Contact and card results reach the form through
 * Form.fill, which merges into whatever is already typed. Save validates the number, switches to
 * any other entry that already owns it, then calls Store.add or Store.edit and asks the activity
 * to refresh.
 */
package app.alvitro;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;
import java.util.Map;

/** Dialog to add or edit a phone-number entry. Static namespace. */
@SuppressWarnings("deprecation")
final class Editor {

    /**
     * The private constructor keeps the class from being instantiated; everything is reached
     * through the static open.
     */
    private Editor() {}

    /**
     * Every field of the dialog, so the contact pick and the card scan can
     * fill the whole form in one step.
     */
    static final class Form {
        private final MainActivity activity;
        /**
         * These are the nine fields fill can write. Group and phrases are not among them, so a
         * contact pick or card scan never touches those two fields.
         */
        private final FixedCursorEditText number, name, people, note, url,
                note2, numbers, addresses, details;

        /** Set once a contact was picked; {@link Editor#open} writes it into the saved entry. */
        boolean fromContacts;

        /**
         * Only references are stored. The fields stay in the dialog's layout, so setText calls
         * made through the form show up directly on screen.
         */
        Form(MainActivity activity, FixedCursorEditText number, FixedCursorEditText name,
             FixedCursorEditText people, FixedCursorEditText note,
             FixedCursorEditText url, FixedCursorEditText note2,
             FixedCursorEditText numbers, FixedCursorEditText addresses,
             FixedCursorEditText details) {
            this.activity = activity;
            this.number = number;
            this.name = name;
            this.people = people;
            this.note = note;
            this.url = url;
            this.note2 = note2;
            this.numbers = numbers;
            this.addresses = addresses;
            this.details = details;
        }

        /**
         * Whitespace-only text counts as blank, so fill replaces a field that holds nothing but
         * spaces.
         */
        private static boolean blank(FixedCursorEditText f) {
            return f.getText().toString().trim().isEmpty();
        }

        /**
         * Merges a seed entry into the form: empty single fields take the
         * seed's values; numbers, addresses and details are merged and
         * de-duplicated. The seed's number becomes the main number only when
         * none is typed yet, otherwise it goes to the extra numbers.
         */
        void fill(Entry seed, boolean contact) {
            // The flag is only ever raised here. A later card scan (contact false) leaves in place
            // a flag set by an earlier contact pick.
            if (contact) fromContacts = true;
            // Example: if 123 is typed and the seed number is 456, then 456 joins the extra
            // numbers. If nothing is typed, 456 becomes the main number.
            String n = number.getText().toString().trim();
            List<Item> nums = Tools.parseItems(numbers.getText().toString());
            if (n.isEmpty() && !seed.number.isEmpty()) {
                n = seed.number;
                number.setText(n);
            } else if (!seed.number.isEmpty()) {
                nums.add(new Item("", seed.number));
            }
            nums.addAll(seed.numbers);
            // The extra numbers are rebuilt from the field's current text on each call, so
            // repeated fills add to earlier results instead of replacing them. The list is passed
            // to Tools.cleanNumbers together with the main number.
            numbers.setText(Tools.itemsText(Tools.cleanNumbers(n, nums)));
            if (blank(name)) name.setText(seed.name);
            if (blank(people)) people.setText(seed.people);
            if (blank(note)) note.setText(seed.note);
            if (blank(url)) url.setText(seed.url);
            // Because of the extra emptiness check, a space-only note2 is kept when the seed has
            // none. The four fields above are set to the seed's value even when that value is
            // empty.
            if (!seed.note2.isEmpty() && blank(note2)) note2.setText(seed.note2);
            addresses.setText(Tools.itemsText(Tools.mergeAddresses(
                    Tools.parseItems(addresses.getText().toString()), seed.addresses)));
            // Details are merged as plain text with Tools.mergeText, not as item lists like
            // numbers and addresses.
            details.setText(Tools.mergeText(details.getText().toString(), seed.details));
        }
    }

    /**
     * Dialog: add an entry ({@code edit} = null) or edit one. A number that
     * already belongs to another entry opens that entry instead.
     *
     * @return the {@link Form} linked to the dialog
     */
    static Form open(MainActivity activity, Entry edit, String newNumber) {
        // A null edit selects add mode. That choice decides the title, the initial values, the
        // starting level, which store call save makes, and whether a delete button appears.
        boolean isnew = edit == null;
        LinearLayout col = new LinearLayout(activity);
        col.setOrientation(LinearLayout.VERTICAL);
        int p = Ui.dpFixed(activity, 16);
        col.setPadding(p, p, p, p);
        col.addView(Ui.text(activity, activity.getString(isnew ? R.string.ed_add : R.string.ed_edit), 18,
                Ui.ACCENT, true));

        String number = isnew ? "" : edit.number;
        String name = isnew ? "" : edit.name;
        // newNumber only matters in add mode and is ignored when editing. A 100-character name
        // part is cut to its first 80 characters.
        if (isnew && newNumber != null && !newNumber.trim().isEmpty()) {
            // Given text is split into number and name (name capped at 80 chars).
            String[] split = Tools.split(newNumber);
            number = split[0];
            name = split[1].length() > 80 ? split[1].substring(0, 80) : split[1];
        }
        final FixedCursorEditText fNumber = Dialogs.field(
                activity, activity.getString(R.string.ed_number), number, false);
        // The phone input type brings up the dialer-style keypad for the main number.
        fNumber.setInputType(InputType.TYPE_CLASS_PHONE);
        final FixedCursorEditText fName = Dialogs.field(
                activity, activity.getString(R.string.ed_name), name, false);
        final FixedCursorEditText fPeople = Dialogs.field(
                activity, activity.getString(R.string.ed_people), isnew ? "" : edit.people, false);
        final FixedCursorEditText fGroup = Dialogs.field(
                activity, activity.getString(R.string.ed_group), isnew ? "" : edit.group, false);
        final FixedCursorEditText fNote = Dialogs.field(
                activity, activity.getString(R.string.ed_note), isnew ? "" : edit.note, true);
        final FixedCursorEditText fUrl = Dialogs.field(
                activity, activity.getString(R.string.ed_link), isnew ? "" : edit.url, false);
        fUrl.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        final FixedCursorEditText fNote2 = Dialogs.field(
                activity, activity.getString(R.string.ed_note2), isnew ? "" : edit.note2, true);
        final FixedCursorEditText fNumbers = Dialogs.field(activity,
                activity.getString(R.string.ed_numbers), isnew ? "" : Tools.itemsText(edit.numbers), true);
        fNumbers.setMinLines(2);
        final FixedCursorEditText fAddresses = Dialogs.field(activity,
                activity.getString(R.string.ed_addresses), isnew ? "" : Tools.itemsText(edit.addresses), true);
        fAddresses.setMinLines(2);
        final FixedCursorEditText fDetails = Dialogs.field(activity,
                activity.getString(R.string.ed_details), isnew ? "" : edit.details, true);
        fDetails.setMinLines(3);
        final FixedCursorEditText fPhrases = Dialogs.field(activity,
                activity.getString(R.string.ed_phrases), isnew ? "" : Tools.join(edit.phrases), true);
        fPhrases.setMinLines(3);

        Form form = new Form(activity, fNumber, fName, fPeople, fNote, fUrl,
                fNote2, fNumbers, fAddresses, fDetails);

        // The entry's data is captured when the dialog opens and later given to Store.edit. The
        // save therefore carries the state the edit started from, not whatever the stored entry
        // holds at save time.
        Map<String, Object> baseData = isnew ? null : edit.data();   // base state for Store.edit
        String baseLevel = isnew ? "me" : edit.level;
        // Level chosen in the dialog; the chips write into it.
        String[] level = {isnew ? SyncRunner.get(activity).cfg.defaultLevel() : edit.level};

        // Each heading sits 12 dp below the previous field and each field 4 dp below its heading,
        // so every label groups visually with its input.
        col.addView(label(activity, R.string.ed_number), gap(activity, 12));
        col.addView(fNumber, gap(activity, 4));

        LinearLayout fetch = new LinearLayout(activity);
        fetch.addView(Ui.button(activity, activity.getString(R.string.ed_paste),
                        Ui.BTN, Ui.TEXT, v -> {
                    // Number, name and link from one copied string (see Tools.split).
                    String text = clipboard(activity);
                    // With nothing usable on the clipboard, a toast appears and no field changes.
                    if (text.isEmpty()) {
                        Toast.makeText(activity, R.string.ed_paste_none, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    String[] parts = Tools.split(text);
                    // The number field is overwritten whenever the split finds a number, even over
                    // typed text. Name and link below only fill empty fields.
                    if (!parts[0].isEmpty()) fNumber.setText(parts[0]);
                    // A typed name is never overwritten.
                    if (fName.getText().toString().trim().isEmpty()
                            && !parts[1].isEmpty()) {
                        fName.setText(parts[1].length() > 80
                                ? parts[1].substring(0, 80) : parts[1]);
                    }
                    // The link is searched for in the whole clipboard text, not in the split
                    // parts.
                    String url = Tools.findUrl(text);
                    if (!url.isEmpty() && fUrl.getText().toString().trim().isEmpty()) {
                        fUrl.setText(url);
                    }
                }), Ui.lpMargin(activity, 0, -2, 1, 0, 0, 4, 0));
        // A picked contact fills the whole form (see fill).
        fetch.addView(Ui.button(activity, activity.getString(R.string.fetch_contacts),
                Ui.BTN, Ui.TEXT, v -> Actions.pickContact(activity, r -> form.fill(r.entry, true))),
                Ui.lpMargin(activity, 0, -2, 1, 4, 0, 0, 0));
        // The paste and contact buttons share one horizontal row. The card-scan button sits on its
        // own row beneath it.
        col.addView(fetch, gap(activity, 6));
        col.addView(Ui.button(activity, activity.getString(R.string.scan_card),
                        Ui.BTN, Ui.TEXT, v -> CardScan.start(activity,
                                card -> form.fill(card.toEntry(), false))),
                gap(activity, 6));
        col.addView(label(activity, R.string.ed_name), gap(activity, 12));
        col.addView(fName, gap(activity, 4));
        col.addView(label(activity, R.string.ed_people), gap(activity, 12));
        col.addView(fPeople, gap(activity, 4));
        col.addView(label(activity, R.string.ed_group), gap(activity, 12));
        col.addView(fGroup, gap(activity, 4));
        col.addView(label(activity, R.string.ed_level), gap(activity, 12));
        // The chip row receives the same array the save handler reads, so tapping a chip changes
        // the level that is saved.
        col.addView(levelRow(activity, level), gap(activity, 4));
        col.addView(Ui.text(activity, activity.getString(R.string.ed_level_note),
                12, Ui.DIM, false), gap(activity, 4));
        col.addView(label(activity, R.string.ed_note), gap(activity, 12));
        col.addView(fNote, gap(activity, 4));
        col.addView(label(activity, R.string.ed_link), gap(activity, 12));
        col.addView(fUrl, gap(activity, 4));
        col.addView(label(activity, R.string.ed_note2), gap(activity, 12));
        col.addView(fNote2, gap(activity, 4));
        col.addView(label(activity, R.string.ed_numbers), gap(activity, 12));
        col.addView(fNumbers, gap(activity, 4));
        col.addView(label(activity, R.string.ed_addresses), gap(activity, 12));
        col.addView(fAddresses, gap(activity, 4));
        col.addView(Ui.text(activity, activity.getString(R.string.ed_lines_note),
                12, Ui.DIM, false), gap(activity, 4));
        col.addView(label(activity, R.string.ed_details), gap(activity, 12));
        col.addView(fDetails, gap(activity, 4));
        col.addView(label(activity, R.string.ed_phrases), gap(activity, 12));
        col.addView(fPhrases, gap(activity, 4));
        col.addView(Ui.text(activity, activity.getString(R.string.ed_phrases_note),
                12, Ui.DIM, false), gap(activity, 4));

        // The long form is wrapped in a ScrollView so it can scroll, including after the keyboard
        // resizes the window.
        ScrollView sv = new ScrollView(activity);
        sv.addView(col);
        // The dialog is created before the buttons because the save, cancel and delete handlers
        // capture it to dismiss it. Views added to col afterwards still appear, since the dialog
        // shows the same view tree.
        final AlertDialog d = new AlertDialog.Builder(activity,
                AlertDialog.THEME_DEVICE_DEFAULT_DARK).setView(sv).create();

        LinearLayout buttons = new LinearLayout(activity);
        buttons.addView(Ui.button(activity, activity.getString(R.string.save),
                        Ui.ACCENT, Color.BLACK, v -> {
                    // An invalid number only shows a toast and keeps the dialog open with
                    // everything typed.
                    String n = fNumber.getText().toString().trim();
                    if (!Tools.validNumber(n)) {
                        Toast.makeText(activity, R.string.bad_number, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Number already belongs to another entry: open that one instead.
                    Entry dup = Store.findByNumber(activity, n);
                    // When editing, a match on the entry's own id is not a duplicate. Example:
                    // editing entry A with A's number saves normally, but entering B's number
                    // closes this dialog, discards its edits and opens B.
                    if (dup != null && (isnew || !dup.id.equals(edit.id))) {
                        d.dismiss();
                        Toast.makeText(activity,
                                activity.getString(R.string.already_there, dup.title()),
                                Toast.LENGTH_LONG).show();
                        open(activity, dup, null);
                        return;
                    }
                    // A new Entry is filled from every field rather than changing edit, so edit
                    // keeps its opening values for the id and title used below.
                    Entry nw = new Entry();
                    nw.number = n;
                    nw.name = fName.getText().toString().trim();
                    nw.people = fPeople.getText().toString().trim();
                    nw.group = fGroup.getText().toString().trim();
                    nw.note = fNote.getText().toString().trim();
                    nw.note2 = fNote2.getText().toString().trim();
                    String raw = fUrl.getText().toString().trim();
                    nw.url = Tools.url(raw);
                    // A non-empty link that Tools.url turns into an empty string triggers a
                    // warning, but the save still goes ahead without the link.
                    if (!raw.isEmpty() && nw.url.isEmpty()) {
                        Toast.makeText(activity, R.string.link_dropped, Toast.LENGTH_LONG).show();
                    }
                    // Extra numbers are cleaned against the main number, as in fill.
                    nw.numbers = Tools.cleanNumbers(n, Tools.parseItems(fNumbers.getText().toString()));
                    nw.addresses = Tools.parseItems(fAddresses.getText().toString());
                    nw.details = fDetails.getText().toString().trim();
                    nw.phrases = Tools.lines(fPhrases.getText().toString());

                    // On add, the chosen level and the contact flag are set on the entry itself.
                    // On edit they go to Store.edit, whose returned entry supplies the id selected
                    // below.
                    if (isnew) {
                        nw.level = level[0];
                        nw.inContacts = form.fromContacts;
                        Store.add(activity, nw);
                    } else {
                        nw = Store.edit(activity, edit.id, baseData, baseLevel,
                                nw.data(), level[0], form.fromContacts);
                    }
                    d.dismiss();
                    // The saved entry becomes the selection before the activity refreshes, so the
                    // list shows the entry just written.
                    activity.selectedId = nw.id;
                    activity.changed();
                }), Ui.lpMargin(activity, 0, -2, 1, 0, 0, 4, 0));
        buttons.addView(Ui.button(activity, activity.getString(R.string.cancel),
                Ui.BTN, Ui.TEXT, v -> d.dismiss()), Ui.lpMargin(activity, 0, -2, 1, 4, 0, 0, 0));
        col.addView(buttons, gap(activity, 16));

        // Add never offers deletion — a fresh entry has nothing to drop yet.
        if (!isnew) {
            // Nothing is deleted until the confirmation is accepted. Then the entry is removed,
            // the editor closes and the activity refreshes.
            col.addView(Ui.button(activity, activity.getString(R.string.delete),
                            Ui.BTN, Ui.WARN, v -> Dialogs.confirm(activity, edit.title(),
                                    activity.getString(R.string.delete_ask), R.string.delete, () -> {
                                        Store.delete(activity, edit.id);
                                        d.dismiss();
                                        activity.changed();
                                    })),
                    gap(activity, 8));
        }

        // Resize the dialog for the soft keyboard.
        d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // The rounded card background is applied after show.
        d.show();
        if (d.getWindow() != null) {
            d.getWindow().setBackgroundDrawable(Ui.round(Ui.CARD, 12, activity));
        }
        return form;
    }

    /** Text of the first clipboard item, or an empty string. */
    private static String clipboard(Context context) {
        // Every missing piece (service, clip, item or text) yields an empty string, which the
        // paste handler treats as an empty clipboard.
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm == null || !cm.hasPrimaryClip()) return "";
        ClipData clip = cm.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0) return "";
        // coerceToText also turns non-text items, such as a URI, into text, so those can be pasted
        // too.
        CharSequence t = clip.getItemAt(0).coerceToText(context);
        return t == null ? "" : t.toString();
    }

    /** Level chooser: three chips, the selected one highlighted, levels the config disallows greyed out. */
    private static LinearLayout levelRow(MainActivity activity, final String[] level) {
        final LinearLayout row = new LinearLayout(activity);
        final SyncConfig cfg = SyncRunner.get(activity).cfg;
        // LEVELS and LABELS are parallel arrays matched by index. The margin rule below treats
        // index 0 and index 2 as the ends, so it assumes exactly three entries.
        final String[] LEVELS = {"me", "family", "public"};
        final int[] LABELS = {R.string.lvl_me, R.string.lvl_family, R.string.lvl_public};
        // The one-element array lets the lambda reach itself, so a chip tap can redraw the whole
        // row with the new highlight.
        final Runnable[] draw = new Runnable[1];
        draw[0] = () -> {
            row.removeAllViews();
            for (int i = 0; i < LEVELS.length; i++) {
                final String lv = LEVELS[i];
                boolean ok = cfg.allows(lv);
                // A level the config disallows gets no click handler. It is still highlighted if
                // it is the current value, for example when an entry keeps a level the config no
                // longer allows.
                TextView chip = Ui.chip(activity, activity.getString(LABELS[i]), level[0].equals(lv), ok ? v -> {
                    level[0] = lv;
                    draw[0].run();
                } : null);
                // Disallowed chips are dimmed to 40% opacity so they read as unavailable.
                if (!ok) chip.setAlpha(0.4f);
                // Neighbouring chips get 4 dp of space on their inner sides. The first chip has no
                // left margin and the last has no right margin, so the row lines up with the
                // fields.
                row.addView(chip, Ui.lpMargin(activity, 0, -2, 1, i == 0 ? 0 : 4, 0, i == 2 ? 0 : 4, 0));
            }
        };
        draw[0].run();
        return row;
    }

    /**
     * The field headings share one small, dim text style.
     */
    private static TextView label(Context c, int res) {
        return Ui.text(c, c.getString(res), 13, Ui.DIM, false);
    }

    /**
     * Layout parameters that add the given top spacing in dp above the next view.
     */
    private static LinearLayout.LayoutParams gap(Context c, int topDp) {
        return Ui.lpMargin(c, -1, -2, 0, 0, topDp, 0, 0);
    }
}
