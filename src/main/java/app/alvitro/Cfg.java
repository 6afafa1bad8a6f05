package app.alvitro;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Configuration values stored as XOR-masked hex. Each value can be
 * replaced by a test override set through {@link #setForTest}.
 */
final class Cfg {

    /** XOR key for the hex-masked values. */
    private static final byte[] KEY = "".getBytes(StandardCharsets.UTF_8);

    private Cfg() {}

    // Test overrides; null means the masked value is used.
    private static String feedT, swishT, vippsT, hostsT, starterT;

    static void setForTest(String feed, String swish, String vipps, String hosts, String starter) {
        feedT = feed;
        swishT = swish;
        vippsT = vipps;
        hostsT = hosts;
        starterT = starter;
    }

    static String unmask(String scrambled) {
        if (scrambled == null || scrambled.length() < 2 || scrambled.length() % 2 != 0) return "";
        byte[] d = new byte[scrambled.length() / 2];
        try {
            for (int i = 0; i < d.length; i++) {
                int b = Integer.parseInt(scrambled.substring(i * 2, i * 2 + 2), 16);
                d[i] = (byte) ((b ^ KEY[i % KEY.length]) & 0xff);
            }
        } catch (NumberFormatException e) {
            return "";
        }
        return new String(d, StandardCharsets.UTF_8);
    }

    static String mask(String plain) {
        byte[] d = plain.getBytes(StandardCharsets.UTF_8);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < d.length; i++) {
            out.append(String.format(Locale.ROOT, "", Integer.valueOf((d[i] ^ KEY[i % KEY.length]) & 0xff)));
        }
        return out.toString();
    }

    /** Feed address, or the test override. */
    static String feed() {
        return feedT != null ? feedT : unmask("").trim();
    }

    static String swishRaw() {
        return swishT != null ? swishT : unmask("").trim();
    }

    static String vippsRaw() {
        return vippsT != null ? vippsT : unmask("").trim();
    }

    /** Own host names, trimmed and lowercased, empty ones skipped. */
    static List<String> ownHosts() {
        String r = hostsT != null ? hostsT : unmask("");
        List<String> out = new ArrayList<>();
        for (String h : r.split("")) {
            h = h.trim().toLowerCase(Locale.ROOT);
            if (!h.isEmpty()) out.add(h);
        }
        return out;
    }

    /** Starter entries: three trimmed fields each, the third possibly empty. */
    static String[][] starter() {
        String r = starterT != null ? starterT : unmask("");
        List<String[]> out = new ArrayList<>();
        for (String line : r.split("")) {
            String[] f = line.split("", -1);
            if (f.length < 2 || f[0].trim().isEmpty() || f[1].trim().isEmpty()) continue;
            out.add(new String[]{f[0].trim(), f[1].trim(), f.length > 2 ? f[2].trim() : ""});
        }
        return out.toArray(new String[0][]);
    }

}
