/*
 * Keeps the UI-side CallbackForUI binders registered through UiAIDLService and broadcasts messages
 * to all of them. Each broadcast method walks a RemoteCallbackList between beginBroadcast and
 * finishBroadcast under the instance lock, because that list permits only one broadcast at a time.
 * A RemoteException from one client is swallowed so the remaining clients still receive the
 * message.
 */
package pritero.co.tv.aidl;

import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.google.gson.Gson;

import pritero.co.base.aidl.CallbackForUI;
import pritero.co.base.base.MyApplication;
import pritero.co.base.base.logUtil;

public class BrowserCallback {

    private final String TAG = getClass().getSimpleName();
    private RemoteCallbackList<CallbackForUI> mCallbacks;
    private Gson mGson;
    private static BrowserCallback INSTANCE;

    public static BrowserCallback getInstance(){
        if(INSTANCE == null) {
            INSTANCE = new BrowserCallback();
        }
        return INSTANCE;
    }

    public BrowserCallback(){
        this.mCallbacks = new RemoteCallbackList<CallbackForUI>();
        this.mGson = MyApplication.getInstance().getmGson();
    }


    /**
     * True while at least one callback is registered; RemoteCallbackList drops callbacks whose
     * process has died, so this turns false on its own when the last client dies.
     */
    public boolean isConnect(){
        return (mCallbacks.getRegisteredCallbackCount() > 0);
    }

    /**
     * Null callbacks are ignored, both here and in unregister.
     */
    public void register(CallbackForUI callback){
        if(callback != null) {
            logUtil.d_2(TAG, "注册回调");
            mCallbacks.register(callback);
        }
    }

    public void unregister(CallbackForUI callback){
        if(callback != null)

            mCallbacks.unregister(callback);
    }


    /**
     * N is the callback count frozen at beginBroadcast. finishBroadcast must run afterwards, or
     * the next beginBroadcast throws IllegalStateException, which is why it sits outside the
     * per-item try.
     */
    public void dealWithTvMsg(String msg) {
        synchronized (this) {
            int N = mCallbacks.beginBroadcast();
            for (int i = 0; i < N; i++) {
                try {
                    mCallbacks.getBroadcastItem(i).dealWithTvMsg(msg);
                } catch (RemoteException e) {
                }
            }
            mCallbacks.finishBroadcast();
        }
    }

    /**
     * Reached from ImAidlManage's callback when the IM service delivers a wb message.
     */
    public void dealWithWbMsg(String msg) {
        synchronized (this) {
            int N = mCallbacks.beginBroadcast();
            for (int i = 0; i < N; i++) {
                try {
                    mCallbacks.getBroadcastItem(i).dealWithWbMsg(msg);
                } catch (RemoteException e) {
                }
            }
            mCallbacks.finishBroadcast();
        }
    }

    public void exit() {
        synchronized (this) {
            int N = mCallbacks.beginBroadcast();
            for (int i = 0; i < N; i++) {
                try {
                    mCallbacks.getBroadcastItem(i).exit();
                } catch (RemoteException e) {
                }
            }
            mCallbacks.finishBroadcast();
        }
    }

    public void intoScript(String msg) {
        synchronized (this) {
            int N = mCallbacks.beginBroadcast();
            for (int i = 0; i < N; i++) {
                try {
                    mCallbacks.getBroadcastItem(i).intoScript(msg);
                } catch (RemoteException e) {
                }
            }
            mCallbacks.finishBroadcast();
        }
    }

}
