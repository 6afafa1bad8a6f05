/*
 * Builds the main list screen: a title bar with sort, contacts, add and settings buttons, a search
 * field, a row of filter chips that scrolls sideways, and a list with an empty-state panel laid
 * over it. Typing, picking a chip, choosing a sort and adding the example all end in refresh().
 * refresh() reads the entries, the filter and the sort from Store again. It recomputes the shared
 * `shown` list, which the adapter reads, and then rebuilds the chips, the sort caption and the
 * empty state. Marking and deleting from the long-press menu call activity.changed() rather than
 * refresh() directly.
 */
package app.alvitro;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/** The main list view: search, group filter chips, sort, add button, quick call/message. */
final class EntriesView extends LinearLayout {

    /**
     * The host activity: it opens editors and dialogs, and rows read its selectedId and isWide()
     * to decide the highlight.
     */
    private final MainActivity activity;
    private final FixedCursorEditText search;
    /**
     * Holds the filter chips; buildChips clears it and fills it again on every refresh.
     */
    private final LinearLayout chips;
    private final ListView list;
    private final TextView sortCaption; // the sort button's caption, kept in step on refresh
    /**
     * The child order matters: the title is child 0 and the text is child 1, and refresh toggles
     * only the buttons from index 2 onward.
     */
    private final LinearLayout empty;
    private final TextView emptyTitle;
    private final TextView emptyText;
    private final Adapter adapter = new Adapter();

    /**
     * The filtered, sorted rows the adapter reads; refresh replaces the whole list rather than
     * changing it in place.
     */
    private List<Entry> shown = new ArrayList<>();
    /**
     * The current search text, held only in this view, while the filter and the sort are read from
     * Store on each refresh.
     */
    private String query = "";

