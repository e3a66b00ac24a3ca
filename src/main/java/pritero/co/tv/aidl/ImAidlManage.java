/*
 * Connects this process to the IM service's AIDL interface and relays traffic both ways.
 * attemptToBindService binds ImAIDLService; once onServiceConnected stores the AidlServerIM proxy
 * and registers mCallback, outgoing methods such as sendMessage forward to it. Until then, or
 * after a disconnect or unbind, they do nothing. Incoming TV, AV and SYS messages arrive on binder
 * threads and are posted to myHandler so the Ui*Manage singletons handle them on its Looper
 * thread, while wb messages and login-state changes are passed on directly. Remote failures are
 * printed and otherwise ignored.
 */
package pritero.co.tv.aidl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import com.google.gson.Gson;

import pritero.co.base.aidl.AidlServerIM;
import pritero.co.base.aidl.CallbackForIm;
import pritero.co.base.base.MyApplication;
import pritero.co.base.base.logUtil;
import pritero.co.base.manage.PrefManage;
import pritero.co.im.aidl.ImAIDLService;
import pritero.co.tv.manage.HandlerManage;
import pritero.co.tv.manage.UiDealAvMsgManage;
import pritero.co.tv.manage.UiDealSysMsgManage;
import pritero.co.tv.manage.UiDealTvMsgManage;

public class ImAidlManage {

	private final String TAG = getClass().getSimpleName();
	/**
	 * Proxy to the IM service. It is non-null only between onServiceConnected and a disconnect or
	 * unbind, and every outgoing call checks it.
	 */
	private AidlServerIM aidlServerIM;
    private static ImAidlManage INSTANCE;
    private  Gson mGson;

