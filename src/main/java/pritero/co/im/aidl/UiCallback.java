/*
 * Fans IM-side events out to every UI callback added through register, and reads one value back
 * from them. Each dealWith* method and connectStateChange runs one broadcast over the
 * RemoteCallbackList under this object's lock and calls the same method on each registered
 * CallbackForIm. getPrefValue does the same but stops at the first non-null answer. getInstance
 * hands out one shared object, while a UiCallback made with new has its own empty list, so
 * register and the broadcasts must go through the same instance.
 */
package pritero.co.im.aidl;

import android.os.RemoteCallbackList;

import pritero.co.base.aidl.CallbackForIm;
import pritero.co.base.base.logUtil;

/**
 * The IM side's handle on the CallbackForIm that the UI registers through ImAIDLService: passes it
 * messages and the IM connection state, and asks it for UI preference values.
 */
public class UiCallback {

    /**
     * Connection states for connectStateChange, as Main2Activity's handler reads them: 1 failed /
     * no network, 2 connecting, 3 connected.
     */
    public static final int IM_DISCONNECTED = 1;
    public static final int IM_CONNECTING = 2;
    public static final int IM_CONNECTED = 3;

    private final String TAG = getClass().getSimpleName();
    /**
     * RemoteCallbackList holds the binder callbacks and drops one whose process dies, so the count
     * and the broadcast items can shrink without any call to unregister.
     */
    private RemoteCallbackList<CallbackForIm> mCallbacks;
    /**
     * Made lazily under the class lock in getInstance, so two first callers still get one object.
     */
    private static UiCallback INSTANCE;

    public static synchronized UiCallback getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new UiCallback();
        }
        return INSTANCE;
    }

    public UiCallback() {
        this.mCallbacks = new RemoteCallbackList<CallbackForIm>();
    }

    /**
     * True while a UI callback is registered (RemoteCallbackList drops those of dead processes).
     */
    public boolean isConnect() {
        return (mCallbacks.getRegisteredCallbackCount() > 0);
    }

    /**
     * A null callback is ignored, so it never counts toward isConnect.
     */
    public void register(CallbackForIm callback) {
        if (callback != null) {
            logUtil.d_2(TAG, "注册UI回调");
            mCallbacks.register(callback);
        }
    }

    /**
     * A null callback is ignored here as well.
     */
    public void unregister(CallbackForIm callback) {
        if (callback != null)
            mCallbacks.unregister(callback);
    }

    // Each broadcast below runs under the lock, since beginBroadcast and finishBroadcast must pair
    // and cannot nest. A failing receiver is skipped so the rest still get the call.

    public void dealWithTvMsg(String id, String msg) {
        synchronized (this) {
            // N is a snapshot of the registered callbacks: one registered while the loop runs is
            // not called until the next broadcast.
            int N = mCallbacks.beginBroadcast();
            for (int i = 0; i < N; i++) {
                try {
                    mCallbacks.getBroadcastItem(i).dealWithTvMsg(id, msg);
                } catch (Exception e) {
                    logUtil.d_e(TAG, e);
                }
            }
            // Reached on every path, because each callback's exceptions are caught inside the
            // loop; a broadcast left open would make the next beginBroadcast throw.
            mCallbacks.finishBroadcast();
        }
    }

    public void dealWithAvMsg(String id, String msg) {
        synchronized (this) {
            int N = mCallbacks.beginBroadcast();
            for (int i = 0; i < N; i++) {
                try {
                    mCallbacks.getBroadcastItem(i).dealWithAvMsg(id, msg);
                } catch (Exception e) {
                    logUtil.d_e(TAG, e);
                }
            }
            mCallbacks.finishBroadcast();
        }
    }

    public void dealWithSyncMsg(String msg) {
        synchronized (this) {
            int N = mCallbacks.beginBroadcast();
            for (int i = 0; i < N; i++) {
                try {
                    mCallbacks.getBroadcastItem(i).dealWithSyncMsg(msg);
                } catch (Exception e) {
                    logUtil.d_e(TAG, e);
                }
            }
            mCallbacks.finishBroadcast();
        }
    }

    public void dealWithWbMsg(String msg) {
        synchronized (this) {
            int N = mCallbacks.beginBroadcast();
            for (int i = 0; i < N; i++) {
                try {
                    mCallbacks.getBroadcastItem(i).dealWithWbMsg(msg);
                } catch (Exception e) {
                    logUtil.d_e(TAG, e);
                }
            }
            mCallbacks.finishBroadcast();
        }
    }

    /**
     * state is one of the IM_* codes above, as ImBridges maps them from the IM client's status.
     */
    public void connectStateChange(int state) {
        synchronized (this) {
            int N = mCallbacks.beginBroadcast();
            for (int i = 0; i < N; i++) {
                try {
                    mCallbacks.getBroadcastItem(i).connectStateChange(state);
                } catch (Exception e) {
                    logUtil.d_e(TAG, e);
                }
            }
            mCallbacks.finishBroadcast();
        }
    }

    /**
     * The UI's preference value for keyName (a PrefManage key name), e.g. busyUIStatus, which the
     * UI writes while it shows a call or a pairing. null when no UI is registered.
     */
    public String getPrefValue(String keyName) {
        synchronized (this) {
            String result = null;
            int N = mCallbacks.beginBroadcast();
            // A callback that throws or returns null lets the next one answer. Example: with two
            // UIs where the first returns null and the second "1", the result is "1".
            for (int i = 0; i < N && result == null; i++) {
                try {
                    result = mCallbacks.getBroadcastItem(i).getPrefValue(keyName);
                } catch (Exception e) {
                    logUtil.d_e(TAG, e);
                }
            }
            mCallbacks.finishBroadcast();
            // Also null when every callback failed or answered null.
            return result;
        }
    }
}
