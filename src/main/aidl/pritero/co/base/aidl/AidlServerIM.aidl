// The IM process's service, bound by the UI process (tv.aidl.ImAidlManage).
package pritero.co.base.aidl;

import pritero.co.base.aidl.CallbackForIm;

interface AidlServerIM {
    boolean isConnect();
    void sendMessage(String targetId, String message);
    void sendResultMessageSDk(String channelId, String message);
    void sendMessageBySession(String id, String message);
    void forceupdateMembers(String id);
    void reDealMessage(String type, String id);
    void exit();
    void registerCallback(CallbackForIm callback);
    void unregisterCallback(CallbackForIm callback);
}
