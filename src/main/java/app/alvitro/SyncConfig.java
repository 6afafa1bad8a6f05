package app.alvitro;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.json.JSONObject;

/**
 * Local sync state (JSON file). Holds the server taken from the connect code,
 * plus status for the UI: last successful sync, last error,
 * pause after a wrong key code.
 */
final class SyncConfig {

    private final File file;

    private String url = "";
    private String token = "";
    private String name = ""; // label from the code or the server
    private String role = "";
    private boolean write;
    private long last;
    private String lastError = "";
    private boolean auto = true;
    private boolean paused; // after "wrongcode": no automatic rounds

    SyncConfig(File file) {
        this.file = file;
        load();
    }

    /**
     * Any read or parse error leaves the defaults in place. paused is never read from the file, so
     * a restart clears it.
     */
    private void load() {
        try {
            if (!file.isFile()) return;
            JSONObject o = new JSONObject(new String(Files.readAllBytes(file.toPath()),
                    StandardCharsets.UTF_8));
            url = o.optString("url", "");
            token = o.optString("token", "");
            name = o.optString("name", "");
            role = o.optString("role", "");
            write = o.optBoolean("write", false);
            // A missing "auto" means automatic sync stays on.
            auto = o.optBoolean("auto", true);
            last = o.optLong("last", 0);
            lastError = o.optString("error", "");
        } catch (Exception ignored) {
        }
    }

    /**
     * Writing to a temporary file and then moving it means an interrupted write leaves the
     * previous file intact. If saving fails, the in-memory values still apply.
     */
    private void save() {
        try {
            JSONObject o = new JSONObject()
                    .put("url", url)
                    .put("token", token)
                    .put("name", name)
                    .put("role", role)
                    .put("write", write)
                    .put("auto", auto)
                    .put("last", last)
                    .put("error", lastError);
            File dir = file.getParentFile();
            if (dir != null) dir.mkdirs();
            // The temporary file sits next to the target, so the move stays within one directory.
            File tmp = new File(file.getPath() + ".tmp");
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                out.write(o.toString().getBytes(StandardCharsets.UTF_8));
            }
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception ignored) {
        }
    }

    synchronized boolean configured() {
        // Both url and token are required; a half-filled state counts as unconfigured.
        return !url.isEmpty() && !token.isEmpty();
    }

    synchronized String url() {
        return url;
    }

    synchronized String token() {
        return token;
    }

    synchronized String name() {
        return name;
    }

    synchronized String role() {
        return role;
    }

    synchronized boolean write() {
        return write;
    }

    synchronized boolean auto() {
        return auto;
    }

    synchronized long last() {
        return last;
    }

    synchronized String lastError() {
        return lastError;
    }

    synchronized boolean paused() {
        return paused;
    }

    /** Whether a level may be saved under this role. Without a server or with unknown role: everything. */
    synchronized boolean allows(String level) {
        if (!configured() || role.isEmpty()) return true;
        // A level is allowed when its rank does not exceed the role's rank.
        return Merge.rank(level) <= Merge.rank(role);
    }

    /** Default level for new numbers: the role if set, otherwise my device. */
    synchronized String defaultLevel() {
        // The role can come from a server result in ok(), which does not validate it, so it is
        // checked here.
        return configured() && !role.isEmpty() && Merge.validLevel(role) ? role : "me";
    }

    synchronized void connect(NbSync.Code c) {
        url = c.url;
        token = c.token;
        name = c.name;
        // An unknown role is stored as "", which makes allows() accept every level.
        role = Merge.validLevel(c.role) ? c.role : "";
        // A "public" role starts read-only; the next successful sync replaces write with the
        // server's value.
        write = !"public".equals(role);
        lastError = "";
        paused = false;
        save();
    }

    synchronized void disconnect() {
        // auto and last survive a disconnect.
        url = token = name = role = "";
        write = false;
        lastError = "";
        paused = false;
        save();
    }

    synchronized void setAuto(boolean on) {
        auto = on;
        save();
    }

    /** Sets or clears the wrong-code pause (not saved to the file). */
    synchronized void setPaused(boolean p) {
        paused = p;
    }

    /** Successful sync: take over role/name/write, reset status. */
    synchronized void ok(NbSync.Result r, long now) {
        // An empty role or name from the server keeps the previous value; write is always taken
        // over.
        if (!r.role.isEmpty()) role = r.role;
        if (!r.name.isEmpty()) name = r.name;
        write = r.write;
        last = now;
        lastError = "";
        paused = false;
        save();
    }

    /** Failed sync: record the error, wrong code = pause automatic rounds. */
    synchronized void failed(NbSync.Fail f) {
        // Stored as "code" or "code:detail".
        lastError = f.detail.isEmpty() ? f.code : f.code + ":" + f.detail;
        if (f.code.equals("wrongcode")) paused = true;
        save();
    }
}
