/*
 * Parses an incoming audio/video signalling message and routes it by its action. A call invitation
 * starts FloatAvCallService with the raw JSON. Every other recognised action becomes a numbered
 * message for the AV call activity's handler and is dropped when that handler is not registered.
 * Unrecognised actions do nothing.
 */
package pritero.co.tv.manage;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import pritero.co.base.base.MyApplication;
import pritero.co.base.base.Tool;
import pritero.co.base.httpApi.messages.AvMessage;
import pritero.co.tv.server.FloatAvCallService;

/*
* 音视频会议的消息与界面进行相关的处理
* */
public class UiDealAvMsgManage {

    private static UiDealAvMsgManage INSTANCE;
    private final String TAG = getClass().getSimpleName();

    public static UiDealAvMsgManage getInstance(){
        if(INSTANCE == null){
            INSTANCE = new UiDealAvMsgManage();
        }
        return INSTANCE;
    }

    /**
     * The message must parse to an AvMessage with a non-null action. The sender must be a decimal
     * integer string for the role, refuse and busy actions, and smsID must be one for the file
     * actions, since Integer.valueOf throws NumberFormatException otherwise.
     */
    public void UiWithAvMsg(String smsID, String message){
        AvMessage avMsg = MyApplication.getInstance().getmGson().fromJson(message,AvMessage.class);
        String action = avMsg.getAction();

        if(action.equals("call")){
            //通话邀请类型
            Intent intent = new Intent(MyApplication.getAppContext(), FloatAvCallService.class);
            Bundle extras = new Bundle();
            // The service receives the original string, not the parsed object, under the key json.
            extras.putString("json",message);
            intent.putExtras(extras);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            MyApplication.getAppContext().startService(intent);
        }else if(action.equals("closeConference")){
            Handler mHandler = HandlerManage.getInstance().getHandler(HandlerManage.updateType.AVCallActivity);
            if(mHandler != null){
                String sessionID = avMsg.getSessionId();
                // The session id is attached as obj only when present; otherwise the bare code is
                // sent.
                if(!Tool.isEmpty(sessionID)){
                    mHandler.obtainMessage(20010,sessionID).sendToTarget();
                }else{
                    mHandler.sendEmptyMessage(20010);
                }

            }
        }else if(action.equals("setToAudience")){
            //切换模式 (变成观察者)
            Handler mHandler = HandlerManage.getInstance().getHandler(HandlerManage.updateType.AVCallActivity);
            if(mHandler != null){
                Message mMessage = new Message();
                // The sender goes into arg1 and the session id into obj. The setToAudience,
                // setToBroadcaster, refuse and busy actions share this layout and differ only in
                // the code.
                mMessage.arg1 = Integer.valueOf(avMsg.getSender());
                mMessage.obj = avMsg.getSessionId();
                mMessage.what = 20024;
                mHandler.sendMessage(mMessage);
            }
        }else if(action.equals("setToBroadcaster")){
            //切换模式 （变成发言者）
            Handler h = HandlerManage.getInstance().getHandler(HandlerManage.updateType.AVCallActivity);
            if(h != null){
                Message mMessage = new Message();
                mMessage.arg1 = Integer.valueOf(avMsg.getSender());
                mMessage.obj = avMsg.getSessionId();
                mMessage.what = 20025;
                h.sendMessage(mMessage);
            }
        }else if(action.equals("refuse")){
            //拒绝
            Handler h = HandlerManage.getInstance().getHandler(HandlerManage.updateType.AVCallActivity);
            if(h != null){
                Message mMessage = new Message();
                mMessage.arg1 = Integer.valueOf(avMsg.getSender());
                mMessage.obj = avMsg.getSessionId();
                mMessage.what = 20028;
                h.sendMessage(mMessage);
            }
        }else if(action.equals("busy")){
            //忙
            Handler h = HandlerManage.getInstance().getHandler(HandlerManage.updateType.AVCallActivity);
            if(h != null){
                Message mMessage = new Message();
                mMessage.arg1 = Integer.valueOf(avMsg.getSender());
                mMessage.obj = avMsg.getSessionId();
                mMessage.what = 20029;
                h.sendMessage(mMessage);
            }
        }else if(action.equals("avcall_openFile")){
            //打开资料
            Handler h  = HandlerManage.getInstance().getHandler(HandlerManage.updateType.AVCallActivity);
            if(h != null){
                Message mMessage = new Message();
                mMessage.what = 20034;
                // The file actions send the parsed message serialised again, so fields AvMessage
                // does not declare are dropped, and they carry smsID in arg1 instead of the
                // sender.
                mMessage.obj = MyApplication.getInstance().getmGson().toJson(avMsg);
                mMessage.arg1 = Integer.valueOf(smsID);
                h.sendMessage(mMessage);
            }
        }else if(action.equals("avcall_pageFile")){
            //切换资料翻页
            Handler h = HandlerManage.getInstance().getHandler(HandlerManage.updateType.AVCallActivity);
            if(h != null){
                Message mMessage = new Message();
                mMessage.what = 20035;
                mMessage.obj = MyApplication.getInstance().getmGson().toJson(avMsg);
                mMessage.arg1 = Integer.valueOf(smsID);
                h.sendMessage(mMessage);
            }
        }else if(action.equals("avcall_closeFile")){
            //关闭资料显示
            Handler h = HandlerManage.getInstance().getHandler(HandlerManage.updateType.AVCallActivity);
            if(h != null){
                Message mMessage = new Message();
                mMessage.what = 20036;
                mMessage.obj = MyApplication.getInstance().getmGson().toJson(avMsg);
                mMessage.arg1 = Integer.valueOf(smsID);
                h.sendMessage(mMessage);
            }
        }
    }
}
