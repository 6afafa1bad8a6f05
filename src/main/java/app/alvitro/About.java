/*
 * Builds and shows the About dialog entirely in code: a vertical column in a scroll view holds the
 * app header, credits, a documentation link, payment options, the terms text and actions for the
 * full licence and an update check. Visible strings come from `localText`, which picks a row of
 * `TEXT` by the device language, while the terms line always uses English. `link` rows open a URL
 * through an ACTION_VIEW intent, and `action` rows run a callback; both are styled as underlined
 * accent text. The dialog is created before its Close button is wired, because that button's
 * listener dismisses it.
 */
package app.alvitro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

/** The app's About screen — what it is, who made it, and the links. */
public final class About {

    private static final String DOC_URL = "https://docs.google.com/document/d/EXAMPLE_DOCUMENT_ID/edit?usp=sharing";
    /**
     * The gift note is a format pattern whose `%s` is filled with the app name in `show`; every
     * language row reuses it unchanged.
     */
    private static final String GIFT_EN = "Focusing on us instead of cha-ching\nbut if you like %s, you are welcome to send a token of appreciation";
    private static final String PAYPAL_URL = "https://paypal.me/exampleuser";
    private static final String REVOLUT_URL = "https://revolut.me/exampleuser";
    /**
     * Package-visible, and its `%s` is filled with the `contact_email` string resource when the
     * dialog is built.
     */
    static final String TERMS_EN = "This software is provided free of charge for personal, non-commercial use only. Commercial use — including use within a business, resale, or bundling with a paid product — requires a separate license. Contact %s to purchase a commercial license.";
    private static final String WISE_URL = "https://wise.com/pay/me/exampleuser";
    // One row per language (English, Swedish, Russian); the gift line stays in English for all.
    private static final String[][] TEXT = {
        {"Created by  Jordan \"Jay\" Sample", "View documentation",
                GIFT_EN, "Close", "No app can open the link.",
                "Swish is not installed on this phone.",
                "Vipps is not installed on this phone.",
                "Vipps opened. Paste the number as the recipient (long-press the number field > Paste).",
                "Terms of use (full text)", "Check for updates", "Could not open the app."},
        {"Skapad av  Jordan \"Jay\" Sample", "Visa dokumentation",
                GIFT_EN, "Stäng", "Ingen app kan öppna länken.",
                "Swish är inte installerat på den här telefonen.",
                "Vipps är inte installerat på den här telefonen.",
                "Vipps öppnades. Klistra in numret som mottagare (håll länge i nummerfältet > Klistra in).",
                "Användarvillkor (hela texten)", "Sök efter uppdateringar", "Kunde inte öppna appen."},
        {"Автор:  Jordan \"Jay\" Sample", "Открыть документацию",
                GIFT_EN, "Закрыть", "Нет приложения для открытия ссылки.",
                "Swish не установлен на этом телефоне.",
                "Vipps не установлен на этом телефоне.",
                "Vipps открыт. Вставьте номер как получателя (долгое нажатие в поле номера > Вставить).",
                "Условия использования (полный текст)", "Проверить обновления", "Не удалось открыть приложение."},
    };

    /**
     * Everything here is static, so instances are never needed.
     */
    private About() {}

    /**
     * Palette for the dialog: background, main text, dimmed text, links and accents, separators
     * and the payment box, in that order.
     */
    private static final int BG = Color.parseColor("#1E1E2E");
    private static final int FG = Color.parseColor("#E0E0E0");
    private static final int DIM = Color.parseColor("#9090A8");
    private static final int ACCENT = Color.parseColor("#89B4FA");
    private static final int SEP = Color.parseColor("#3A3A4E");
    private static final int BOX = Color.parseColor("#252535");

    /**
     * Converts density-independent units to whole pixels by rounding. With density 2.0, `dp(a,
     * 16)` gives 32, and with density 1.5, `dp(a, 1)` rounds 1.5 up to 2.
     */
    private static int dp(Activity a, float dp) {
        return Math.round(dp * a.getResources().getDisplayMetrics().density);
    }

