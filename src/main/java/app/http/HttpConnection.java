/*
 * Sends HTTP requests with HttpURLConnection and turns each reply into a Gson JsonObject.
 * sendRequest converts ContentValues into RequestParam items for sendRequestWithParams, which
 * sends them as a query string for GET and as a form body otherwise. uploadFiles writes a
 * multipart body of text fields followed by files and wraps the reply with a status string. Both
 * paths open connections through open and read replies through readJson, which also disconnects.
 */
package app.http;

import android.content.ContentValues;
import android.content.Context;
import android.util.Base64;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * HTTP client of the app: form-encoded requests whose reply is a JSON object, and multipart file
 * uploads. Every failure (no network, HTTP error, unreadable body) gives null.
 */
public class HttpConnection {

    /**
     * Reply of an upload: the parsed JSON object (or null) and a status, "ok", "response" (no
     * usable reply), "connectionTimeout", "readTimeout" or "error".
     */
    public static class HttpResponse {
        private final JsonObject result;
        private final String status;

        HttpResponse(JsonObject result, String status) {
            this.result = result;
            this.status = status;
        }

        public JsonObject getResult() {
            return result;
        }

        public String getStatus() {
            return status;
        }
    }

    /**
     * A null ContentValues sends the request with no parameters.
     */
    public JsonObject sendRequest(String url, String method, ContentValues params, int connectTimeout, int readTimeout, Context context) {
        List<RequestParam> list = new ArrayList<>();
        if (params != null) {
            for (Map.Entry<String, Object> entry : params.valueSet()) {
                // RequestParam stores String.valueOf of each value, so a null value is sent as the
                // text "null".
                list.add(new RequestParam(entry.getKey(), entry.getValue()));
            }
        }
        return sendRequestWithParams(url, method, list, connectTimeout, readTimeout, context);
    }

    public JsonObject sendRequestWithParams(String url, String method, List<RequestParam> params, int connectTimeout, int readTimeout, Context context) {
        // A null context skips the connectivity check, so the request is always attempted.
        if (context != null && !NetworkUtils.isConnected(context)) {
            return null;
        }
        try {
            String query = encode(params);
            // The comparison ignores case, and any other method, such as PUT or DELETE, is sent as
            // POST with the parameters in the body.
            boolean get = "GET".equalsIgnoreCase(method);
            // The "?" and the query are appended only for GET with at least one parameter.
            HttpURLConnection connection = open(get && !query.isEmpty() ? url + "?" + query : url, connectTimeout, readTimeout);
            connection.setRequestMethod(get ? "GET" : "POST");
            if (!get) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                // Closing the stream finishes the body before readJson asks for the response code.
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(query.getBytes(StandardCharsets.UTF_8));
                }
            }
            return readJson(connection);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public HttpResponse uploadFiles(String url, List<RequestParam> params, List<File> files, int connectTimeout, int readTimeout, String user, String password) {
        String boundary = "----" + System.currentTimeMillis();
        try {
            HttpURLConnection connection = open(url, connectTimeout, readTimeout);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            // Basic authentication is added only when both user and password are non-null. NO_WRAP
            // keeps the Base64 text on one line, as a header value needs.
            if (user != null && password != null) {
                String credentials = Base64.encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
                connection.setRequestProperty("Authorization", "Basic " + credentials);
            }
            try (OutputStream out = connection.getOutputStream()) {
                // Text fields come first. params must not be null here, while a null files list
                // just writes no file parts.
                for (RequestParam param : params) {
                    write(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + param.getName() + "\"\r\n\r\n" + param.getValue() + "\r\n");
                }
                for (int i = 0; files != null && i < files.size(); i++) {
                    File file = files.get(i);
                    // Each file part is named by its list position: archivo_0, archivo_1 and so
                    // on.
                    write(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"archivo_" + i + "\"; filename=\"" + file.getName()
                            + "\"\r\nContent-Type: application/octet-stream\r\n\r\n");
                    try (InputStream in = new FileInputStream(file)) {
                        copy(in, out);
                    }
                    write(out, "\r\n");
                }
                // The boundary followed by "--" closes the multipart body.
                write(out, "--" + boundary + "--\r\n");
            }
            JsonObject result = readJson(connection);
            // "response" covers every case where readJson gives null: a non-200 status, a body
            // that is not a JSON object, or a parse failure.
            return new HttpResponse(result, result != null ? "ok" : "response");
        } catch (SocketTimeoutException e) {
            // Timeouts are told apart by whether the exception message contains "connect", and a
            // null message is reported as readTimeout.
            return new HttpResponse(null, e.getMessage() != null && e.getMessage().contains("connect") ? "connectionTimeout" : "readTimeout");
        } catch (Exception e) {
            e.printStackTrace();
            return new HttpResponse(null, "error");
        }
    }

    private static HttpURLConnection open(String url, int connectTimeout, int readTimeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        connection.setUseCaches(false);
        return connection;
    }

    private static String encode(List<RequestParam> params) throws IOException {
        StringBuilder builder = new StringBuilder();
        for (RequestParam param : params) {
            if (builder.length() > 0) {
                builder.append('&');
            }
            // URLEncoder form-encodes both parts in UTF-8, so the value "a b&c" is sent as
            // "a+b%26c".
            builder.append(URLEncoder.encode(param.getName(), "UTF-8")).append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
        }
        return builder.toString();
    }

    private static JsonObject readJson(HttpURLConnection connection) throws IOException {
        try {
            // Only 200 counts; any other status, including other 2xx codes, yields null.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                copy(in, body);
            }
            // The whole body is buffered before parsing, and a JSON array or primitive reply also
            // yields null.
            JsonElement element = JsonParser.parseString(body.toString("UTF-8"));
            return element.isJsonObject() ? element.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        } finally {
            connection.disconnect();
        }
    }

    private static void write(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        // read returns -1 only at the end of the stream and may fill less than the buffer, so only
        // the bytes actually read are written.
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }
}
