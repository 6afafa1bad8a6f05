package app.alvitro;

import android.app.Activity;

import java.util.Locale;

/** The terms of use: the text About's legal line states, with the contact address. */
final class License {

    private License() {}

    static void show(Activity a) {
        // Locale.US keeps the formatting independent of the device locale, as in About.
        Dialogs.text(a, a.getString(R.string.terms),
                String.format(Locale.US, About.TERMS_EN, a.getString(R.string.contact_email)));
    }
}
