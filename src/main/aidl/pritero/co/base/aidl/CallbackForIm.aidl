// The UI process's callback, registered with AidlServerIM: the IM side hands it messages and state.
package pritero.co.base.aidl;

interface CallbackForIm {
    void dealWithTvMsg(String id, String msg);
    void dealWithAvMsg(String id, String msg);
    void dealWithSyncMsg(String msg);
    void dealWithWbMsg(String msg);
    void connectStateChange(int state);
    String getPrefValue(String keyName);
}
