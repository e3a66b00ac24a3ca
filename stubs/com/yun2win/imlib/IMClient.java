// Stand-in for the yun2win IM SDK's client (com.yun2win.imlib.IMClient), which can't be had here.
// It relays messages through the stub server's IM relay (host im.cloudhost.example, reached through
// the JVM's HTTP proxy setting): connect marks the user online and starts a long-poll thread that
// hands every received message to the message listener; sendMessage posts to /imrelay/send.
package com.yun2win.imlib;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class IMClient {

    private static final String RELAY = "http://im.cloudhost.example/imrelay/";
    private static final int POLL_WAIT = 20000;
    private static final int RETRY_DELAY = 3000;

    public static final int STATUS_DISCONNECTED = 0;
    public static final int STATUS_CONNECTING = 1;
    public static final int STATUS_CONNECTED = 2;

    public static final int RETURN_OK = 0;
    public static final int RETURN_FAILED = -1;

    /**
     * Result of one send: returnCode RETURN_OK, or RETURN_FAILED with the reason. Called on the
     * client's send thread.
     */
    public interface SendCallback {
        void onReturnCode(int returnCode, IMSession imSession, String reason);
    }

    /**
     * One received message: the sender's user id, the session it came through and its content
     * (the text the sender passed to sendMessage). Called on the poll thread.
     */
    public interface OnMessageListener {
        void onMessage(String from, IMSession imSession, String content);
    }

    /**
     * The connection status changed (STATUS_*). Called on the thread that changed it.
     */
    public interface OnStatusListener {
        void onStatusChanged(int status);
    }

    private final String uid;
    private OnMessageListener messageListener;
    private OnStatusListener statusListener;
    private volatile boolean running;
    private volatile int status = STATUS_DISCONNECTED;
    private Thread pollThread;
    private volatile HttpURLConnection pollConnection;
    private final ExecutorService sender;

    public IMClient(String uid) {
        this.uid = uid;
        this.sender = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "IMClient-send");
                t.setDaemon(true);
                return t;
            }
        });
    }

    public void setOnMessageListener(OnMessageListener listener) {
        this.messageListener = listener;
    }

    public void setOnStatusListener(OnStatusListener listener) {
        this.statusListener = listener;
    }

    public boolean isConnected() {
        return status == STATUS_CONNECTED;
    }

    /**
     * Starts the poll thread, which goes online and then polls; on a failure it reports
     * disconnected and tries again after a short delay. A second call while running does nothing.
     */
    public synchronized void connect() {
        if (running) {
            return;
        }
        running = true;
        pollThread = new Thread(new Runnable() {
            @Override
            public void run() {
                pollLoop();
            }
        }, "IMClient-poll-" + uid);
        pollThread.setDaemon(true);
        pollThread.start();
    }

    /**
     * Stops polling (aborting a poll in progress) and reports disconnected.
     */
    public synchronized void disconnect() {
        if (!running) {
            return;
        }
        running = false;
        HttpURLConnection connection = pollConnection;
        if (connection != null) {
            connection.disconnect();
        }
        if (pollThread != null) {
            pollThread.interrupt();
            pollThread = null;
        }
        setStatus(STATUS_DISCONNECTED);
    }

    /**
     * Posts content to the relay: to the session's target user for a p2p session, else to every
     * member of the session but this user. Runs on the send thread, in call order.
     */
    public void sendMessage(final IMSession session, final String content, final SendCallback callback) {
        sender.execute(new Runnable() {
            @Override
            public void run() {
                int code = RETURN_OK;
                String reason = null;
                try {
                    JSONObject body = new JSONObject();
                    body.put("from", uid);
                    if (session.getTargetId() != null) {
                        body.put("to", session.getTargetId());
                    }
                    if (session.getId() != null) {
                        body.put("sessionId", session.getId());
                    }
                    body.put("content", content);
                    request("POST", RELAY + "send", body.toString(), 15000, false);
                } catch (Exception e) {
                    code = RETURN_FAILED;
                    reason = String.valueOf(e.getMessage());
                }
                if (callback != null) {
                    callback.onReturnCode(code, session, reason);
                }
            }
        });
    }

    private void pollLoop() {
        String query = "?uid=" + encode(uid);
        while (running) {
            try {
                if (status != STATUS_CONNECTED) {
                    setStatus(STATUS_CONNECTING);
                    request("POST", RELAY + "online" + query, "", 15000, false);
                    if (!running) {
                        break;
                    }
                    setStatus(STATUS_CONNECTED);
                }
                String answer = request("GET", RELAY + "poll" + query + "&wait=" + POLL_WAIT, null, POLL_WAIT + 15000, true);
                JSONArray messages = new JSONArray(answer);
                for (int i = 0; i < messages.length() && running; i++) {
                    JSONObject message = messages.getJSONObject(i);
                    deliver(message);
                }
            } catch (Exception e) {
                if (!running) {
                    break;
                }
                setStatus(STATUS_DISCONNECTED);
                try {
                    Thread.sleep(RETRY_DELAY);
                } catch (InterruptedException ie) {
                    break;
                }
            }
        }
    }

    private void deliver(JSONObject message) {
        String from = text(message, "from");
        String to = text(message, "to");
        String sessionId = text(message, "sessionId");
        String content = text(message, "content");
        if (from == null || content == null) {
            return;
        }
        // A message sent to this user alone came through the p2p session with its sender.
        IMSession session = new IMSession(sessionId, to != null ? from : null);
        OnMessageListener listener = messageListener;
        if (listener != null) {
            try {
                listener.onMessage(from, session, content);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void setStatus(int newStatus) {
        if (status == newStatus) {
            return;
        }
        status = newStatus;
        OnStatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(newStatus);
        }
    }

    private String request(String method, String address, String body, int readTimeout, boolean isPoll) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        if (isPoll) {
            pollConnection = connection;
        }
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(readTimeout);
            connection.setUseCaches(false);
            if (body != null) {
                byte[] bytes = body.getBytes("UTF-8");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setFixedLengthStreamingMode(bytes.length);
                OutputStream out = connection.getOutputStream();
                out.write(bytes);
                out.close();
            }
            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                throw new IOException("IM relay answered " + code + " to " + method + " " + address);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            while ((n = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, n);
            }
            in.close();
            return new String(buffer.toByteArray(), "UTF-8");
        } finally {
            if (isPoll) {
                pollConnection = null;
            }
            connection.disconnect();
        }
    }

    private static String text(JSONObject object, String name) {
        return object.isNull(name) ? null : object.optString(name);
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }
}
