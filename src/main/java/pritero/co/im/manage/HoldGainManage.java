/*
 * Sends replies back to TV-control peers. Each reply is wrapped in PushData, serialized with the
 * application's shared Gson and sent over IM, either through a p2p session looked up by peer id or
 * through an SDK channel id that the caller supplies. The ActionKey names become the reply action
 * strings.
 */
package pritero.co.im.manage;

import android.content.Context;

import com.google.gson.Gson;

import pritero.co.base.base.MyApplication;
import pritero.co.base.entities.Back;
import pritero.co.base.httpApi.messages.PushData;
import pritero.co.base.httpApi.messages.TvMessageForIm;
import pritero.co.im.model.Session;

public class HoldGainManage {
    private final String TAG = getClass().getSimpleName();
    private static HoldGainManage INSTANCE;
    private Context mContext;
    private Gson mGson;

    public static HoldGainManage getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new HoldGainManage();
        }
        return INSTANCE;
    }

    public HoldGainManage() {
        mContext = MyApplication.getAppContext();

        mGson = MyApplication.getInstance().getmGson();
    }

    /**
     * The session lookup completes through a callback, so sending happens later. A lookup error is
     * ignored, and the reply is then never sent.
     */
    public void sendResultMessage(String from, TvMessageForIm tvMessageForIm) {
        PushData pushData = new PushData();
        pushData.setTv(tvMessageForIm);
        final String sendMsg = mGson.toJson(pushData);
        Users.getInstance().getCurrentUser().getSessions().getSessionByTargetId(from,
                "p2p", new Back.Result<Session>() {
            @Override
            public void onSuccess(Session session) {
                Users.getInstance().getCurrentUser().getImBridges().avCallMessage
                        (session, sendMsg, null);
            }

            @Override
            public void onError(int code, String msg) {

            }
        });
    }

    /**
     * notId is used directly as the SDK channel id, with no session lookup, unlike
     * sendResultMessage.
     */
    public void sendResultMessageSDk(String notId, TvMessageForIm tvMessageForIm) {
        PushData pushData = new PushData();
        pushData.setTv(tvMessageForIm);
        Users.getInstance().getCurrentUser().getImBridges().sendMessageForSDK(notId,
                mGson.toJson(pushData), null);
    }

    /**
     * Each constant's name, via toString, becomes the reply's action on the wire, so renaming a
     * constant changes what peers receive.
     */
    public enum ActionKey {
        busy, wait, success, reject
    }
}
