/*
 * Runs a background login loop for this device's account. On start, and whenever the network comes
 * up, it restarts a retry schedule on its own handler thread. Each MES_AUTH_FAILED tick queues an
 * immediate MES_AUTH and the next tick, with gaps widening from 1 to 5 to 30 minutes, and each
 * MES_AUTH runs localLogin. localLogin does nothing once UserManage holds a local user; otherwise
 * it registers an account keyed by a device UUID when none is stored, then logs in, builds the IM
 * current user and connects it. Both network calls are made to wait by blocking the handler thread
 * on a CountDownLatch until their onFinish fires.
 */
package pritero.co.im.service;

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

import java.util.concurrent.CountDownLatch;

import pritero.co.base.base.MyApplication;
import pritero.co.base.base.Tool;
import pritero.co.base.base.logUtil;
import pritero.co.base.entities.LocalUser;
import pritero.co.base.httpApi.api.ApiTemplate;
import pritero.co.base.httpApi.impl.MyCallback;
import pritero.co.base.httpApi.impl.MyErrorMessage;
import pritero.co.base.httpApi.request.Login;
import pritero.co.base.httpApi.request.Register;
import pritero.co.base.httpApi.response.LoginResult;
import pritero.co.base.httpApi.response.RegisterResult;
import pritero.co.base.manage.UserManage;
import pritero.co.im.common.UserInfo;
import pritero.co.im.entities.ContactEntity;
import pritero.co.im.manage.UUIDManage;
import pritero.co.im.manage.Users;

public class LocalLoginService extends Service {

    private LocalUser user;
    private final String TAG = this.getClass().getSimpleName();
    private ApiTemplate mApi;
    private Gson mGson = MyApplication.getInstance().getmGson();
    private Object mTokenTag;

    private String uuid;
    /**
     * A new latch is made per request; onFinish counts it down so localLogin can go on after the
     * async call.
     */
    private CountDownLatch countDownLatch;
    /**
     * Set true at the start of each attempt; registration or login errors clear it so localLogin
     * stops before the next step.
     */
    private boolean continueMark;
    private Object mRegisterTag;
    private Object mLoginTag;

    private volatile Looper mServiceLooper;
    private volatile ServiceHandler mServiceHandler;
    private static final int MES_AUTH = 1;
    private static final int MES_AUTH_FAILED = 2;
    /**
     * Tick count for the retry schedule; startLogin resets it to 1, and being static it is shared
     * by every instance of the service.
     */
    private static int mNavCheckFailedCounter;

    @Override
    public void onCreate() {
        super.onCreate();
        logUtil.d_2(TAG, " LocalLoginService onCreate");
        UserManage.getInstance().init();
        registerReceiver(mBroadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        user = new LocalUser();
        mApi = MyApplication.getInstance().getmApi();
        // Start up the thread running the service.  Note that we create a
        // separate thread because the service normally runs in the process's
        // main thread, which we don't want to block.  We also make it
        // background priority so CPU-intensive work will not disrupt our UI.
        HandlerThread thread = new HandlerThread("pritero.co", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        // Get the HandlerThread's Looper and use it for our Handler
        mServiceLooper = thread.getLooper();
        // All login work runs on this handler's thread, so the blocking waits in localLogin never
        // hold up the main thread.
        mServiceHandler = new ServiceHandler(mServiceLooper);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Login starts only when the network is up; otherwise the connectivity receiver starts it
        // once a connection appears.
        if (Tool.isNetConnected(getApplicationContext())) {
            startLogin();
        }
        super.onStartCommand(intent, flags, startId);
        // START_NOT_STICKY means Android does not recreate the service after killing it unless new
        // start intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        logUtil.d_2(TAG, " LocalLoginService onDestroy");
        UserManage.getInstance().init();
        if (mServiceLooper != null) {
            // Quitting the looper stops the handler thread, and pending ticks are removed below so
            // none run after destroy.
            mServiceLooper.quit();
        }
        unregisterReceiver(mBroadcastReceiver);

        if (mServiceHandler != null) {
            mServiceHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * 广播接收者
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only a change to a connected state restarts the schedule; losing the connection
            // leaves queued ticks in place.
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)
                    && Tool.isNetConnected(getApplicationContext())) {
                startLogin();
            }
        }

    };

    private void startLogin() {
        logUtil.d_3(TAG, " startLogin ");
        // Removing both message kinds first keeps a single schedule, so repeated starts don't
        // stack ticks and the gaps restart at 1 minute.
        mNavCheckFailedCounter = 1;
        mServiceHandler.removeMessages(MES_AUTH_FAILED);
        mServiceHandler.removeMessages(MES_AUTH);

        mServiceHandler.sendEmptyMessage(MES_AUTH_FAILED);
    }

    private void scheduleLoginTask(int delaySeconds) {
        // Queues the next tick after delaySeconds and an attempt right away; scheduleLoginTask(60)
        // attempts now and ticks again 60000 ms later.
        mServiceHandler.sendEmptyMessageDelayed(MES_AUTH_FAILED, delaySeconds*1000);
        mServiceHandler.sendEmptyMessage(MES_AUTH);
    }

