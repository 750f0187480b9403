/*
 * The replacement for the app's REST server, for local runs and tests: an in-memory server for the
 * /api/1.0 endpoints the app calls (see shared/gaps/api.md), built on the JDK's HTTP server and Gson.
 * This file: start/stop, routing, request parsing (query, form, multipart), WSSE lookup, responses,
 * and the static files (uploads, the About stylesheet, a placeholder thumbnail).
 */
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ApiServer {

    public static final int DEFAULT_PORT = 8070;
    static final String API = "/api/1.0";
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /** A 1x1 grey PNG, the thumbnail of videos and links. */
    static final byte[] PLACEHOLDER = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR4nGNoaGj4DwAFhAKAjM1mJgAAAABJRU5ErkJggg==");

    interface Handler {
        void handle(Req q) throws Exception;
    }

    private static final class Route {
        final String method;
        final String[] parts;
        final Handler handler;

        Route(String method, String pattern, Handler handler) {
            this.method = method;
            this.parts = split(pattern);
            this.handler = handler;
        }
    }

    private static final List<Route> routes = new ArrayList<>();
    private static HttpServer http;
    private static ExecutorService pool;
    private static long startedAt;
    static Store store;

    private ApiServer() {
    }

    /** Runs the server on port 8070, or on the port given as the first argument. */
    public static void main(String[] args) throws IOException {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        Runtime.getRuntime().addShutdownHook(new Thread(ApiServer::stop));
        System.out.println("API server on http://localhost:" + port + API + " (Ctrl+C stops it)");
    }

    /**
     * Starts the server with a fresh store read from the seed, on all interfaces. Port 0 picks a free
     * port. Returns the port in use.
     */
    public static synchronized int start(int port) throws IOException {
        stop();
        store = new Store(Store.loadSeed());
        if (routes.isEmpty()) {
            Accounts.register();
            Catalog.register();
            Companies.register();
            Threads.register();
            Talks.register();
        }
        http = HttpServer.create(new InetSocketAddress(port), 0);
        pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "api-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", ApiServer::handle);
        http.start();
        startedAt = System.currentTimeMillis() / 1000 * 1000;
        return http.getAddress().getPort();
    }

    /** Stops the server and drops its store and uploaded files. */
    public static synchronized void stop() {
        if (http == null) return;
        http.stop(0);
        pool.shutdownNow();
        http = null;
        store.dropUploads();
        store = null;
    }

    static void on(String method, String pattern, Handler handler) {
        routes.add(new Route(method, pattern, handler));
    }

    /** Path segments without empty ones; the last loses a ".json" suffix, so both forms match. */
    private static String[] split(String path) {
        List<String> out = new ArrayList<>();
        for (String s : path.split("/"))
            if (!s.isEmpty()) out.add(s);
        if (!out.isEmpty()) {
            String last = out.get(out.size() - 1);
            if (last.endsWith(".json")) out.set(out.size() - 1, last.substring(0, last.length() - 5));
        }
        return out.toArray(new String[0]);
    }

    private static void handle(HttpExchange ex) {
        Req q = new Req(ex);
        try {
            String raw = ex.getRequestURI().getRawPath();
            if (ex.getRequestMethod().equals("GET") && !raw.startsWith(API + "/")) {
                serveStatic(q, raw);
            } else if (raw.startsWith(API + "/")) {
                q.parse();
                String[] segs = split(raw.substring(API.length()));
                for (int i = 0; i < segs.length; i++) segs[i] = decode(segs[i]);
                synchronized (ApiServer.class) {
                    if (store == null) throw new Fail(503, "Stopped");
                    q.store = store;
                    q.me = store.authenticate(ex.getRequestHeaders().getFirst("X-WSSE"));
                    q.v = new Views(store, q.me, q.base);
                    q.v.lang = q.lang();
                    dispatch(q, segs);
                }
            } else {
                throw new Fail(404, "Not found");
            }
        } catch (Fail f) {
            if (f.plain) q.text(f.status, f.body);
            else q.send(f.status, "application/json; charset=utf-8", f.body.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            q.send(500, "application/json; charset=utf-8",
                    GSON.toJson(obj("message", String.valueOf(e))).getBytes(StandardCharsets.UTF_8));
        }
        q.flush();
    }

    private static void dispatch(Req q, String[] segs) throws Exception {
        boolean pathKnown = false;
        for (Route r : routes) {
            Map<String, String> params = match(r.parts, segs);
            if (params == null) continue;
            pathKnown = true;
            if (!r.method.equals(q.method)) continue;
            q.path = params;
            r.handler.handle(q);
            return;
        }
        throw new Fail(pathKnown ? 405 : 404, pathKnown ? "Method not allowed" : "Not found");
    }

    private static Map<String, String> match(String[] parts, String[] segs) {
        Map<String, String> out = new HashMap<>();
        for (int i = 0; i < parts.length; i++) {
            String p = parts[i];
            if (p.endsWith("*}")) {
                if (i >= segs.length) return null;
                out.put(p.substring(1, p.length() - 2), String.join("/", List.of(segs).subList(i, segs.length)));
                return out;
            }
            if (i >= segs.length) return null;
            if (p.startsWith("{")) out.put(p.substring(1, p.length() - 1), segs[i]);
            else if (!p.equals(segs[i])) return null;
        }
        return parts.length == segs.length ? out : null;
    }

    /** /uploads/<file>, /css/about.css and /static/placeholder.png. */
    private static void serveStatic(Req q, String raw) throws IOException {
        Store store = ApiServer.store;
        if (store == null) throw new Fail(503, "Stopped");
        if (raw.equals("/css/about.css")) {
            q.lastModified = startedAt;
            q.send(200, "text/css; charset=utf-8", store.css.getBytes(StandardCharsets.UTF_8));
        } else if (raw.equals("/static/placeholder.png")) {
            q.send(200, "image/png", PLACEHOLDER);
        } else if (raw.startsWith("/uploads/")) {
            String name = decode(raw.substring(9));
            Path file = store.uploads.resolve(name).normalize();
            if (name.contains("/") || !file.startsWith(store.uploads) || !Files.isRegularFile(file))
                throw new Fail(404, "Not found");
            String type = Files.probeContentType(file);
            q.send(200, type != null ? type : "application/octet-stream", Files.readAllBytes(file));
        } else {
            throw new Fail(404, "Not found");
        }
    }

    /** URL-decodes; a stray '%' leaves the text as it is. */
    static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    // ---- JSON and small value helpers ----

    /** A JSON object from key/value pairs; null values are left out (the app reads JSON null as "null"). */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) put(o, (String) kv[i], kv[i + 1]);
        return o;
    }

    static void put(JsonObject o, String key, Object v) {
        if (v == null) return;
        if (v instanceof JsonElement) o.add(key, (JsonElement) v);
        else if (v instanceof Number) o.addProperty(key, (Number) v);
        else if (v instanceof Boolean) o.addProperty(key, (Boolean) v);
        else o.addProperty(key, v.toString());
    }

    static <T> JsonArray arr(Collection<T> items, Function<T, JsonElement> f) {
        JsonArray a = new JsonArray();
        for (T t : items) a.add(f.apply(t));
        return a;
    }

    /** "1", "true", "on" and "yes" are true. */
    static boolean truthy(String s) {
        return s != null && (s.equals("1") || s.equalsIgnoreCase("true") || s.equalsIgnoreCase("on") || s.equalsIgnoreCase("yes"));
    }

    static Integer toInt(String s) {
        try {
            return s == null ? null : Integer.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static Double toDouble(String s) {
        try {
            return s == null || s.trim().isEmpty() ? null : Double.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    /** The timestamp format of "created" and "created_at", e.g. 2014-05-01T12:30:00+0000. */
    static String time(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    /** An error answer: {"message": text}, or plain text for the two social endpoints that toast the body. */
    static final class Fail extends RuntimeException {
        final int status;
        final String body;
        final boolean plain;

        Fail(int status, String message) {
            this(status, GSON.toJson(obj("message", message)), false);
        }

        Fail(int status, String body, boolean plain) {
            super(body, null, false, false);
            this.status = status;
            this.body = body;
            this.plain = plain;
        }

        /** 400 {"message": {"field": ["text"], ...}} for the form endpoints. */
        static Fail fields(Map<String, String> errors) {
            JsonObject m = new JsonObject();
            for (Map.Entry<String, String> e : errors.entrySet()) {
                JsonArray a = new JsonArray();
                a.add(e.getValue());
                m.add(e.getKey(), a);
            }
            return new Fail(400, GSON.toJson(obj("message", m)), false);
        }
    }

    /** An uploaded file part. */
    static final class Part {
        final String filename;
        final byte[] data;

        Part(String filename, byte[] data) {
            this.filename = filename;
            this.data = data;
        }
    }

    /** One request: its parameters, the signed-in user, and the answer being built. */
    static final class Req {
        final HttpExchange ex;
        final String method;
        final String base;
        Map<String, String> path = new HashMap<>();
        final Map<String, List<String>> params = new LinkedHashMap<>();
        final Map<String, Part> files = new HashMap<>();
        Store store;
        Store.User me;
        Views v;
        private int status = 200;
        private String contentType;
        private byte[] body;
        long lastModified;

        Req(HttpExchange ex) {
            this.ex = ex;
            this.method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            String host = ex.getRequestHeaders().getFirst("Host");
            this.base = "http://" + (host != null ? host : "localhost:" + ex.getLocalAddress().getPort());
        }

        /** Reads the query and, for any method, a form or multipart body. */
        void parse() throws IOException {
            parseForm(ex.getRequestURI().getRawQuery());
            byte[] data = ex.getRequestBody().readAllBytes();
            if (data.length == 0) return;
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.toLowerCase(Locale.ROOT).startsWith("multipart/")) {
                Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
                if (m.find()) parseMultipart(data, m.group(1));
            } else if (type == null || !type.toLowerCase(Locale.ROOT).contains("json")) {
                parseForm(new String(data, StandardCharsets.UTF_8));
            }
        }

        private void parseForm(String s) {
            if (s == null) return;
            for (String pair : s.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String k = decode(eq < 0 ? pair : pair.substring(0, eq));
                add(k, eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }

        private void add(String key, String value) {
            params.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }

        private void parseMultipart(byte[] data, String boundary) {
            byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(data, delim, 0);
            while (pos >= 0) {
                int start = pos + delim.length;
                if (start + 1 < data.length && data[start] == '-' && data[start + 1] == '-') break;
                start += 2; // CRLF after the delimiter
                int headEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                int next = indexOf(data, delim, start);
                if (headEnd < 0 || next < 0) break;
                String head = new String(data, start, headEnd - start, StandardCharsets.UTF_8);
                int end = next - 2; // the CRLF before the next delimiter
                byte[] content = java.util.Arrays.copyOfRange(data, headEnd + 4, Math.max(headEnd + 4, end));
                Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
                Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
                if (name.find()) {
                    if (file.find()) files.put(name.group(1), new Part(file.group(1), content));
                    else add(name.group(1), new String(content, StandardCharsets.UTF_8));
                }
                pos = next;
            }
        }

        private static int indexOf(byte[] data, byte[] pat, int from) {
            outer:
            for (int i = Math.max(from, 0); i <= data.length - pat.length; i++) {
                for (int j = 0; j < pat.length; j++)
                    if (data[i + j] != pat[j]) continue outer;
                return i;
            }
            return -1;
        }

        /** A path parameter. */
        String p(String name) {
            return path.get(name);
        }

        /** The first value of the first of these parameters that is present. */
        String str(String... names) {
            for (String n : names) {
                List<String> l = params.get(n);
                if (l != null && !l.isEmpty()) return l.get(0);
            }
            return null;
        }

        boolean has(String name) {
            return params.containsKey(name);
        }

        /** Values of "name[]" (repeated) and "name", comma-joined values split. */
        List<String> list(String name) {
            List<String> out = new ArrayList<>();
            for (String key : new String[]{name + "[]", name}) {
                List<String> l = params.get(key);
                if (l == null) continue;
                for (String v : l)
                    for (String s : v.split(","))
                        if (!s.trim().isEmpty()) out.add(s.trim());
            }
            return out;
        }

        String lang() {
            String l = ex.getRequestHeaders().getFirst("Accept-Language");
            return l == null || l.isEmpty() ? "en" : l.split("[,;_-]")[0].trim().toLowerCase(Locale.ROOT);
        }

        /** The signed-in user, or 401. */
        Store.User need() {
            if (me == null) throw new Fail(401, "Authentication required");
            return me;
        }

        /** One page of a list: page is 1-based, perPage defaults to 20 when missing or not a number. */
        <T> JsonObject page(String key, List<T> all, Function<T, JsonElement> f) {
            Integer page = toInt(str("page"));
            Integer per = toInt(str("perPage"));
            int pg = page == null || page < 1 ? 1 : page;
            int pp = per == null || per < 1 ? 20 : Math.min(per, 100);
            long from = (long) (pg - 1) * pp;
            List<T> items = from >= all.size() ? List.of() : all.subList((int) from, (int) Math.min(all.size(), from + pp));
            return obj(key, arr(items, f), "nextPage", from + pp < all.size());
        }

        void json(int status, JsonElement e) {
            send(status, "application/json; charset=utf-8", GSON.toJson(e).getBytes(StandardCharsets.UTF_8));
        }

        /** 200 {"success": true}: a body, since the app's POST and PATCH helpers need one. */
        void ok() {
            json(200, obj("success", true));
        }

        /** 201 {"id": n}: the id first, as HttpService.newMessage reads the first member. */
        void created(int id) {
            json(201, obj("id", id));
        }

        void text(int status, String s) {
            send(status, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
        }

        void noContent() {
            send(204, null, null);
        }

        void send(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        void flush() {
            try {
                if (contentType != null) ex.getResponseHeaders().set("Content-Type", contentType);
                if (lastModified > 0) {
                    SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
                    f.setTimeZone(TimeZone.getTimeZone("GMT"));
                    ex.getResponseHeaders().set("Last-Modified", f.format(new Date(lastModified)));
                }
                boolean noBody = body == null || body.length == 0 || method.equals("HEAD");
                ex.sendResponseHeaders(status, noBody ? -1 : body.length);
                if (!noBody) {
                    try (OutputStream os = ex.getResponseBody()) {
                        os.write(body);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                ex.close();
            }
        }
    }
}
