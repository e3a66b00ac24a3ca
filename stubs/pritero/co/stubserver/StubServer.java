// Stand-in for the app's HTTP servers (the ApiTemplate hosts, the update host and doc2pi.yun2win.com): a small in-memory HTTP server.
package pritero.co.stubserver;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The stand-in for every server the app's API templates call. The app reaches it as an HTTP
 * proxy ({@code -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT}); requests are dispatched on
 * their host:
 * <ul>
 * <li>im.cloudhost.example: v1/users (search, register, login, get/put, files, getMarkSession),
 * v1/sessions (create, get, put, p2p, members, messages), imrelay/* (see StubRelay), and the
 * bytes of files added with content (files/{id}/{name});</li>
 * <li>enterprise.cloudhost.example: v1/member/info/{id}[/meeting/telephonefare],
 * v1/number/{userId}/init|number, v1/number/{number}/userId, sms/invite/download,
 * v1/consultation/...;</li>
 * <li>conference.cloudhost.example: v1/validates, v1/statistics/{channelId};</li>
 * <li>api.cloudhost.example: stat/tvConnect, tvConnect/info;</li>
 * <li>doc2pi.cloudhost.example and doc2pi.yun2win.com: v1/documents/{md5}/info and
 * v1/documents/{md5}/pdfs/{unit} (documents added with addDocument, or a PDF file it holds);</li>
 * <li>tvmanager.cloudhost.example: binding (UI-manager data);</li>
 * <li>tvbackend.cloudhost.example: release/tv1/json/cotvSrc.json (and the flavor paths);</li>
 * <li>update.tvupdate.example: tv/cotv.json, test/cotv.json, mobile.json;</li>
 * <li>console.cloudhost.example: oauth/token.</li>
 * </ul>
 * Errors answer a non-2xx status with {"message": "..."}. Seed files (stubs/pritero/co/stubserver/data,
 * see StubSeed) also serve static/NAME on every host above. The methods below the HTTP part are
 * the "phone's part" and the probes that tests call directly.
 */
public class StubServer {
    public static final String IM_HOST = "im.cloudhost.example";
    public static final String CONSOLE_HOST = "console.cloudhost.example";
    public static final String UPDATE_HOST = "update.tvupdate.example";
    public static final String ENTERPRISE_HOST = "enterprise.cloudhost.example";
    public static final String CONFERENCE_HOST = "conference.cloudhost.example";
    public static final String TVBACKEND_HOST = "tvbackend.cloudhost.example";
    public static final String DOC_HOST = "doc2pi.cloudhost.example";
    public static final String DOC_HOST_YUN2WIN = "doc2pi.yun2win.com";
    public static final String API_HOST = "api.cloudhost.example";
    public static final String TVMANAGER_HOST = "tvmanager.cloudhost.example";

    private static final String[] HOSTS = {IM_HOST, CONSOLE_HOST, UPDATE_HOST, ENTERPRISE_HOST, CONFERENCE_HOST,
            TVBACKEND_HOST, DOC_HOST, DOC_HOST_YUN2WIN, API_HOST, TVMANAGER_HOST};

    private final StubState state;
    private HttpServer server;
    private ExecutorService executor;
    private ScheduledExecutorService timer;
    private StubRelay relay;
    private final CountDownLatch stopped = new CountDownLatch(1);

    /** Loads the seed files; the server is not listening until start. */
    public StubServer() {
        state = new StubState();
    }

