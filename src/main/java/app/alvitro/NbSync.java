package app.alvitro;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;

/**
 * Server sync: parses sharing codes, talks to the sync server and merges the
 * server's changelog with the local book.
 *
 * The code is either "NBK1." followed by base64url JSON, or "<url>|<token>".
 *
 * Conflicts are resolved by a three-way merge against the last synced state
 * (Merge), never by the clock. Records the server refuses are marked as
 * blocked for that exact state and are only sent again once they change.
 */
final class NbSync {
    private NbSync() {}

    static final String CODE_PREFIX = "NBK1.";

    /** Failure. {@code code} is a short stable key, {@code detail} extra text
     *  (server message, HTTP status, exception class). */
    static final class Fail extends IOException {
        final String code;
        final String detail;

        Fail(String code, String detail) {
            super(detail == null || detail.isEmpty() ? code : code + ": " + detail);
            this.code = code;
            this.detail = detail == null ? "" : detail;
        }
    }

    /** The parsed sharing code — server url and token. */
    static final class Code {
        String url = "", token = "", name = "", role = "";
    }

    /** What a sync run did. */
    static final class Result {
        int pulled, pushed, conflicts, removed;
        boolean write;
        String role = "", name = "";
        /** Records the server refused (id, why). */
        final List<String[]> blocked = new ArrayList<>();

        boolean bookChanged() { return pulled > 0 || conflicts > 0 || removed > 0 || pushed > 0; }
    }

    /** Parse a sharing code; anything that is not a complete code gives
     *  {@code null}, never half a thing. */
    static Code parseCode(String raw) {
        String text = raw == null ? "" : Merge.strip(raw);
        Code code = new Code();
        if (text.startsWith(CODE_PREFIX)) {
            try {
                String b64 = text.substring(CODE_PREFIX.length());
                Map<String, Object> d = Json.parseMap(new String(
                        Base64.getUrlDecoder().decode(b64), StandardCharsets.UTF_8));
                String url = Merge.pyStr(d.get("u")), token = Merge.pyStr(d.get("t"));
                if (url.isEmpty() || token.isEmpty()) return null;
                code.url = url;
                code.token = token;
                code.name = Merge.pyStr(d.containsKey("n") ? d.get("n") : "");
                code.role = Merge.pyStr(d.containsKey("r") ? d.get("r") : "");
                return code;
            } catch (Exception e) {
                return null;
            }
        }
        int bar = text.indexOf('|');
        if (bar >= 0) {
            String url = Merge.strip(text.substring(0, bar));
            String token = Merge.strip(text.substring(bar + 1));
            if (url.toLowerCase(Locale.ROOT).startsWith("http") && !token.isEmpty()) {
                code.url = url;
                code.token = token;
                return code;
            }
        }
        return null;
    }

    /** Whether the code has an http(s) URL and a token of the accepted shape,
     *  so a mis-pasted code is reported before any network call. */
    static boolean usable(Code code) {
        return code != null
                && code.url.toLowerCase(Locale.ROOT).matches("https?://\\S+")
                && TOKEN.matcher(code.token).matches();
    }

    private static final Pattern TOKEN =
            Pattern.compile("[A-Za-z0-9_\\-]{20,64}");

    /** A small HTTP client for the sync server — one call, JSON answer or
     *  the error mapped to a {@link Fail} code. */
    static final class Server {
        final String url, token;

        Server(String url, String token) {
            String u = url == null ? "" : Merge.strip(url);
            if (!u.isEmpty() && !u.endsWith("/")) u += "/";
            this.url = u;
            this.token = token == null ? "" : token;
        }

