/*
 * Shows one entry as a fixed header row above a scrolling column, and show() empties and refills
 * both every time it is called; the constructor calls show(null), so the view starts with the
 * pick-one prompt. The header has a back button only when the activity is not wide, then the
 * title, edit and menu buttons. show() builds a new message box each time, loads the stored draft
 * into it and saves each later edit under the entry's id. Number rows, phrase rows and the message
 * buttons all read that box through messageText() and insert(). stamp(Entry) and stamp() let a
 * caller compare the two to tell whether the shown content is out of date.
 */
package app.alvitro;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

/**
 * Everything about one entry on a single screen: call, message, contact,
 * comments, link, details, the message draft and phrases.
 * In the narrow layout the header gets a back button.
 */
final class DetailView extends LinearLayout {

    /**
     * Owning activity, used for context, strings, the wide-layout check and the entries menu.
     */
    private final MainActivity activity;
    private final LinearLayout head;
    private final ScrollView scroll;
    /**
     * The column inside the scroll view that show() clears and refills.
     */
    private final LinearLayout content;

    /**
     * Null while nothing is shown; click handlers read this field when tapped rather than
     * capturing the show() argument.
     */
    private Entry entry;
    /**
     * Set to null at the start of every show() and only rebuilt for a non-null entry, so
     * messageText() and insert() must check it.
     */
    private FixedCursorEditText box;

    /** Prevents writing what was just loaded back into the draft. */
    private boolean loading;

    /** Stamp of the entry currently shown. */
    private String shownStamp = "";

    DetailView(MainActivity a) {
        super(a);
        activity = a;
        setOrientation(VERTICAL);
        setBackgroundColor(Ui.BG);

        head = new LinearLayout(a);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(Ui.dp(a, 4), Ui.dp(a, 6), Ui.dp(a, 8), 0);
        addView(head, new LayoutParams(-1, -2));

        scroll = new ScrollView(a);
        content = new LinearLayout(a);
        content.setOrientation(VERTICAL);
        int p = Ui.dp(a, 16);
        content.setPadding(p, Ui.dp(a, 4), p, p);
        scroll.addView(content);
        addView(scroll, new LayoutParams(-1, 0, 1));

        show(null);
    }

    Entry entry() {
        return entry;
    }

    /** Fingerprint of what this view shows for the entry. */
    static String stamp(Entry e) {
        // Adds the contact flag after Book.stamp, so a change in contact status alone changes the
        // stamp, e.g. a trailing "false" becomes "true".
        return Book.stamp(e) + e.inContacts;
    }

    String stamp() {
        return shownStamp;
    }

    /** Current content of the message box. */
    String messageText() {
        // Gives an empty string rather than null when no entry is shown.
        return box == null ? "" : box.getText().toString();
    }

