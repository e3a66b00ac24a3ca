/*
 * Bound service that lets the UI process reach the IM connection. Its binder forwards session
 * messages and member refreshes to ImAidlManage and adds or removes CallbackForUI clients in
 * BrowserCallback.
 */
package pritero.co.tv.aidl;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import pritero.co.base.aidl.AidlServerUI;
import pritero.co.base.aidl.CallbackForUI;
import pritero.co.base.base.logUtil;

public  class UiAIDLService extends Service {

    public final String TAG = this.getClass().getSimpleName();
    /**
     * Last callback passed to registerCallback; earlier ones stay in BrowserCallback, and only
     * this one is unregistered in onDestroy.
     */
    private CallbackForUI callbackForUI;

    private final AidlServerUI.Stub aidlMethodUI = new AidlServerUI.Stub() {

        @Override
        public void sendMessageBySession(String sessionId, String message) throws RemoteException {
            ImAidlManage.getInstance().sendMessageBySession(sessionId, message);
        }

        @Override
        public void forceupdateMembers(String groupId) throws RemoteException {
            ImAidlManage.getInstance().forceupdateMembers(groupId);
        }

        @Override
        public void registerCallback(CallbackForUI ui) throws RemoteException {
            callbackForUI = ui;
            BrowserCallback.getInstance().register(ui);
        }

        @Override
        public void unregisterCallback(CallbackForUI ui) throws RemoteException {
            BrowserCallback.getInstance().unregister(ui);
        }
    };


    public UiAIDLService() {
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // With START_NOT_STICKY, the system does not recreate the service after killing its
        // process unless new start requests are pending.
        return Service.START_NOT_STICKY;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if(callbackForUI != null) {
            BrowserCallback.getInstance().unregister(callbackForUI);
        }
        logUtil.d_2(TAG, "im进程的aidl服务器,销毁onDestroy");
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Every binding client receives the same stub instance.
        return aidlMethodUI;
    }
}
