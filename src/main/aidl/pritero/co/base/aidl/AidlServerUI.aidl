// The UI process's service (tv.aidl.UiAIDLService), bound by the web screen.
package pritero.co.base.aidl;

import pritero.co.base.aidl.CallbackForUI;

interface AidlServerUI {
    void sendMessageBySession(String sessionId, String message);
    void forceupdateMembers(String groupId);
    void registerCallback(CallbackForUI ui);
    void unregisterCallback(CallbackForUI ui);
}