    private static TextView label(Activity a, CharSequence text, float sp, int color, boolean bold, boolean italic) {
        TextView t = new TextView(a);
        t.setText(text);
        t.setTextSize(sp);
        t.setTextColor(color);
        t.setGravity(Gravity.CENTER);
        // Both flags set give BOLD_ITALIC; otherwise bold wins over italic, and neither gives
        // NORMAL.
        int style = (bold && italic) ? Typeface.BOLD_ITALIC : bold ? Typeface.BOLD
                : italic ? Typeface.ITALIC : Typeface.NORMAL;
        t.setTypeface(t.getTypeface(), style);
        return t;
    }

    private static TextView link(Activity a, String text, String url) {
        TextView t = label(a, text, 15, ACCENT, false, false);
        t.setPaintFlags(t.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        // A 44 dp minimum height keeps each link a comfortable tap target even for one line of
        // text.
        t.setMinHeight(dp(a, 44));
        t.setPadding(dp(a, 12), dp(a, 4), dp(a, 12), dp(a, 4));
        t.setClickable(true);
        t.setOnClickListener(v -> {
            try {
                a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException ignored) {
                // With no app to handle the URL, a short toast shows entry 4 ("no app can open the
                // link") instead of the dialog crashing.
                Toast.makeText(a, localText(4), Toast.LENGTH_SHORT).show();
            }
        });
        return t;
    }

    /** A link-styled label that runs [what] when tapped. */
    private static TextView action(Activity a, String text, Runnable what) {
        // Same look and tap size as `link`, but the click runs the given callback instead of
        // firing an intent.
        TextView t = label(a, text, 15, ACCENT, false, false);
        t.setPaintFlags(t.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        t.setMinHeight(dp(a, 44));
        t.setPadding(dp(a, 12), dp(a, 4), dp(a, 12), dp(a, 4));
        t.setClickable(true);
        t.setOnClickListener(v -> what.run());
        return t;
    }

    private static View separator(Activity a, int topDp) {
        View v = new View(a);
        v.setBackgroundColor(SEP);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, Math.max(1, dp(a, 1)));
        p.setMargins(dp(a, 20), dp(a, topDp), dp(a, 20), 0);
        v.setLayoutParams(p);
        return v;
    }

    private static LinearLayout.LayoutParams margin(Activity a, int topDp, int bottomDp) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        p.setMargins(dp(a, 16), dp(a, topDp), dp(a, 16), dp(a, bottomDp));
        return p;
    }

    private static String localText(int entry) {
        String lang = Locale.getDefault().getLanguage();
        // Only Swedish and Russian have their own rows; any other language, for example "de",
        // falls back to row 0 (English). The result depends on the default locale at call time, so
        // toasts follow a language change made while the dialog is open.
        int row = "sv".equals(lang) ? 1 : "ru".equals(lang) ? 2 : 0;
        return TEXT[row][entry];
    }

