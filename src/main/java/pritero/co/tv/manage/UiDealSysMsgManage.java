/*
 * Parses pushed system messages from JSON into SysMessage and routes them by their type string.
 * Only type "1" has an effect: it forwards a group id to the handler that HandlerManage holds for
 * galleryActivity. The class is a lazily created singleton that reuses the Gson instance from
 * MyApplication. Any exception while parsing or routing is caught and reported with a long toast.
 */
package pritero.co.tv.manage;

import android.os.Handler;
import android.widget.Toast;

import com.google.gson.Gson;

import pritero.co.base.base.MyApplication;
import pritero.co.base.base.Tool;
import pritero.co.base.httpApi.messages.SysMessage;

public class UiDealSysMsgManage {
    private final String TAG=this.getClass().getSimpleName();
    private static UiDealSysMsgManage INSTANCE;
    private Gson mGson= MyApplication.getInstance().getmGson();

    public static UiDealSysMsgManage getInstance(){
        if(null==INSTANCE)
            INSTANCE=new UiDealSysMsgManage();
        return INSTANCE;
    }

    /**
     * 处理推送消息，进行反序列化
     * @param message
     */
    public void dealWithMsg(String message){
        try {
            SysMessage msg=mGson.fromJson(message,SysMessage.class);
            managerSysMsg(msg);
        }catch (Exception e){
            e.printStackTrace();
            Toast.makeText(MyApplication.getAppContext(),"推送解析失败",Toast.LENGTH_LONG).show();
        }
    }


    /**
     *  进行UI处理系统消息，目前只处理type为1的群消息
     */
    private void managerSysMsg(SysMessage msg) {
        String type=msg.getType();
        // A message whose type is null throws here, and dealWithMsg's catch turns that into the
        // failure toast.
        if(type.equals("0")){
        }else if(type.equals("1")){// 群员状态变更
            String snid = msg.getSessionId();
            if (Tool.isEmpty(snid) || !snid.contains("group_")) return;
            Handler mHandler = HandlerManage.getInstance().getHandler(HandlerManage.updateType.galleryActivity);
            // For example, session id "group_42" is sent as "42" with code 20023. A session id
            // without "group_" returns early, and when no gallery handler is registered the update
            // is dropped.
            if (mHandler != null)
                mHandler.obtainMessage(20023, snid.replace("group_", "")).sendToTarget();
        }else if(type.equals("2")){

        }else if(type.equals("3")){

        }else if(type.equals("4")){

        }else if(type.equals("5")){
        }
    }
}
