/*
 * Static helpers that build AlertDialogs on the device's dark theme: a scrolling text window, a
 * confirm question, a custom tap-to-pick menu, and a factory for the styled text field that other
 * views use, such as the message box in the detail view. The dialogs show themselves and report
 * back only through the callbacks passed in.
 */
package app.alvitro;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.function.IntConsumer;

/**
 * The small pop-up things: messages, choices and confirm questions,
 * all on the dark device theme.
 */
final class Dialogs {

    private Dialogs() {}

    /** A window with scrollable, selectable text. */
    static void text(Activity a, String title, CharSequence body) {
        TextView t = Ui.text(a, body, 15, Ui.TEXT, false);
        t.setLineSpacing(0, 1.15f);
        t.setTextIsSelectable(true);
        // Fixed dp padding is used here, while the field below uses Ui.dp.
        t.setPadding(Ui.dpFixed(a, 20), Ui.dpFixed(a, 12), Ui.dpFixed(a, 20), Ui.dpFixed(a, 12));

        ScrollView sv = new ScrollView(a);
        sv.addView(t);

        // A null listener on the close button just lets the dialog dismiss.
        new AlertDialog.Builder(a, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setTitle(title)
                .setView(sv)
                .setPositiveButton(R.string.close, null)
                .show();
    }

    /** Asks: are you sure. Only the positive button runs the action. */
    static void confirm(Activity a, CharSequence title, CharSequence message,
                        int yesLabel, Runnable yes) {
        // Cancel has a null listener, so it only dismisses and never runs the action.
        new AlertDialog.Builder(a, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(yesLabel, (d, w) -> yes.run())
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /** A vertical choice window: picking closes it and hands over the row number. */
    static void menu(Activity a, CharSequence title, String[] labels,
                     IntConsumer picked) {
        // A one-slot array lets the row click handlers, which are made before the dialog exists,
        // reach the dialog; it is filled before show(), so no row can be tapped first.
        final AlertDialog[] dlg = new AlertDialog[1];

        LinearLayout col = new LinearLayout(a);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setBackground(Ui.round(Ui.CARD, 12, a));

        // The title line is left out when the title is null or empty.
        if (title != null && title.length() > 0) {
            TextView htv = Ui.text(a, title, 17, Ui.ACCENT, true);
            htv.setSingleLine(true);
            htv.setEllipsize(TextUtils.TruncateAt.END);
            htv.setPadding(Ui.dpFixed(a, 20), Ui.dpFixed(a, 16), Ui.dpFixed(a, 20), Ui.dpFixed(a, 8));
            col.addView(htv);
        }

        LinearLayout rows = new LinearLayout(a);
        rows.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < labels.length; i++) {
            final int which = i;
            TextView r = Ui.text(a, labels[i], 16, Ui.TEXT, false);
            r.setGravity(Gravity.CENTER_VERTICAL);
            r.setMinHeight(Ui.dpFixed(a, 52));
            r.setPadding(Ui.dpFixed(a, 20), Ui.dpFixed(a, 10), Ui.dpFixed(a, 20), Ui.dpFixed(a, 10));
            Ui.pressable(r, 0, 0, a);
            r.setOnClickListener(v -> {
                // The dialog is dismissed first, then the row index is handed on; tapping the
                // third row passes 2.
                dlg[0].dismiss();
                picked.accept(which);
            });
            rows.addView(r, new LinearLayout.LayoutParams(-1, -2));
        }
        ScrollView sv = new ScrollView(a);
        sv.addView(rows);
        col.addView(sv, new LinearLayout.LayoutParams(-1, -2));

        dlg[0] = new AlertDialog.Builder(a, AlertDialog.THEME_DEVICE_DEFAULT_DARK).setView(col).create();
        dlg[0].show();
        // Only the card gets its rounded corners, not the whole window across.
        if (dlg[0].getWindow() != null)
            dlg[0].getWindow().setBackgroundDrawable(Ui.round(Ui.CARD, 12, a));
    }

    /** A ready, styled text field, single- or multi-line. */
    static FixedCursorEditText field(Activity a, CharSequence hint, String value, boolean multiline) {
        FixedCursorEditText e = new FixedCursorEditText(a);
        e.setHint(hint);
        e.setHintTextColor(Ui.DIM);
        e.setTextColor(Ui.TEXT);
        e.setTextSize(Ui.k * 15);
        // Multi-line fields capitalise sentences, show at least two lines and start text at the
        // top; single-line fields keep to one line.
        if (multiline) {
            // Multi-line text, starting at the top.
            e.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                    | android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                    | android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            e.setMinLines(2);
            e.setGravity(Gravity.TOP);
        } else {
            e.setSingleLine(true);
            e.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                    | android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        }
        e.setPadding(Ui.dp(a, 12), Ui.dp(a, 10), Ui.dp(a, 12), Ui.dp(a, 10));
        e.setBackground(Ui.round(Ui.BTN, 10, a));
        // The value is set last, after the input type and styling are in place.
        e.setText(value);
        return e;
    }
}
