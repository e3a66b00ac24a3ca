/*
 * Sends a call-status reply (busy, wait, success or reject) to a phone over a p2p IM session.
 * sendResultMessage builds an ActionResult from the key, the optional message text and the bound
 * user's id. It then looks up the session asynchronously and only in the success callback
 * serializes the record with Gson and sends it. Lookup errors and the send return code are both
 * dropped without handling.
 */
package pritero.co.tv.manage;

import android.content.Context;

import com.google.gson.Gson;
import com.yun2win.imlib.IMClient;
import com.yun2win.imlib.IMSession;

import pritero.co.knocktv.manage.Users;
import pritero.co.knocktv.model.Session;
import pritero.co.knocktv.service.Back;
import pritero.co.tv.base.AppState;
import pritero.co.tv.base.MyApplication;
import pritero.co.tv.base.logUtil;
import pritero.co.tv.httpApi.messages.ActionResult;
import pritero.co.tv.httpApi.response.UserInfoResult;

/**
 * 占线返回
 */

public class HoldGainManage {

    /**
     * Created lazily by the first getInstance call. The constructor is also public, so callers can
     * make more instances.
     */
    private static HoldGainManage INSTANCE = null;

    private final String TAG = getClass().getSimpleName();

    private Context mContext;
    private Gson mGson;
    public HoldGainManage(){
        mContext = MyApplication.getAppContext();
        mGson = new Gson();
    }

    public static HoldGainManage getInstance(){
        if(INSTANCE == null){
            INSTANCE = new HoldGainManage();
        }
        return INSTANCE;
    }

    /**
     * 消息回调到手机端
     */
    public void sendResultMessage(String SenderID, String msg, ActionKey key){

        // A fresh object per reply: the JSON is built later, inside the session callback, and a
        // reply without msg carries no extra of an earlier one.
        final ActionResult actionResult = new ActionResult();
        // The enum name becomes the action string; for example, ActionKey.busy sends "busy".
        actionResult.setAction(key.toString());
        if (msg != null) {
            actionResult.setExtra(msg);//获取接收方填写的消息
        }

        // With no bound user the connector is set to null, and Gson by default leaves null fields
        // out of the JSON.
        UserInfoResult bindUser = AppState.getInstance().getBindUser();
        if(bindUser != null){
            actionResult.setConnector(bindUser.getId());
        }else{
            actionResult.setConnector(null);
        }

        // The lookup is asynchronous, so this method returns before anything is sent, and the
        // reply goes out only if the session is found.
        Users.getInstance().getCurrentUser().getSessions().getSessionByTargetId(SenderID, "p2p", new Back.Result<Session>() {
            @Override
            public void onSuccess(Session data) {
                final String messageStr = mGson.toJson(actionResult);
                logUtil.d_3(TAG, "version:" + 2 + "  回复消息:" + messageStr);
                Users.getInstance().getCurrentUser().getImBridges().avCallMessage(data, messageStr, new IMClient.SendCallback() {
                    @Override
                    public void onReturnCode(int returnCode, IMSession imSession, String reason) {
                    }
                });
            }

            @Override
            public void onError(int errorCode, String desc) {
            }
        });
    }

    public enum ActionKey{
        busy,// app占线
        wait,// 排队
        success,// 接通
        reject;// 拒绝接听
    }
}
