/*
 * Logs the TV side in with the account and password passed in the start intent, and keeps retrying
 * on a timer until both a login and a token exchange succeed. onStartCommand clears the isBind
 * flag, stores the credentials and calls startLogin, which starts the handler loop. Each
 * MES_AUTH_FAILED message schedules the next one with a growing delay and sends MES_AUTH at once.
 * MES_AUTH runs localLogin only while the network is up and isBind is still false. A successful
 * login passes its key and secret to getToken, whose success stops the service; onDestroy then
 * drops all pending messages, which ends the loop.
 */
package pritero.co.tv.serve;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.Toast;

import pritero.co.tv.base.AppState;
import pritero.co.tv.base.MyApplication;
import pritero.co.tv.base.Tool;
import pritero.co.tv.base.logUtil;
import pritero.co.tv.httpApi.api.ApiTemplate;
import pritero.co.tv.httpApi.impl.MyCallback;
import pritero.co.tv.httpApi.impl.MyErrorMessage;
import pritero.co.tv.httpApi.request.Login;
import pritero.co.tv.httpApi.request.Token;
import pritero.co.tv.httpApi.response.LoginResult;
import pritero.co.tv.httpApi.response.TokenResult;
import pritero.co.tv.manage.PrefManage;
import pritero.co.tv.manage.UserManage;

/**
 * 绑定时,手机端需要代替电视端去自动登录
 */
public class BindLoginService extends Service {

    private static final String TAG = "BindLoginService";
    private String accont;
    private String password;
    private ApiTemplate mApi;

    private static final int MES_AUTH = 1;
    private static final int MES_AUTH_FAILED = 2;
    /**
     * Static, so every instance of the service shares this attempt count, and each startLogin
     * resets it to 1.
     */
    private static int mNavCheckFailedCounter = 0;
    /**
     * Handles of the login and token requests in flight. Each onFinish clears its handle, so a
     * handle is non-null only while its request is pending. A pending request is cancelled before
     * a new request of the same kind is sent.
     */
    private Object mLoginTag, mTokenTag;

    private UserManage user;

    private PrefManage prefManage;
    private boolean continueMark;

    @Override
    public void onCreate() {
        super.onCreate();
        user= new UserManage();
        mApi = AppState.getInstance().getmApi();
        prefManage = AppState.getInstance().getPrefManage();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This flag is cleared first so that MES_AUTH will try a login. While it reads true, the
        // timer keeps running but no login is sent.
        prefManage.setBooleanValueByKey(PrefManage.BooleanKey.isBind,false);
        // A sticky restart after the process died brings a null intent, and no account.
        Bundle bundle=intent!=null ? intent.getExtras() : new Bundle();
        accont=bundle.getString("accont",null);
        password=bundle.getString("password",null);
        if(accont!=null && password!=null){
            startLogin();
        }else{
            Toast.makeText(MyApplication.getAppContext(),"绑定的用户信息错误",Toast.LENGTH_LONG).show();
        }

        return super.onStartCommand(intent, Service.START_STICKY, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing every message breaks the MES_AUTH_FAILED chain, which reschedules itself.
        // Without this, the handler would keep sending logins after the service has stopped.
        MyHandler.removeCallbacksAndMessages(null);
    }

    private void startLogin() {
        // Starting the counter at 1 gives the first four rounds the one-minute gap.
        mNavCheckFailedCounter = 1;
        MyHandler.removeMessages(MES_AUTH_FAILED);
        MyHandler.removeMessages(MES_AUTH);
        // The loop is started with the FAILED message, not MES_AUTH, because handling it both
        // sends MES_AUTH at once and schedules itself again.
        MyHandler.sendEmptyMessage(MES_AUTH_FAILED);
    }
    /**
     * This handler is built without a looper, so it runs on the thread that creates the service.
     * Its MES_AUTH_FAILED branch keeps re-arming itself until its messages are removed.
     */
    private Handler MyHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case MES_AUTH:
                    removeMessages(MES_AUTH);
                    if(Tool.isNetConnected(getApplicationContext()) && !(prefManage.getBooleanValueByKey(PrefManage.BooleanKey.isBind))){
                        localLogin();
                    }
                    break;
                case MES_AUTH_FAILED:
                    removeMessages(MES_AUTH_FAILED);
                    // Counter values 1 to 4 give 60 s gaps, 5 to 7 give 5 min, and 8 or more give
                    // 30 min. Starting from startLogin, logins are tried at 0, 60, 120, 180, 240,
                    // 540, 840 and 1140 s, then every 30 minutes.
                    if (mNavCheckFailedCounter < 5) {
                        scheduleLoginTask(60);// 1分钟尝试一次
                    } else if (mNavCheckFailedCounter < 8) {
                        scheduleLoginTask(5*60);// 5分钟尝试一次
                    }else{
                        scheduleLoginTask(30*60);// 30分钟尝试一次
                    }
                    ++mNavCheckFailedCounter;
                    break;
            }
        }
    };
    private void scheduleLoginTask(int secondes) {
        // The delay is given in seconds and converted to milliseconds. The largest interval used,
        // 1800 s, becomes 1,800,000 ms, which fits in an int.
        MyHandler.sendEmptyMessageDelayed(MES_AUTH_FAILED, secondes * 1000);
        MyHandler.sendEmptyMessage(MES_AUTH);
    }

    /**
     * 本地自动登录功能
     */
    private void localLogin() {
        logUtil.d_3(TAG,"开始绑定");
        continueMark = true;
        Login req = new Login();
        req.setEmail(accont);
        req.setPassword(password);

        // A new attempt can fire while the previous login is still pending. Cancelling the old one
        // keeps only one login in flight.
        if (mLoginTag != null) {
            mApi.getDataTemplate().cancelRequest(mLoginTag);
        }

        mLoginTag = mApi.getDataTemplate().login(req, new MyCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult response) {
                user.setLoginResult(response);
                getToken();
            }
            @Override
            public void onError(MyErrorMessage msg) {
                continueMark = false;
            }

            @Override
            public void onFinish() {
                mLoginTag = null;
            }

        });
    }

    private void getToken() {
        Token req = new Token();
        req.setGrant_type("client_credentials");
        // This reads the key and secret from the login result stored just before, so getToken may
        // run only after a successful login.
        req.setClient_id(user.getLoginResult().getKey());
        req.setClient_secret(user.getLoginResult().getSecret());

        if (mTokenTag != null) {
            mApi.getTokenTemplate().cancelRequest(mTokenTag);
        }

        mTokenTag = mApi.getTokenTemplate().getToken(null, req, new MyCallback<TokenResult>() {
            @Override
            public void onSuccess(TokenResult response) {
                user.setTokenResult(response);
                Toast.makeText(MyApplication.getAppContext(),"绑定成功",Toast.LENGTH_LONG).show();
                // Stopping the service runs onDestroy, which ends the retry loop. If either
                // request fails, the service keeps running and the timer tries again.
                BindLoginService.this.stopSelf();
            }

            @Override
            public void onError(MyErrorMessage msg) {
                continueMark = false;
            }

            @Override
            public void onFinish() {
                mTokenTag = null;
            }
        });
    }


}
