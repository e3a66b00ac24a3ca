// Stand-in for the app's HTTP servers: the IM relay (imrelay/send, imrelay/poll, imrelay/online) on the IM data host.
package pritero.co.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The IM relay that the yun2win IMClient stand-in uses, on host im.cloudhost.example:
 * <ul>
 * <li>POST /imrelay/send, body {"from", "to" (optional), "sessionId" (optional), "content"}: to
 * the user "to" when given, else to every member of session "sessionId" (as stored by
 * v1/sessions) except "from". Answer {"code":0,"delivered":N}.</li>
 * <li>GET /imrelay/poll?uid=&amp;wait=ms: returns and removes the user's pending messages as
 * [{"from","to","sessionId","content"}, ...]; with none pending it waits up to wait ms (at most
 * 30000) for one, then answers []. A waiting poll holds no server thread: the exchange is parked
 * and answered by the send that brings a message or by a timer. A new poll of the same user
 * ends that user's older waiting poll with [].</li>
 * <li>POST /imrelay/online?uid= marks the user connected and ends that user's older waiting poll
 * with [] (a client that connects again has left it, and a message handed to it would be lost);
 * GET /imrelay/online?uid= answers {"online":true|false}.</li>
 * </ul>
 */
class StubRelay {
    static final long MAX_WAIT = 30000;

    private final StubState state;
    private final ScheduledExecutorService timer;

    private final Map<String, Deque<JsonObject>> pending = new HashMap<String, Deque<JsonObject>>();
    private final Map<String, List<Waiter>> waiters = new HashMap<String, List<Waiter>>();
    private final Set<String> online = new HashSet<String>();

    private static class Waiter {
        final String uid;
        final StubCall call;
        ScheduledFuture<?> timeout;

        Waiter(String uid, StubCall call) {
            this.uid = uid;
            this.call = call;
        }
    }

    StubRelay(StubState state, ScheduledExecutorService timer) {
        this.state = state;
        this.timer = timer;
    }

    /** Routes imrelay/... ; returns false for any other path. */
    boolean handle(StubCall call) throws IOException {
        if (!"imrelay".equals(call.seg(0)) || call.segments.size() != 2) {
            return false;
        }
        String what = call.seg(1);
        if ("send".equals(what)) {
            call.requireMethod("POST");
            JsonObject body = call.bodyJson();
            String from = str(body, "from");
            String to = str(body, "to");
            String sessionId = str(body, "sessionId");
            String content = str(body, "content");
            if (from == null || from.isEmpty()) {
                throw new StubException(400, "缺少from");
            }
            if ((to == null || to.isEmpty()) && (sessionId == null || sessionId.isEmpty())) {
                throw new StubException(400, "缺少to或sessionId");
            }
            int delivered = send(from, to, sessionId, content);
            JsonObject o = new JsonObject();
            o.addProperty("code", 0);
            o.addProperty("delivered", delivered);
            call.answerJson(200, o);
        } else if ("poll".equals(what)) {
            call.requireMethod("GET");
            String uid = call.param("uid");
            if (uid == null || uid.isEmpty()) {
                throw new StubException(400, "缺少uid");
            }
            long wait = 0;
            try {
                wait = call.param("wait") == null ? 0 : Long.parseLong(call.param("wait").trim());
            } catch (NumberFormatException e) {
                throw new StubException(400, "wait不是数字");
            }
            poll(uid, Math.max(0, Math.min(MAX_WAIT, wait)), call);
        } else if ("online".equals(what)) {
            call.requireMethod("GET", "POST");
            String uid = call.param("uid");
            if (uid == null || uid.isEmpty()) {
                throw new StubException(400, "缺少uid");
            }
            if ("POST".equals(call.method)) {
                setOnline(uid);
            }
            JsonObject o = new JsonObject();
            o.addProperty("online", isOnline(uid));
            call.answerJson(200, o);
        } else {
            throw new StubException(404, "没有这个接口 /" + call.path);
        }
        return true;
    }

