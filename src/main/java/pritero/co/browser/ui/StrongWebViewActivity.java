/*
 * Hosts a web page or whiteboard whose content can change while it is open. Intent extras, read in
 * onCreate and later in onNewIntent, and openWebView or openWhiteboard commands both go through
 * showPage, which stores the pending scripts and loads the URL. onPageFinished then calls
 * injectScripts, which runs those scripts once and clears them. Commands from the other process
 * arrive on binder threads and are posted to myHandler, so all WebView work stays on the main
 * thread. onDestroy unregisters the handler and the AIDL callback before destroying the WebView.
 */
package pritero.co.browser.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tendcloud.tenddata.TCAgent;

import org.json.JSONObject;

import java.util.ArrayList;

import pritero.co.base.aidl.AidlServerUI;
import pritero.co.base.aidl.CallbackForUI;
import pritero.co.base.base.MyApplication;
import pritero.co.base.base.Tool;
import pritero.co.base.base.logUtil;
import pritero.co.base.httpApi.messages.TvMessageForIm;
import pritero.co.tv.R;
import pritero.co.tv.aidl.UiAIDLService;
import pritero.co.tv.manage.HandlerManage;

/**
 * 网页/白板: shows "webUrl" in a WebView. It binds UiAIDLService and registers a CallbackForUI, so
 * that later commands reach it through BrowserCallback: dealWithTvMsg (openWebView /
 * openWhiteboard: load the new page), dealWithWbMsg (whiteboard messages, handed to the page's
 * dealWithWbMsg(msg)), intoScript (run JavaScript) and exit (close). The page can send session
 * messages through the "TvBridge" JavaScript object.
 */
public class StrongWebViewActivity extends Activity {

    private final String TAG = getClass().getSimpleName();

    /**
     * Message codes for myHandler; the close command uses 20010 directly in both the sender and
     * the receiver.
     */
    private static final int TV_MSG = 10001;
    private static final int WB_MSG = 10002;
    private static final int INTO_SCRIPT = 10003;

    private WebView webview_strong;

    /**
     * Also chooses the page name used for page timing, and gates WB_MSG: whiteboard messages are
     * dropped unless this is true.
     */
    private boolean isWhiteboard;       //是否为白板
    /**
     * Both stay pending until injectScripts runs them and sets them to null, so a later reload
     * does not run them again.
     */
    private ArrayList<String> intoList; //页面加载后注入的脚本地址
    private String script;              //页面加载后执行的脚本

