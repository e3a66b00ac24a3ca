// Stand-in for the app's HTTP servers: everything the stub server stores (users, numbers, sessions, files, documents, ...).
package pritero.co.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The in-memory data of the stub server. Every answer is built here from what was stored (or
 * from the seed files). All methods are synchronized on this object.
 *
 * <p>Times are the servers' UTC stamps "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'". Each stored change gets
 * a time strictly later than the one before, so the app's incremental queries (entries updated
 * at or after "startTime") never skip or repeat an entry.
 */
class StubState {
    static final String SERVER_TIME = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    // ---------------------------------------------------------------- records

    static class User {
        String id;
        String email;
        String password;
        String name;
        String phone;
        String avatarUrl;
        String role;
        String key;
        String secret;
        String createdAt;
        String updatedAt;
    }

    static class Session {
        String id;
        String name;
        String type;
        String secureType;
        boolean nameChanged;
        String avatarUrl;
        String extend;
        String createdBy;
        String createdAt;
        String updatedAt;
        final List<Member> members = new ArrayList<Member>();
        final List<Message> messages = new ArrayList<Message>();
    }

    static class Member {
        String id;
        String sessionId;
        String userId;
        String name;
        String role;
        String avatarUrl;
        String status;
        String extend;
        String createdAt;
        String updatedAt;
    }

    static class Message {
        String id;
        String sessionId;
        String sender;
        String type;
        String content;
        String createdAt;
        String updatedAt;
        long updatedMillis;
    }

    static class UserFile {
        String id;
        int fileId;
        String ownerId;
        String name;
        String ext;
        String url;
        String src;
        String thumbnail;
        String md5;
        long size;
        String sessionId;
        String originSessionId;
        String createdAt;
        String updatedAt;
        long updatedMillis;
        boolean isDelete;
    }

    static class Document {
        String md5;
        int pageCount;
        int unitSize;
        List<byte[]> units;
    }

    static class Resource {
        final String contentType;
        final byte[] data;

        Resource(String contentType, byte[] data) {
            this.contentType = contentType;
            this.data = data;
        }
    }

    // ---------------------------------------------------------------- state

    private long lastTime;
    private int nextUserId = 10001;
    private int nextId = 100001;
    private long nextNumber = 10000001L;

    private final Map<String, User> users = new LinkedHashMap<String, User>();
    private final Map<String, String> userIdByToken = new HashMap<String, String>();
    private final Map<String, String> numberByUser = new HashMap<String, String>();
    private final Map<String, String> userByNumber = new HashMap<String, String>();
    private final Map<String, Long> fares = new HashMap<String, Long>();
    private final Map<String, Integer> levels = new HashMap<String, Integer>();
    private final Map<String, Session> sessions = new LinkedHashMap<String, Session>();
    private final Map<String, String> p2pSessions = new HashMap<String, String>();
    private final Map<String, UserFile> files = new LinkedHashMap<String, UserFile>();
    private final Map<String, Document> documents = new HashMap<String, Document>();
    private final Map<String, Resource> resources = new HashMap<String, Resource>();
    private final Map<String, JsonObject> partnerApps = new HashMap<String, JsonObject>();

    private final List<JsonObject> smsInvites = new ArrayList<JsonObject>();
    private final List<JsonObject> tvConnectStats = new ArrayList<JsonObject>();
    private final List<JsonObject> callStatistics = new ArrayList<JsonObject>();
    private final List<JsonObject> validations = new ArrayList<JsonObject>();

    private JsonObject uiManagerData;
    private JsonObject tvSrcData;
    private JsonObject updateInfo;
    private JsonObject mobileInfo;
    private JsonObject consultation;

    /** Loads the seed files (see StubSeed). */
    StubState() {
        uiManagerData = parseObject(StubSeed.text("uimanager.json"));
        tvSrcData = parseObject(StubSeed.text("cotvSrc.json"));
        updateInfo = parseObject(StubSeed.text("cotv.json"));
        mobileInfo = parseObject(StubSeed.text("mobile.json"));
        consultation = parseObject(StubSeed.text("consultation.json"));
        JsonObject seedUsers = parseObject(StubSeed.text("users.json"));
        JsonArray list = seedUsers.has("users") ? seedUsers.getAsJsonArray("users") : new JsonArray();
        for (JsonElement e : list) {
            register(e.getAsJsonObject());
        }
    }

    static JsonObject parseObject(String json) {
        JsonElement e = JsonParser.parseString(json);
        if (!e.isJsonObject()) {
            throw new IllegalArgumentException("not a JSON object: " + json);
        }
        return e.getAsJsonObject();
    }

    // ---------------------------------------------------------------- time

    /** The next change time, in milliseconds, strictly after the last one. */
    private long nextMillis() {
        long t = System.currentTimeMillis();
        if (t <= lastTime) {
            t = lastTime + 1;
        }
        lastTime = t;
        return t;
    }