    /** Starts listening on 127.0.0.1:port (0 = any free port). */
    public synchronized StubServer start(int port) throws IOException {
        if (server != null) {
            throw new IllegalStateException("already started");
        }
        timer = Executors.newSingleThreadScheduledExecutor(daemonThreads("stubserver-timer"));
        executor = Executors.newFixedThreadPool(8, daemonThreads("stubserver"));
        relay = new StubRelay(state, timer);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 64);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                StubServer.this.handle(exchange);
            }
        });
        server.setExecutor(executor);
        server.start();
        return this;
    }

    /** The port it listens on (after start). */
    public synchronized int getPort() {
        if (server == null) {
            throw new IllegalStateException("not started");
        }
        return server.getAddress().getPort();
    }

    public synchronized void stop() {
        if (server == null) {
            return;
        }
        relay.closeAll();
        server.stop(0);
        executor.shutdownNow();
        timer.shutdownNow();
        server = null;
        stopped.countDown();
    }

    /** Starts it on the port given as the first argument (default 8089), prints the port and runs until killed. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        final StubServer stub = new StubServer().start(port);
        System.out.println("StubServer listening on 127.0.0.1:" + stub.getPort()
                + " (use -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + stub.getPort() + ")");
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            @Override
            public void run() {
                stub.stop();
            }
        }));
        stub.stopped.await();
    }

    private static ThreadFactory daemonThreads(final String name) {
        final AtomicInteger n = new AtomicInteger();
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, name + "-" + n.incrementAndGet());
                t.setDaemon(true);
                return t;
            }
        };
    }

    // ================================================================ HTTP

    private void handle(HttpExchange exchange) throws IOException {
        StubCall call = new StubCall(exchange);
        try {
            route(call);
            if (!call.isAnswered() && !call.isParked()) {
                call.answerError(404, "没有这个接口 " + call.method + " " + call.host + "/" + call.path);
            }
        } catch (StubException e) {
            call.answerError(e.status, e.getMessage());
        } catch (IOException e) {
            call.abandon();
        } catch (RuntimeException e) {
            call.answerError(500, "服务器错误: " + e);
        }
    }

    private void route(StubCall call) throws IOException {
        if ("GET".equals(call.method) || "HEAD".equals(call.method)) {
            StubState.Resource r = state.resource(call.host + "/" + call.path);
            if (r != null) {
                call.answer(200, r.contentType, r.data);
                return;
            }
        }
        if (!isKnownHost(call.host)) {
            throw new StubException(404, "未知的服务器 " + call.host);
        }
        if ("static".equals(call.seg(0)) && call.segments.size() >= 2) {
            call.requireMethod("GET", "HEAD");
            String name = call.path.substring("static/".length());
            byte[] data = StubSeed.read("static/" + name);
            if (data == null) {
                throw new StubException(404, "文件不存在 " + call.path);
            }
            call.answer(200, contentType(name), data);
            return;
        }
        String h = call.host;
        if (IM_HOST.equals(h)) {
            if (!relay.handle(call)) {
                routeIm(call);
            }
        } else if (ENTERPRISE_HOST.equals(h)) {
            routeEnterprise(call);
        } else if (CONFERENCE_HOST.equals(h)) {
            routeConference(call);
        } else if (API_HOST.equals(h)) {
            routeApi(call);
        } else if (DOC_HOST.equals(h) || DOC_HOST_YUN2WIN.equals(h)) {
            routeDocuments(call);
        } else if (TVMANAGER_HOST.equals(h)) {
            if ("binding".equals(call.path)) {
                call.requireMethod("GET");
                call.answerJson(200, state.uiManagerData());
            }
        } else if (TVBACKEND_HOST.equals(h)) {
            if ("release/tv1/json/cotvSrc.json".equals(call.path)
                    || "release/lielanghr/json/cotvSrc.json".equals(call.path)
                    || "debug/internal/json/cotvSrc.json".equals(call.path)) {
                call.requireMethod("GET");
                call.answerJson(200, state.tvSrcData());
            }
        } else if (UPDATE_HOST.equals(h)) {
            if ("tv/cotv.json".equals(call.path) || "test/cotv.json".equals(call.path)) {
                call.requireMethod("GET");
                call.answerJson(200, state.updateInfo());
            } else if ("mobile.json".equals(call.path)) {
                call.requireMethod("GET");
                call.answerJson(200, state.mobileInfo());
            }
        } else if (CONSOLE_HOST.equals(h)) {
            routeConsole(call);
        }
    }

    private static boolean isKnownHost(String host) {
        for (String h : HOSTS) {
            if (h.equals(host)) {
                return true;
            }
        }
        return false;
    }

    private static String contentType(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        if (n.endsWith(".png")) {
            return "image/png";
        }
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) {
            return "image/jpeg";
        }
        if (n.endsWith(".json")) {
            return "application/json; charset=utf-8";
        }
        if (n.endsWith(".pdf")) {
            return "application/pdf";
        }
        if (n.endsWith(".mp4")) {
            return "video/mp4";
        }
        return "application/octet-stream";
    }

    private static int limit(StubCall call) {
        String s = call.param("limit");
        if (s == null || s.trim().isEmpty()) {
            return 0;
        }
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            throw new StubException(400, "limit不是数字");
        }
    }

    /** The "startTime" header the app's MyRequest sends (or the same query parameter). */
    private static Long startTime(StubCall call) {
        String s = call.header("startTime");
        if (s == null) {
            s = call.param("startTime");
        }
        return StubState.parseTime(s);
    }

    private void routeIm(StubCall call) throws IOException {
        List<String> s = call.segments;
        int n = s.size();
        if (n < 2 || !"v1".equals(s.get(0))) {
            return;
        }
        if ("users".equals(s.get(1))) {
            if (n == 2) {
                call.requireMethod("GET");
                call.answerJson(200, state.searchUsers(call.param("filter_term"), limit(call)));
            } else if (n == 3 && "register".equals(s.get(2))) {
                call.requireMethod("POST");
                call.answerJson(200, state.register(call.bodyJson()));
            } else if (n == 3 && "login".equals(s.get(2))) {
                call.requireMethod("POST");
                call.answerJson(200, state.login(call.bodyJson()));
            } else if (n == 3) {
                call.requireMethod("GET", "PUT");
                if ("GET".equals(call.method)) {
                    call.answerJson(200, state.getUser(s.get(2)));
                } else {
                    call.answerJson(200, state.putUser(s.get(2), call.bodyJson()));
                }
            } else if (n == 4 && "files".equals(s.get(3))) {
                call.requireMethod("GET", "POST");
                if ("GET".equals(call.method)) {
                    call.answerJson(200, state.files(s.get(2), limit(call), startTime(call)));
                } else {
                    call.answerJson(200, state.addFile(s.get(2), call.bodyJson(), null, null));
                }
            } else if (n == 5 && "files".equals(s.get(3))) {
                call.requireMethod("GET", "DELETE");
                if ("GET".equals(call.method)) {
                    call.answerJson(200, state.getFile(s.get(2), s.get(4)));
                } else {
                    call.answerJson(200, state.deleteFile(s.get(2), s.get(4)));
                }
            } else if (n == 6 && "files".equals(s.get(3)) && "getMarkSession".equals(s.get(5))) {
                call.requireMethod("POST");
                call.answerJson(200, state.markSession(s.get(2), s.get(4), call.bodyJson()));
            }
        } else if ("sessions".equals(s.get(1))) {
            if (n == 2) {
                call.requireMethod("POST");
                call.answerJson(200, state.createSession(call.bodyJson(), state.userIdOfToken(call.bearerToken())));
            } else if (n == 5 && "p2p".equals(s.get(2))) {
                call.requireMethod("GET");
                call.answerJson(200, state.p2pSession(s.get(3), s.get(4)));
            } else if (n == 3) {
                call.requireMethod("GET", "PUT");
                if ("GET".equals(call.method)) {
                    call.answerJson(200, state.getSession(s.get(2)));
                } else {
                    call.answerJson(200, state.putSession(s.get(2), call.bodyJson()));
                }
            } else if (n == 4 && "members".equals(s.get(3))) {
                call.requireMethod("GET", "POST");
                if ("GET".equals(call.method)) {
                    call.answerJson(200, state.members(s.get(2)));
                } else {
                    call.answerJson(200, state.addMember(s.get(2), call.bodyJson()));
                }
            } else if (n == 5 && "members".equals(s.get(3))) {
                call.requireMethod("PUT");
                call.answerJson(200, state.putMember(s.get(2), s.get(4), call.bodyJson()));
            } else if (n == 4 && "messages".equals(s.get(3))) {
                call.requireMethod("GET", "POST");
                if ("GET".equals(call.method)) {
                    call.answerJson(200, state.messages(s.get(2), call.param("filter_term"), limit(call), startTime(call)));
                } else {
                    call.answerJson(200, state.addMessage(s.get(2), call.bodyJson(), call.param("sender"), call.param("type")));
                }
            }
        }
    }

    private void routeEnterprise(StubCall call) throws IOException {
        List<String> s = call.segments;
        int n = s.size();
        if ("sms/invite/download".equals(call.path)) {
            call.requireMethod("POST");
            call.answerJson(200, state.smsInvite(call.bodyJson(), state.userIdOfToken(call.bearerToken())));
            return;
        }
        if (n < 3 || !"v1".equals(s.get(0))) {
            return;
        }
        if ("member".equals(s.get(1)) && "info".equals(s.get(2))) {
            if (n == 4) {
                call.requireMethod("GET");
                call.answerJson(200, state.memberInfo(s.get(3)));
            } else if (n == 6 && "meeting".equals(s.get(4)) && "telephonefare".equals(s.get(5))) {
                call.requireMethod("GET");
                call.answerJson(200, state.fare(s.get(3)));
            }
        } else if ("number".equals(s.get(1)) && n == 4) {
            call.requireMethod("GET");
            if ("init".equals(s.get(3))) {
                call.answerJson(200, state.createNumber(s.get(2)));
            } else if ("number".equals(s.get(3))) {
                call.answerJson(200, state.numberOfUser(s.get(2)));
            } else if ("userId".equals(s.get(3))) {
                call.answerJson(200, state.userOfNumber(s.get(2)));
            }
        } else if ("consultation".equals(s.get(1))) {
            if (n == 3 && "dataSources".equals(s.get(2))) {
                call.requireMethod("GET");
                call.answerJson(200, state.dataSources(call.param("category")));
            } else if (n == 3 && "entities".equals(s.get(2))) {
                call.requireMethod("GET");
                call.answerJson(200, state.entities(call.param("type"), call.param("area")));
            } else if (n == 5 && "entities".equals(s.get(2)) && "professors".equals(s.get(4))) {
                call.requireMethod("GET");
                call.answerJson(200, state.professors(s.get(3)));
            } else if (n == 5 && "entities".equals(s.get(2)) && "schedules".equals(s.get(4))) {
                call.requireMethod("GET");
                call.answerJson(200, state.schedules(s.get(3), call.param("date")));
            }
        }
    }

    private void routeConference(StubCall call) throws IOException {
        List<String> s = call.segments;
        if ("v1/validates".equals(call.path)) {
            call.requireMethod("POST");
            call.answerJson(200, state.validate(call.bodyJson()));
        } else if (s.size() == 3 && "v1".equals(s.get(0)) && "statistics".equals(s.get(1))) {
            call.requireMethod("POST");
            call.answerJson(200, state.callStatistics(s.get(2), call.bodyJson()));
        }
    }

    private void routeApi(StubCall call) throws IOException {
        if ("stat/tvConnect".equals(call.path)) {
            call.requireMethod("POST");
            call.answerJson(200, state.tvConnectStat(call.bodyJson()));
        } else if ("tvConnect/info".equals(call.path)) {
            call.requireMethod("POST");
            call.answerJson(200, state.partnerApp(call.bodyJson()));
        }
    }

    private void routeDocuments(StubCall call) throws IOException {
        List<String> s = call.segments;
        if (s.size() == 4 && "v1".equals(s.get(0)) && "documents".equals(s.get(1)) && "info".equals(s.get(3))) {
            call.requireMethod("GET");
            call.answerJson(200, state.documentInfo(s.get(2)));
        } else if (s.size() == 5 && "v1".equals(s.get(0)) && "documents".equals(s.get(1)) && "pdfs".equals(s.get(3))) {
            call.requireMethod("GET", "HEAD");
            call.answer(200, "application/pdf", state.documentUnit(s.get(2), s.get(4)));
        }
    }

    /** oauth/token: body {grant_type, client_id, client_secret}, the key and secret a login gave. */
    private void routeConsole(StubCall call) throws IOException {
        if (!"oauth/token".equals(call.path)) {
            return;
        }
        call.requireMethod("POST");
        JsonObject body = call.bodyJson();
        String userId = state.userIdOfClient(str(body, "client_id"), str(body, "client_secret"));
        if (userId == null) {
            throw new StubException(401, "client_id或client_secret不正确");
        }
        JsonObject o = new JsonObject();
        o.addProperty("access_token", state.newToken(userId));
        o.addProperty("token_type", "Bearer");
        o.addProperty("userId", userId);
        call.answerJson(200, o);
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    // ================================================================ the phone's part, and probes for tests

    /** Registers an account (as the phone app would); returns its user id. Fails if the email is taken. */
    public String addUser(String email, String password, String name, String phone) {
        JsonObject o = new JsonObject();
        o.addProperty("email", email);
        o.addProperty("password", password);
        o.addProperty("name", name);
        if (phone != null) {
            o.addProperty("phone", phone);
        }
        return state.register(o).get("id").getAsString();
    }

    /** A contact: a phone user found by its 11-digit number (account and password are the number). Returns its user id. */
    public String addContact(String name, String phone) {
        return addUser(phone, phone, name, phone);
    }

    /** The user id of an account (email or phone), or null. */
    public String userIdOf(String account) {
        return state.userIdByAccount(account);
    }

    /** The user as v1/users/{id} answers it (id, name, email, phone, role, avatarUrl, createdAt, updatedAt). */
    public JsonObject getUser(String userId) {
        return state.getUser(userId);
    }

    /** A fresh token for the user, as its login would give (for requests made as that user). */
    public String tokenFor(String userId) {
        return state.newToken(userId);
    }

    /** The user's TV number, made when it has none (as v1/number/{userId}/init). */
    public String createTvNumber(String userId) {
        return state.createNumber(userId).get("number").getAsString();
    }

    /** The user's TV number, or null when it has none. */
    public String tvNumberOf(String userId) {
        JsonObject o = state.numberOfUser(userId);
        return o.has("number") ? o.get("number").getAsString() : null;
    }

    /**
     * Adds a file to the user's cloud files (the phone's upload) and returns its id. src is the
     * image/file address (absolute, or relative to the IM host); md5 names a document for
     * v1/documents (see addDocument), or null.
     */
    public String addUserFile(String userId, String name, String ext, String src, String md5) {
        JsonObject spec = new JsonObject();
        spec.addProperty("name", name);
        if (ext != null) {
            spec.addProperty("ext", ext);
        }
        if (src != null) {
            spec.addProperty("src", src);
            spec.addProperty("url", src);
        }
        if (md5 != null) {
            spec.addProperty("md5", md5);
        }
        return addUserFile(userId, spec);
    }

    /**
     * Adds a file whose bytes the server holds: they are served at
     * http://im.cloudhost.example/files/{id}/{name}, which is the file's src and url. A PDF file
     * with an md5 is also the document v1/documents answers for that md5. Returns its id.
     */
    public String addUserFile(String userId, String name, String ext, byte[] content, String contentType, String md5) {
        JsonObject spec = new JsonObject();
        spec.addProperty("name", name);
        if (ext != null) {
            spec.addProperty("ext", ext);
        }
        if (md5 != null) {
            spec.addProperty("md5", md5);
        }
        return state.addFile(userId, spec, content, contentType).get("id").getAsString();
    }

    /**
     * Adds a file given as the JSON of v1/users/{id}/files (name, ext, url, src, thumbnail, md5,
     * size, sessionId, originSessionId); returns its id.
     */
    public String addUserFile(String userId, JsonObject spec) {
        return state.addFile(userId, spec, null, null).get("id").getAsString();
    }

    /** The user's file as v1/users/{id}/files/{fileId} answers it (fails when deleted). */
    public JsonObject getUserFile(String userId, String fileId) {
        return state.getFile(userId, fileId);
    }

    /**
     * A converted document: v1/documents/{md5}/info answers pageCount, unitSize and
     * unitCount = units.size(); v1/documents/{md5}/pdfs/{i} serves units.get(i) (PDF bytes, no conversion).
     */
    public void addDocument(String md5, int pageCount, int unitSize, List<byte[]> units) {
        state.addDocument(md5, pageCount, unitSize, units);
    }

    /** Sets the user's call credit in fen (1/100 yuan); with credit above 0, v1/validates gives a channel key. */
    public void setFare(String userId, long fen) {
        state.setFare(userId, fen);
    }

    public long getFare(String userId) {
        return state.fareOf(userId);
    }

    /** Sets the user's member (VIP) level; 0 unless set. */
    public void setMemberLevel(String userId, int level) {
        state.setLevel(userId, level);
    }

    /** A partner app's screen for tvConnect/info: background image and advertisement images. */
    public void setPartnerApp(String appKey, String backgroundUrl, List<String> advertisements) {
        state.setPartnerApp(appKey, backgroundUrl, advertisements);
    }

    /** Sets the version code and default download url that tv/cotv.json answers (other fields kept). */
    public void setUpdateInfo(int versionCode, String downloadUrl) {
        JsonObject o = state.updateInfo();
        o.addProperty("versionCode", versionCode);
        o.addProperty("downloadUrl", downloadUrl);
        state.setUpdateInfo(o);
    }

    /** Replaces what tv/cotv.json answers. */
    public void setUpdateInfo(JsonObject updateInfo) {
        state.setUpdateInfo(updateInfo);
    }

    /** What binding answers (seeded from data/uimanager.json). */
    public JsonObject getUiManagerData() {
        return state.uiManagerData();
    }

    public void setUiManagerData(JsonObject data) {
        state.setUiManagerData(data);
    }

    /** What release/tv1/json/cotvSrc.json answers (seeded from data/cotvSrc.json). */
    public JsonObject getTvSrcData() {
        return state.tvSrcData();
    }

    public void setTvSrcData(JsonObject data) {
        state.setTvSrcData(data);
    }

    /** Serves the bytes at a URL (any host), e.g. an avatar image. */
    public void putResource(String url, byte[] data, String contentType) {
        URI uri = URI.create(url);
        String path = uri.getPath() == null ? "" : uri.getPath();
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        state.putResource(uri.getHost().toLowerCase(Locale.US) + "/" + path, data, contentType);
    }

    /** Creates a session as the phone would (v1/sessions); returns its id. */
    public String createSession(String creatorId, String name, String type, String extend) {
        JsonObject o = new JsonObject();
        o.addProperty("name", name);
        o.addProperty("type", type);
        if (extend != null) {
            o.addProperty("extend", extend);
        }
        return state.createSession(o, creatorId).get("id").getAsString();
    }

    /** Adds a user to a session (or updates its member); returns the member id. */
    public String addSessionMember(String sessionId, String userId, String role) {
        JsonObject o = new JsonObject();
        o.addProperty("userId", userId);
        if (role != null) {
            o.addProperty("role", role);
        }
        o.addProperty("status", "active");
        return state.addMember(sessionId, o).get("id").getAsString();
    }

    /** The session as v1/sessions/{id} answers it. */
    public JsonObject getSession(String sessionId) {
        return state.getSession(sessionId);
    }

    /** The user ids of the session's members. */
    public List<String> getSessionMemberIds(String sessionId) {
        return state.memberIds(sessionId);
    }

    /** The session's members as v1/sessions/{id}/members answers them. */
    public List<JsonObject> getSessionMembers(String sessionId) {
        return entries(state.members(sessionId));
    }

    /** Posts a session message (v1/sessions/{id}/messages); returns its id. */
    public String addSessionMessage(String sessionId, String sender, String type, String content) {
        JsonObject o = new JsonObject();
        o.addProperty("sender", sender);
        o.addProperty("type", type);
        o.addProperty("content", content);
        return state.addMessage(sessionId, o, null, null).get("id").getAsString();
    }

    /**
     * Changes a session message in place (the phone erasing a stroke makes its "mark" message a
     * "system" one under the same id); content null keeps it. Returns the message.
     */
    public JsonObject updateSessionMessage(String sessionId, String messageId, String type, String content) {
        return state.updateMessage(sessionId, messageId, type, content);
    }

    /** All the session's messages, oldest first. */
    public List<JsonObject> getSessionMessages(String sessionId) {
        return entries(state.messages(sessionId, null, 0, null));
    }

    /** The SMS invitations sent so far: {phone, name, senderId, time}. */
    public List<JsonObject> getSmsInvites() {
        return state.smsInvites();
    }

    /** The partner-app screen-cast counts (stat/tvConnect bodies) so far. */
    public List<JsonObject> getTvConnectStats() {
        return state.tvConnectStats();
    }

    /** The call statistics reports (v1/statistics bodies plus channelId) so far. */
    public List<JsonObject> getCallStatistics() {
        return state.callStatistics();
    }

    /** The v1/validates requests so far, each with its "result" (the key, or "used up"). */
    public List<JsonObject> getValidations() {
        return state.validations();
    }

    /** Relays an IM message as imrelay/send does; returns how many users it was queued for. */
    public int relaySend(String from, String to, String sessionId, String content) {
        return relayOrFail().send(from, to, sessionId, content);
    }

    /** Returns and removes the IM messages pending for a user (as imrelay/poll, without waiting). */
    public List<JsonObject> relayTake(String uid) {
        return relayOrFail().take(uid);
    }

    /** Whether the user's IM client said it is connected (imrelay/online). */
    public boolean isOnline(String uid) {
        return relayOrFail().isOnline(uid);
    }

    private synchronized StubRelay relayOrFail() {
        if (relay == null) {
            throw new IllegalStateException("not started");
        }
        return relay;
    }

    private static List<JsonObject> entries(JsonObject answer) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (com.google.gson.JsonElement e : answer.getAsJsonArray("entries")) {
            out.add(e.getAsJsonObject());
        }
        return out;
    }
}
