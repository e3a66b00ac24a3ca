// The web screen's callback, registered with AidlServerUI (tv.aidl.BrowserCallback fans out to it).
package pritero.co.base.aidl;

interface CallbackForUI {
    void dealWithTvMsg(String msg);
    void dealWithWbMsg(String msg);
    void exit();
    void intoScript(String msg);
}