    /**
     * Built with the Looper of the thread that first calls getInstance, so that thread must have
     * one, and handleMessage then runs there. Returning false lets Handler fall through to its own
     * handleMessage, which is empty.
     */
    private  Handler myHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case MSG_AV:
                    // arg1 holds the sender id parsed to int in mCallback and turned back into a
                    // string here, so an id of "007" arrives as "7".
                    UiDealAvMsgManage.getInstance().UiWithAvMsg(String.valueOf(msg.arg1),(String)msg.obj);
                    break;
                case MSG_TV:
                    UiDealTvMsgManage.getInstance().UiWithTvMsg(String.valueOf(msg.arg1),(String)msg.obj);
                    break;
                case MSG_SYS:
                    UiDealSysMsgManage.getInstance().dealWithMsg((String)msg.obj);
                    break;
            }
			return false;
		}
	});

    public final static int MSG_AV  = 20012;
    public final static int MSG_TV  = 20011;
    public final static int MSG_SYS  = 20013;

    public static ImAidlManage getInstance(){
        if(INSTANCE == null){
            INSTANCE = new ImAidlManage();
        }
        return INSTANCE;
    }

   public ImAidlManage(){
       aidlServerIM = null;
       mGson = MyApplication.getInstance().getmGson();
   }

    /**
     * Binding completes asynchronously, so aidlServerIM stays null, and calls made meanwhile are
     * dropped, until onServiceConnected runs.
     */
    public void attemptToBindService(){
        if(aidlServerIM == null){
            logUtil.d_3(TAG, "尝试连接IM的aidl服务器");
            Intent i = new Intent(MyApplication.getAppContext(), ImAIDLService.class);
            MyApplication.getAppContext().bindService(i, mServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    public void attemptUnbindService(){
        // onServiceDisconnected doesn't come for an unbind, so the callback is unregistered and
        // aidlServerIM cleared here, and a later attemptToBindService binds again.
        if(aidlServerIM != null){
            try {
                aidlServerIM.unregisterCallback(mCallback);
                MyApplication.getAppContext().unbindService(mServiceConnection);
            }catch (Exception e){
                e.printStackTrace();
            }
            aidlServerIM = null;
        }
    }

    /**
     * False when not bound or when the remote call throws; otherwise whatever the IM service
     * reports.
     */
    public boolean isConnect(){
        if(aidlServerIM != null){
            try {
                return  aidlServerIM.isConnect();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Logs the message, then forwards it only if bound; when unbound it is discarded without
     * error.
     */
    public void sendMessage(String targetId, String message){
        logUtil.d_3(TAG, "sendMessage 发送推送消息 = "+message);

        if(aidlServerIM != null){
            try {
                aidlServerIM.sendMessage(targetId, message);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

    }

    public void sendResultMessageSDk(String channelId, String message){
        logUtil.d_3(TAG, "sendMessage 发送推送消息 = "+message);

        if(aidlServerIM != null){
            try {
                aidlServerIM.sendResultMessageSDk(channelId, message);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

    }

    public void sendMessageBySession(String id, String message){

        if(aidlServerIM != null){
            try {
                aidlServerIM.sendMessageBySession(id, message);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void forceupdateMembers(String id){

        if(aidlServerIM != null){
            try {
                aidlServerIM.forceupdateMembers(id);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void reDealMessage(String type, String id){

        if(aidlServerIM != null){
            try {
                aidlServerIM.reDealMessage(type, id);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void exit(){
        if(aidlServerIM != null){
            try {
                aidlServerIM.exit();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shared by bind and unbind, so the same instance must be passed to unbindService.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            logUtil.d_3(TAG, "连接IM的aidl服务器 : 连接");
            aidlServerIM = AidlServerIM.Stub.asInterface(service);
            if (aidlServerIM != null){
                try {
                    aidlServerIM.registerCallback(mCallback);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        // Called when the connection to the service is lost. The unregister attempt through the
        // dead binder may throw, which is caught, and the proxy is then cleared so a fresh bind
        // can follow.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            logUtil.d_3(TAG, "连接IM的aidl服务器 : 断开");
            if(aidlServerIM != null){
                try {
                    aidlServerIM.unregisterCallback(mCallback);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            aidlServerIM = null;
        }
    };

    /**
     * Callback the IM service invokes on this process's binder threads; methods that drive UI hand
     * off to myHandler or another Handler rather than acting directly.
     */
    private CallbackForIm mCallback = new CallbackForIm.Stub() {
        @Override
        public void dealWithTvMsg(String id, String msg) throws RemoteException {

            logUtil.d_3(TAG, "处理TV消息:"+id+":"+msg);
            android.os.Message message =new android.os.Message();
            message.what = MSG_TV;
            message.obj = msg;
            // id must be a decimal integer string; otherwise Integer.valueOf throws
            // NumberFormatException and the message is not posted.
            message.arg1 = Integer.valueOf(id);
            myHandler.sendMessage(message);
        }

        @Override
        public void dealWithAvMsg(String id, String msg) throws RemoteException {

            logUtil.d_3(TAG, "处理AV消息:"+id+":"+msg);
            android.os.Message message =new android.os.Message();
            message.what = MSG_AV;
            message.obj = msg;
            message.arg1 = Integer.valueOf(id);

            myHandler.sendMessage(message);
        }

        @Override
        public void dealWithSyncMsg(String msg) throws RemoteException {

            logUtil.d_3(TAG, "处理SYS消息:"+msg);
            // SYS messages carry no id, so only what and obj are set.
            myHandler.obtainMessage(MSG_SYS, msg).sendToTarget();

        }
        @Override
        public void dealWithWbMsg(String msg) throws RemoteException {

            logUtil.d_3(TAG, "处理wb消息:"+msg);
            // Not posted to myHandler: BrowserCallback broadcasts straight from this binder
            // thread.
            BrowserCallback.getInstance().dealWithWbMsg(msg);
        }

        @Override
        public void connectStateChange(int state) throws RemoteException {
            logUtil.d_3(TAG, "得到登录状态:"+state);
            Handler appHandler = HandlerManage.getInstance().getHandler(HandlerManage.updateType.mainActivity);
            if(appHandler != null){
                // The state value itself becomes the Message what, so the main activity's handler
                // switches on raw login states.
                appHandler.sendEmptyMessage(state);
            }
        }

        @Override
        public String getPrefValue(String keyName) throws RemoteException {
            logUtil.d_3(TAG, "得到UI进程状态");

            // Resolves keyName against both enums; valueOf throws for unknown or null names, and
            // that is swallowed. A StringKey match wins over a BooleanKey of the same name, a
            // BooleanKey value comes back as "true" or "false", and a name in neither enum returns
            // null.
            String result = null;
            PrefManage.BooleanKey booleanKey = null;
            try {
                booleanKey = PrefManage.BooleanKey.valueOf(keyName);
            }catch (Exception e){}

            PrefManage.StringKey stringKey = null;
            try {
                stringKey = PrefManage.StringKey.valueOf(keyName);
            }catch (Exception e){}


            if(stringKey != null){
                result = MyApplication.getInstance().getPrefManage().getStringValueByKey(stringKey);
            }else if(booleanKey != null){
                result = String.valueOf(MyApplication.getInstance().getPrefManage().getBooleanValueByKey(booleanKey));
            }

            return result;
        }
    };

}
