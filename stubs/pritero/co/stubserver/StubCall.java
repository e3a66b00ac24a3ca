// Stand-in for the app's HTTP servers: one request as the stub server sees it (host, path, query, body) and its answer.
package pritero.co.stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * One HTTP exchange. The app reaches the server as an HTTP proxy, so the request line carries an
 * absolute URI ("GET http://host/path?q HTTP/1.1"); a direct request carries a plain path and the
 * Host header. Both give the same host, path segments and query here. A direct request to
 * 127.0.0.1/localhost may also name the host as the first path segment
 * ("http://127.0.0.1:port/im.cloudhost.example/v1/users").
 */
class StubCall {
    static final Gson GSON = new Gson();

    private final HttpExchange exchange;
    final String method;
    final String host;
    /** The path without leading or trailing "/", empty segments dropped. */
    final String path;
    final List<String> segments;
    final Map<String, String> query;
    private byte[] body;
    private volatile boolean answered;
    private volatile boolean parked;

    StubCall(HttpExchange exchange) {
        this.exchange = exchange;
        this.method = exchange.getRequestMethod().toUpperCase(Locale.US);
        URI uri = exchange.getRequestURI();
        String h = uri.getHost();
        if (h == null || h.isEmpty()) {
            h = exchange.getRequestHeaders().getFirst("Host");
        }
        h = stripPort(h == null ? "" : h.trim().toLowerCase(Locale.US));
        List<String> segs = new ArrayList<String>();
        String rawPath = uri.getRawPath() == null ? "" : uri.getRawPath();
        for (String s : rawPath.split("/")) {
            if (!s.isEmpty()) {
                segs.add(decode(s));
            }
        }
        if (("127.0.0.1".equals(h) || "localhost".equals(h)) && !segs.isEmpty() && segs.get(0).contains(".")) {
            h = stripPort(segs.remove(0).toLowerCase(Locale.US));
        }
        this.host = h;
        this.segments = Collections.unmodifiableList(segs);
        StringBuilder p = new StringBuilder();
        for (String s : segs) {
            if (p.length() > 0) {
                p.append('/');
            }
            p.append(s);
        }
        this.path = p.toString();
        this.query = parseQuery(uri.getRawQuery());
    }

    private static String stripPort(String h) {
        int colon = h.lastIndexOf(':');
        if (colon > 0 && h.indexOf(']') < colon) {
            return h.substring(0, colon);
        }
        return h;
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    static Map<String, String> parseQuery(String raw) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            if (eq < 0) {
                map.put(decode(pair), "");
            } else {
                map.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
            }
        }
        return map;
    }

    /** Path segment i, or null. */
    String seg(int i) {
        return i < segments.size() ? segments.get(i) : null;
    }

    String param(String name) {
        return query.get(name);
    }

    String header(String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    /** The token of "Authorization: Bearer <token>", or null. */
    String bearerToken() {
        String auth = header("Authorization");
        if (auth == null) {
            return null;
        }
        auth = auth.trim();
        if (auth.regionMatches(true, 0, "Bearer ", 0, 7)) {
            return auth.substring(7).trim();
        }
        return auth;
    }

    byte[] bodyBytes() throws IOException {
        if (body == null) {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            body = out.toByteArray();
        }
        return body;
    }

    String bodyText() throws IOException {
        return new String(bodyBytes(), "UTF-8");
    }

    /** The body as a JSON object; an empty body gives an empty object; anything else is a 400. */
    JsonObject bodyJson() throws IOException {
        String text = bodyText().trim();
        if (text.isEmpty()) {
            return new JsonObject();
        }
        try {
            JsonElement e = JsonParser.parseString(text);
            if (e.isJsonObject()) {
                return e.getAsJsonObject();
            }
        } catch (JsonSyntaxException e) {
            // fall through
        }
        throw new StubException(400, "请求内容不是JSON对象");
    }

    /** Fails with 405 unless the method is one of those given. */
    void requireMethod(String... methods) {
        for (String m : methods) {
            if (m.equals(method)) {
                return;
            }
        }
        throw new StubException(405, "不支持的请求方法 " + method + " /" + path);
    }

    boolean isAnswered() {
        return answered;
    }

    /** Marks the exchange as left open on purpose, to be answered later from another thread. */
    void park() {
        parked = true;
    }

    boolean isParked() {
        return parked;
    }

    void answerJson(int status, Object value) throws IOException {
        String json = value instanceof JsonElement ? GSON.toJson((JsonElement) value) : GSON.toJson(value);
        answer(status, "application/json; charset=utf-8", json.getBytes("UTF-8"));
    }

    void answerError(int status, String message) throws IOException {
        JsonObject o = new JsonObject();
        o.addProperty("message", message);
        answerJson(status, o);
    }

    synchronized void answer(int status, String contentType, byte[] data) throws IOException {
        if (answered) {
            return;
        }
        answered = true;
        try {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            if ("HEAD".equals(method)) {
                exchange.sendResponseHeaders(status, -1);
            } else {
                exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
                if (data.length > 0) {
                    OutputStream out = exchange.getResponseBody();
                    out.write(data);
                    out.flush();
                }
            }
        } finally {
            exchange.close();
        }
    }

    /** Closes the exchange without an answer (server stopping). */
    synchronized void abandon() {
        if (answered) {
            return;
        }
        answered = true;
        exchange.close();
    }
}