        Map<String, Object> call(String method, String path, Object body) throws Fail {
            String full = url + (path.startsWith("/") ? path.substring(1) : path);
            HttpURLConnection h = null;
            try {
                h = (HttpURLConnection) new URL(full).openConnection();
                h.setConnectTimeout(10000);
                h.setReadTimeout(25000);
                h.setRequestMethod(method);
                h.setRequestProperty("Content-Type", "application/json");
                h.setRequestProperty("User-Agent", "AlviTro");
                if (!token.isEmpty()) h.setRequestProperty("X-NB-Token", token);
                if (body != null) {
                    h.setDoOutput(true);
                    try (OutputStream out = h.getOutputStream()) {
                        out.write(Json.stringify(body).getBytes(StandardCharsets.UTF_8));
                    }
                }
                int code = h.getResponseCode();
                if (code >= 400) {
                    String why = "";
                    try (InputStream err = h.getErrorStream()) {
                        if (err != null)
                            why = Json.str(Json.parseMap(read(err)), "error", "");
                    } catch (Exception ignored) {}
                    if (code == 401) throw new Fail("wrongcode", why);
                    if (code == 403) throw new Fail("notallowed", why);
                    if (code == 429) throw new Fail("many", why);
                    throw new Fail("http", code + (why.isEmpty() ? "" : " " + why));
                }
                try (InputStream in = h.getInputStream()) {
                    String text = read(in);
                    return text.isEmpty() ? new LinkedHashMap<>() : Json.parseMap(text);
                }
            } catch (Fail e) {
                throw e;
            } catch (JSONException e) {
                throw new Fail("answer", "");
            } catch (IOException | RuntimeException e) {
                String cls = e.getClass().getSimpleName();
                // A rejected authentication challenge surfaces as an exception
                // message; treat it like a wrong code.
                if (String.valueOf(e.getMessage()).toLowerCase(Locale.ROOT)
                        .contains("authentication challenge"))
                    throw new Fail("wrongcode", "");
                throw new Fail("net", cls);
            } finally {
                if (h != null) h.disconnect();
            }
        }