    public static void show(Activity a, String iconSymbol, String appName, String version, String tagline) {
        LinearLayout col = new LinearLayout(a);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        GradientDrawable bgDrawable = new GradientDrawable();
        bgDrawable.setColor(BG);
        bgDrawable.setCornerRadius(dp(a, 16));
        col.setBackground(bgDrawable);
        col.setPadding(0, dp(a, 14), 0, dp(a, 14));

        col.addView(label(a, iconSymbol, 40, ACCENT, false, false), margin(a, 4, 0));
        col.addView(label(a, appName, 24, ACCENT, true, false), margin(a, 0, 0));
        // An empty version leaves only the tagline; otherwise the version goes on a second line
        // below it.
        col.addView(label(a, version.isEmpty() ? tagline : tagline + "\n" + version, 13, DIM, false, true),
                margin(a, 2, 12));

        col.addView(separator(a, 0));

        col.addView(label(a, localText(0), 15, FG, true, false), margin(a, 14, 0));
        col.addView(link(a, "📄  " + localText(1), DOC_URL), margin(a, 6, 2));

        col.addView(separator(a, 10));

        // `Locale.US` fixes the formatting locale so the app name is substituted the same way
        // whatever the device locale is.
        String giftNote = "☕  " + String.format(Locale.US, localText(2), appName);
        col.addView(label(a, giftNote, 13, DIM, false, true), margin(a, 12, 6));

        // Payment options; Swish and Vipps only where they are available.
        LinearLayout box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        GradientDrawable boxBg = new GradientDrawable();
        boxBg.setColor(BOX);
        boxBg.setCornerRadius(dp(a, 10));
        box.setBackground(boxBg);
        box.setPadding(dp(a, 12), dp(a, 6), dp(a, 12), dp(a, 6));
        // Swish and Vipps rows are added only when `Pay` reports them available, so the box can
        // hold just the three web links.
        if (Pay.swishAvailable()) {
            box.addView(action(a, "Swish", () -> {
                int r = Pay.openSwish(a, appName);
                // A result of 0 shows nothing, 1 shows entry 5 ("Swish is not installed"), and any
                // other value shows entry 10 ("could not open the app").
                if (r != 0) Toast.makeText(a, localText(r == 1 ? 5 : 10), Toast.LENGTH_LONG).show();
            }));
        }
        if (Pay.vippsAvailable()) {
            box.addView(action(a, "Vipps", () -> {
                int r = Pay.openVipps(a);
                // A toast always appears here: 0 shows entry 7 (Vipps opened, paste the number as
                // recipient), 1 shows entry 6 (not installed), and any other value shows entry 10.
                Toast.makeText(a, localText(r == 0 ? 7 : r == 1 ? 6 : 10), Toast.LENGTH_LONG).show();
            }));
        }
        box.addView(link(a, "Revolut", REVOLUT_URL));
        box.addView(link(a, "PayPal", PAYPAL_URL));
        box.addView(link(a, "Wise", WISE_URL));
        col.addView(box, margin(a, 0, 8));

        col.addView(separator(a, 6));

        // The legal line leads with the contact address.
        col.addView(label(a, String.format(Locale.US, TERMS_EN,
                a.getString(R.string.contact_email)), 11, DIM, false, false), margin(a, 10, 0));

        col.addView(action(a, localText(8), () -> License.show(a)), margin(a, 2, 0));
        col.addView(action(a, localText(9), () -> UpdateCheck.status(a)), margin(a, 0, 8));

        ScrollView sv = new ScrollView(a);
        sv.addView(col);
        // The dialog exists before the Close button is built because the button's listener
        // captures `dlg` to dismiss it.
        final AlertDialog dlg = new AlertDialog.Builder(a).setView(sv).create();
        TextView okBtn = label(a, localText(3), 15, FG, true, false);
        okBtn.setMinHeight(dp(a, 44));
        okBtn.setMinWidth(dp(a, 120));
        GradientDrawable okBg = new GradientDrawable();
        okBg.setColor(SEP);
        okBg.setCornerRadius(dp(a, 10));
        okBtn.setBackground(okBg);
        okBtn.setPadding(dp(a, 24), dp(a, 10), dp(a, 24), dp(a, 10));
        okBtn.setClickable(true);
        okBtn.setOnClickListener(v -> dlg.dismiss());
        LinearLayout.LayoutParams okParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        okParams.gravity = Gravity.CENTER_HORIZONTAL;
        okParams.topMargin = dp(a, 4);
        // The Close button is added to the column inside the scroll view, so it scrolls with the
        // content rather than sitting in the dialog's own button bar.
        col.addView(okBtn, okParams);

        // A transparent window background lets the column's rounded 16 dp corners show instead of
        // the default dialog frame; `getWindow()` is called after `create()`, when the window
        // exists.
        dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dlg.show();
    }

}
