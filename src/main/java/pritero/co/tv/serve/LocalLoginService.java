/*
 * Keeps a background service alive until the device holds a logged-in account, registering one
 * first when no uuid is stored. A connectivity receiver starts a retry cycle on a private handler
 * thread: each tick schedules the next tick and runs one attempt at once. An attempt registers
 * with a random uuid if none is saved, then logs in, blocking the handler thread on a
 * CountDownLatch until each request's onFinish fires. A successful login publishes the user and
 * calls stopSelf, whose onDestroy quits the looper and so ends the cycle.
 */
package pritero.co.tv.serve;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.google.gson.Gson;
import com.yun2win.utils.Json;

import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import pritero.co.knocktv.common.UserInfo;
import pritero.co.knocktv.entities.ContactEntity;
import pritero.co.knocktv.manage.Users;
import pritero.co.tv.base.AppState;
import pritero.co.tv.base.Tool;
import pritero.co.tv.base.logUtil;
import pritero.co.tv.httpApi.api.ApiTemplate;
import pritero.co.tv.httpApi.impl.MyCallback;
import pritero.co.tv.httpApi.impl.MyErrorMessage;
import pritero.co.tv.httpApi.request.Login;
import pritero.co.tv.httpApi.request.Register;
import pritero.co.tv.httpApi.response.LoginResult;
import pritero.co.tv.httpApi.response.RegisterResult;
import pritero.co.tv.manage.PrefManage;
import pritero.co.tv.manage.UUIDManage;
import pritero.co.tv.manage.UserManage;

/**
 *--------------------------------
 * 监听Network状态: (必要时)注册账号；(必要时)登录，登录成功后会自行stop service;
 *--------------------------------
 */
public class LocalLoginService extends Service {
    private static final String TAG = "LocalLoginService";

    /**
     * MES_AUTH runs one login attempt now; MES_AUTH_FAILED is the repeating tick that sets the
     * next delay and sends MES_AUTH, and it is sent first rather than only after a failure.
     */
    private static final int MES_AUTH = 0X01;
    private static final int MES_AUTH_FAILED = 0X02;

    /**
     * Account identifier, used as both email and password seed; it is set to null when
     * registration fails so no login follows.
     */
    private String uuid;
    /**
     * Handles of in-flight requests, kept so that a new request first cancels the previous one;
     * each is cleared in its request's onFinish.
     */
    private Object mRegisterTag;
    private Object mTokenTag;
    private Object mLoginTag;
    private Gson mGson = new Gson();
    private ApiTemplate mApi;
    /**
     * Recreated before each request because a latch cannot be reset once counted down to zero.
     */
    private CountDownLatch countDownLatch;
    /**
     * Set true at the start of each attempt and set false by an error callback, so the attempt
     * returns after the wait instead of going on to the next step.
     */
    private boolean continueMark;

    private PrefManage prefManage;
    private UserManage user;

    /**
     * Created in onCreate and used only from the receiver and the handler.
     */
    private volatile ServiceHandler mServiceHandler;
    private volatile Looper mServiceLooper;

    // 用于记录调用频率计数
    private static int mNavCheckFailedCounter = 0;

    /**
     * Only this receiver starts a login cycle, and only when a connectivity change arrives while
     * the network is up.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION) && Tool.isNetConnected(getApplicationContext())) {
//                调用请求
                startLogin();
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        logUtil.d_2(TAG, " LocalLoginService onCreate");

        // Registered here and unregistered in onDestroy, so it lives exactly as long as the
        // service.
        registerReceiver(mBroadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        user = new UserManage();
        mApi = AppState.getInstance().getmApi();
        prefManage = AppState.getInstance().getPrefManage();

        // Attempts run here because localLogin blocks on a latch while each request completes.
        HandlerThread thread = new HandlerThread("pritero.co", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // An already logged-in device needs no work; START_NOT_STICKY keeps Android from
        // recreating the service after the process is killed.
        if ((AppState.getInstance().getPrefManage().getBooleanValueByKey(PrefManage.BooleanKey.isLogin))) {
            this.stopSelf();
        }
        super.onStartCommand(intent, flags, startId);
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Quitting the looper stops any further ticks, so the retry cycle ends together with the
        // service.
        if (mServiceLooper != null) {
            mServiceLooper.quit();
        }
        unregisterReceiver(mBroadcastReceiver);

        if (mServiceHandler != null)
            mServiceHandler.removeCallbacksAndMessages(null);
    }

    private void startLogin() {
        // Resets the backoff to its shortest step and drops pending messages, so repeated
        // connectivity broadcasts restart a single schedule instead of stacking several.
        mNavCheckFailedCounter = 1;

        mServiceHandler.removeMessages(MES_AUTH_FAILED);
        mServiceHandler.removeMessages(MES_AUTH);
        mServiceHandler.sendEmptyMessage(MES_AUTH_FAILED);
    }

    /**
     * 提交定时任务：延时后再次检查，并立即尝试登录
     */
    private void scheduleLoginTask(int delaySec) {
        // Because the tick is queued before the attempt runs, the next tick fires even when this
        // attempt fails or finds the network down.
        mServiceHandler.sendEmptyMessageDelayed(MES_AUTH_FAILED, delaySec * 1000);
        mServiceHandler.sendEmptyMessage(MES_AUTH);
    }

