package stubs;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stands in for the update feed that app.alvitro.UpdateCheck reads (Cfg.feed()): serves
 * {"versionCode": n, "versionName": "...", "url": "..."} at /feed on 127.0.0.1.
 * Run: mvn -q test-compile exec:java -Dexec.mainClass=stubs.UpdateFeed -Dexec.args="PORT CODE NAME URL"
 */
public final class UpdateFeed {
    private final HttpServer server;
    private final AtomicInteger hits = new AtomicInteger();

    private UpdateFeed(int port, long code, String name, String url) throws IOException, JSONException {
        byte[] body = new JSONObject().put("versionCode", code).put("versionName", name).put("url", url)
                .toString().getBytes(StandardCharsets.UTF_8);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/feed", x -> {
            hits.incrementAndGet();
            boolean get = "GET".equals(x.getRequestMethod());
            x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            x.sendResponseHeaders(get ? 200 : 405, get ? body.length : -1);
            try (OutputStream out = x.getResponseBody()) {
                if (get) out.write(body);
            }
        });
        server.start();
    }

    /** Port 0 picks a free one. */
    public static UpdateFeed start(int port, long code, String name, String url) throws IOException, JSONException {
        return new UpdateFeed(port, code, name, url);
    }

    /** The address to hand to Cfg.setForTest as the feed. */
    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/feed";
    }

    /** How many times the feed was asked. */
    public int hits() {
        return hits.get();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 4) {
            System.err.println("args: PORT VERSION_CODE VERSION_NAME DOWNLOAD_URL");
            System.exit(2);
        }
        UpdateFeed f = start(Integer.parseInt(args[0]), Long.parseLong(args[1]), args[2], args[3]);
        System.out.println("update feed at " + f.address() + " (Cfg.setForTest(feed, null, null, \"127.0.0.1\", null))");
        Thread.currentThread().join();
    }
}
