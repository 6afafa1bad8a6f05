package app.alvitro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Asks the update feed (Cfg.feed(), a JSON object {versionCode, versionName, url}) whether a
 * newer version exists. The network runs off the main thread; the answer is shown on it.
 */
final class UpdateCheck {

    private UpdateCheck() {}

    /** Where auto() remembers its last check. */
    static final String PREFS = "update_check";
    static final String LAST = "last";
    private static final long DAY = 24L * 60 * 60 * 1000;
    private static final int MAX_BYTES = 64 * 1024;

    // One row per language (English, Swedish, Russian), as in About.
    private static final String[][] TEXT = {
        {"Check for updates", "Version %s is available.", "Download", "You have the latest version.",
                "Could not check for updates.", "Close", "Update available"},
        {"Sök efter uppdateringar", "Version %s finns.", "Ladda ner", "Du har den senaste versionen.",
                "Kunde inte söka efter uppdateringar.", "Stäng", "Uppdatering finns"},
        {"Проверить обновления", "Доступна версия %s.", "Скачать", "У вас последняя версия.",
                "Не удалось проверить обновления.", "Закрыть", "Доступно обновление"},
    };

    /** What the feed says. */
    private static final class Feed {
        long code;
        String name;
        String url;
    }

    private static String text(int i) {
        String lang = Locale.getDefault().getLanguage();
        return TEXT["sv".equals(lang) ? 1 : "ru".equals(lang) ? 2 : 0][i];
    }

    static String label(Context c) {
        return text(0);
    }

    /** "1.0 (1)": the installed versionName and versionCode. */
    static String versionLine(Context c) {
        PackageInfo p = info(c);
        return p == null ? "" : p.versionName + " (" + code(p) + ")";
    }

    /** Checks now and always says what it found. */
    static void status(Activity a) {
        String feed = Cfg.feed();
        if (feed.isEmpty()) {
            say(a, 4);
            return;
        }
        check(a, feed, true);
    }

    /** At most about once a day, and silent unless a newer version is out. */
    static void auto(Activity a) {
        String feed = Cfg.feed();
        if (feed.isEmpty()) return;
        SharedPreferences p = a.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        long now = System.currentTimeMillis(), last = p.getLong(LAST, 0);
        // A clock set back makes the check due, so it can't stall for good.
        if (now >= last && now - last < DAY) return;
        // Remembered before asking, so a feed that is down is not asked again at every start.
        p.edit().putLong(LAST, now).apply();
        check(a, feed, false);
    }

    private static void check(Activity a, String feed, boolean always) {
        PackageInfo p = info(a);
        long have = p == null ? -1 : code(p);
        Thread t = new Thread(() -> {
            Feed f = have < 0 ? null : read(feed);
            a.runOnUiThread(() -> show(a, f, have, always));
        }, "update-check");
        t.setDaemon(true);
        t.start();
    }

    private static void show(Activity a, Feed f, long have, boolean always) {
        if (a.isFinishing() || a.isDestroyed()) return;
        if (f == null || f.code <= have) {
            if (always) say(a, f == null ? 4 : 3);
            return;
        }
        String link = ownLink(f.url);
        String msg = String.format(text(1), f.name.isEmpty() ? String.valueOf(f.code) : f.name);
        AlertDialog.Builder b = new AlertDialog.Builder(a, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setTitle(text(6))
                .setMessage(link.isEmpty() ? msg : msg + "\n\n" + link)
                .setNegativeButton(text(5), null);
        if (!link.isEmpty()) b.setPositiveButton(text(2), (d, w) -> Actions.openLink(a, link));
        b.show();
    }

    /** The download link, only over https and on one of our own hosts; else "". */
    private static String ownLink(String url) {
        Uri u = Uri.parse(url == null ? "" : url.trim());
        String host = u.getHost();
        if (!"https".equalsIgnoreCase(u.getScheme()) || host == null) return "";
        return Cfg.ownHosts().contains(host.toLowerCase(Locale.ROOT)) ? u.toString() : "";
    }

    /** The feed, or null when it can't be fetched or makes no sense. Runs off the main thread. */
    private static Feed read(String feed) {
        HttpURLConnection h = null;
        try {
            h = (HttpURLConnection) new URL(feed).openConnection();
            h.setConnectTimeout(10000);
            h.setReadTimeout(10000);
            h.setRequestProperty("Accept", "application/json");
            if (h.getResponseCode() != 200) return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = h.getInputStream()) {
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    if (out.size() > MAX_BYTES) return null;
                }
            }
            JSONObject o = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
            Feed f = new Feed();
            f.code = o.optLong("versionCode", 0);
            f.name = o.optString("versionName", "").trim();
            f.url = o.optString("url", "");
            return f.code > 0 ? f : null;
        } catch (IOException | JSONException | RuntimeException e) {
            // RuntimeException also covers a feed address that is not http(s).
            return null;
        } finally {
            if (h != null) h.disconnect();
        }
    }

    private static PackageInfo info(Context c) {
        try {
            return c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
        } catch (Exception e) {
            return null;
        }
    }

    @SuppressWarnings("deprecation")
    private static long code(PackageInfo p) {
        return Build.VERSION.SDK_INT >= 28 ? p.getLongVersionCode() : p.versionCode;
    }

    private static void say(Activity a, int text) {
        Toast.makeText(a, text(text), Toast.LENGTH_LONG).show();
    }
}