    static String format(long millis) {
        SimpleDateFormat f = new SimpleDateFormat(SERVER_TIME, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    /**
     * A "startTime" as the app sends it: the servers' stamp, "yyyy-MM-dd HH:mm:ss" (UTC) or
     * milliseconds. Null when absent or not understood (no filter then).
     */
    static Long parseTime(String s) {
        if (s == null || s.trim().isEmpty() || "null".equals(s.trim())) {
            return null;
        }
        s = s.trim();
        if (s.matches("\\d{10,}")) {
            return Long.valueOf(s);
        }
        String[] patterns = {SERVER_TIME, "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss"};
        for (String p : patterns) {
            SimpleDateFormat f = new SimpleDateFormat(p, Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            f.setLenient(false);
            try {
                return f.parse(s).getTime();
            } catch (ParseException e) {
                // next pattern
            }
        }
        return null;
    }

    private String newId() {
        return String.valueOf(nextId++);
    }

    private static String randomHex() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static String str(JsonObject o, String key) {
        if (o == null || !o.has(key) || o.get(key).isJsonNull()) {
            return null;
        }
        JsonElement e = o.get(key);
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static void put(JsonObject o, String key, String value) {
        if (value != null) {
            o.addProperty(key, value);
        }
    }

    // ---------------------------------------------------------------- users

    private User user(String id) {
        User u = id == null ? null : users.get(id);
        if (u == null) {
            throw new StubException(404, "用户不存在");
        }
        return u;
    }

    private User userByAccount(String account) {
        if (empty(account)) {
            return null;
        }
        for (User u : users.values()) {
            if (account.equalsIgnoreCase(u.email)) {
                return u;
            }
        }
        for (User u : users.values()) {
            if (account.equals(u.phone)) {
                return u;
            }
        }
        return null;
    }

    /** The user a token was given to at login, or null. */
    synchronized String userIdOfToken(String token) {
        return token == null ? null : userIdByToken.get(token);
    }

    synchronized boolean hasUser(String id) {
        return id != null && users.containsKey(id);
    }

    /** v1/users/register: body {email, name, password} (a phone's own registration may add phone, role, avatarUrl). */
    synchronized JsonObject register(JsonObject body) {
        String email = str(body, "email");
        String password = str(body, "password");
        String phone = str(body, "phone");
        if (empty(email) && !empty(phone)) {
            email = phone;
        }
        if (empty(email) || empty(password)) {
            throw new StubException(400, "帐号和密码不能为空");
        }
        for (User u : users.values()) {
            if (email.equalsIgnoreCase(u.email)) {
                throw new StubException(400, "此帐号已经注册");
            }
            if (!empty(phone) && phone.equals(u.phone)) {
                throw new StubException(400, "此手机号已经注册");
            }
        }
        User u = new User();
        u.id = String.valueOf(nextUserId++);
        u.email = email;
        u.password = password;
        u.name = empty(str(body, "name")) ? email : str(body, "name");
        u.phone = empty(phone) ? null : phone;
        u.avatarUrl = str(body, "avatarUrl");
        u.role = empty(str(body, "role")) ? "user" : str(body, "role");
        u.key = randomHex();
        u.secret = randomHex();
        u.createdAt = format(nextMillis());
        u.updatedAt = u.createdAt;
        users.put(u.id, u);
        return userInfo(u);
    }

    /** v1/users/login: body {email, password}; the account may also be the phone number. */
    synchronized JsonObject login(JsonObject body) {
        User u = userByAccount(str(body, "email"));
        if (u == null) {
            throw new StubException(404, "帐号不存在");
        }
        if (!u.password.equals(str(body, "password"))) {
            throw new StubException(401, "密码错误");
        }
        String token = randomHex();
        userIdByToken.put(token, u.id);
        JsonObject o = userInfo(u);
        o.addProperty("token", token);
        o.addProperty("key", u.key);
        o.addProperty("secret", u.secret);
        return o;
    }

    /** A token for the user (as a login would give), for tests acting as that user. */
    synchronized String newToken(String userId) {
        user(userId);
        String token = randomHex();
        userIdByToken.put(token, userId);
        return token;
    }

    /** The user whose login key and secret these are (oauth/token), or null. */
    synchronized String userIdOfClient(String key, String secret) {
        if (empty(key)) {
            return null;
        }
        for (User u : users.values()) {
            if (key.equals(u.key) && u.secret.equals(secret)) {
                return u.id;
            }
        }
        return null;
    }

    private JsonObject userInfo(User u) {
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id);
        put(o, "email", u.email);
        put(o, "name", u.name);
        put(o, "phone", u.phone);
        put(o, "avatarUrl", u.avatarUrl);
        put(o, "role", u.role);
        o.addProperty("createdAt", u.createdAt);
        o.addProperty("updatedAt", u.updatedAt);
        return o;
    }

    synchronized JsonObject getUser(String id) {
        return userInfo(user(id));
    }

    /** v1/users/{id} PUT: the body is the app's LoginResult; name, avatarUrl, role and phone are taken when given. */
    synchronized JsonObject putUser(String id, JsonObject body) {
        User u = user(id);
        if (!empty(str(body, "name"))) {
            u.name = str(body, "name");
        }
        if (str(body, "avatarUrl") != null) {
            u.avatarUrl = str(body, "avatarUrl");
        }
        if (!empty(str(body, "role"))) {
            u.role = str(body, "role");
        }
        if (!empty(str(body, "phone"))) {
            u.phone = str(body, "phone");
        }
        u.updatedAt = format(nextMillis());
        return userInfo(u);
    }

    /**
     * v1/users?filter_term=...&limit=...: users whose phone, email or id equals the term, or whose
     * name contains it; every user when there is no term.
     */
    synchronized JsonObject searchUsers(String term, int limit) {
        List<JsonObject> found = new ArrayList<JsonObject>();
        String t = term == null ? "" : term.trim();
        for (User u : users.values()) {
            boolean match = t.isEmpty()
                    || t.equals(u.phone) || t.equalsIgnoreCase(u.email) || t.equals(u.id)
                    || (u.name != null && u.name.toLowerCase(Locale.ROOT).contains(t.toLowerCase(Locale.ROOT)));
            if (match) {
                found.add(userInfo(u));
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("total_count", found.size());
        JsonArray entries = new JsonArray();
        for (int i = 0; i < found.size() && (limit <= 0 || i < limit); i++) {
            entries.add(found.get(i));
        }
        o.add("entries", entries);
        return o;
    }

    synchronized String userIdByAccount(String account) {
        User u = userByAccount(account);
        return u == null ? null : u.id;
    }

    // ---------------------------------------------------------------- TV numbers, member info, fare

    private JsonObject numberAnswer(String userId, String number) {
        JsonObject o = new JsonObject();
        o.addProperty("userId", userId);
        put(o, "number", number);
        return o;
    }

    /** v1/number/{userId}/init: the user's number, made when it has none. */
    synchronized JsonObject createNumber(String userId) {
        user(userId);
        String number = numberByUser.get(userId);
        if (number == null) {
            number = String.valueOf(nextNumber++);
            numberByUser.put(userId, number);
            userByNumber.put(number, userId);
        }
        return numberAnswer(userId, number);
    }

    /** v1/number/{userId}/number: the user's number; no "number" field when it has none yet. */
    synchronized JsonObject numberOfUser(String userId) {
        user(userId);
        return numberAnswer(userId, numberByUser.get(userId));
    }

    /** v1/number/{number}/userId: the number's user; no "userId" field when no user has it. */
    synchronized JsonObject userOfNumber(String number) {
        JsonObject o = new JsonObject();
        put(o, "userId", number == null ? null : userByNumber.get(number.trim()));
        put(o, "number", number);
        return o;
    }

    synchronized JsonObject memberInfo(String userId) {
        user(userId);
        JsonObject o = new JsonObject();
        o.addProperty("userId", userId);
        Integer level = levels.get(userId);
        o.addProperty("level", level == null ? 0 : level);
        return o;
    }

    synchronized void setLevel(String userId, int level) {
        levels.put(userId, level);
    }

    /** v1/member/info/{id}/meeting/telephonefare: the balance in fen, 0 unless set. */
    synchronized JsonObject fare(String userId) {
        user(userId);
        JsonObject o = new JsonObject();
        o.addProperty("userId", userId);
        o.addProperty("telephonefare", fareOf(userId));
        return o;
    }

    synchronized long fareOf(String userId) {
        Long f = fares.get(userId);
        return f == null ? 0L : f;
    }

    synchronized void setFare(String userId, long fen) {
        fares.put(userId, fen);
    }

    /**
     * v1/validates: a channel key when the call's creator has call credit; else an error saying
     * the credit is used up (已用完). Every request is recorded.
     */
    synchronized JsonObject validate(JsonObject body) {
        String channelId = str(body, "channelId");
        String creator = str(body, "creator");
        String uid = str(body, "uid");
        JsonObject record = body.deepCopy();
        record.addProperty("time", format(System.currentTimeMillis()));
        validations.add(record);
        if (empty(channelId)) {
            throw new StubException(400, "缺少频道");
        }
        String payer = empty(creator) ? uid : creator;
        if (fareOf(payer) <= 0) {
            record.addProperty("result", "used up");
            throw new StubException(402, "话费已用完");
        }
        String key = "stubkey-" + channelId + "-" + uid;
        record.addProperty("result", key);
        JsonObject o = new JsonObject();
        o.addProperty("status", "200");
        o.addProperty("message", key);
        return o;
    }

    synchronized List<JsonObject> validations() {
        return copies(validations);
    }

    /** v1/statistics/{code}: recorded; the answer tells how many reports the channel has. */
    synchronized JsonObject callStatistics(String code, JsonObject body) {
        JsonObject record = body.deepCopy();
        record.addProperty("channelId", code);
        record.addProperty("time", format(System.currentTimeMillis()));
        callStatistics.add(record);
        int count = 0;
        for (JsonObject r : callStatistics) {
            if (code.equals(str(r, "channelId"))) {
                count++;
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("channelId", code);
        o.addProperty("count", count);
        return o;
    }

    synchronized List<JsonObject> callStatistics() {
        return copies(callStatistics);
    }

    // ---------------------------------------------------------------- SMS, partner apps

    /** sms/invite/download: recorded for tests to read; the phone must be 11 digits. */
    synchronized JsonObject smsInvite(JsonObject body, String senderId) {
        String phone = str(body, "phone");
        if (phone == null || !phone.trim().matches("\\d{11}")) {
            throw new StubException(400, "手机号不正确");
        }
        JsonObject record = new JsonObject();
        record.addProperty("phone", phone.trim());
        put(record, "name", str(body, "name"));
        put(record, "senderId", senderId);
        record.addProperty("time", format(System.currentTimeMillis()));
        smsInvites.add(record);
        JsonObject o = new JsonObject();
        o.addProperty("success", "true");
        return o;
    }

    synchronized List<JsonObject> smsInvites() {
        return copies(smsInvites);
    }

    /** stat/tvConnect: one screen-cast of a partner app, recorded. */
    synchronized JsonObject tvConnectStat(JsonObject body) {
        if (empty(str(body, "appKey"))) {
            throw new StubException(400, "缺少appKey");
        }
        JsonObject record = body.deepCopy();
        record.addProperty("time", format(System.currentTimeMillis()));
        tvConnectStats.add(record);
        JsonObject o = new JsonObject();
        o.addProperty("success", "true");
        return o;
    }

    synchronized List<JsonObject> tvConnectStats() {
        return copies(tvConnectStats);
    }

    synchronized void setPartnerApp(String appKey, String backgroundUrl, List<String> advertisements) {
        JsonObject o = new JsonObject();
        put(o, "backgroundUrl", backgroundUrl);
        JsonArray ads = new JsonArray();
        if (advertisements != null) {
            for (String a : advertisements) {
                ads.add(a);
            }
        }
        o.add("advertisements", ads);
        partnerApps.put(appKey, o);
    }

    /** tvConnect/info: the partner app's background and ads; an unknown app key is a 404. */
    synchronized JsonObject partnerApp(JsonObject body) {
        String appKey = str(body, "appKey");
        JsonObject o = appKey == null ? null : partnerApps.get(appKey);
        if (o == null) {
            throw new StubException(404, "应用不存在");
        }
        JsonObject answer = o.deepCopy();
        answer.addProperty("appKey", appKey);
        put(answer, "platform", str(body, "platform"));
        return answer;
    }

    // ---------------------------------------------------------------- seed-backed data

    synchronized JsonObject uiManagerData() {
        return uiManagerData.deepCopy();
    }

    synchronized void setUiManagerData(JsonObject data) {
        uiManagerData = data.deepCopy();
    }

    synchronized JsonObject tvSrcData() {
        return tvSrcData.deepCopy();
    }

    synchronized void setTvSrcData(JsonObject data) {
        tvSrcData = data.deepCopy();
    }

    synchronized JsonObject updateInfo() {
        return updateInfo.deepCopy();
    }

    synchronized void setUpdateInfo(JsonObject data) {
        updateInfo = data.deepCopy();
    }

    synchronized JsonObject mobileInfo() {
        return mobileInfo.deepCopy();
    }

    /** v1/consultation/dataSources?category=...: the seed's list for that category. */
    synchronized JsonObject dataSources(String category) {
        JsonObject all = consultation.has("dataSources") ? consultation.getAsJsonObject("dataSources") : new JsonObject();
        JsonArray list = category != null && all.has(category) ? all.getAsJsonArray(category) : null;
        if (list == null) {
            throw new StubException(404, "分类不存在");
        }
        return entries(list);
    }

    private JsonArray consultationEntities() {
        return consultation.has("entities") ? consultation.getAsJsonArray("entities") : new JsonArray();
    }

    /** v1/consultation/entities?type=&area=: the seed's organisations of that type and area (empty matches all). */
    synchronized JsonObject entities(String type, String area) {
        JsonArray list = new JsonArray();
        for (JsonElement e : consultationEntities()) {
            JsonObject o = e.getAsJsonObject();
            if ((empty(type) || type.equals(str(o, "type"))) && (empty(area) || area.equals(str(o, "area")))) {
                JsonObject copy = o.deepCopy();
                copy.remove("professors");
                list.add(copy);
            }
        }
        return entries(list);
    }

    /** v1/consultation/entities/{id}/professors. */
    synchronized JsonObject professors(String entityId) {
        for (JsonElement e : consultationEntities()) {
            JsonObject o = e.getAsJsonObject();
            if (entityId.equals(str(o, "id"))) {
                JsonArray list = new JsonArray();
                if (o.has("professors")) {
                    for (JsonElement p : o.getAsJsonArray("professors")) {
                        JsonObject copy = p.getAsJsonObject().deepCopy();
                        copy.remove("schedules");
                        list.add(copy);
                    }
                }
                return entries(list);
            }
        }
        throw new StubException(404, "机构不存在");
    }

    /** v1/consultation/entities/{professorId}/schedules?date=: the professor's slots on that date (all when no date). */
    synchronized JsonObject schedules(String professorId, String date) {
        for (JsonElement e : consultationEntities()) {
            JsonObject o = e.getAsJsonObject();
            if (!o.has("professors")) {
                continue;
            }
            for (JsonElement p : o.getAsJsonArray("professors")) {
                JsonObject prof = p.getAsJsonObject();
                if (professorId.equals(str(prof, "id"))) {
                    JsonArray list = new JsonArray();
                    if (prof.has("schedules")) {
                        for (JsonElement s : prof.getAsJsonArray("schedules")) {
                            if (empty(date) || date.equals(str(s.getAsJsonObject(), "date"))) {
                                list.add(s.deepCopy());
                            }
                        }
                    }
                    return entries(list);
                }
            }
        }
        throw new StubException(404, "专家不存在");
    }

    private static JsonObject entries(JsonArray list) {
        JsonObject o = new JsonObject();
        o.addProperty("total_count", list.size());
        o.add("entries", list.deepCopy());
        return o;
    }

    // ---------------------------------------------------------------- sessions

    private Session session(String id) {
        Session s = id == null ? null : sessions.get(id);
        if (s == null) {
            throw new StubException(404, "会话不存在");
        }
        return s;
    }

    private JsonObject sessionInfo(Session s) {
        JsonObject o = new JsonObject();
        o.addProperty("id", s.id);
        put(o, "name", s.name);
        put(o, "type", s.type);
        put(o, "secureType", s.secureType);
        o.addProperty("nameChanged", s.nameChanged);
        put(o, "avatarUrl", s.avatarUrl);
        put(o, "extend", s.extend);
        put(o, "createdBy", s.createdBy);
        o.addProperty("createdAt", s.createdAt);
        o.addProperty("updatedAt", s.updatedAt);
        return o;
    }

    private Session newSession(String name, String type, String createdBy) {
        Session s = new Session();
        s.id = newId();
        s.name = name;
        s.type = type;
        s.createdBy = createdBy;
        s.createdAt = format(nextMillis());
        s.updatedAt = s.createdAt;
        sessions.put(s.id, s);
        return s;
    }

    /** v1/sessions POST: body {name, nameChanged, secureType, type, avatarUrl, extend}. */
    synchronized JsonObject createSession(JsonObject body, String createdBy) {
        Session s = newSession(str(body, "name"), empty(str(body, "type")) ? "group" : str(body, "type"), createdBy);
        s.secureType = str(body, "secureType");
        s.nameChanged = body.has("nameChanged") && !body.get("nameChanged").isJsonNull() && body.get("nameChanged").getAsBoolean();
        s.avatarUrl = str(body, "avatarUrl");
        s.extend = str(body, "extend");
        return sessionInfo(s);
    }

    synchronized JsonObject getSession(String id) {
        return sessionInfo(session(id));
    }

    /** v1/sessions/{id} PUT: the body is the app's SessionResult; given fields replace the stored ones. */
    synchronized JsonObject putSession(String id, JsonObject body) {
        Session s = session(id);
        if (str(body, "extend") != null) {
            s.extend = str(body, "extend");
        }
        if (str(body, "avatarUrl") != null) {
            s.avatarUrl = str(body, "avatarUrl");
        }
        if (str(body, "name") != null) {
            s.name = str(body, "name");
        }
        if (str(body, "secureType") != null) {
            s.secureType = str(body, "secureType");
        }
        s.updatedAt = format(nextMillis());
        return sessionInfo(s);
    }

    /** v1/sessions/p2p/{userId}/{otherId}: the two users' session, made (with both as members) on first use. */
    synchronized JsonObject p2pSession(String userId, String otherId) {
        User a = user(userId);
        User b = user(otherId);
        String key = a.id.compareTo(b.id) <= 0 ? a.id + ":" + b.id : b.id + ":" + a.id;
        String id = p2pSessions.get(key);
        Session s;
        if (id == null) {
            s = newSession("", "p2p", a.id);
            s.secureType = "private";
            p2pSessions.put(key, s.id);
            addMember(s, a.id, a.name, a.avatarUrl, "master", "active");
            if (!a.id.equals(b.id)) {
                addMember(s, b.id, b.name, b.avatarUrl, "user", "active");
            }
        } else {
            s = sessions.get(id);
        }
        return sessionInfo(s);
    }

    private JsonObject memberInfo(Member m) {
        JsonObject o = new JsonObject();
        o.addProperty("id", m.id);
        o.addProperty("sessionId", m.sessionId);
        o.addProperty("userId", m.userId);
        put(o, "name", m.name);
        put(o, "role", m.role);
        put(o, "avatarUrl", m.avatarUrl);
        put(o, "status", m.status);
        put(o, "extend", m.extend);
        o.addProperty("createdAt", m.createdAt);
        o.addProperty("updatedAt", m.updatedAt);
        return o;
    }

    /** Adds the user to the session, or updates the member it already is. */
    private Member addMember(Session s, String userId, String name, String avatarUrl, String role, String status) {
        Member m = null;
        for (Member x : s.members) {
            if (x.userId.equals(userId)) {
                m = x;
            }
        }
        String now = format(nextMillis());
        if (m == null) {
            m = new Member();
            m.id = newId();
            m.sessionId = s.id;
            m.userId = userId;
            m.createdAt = now;
            User u = users.get(userId);
            m.name = u == null ? null : u.name;
            m.avatarUrl = u == null ? null : u.avatarUrl;
            m.role = "user";
            m.status = "active";
            s.members.add(m);
        }
        if (!empty(name)) {
            m.name = name;
        }
        if (avatarUrl != null) {
            m.avatarUrl = avatarUrl;
        }
        if (!empty(role)) {
            m.role = role;
        }
        if (!empty(status)) {
            m.status = status;
        }
        m.updatedAt = now;
        s.updatedAt = now;
        return m;
    }

    /** v1/sessions/{id}/members POST: body {userId, name, avatarUrl, role, status}. */
    synchronized JsonObject addMember(String sessionId, JsonObject body) {
        Session s = session(sessionId);
        String userId = str(body, "userId");
        if (empty(userId)) {
            throw new StubException(400, "缺少成员userId");
        }
        Member m = addMember(s, userId, str(body, "name"), str(body, "avatarUrl"), str(body, "role"), str(body, "status"));
        return memberInfo(m);
    }

    synchronized JsonObject members(String sessionId) {
        Session s = session(sessionId);
        JsonArray list = new JsonArray();
        for (Member m : s.members) {
            list.add(memberInfo(m));
        }
        JsonObject o = new JsonObject();
        o.addProperty("total_count", list.size());
        o.add("entries", list);
        return o;
    }

    /** v1/sessions/{id}/members/{memberId or userId} PUT: the body is the app's Members; given fields replace the stored ones. */
    synchronized JsonObject putMember(String sessionId, String memberId, JsonObject body) {
        Session s = session(sessionId);
        Member m = null;
        for (Member x : s.members) {
            if (x.id.equals(memberId)) {
                m = x;
            }
        }
        for (Member x : s.members) {
            if (m == null && x.userId.equals(memberId)) {
                m = x;
            }
        }
        if (m == null) {
            throw new StubException(404, "成员不存在");
        }
        if (!empty(str(body, "name"))) {
            m.name = str(body, "name");
        }
        if (!empty(str(body, "role"))) {
            m.role = str(body, "role");
        }
        if (str(body, "avatarUrl") != null) {
            m.avatarUrl = str(body, "avatarUrl");
        }
        if (!empty(str(body, "status"))) {
            m.status = str(body, "status");
        }
        if (str(body, "extend") != null) {
            m.extend = str(body, "extend");
        }
        m.updatedAt = format(nextMillis());
        return memberInfo(m);
    }

    /** The user ids of a session's members; empty for an unknown session. */
    synchronized List<String> memberIds(String sessionId) {
        List<String> ids = new ArrayList<String>();
        Session s = sessionId == null ? null : sessions.get(sessionId);
        if (s != null) {
            for (Member m : s.members) {
                ids.add(m.userId);
            }
        }
        return ids;
    }

    private JsonObject messageInfo(Message m) {
        JsonObject o = new JsonObject();
        o.addProperty("id", m.id);
        o.addProperty("sessionId", m.sessionId);
        put(o, "sender", m.sender);
        put(o, "type", m.type);
        put(o, "content", m.content);
        o.addProperty("createdAt", m.createdAt);
        o.addProperty("updatedAt", m.updatedAt);
        return o;
    }

    /** v1/sessions/{id}/messages POST: body {sender, type, content} (sender and type also in the query). */
    synchronized JsonObject addMessage(String sessionId, JsonObject body, String querySender, String queryType) {
        Session s = session(sessionId);
        Message m = new Message();
        m.id = newId();
        m.sessionId = s.id;
        m.sender = empty(str(body, "sender")) ? querySender : str(body, "sender");
        m.type = empty(str(body, "type")) ? queryType : str(body, "type");
        if (empty(m.type)) {
            throw new StubException(400, "缺少消息类型");
        }
        m.content = str(body, "content");
        m.updatedMillis = nextMillis();
        m.createdAt = format(m.updatedMillis);
        m.updatedAt = m.createdAt;
        s.messages.add(m);
        s.updatedAt = m.updatedAt;
        return messageInfo(m);
    }

    /**
     * Changes a message in place, as the phone's erase does to a stroke: it keeps its id and
     * becomes type (e.g. "system"); content is replaced when given; updatedAt moves on, so the
     * next fetch from the last update time finds it.
     */
    synchronized JsonObject updateMessage(String sessionId, String messageId, String type, String content) {
        Session s = session(sessionId);
        for (Message m : s.messages) {
            if (m.id.equals(messageId)) {
                m.type = type;
                if (content != null) {
                    m.content = content;
                }
                m.updatedMillis = nextMillis();
                m.updatedAt = format(m.updatedMillis);
                s.updatedAt = m.updatedAt;
                return messageInfo(m);
            }
        }
        throw new StubException(404, "消息不存在");
    }

    /**
     * v1/sessions/{id}/messages GET: the messages of the types in filter_term (comma separated;
     * all when absent) updated at or after startTime, oldest first; total_count counts them all,
     * entries holds at most limit of them.
     */
    synchronized JsonObject messages(String sessionId, String filterTerm, int limit, Long startTime) {
        Session s = session(sessionId);
        List<String> types = new ArrayList<String>();
        if (!empty(filterTerm)) {
            for (String t : filterTerm.split(",")) {
                if (!t.trim().isEmpty()) {
                    types.add(t.trim());
                }
            }
        }
        List<Message> found = new ArrayList<Message>();
        for (Message m : s.messages) {
            if ((types.isEmpty() || types.contains(m.type)) && (startTime == null || m.updatedMillis >= startTime)) {
                found.add(m);
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("total_count", String.valueOf(found.size()));
        JsonArray entries = new JsonArray();
        for (int i = 0; i < found.size() && (limit <= 0 || i < limit); i++) {
            entries.add(messageInfo(found.get(i)));
        }
        o.add("entries", entries);
        return o;
    }

    // ---------------------------------------------------------------- user files

    private JsonObject fileInfo(UserFile f) {
        JsonObject o = new JsonObject();
        o.addProperty("id", f.id);
        o.addProperty("fileId", f.fileId);
        o.addProperty("userId", f.ownerId);
        put(o, "name", f.name);
        o.addProperty("ext", f.ext == null ? "" : f.ext);
        put(o, "url", f.url);
        put(o, "src", f.src);
        put(o, "thumbnail", f.thumbnail);
        put(o, "md5", f.md5);
        o.addProperty("size", f.size);
        put(o, "sessionId", f.sessionId);
        put(o, "originSessionId", f.originSessionId);
        o.addProperty("createdAt", f.createdAt);
        o.addProperty("updatedAt", f.updatedAt);
        o.addProperty("isDelete", f.isDelete);
        return o;
    }

    /** The user's file by its id (or its numeric fileId); deleted ones only when asked. */
    private UserFile file(String userId, String id, boolean deletedToo) {
        user(userId);
        UserFile f = id == null ? null : files.get(id);
        if (f == null && id != null) {
            for (UserFile x : files.values()) {
                if (id.equals(String.valueOf(x.fileId))) {
                    f = x;
                }
            }
        }
        if (f == null || !f.ownerId.equals(userId) || (f.isDelete && !deletedToo)) {
            throw new StubException(404, "文件不存在");
        }
        return f;
    }

    /**
     * Adds a file to the user's cloud files (the phone's upload). spec fields: name, ext, url,
     * src, thumbnail, md5, size, sessionId, originSessionId. With content, the bytes are served
     * at http://im.cloudhost.example/files/{id}/{name}, which becomes src (and url) when not given.
     */
    synchronized JsonObject addFile(String userId, JsonObject spec, byte[] content, String contentType) {
        user(userId);
        UserFile f = new UserFile();
        int n = nextId++;
        f.id = String.valueOf(n);
        f.fileId = n;
        f.ownerId = userId;
        f.name = empty(str(spec, "name")) ? "file" + n : str(spec, "name");
        f.ext = str(spec, "ext");
        if (f.ext == null) {
            int dot = f.name.lastIndexOf('.');
            f.ext = dot >= 0 ? f.name.substring(dot + 1) : "";
        }
        f.url = str(spec, "url");
        f.src = str(spec, "src");
        f.thumbnail = str(spec, "thumbnail");
        f.md5 = str(spec, "md5");
        f.sessionId = str(spec, "sessionId");
        f.originSessionId = str(spec, "originSessionId");
        if (spec.has("size") && spec.get("size").isJsonPrimitive()) {
            f.size = spec.get("size").getAsLong();
        }
        if (content != null) {
            String path = "files/" + f.id + "/" + f.name;
            resources.put("im.cloudhost.example/" + path,
                    new Resource(contentType == null ? "application/octet-stream" : contentType, content.clone()));
            f.size = content.length;
            if (f.src == null) {
                f.src = "http://im.cloudhost.example/" + path;
            }
            if (f.url == null) {
                f.url = f.src;
            }
        }
        f.updatedMillis = nextMillis();
        f.createdAt = format(f.updatedMillis);
        f.updatedAt = f.createdAt;
        files.put(f.id, f);
        return fileInfo(f);
    }

    /**
     * v1/users/{id}/files GET: the user's files (deleted ones flagged isDelete) updated at or
     * after startTime, oldest first; total_count counts them all, entries holds at most limit.
     */
    synchronized JsonObject files(String userId, int limit, Long startTime) {
        user(userId);
        List<UserFile> found = new ArrayList<UserFile>();
        for (UserFile f : files.values()) {
            if (f.ownerId.equals(userId) && (startTime == null || f.updatedMillis >= startTime)) {
                found.add(f);
            }
        }
        Collections.sort(found, (a, b) -> Long.compare(a.updatedMillis, b.updatedMillis));
        JsonObject o = new JsonObject();
        o.addProperty("total_count", found.size());
        JsonArray entries = new JsonArray();
        for (int i = 0; i < found.size() && (limit <= 0 || i < limit); i++) {
            entries.add(fileInfo(found.get(i)));
        }
        o.add("entries", entries);
        return o;
    }

    synchronized JsonObject getFile(String userId, String id) {
        return fileInfo(file(userId, id, false));
    }

    /** v1/users/{id}/files/{fileId} DELETE: flags the file deleted (later syncs report it so). */
    synchronized JsonObject deleteFile(String userId, String id) {
        UserFile f = file(userId, id, false);
        f.isDelete = true;
        f.updatedMillis = nextMillis();
        f.updatedAt = format(f.updatedMillis);
        JsonObject o = new JsonObject();
        o.addProperty("state", "deleted");
        o.addProperty("id", f.id);
        return o;
    }

    /**
     * v1/users/{id}/files/{fileId}/getMarkSession: the file's annotation session (made on first
     * use, named after the file) with the user added as a member (body {userName, fileName, avatarUrl}).
     */
    synchronized JsonObject markSession(String userId, String id, JsonObject body) {
        UserFile f = file(userId, id, false);
        Session s = f.sessionId == null ? null : sessions.get(f.sessionId);
        if (s == null) {
            String name = empty(str(body, "fileName")) ? f.name : str(body, "fileName");
            s = newSession(name, "mark", userId);
            s.secureType = "private";
            f.sessionId = s.id;
            if (f.originSessionId == null) {
                f.originSessionId = s.id;
            }
            f.updatedMillis = nextMillis();
            f.updatedAt = format(f.updatedMillis);
        }
        User u = users.get(userId);
        addMember(s, userId, empty(str(body, "userName")) ? u.name : str(body, "userName"),
                str(body, "avatarUrl"), null, null);
        JsonObject o = new JsonObject();
        o.addProperty("fileId", String.valueOf(f.fileId));
        o.addProperty("sessionId", f.sessionId);
        put(o, "originSessionId", f.originSessionId);
        return o;
    }

    // ---------------------------------------------------------------- documents and served bytes

    synchronized void addDocument(String md5, int pageCount, int unitSize, List<byte[]> units) {
        if (unitSize <= 0) {
            throw new IllegalArgumentException("unitSize must be positive");
        }
        Document d = new Document();
        d.md5 = md5;
        d.pageCount = pageCount;
        d.unitSize = unitSize;
        d.units = new ArrayList<byte[]>();
        for (byte[] u : units) {
            d.units.add(u.clone());
        }
        documents.put(md5, d);
    }

    /**
     * The document of md5: one added with addDocument, else a PDF file the server holds with that
     * md5, served as it is in one unit (no conversion of other formats).
     */
    private Document document(String md5) {
        Document d = md5 == null ? null : documents.get(md5);
        if (d != null) {
            return d;
        }
        for (UserFile f : files.values()) {
            Resource r = f.isDelete || md5 == null || !md5.equals(f.md5) || f.src == null ? null
                    : resources.get(f.src.replaceFirst("^[a-zA-Z]+://", ""));
            if (r != null && new String(r.data, 0, Math.min(5, r.data.length), StandardCharsets.ISO_8859_1).equals("%PDF-")) {
                d = new Document();
                d.md5 = md5;
                // Page objects: "/Type /Page", not "/Type /Pages" (uncompressed object tables only).
                Matcher m = Pattern.compile("/Type\\s*/Page(?![A-Za-z])").matcher(new String(r.data, StandardCharsets.ISO_8859_1));
                while (m.find()) {
                    d.pageCount++;
                }
                d.unitSize = Math.max(1, d.pageCount);
                d.units = Collections.singletonList(r.data);
                return d;
            }
        }
        return null;
    }

    /** v1/documents/{md5}/info: pages, pages per unit and the number of units. */
    synchronized JsonObject documentInfo(String md5) {
        Document d = document(md5);
        if (d == null) {
            throw new StubException(404, "文档不存在");
        }
        JsonObject o = new JsonObject();
        o.addProperty("md5", d.md5);
        o.addProperty("pageCount", d.pageCount);
        o.addProperty("unitSize", d.unitSize);
        o.addProperty("unitCount", d.units.size());
        return o;
    }

    /** v1/documents/{md5}/pdfs/{unit}: the stored PDF bytes of that unit. */
    synchronized byte[] documentUnit(String md5, String unit) {
        Document d = document(md5);
        if (d == null) {
            throw new StubException(404, "文档不存在");
        }
        int i;
        try {
            i = Integer.parseInt(unit);
        } catch (NumberFormatException e) {
            throw new StubException(404, "分卷不存在");
        }
        if (i < 0 || i >= d.units.size()) {
            throw new StubException(404, "分卷不存在");
        }
        return d.units.get(i).clone();
    }

    /** Bytes served at http://HOST/PATH (key "host/path"), or null. */
    synchronized Resource resource(String hostAndPath) {
        return resources.get(hostAndPath);
    }

    synchronized void putResource(String hostAndPath, byte[] data, String contentType) {
        resources.put(hostAndPath, new Resource(contentType == null ? "application/octet-stream" : contentType, data.clone()));
    }

    private static List<JsonObject> copies(List<JsonObject> list) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonObject o : list) {
            out.add(o.deepCopy());
        }
        return out;
    }
}
