/*
 * Wraps one IMClient per user. The constructor sets its status listener, which maps the client's
 * status to a UiCallback code and pushes it to the UI. It also sets its message listener, which
 * moves each message off the client's callback onto a shared background thread. There
 * dealWithMessage splits the message and keeps the last tv/av part per sender, so reDealMessage
 * can replay one later on the same thread. Both listeners are in place before connect is called.
 */
package pritero.co.im.manage;

import android.os.Handler;
import android.os.HandlerThread;

import com.yun2win.imlib.IMClient;
import com.yun2win.imlib.IMSession;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import pritero.co.base.base.logUtil;
import pritero.co.im.aidl.UiCallback;
import pritero.co.im.entities.SessionEntity;
import pritero.co.im.model.Session;

/**
 * The current user's IM connection (CurrentUser.getImBridges). Sending goes through the IM client;
 * every received message (a PushData JSON) is dealt by its parts on one background thread: "tv"
 * to DealTvMsgManage, "av" to DealAvMsgManage, each of "syncs" to the UI as a sync message; one
 * with none of these is the web page's own (a whiteboard message) and goes to the UI as received.
 * The connection state goes to the UI as UiCallback.IM_* codes.
 */
public class ImBridges {
    private final String TAG = getClass().getSimpleName();

    /**
     * Static, so every ImBridges, including one left from a previous user, posts to the same
     * thread, and messages are dealt in the order they were posted.
     */
    private static Handler dealHandler;

    private IMClient imClient;
    /**
     * volatile because the status listener writes it and getState may read it from another thread.
     */
    private volatile int state = UiCallback.IM_DISCONNECTED;
    // The last "tv" / "av" part received from each sender, by type + ":" + sender, for reDealMessage.
    private final Map<String, String> lastMessages = new ConcurrentHashMap<String, String>();

    public ImBridges(CurrentUser user) {
        imClient = new IMClient(user.getEntity().getId());
        imClient.setOnStatusListener(new IMClient.OnStatusListener() {
            @Override
            public void onStatusChanged(int status) {
                // Any status other than connected or connecting, including an unknown one, counts
                // as disconnected. Example: STATUS_CONNECTING gives 2.
                if (status == IMClient.STATUS_CONNECTED) {
                    state = UiCallback.IM_CONNECTED;
                } else if (status == IMClient.STATUS_CONNECTING) {
                    state = UiCallback.IM_CONNECTING;
                } else {
                    state = UiCallback.IM_DISCONNECTED;
                }
                logUtil.d_3(TAG, "IM连接状态: " + state);
                UiCallback.getInstance().connectStateChange(state);
            }
        });
        imClient.setOnMessageListener(new IMClient.OnMessageListener() {
            @Override
            public void onMessage(final String from, IMSession imSession, final String content) {
                // Posting keeps the client's callback short and runs all dealing on one thread, so
                // the dispatchers never receive two messages at once from this class.
                getDealHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        dealWithMessage(from, content);
                    }
                });
            }
        });
    }

    private static synchronized Handler getDealHandler() {
        // A new thread is started on first use, or when the old looper's thread has ended. The
        // method is synchronized on the class, so two callers never start two threads.
        if (dealHandler == null || !dealHandler.getLooper().getThread().isAlive()) {
            HandlerThread thread = new HandlerThread("ImBridges-deal");
            thread.start();
            dealHandler = new Handler(thread.getLooper());
        }
        return dealHandler;
    }

    public void connect() {
        imClient.connect();
    }

    public void disconnect() {
        imClient.disconnect();
    }

    public boolean isConnected() {
        return imClient.isConnected();
    }

    /**
     * The connection state as UiCallback.IM_* code.
     */
    public int getState() {
        return state;
    }

    /**
     * Sends content (a PushData JSON) into session: to the other user of a p2p session, else to
     * the session's members. callback may be null.
     */
    public void avCallMessage(Session session, String content, IMClient.SendCallback callback) {
        SessionEntity entity = session.getEntity();
        logUtil.d_3(TAG, "发送IM消息 = " + content);
        // For a group session the targetId is null, so the IMSession carries only the session id.
        imClient.sendMessage(new IMSession(entity.getId(), entity.getTargetId()), content, callback);
    }

    /**
     * Sends content into an SDK app's channel "p2p_<appName>_<userId>_<tvId>": to that userId.
     */
    public void sendMessageForSDK(String channelId, String content, IMClient.SendCallback callback) {
        String targetId = null;
        // With "p2p_app_u1_tv9" the parts are [p2p, app, u1, tv9], and the target is the
        // second-to-last, "u1". Counting from the end keeps this right when the app name holds
        // underscores. Any other form sends with a null target.
        String[] parts = channelId.split("_");
        if (parts.length >= 4 && "p2p".equals(parts[0])) {
            targetId = parts[parts.length - 2];
        }
        logUtil.d_3(TAG, "发送SDK消息 = " + content);
        imClient.sendMessage(new IMSession(channelId, targetId), content, callback);
    }

    /**
     * Deals again the last message of type ("tv" or "av") received from sender id, e.g. a held
     * "connect" once the UI has bound its sender.
     */
    public void reDealMessage(final String type, final String id) {
        // remove, not get: each stored message is replayed at most once, and a second call for the
        // same key finds nothing until a new message arrives.
        final String json = lastMessages.remove(type + ":" + id);
        if (json == null) {
            logUtil.d_2(TAG, "没有可重新处理的消息: " + type + ":" + id);
            return;
        }
        getDealHandler().post(new Runnable() {
            @Override
            public void run() {
                // Throwable is caught so that an error in a dispatcher is logged rather than
                // thrown out on the shared handler thread.
                try {
                    if ("tv".equals(type)) {
                        DealTvMsgManage.getInstance().dealWithTvMsg(id, json);
                    } else if ("av".equals(type)) {
                        DealAvMsgManage.getInstance().dealWithAVMsg(id, json);
                    }
                } catch (Throwable e) {
                    logUtil.d_e(TAG, e);
                }
            }
        });
    }

    private void dealWithMessage(String from, String content) {
        logUtil.d_3(TAG, "收到IM消息: " + from + ":" + content);
        try {
            JSONObject pushData = new JSONObject(content);
            JSONObject tv = pushData.optJSONObject("tv");
            if (tv != null) {
                // Stored before dealing, so a dispatcher that cannot finish yet can have it
                // replayed through reDealMessage. A later tv part from the same sender replaces
                // the stored one.
                lastMessages.put("tv:" + from, tv.toString());
                DealTvMsgManage.getInstance().dealWithTvMsg(from, tv.toString());
            }
            JSONObject av = pushData.optJSONObject("av");
            if (av != null) {
                lastMessages.put("av:" + from, av.toString());
                DealAvMsgManage.getInstance().dealWithAVMsg(from, av.toString());
            }
            // One message may carry tv, av and syncs together; each part present is dealt, in that
            // order. Entries of syncs that are not objects are skipped.
            JSONArray syncs = pushData.optJSONArray("syncs");
            if (syncs != null) {
                for (int i = 0; i < syncs.length(); i++) {
                    JSONObject sync = syncs.optJSONObject(i);
                    if (sync != null) {
                        UiCallback.getInstance().dealWithSyncMsg(sync.toString());
                    }
                }
            }
            // Only a message with none of the three keys goes to the whiteboard, passed whole as
            // received. Example: {"tv":{}} never reaches dealWithWbMsg.
            if (tv == null && av == null && syncs == null) {
                UiCallback.getInstance().dealWithWbMsg(content);
            }
        } catch (Throwable e) {
            logUtil.d_e(TAG, e);
        }
    }
}