    void show(Entry e) {
        entry = e;
        // The stamp is "" for a null entry, matching the initial field value.
        shownStamp = e == null ? "" : stamp(e);
        // Both containers are emptied and the old box dropped before anything is built, so no view
        // or draft field from the previous entry survives.
        head.removeAllViews();
        content.removeAllViews();
        box = null;

        // In the wide layout the back button is left out, and the title gets left padding instead.
        if (!activity.isWide()) {
            head.addView(Ui.iconButton(activity, R.drawable.ic_back_arrow, "", 24, 0,
                            Ui.TEXT, v -> activity.onBackPressed()),
                    Ui.lp(-2, -2, 0));
        }

        // With no entry, a centred prompt is placed 120dp down, and a weighted spacer 44dp tall
        // keeps the header from collapsing when it has no buttons.
        if (e == null) {
            TextView t = Ui.text(activity, activity.getString(R.string.pick_one), 16, Ui.DIM, false);
            t.setGravity(Gravity.CENTER);
            content.addView(t, Ui.lpMargin(activity, -1, -2, 0, 0, 120, 0, 0));
            head.addView(new View(activity), Ui.lp(0, Ui.dp(activity, 44), 1));
            return;
        }

        TextView title = Ui.text(activity, e.title(), 20, Ui.TEXT, true);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setPadding(activity.isWide() ? Ui.dp(activity, 12) : 0, 0, 0, 0);
        head.addView(title, Ui.lp(0, -2, 1));

        // Opens the editor for the entry shown at click time, with null as the second argument.
        head.addView(Ui.iconButton(activity, R.drawable.ic_edit, activity.getString(R.string.m_edit),
                        24, 0, Ui.ACCENT, v -> Editor.open(activity, entry, null)),
                Ui.lp(-2, -2, 0));
        head.addView(Ui.iconButton(activity, R.drawable.ic_more, "", 24, 0, Ui.TEXT,
                        v -> activity.entries.entryMenu(entry)),
                Ui.lp(-2, -2, 0));

        TextView num = Ui.text(activity, e.number, 30, Ui.TEXT, true);
        num.setTextIsSelectable(true);
        content.addView(num, gap(8));

        if (!e.people.isEmpty()) content.addView(Ui.text(activity, e.people, 18, Ui.ACCENT, true), gap(2));
        if (!e.group.isEmpty()) content.addView(Ui.text(activity, e.group, 13, Ui.DIM, false), gap(2));
        // A level of "me" shows no line, "family" shows the family label, and every other value
        // shows the public label.
        if (!e.level.equals("me")) {
            content.addView(Ui.text(activity, e.level.equals("family")
                    ? activity.getString(R.string.lvl_family) : activity.getString(R.string.lvl_public),
                    13, Ui.DIM, false), gap(2));
        }
        if (e.inContacts) {
            TextView ok = Ui.text(activity, activity.getString(R.string.in_contacts), 13, Ui.GOOD, false);
            content.addView(ok, gap(2));
        }

        // Call, message, add to contacts.
        LinearLayout row = new LinearLayout(activity);
        // The three buttons each take weight 1 and have 4dp margins only on their inner sides, so
        // together they span the full width.
        row.addView(big(R.drawable.ic_phone, activity.getString(R.string.call), Ui.CALL,
                        v -> Actions.call(activity, entry)),
                Ui.lpMargin(activity, 0, -2, 1, 0, 0, 4, 0));
        row.addView(big(R.drawable.ic_message, activity.getString(R.string.message), Ui.MESSAGE,
                        v -> sendMessage()),
                Ui.lpMargin(activity, 0, -2, 1, 4, 0, 4, 0));
        row.addView(big(R.drawable.ic_person_add, activity.getString(R.string.to_contacts),
                        Ui.ACCENT, v -> Actions.contact(activity, entry)),
                Ui.lpMargin(activity, 0, -2, 1, 4, 0, 0, 0));
        content.addView(row, gap(16));

        // Only fields that are filled are shown.
        if (!e.note.isEmpty()) content.addView(comment(e.note), gap(14));

        // The link row sits 14dp below what comes before when there is no note, and 8dp below a
        // note card.
        if (!e.url.isEmpty()) {
            LinearLayout lk = new LinearLayout(activity);
            lk.setGravity(Gravity.CENTER_VERTICAL);
            lk.setPadding(Ui.dp(activity, 12), Ui.dp(activity, 8), Ui.dp(activity, 12), Ui.dp(activity, 8));
            lk.setMinimumHeight(Ui.dp(activity, 48));
            Ui.pressable(lk, Ui.CARD, 12, activity);
            lk.addView(Ui.icon(activity, R.drawable.ic_link, Ui.MESSAGE),
                    new LayoutParams(Ui.dp(activity, 22), Ui.dp(activity, 22)));
            TextView lt = Ui.text(activity, Tools.prettyUrl(e.url), 15, Ui.MESSAGE, false);
            lt.setSingleLine(true);
            // Middle ellipsis keeps both the start and the end of a long link visible.
            lt.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            lt.setPadding(Ui.dp(activity, 10), 0, 0, 0);
            lk.addView(lt, Ui.lp(0, -2, 1));
            lk.setOnClickListener(v -> Actions.openLink(activity, entry.url));
            content.addView(lk, gap(e.note.isEmpty() ? 14 : 8));
        }

        if (!e.note2.isEmpty()) content.addView(comment(e.note2), gap(8));

        // The details heading appears only when at least one of the three lists or texts is
        // non-empty.
        if (!e.numbers.isEmpty() || !e.addresses.isEmpty() || !e.details.isEmpty()) {
            content.addView(heading(R.string.details), gap(20));
            for (Item n : e.numbers) content.addView(numberRow(n), gap(6));
            for (Item ad : e.addresses) content.addView(addressRow(ad), gap(6));
            if (!e.details.isEmpty()) {
                TextView d = Ui.text(activity, e.details, 15, Ui.TEXT, false);
                d.setLineSpacing(0, 1.15f);
                d.setTextIsSelectable(true);
                d.setLinkTextColor(Ui.MESSAGE);
                // Linkify marks the web and mail addresses, and the movement method is what makes
                // those spans respond to taps.
                Linkify.addLinks(d, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
                d.setMovementMethod(LinkMovementMethod.getInstance());
                d.setPadding(Ui.dp(activity, 2), 0, 0, 0);
                content.addView(d, gap(8));
            }
        }

        // Compose message, and the phrases working off it.
        content.addView(heading(R.string.message_title), gap(22));
        box = Dialogs.field(activity, activity.getString(R.string.message_hint), "", true);
        box.setMinLines(3);
        // The flag is raised while the stored draft is put in, and the watcher that checks it is
        // attached only afterwards, so loading never writes the draft back.
        loading = true;
        box.setText(Store.draft(activity, e.id));
        // Puts the cursor at the end of the loaded draft.
        box.setSelection(box.length());
        loading = false;
        box.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(Editable ed) {
                // Each edit, including one from the Clear button, saves the whole text as the
                // draft under the entry's id.
                if (!loading && entry != null) Store.setDraft(activity, entry.id, ed.toString());
            }
        });
        content.addView(box, gap(6));

