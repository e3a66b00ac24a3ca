/*
 * Serves the AidlServerIM binder to the UI process. Each method that needs a session goes through
 * currentUser, which logs and returns null when no user is logged in, so those calls do nothing.
 * isConnect, exit and registerCallback read Users directly instead. The UI's callback is kept both
 * in callbackForIm and in UiCallback, and onDestroy unregisters the kept one so UiCallback does
 * not hold it after the service is gone.
 */
package pritero.co.im.aidl;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import pritero.co.base.aidl.AidlServerIM;
import pritero.co.base.aidl.CallbackForIm;
import pritero.co.base.base.logUtil;
import pritero.co.base.entities.Back;
import pritero.co.im.manage.CurrentUser;
import pritero.co.im.manage.Users;
import pritero.co.im.model.Session;
import pritero.co.im.service.LocalLoginService;

/**
 * The IM side's bound service (AidlServerIM), bound by the UI through tv.aidl.ImAidlManage: the UI
 * sends messages through it and registers its CallbackForIm, held by UiCallback. Calls made
 * before the device has logged in are dropped.
 */
public class ImAIDLService extends Service {

    public final String TAG = this.getClass().getSimpleName();
    private CallbackForIm callbackForIm;

    /**
     * These methods run on binder threads of this process, not on its main thread.
     */
    private final AidlServerIM.Stub aidlMethodIM = new AidlServerIM.Stub() {

        @Override
        public boolean isConnect() throws RemoteException {
            CurrentUser user = Users.getInstance().getCurrentUser();
            // False both when no user is logged in and when that user's IM bridge reports no
            // connection.
            return user != null && user.getImBridges().isConnected();
        }

        /**
         * Sends message to the user targetId over their p2p session.
         */
        @Override
        public void sendMessage(String targetId, final String message) throws RemoteException {
            final CurrentUser user = currentUser();
            if (user == null) return;
            // Callback-based: the message is sent from onSuccess once the p2p session for targetId
            // is found, and a failed lookup is only logged.
            user.getSessions().getSessionByTargetId(targetId, "p2p", new Back.Result<Session>() {
                @Override
                public void onSuccess(Session session) {
                    // No result callback is passed, so the binder call returns without any send
                    // result.
                    user.getImBridges().avCallMessage(session, message, null);
                }

                @Override
                public void onError(int code, String msg) {
                    logUtil.d_2(TAG, "发送消息失败: " + msg);
                }
            });
        }

        /**
         * Sends message into the SDK channel channelId.
         */
        @Override
        public void sendResultMessageSDk(String channelId, String message) throws RemoteException {
            CurrentUser user = currentUser();
            if (user == null) return;
            user.getImBridges().sendMessageForSDK(channelId, message, null);
        }

        /**
         * Sends message to the members of session id.
         */
        @Override
        public void sendMessageBySession(String id, String message) throws RemoteException {
            CurrentUser user = currentUser();
            if (user == null) return;
            // Unlike sendMessage, this looks the session up directly by its id and not by a target
            // user.
            user.getImBridges().avCallMessage(user.getSessions().getSessionById(id), message, null);
        }

        @Override
        public void forceupdateMembers(String id) throws RemoteException {
            CurrentUser user = currentUser();
            if (user == null) return;
            user.getSessions().getSessionById(id).getMembers().forceUpdate();
        }

        /**
         * Deals again the last message of type ("tv" or "av") received from user id.
         */
        @Override
        public void reDealMessage(String type, String id) throws RemoteException {
            CurrentUser user = currentUser();
            if (user == null) return;
            user.getImBridges().reDealMessage(type, id);
        }

        /**
         * Stops the IM side: closes the IM connection and stops the login service.
         */
        @Override
        public void exit() throws RemoteException {
            CurrentUser user = Users.getInstance().getCurrentUser();
            if (user != null) {
                user.getImBridges().disconnect();
            }
            // The login service is stopped after the IM connection is closed; the user held by
            // Users is not cleared here.
            stopService(new Intent(ImAIDLService.this, LocalLoginService.class));
        }

        /**
         * Registers the UI's callback and tells it the current connection state.
         */
        @Override
        public void registerCallback(CallbackForIm callback) throws RemoteException {
            // Only the most recent callback is kept in this field, and onDestroy unregisters only
            // that one.
            callbackForIm = callback;
            UiCallback.getInstance().register(callback);
            CurrentUser user = Users.getInstance().getCurrentUser();
            if (user != null && callback != null) {
                // Sent right after registration so the UI learns the current state without waiting
                // for the next change; nothing is sent before login.
                UiCallback.getInstance().connectStateChange(user.getImBridges().getState());
            }
        }

        @Override
        public void unregisterCallback(CallbackForIm callback) throws RemoteException {
            // callbackForIm is left set, so onDestroy may unregister the same callback a second
            // time.
            UiCallback.getInstance().unregister(callback);
        }
    };

    private CurrentUser currentUser() {
        CurrentUser user = Users.getInstance().getCurrentUser();
        if (user == null) {
            logUtil.d_2(TAG, "IM未登录, 忽略调用");
        }
        return user;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // With START_NOT_STICKY, the system does not restart this service after its process is
        // killed until it is started or bound again.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (callbackForIm != null) {
            UiCallback.getInstance().unregister(callbackForIm);
        }
        logUtil.d_2(TAG, "im进程的aidl服务器,销毁onDestroy");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return aidlMethodIM;
    }
}
