package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the sync server that app.alvitro.NbSync talks to: one shared changelog of records
 * {id, seq, level, deleted, data} under a global increasing seq, kept in memory, on 127.0.0.1.
 * Members are tokens (header X-NB-Token) with a role (public < family < me, as Merge.rank) and a
 * write flag: GET me, GET changes?since=&limit= (records up to the role; "hidden" lists records
 * that left the member's sight), POST push (ok with the new seq, conflict with the current record
 * when base is not its seq, refused with why when the level is above the role). Unknown token: 401;
 * a push without write: 403.
 * Run: mvn -q test-compile exec:java -Dexec.mainClass=stubs.SyncServer [-Dexec.args=PORT]
 * (prints a connect code for a me, a family and a read-only public member).
 */
public final class SyncServer {

    private static final class Member {
        final String name, role;
        final boolean write;

        Member(String name, String role, boolean write) {
            this.name = name;
            this.role = role;
            this.write = write;
        }
    }

    /** A record as last pushed, plus the widest level it ever had (who may be told it's hidden). */
    private static final class Rec {
        JSONObject now;
        int widest;
    }

    private final HttpServer http;
    private final Map<String, Member> members = new LinkedHashMap<>();
    private final Map<String, Rec> recs = new LinkedHashMap<>();
    private long seq;
    private int calls;
    private final SecureRandom random = new SecureRandom();

    /** Starts serving on 127.0.0.1; port 0 picks a free one. */
    public SyncServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    /** Adds a member and returns its connect code: "NBK1." + base64url({u, t, n, r}). */
    public synchronized String add(String name, String role, boolean write) {
        byte[] b = new byte[24];
        random.nextBytes(b);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(b);   // 32 chars
        members.put(token, new Member(name, role, write));
        try {
            String json = new JSONObject().put("u", url()).put("t", token).put("n", name).put("r", role)
                    .toString();
            return "NBK1." + Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(json.getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Requests answered so far, so a test can tell that no round went out. */
    public synchronized int calls() {
        return calls;
    }

    public void stop() {
        http.stop(0);
    }

    static int rank(String level) {
        return "public".equals(level) ? 1 : "family".equals(level) ? 2 : 3;
    }

    private void handle(HttpExchange x) throws IOException {
        int status;
        JSONObject out;
        try {
            String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (this) {
                calls++;
                Member m = members.get(String.valueOf(x.getRequestHeaders().getFirst("X-NB-Token")));
                String path = x.getRequestURI().getPath(), method = x.getRequestMethod();
                status = 200;
                if (m == null) {
                    status = 401;
                    out = new JSONObject().put("error", "unknown token");
                } else if (path.equals("/me") && method.equals("GET")) {
                    out = new JSONObject().put("role", m.role).put("write", m.write).put("name", m.name);
                } else if (path.equals("/changes") && method.equals("GET")) {
                    out = changes(m, query(x, "since", 0), query(x, "limit", 500));
                } else if (path.equals("/push") && method.equals("POST")) {
                    if (!m.write) {
                        status = 403;
                        out = new JSONObject().put("error", "read-only member");
                    } else {
                        out = push(m, new JSONObject(body).optJSONArray("records"));
                    }
                } else {
                    status = 404;
                    out = new JSONObject().put("error", "no such call");
                }
            }
        } catch (JSONException | RuntimeException e) {
            status = 400;
            out = new JSONObject();
            try {
                out.put("error", "bad request");
            } catch (JSONException ignored) {
            }
        }
        byte[] bytes = out.toString().getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        x.sendResponseHeaders(status, bytes.length);
        try (OutputStream o = x.getResponseBody()) {
            o.write(bytes);
        }
    }

    private static long query(HttpExchange x, String key, long def) {
        String q = x.getRequestURI().getRawQuery();
        if (q != null) for (String kv : q.split("&"))
            if (kv.startsWith(key + "=")) return Long.parseLong(kv.substring(key.length() + 1));
        return def;
    }

    /** Records changed after since, in seq order: visible ones served, ones out of sight listed. */
    private JSONObject changes(Member m, long since, long limit) throws JSONException {
        List<Rec> changed = new ArrayList<>();
        for (Rec r : recs.values()) if (r.now.getLong("seq") > since) changed.add(r);
        changed.sort((a, b) -> Long.compare(a.now.optLong("seq"), b.now.optLong("seq")));
        JSONArray records = new JSONArray(), hidden = new JSONArray();
        long last = since;
        int served = 0;
        boolean more = false;
        for (Rec r : changed) {
            boolean sees = rank(r.now.getString("level")) <= rank(m.role);
            // A record the member never could see is not even named.
            if (!sees && r.widest > rank(m.role)) continue;
            if (served == Math.max(1, limit)) {
                more = true;
                break;
            }
            if (sees) records.put(r.now);
            else hidden.put(r.now.getString("id"));
            last = r.now.getLong("seq");
            served++;
        }
        // Caught up: the member may skip the changes it can't see.
        if (!more) last = seq;
        return new JSONObject().put("records", records).put("hidden", hidden).put("seq", last)
                .put("more", more);
    }

    private JSONObject push(Member m, JSONArray in) throws JSONException {
        JSONArray results = new JSONArray();
        for (int i = 0; in != null && i < in.length(); i++) {
            JSONObject p = in.getJSONObject(i);
            String id = p.getString("id"), level = p.optString("level", "me");
            Rec cur = recs.get(id);
            long curSeq = cur == null ? 0 : cur.now.getLong("seq");
            JSONObject res = new JSONObject();
            if (rank(level) > rank(m.role) || !level.matches("public|family|me")) {
                res.put("status", "refused").put("why", "level " + level + " is above your role " + m.role);
            } else if (cur != null && rank(cur.now.getString("level")) > rank(m.role)) {
                res.put("status", "refused").put("why", "record is out of your sight");
            } else if (p.optLong("base", 0) != curSeq) {
                res.put("status", "conflict");
                if (cur != null) res.put("current", cur.now);
            } else {
                if (cur == null) {
                    cur = new Rec();
                    cur.widest = rank(level);
                    recs.put(id, cur);
                }
                cur.now = new JSONObject().put("id", id).put("seq", ++seq).put("level", level)
                        .put("deleted", p.optBoolean("deleted", false))
                        .put("data", p.optJSONObject("data") == null ? new JSONObject() : p.getJSONObject("data"));
                cur.widest = Math.min(cur.widest, rank(level));
                res.put("status", "ok").put("seq", seq);
            }
            results.put(res);
        }
        return new JSONObject().put("results", results);
    }

    public static void main(String[] args) throws Exception {
        SyncServer s = new SyncServer(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("sync server at " + s.url() + " (in memory; Ctrl-C stops it)");
        System.out.println("me, may write:      " + s.add("Me", "me", true));
        System.out.println("family, may write:  " + s.add("Family", "family", true));
        System.out.println("public, read-only:  " + s.add("Public", "public", false));
        Thread.currentThread().join();
    }
}