    EntriesView(MainActivity activity) {
        super(activity);
        this.activity = activity;
        setOrientation(VERTICAL);
        setBackgroundColor(Ui.BG);

        // The 16dp side inset used by the title bar, the chip row and the list, so their left
        // edges line up.
        int pad = Ui.dp(activity, 16);

        // Title bar
        LinearLayout head = new LinearLayout(activity);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(pad, Ui.dp(activity, 6), Ui.dp(activity, 8), 0);
        TextView title = Ui.text(activity, activity.getString(R.string.app_name), 22, Ui.TEXT, true);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        head.addView(title, Ui.lp(0, LayoutParams.WRAP_CONTENT, 1));
        // Starts with an empty caption; refresh fills it with the name of the current sort through
        // sortCaption.
        LinearLayout sortBtn = Ui.iconButton(activity, R.drawable.ic_sort, "", 24, 0, Ui.TEXT, v -> sortMenu());
        sortCaption = Ui.captionOf(sortBtn);
        head.addView(sortBtn, Ui.lp(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0));
        head.addView(Ui.iconButton(activity, R.drawable.ic_contacts, activity.getString(R.string.contacts), 24, 0, Ui.TEXT,
                v -> fetchFromContacts()), Ui.lp(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0));
        head.addView(Ui.iconButton(activity, R.drawable.ic_add, activity.getString(R.string.add), 24, 0, Ui.ACCENT,
                v -> Editor.open(activity, null, null)), Ui.lp(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0));
        head.addView(Ui.iconButton(activity, R.drawable.ic_settings, activity.getString(R.string.settings), 24, 0,
                Ui.TEXT, v -> activity.showSettings(true)), Ui.lp(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0));
        addView(head, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // Search field; the list filters as you type.
        search = Dialogs.field(activity, activity.getString(R.string.search_hint), "", false);
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int st, int c, int after) {}
            @Override public void onTextChanged(CharSequence s, int st, int b, int c) {}

            // Each edit triggers a full refresh, so the list, the chip counts and the empty state
            // follow every keystroke.
            @Override public void afterTextChanged(Editable e) {
                query = e.toString();
                refresh();
            }
        });
        addView(search, Ui.lpMargin(activity, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                0, 16, 6, 16, 0));

        // The chip row can be wider than the screen, so it scrolls sideways without a scroll bar.
        HorizontalScrollView hs = new HorizontalScrollView(activity);
        hs.setHorizontalScrollBarEnabled(false);
        chips = new LinearLayout(activity);
        chips.setPadding(pad, 0, pad, 0);
        hs.addView(chips);
        addView(hs, Ui.lpMargin(activity, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                0, 0, 8, 0, 4));

        // Body: list + an empty state laid on top of it.
        FrameLayout body = new FrameLayout(activity);
        list = new ListView(activity);
        list.setDivider(null);
        list.setPadding(pad, Ui.dp(activity, 4), pad, pad);
        // Turning off clipping lets rows scroll through the padding area instead of being cut off
        // at the inset.
        list.setClipToPadding(false);
        // A transparent selector because each card draws its own pressed state through
        // Ui.pressable.
        list.setSelector(new ColorDrawable(Color.TRANSPARENT));
        list.setAdapter(adapter);
        body.addView(list, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        empty = new LinearLayout(activity);
        empty.setOrientation(VERTICAL);
        empty.setGravity(Gravity.CENTER);
        empty.setPadding(Ui.dp(activity, 32), 0, Ui.dp(activity, 32), Ui.dp(activity, 32));
        emptyTitle = Ui.text(activity, "", 18, Ui.TEXT, true);
        emptyTitle.setGravity(Gravity.CENTER);
        emptyText = Ui.text(activity, "", 14, Ui.DIM, false);
        emptyText.setGravity(Gravity.CENTER);
        emptyText.setLineSpacing(0, 1.1f);
        empty.addView(emptyTitle);
        empty.addView(emptyText, Ui.lpMargin(activity, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                0, 0, 8, 0, 0));
        empty.addView(Ui.button(activity, activity.getString(R.string.empty_add), Ui.ACCENT, Color.BLACK,
                v -> Editor.open(activity, null, null)), Ui.lpMargin(activity, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                0, 0, 20, 0, 0));
        empty.addView(Ui.button(activity, activity.getString(R.string.fetch_contacts), Ui.BTN, Ui.TEXT,
                v -> fetchFromContacts()), Ui.lpMargin(activity, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                0, 0, 10, 0, 0));
        // A scanned card is turned into an Entry and filled into a new editor with false, whereas
        // the contacts path passes true.
        empty.addView(Ui.button(activity, activity.getString(R.string.scan_card), Ui.BTN, Ui.TEXT,
                v -> CardScan.start(activity,
                    card -> Editor.open(activity, null, null).fill(card.toEntry(), false))),
                Ui.lpMargin(activity, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                0, 0, 10, 0, 0));
        empty.addView(Ui.button(activity, activity.getString(R.string.empty_example), Ui.BTN, Ui.TEXT, v -> {
            // addExample reports whether it added anything, which picks the toast; refresh runs
            // either way so the list replaces the empty state.
            boolean added = Store.addExample(activity);
            Toast.makeText(activity, added ? R.string.example_added : R.string.example_there,
                Toast.LENGTH_SHORT).show();
            refresh();
        }), Ui.lpMargin(activity, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, 0, 10, 0, 0));
        body.addView(empty, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // A height of 0 with weight 1 gives the body all the height left under the title bar, the
        // search field and the chips.
        addView(body, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        refresh();
    }

    /** Pick a contact and open it as a new entry in the editor. */
    private void fetchFromContacts() {
        Actions.pickContact(activity, r -> Editor.open(activity, null, null).fill(r.entry, true));
    }

    /** Re-read the book and repaint. */
    void refresh() {
        List<Entry> all = Store.all(activity);
        String filter = Store.filter(activity);
        // A stored filter naming a group that no longer exists, for example after its last entry
        // was deleted, is cleared both here and in Store. Otherwise the list would stay filtered
        // to nothing with no chip selected. The not-in-contacts filter is kept even at a count of
        // zero.
        if (!filter.isEmpty() && !Listing.NOT_IN_CONTACTS.equals(filter)
                && !Listing.groups(all).contains(filter)) {
            filter = "";
            Store.setFilter(activity, "");
        }
        // `shown` must be replaced before notifyDataSetChanged, because the adapter reads it
        // during the relayout.
        shown = Listing.apply(all, query, filter, Store.sort(activity));
        adapter.notifyDataSetChanged();
        buildChips(all, filter);
        sortCaption.setText(sortName(Store.sort(activity)));

        boolean none = shown.isEmpty();
        list.setVisibility(none ? GONE : VISIBLE);
        empty.setVisibility(none ? VISIBLE : GONE);
        if (none) {
            // An empty book and a search that matched nothing get different wording.
            boolean bookEmpty = all.isEmpty();
            emptyTitle.setText(bookEmpty ? R.string.empty_title : R.string.nothing_title);
            emptyText.setText(bookEmpty ? R.string.empty_text : R.string.nothing_text);
            // The action buttons are only offered when the book is empty.
            for (int i = 2; i < empty.getChildCount(); i++) empty.getChildAt(i).setVisibility(bookEmpty ? VISIBLE : GONE);
        }
    }

    /**
     * Builds the chip labels as text plus a count. With 5 entries, 2 of them not in contacts and
     * one group "Work" of 3, the chips are the all-chip with 5, the not-in chip with 2, and "Work
     * 3". The not-in chip also shows at 0 while it is the current filter, so the kept filter still
     * has a selected chip.
     */
    private void buildChips(List<Entry> all, String current) {
        chips.removeAllViews();
        addChip(activity.getString(R.string.filter_all) + " " + all.size(), "", current);
        int notIn = Listing.count(all, Listing.NOT_IN_CONTACTS);
        if (notIn > 0 || Listing.NOT_IN_CONTACTS.equals(current)) {
            addChip(activity.getString(R.string.filter_not_in) + " " + notIn, Listing.NOT_IN_CONTACTS, current);
        }
        for (String g : Listing.groups(all)) {
            addChip(g + " " + Listing.count(all, g), g, current);
        }
    }

    private void addChip(String label, String value, String current) {
        // A chip is drawn as selected when its value equals the current filter, and the all-chip's
        // value "" matches an empty filter. A tap saves the filter to Store and then refreshes.
        View c = Ui.chip(activity, label, value.equals(current), v -> {
            Store.setFilter(activity, value);
            refresh();
        });
        chips.addView(c, Ui.lpMargin(activity, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                0, 0, 0, 8, 0));
    }

    /**
     * Any key other than "used", "recent" or "newest", including "az", gets the A–Z label.
     */
    private String sortName(String s) {
        if ("used".equals(s)) return activity.getString(R.string.sort_used);
        if ("recent".equals(s)) return activity.getString(R.string.sort_recent);
        if ("newest".equals(s)) return activity.getString(R.string.sort_newest);
        return activity.getString(R.string.sort_az);
    }

    private void sortMenu() {
        // The order of vals defines the menu index `which`, so labels and keys must stay in step.
        String[] vals = {"az", "used", "recent", "newest"};
        String cur = Store.sort(activity);
        String[] labels = new String[vals.length];
        for (int i = 0; i < vals.length; i++) {
            // The current sort gets a check mark, and the others get spaces so the names start at
            // about the same column.
            labels[i] = (vals[i].equals(cur) ? "\u2713  " : "     ") + sortName(vals[i]);
        }
        Dialogs.menu(activity, activity.getString(R.string.sort_title), labels, which -> {
            Store.setSort(activity, vals[which]);
            refresh();
        });
    }

    /** Context actions for one entry. */
    void entryMenu(Entry e) {
        // The four items map to indexes 0 to 3, and default handles index 3, which is delete. The
        // third label shows mark or unmark depending on the entry's current inContacts. Mark and
        // unmark change the entry at once, while delete waits for a confirmation. Both then call
        // activity.changed().
        Dialogs.menu(activity, e.title(),
            new String[] {
                activity.getString(R.string.m_edit),
                activity.getString(R.string.m_copy_number),
                activity.getString(e.inContacts ? R.string.m_unmark : R.string.m_mark),
                activity.getString(R.string.m_delete)
            },
            which -> {
                switch (which) {
                    case 0: Editor.open(activity, e, null); break;
                    case 1: Actions.copy(activity, e.title(), e.number, R.string.number_copied); break;
                    case 2:
                        Store.setInContacts(activity, e.id, !e.inContacts);
                        activity.changed();
                        break;
                    default:
                        Dialogs.confirm(activity, e.title(), activity.getString(R.string.delete_ask),
                            R.string.delete, () -> {
                                Store.delete(activity, e.id);
                                activity.changed();
                            });
                }
            });
    }

    /**
     * An adapter over `shown`. Item ids are positions, not entry ids, so an id does not follow an
     * entry when the list is re-sorted.
     */
    private final class Adapter extends BaseAdapter {
        @Override public int getCount() { return shown.size(); }
        @Override public Object getItem(int i) { return shown.get(i); }
        @Override public long getItemId(int i) { return i; }

        @Override
        public View getView(int i, View old, ViewGroup parent) {
            Entry e = shown.get(i);
            LinearLayout wrap = new LinearLayout(activity);
            // The bottom padding of the wrapper gives the 8dp gap between cards, because the list
            // has no divider.
            wrap.setPadding(0, 0, 0, Ui.dp(activity, 8));

            LinearLayout card = new LinearLayout(activity);
            card.setGravity(Gravity.CENTER_VERTICAL);
            card.setPadding(Ui.dp(activity, 12), Ui.dp(activity, 8), Ui.dp(activity, 4), Ui.dp(activity, 8));
            card.setMinimumHeight(Ui.dp(activity, 72));
            // The selected entry is highlighted only in the wide layout.
            boolean on = e.id.equals(activity.selectedId) && activity.isWide();
            Ui.pressable(card, on ? Ui.BTN : Ui.CARD, 14, activity);
            card.setOnClickListener(v -> activity.select(e.id));
            // Returning true consumes the long press, so the tap listener does not also select the
            // entry.
            card.setOnLongClickListener(v -> { entryMenu(e); return true; });
            wrap.addView(card, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

            TextView badge = Ui.badge(activity, e.title(), e.group, 40);
            card.addView(badge, new LinearLayout.LayoutParams(Ui.dp(activity, 44), Ui.dp(activity, 44)));

            LinearLayout col = new LinearLayout(activity);
            col.setOrientation(VERTICAL);
            col.setPadding(Ui.dp(activity, 12), 0, Ui.dp(activity, 4), 0);
            TextView name = Ui.text(activity, e.title(), 16, Ui.TEXT, true);
            name.setSingleLine(true);
            name.setEllipsize(TextUtils.TruncateAt.END);
            col.addView(name);
            String sub = e.people.isEmpty() ? e.number : e.people + "  \u00b7  " + e.number;
            // When there is no name, title() already shows people, so the subtitle drops it: name
            // "", people "Ann" and number "555" gives the subtitle "555". Name "Shop" with people
            // "Ann" gives "Ann · 555".
            if (e.name.isEmpty() && !e.people.isEmpty()) sub = e.number;
            TextView subView = Ui.text(activity, sub, 13, Ui.ACCENT, false);
            subView.setSingleLine(true);
            subView.setEllipsize(TextUtils.TruncateAt.END);
            col.addView(subView);
            // A third line appears only when at least one note is set; when both are set they are
            // joined with a middle dot.
            if (!e.note.isEmpty() || !e.note2.isEmpty()) {
                TextView note = Ui.text(activity, e.note.isEmpty() ? e.note2
                        : e.note2.isEmpty() ? e.note : e.note + "  \u00b7  " + e.note2, 12, Ui.DIM, false);
                note.setSingleLine(true);
                note.setEllipsize(TextUtils.TruncateAt.END);
                col.addView(note);
            }
            card.addView(col, Ui.lp(0, LayoutParams.WRAP_CONTENT, 1));

            if (e.inContacts) {
                ImageView ok = Ui.icon(activity, R.drawable.ic_check, Ui.GOOD);
                ok.setContentDescription(activity.getString(R.string.in_contacts));
                card.addView(ok, new LinearLayout.LayoutParams(Ui.dp(activity, 20), Ui.dp(activity, 20)));
            }
            // Quick-dial: one tap to call, one to message.
            card.addView(quick(R.drawable.ic_phone, Ui.CALL, activity.getString(R.string.call),
                v -> Actions.call(activity, e)));
            card.addView(quick(R.drawable.ic_message, Ui.MESSAGE, activity.getString(R.string.message),
                v -> Actions.message(activity, e, Store.draft(activity, e.id))));
            return wrap;
        }

        /** One of the card's quick-dial buttons: a padded, pressable icon in a fixed 44dp cell. */
        private View quick(int res, int color, String description, View.OnClickListener click) {
            ImageView v = Ui.icon(activity, res, color);
            int p = Ui.dp(activity, 10);
            v.setPadding(p, p, p, p);
            Ui.pressable(v, 0, 22, activity);
            v.setFocusable(false);
            v.setContentDescription(description);
            v.setOnClickListener(click);
            return wrapSize(v);
        }

        /**
         * Sets 44dp layout params on the icon itself; card.addView(View) keeps them because it is
         * called without params.
         */
        private View wrapSize(ImageView v) {
            v.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(activity, 44), Ui.dp(activity, 44)));
            return v;
        }
    }
}