    private void localLogin() {
        LocalUser currentUser = UserManage.getInstance().getLocalUser();
        // A stored local user means login already succeeded, so every later tick ends here.
        if (currentUser != null) {
            return;
        } else {
            synchronized (this) {
                continueMark = true;
                uuid = UUIDManage.getInstance().getUuid();

                // No stored id, null or empty, means no account yet, so one is registered before
                // logging in.
                if (Tool.isEmpty(uuid)) {
                    //执行注册标见
                    countDownLatch = new CountDownLatch(1);
                    //注册
                    uuid = UUIDManage.getInstance().creatUuid();
                    logUtil.d_3(TAG, "creatUuid : " + uuid);

                    Register register = new Register();
                    register.setEmail(uuid);//设置uuid

                    register.setName(Tool.getDeviceInfo());//设置可见用户名
                    // The password is the MD5 of the id's first nine characters, e.g. "123e4567-"
                    // for an id starting 123e4567-e89b; login derives it the same way, so the two
                    // must stay in step.
                    register.setPassword(Tool.get32MD5(uuid.substring(0, 9)));//md5加密

                    if (mRegisterTag != null)
                        mApi.getDataTemplate().cancelRequest(mRegisterTag);

                    mRegisterTag = mApi.getDataTemplate().register(null, register, new MyCallback<RegisterResult>() {
                        @Override
                        public void onError(MyErrorMessage errorMessage) {
                            // An already-registered reply still saves the id and lets login go
                            // ahead with it; any other error clears uuid and stops this attempt.
                            if (errorMessage.getMessage().contains("此帐号已经注册")) {
                                UUIDManage.getInstance().setUuid(uuid);
                            } else {
                                uuid = null;
                                continueMark = false;
                            }
                        }

                        @Override
                        public void onSuccess(RegisterResult result) {
                            //setuuid
                            UUIDManage.getInstance().setUuid(uuid);
                            logUtil.d_3(TAG, "register is onClick and save uuid");

                        }

                        @Override
                        public void onFinish() {
                            mRegisterTag = null;
                            // onFinish must run on a thread other than this handler's, or the
                            // await below would never return.
                            countDownLatch.countDown();
                        }
                    });

                    try {
                        // Blocks the handler thread, so no further ticks or attempts are handled
                        // until registration finishes.
                        countDownLatch.await();

                        if (!continueMark) {
                            return;
                        }
                    } catch (InterruptedException e) {
                        logUtil.d_2(TAG, "step1 getTSInfo CountDownLatch.await error");
                    }
                }

                //执行登录标见
                countDownLatch = new CountDownLatch(1);
                Login login = new Login();

                if (uuid != null) {
                    logUtil.d_3(TAG, "uuid = " + uuid);
                    login.setEmail(uuid);
                    login.setPassword(Tool.get32MD5(uuid.substring(0, 9)));


                    if (mLoginTag != null)
                        mApi.getDataTemplate().cancelRequest(mLoginTag);

                    mLoginTag = mApi.getDataTemplate().login(login, new MyCallback<LoginResult>() {

                        @Override
                        public void onError(MyErrorMessage errorMessage) {
                            continueMark = false;
                            logUtil.d_3(TAG, "login error");
                        }

                        @Override
                        public void onSuccess(LoginResult loginResult) {
                            //保存 用户登录信息

                            if (!loginResult.getRole().equals("tv")) {
                                loginResult.setRole("tv");
                                MyApplication.getInstance().getmApi().getDataTemplate().putUserInfo(loginResult.getToken(), loginResult.getId(), loginResult, null);
                            }

                            user.setLoginResult(loginResult);
                            // The login result becomes a ContactEntity by going through JSON with
                            // the shared Gson.
                            final ContactEntity me = ContactEntity.parse(new Json(mGson.toJson(loginResult)));
                            UserInfo.LoginInfo loginInfo = new UserInfo.LoginInfo();
                            loginInfo.setEntity((me));
                            loginInfo.setToken(loginResult.getToken());
                            loginInfo.setKey(loginResult.getKey());
                            loginInfo.setSecret(loginResult.getSecret());
                            loginInfo.setRole(loginResult.getRole());

                            Users.getInstance().createCurrentUser(loginInfo);
                            //连接IM服务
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
                        if (!continueMark) {
                            return;
                        }
                    } catch (InterruptedException e) {
                        logUtil.d_2(TAG, "step2 getTSInfo CountDownLatch.await error");
                    }

                    // Storing user here makes later calls to localLogin return at their first
                    // check.
                    UserManage.getInstance().setCurrentUser(user);
                }
            }
        }
    }

    // Handler that receives messages from the thread
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MES_AUTH:
                    // Drops duplicate queued attempts so one tick leads to at most one login run.
                    removeMessages(MES_AUTH);
                    if (Tool.isNetConnected(getApplicationContext())) {
                        localLogin();
                    }
                    break;

                case MES_AUTH_FAILED:
                    removeMessages(MES_AUTH_FAILED);
                    // Counter 1 to 4 gives 60 s gaps, 5 to 7 gives 300 s, 8 and up gives 1800 s;
                    // after startLogin, attempts come at 0, 1, 2, 3, 4, 9, 14 and 19 minutes, then
                    // every 30 minutes.
                    if (mNavCheckFailedCounter < 5) { //前4次，安排1分钟后重试
                        scheduleLoginTask(60);
                    } else if (mNavCheckFailedCounter < 8) { //接下来3次，安排5分钟后重试
                        scheduleLoginTask(300);
                    } else { //之后，安排30分钟后重试
                        scheduleLoginTask(30*60);
                    }
                    mNavCheckFailedCounter++;
                    break;
            }
        }
    }
}
