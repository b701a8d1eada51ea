/*
 * Stand-in for Google Drive's storage (the Drive v3 REST service that the app reaches with the
 * google-api-services-drive client). It serves the calls the app makes - files list/get/create
 * (metadata, resumable upload), update (rename, untrash), delete (a folder with its contents),
 * download (alt=media) and permissions create (kept in the file's "permissions") - on loopback at the address named by the string setting RUTA_DRIVE, keeping
 * the files it is sent on disk and their metadata in index.json beside them.
 * Start: java -cp <class path> stubs.drive.DriveServer [port] [folder]   (defaults 8765, target/drive)
 */
package stubs.drive;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * Serves a subset of Drive v3 from memory and disk, bound to loopback only. Each request passes
 * the bearer check and is then routed by path and method to the upload, create, list, permission
 * or per-file handlers, all under one lock. Every change rewrites index.json.
 */
public class DriveServer {
    private static final String FOLDER = "application/vnd.google-apps.folder";
    private final HttpServer server;
    private final File dir;
    private final Map<String, JsonObject> files = new LinkedHashMap<>();
    private final Map<String, JsonObject> uploads = new HashMap<>();
    private final Map<String, ByteArrayOutputStream> uploadData = new HashMap<>();

    public DriveServer(int port, File dir) throws IOException {
        this.dir = dir;
        dir.mkdirs();
        File index = new File(dir, "index.json");
        if (index.exists()) {
            for (JsonElement e : JsonParser.parseString(new String(Files.readAllBytes(index.toPath()), StandardCharsets.UTF_8)).getAsJsonArray()) {
                files.put(e.getAsJsonObject().get("id").getAsString(), e.getAsJsonObject());
            }
        }
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static DriveServer start(int port, File dir) throws IOException {
        return new DriveServer(port, dir);
    }

    public void stop() {
        server.stop(0);
    }

    /** Metadata of the stored files, the folders included. */
    public synchronized List<JsonObject> list() {
        return new ArrayList<>(files.values());
    }

    /** The content stored for a file id, or null. */
    public byte[] content(String id) throws IOException {
        File f = new File(dir, id);
        return f.exists() ? Files.readAllBytes(f.toPath()) : null;
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        // One request a connection: no client keeps a pooled connection that a stopped server left.
        ex.getResponseHeaders().add("Connection", "close");
        try {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            // Only the Bearer prefix is checked and the token is never verified, whereas Drive
            // rejects an invalid or expired token with 401.
            if (auth == null || !auth.startsWith("Bearer ")) {
                send(ex, 401, error(401, "Login Required"));
                return;
            }
            String method = ex.getRequestHeaders().containsKey("X-HTTP-Method-Override")
                    ? ex.getRequestHeaders().getFirst("X-HTTP-Method-Override") : ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            byte[] body = "gzip".equals(ex.getRequestHeaders().getFirst("Content-Encoding"))
                    ? new GZIPInputStream(ex.getRequestBody()).readAllBytes() : ex.getRequestBody().readAllBytes();
            Matcher m;
            if (path.endsWith("/upload/drive/v3/files") && method.equals("POST")) {
                String session = UUID.randomUUID().toString();
                uploads.put(session, body.length == 0 ? new JsonObject() : JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject());
                uploadData.put(session, new ByteArrayOutputStream());
                ex.getResponseHeaders().add("Location", "http://localhost:" + server.getAddress().getPort() + path + "?uploadType=resumable&upload_id=" + session);
                send(ex, 200, new JsonObject());
            } else if (path.endsWith("/upload/drive/v3/files") && method.equals("PUT")) {
                String session = query.get("upload_id");
                ByteArrayOutputStream data = uploadData.get(session);
                if (data == null) {
                    send(ex, 404, error(404, "Upload not found"));
                    return;
                }
                data.write(body);
                String range = ex.getRequestHeaders().getFirst("Content-Range");
                String total = range == null ? String.valueOf(data.size()) : range.substring(range.indexOf('/') + 1);
                if (total.equals("*")) {
                    ex.getResponseHeaders().add("Range", "bytes=0-" + (data.size() - 1));
                    send(ex, 308, null);
                } else {
                    uploadData.remove(session);
                    send(ex, 200, create(uploads.remove(session), data.toByteArray()));
                }
            } else if (path.endsWith("/drive/v3/files") && method.equals("POST")) {
                send(ex, 200, create(JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject(), null));
            } else if (path.endsWith("/drive/v3/files") && method.equals("GET")) {
                JsonArray found = new JsonArray();
                for (JsonObject f : files.values()) {
                    // Every match comes back with all its metadata in one page. Drive pages its
                    // results and, without a fields parameter, returns only kind, id, name and
                    // mimeType.
                    if (matches(f, query.getOrDefault("q", ""))) found.add(f);
                }
                JsonObject res = new JsonObject();
                res.add("files", found);
                send(ex, 200, res);
            } else if ((m = Pattern.compile("/drive/v3/files/([^/]+)/permissions$").matcher(path)).find()) {
                JsonObject perm = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
                // Every permission gets this fixed id whatever its type or role, while Drive gives
                // each permission its own id.
                perm.addProperty("id", "anyoneWithLink");
                if (files.containsKey(m.group(1))) {
                    if (!files.get(m.group(1)).has("permissions")) files.get(m.group(1)).add("permissions", new JsonArray());
                    files.get(m.group(1)).getAsJsonArray("permissions").add(perm);
                    save();
                }
                send(ex, files.containsKey(m.group(1)) ? 200 : 404, files.containsKey(m.group(1)) ? perm : error(404, "File not found"));
            } else if ((m = Pattern.compile("/drive/v3/files/([^/]+)$").matcher(path)).find()) {
                JsonObject f = files.get(m.group(1));
                if (f == null) {
                    send(ex, 404, error(404, "File not found: " + m.group(1)));
                } else if (method.equals("DELETE")) {
                    delete(m.group(1));
                    save();
                    send(ex, 204, null);
                } else if (method.equals("PATCH")) {
                    // Body fields are merged as sent, id and kind included, while Drive refuses
                    // fields that are not writable.
                    for (Map.Entry<String, JsonElement> e : JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject().entrySet()) {
                        f.add(e.getKey(), e.getValue());
                    }
                    save();
                    send(ex, 200, f);
                } else if ("media".equals(query.get("alt"))) {
                    byte[] content = content(m.group(1));
                    ex.getResponseHeaders().add("Content-Type", "application/octet-stream");
                    ex.sendResponseHeaders(200, content == null ? -1 : content.length);
                    try (OutputStream os = ex.getResponseBody()) {
                        if (content != null) os.write(content);
                    }
                } else {
                    send(ex, 200, f);
                }
            } else {
                send(ex, 404, error(404, "Not found: " + path));
            }
        } catch (RuntimeException e) {
            send(ex, 400, error(400, String.valueOf(e)));
        }
    }

    /** Deletes a file; a folder goes with everything in it, as on Drive. */
    private void delete(String id) {
        files.remove(id);
        new File(dir, id).delete();
        for (JsonObject child : list()) {
            if (child.getAsJsonArray("parents").toString().contains("\"" + id + "\"")) delete(child.get("id").getAsString());
        }
    }

    private JsonObject create(JsonObject meta, byte[] content) throws IOException {
        String id = UUID.randomUUID().toString().replace("-", "");
        meta.addProperty("id", id);
        meta.addProperty("kind", "drive#file");
        if (!meta.has("name")) meta.addProperty("name", "Untitled");
        if (!meta.has("mimeType") || meta.get("mimeType").isJsonNull()) meta.addProperty("mimeType", "application/octet-stream");
        if (!meta.has("parents")) {
            JsonArray root = new JsonArray();
            root.add("root");
            meta.add("parents", root);
        }
        meta.addProperty("trashed", false);
        meta.addProperty("createdTime", java.time.Instant.now().toString());
        String link = "http://localhost:" + server.getAddress().getPort() + "/drive/v3/files/" + id;
        // The link leads to this file's metadata endpoint, not to a page for viewing as Drive's
        // link does.
        meta.addProperty("webViewLink", link);
        if (content != null) {
            Files.write(new File(dir, id).toPath(), content);
            meta.addProperty("size", String.valueOf(content.length));
            meta.addProperty("webContentLink", link + "?alt=media");
        }
        files.put(id, meta);
        save();
        return meta;
    }

    /** Drive's query language, the clauses the app writes: 'x' in parents, name = 'x', mimeType = 'x', trashed = b, joined by "and". */
    private static boolean matches(JsonObject f, String q) {
        // Clauses other than these are skipped and the words between clauses are not read, so "or"
        // acts as "and". Drive parses its whole query language and rejects a query it cannot
        // parse.
        Matcher m = Pattern.compile("'((?:[^'\\\\]|\\\\.)*)' in parents|(\\w+) (=|!=) ('((?:[^'\\\\]|\\\\.)*)'|true|false)").matcher(q);
        while (m.find()) {
            if (m.group(1) != null) {
                boolean in = false;
                for (JsonElement p : f.getAsJsonArray("parents")) in |= p.getAsString().equals(unescape(m.group(1)));
                if (!in) return false;
            } else {
                String want = m.group(5) != null ? unescape(m.group(5)) : m.group(4);
                JsonElement have = f.get(m.group(2));
                boolean eq = have != null && !have.isJsonNull() && have.getAsString().equals(want);
                if (eq != m.group(3).equals("=")) return false;
            }
        }
        return true;
    }

    private static String unescape(String s) {
        return s.replaceAll("\\\\(.)", "$1");
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) q.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private void save() throws IOException {
        JsonArray all = new JsonArray();
        files.values().forEach(all::add);
        Files.write(new File(dir, "index.json").toPath(), new Gson().toJson(all).getBytes(StandardCharsets.UTF_8));
    }

    private static JsonObject error(int code, String message) {
        JsonObject err = new JsonObject();
        err.addProperty("code", code);
        err.addProperty("message", message);
        JsonObject res = new JsonObject();
        res.add("error", err);
        return res;
    }

    private static void send(HttpExchange ex, int code, JsonObject json) throws IOException {
        byte[] out = json == null ? new byte[0] : json.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(code, code == 204 || out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        File dir = new File(args.length > 1 ? args[1] : "target/drive");
        start(port, dir);
        System.out.println("Drive stand-in on http://localhost:" + port + "/ storing in " + dir.getAbsolutePath());
    }
}