    private void localLogin(){
        // Checked again because a login may have finished since the tick was queued.
        if (prefManage.getBooleanValueByKey(PrefManage.BooleanKey.isLogin)) {
            this.stopSelf();
        } else {
            // Holding the service lock means only one attempt runs at a time.
            synchronized (this){
                continueMark = true;
                uuid = UUIDManage.getInstance().getUuid();
                if (Tool.isEmpty(uuid)) {
                    logUtil.d_3(TAG, "uuid is null");

                    // 开始倒数
                    countDownLatch = new CountDownLatch(1);
                    // A fresh random value is used as the email, the device info as the name, and
                    // a value derived from the first nine characters as the password;
                    // substring(0,9) needs at least nine characters, which a random UUID string
                    // always has.
                    uuid = UUID.randomUUID().toString();

                    Register register = new Register();
                    register.setEmail(uuid);
                    register.setName(Tool.getDeviceInfo());
                    register.setPassword(Tool.get32MD5(uuid.substring(0,9)));
                    if (mRegisterTag != null) {
                        mApi.getDataTemplate().cancelRequest(mRegisterTag);
                    }
                    mRegisterTag = mApi.getDataTemplate().register(null, register, new MyCallback<RegisterResult>() {
                        @Override
                        public void onError(MyErrorMessage msg) {
                            uuid = null;
                            continueMark = false;
                        }

                        @Override
                        public void onSuccess(RegisterResult response) {
                            // The uuid is saved only after registration succeeds, so a failed
                            // registration is retried later with a new uuid.
                            UUIDManage.getInstance().setUuid(uuid);
                            logUtil.d_3(TAG, "register is onSuccess and save uuid");
                        }

                        @Override
                        public void onFinish() {
                            mRegisterTag = null;
                            countDownLatch.countDown();
                        }
                    });

                    // If the wait is interrupted, only a log is written and the attempt goes on to
                    // the login step.
                    try {
                        countDownLatch.await();
                        if (!continueMark)
                            return;
                    } catch (InterruptedException e) {
                        logUtil.d_2(TAG, "step1 getTSInfo CountDownLatch.await error");
                    }
                }

                countDownLatch = new CountDownLatch(1);

                Login login = new Login();
                if (uuid != null) {
                    logUtil.d_3(TAG, "uuid is set");
                    login.setEmail(uuid);
                    // The password is derived the same way as at registration, so a saved uuid can
                    // log in again in later runs.
                    login.setPassword(Tool.get32MD5(uuid.substring(0,9)));

                    if (mLoginTag != null) {
                        mApi.getDataTemplate().cancelRequest(mLoginTag);
                    }
                    mLoginTag = mApi.getDataTemplate().login(login, new MyCallback<LoginResult>() {
                        @Override
                        public void onError(MyErrorMessage msg) {
                            continueMark = false;
                            logUtil.d_3(TAG, "login error");
                        }

                        @Override
                        public void onSuccess(LoginResult response) {
                            // 存储用户信息
                            user.setLoginResult(response);

                            // im连接
                            Json json = new Json(mGson.toJson(response));
                            ContactEntity entity = ContactEntity.parse(json);
                            UserInfo.LoginInfo loginInfo = new UserInfo.LoginInfo();
                            loginInfo.setEntity(entity);
                            loginInfo.setToken(response.getToken());
                            loginInfo.setKey(response.getKey());
                            loginInfo.setSecret(response.getSecret());
                            loginInfo.setRole(response.getRole());
                            Users.getInstance().createCurrentUser(loginInfo);
                            Users.getInstance().getCurrentUser().getImBridges().connect();
                            logUtil.d_3(TAG, "调用im的connect");

                        }

                        @Override
                        public void onFinish() {
                            mLoginTag = null;
                            countDownLatch.countDown();
                        }
                    });

                    try {
                        countDownLatch.await();
                        if (!continueMark)
                            return;
                    } catch (InterruptedException e) {
                        logUtil.d_2(TAG, "step2 getTSInfo CountDownLatch.await error");
                    }
                    // The user is published and stopSelf is called only after a login without
                    // error; stopping the service ends the retry cycle through onDestroy.
                    AppState.getInstance().setCurrentUser(user);
                    this.stopSelf();
                }
            }
        }
    }

    /**
     * Runs both message types on the background looper; removing queued duplicates first keeps at
     * most one tick and one attempt pending.
     */
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            int delaySec;
            switch (msg.what) {
                case MES_AUTH_FAILED:
                    removeMessages(MES_AUTH_FAILED);

                    // Starting from the reset value 1, ticks 1–4 wait 60 s, ticks 5–7 wait 300 s,
                    // and later ones wait 1800 s, so attempts fall at 0, 60, 120, 180, 240, 540,
                    // 840 and 1140 s, then every 30 minutes.
                    if (mNavCheckFailedCounter < 5) {
                        delaySec = 60;
                        scheduleLoginTask(delaySec);
                    } else if(mNavCheckFailedCounter < 8) {
                        delaySec = 5 * 60;
                        scheduleLoginTask(delaySec);
                    } else {
                        delaySec = 30 * 60;
                        scheduleLoginTask(delaySec);
                    }

                    mNavCheckFailedCounter++;
                    break;
                case MES_AUTH:
                    removeMessages(MES_AUTH);

                    // While offline the attempt is skipped, but the tick already queued keeps the
                    // schedule running.
                    if (Tool.isNetConnected(getApplicationContext())){
                        localLogin();
                    }

                    break;
            }
        }
    }
}