    private static String str(JsonObject o, String key) {
        if (!o.has(key) || o.get(key).isJsonNull()) {
            return null;
        }
        JsonElement e = o.get(key);
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    /**
     * Queues a message for "to", or for every member of the session except "from". Returns how
     * many users it was queued for.
     */
    int send(String from, String to, String sessionId, String content) {
        List<String> targets = new ArrayList<String>();
        if (to != null && !to.isEmpty()) {
            targets.add(to);
        } else {
            for (String uid : state.memberIds(sessionId)) {
                if (!uid.equals(from) && !targets.contains(uid)) {
                    targets.add(uid);
                }
            }
        }
        List<Object[]> answers = new ArrayList<Object[]>();
        synchronized (this) {
            for (String uid : targets) {
                JsonObject m = new JsonObject();
                m.addProperty("from", from);
                if (to != null && !to.isEmpty()) {
                    m.addProperty("to", to);
                }
                if (sessionId != null && !sessionId.isEmpty()) {
                    m.addProperty("sessionId", sessionId);
                }
                m.addProperty("content", content);
                queue(uid).add(m);
                Waiter w = takeWaiter(uid);
                if (w != null) {
                    answers.add(new Object[]{w, drain(uid)});
                }
            }
        }
        for (Object[] a : answers) {
            finish((Waiter) a[0], (JsonArray) a[1]);
        }
        return targets.size();
    }

    private void poll(String uid, long wait, StubCall call) throws IOException {
        JsonArray now = null;
        List<Waiter> older;
        final Waiter w = new Waiter(uid, call);
        synchronized (this) {
            older = waiters.remove(uid);
            Deque<JsonObject> q = pending.get(uid);
            if ((q != null && !q.isEmpty()) || wait == 0) {
                now = drain(uid);
            } else {
                List<Waiter> list = new ArrayList<Waiter>();
                list.add(w);
                waiters.put(uid, list);
                call.park();
                w.timeout = timer.schedule(new Runnable() {
                    @Override
                    public void run() {
                        boolean mine;
                        synchronized (StubRelay.this) {
                            List<Waiter> l = waiters.get(w.uid);
                            mine = l != null && l.remove(w);
                            if (l != null && l.isEmpty()) {
                                waiters.remove(w.uid);
                            }
                        }
                        if (mine) {
                            finish(w, new JsonArray());
                        }
                    }
                }, wait, TimeUnit.MILLISECONDS);
            }
        }
        if (older != null) {
            for (Waiter o : older) {
                finish(o, new JsonArray());
            }
        }
        if (now != null) {
            call.answerJson(200, now);
        }
    }

    private Deque<JsonObject> queue(String uid) {
        Deque<JsonObject> q = pending.get(uid);
        if (q == null) {
            q = new ArrayDeque<JsonObject>();
            pending.put(uid, q);
        }
        return q;
    }

    private Waiter takeWaiter(String uid) {
        List<Waiter> l = waiters.get(uid);
        if (l == null || l.isEmpty()) {
            return null;
        }
        Waiter w = l.remove(0);
        if (l.isEmpty()) {
            waiters.remove(uid);
        }
        return w;
    }

    private JsonArray drain(String uid) {
        JsonArray out = new JsonArray();
        Deque<JsonObject> q = pending.get(uid);
        if (q != null) {
            while (!q.isEmpty()) {
                out.add(q.poll());
            }
        }
        return out;
    }

    /**
     * Answers a parked poll. When the answer can't be written (the client went away), its
     * messages go back to the front of the user's queue.
     */
    private void finish(Waiter w, JsonArray messages) {
        if (w.timeout != null) {
            w.timeout.cancel(false);
        }
        try {
            w.call.answerJson(200, messages);
        } catch (IOException e) {
            if (messages.size() > 0) {
                synchronized (this) {
                    Deque<JsonObject> q = queue(w.uid);
                    for (int i = messages.size() - 1; i >= 0; i--) {
                        q.addFirst(messages.get(i).getAsJsonObject());
                    }
                }
            }
        } catch (RuntimeException e) {
            w.call.abandon();
        }
    }

    void setOnline(String uid) {
        List<Waiter> older;
        synchronized (this) {
            online.add(uid);
            older = waiters.remove(uid);
        }
        if (older != null) {
            for (Waiter o : older) {
                finish(o, new JsonArray());
            }
        }
    }

    synchronized boolean isOnline(String uid) {
        return online.contains(uid);
    }

    /** Returns and removes the user's pending messages (for a test reading what was sent to a user). */
    synchronized List<JsonObject> take(String uid) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonElement e : drain(uid)) {
            out.add(e.getAsJsonObject());
        }
        return out;
    }

    /** Ends every parked poll (server stopping). */
    void closeAll() {
        List<Waiter> all = new ArrayList<Waiter>();
        synchronized (this) {
            for (List<Waiter> l : waiters.values()) {
                all.addAll(l);
            }
            waiters.clear();
        }
        for (Iterator<Waiter> it = all.iterator(); it.hasNext(); ) {
            Waiter w = it.next();
            if (w.timeout != null) {
                w.timeout.cancel(false);
            }
            w.call.abandon();
        }
    }
}
