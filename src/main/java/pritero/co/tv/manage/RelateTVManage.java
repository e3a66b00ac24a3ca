/*
 * Links this TV to another TV over IM and passes tv messages to it. CreatRelate sends a
 * saveRelateId message to a given id. GotoRelateTV reads the stored relateId and isRelateTV flag;
 * when both allow it, it finds the p2p session, keeps it in relateSession and sends a RelateTV
 * message that names the bound user. sendMessage uses the kept session, so it does nothing until a
 * GotoRelateTV lookup has succeeded. disconnect resets status and relateId only; relateSession
 * stays set.
 */
package pritero.co.tv.manage;

import com.google.gson.Gson;

import pritero.co.knocktv.manage.Users;
import pritero.co.knocktv.model.Session;
import pritero.co.knocktv.service.Back;
import pritero.co.tv.base.AppState;
import pritero.co.tv.base.Tool;
import pritero.co.tv.base.logUtil;
import pritero.co.tv.httpApi.messages.PushData;
import pritero.co.tv.httpApi.messages.TvMessage;

public class RelateTVManage {
    private static final String TAG = "RelateTVManage";

    private Gson mGson ;

    /**
     * Role codes held in status. DISCONNET (-1) is the starting value.
     */
    public static final int SIDESCREEN = 0;
    public static final int HOSTSCREEN = 1;
    public static final int DISCONNET = -1;

    private int status = DISCONNET;

    /**
     * Reloaded from preferences on each GotoRelateTV call and cleared by disconnect.
     */
    private String relateId;

    /**
     * bindName and bindId start as empty strings, not null, and change only through their setters;
     * nothing else in this class reads them.
     */
    private String bindName = "";
    private String bindId = "";

    /**
     * Assigned only in the success callback of GotoRelateTV, and read by sendMessage.
     */
    private Session relateSession;
    public RelateTVManage(){
        mGson = new Gson();
    }

    //创建一个TV关联 发送消息
    public void CreatRelate(String id){
        Users.getInstance().getCurrentUser().getSessions().getSessionByTargetId(id,
                "p2p",
                new Back.Result<Session>() {
                    @Override
                    public void onSuccess(Session data) {

                        // Only from and action are filled in, and pushData has only its tv part
                        // set.
                        TvMessage tvMessageResponse = new TvMessage();
                        tvMessageResponse.setFrom(AppState.getInstance().getLocalUser().getLoginResult().getId());
                        tvMessageResponse.setAction("saveRelateId");
                        PushData pushData = new PushData();
                        pushData.setTv(tvMessageResponse);
                        logUtil.d_2(TAG,"发送关联消息 = "+mGson.toJson(pushData));
                        // The payload is serialized again here rather than reused from the log
                        // line. The send callback is null, so the outcome is not observed.
                        Users.getInstance().getCurrentUser().getImBridges().avCallMessage(data, mGson.toJson(pushData),null);
                    }

                    @Override
                    public void onError(int errorCode, String desc) {

                    }
                });
    }


    public void GotoRelateTV(){
        relateId = AppState.getInstance().getPrefManage().getStringValueByKey(PrefManage.StringKey.relateId);
        boolean isRelate = AppState.getInstance().getPrefManage().getBooleanValueByKey(PrefManage.BooleanKey.isRelateTV);

        // Needs both a non-empty stored id and the isRelateTV flag; otherwise nothing is sent and
        // relateSession keeps its earlier value.
        if(!Tool.isEmpty(relateId) && isRelate){
            Users.getInstance().getCurrentUser().getSessions().getSessionByTargetId(relateId,
                    "p2p",
                    new Back.Result<Session>() {
                        @Override
                        public void onSuccess(Session data) {
                            relateSession = data;
                            TvMessage tvMessageResponse = new TvMessage();
                            tvMessageResponse.setFrom(AppState.getInstance().getLocalUser().getLoginResult().getId());
                            tvMessageResponse.setAction("RelateTV");
                            // Requires a bound user, since getBindUser() is used directly for both
                            // the connector id and the name.
                            tvMessageResponse.setConnector(AppState.getInstance().getBindUser().getId());
                            tvMessageResponse.setConName(AppState.getInstance().getBindUser().getName());
                            PushData pushData = new PushData();
                            pushData.setTv(tvMessageResponse);
                            logUtil.d_2(TAG,"发送关联消息 = "+mGson.toJson(pushData));
                            Users.getInstance().getCurrentUser().getImBridges().avCallMessage(data, mGson.toJson(pushData),null);
                        }

                        @Override
                        public void onError(int errorCode, String desc) {

                        }
                    });

        }
    }

    /**
     * 向对方TV发送消息
     * @param msg 消息json串
     */
    public void sendMessage(String msg){
        if(null != relateSession){
            // msg must already be a JSON value; it is wrapped by string concatenation without
            // escaping or checks, so {"a":1} goes out as {"tv":{"a":1}}. With no session the
            // message is dropped.
            Users.getInstance().getCurrentUser().getImBridges().avCallMessage(relateSession, "{\"tv\":"+msg+"}",null);
        }
    }

    /**
     * true gives HOSTSCREEN (1) and false gives SIDESCREEN (0); only disconnect sets status back
     * to DISCONNET.
     */
    public void setRelateStaue(boolean isHost){
        if(isHost){
            status = HOSTSCREEN;
        }else {
            status = SIDESCREEN;
        }
    }


    public void disconnect(){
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
}
