/*
 * Lazily holds one application-wide Agora RtcEngine whose events all go to a single
 * MessageHandler. Callers set the real event receiver with setListenHandler, which can be swapped
 * at any time without recreating the engine.
 */
package pritero.co.tv.agora;

import android.content.Context;

import io.agora.rtc.RtcEngine;

import pritero.co.base.base.MyApplication;

public class AgoraManage {

    public static final String agoraVendorKey = "YOUR_AGORA_APP_ID";

    private Context mContext;
    private RtcEngine rtcEngine;
    private MessageHandler messageHandler;
    private static AgoraManage INSTANCE;
    
    public AgoraManage(){
        this.mContext = MyApplication.getAppContext();
        this.messageHandler = new MessageHandler();
    }

    public static AgoraManage getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new AgoraManage();
        }
        return INSTANCE;
    }

    public void setListenHandler(BaseEngineEventHandler eventHandler){
        messageHandler.setActivity(eventHandler);
    }

    /**
     * Creates the engine only on the first successful call, so appId arguments on later calls are
     * ignored; if creation throws, null is returned and the next call tries again.
     */
    public RtcEngine getRtcEngine(String appId){
        try {
            if(rtcEngine == null){
                rtcEngine = RtcEngine.create(mContext, appId, messageHandler);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rtcEngine;
    }
}