        LinearLayout mb = new LinearLayout(activity);
        // The open-messages button has weight 2 against 1 for each of the others, so it takes half
        // the row.
        mb.addView(Ui.button(activity, activity.getString(R.string.open_messages), Ui.MESSAGE, -1,
                        v -> sendMessage()),
                Ui.lpMargin(activity, 0, -2, 2, 0, 0, 4, 0));
        mb.addView(Ui.button(activity, activity.getString(R.string.copy_text), Ui.BTN, Ui.TEXT,
                        v -> Actions.copy(activity, "message", messageText(), R.string.text_copied)),
                Ui.lpMargin(activity, 0, -2, 1, 4, 0, 4, 0));
        mb.addView(Ui.button(activity, activity.getString(R.string.clear), Ui.BTN, Ui.TEXT,
                        v -> box.setText("")),
                Ui.lpMargin(activity, 0, -2, 1, 4, 0, 0, 0));
        content.addView(mb, gap(8));

        // The entry's own phrases on top, then the common set.
        List<String> own = e.phrases;
        List<String> common = Store.commonPhrases(activity);
        // With no phrases at all only a short note is shown; otherwise a hint line comes first,
        // then the entry's own phrases, then the common ones.
        if (own.isEmpty() && common.isEmpty()) {
            content.addView(Ui.text(activity, activity.getString(R.string.no_phrases), 13, Ui.DIM, false),
                    gap(14));
        } else {
            content.addView(Ui.text(activity, activity.getString(R.string.phrases_hint), 12, Ui.DIM, false),
                    gap(14));
            if (!own.isEmpty()) {
                content.addView(heading(R.string.phrases_own), gap(8));
                for (String p : own) content.addView(phraseRow(p), gap(6));
            }
            if (!common.isEmpty()) {
                // The common heading gets an 8dp gap when it comes first and 16dp when it follows
                // the entry's own list.
                content.addView(heading(R.string.phrases_common),
                        gap(own.isEmpty() ? 8 : 16));
                for (String p : common) content.addView(phraseRow(p), gap(6));
            }
        }

    }

    // ---- the parts --------------------------------------------------

    private View comment(String text) {
        // A card with a thin accent bar on the left that fills the card's height, and the
        // selectable, link-aware text beside it.
        LinearLayout box = new LinearLayout(activity);
        box.setBackground(Ui.round(Ui.CARD, 12, activity));

        View edge = new View(activity);
        edge.setBackground(Ui.round(Ui.ACCENT, 3, activity));
        box.addView(edge, new LayoutParams(Ui.dpFixed(activity, 4), -1));

        TextView t = Ui.text(activity, text, 16, Ui.TEXT, true);
        t.setLineSpacing(0, 1.15f);
        t.setTextIsSelectable(true);
        t.setLinkTextColor(Ui.MESSAGE);
        Linkify.addLinks(t, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
        t.setMovementMethod(LinkMovementMethod.getInstance());
        t.setPadding(Ui.dp(activity, 12), Ui.dp(activity, 10), Ui.dp(activity, 12), Ui.dp(activity, 10));
        box.addView(t, Ui.lp(0, -2, 1));
        return box;
    }

    /**
     * The label line appears only when it is set; the message button sends the box's text as it is
     * at the moment of the tap.
     */
    private View numberRow(Item n) {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(Ui.dp(activity, 12), Ui.dp(activity, 4), Ui.dp(activity, 4), Ui.dp(activity, 4));
        row.setMinimumHeight(Ui.dp(activity, 56));
        Ui.pressable(row, Ui.CARD, 12, activity);

        LinearLayout col = new LinearLayout(activity);
        col.setOrientation(VERTICAL);
        if (!n.label.isEmpty()) col.addView(Ui.text(activity, n.label, 12, Ui.DIM, false));
        TextView v = Ui.text(activity, n.value, 18, Ui.TEXT, true);
        v.setTextIsSelectable(true);
        col.addView(v);
        row.addView(col, Ui.lp(0, -2, 1));

        row.addView(small(R.drawable.ic_phone, Ui.CALL, activity.getString(R.string.call),
                x -> Actions.callNumber(activity, entry, n.value)));
        row.addView(small(R.drawable.ic_message, Ui.MESSAGE, activity.getString(R.string.message),
                x -> Actions.messageNumber(activity, entry, n.value, messageText())));
        return row;
    }

    /**
     * Same layout as a number row, with route and map buttons that pass the address value.
     */
    private View addressRow(Item ad) {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(Ui.dp(activity, 12), Ui.dp(activity, 4), Ui.dp(activity, 4), Ui.dp(activity, 4));
        row.setMinimumHeight(Ui.dp(activity, 56));
        Ui.pressable(row, Ui.CARD, 12, activity);

        LinearLayout col = new LinearLayout(activity);
        col.setOrientation(VERTICAL);
        if (!ad.label.isEmpty()) col.addView(Ui.text(activity, ad.label, 12, Ui.DIM, false));
        TextView v = Ui.text(activity, ad.value, 16, Ui.TEXT, false);
        v.setTextIsSelectable(true);
        col.addView(v);
        row.addView(col, Ui.lp(0, -2, 1));

        row.addView(small(R.drawable.ic_route, Ui.MESSAGE, activity.getString(R.string.route),
                x -> Actions.route(activity, entry, ad.value)));
        row.addView(small(R.drawable.ic_place, Ui.ACCENT, activity.getString(R.string.map),
                x -> Actions.showOnMap(activity, entry, ad.value)));
        return row;
    }

    /**
     * A 48dp square icon button with 10dp padding; the name is set as its content description,
     * since the icon has no visible caption.
     */
    private View small(int res, int color, String name, View.OnClickListener go) {
        ImageView v = Ui.icon(activity, res, color);
        int p = Ui.dp(activity, 10);
        v.setPadding(p, p, p, p);
        Ui.pressable(v, 0, 22, activity);
        v.setContentDescription(name);
        v.setOnClickListener(go);
        v.setLayoutParams(new LayoutParams(Ui.dp(activity, 48), Ui.dp(activity, 48)));
        return v;
    }

    private void sendMessage() {
        // Does nothing when no entry is shown.
        if (entry != null) Actions.message(activity, entry, messageText());
    }

    /** A row showing the filled-in phrase; tapping it inserts the phrase into the message. */
    private View phraseRow(final String phrase) {
        // The phrase is filled for the entry once for display and again on each tap, so the
        // inserted text uses the entry shown at that moment.
        TextView t = Ui.text(activity, Tools.fill(phrase, entry), 15, Ui.TEXT, false);
        t.setPadding(Ui.dp(activity, 14), Ui.dp(activity, 10), Ui.dp(activity, 14), Ui.dp(activity, 10));
        t.setMinHeight(Ui.dp(activity, 44));
        t.setGravity(Gravity.CENTER_VERTICAL);
        Ui.pressable(t, Ui.CARD, 12, activity);
        t.setOnClickListener(v -> insert(Tools.fill(phrase, entry)));
        return t;
    }

    /** Drops the text in at the cursor, with a space before it where needed. */
    void insert(String text) {
        // Does nothing when no entry is shown.
        if (box == null) return;
        Editable ed = box.getText();
        // s and e are the lower and upper selection bounds, clamped to zero, so a backwards
        // selection is handled the same way as a forwards one.
        int s = Math.max(0, Math.min(box.getSelectionStart(), box.getSelectionEnd()));
        int e = Math.max(0, Math.max(box.getSelectionStart(), box.getSelectionEnd()));
        // A negative selection start means there is no cursor, and the text is then appended at
        // the end.
        if (box.getSelectionStart() < 0) s = e = ed.length();

        String before = ed.subSequence(0, s).toString();
        // A space is added only when the text before the cursor is non-empty and does not end in a
        // space or newline, e.g. "Hi" with the cursor at 2 plus "there" gives "Hi there".
        String glue = before.isEmpty() || before.endsWith(" ") || before.endsWith("\n") ? "" : " ";
        ed.replace(s, e, glue + text);
        // The cursor goes just past the inserted text, e.g. 2 + 1 + 5 = 8 in the example above,
        // capped at the text length.
        box.setSelection(Math.min(ed.length(), s + glue.length() + text.length()));
    }

    private View big(int icon, String caption, int color, View.OnClickListener go) {
        // The caption is recoloured and resized with the same Ui.k multiplier used elsewhere for
        // text sizes.
        LinearLayout b = Ui.iconButton(activity, icon, caption, 28, Ui.CARD, color, go);
        b.setMinimumHeight(Ui.dp(activity, 72));
        Ui.captionOf(b).setTextColor(Ui.TEXT);
        Ui.captionOf(b).setTextSize(Ui.k * 12);
        return b;
    }

    private TextView heading(int res) {
        return Ui.text(activity, activity.getString(res), 14, Ui.DIM, true);
    }

    private LinearLayout.LayoutParams gap(int topDp) {
        // Full width, wrap height, and only a top margin given in dp.
        return Ui.lpMargin(activity, -1, -2, 0, 0, topDp, 0, 0);
    }
}
