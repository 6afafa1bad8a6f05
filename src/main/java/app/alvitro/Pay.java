package app.alvitro;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PersistableBundle;

/**
 * Pay straight from a number.
 *
 * Swish gets a payment link with number and message and is opened with it.
 *
 * Vipps gets no number-based link: the number is copied to the clipboard and
 * the app is opened.
 */
final class Pay {
    private Pay() {}

    static final String SWISH_PKG = "se.bankgirot.swish";
    static final String[] VIPPS_PKGS = {"no.dnb.vipps", "dk.danskebank.mobilepay"};

    /** Digits only, with the 46 country code. "" = unusable. */
    static String swishNumber(String raw) {
        if (raw == null) return "";
        StringBuilder d = new StringBuilder();
        for (int i = 0; i < raw.length(); i++)
            if (Character.isDigit(raw.charAt(i))) d.append(raw.charAt(i));
        String s = d.toString();
        // A leading 00 is an international prefix: dropping two digits turns "0046701234567" into
        // "46701234567".
        if (s.startsWith("0046")) s = s.substring(2);
        else if (s.startsWith("0")) s = "46" + s.substring(1);
        // Only 46 followed by 8 to 10 digits is accepted; anything else gives "" so callers treat
        // it as no number.
        return s.matches("46\\d{8,10}") ? s : "";
    }

    /** The Swish number as an international number with a leading +. */
    static String vippsNumber(String raw) {
        String n = swishNumber(raw);
        return n.isEmpty() ? "" : "+" + n;
    }

    /** Safe text for the app link: limited character set, at most 50
     *  characters. */
    static String cleanMessage(String m) {
        if (m == null) return "";
        StringBuilder b = new StringBuilder();
        // The limit is checked before each append, so at most 50 allowed characters are kept, and
        // trim can shorten that further.
        for (int i = 0; i < m.length() && b.length() < 50; i++) {
            char c = m.charAt(i);
            if (Character.isLetterOrDigit(c) || " .,-_!?:()".indexOf(c) >= 0) b.append(c);
        }
        return b.toString().trim();
    }

    /** The app.swish.nu link with number and message. "" without a number. */
    static String swishUrl(String number, String message) {
        String n = swishNumber(number);
        if (n.isEmpty()) return "";
        String msg = cleanMessage(message);
        return "https://app.swish.nu/1/p/sw/?sw=" + n
                + (msg.isEmpty() ? "" : "&msg=" + Uri.encode(msg));
    }

    /**
     * The {@code swish://payment?data=<JSON>} deeplink with payee and message,
     * both not editable. No amount inside. "" without a number.
     */
    static String swishDataUrl(String number, String message) {
        String n = swishNumber(number);
        if (n.isEmpty()) return "";
        String msg = cleanMessage(message);
        StringBuilder data = new StringBuilder();
        data.append("{\"version\":1,\"payee\":{\"value\":\"").append(n).append("\",\"editable\":false}");
        if (!msg.isEmpty())
            data.append(",\"message\":{\"value\":\"").append(msg.replace("\\", "").replace("\"", "")).append("\",\"editable\":false}");
        data.append("}");
        return "swish://payment?data=" + Uri.encode(data.toString());
    }

    static boolean installed(Context c, String pkg) {
        try {
            c.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            return false;
        }
    }

    static boolean swishAvailable() { return !swishNumber(Cfg.swishRaw()).isEmpty(); }

    static boolean vippsAvailable() { return !vippsNumber(Cfg.vippsRaw()).isEmpty(); }

    /** 0 opened · 1 app missing · 2 no number set or nothing opened */
    static int openSwish(Activity a, String message) {
        String url = swishUrl(Cfg.swishRaw(), message);
        if (url.isEmpty()) return 2;
        if (!installed(a, SWISH_PKG)) return 1;
        // the app.swish.nu link first, the swish:// deeplink as fallback
        String dl = swishDataUrl(Cfg.swishRaw(), message);
        for (String u : new String[] { url, dl }) {
            try {
                a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(u))
                        .setPackage(SWISH_PKG));
                return 0;
            } catch (ActivityNotFoundException | SecurityException ignored) {}
        }
        return 2;
    }

    /**
     * The number goes to the clipboard as "sensitive", then the first installed
     * Vipps/MobilePay app opens.
     * 0 opened · 1 app missing · 2 no number set or nothing opened
     */
    static int openVipps(Activity a) {
        String number = vippsNumber(Cfg.vippsRaw());
        if (number.isEmpty()) return 2;
        String pkg = null;
        // The array order decides which app wins when several are installed.
        for (String p : VIPPS_PKGS) if (installed(a, p)) { pkg = p; break; }
        if (pkg == null) return 1;
        Intent launch = a.getPackageManager().getLaunchIntentForPackage(pkg);
        // Bail out before copying, so the clipboard is left alone when there is nothing to open.
        if (launch == null) return 2;
        // Copied before launching, so the number is already there when the app comes up.
        copySensitive(a, number);
        try {
            a.startActivity(launch);
            return 0;
        } catch (ActivityNotFoundException | SecurityException e) {
            return 2;
        }
    }

    /** Clipboard copy marked as sensitive (flag exists from Android 13). */
    private static void copySensitive(Context c, String text) {
        ClipboardManager cm = (ClipboardManager) c.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm == null) return;
        ClipData clip = ClipData.newPlainText("", text);
        // The sensitive extra is only set from API 33 on; older versions get a plain copy.
        if (Build.VERSION.SDK_INT >= 33) {
            PersistableBundle pb = new PersistableBundle();
            pb.putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true);
            clip.getDescription().setExtras(pb);
        }
        cm.setPrimaryClip(clip);
    }
}
