package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the company's two servers, written from what the app sends and reads: the login
 * server (base R.string.RUTA_SERVIDOR: login, logout, connection parameters, deletion notice, log
 * upload, e-mail relay) and the data server (R.string.RUTA_SERVICIOS_QLINK: connection test, the
 * RESTABLECER_* / SINC_* downloads and the ENVIAR_MOVIMIENTO upload). Both roles run on one loopback
 * port. Users, connection parameters and the rows of every download come from its data file
 * (stubs/data/server.json); uploads are kept in memory, numbered where the row is new to it, merged
 * into the rows that later downloads serve, and listed for tests by received().
 */
public class StubServer {
    /** Port used when none is given; the app's R.string.RUTA_SERVIDOR names the same one. */
    public static final int DEFAULT_PORT = 18391;

    private final HttpServer server;
    private final JsonObject data;
    private final Map<String, JsonObject> sessions = new LinkedHashMap<>();
    private final List<Map<String, String>> received = Collections.synchronizedList(new ArrayList<>());
    private int installations;

    private StubServer(int port, JsonObject data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static StubServer start(int port) {
        String file = System.getProperty("stub.server.data", "stubs/data/server.json");
        // Builds of other worktrees on this machine may hold the port for a moment: wait for it.
        for (int attempt = 0; ; attempt++) {
            try (Reader reader = Files.newBufferedReader(Paths.get(file), StandardCharsets.UTF_8)) {
                return new StubServer(port, JsonParser.parseReader(reader).getAsJsonObject());
            } catch (BindException e) {
                if (attempt == 1800) {
                    throw new IllegalStateException("stand-in server could not start on port " + port, e);
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException interrupted) {
                    throw new IllegalStateException(interrupted);
                }
            } catch (IOException e) {
                throw new IllegalStateException("stand-in server could not start on port " + port, e);
            }
        }
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Every request received, in order: its path under "_path" and its form fields. */
    public List<Map<String, String>> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("stub.server.port", DEFAULT_PORT);
        start(port);
        System.out.println("Stand-in server on http://127.0.0.1:" + port + "/");
        Thread.currentThread().join();
    }

    private void handle(HttpExchange exchange) throws IOException {
        JsonElement reply;
        try {
            Map<String, String> params = readParams(exchange);
            String path = exchange.getRequestURI().getPath();
            params.put("_path", path);
            received.add(params);
            String[] parts = path.replaceFirst("^/", "").split("/", 2);
            synchronized (this) {
                reply = "central".equals(parts[0]) ? central(parts.length > 1 ? parts[1] : "", params) : dataServer(parts.length > 1 ? parts[1] : "", params);
            }
        } catch (RuntimeException e) {
            JsonObject error = new JsonObject();
            error.addProperty("error", String.valueOf(e));
            reply = error;
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    // ---- login server ----------------------------------------------------------------------

    private JsonElement central(String operation, Map<String, String> params) {
        JsonObject reply = new JsonObject();
        JsonObject session = sessions.get(params.get("token"));
        switch (operation) {
            case "login": {
                JsonObject user = findUser(params);
                if (user == null) {
                    reply.addProperty("success", 0);
                    reply.addProperty("message", data.get("login_refused").getAsString());
                    break;
                }
                String token = UUID.randomUUID().toString();
                sessions.remove(params.get("token_old"));
                sessions.put(token, user);
                reply.addProperty("success", 1);
                reply.addProperty("token", token);
                reply.addProperty("num_instalacion", params.containsKey("num_instalacion") ? Integer.parseInt(params.get("num_instalacion")) : ++installations);
                reply.add("nombre", user.get("nombre"));
                break;
            }
            case "logout":
                reply.addProperty("success", sessions.remove(params.get("token")) != null ? 1 : 10);
                break;
            case "parametros_conexion":
                if (session == null) {
                    reply.addProperty("success", 10);
                    break;
                }
                reply = session.getAsJsonObject("conexion").deepCopy();
                reply.addProperty("success", 1);
                reply.addProperty("DS_IP", "127.0.0.1");
                reply.addProperty("DS_IP_SECUNDARIA", "127.0.0.1");
                reply.addProperty("DS_PORT", getPort());
                reply.addProperty("DS_SSL", 0);
                reply.addProperty("TIME_MILLIS", System.currentTimeMillis());
                break;
            case "enviar_log":
                // The log comes with the session, or with the data server's service user (HTTP
                // Basic) once the account is gone.
                reply.addProperty("success", session != null || serviceUser(params.get("_autorizacion")) ? 1 : 0);
                break;
            case "enviar_documento": {
                // The e-mail relay: sends to the recipients the app lists, from the session's user.
                JsonArray to = params.containsKey("mail_to") ? JsonParser.parseString(params.get("mail_to")).getAsJsonArray() : new JsonArray();
                if (session == null || to.isEmpty()) {
                    reply.addProperty("success", 0);
                    reply.addProperty("message", session == null ? "Sesión no válida" : "Sin destinatarios");
                } else {
                    reply.addProperty("success", 1);
                }
                break;
            }
            default:
                // Deletion notice, printer-service version check and anything else: received,
                // nothing to give back.
                reply.addProperty("success", 0);
        }
        return reply;
    }

    private boolean serviceUser(String credentials) {
        for (JsonElement element : data.getAsJsonArray("usuarios")) {
            JsonObject connection = element.getAsJsonObject().getAsJsonObject("conexion");
            if ((connection.get("DS_USER").getAsString() + ":" + connection.get("DS_PASS").getAsString()).equals(credentials)) {
                return true;
            }
        }
        return false;
    }

    private JsonObject findUser(Map<String, String> params) {
        for (JsonElement element : data.getAsJsonArray("usuarios")) {
            JsonObject user = element.getAsJsonObject();
            if (user.get("cod_empresa").getAsString().equals(params.get("cod_empresa"))
                    && user.get("cod_usuario").getAsString().equals(params.get("cod_usuario"))
                    && user.get("clave_usuario").getAsString().equals(params.get("clave_usuario"))) {
                return user;
            }
        }
        return null;
    }

    // ---- data server -----------------------------------------------------------------------

    private JsonElement dataServer(String operation, Map<String, String> params) {
        JsonObject reply = new JsonObject();
        JsonArray result = new JsonArray();
        JsonObject first = new JsonObject();
        result.add(first);
        reply.add("result", result);
        if (operation.equals(data.get("test_conexion").getAsString())) {
            first.addProperty("OK", 1);
            first.addProperty("VERSION_CODE", data.get("version_code").getAsInt());
            first.addProperty("VERSION_NAME", data.get("version_name").getAsString());
            first.addProperty("HTTPS_ENABLED", false);
            return reply;
        }
        if (!knownCompany(params.get("EMPRESA"))) {
            JsonObject error = new JsonObject();
            error.addProperty("error", "Empresa desconocida: " + params.get("EMPRESA"));
            return error;
        }
        JsonArray log = data.getAsJsonArray("movimientos");
        if (operation.equals("ENVIAR_MOVIMIENTO")) {
            first.add("VALORES", upload(params));
            return reply;
        }
        if (operation.equals("RESTABLECER_MOVIMIENTO") || operation.equals("SINC_MOVIMIENTOS")) {
            // The change log: its last movement is the cursor a restore starts from; a sync asks
            // for the movements after the number it holds.
            JsonArray values = new JsonArray();
            long after = Long.parseLong(params.getOrDefault("NUMERO", "0"));
            for (JsonElement movement : log) {
                if (operation.equals("SINC_MOVIMIENTOS") ? movement.getAsJsonObject().get("NUMERO").getAsLong() > after : movement == log.get(log.size() - 1)) {
                    values.add(movement);
                }
            }
            first.add("VALORES", values);
            return reply;
        }
        JsonObject table = data.getAsJsonObject("operaciones").getAsJsonObject(operation);
        if (table == null) {
            JsonObject error = new JsonObject();
            error.addProperty("error", "Operación desconocida: " + operation);
            return error;
        }
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement element : table.getAsJsonArray("filas")) {
            if (matches(element.getAsJsonObject(), table, params)) {
                rows.add(element.getAsJsonObject());
            }
        }
        if (table.has("plano")) {
            // Counters and report lists answer with the row itself as result[0].
            result.set(0, rows.isEmpty() ? first : rows.get(0));
            return reply;
        }
        JsonArray values = new JsonArray();
        if (table.has("pagina")) {
            long from = Long.parseLong(params.getOrDefault("INICIAL", "0"));
            rows.sort((a, b) -> Long.compare(a.get("AUTONUM").getAsLong(), b.get("AUTONUM").getAsLong()));
            int total = rows.size();
            for (JsonObject row : rows) {
                if (row.get("AUTONUM").getAsLong() > from && values.size() < table.get("pagina").getAsInt()) {
                    JsonObject copy = row.deepCopy();
                    copy.addProperty("TOTALREGISTROS", total);
                    values.add(copy);
                }
            }
        } else {
            rows.forEach(values::add);
        }
        first.add("VALORES", values);
        return reply;
    }

    /** Data calls name the ERP company that the connection parameters gave. */
    private boolean knownCompany(String company) {
        for (JsonElement element : data.getAsJsonArray("usuarios")) {
            if (element.getAsJsonObject().getAsJsonObject("conexion").get("COD_EMPRESA_ERP").getAsString().equals(company)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A row is served when, for each request field the table is asked by ("por": field to row
     * key), the row's key holds the field's value.
     */
    private static boolean matches(JsonObject row, JsonObject table, Map<String, String> params) {
        if (!table.has("por")) {
            return true;
        }
        for (Map.Entry<String, JsonElement> key : table.getAsJsonObject("por").entrySet()) {
            String wanted = params.get(key.getKey());
            JsonElement value = row.get(key.getValue().getAsString());
            if (wanted != null && !(value != null && !value.isJsonNull() && value.getAsString().equals(wanted))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Stores one outbox entry (TABLA, ACCION, REFERENCIA1..8 and DATOS, the rows as JSON), merges
     * the rows into the downloads the data file maps that table to ("envios"), replacing a row
     * with the same key; a key the row leaves empty (a record new to the server) gets the next
     * number of that download. Adds a movement to the change log, its references the key of the
     * first row. Answers the rows as stored.
     */
    private JsonArray upload(Map<String, String> params) {
        JsonElement sent = JsonParser.parseString(params.getOrDefault("DATOS", "[]"));
        JsonArray rows = sent.isJsonArray() ? sent.getAsJsonArray() : new JsonArray();
        if (sent.isJsonObject()) {
            rows.add(sent);
        }
        JsonArray log = data.getAsJsonArray("movimientos");
        JsonObject movement = new JsonObject();
        movement.addProperty("FECHA", params.getOrDefault("HORA", ""));
        movement.addProperty("NUMERO", log.get(log.size() - 1).getAsJsonObject().get("NUMERO").getAsInt() + 1);
        movement.addProperty("TABLA", params.get("TABLA"));
        movement.addProperty("ACCION", params.get("ACCION"));
        for (int i = 1; i <= 4; i++) {
            movement.addProperty("REFERENCIA" + i, params.get("REFERENCIA" + i));
        }
        JsonObject target = data.getAsJsonObject("envios").getAsJsonObject(params.get("TABLA"));
        boolean firstTarget = true;
        for (Map.Entry<String, JsonElement> entry : target == null ? new JsonObject().entrySet() : target.entrySet()) {
            JsonArray keys = entry.getValue().getAsJsonArray();
            JsonArray stored = data.getAsJsonObject("operaciones").getAsJsonObject(entry.getKey()).getAsJsonArray("filas");
            for (JsonElement element : rows) {
                JsonObject row = element.getAsJsonObject();
                for (JsonElement key : keys) {
                    JsonElement value = row.get(key.getAsString());
                    if (value == null || value.isJsonNull()) {
                        long next = 1;
                        for (JsonElement other : stored) {
                            JsonElement used = other.getAsJsonObject().get(key.getAsString());
                            next = used == null || used.isJsonNull() ? next : Math.max(next, used.getAsLong() + 1);
                        }
                        row.addProperty(key.getAsString(), next);
                    }
                }
                for (int i = stored.size() - 1; i >= 0; i--) {
                    if (sameKey(stored.get(i).getAsJsonObject(), row, keys)) {
                        stored.remove(i);
                    }
                }
                stored.add(row.deepCopy());
            }
            if (rows.size() > 0 && firstTarget) {
                for (int i = 0; i < keys.size(); i++) {
                    movement.add("REFERENCIA" + (i + 1), rows.get(0).getAsJsonObject().get(keys.get(i).getAsString()));
                }
            }
            firstTarget = false;
        }
        log.add(movement);
        return rows;
    }

    private static boolean sameKey(JsonObject a, JsonObject b, JsonArray keys) {
        for (JsonElement key : keys) {
            JsonElement x = a.get(key.getAsString());
            JsonElement y = b.get(key.getAsString());
            if (x == null || y == null || !String.valueOf(x.isJsonNull() ? null : x.getAsString()).equals(String.valueOf(y.isJsonNull() ? null : y.getAsString()))) {
                return false;
            }
        }
        return true;
    }

    // ---- request decoding ------------------------------------------------------------------

    private static Map<String, String> readParams(HttpExchange exchange) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            decodeForm(query, params);
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            in.transferTo(body);
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization != null && authorization.startsWith("Basic ")) {
            params.put("_autorizacion", new String(java.util.Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8));
        }
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String text = body.toString(StandardCharsets.ISO_8859_1);
        if (type != null && type.startsWith("multipart/form-data")) {
            String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
            for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
                int headerEnd = part.indexOf("\r\n\r\n");
                if (headerEnd < 0) {
                    continue;
                }
                String headers = part.substring(0, headerEnd);
                String value = part.substring(headerEnd + 4, Math.max(headerEnd + 4, part.length() - 2));
                String name = headers.replaceAll("(?s).*?; name=\"([^\"]*)\".*", "$1");
                if (headers.contains("filename=\"")) {
                    // Files are recorded by name and size.
                    params.put(name, headers.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1") + " (" + value.length() + " bytes)");
                } else {
                    params.put(name, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
                }
            }
        } else if (!text.isEmpty()) {
            decodeForm(new String(body.toByteArray(), StandardCharsets.UTF_8), params);
        }
        return params;
    }

    /** Repeated names keep the last value, as the app appends call-specific fields last. */
    private static void decodeForm(String form, Map<String, String> params) {
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            params.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }
}