        private static String read(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[16384];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                if (out.size() > 20 * 1024 * 1024) throw new IOException("answer too big");
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /** One remote record applied locally. */
    static void applyRemote(Book book, Map<String, Object> r, Result res) {
        String rid = Json.str(r, "id", "");
        Entry loc = book.recs.get(rid);
        boolean rdel = Json.bool(r, "deleted");
        Map<String, Object> rdata = Merge.norm(Json.asMap(r.get("data")));
        String rlevel = Json.str(r, "level", "me");
        if (!Merge.validLevel(rlevel)) rlevel = "me";
        long seq = r.get("seq") instanceof Number ? ((Number) r.get("seq")).longValue() : 0L;
        Entry.Sync rsync = new Entry.Sync(seq, rlevel, rdel, rdata);

        if (loc == null) {
            if (rdel) return;                 // a deleted record we never had — nothing to do
            Entry e = new Entry();
            e.id = rid;
            e.setData(rdata);
            e.level = rlevel;
            e.sync = rsync;
            book.recs.put(rid, e);
            if (res != null) res.pulled++;
            return;
        }

        if (loc.sync != null && loc.sync.rev == seq) return;   // already at this revision

        if (!Book.isDirty(loc)) {             // no local change — take the server's version
            if (rdel) {
                book.recs.remove(rid);
                if (res != null) res.removed++;
            } else {
                loc.level = rlevel;
                loc.setData(rdata);
                loc.deleted = false;
                loc.sync = rsync;
                loc.blocked = "";
                if (res != null) res.pulled++;
            }
            return;
        }

        // Both sides changed the record — conflict
        if (rdel) {
            if (loc.deleted) {
                book.recs.remove(rid);        // both deleted it — nothing to decide
            } else {
                loc.sync = rsync;             // keep the local change against the new revision
                if (res != null) res.conflicts++;
            }
            return;
        }
        if (loc.deleted) {                    // we deleted, the server changed it — the change wins
            loc.deleted = false;
            loc.level = rlevel;
            loc.setData(rdata);
            loc.sync = rsync;
            if (res != null) res.conflicts++;
            return;
        }
        // three-way merge against the last synced state
        Map<String, Object> base = loc.sync != null ? loc.sync.data : Merge.norm(null);
        String baseLevel = loc.sync != null ? loc.sync.level : loc.level;
        Merge.Merged m = Merge.merge3(base, loc.data(), rdata);
        loc.setData(m.data);
        loc.level = Merge.mergeLevel(baseLevel, loc.level, rlevel);
        loc.sync = rsync;
        loc.blocked = "";
        if (res != null) res.conflicts++;
    }

    /** One full sync run: pull the changelog, then push local changes.
     *  Makes blocking network calls — must not run on the UI thread. */
    static Result syncOnce(Book book, Server server) throws Fail {
        Result res = new Result();
        // who am I on the server — role, write access, name
        Map<String, Object> me = server.call("GET", "me", null);
        res.role = Json.str(me, "role", "");
        res.write = Json.bool(me, "write");
        res.name = Json.str(me, "name", "");
        synchronized (book.lock) {
            // the sync state belongs to one server — reset it when the URL changes
            if (!server.url.equals(book.syncUrl)) {
                List<String> gone = new ArrayList<>();
                for (Entry e : book.recs.values()) if (e.deleted) gone.add(e.id);
                for (String id : gone) book.recs.remove(id);
                for (Entry e : book.recs.values()) { e.sync = null; e.blocked = ""; }
                book.seq = 0L;
                book.syncUrl = server.url;
            }
        }
        long since;
        synchronized (book.lock) { since = book.seq; }
        boolean more;
        do {   // the changelog in pages
            Map<String, Object> r = server.call("GET",
                    "changes?since=" + since + "&limit=500", null);
            more = Json.bool(r, "more");
            synchronized (book.lock) {
                for (Object rm : Json.list(r, "records")) {
                    Map<String, Object> m = Json.asMap(rm);
                    if (m != null) applyRemote(book, m, res);
                }
                for (Object hid : Json.list(r, "hidden")) {
                    if (hid instanceof String && book.recs.remove(hid) != null)
                        res.removed++;
                }
                since = r.get("seq") instanceof Number
                        ? ((Number) r.get("seq")).longValue() : since;
                if (!more) book.seq = since;   // caught up with the server
            }
        } while (more);
        book.save();

        if (!res.write) return res;
        // send, up to three rounds (conflicts are merged and sent again)
        for (int round = 0; round < 3; round++) {
            List<Map<String, Object>> todo = new ArrayList<>();
            synchronized (book.lock) {
                for (Entry e : book.recs.values()) {
                    if (!Book.isDirty(e)) continue;
                    // a refused change is only sent again once it changed
                    if (!e.blocked.isEmpty()
                            && Book.blockedStamp(e.blocked).equals(Book.stamp(e))) continue;
                    Map<String, Object> item = new LinkedHashMap<>();
                    item.put("id", e.id);
                    item.put("base", e.sync != null ? e.sync.rev : 0L);
                    item.put("level", e.level);
                    item.put("deleted", e.deleted);
                    item.put("data", Json.copy(e.data()));
                    todo.add(item);
                }
            }
            if (todo.isEmpty()) break;
            boolean again = false;
            for (int i = 0; i < todo.size(); i += 100) {     // at most 100 per call
                List<Map<String, Object>> batch =
                        todo.subList(i, Math.min(todo.size(), i + 100));
                Map<String, Object> body = new LinkedHashMap<>();
                body.put("records", new ArrayList<>(batch));
                List<Object> results = Json.list(server.call("POST", "push", body), "results");
                synchronized (book.lock) {
                    for (int k = 0; k < batch.size() && k < results.size(); k++) {
                        Map<String, Object> item = batch.get(k), result = Json.asMap(results.get(k));
                        String id = (String) item.get("id");
                        Entry rec = book.recs.get(id);
                        if (rec == null || result == null) continue;
                        String st = Json.str(result, "status", "");
                        boolean itemDeleted = (Boolean) item.get("deleted");
                        if (st.equals("ok")) {
                            @SuppressWarnings("unchecked")
                            Map<String, Object> sent = (Map<String, Object>) item.get("data");
                            rec.sync = new Entry.Sync(
                                    result.get("seq") instanceof Number
                                            ? ((Number) result.get("seq")).longValue() : 0L,
                                    (String) item.get("level"), itemDeleted, sent);
                            rec.blocked = "";
                            res.pushed++;
                            if (rec.deleted && itemDeleted) book.recs.remove(id);
                        } else if (st.equals("conflict")) {
                            // merge against the current server state, send it again
                            Map<String, Object> cur = Json.asMap(result.get("current"));
                            if (cur != null) {
                                applyRemote(book, cur, res);
                                again = true;
                            } else {
                                rec.sync = null;   // gone on the server — send as new
                            }
                        } else {
                            // refused — remember it for this exact state
                            String why = Json.str(result, "why", "");
                            if (why.isEmpty()) why = st;
                            @SuppressWarnings("unchecked")
                            Map<String, Object> sent = (Map<String, Object>) item.get("data");
                            rec.blocked = Book.stamp((String) item.get("level"),
                                    itemDeleted, sent) + "\u0000" + why;
                            res.blocked.add(new String[]{id, why});
                        }
                    }
                }
            }
            book.save();
            if (!again) break;
        }
        return res;
    }
}
