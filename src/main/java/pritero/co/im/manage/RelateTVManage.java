/*
 * Sends JSON control messages to a linked TV peer over the IM layer and keeps the link's host,
 * side or disconnected state. GotoRelateTV loads the peer id from preferences and announces this
 * user and its bound user to that peer. CreatRelate asks any given target to store this sender's
 * id. sendMessage forwards raw payloads to the loaded peer until disconnect clears it. Every send
 * goes through sendTvMessage, which finds a p2p session for the target id before delivering.
 */
package pritero.co.im.manage;

import com.google.gson.Gson;

import pritero.co.base.base.MyApplication;
import pritero.co.base.base.Tool;
import pritero.co.base.base.logUtil;
import pritero.co.base.entities.Back;
import pritero.co.base.httpApi.messages.PushData;
import pritero.co.base.httpApi.messages.TvMessageForIm;
import pritero.co.base.manage.PrefManage;
import pritero.co.base.manage.UserManage;
import pritero.co.im.model.Session;

public class RelateTVManage {
    private static final String TAG = "RelateTVManage";

    public static final int DISCONNET= -1;
    public static final int SIDESCREEN = 0;
    public static final int HOSTSCREEN = 1;
    private static RelateTVManage INSTANCE;
    private String relateId;
    private  Gson mGson =  MyApplication.getInstance().getmGson();
    /**
     * Starts as DISCONNET; only setRelateStaue and disconnect change it, and no send method reads
     * it.
     */
    private int status = DISCONNET;
    private String bindName = "";
    private String bindId = "";

    public  static  RelateTVManage getInstance(){
        if (INSTANCE==null)
            INSTANCE = new RelateTVManage();
          return INSTANCE;
    };



    public void GotoRelateTV() {

        // relateId is stored even when the isRelateTV check below fails, so a later sendMessage
        // still targets it.
        relateId = MyApplication.getInstance().getPrefManage().getStringValueByKey(PrefManage.StringKey.relateId);
        if (!Tool.isEmpty(relateId) && MyApplication.getInstance().getPrefManage().getBooleanValueByKey(PrefManage.BooleanKey.isRelateTV)) {
            TvMessageForIm im = new TvMessageForIm();
            im.setFrom(UserManage.getInstance().getLocalUser().getLoginResult().getId());
            im.setAction("RelateTV");
            im.setConnector(UserManage.getInstance().getBindUser().getId());
            im.setConName(UserManage.getInstance().getBindUser().getName());
            PushData data = new PushData();
            data.setTv(im);
            String tv = mGson.toJson(data);
            logUtil.d_2(TAG,"发送关联消息 = "+tv);
            sendTvMessage(relateId,tv);
        }
    }

    /**
     * The target id is used for this one send only; it is not kept in relateId.
     */
    public  void CreatRelate(String targetId){
        final TvMessageForIm im = new TvMessageForIm();
        im.setFrom(UserManage.getInstance().getLocalUser().getLoginResult().getId());
        im.setAction("saveRelateId");
        PushData data = new PushData();
        data.setTv(im);
        String tv = mGson.toJson(data);
        logUtil.d_2(TAG,"发送关联消息 = "+tv);
        sendTvMessage(targetId,tv);
    }

    public  void sendMessage(String message){
        if (relateId!=null){
            // message is spliced in unquoted, so it must already be valid JSON; for example
            // {"a":1} becomes {"tv":{"a":1}}.
            String tv = "{\"tv\":" + message + "}";
            logUtil.d_2(TAG,"发送关联消息 = "+tv);
            sendTvMessage(relateId,tv);
        }
    }

    public void setRelateStaue(boolean status){
        if (status)
            this.status = HOSTSCREEN;
        else
            this.status = SIDESCREEN;
    }
    public void disconnect(){
        // Clearing relateId stops sendMessage from sending until GotoRelateTV loads the id again.
        status = DISCONNET;
        relateId = null;
    }

    public int getStatus() {
        return status;
    }

    public String getBindName() {
        return bindName;
    }

    public void setBindName(String bindName) {
        this.bindName = bindName;
    }

    public String getBindId() {
        return bindId;
    }

    public void setBindId(String bindId) {
        this.bindId = bindId;
    }

    private void sendTvMessage(String targetId,final String sendStr) {
        //查找指定的p2p会话，找到后发送消息
        Users.getInstance().getCurrentUser().getSessions().getSessionByTargetId(targetId, "p2p", new Back.Result<Session>() {
            @Override
            public void onSuccess(Session result) {
                Users.getInstance().getCurrentUser().getImBridges().avCallMessage(result,sendStr,null);
            }

            @Override
            public void onError(int code, String message) {}
        });
    }
}
