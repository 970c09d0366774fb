package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * A stand-in for the app's REST API server (the server behind RestDataManager.BASE_URL), which
 * cannot be had. It listens on 127.0.0.1 only, answers every POST path the app calls in the
 * envelope DataManager.validateServerMessage reads ({"is_maintenance","code","data"}), and keeps
 * all state in memory: accounts and sessions, profiles, follows and blocks, posts, comments,
 * stories, groups, streams, notifications, matches and the rest (see the area classes *Api).
 * Only what comes from outside the app (teams, players, fixtures with their balls, games, store
 * products, cities, events) is seeded from seed.json. Sign-in services are not rebuilt: SMS and
 * e-mail codes are printed to System.out and kept for {@link #lastCode}; Facebook and Google
 * tokens are taken as given. Purchases are never verified here, so nothing is ever entitled.
 * Chat history comes from the local chat server through {@link ChatServer}. Uploads go to its
 * object store ({@link S3Api}), where the upload metadata points them.
 */
public final class ApiServer {

    /** Route flags: no token, token checked, token checked and guests refused, token optional. */
    static final int OPEN = 0, AUTH = 1, MEMBER = 2, PRE = 3;

    /** One REST handler: returns the "data" of a code-0 reply, or throws {@link Fail}. */
    interface Handler {
        Object handle(Call c);
    }

    private static final class Route {
        final int flags;
        final Handler handler;

        Route(int flags, Handler handler) {
            this.flags = flags;
            this.handler = handler;
        }
    }

    private final Map<String, Route> mRoutes = new HashMap<>();
    /** The operator's maintenance switch: while on, every call is answered with is_maintenance only. */
    private volatile boolean mMaintenance;
    private final HttpServer mHttp;
    private HttpsServer mS3;
    final Store mStore;

    private ApiServer(int port) throws IOException {
        mHttp = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mStore = new Store(this);
        AccountApi.register(this);
        FeedApi.register(this);
        ProfileApi.register(this);
        ChatApi.register(this);
        SportsApi.register(this);
        mHttp.createContext("/", this::serve);
        mHttp.setExecutor(Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "apiserver");
            t.setDaemon(true);
            return t;
        }));
        mHttp.start();
    }

    /** Starts a server on the given port of 127.0.0.1 (0 = a free port). */
    public static ApiServer start(int port) {
        try {
            return new ApiServer(port);
        } catch (IOException e) {
            throw new IllegalStateException("API server could not start on port " + port, e);
        }
    }

    /** The URL to hand to RestDataManager.changeBaseUrl, e.g. "http://127.0.0.1:40123". */
    public String baseUrl() {
        return "http://127.0.0.1:" + mHttp.getAddress().getPort();
    }

    /** Stops listening at once. */
    public void stop() {
        mHttp.stop(0);
        ((java.util.concurrent.ExecutorService) mHttp.getExecutor()).shutdownNow();
        synchronized (this) {
            if (mS3 != null) {
                mS3.stop(0);
                ((java.util.concurrent.ExecutorService) mS3.getExecutor()).shutdownNow();
            }
        }
    }

    /**
     * The host:port of the object store that the upload metadata's region and bucket stand for
     * ({@link S3Api}, HTTPS, started on first use), e.g. "127.0.0.1:40125".
     */
    public synchronized String s3Endpoint() {
        try {
            if (mS3 == null) mS3 = S3Api.start(this);
        } catch (IOException e) {
            throw new IllegalStateException("object store could not start", e);
        }
        return "127.0.0.1:" + mS3.getAddress().getPort();
    }

    /** The certificate the object store presents, for the device to trust. */
    public java.security.cert.Certificate s3Certificate() {
        try {
            return S3Api.certificate();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The last SMS or e-mail code generated for a phone number or e-mail address, or null. */
    public String lastCode(String phoneOrEmail) {
        synchronized (mStore) {
            return mStore.codes.get(phoneOrEmail == null ? null : phoneOrEmail.trim().toLowerCase(Locale.ROOT));
        }
    }

    /**
     * What users sent in, oldest first: bug reports, contact and feedback messages, abuse reports, the reasons
     * of frozen and deleted accounts (each with "kind" and "user").
     */
    public List<Map<String, Object>> reports() {
        synchronized (mStore) {
            return new ArrayList<>(mStore.reports);
        }
    }

    /** Turns maintenance mode on or off, as the server's operator does. */
    public void setMaintenance(boolean on) {
        mMaintenance = on;
    }

    /** Sets the newest app version and the oldest one still served (older apps must upgrade). */
    @SuppressWarnings("unchecked")
    public void setAppVersions(String latest, String minimum) {
        synchronized (mStore) {
            Map<String, Object> cfg = (Map<String, Object>) mStore.seed.get("config");
            cfg.put("latest_app_version", latest);
            cfg.put("min_app_version", minimum);
        }
    }

    /** Runs the server until killed; the port comes from args[0] or -Dapiserver.port (default 8080). */
    public static void main(String[] args) throws InterruptedException {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("apiserver.port", "8080"));
        ApiServer server = start(port);
        System.out.println("API server stand-in listening at " + server.baseUrl());
        Thread.currentThread().join();
    }

    /** Registers a POST path (matched without regard to case, as the app mixes cases). */
    void on(String path, int flags, Handler handler) {
        mRoutes.put(path.toLowerCase(Locale.ROOT), new Route(flags, handler));
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceAll("^/+", "");
            if ("GET".equals(ex.getRequestMethod())) {
                Object[] page;
                synchronized (mStore) {
                    page = Pages.get(this, path, query(ex.getRequestURI().getRawQuery()));
                }
                if (page == null) send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                else send(ex, 200, (String) page[0], (byte[]) page[1]);
                return;
            }
            Route route = mRoutes.get(path.toLowerCase(Locale.ROOT));
            if (route == null || !"POST".equals(ex.getRequestMethod())) {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            Map<String, Object> reply = new LinkedHashMap<>();
            reply.put("is_maintenance", mMaintenance);
            if (mMaintenance) {
                System.out.println("[api] " + path + " -> maintenance");
                send(ex, 200, "application/json; charset=utf-8", Json.write(reply).getBytes(StandardCharsets.UTF_8));
                return;
            }
            int code;
            try {
                Call call = new Call(this, readBody(ex));
                synchronized (mStore) {
                    call.me = mStore.authenticate(call, route.flags);
                    Object data = route.handler.handle(call);
                    if (data instanceof Reply) {
                        reply.putAll(((Reply) data).top);
                        data = ((Reply) data).data;
                    }
                    reply.put("code", code = 0);
                    reply.put("data", data);
                }
            } catch (Fail f) {
                reply.put("code", code = f.code);
                if (f.data != null) reply.put("data", f.data);
            } catch (IllegalArgumentException | ClassCastException e) {
                reply.put("code", code = 4);
            }
            System.out.println("[api] " + path + " -> " + code);
            send(ex, 200, "application/json; charset=utf-8", Json.write(reply).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) q.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8),
                    URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    /**
     * Reads a JSON body, or a multipart/form-data body whose "parameters" part holds the JSON and
     * whose other parts are files (kept under the key "files").
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> readBody(HttpExchange ex) throws IOException {
        byte[] raw;
        try (InputStream in = ex.getRequestBody()) {
            raw = in.readAllBytes();
        }
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Map<String, byte[]> files = new HashMap<>();
        String json = new String(raw, StandardCharsets.UTF_8);
        if (type.startsWith("multipart/")) {
            json = null;
            String boundary = "--" + type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
            String text = new String(raw, StandardCharsets.ISO_8859_1);
            for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
                int headEnd = part.indexOf("\r\n\r\n");
                if (headEnd < 0) continue;
                String head = part.substring(0, headEnd);
                String content = part.substring(headEnd + 4);
                if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
                String name = head.replaceAll("(?s).*?\\bname=\"([^\"]*)\".*", "$1");
                byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
                if (head.contains("filename=")) files.put(name, bytes);
                else if ("parameters".equals(name)) json = new String(bytes, StandardCharsets.UTF_8);
            }
            if (json == null) throw new Fail(4);
        } else if (type.startsWith("application/x-www-form-urlencoded")) {
            json = query(json).get("parameters");
        }
        Object parsed = json == null || json.isBlank() ? null : Json.parse(json);
        if (!(parsed instanceof Map)) throw new Fail(4);
        Map<String, Object> body = (Map<String, Object>) parsed;
        body.put("files", files);
        return body;
    }

    /** A code-0 reply with extra top-level fields beside "data". */
    static final class Reply {
        final Object data;
        final Map<String, Object> top = new LinkedHashMap<>();

        Reply(Object data, Object... kv) {
            this.data = data;
            top.putAll(Json.obj(kv));
        }
    }

    /** A failed call: the reply carries this code, and data when given. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;
        final Object data;

        Fail(int code) {
            this(code, null);
        }

        Fail(int code, Object data) {
            super(null, null, false, false);
            this.code = code;
            this.data = data;
        }
    }
}
