/*
 * Shows an incoming-call prompt for the caller given by the "from" extra, then either joins the
 * call or declines it. onCreate loads the caller's profile; on success it shows the name and
 * avatar and starts a once-per-second countdown on myHandler. When the countdown ends, or the
 * accept button is pressed, gotoAvcall reports acceptance, stores the caller as the bound user,
 * signals the main screen's handler and opens AVCallGroupActivity on channelId. Declining,
 * pressing back or failing to load the profile reports refusal and closes the screen. returnSult
 * sends each answer to the caller as JSON through ImAidlManage.
 */
package pritero.co.tv.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.tendcloud.tenddata.TCAgent;

import pritero.co.base.httpApi.messages.TvMessageForIm;
import pritero.co.base.base.MyApplication;
import pritero.co.base.base.Tool;
import pritero.co.base.base.logUtil;
import pritero.co.base.httpApi.impl.MyCallback;
import pritero.co.base.httpApi.impl.MyErrorMessage;
import pritero.co.base.httpApi.messages.PushData;
import pritero.co.base.httpApi.response.UserInfoResult;
import pritero.co.base.manage.UserManage;
import pritero.co.tv.R;
import pritero.co.tv.aidl.ImAidlManage;
import pritero.co.tv.manage.HandlerManage;
import pritero.co.tv.ui.widget.GlideCircleTransform;

/**
 * 来电呼叫界面
 */
public class FloatCallActivity extends Activity {
    private static final String TAG = "FloatCallActivity";
    private ImageView iv_float_head;
    private TextView tv_float_name;
    private Button btn_foloat_ok,btn_foloat_canle;
    private Context mContext = this;
    private String channelId,from;
    /**
     * Seconds left in the countdown; the handler decrements it once per tick.
     */
    private int time = 15;
    private Gson mGson = new Gson();
    private UserInfoResult userInfo;
    private String name;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_float_call);

        // Falls back to "100" and "1" when the extras lack these keys.
        channelId = getIntent().getExtras().getString("channelId", "100");
        from = getIntent().getExtras().getString("from","1");

        iv_float_head = (ImageView) findViewById(R.id.iv_float_head);
        tv_float_name = (TextView) findViewById(R.id.tv_float_name);
        btn_foloat_ok = (Button) findViewById(R.id.btn_foloat_ok);
        btn_foloat_canle = (Button) findViewById(R.id.btn_foloat_canle);

        btn_foloat_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops the pending tick, so the countdown can't call gotoAvcall a second time.
                myHandler.removeMessages(SHOW_TIME);
                gotoAvcall();
            }
        });
        btn_foloat_canle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling the countdown first keeps a later tick from accepting a call that was
                // just declined.
                myHandler.removeMessages(SHOW_TIME);
                returnSult(false);
                finish();
            }
        });

        // The countdown starts only after the caller's profile loads. gotoAvcall does nothing
        // until userInfo is set here. A profile that arrives after the call was declined changes
        // nothing; one that can't be had declines the call.
        MyApplication.getInstance().getmApi().getDataTemplate().getUserInfo(UserManage.getInstance().getLocalUser().getLoginResult().getToken(), from, null, new MyCallback<UserInfoResult>() {
            @Override
            public void onSuccess(UserInfoResult response) {
                if (isFinishing()) {
                    return;
                }
                userInfo = response;
                name = response.getName();
                String headUrl = response.getAvatarUrl();
                // An empty avatar URL leaves the image view as the layout sets it.
                if (!Tool.isEmpty(headUrl)) {
                    Glide.with(mContext)
                            .load(Tool.getYun2winImg(headUrl))
                            .placeholder(R.mipmap.head_default)
                            .transform(new GlideCircleTransform(mContext,false))
                            .into(iv_float_head);
                }
                // The first tick runs at once and shows the full 15 seconds.
                myHandler.sendEmptyMessage(SHOW_TIME);
            }

            @Override
            public void onError(MyErrorMessage msg) {
                if (!isFinishing()) {
                    Toast.makeText(MyApplication.getAppContext(), "获取连接者信息失败,请重试!", Toast.LENGTH_LONG).show();
                    returnSult(false);
                    finish();
                }
            }

            @Override
            public void onFinish() {
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        TCAgent.onPageStart(this, "来电呼叫界面");
    }

    @Override
    protected void onPause() {
        super.onPause();
        TCAgent.onPageEnd(this, "来电呼叫界面");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Back counts as a decline: the countdown stops and the caller is told no.
        myHandler.removeMessages(SHOW_TIME);
        returnSult(false);
        finish();
    }

    /**
     * A message code, not a duration; ticks are posted 1000 ms apart.
     */
    private final int SHOW_TIME = 10000;
    /**
     * Created with no Looper argument, so it runs on the thread that builds the activity and can
     * update views.
     */
    private Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case SHOW_TIME:
                    // Example: the first tick shows 15s and sets time to 14. The display counts
                    // down to 1s, then time reaches 0 and the call is joined at once, about 14
                    // seconds after the first tick.
                    tv_float_name.setText(name + " 即将连接TV：" + time+"s");
                    time--;
                    if (time > 0) {
                        myHandler.sendEmptyMessageDelayed(SHOW_TIME, 1000);
                    } else {
                        gotoAvcall();
                    }
                    break;
            }
        }
    };

    private void gotoAvcall() {
        if (userInfo != null) {
            returnSult(true);
            // The bound user is set before the main screen is signalled, so code run for that
            // signal can already read the new caller.
            UserManage.getInstance().setBindUser(userInfo);
            /*更新主界面显示**/
            Handler mHandler = HandlerManage.getInstance().getHandler(HandlerManage.updateType.mainActivity);
            if (mHandler != null) {
                mHandler.sendEmptyMessage(9999);
            }
            Intent intent = new Intent(MyApplication.getAppContext(), AVCallGroupActivity.class);
            intent.putExtra("channelId", channelId);
            // A new-task flag is needed because the start goes through the application context,
            // not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            MyApplication.getAppContext().startActivity(intent);

            finish();
        }
    }

    /**
     * Builds a "connectcallback" message from the local user's id, with state "0" to accept and
     * "1" to decline. It wraps the message in PushData under its tv field and sends the JSON to
     * the caller id in from.
     */
    private void returnSult(boolean isLianJie) {
        //返回电视结果标志位给呼叫方
        TvMessageForIm tvMessageResponse = new TvMessageForIm();
        tvMessageResponse.setFrom(UserManage.getInstance().getLocalUser().getLoginResult().getId());
        tvMessageResponse.setAction("connectcallback");
        if (isLianJie) {
            tvMessageResponse.setState("0");
        } else {
            tvMessageResponse.setState("1");
        }
        PushData pushData = new PushData();
        pushData.setTv(tvMessageResponse);
        String sendStr = mGson.toJson(pushData);
        logUtil.d_2(TAG,"回复推送消息 = "+sendStr );
        ImAidlManage.getInstance().sendMessage(from, sendStr);
    }
}