    private AidlServerUI aidlServerUI;
    private boolean isBound;

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_strong_web_view);

        HandlerManage.getInstance().addHandler(HandlerManage.updateType.webViewActivity, myHandler);

        webview_strong = (WebView) findViewById(R.id.webview_strong);
        WebSettings settings = webview_strong.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        // The page sees this object as window.TvBridge, and only its @JavascriptInterface methods
        // can be called from script.
        webview_strong.addJavascriptInterface(new TvBridge(), "TvBridge");
        webview_strong.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links open in this screen.
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Runs after every finished load, but the pending scripts are cleared after their
                // first run, so later navigations inside the page run nothing.
                injectScripts();
            }
        });

        // 绑定UI进程的aidl服务,注册回调
        isBound = bindService(new Intent(this, UiAIDLService.class), connection, Context.BIND_AUTO_CREATE);

        // Read after the bind request, so the first page starts loading without waiting for the
        // service connection.
        getIntentData(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent current; the new extras then replace the page within this same
        // activity.
        setIntent(intent);
        getIntentData(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onNewIntent runs before onResume, so isWhiteboard already reflects the page being shown
        // when its name is picked.
        TCAgent.onPageStart(this, isWhiteboard ? "白板" : "网页");
    }

    @Override
    protected void onPause() {
        super.onPause();
        TCAgent.onPageEnd(this, isWhiteboard ? "白板" : "网页");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops queued commands so none reach the WebView after it is destroyed below.
        myHandler.removeCallbacksAndMessages(null);
        // The handler is removed only if the webViewActivity key still points at this one, so a
        // handler registered by a newer instance stays in place.
        if (myHandler.equals(HandlerManage.getInstance().getHandler(HandlerManage.updateType.webViewActivity))) {
            HandlerManage.getInstance().removeHandler(HandlerManage.updateType.webViewActivity);
        }

        // Unregistered while the binding still exists; a RemoteException is printed and teardown
        // continues.
        if (aidlServerUI != null) {
            try {
                aidlServerUI.unregisterCallback(callbackForUI);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            aidlServerUI = null;
        }
        if (isBound) {
            unbindService(connection);
        }

        webview_strong.destroy();
    }

    private void getIntentData(Intent intent) {
        // Missing extras fall back to a non-whiteboard page and didShow true; a missing webUrl
        // keeps the current page and only runs the new scripts.
        isWhiteboard = intent.getBooleanExtra("isWhiteboard", false);
        showPage(intent.getStringExtra("webUrl"), intent.getStringArrayListExtra("intoList"),
                intent.getBooleanExtra("didShow", true), intent.getStringExtra("script"));
    }

    /**
     * Loads url (when given); the scripts of intoList are added and script is run once it has
     * loaded. didShow false keeps the page out of sight.
     */
    private void showPage(String url, ArrayList<String> intoList, boolean didShow, String script) {
        this.intoList = intoList;
        this.script = script;
        // INVISIBLE rather than GONE, so the WebView keeps its layout size while hidden.
        webview_strong.setVisibility(didShow ? View.VISIBLE : View.INVISIBLE);

        if (!Tool.isEmpty(url)) {
            logUtil.d_3(TAG, "加载网页:" + url + " 白板:" + isWhiteboard);
            webview_strong.loadUrl(url);
        } else {
            // With no URL there is no load to wait for, so the scripts run at once against the
            // page already shown.
            injectScripts();
        }
    }

    private void injectScripts() {
        if (intoList != null) {
            for (String src : intoList) {
                if (!Tool.isEmpty(src)) {
                    // Each address becomes a script element appended to the body. JSONObject.quote
                    // turns it into a quoted JS string, so for a.js the line sets s.src="a.js" and
                    // quotes inside an address stay within the string.
                    runScript("(function(){var s=document.createElement('script');s.src="
                            + JSONObject.quote(src) + ";document.body.appendChild(s);})();");
                }
            }
            intoList = null;
        }
        if (!Tool.isEmpty(script)) {
            runScript(script);
            script = null;
        }
    }

    private void runScript(String js) {
        logUtil.d_3(TAG, "执行脚本:" + js);
        // evaluateJavascript exists from API 19; older versions run the script through a
        // javascript: URL instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webview_strong.evaluateJavascript(js, null);
        } else {
            webview_strong.loadUrl("javascript:" + js);
        }
    }

    private Handler myHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case TV_MSG:            //网页指令
                    // msg.obj is the JSON string passed to dealWithTvMsg; actions other than the
                    // two below are ignored.
                    TvMessageForIm tvMsg = MyApplication.getInstance().getmGson().fromJson((String) msg.obj, TvMessageForIm.class);
                    if (tvMsg != null && ("openWebView".equals(tvMsg.getAction()) || "openWhiteboard".equals(tvMsg.getAction()))) {
                        isWhiteboard = "openWhiteboard".equals(tvMsg.getAction());
                        // didShow arrives here as a string: only the exact text "false" hides the
                        // page, and anything else, null included, shows it.
                        showPage(tvMsg.getUrl(), tvMsg.getScriptUrl(), !"false".equals(tvMsg.getDidShow()), tvMsg.getScript());
                    }
                    break;
                case WB_MSG:            //白板消息
                    if (isWhiteboard) {
                        // The message is quoted as a JS string and passed on only if the page
                        // defines dealWithWbMsg, so pages without that function ignore it.
                        runScript("if(window.dealWithWbMsg){dealWithWbMsg(" + JSONObject.quote((String) msg.obj) + ");}");
                    }
                    break;
                case INTO_SCRIPT:       //执行脚本
                    runScript((String) msg.obj);
                    break;
                case 20010:             //关闭页面
                    finish();
                    break;
            }
            // Returning false lets the Handler's own handleMessage run as well, and for a plain
            // Handler that does nothing.
            return false;
        }
    });

    /**
     * Calls arrive on binder threads; each is handed to the main thread.
     */
    private final CallbackForUI.Stub callbackForUI = new CallbackForUI.Stub() {
        @Override
        public void dealWithTvMsg(String msg) throws RemoteException {
            // myHandler is a field built with the activity on the main thread, so its looper is
            // the main one and sendToTarget moves the call there.
            myHandler.obtainMessage(TV_MSG, msg).sendToTarget();
        }

        @Override
        public void dealWithWbMsg(String msg) throws RemoteException {
            myHandler.obtainMessage(WB_MSG, msg).sendToTarget();
        }

        @Override
        public void exit() throws RemoteException {
            myHandler.sendEmptyMessage(20010);
        }

        @Override
        public void intoScript(String msg) throws RemoteException {
            myHandler.obtainMessage(INTO_SCRIPT, msg).sendToTarget();
        }
    };

    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // asInterface wraps the UI process's binder, and the callback is registered at once so
            // that commands can arrive from then on.
            aidlServerUI = AidlServerUI.Stub.asInterface(service);
            try {
                aidlServerUI.registerCallback(callbackForUI);
                logUtil.d_2(TAG, "已注册网页回调");
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the reference is dropped; TvBridge calls do nothing until onServiceConnected
            // runs again and registers the callback.
            aidlServerUI = null;
        }
    };

    /**
     * What the page may call: session messages go out through the UI process's aidl service.
     */
    private class TvBridge {
        @JavascriptInterface
        public void sendMessageBySession(String sessionId, String message) {
            try {
                if (aidlServerUI != null) {
                    aidlServerUI.sendMessageBySession(sessionId, message);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void forceupdateMembers(String groupId) {
            try {
                if (aidlServerUI != null) {
                    aidlServerUI.forceupdateMembers(groupId);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
}
