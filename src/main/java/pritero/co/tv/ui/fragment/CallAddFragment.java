/*
 * Runs a TV call screen where the user enters a friend's number, either on an on-screen keypad or
 * by voice, and the fragment looks it up on the server. Eight digits are treated as a TV number:
 * getUserIdByNumber resolves it to a user id, and ContactsManage then fetches that user. Eleven
 * digits are treated as a phone number and searched through the data template. Network callbacks
 * and the voice path change the screen only by posting message codes to myHandler, which owns the
 * progress, error, result and voice dialogs. When a phone number has no account, the error path
 * offers an SMS invite that ends in sendSms, and onDestroyView cancels pending requests and
 * unregisters the handler that onCreateView registered.
 */
package pritero.co.tv.ui.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.y2w.uikit.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;

import pritero.co.base.base.MyApplication;
import pritero.co.base.base.Tool;
import pritero.co.base.base.logUtil;
import pritero.co.base.entities.ContactsInfo;
import pritero.co.base.entities.LocalUser;
import pritero.co.base.httpApi.impl.MyCallback;
import pritero.co.base.httpApi.impl.MyErrorMessage;
import pritero.co.base.httpApi.request.QueryParameter;
import pritero.co.base.httpApi.request.SendSms;
import pritero.co.base.httpApi.response.PublicResult;
import pritero.co.base.httpApi.response.SearchUserResult;
import pritero.co.base.httpApi.response.TVNumberResult;
import pritero.co.base.manage.PrefManage;
import pritero.co.base.manage.UserManage;
import pritero.co.base.widget.MyProgressDialog;
import pritero.co.tv.R;
import pritero.co.tv.manage.ContactsManage;
import pritero.co.tv.manage.HandlerManage;
import pritero.co.tv.manage.VoiceRecognizerManager;
import pritero.co.tv.ui.activity.TvNameActivity;
import pritero.co.tv.ui.widget.DialogCallSendSms;
import pritero.co.tv.ui.widget.DialogCallVoiceRecognize;
import pritero.co.tv.ui.widget.DialogError;
import pritero.co.tv.ui.widget.DialogSearchUser;
import pritero.co.tv.ui.widget.NumberKeyView;

public class CallAddFragment extends Fragment implements View.OnClickListener, VoiceRecognizerManager.OnRecognizeVoiceResultListener, DialogCallVoiceRecognize.CallVoiceListener{
    private final String TAG = getClass().getSimpleName();
    /**
     * Every message code for this fragment is dispatched by the single switch in myHandler, so
     * these values must stay distinct from each other and from the literal 20020 handled there.
     */
    private static final int VOICE_SHOW_RECOGNIZE_RESULT = 1010;
    private static final int SHOW_RECOGNIZE_VOLUME = 1011;
    private static final int MSG_DELAY_TO_START_RECGNIZE = 1012;
    /**
     * The one progress dialog the fragment tracks. SHOW_PROGRESS creates it lazily, HIDE_PROGRESS
     * dismisses it and sets it to null, and sendSms replaces it with a new instance.
     */
    private MyProgressDialog ProDialog;
    private static final int SHOW_PROGRESS = 10006;
    private static final int HIDE_PROGRESS = 10007;
    //显示查找到的用户消息
    private static final int SHOW_USER = 10008;
    private static final int VOICE_SEARCH_BY_NUMBER = 10009;
    private static final int SHOW_ERROR = 10013;
    private TextView tv_calladd_input,tv_tips;
    private RelativeLayout rl_root;
    private Context mContext;
    private NumberKeyView rlay_calladd_numkey;
    private Button btn_calladd_ok;
    private DialogError dialogError;
    private String tvName;
    private DialogSearchUser dialogSearchUser;
    /**
     * Holds the results of the latest search only, because each search callback clears it before
     * filling it. SHOW_USER reads it.
     */
    private List<ContactsInfo> showContactList;
    private DialogCallVoiceRecognize dialogVoiceRecognize;
    private VoiceRecognizerManager voiceRecognizerManager;
    /**
     * Handle of the most recent lookup, overwritten by each search, kept so the progress dialog's
     * cancel and onDestroyView can abort it. sendSmsObj does the same for the SMS request.
     */
    private Object searchRequest;
    private Object sendSmsObj;

    /**
     * The Handler is built without an explicit Looper, so it runs on the looper of the thread that
     * constructs the fragment. Returning false from the callback only lets the Handler's own empty
     * handleMessage run as well.
     */
    private Handler myHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            int arg1;
            switch (msg.what) {
                case SHOW_ERROR:
                    myHandler.sendEmptyMessage(HIDE_PROGRESS);
                    // An arg1 of 1 marks a Bundle payload with "tips" and "phone" keys, which only
                    // searchByPhone's no-match path sends. Any other arg1 means obj is the message
                    // String itself.
                    arg1 = msg.arg1;
                    Bundle tips = null;
                    String tip_msg = "";
                    if(arg1 == 1){
                        tips = (Bundle) msg.obj;
                        if(tips != null)
                            tip_msg = tips.getString("tips");
                    }else
                        tip_msg = (String) msg.obj;

                    // An empty message shows nothing, although the progress dialog has already
                    // been hidden above.
                    if(!Tool.isEmpty(tip_msg)) {
                        // One DialogError is reused for every error. It is dismissed first and
                        // then given the new title.
                        if (dialogError == null) {
                            dialogError = new DialogError.Builder().create(mContext);
                            dialogError.setCancelable(true);
                        } else {
                            dialogError.dismiss();
                        }

                        dialogError.setTitle(tip_msg);
                        String phone;
                        if(tips == null) phone = "";
                        else phone = tips.getString("phone");

                        // The phone-not-bound case shows an SMS prompt instead of the error
                        // dialog. Its button passes the searched number to showSendsmsDialog so
                        // that person can be invited.
                        if(arg1 == 1){
                            DialogCallSendSms dialogCallSendSms = new DialogCallSendSms(getActivity(), new DialogCallSendSms.OnSendsmsButtonClick() {
                                @Override
                                public void onButtonClick() {
                                    showSendsmsDialog(phone);
                                }
                            });
                            dialogCallSendSms.setContent(tip_msg);
                            dialogCallSendSms.showSendSmsDialog();

                            // Closing the result dialog also closes the voice dialog, so a voice
                            // search ends together with its outcome. The same pattern appears in
                            // the other error branch and in SHOW_USER.
                            dialogCallSendSms.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    if (dialogVoiceRecognize != null && dialogVoiceRecognize.isShowing()) {
                                        dialogVoiceRecognize.dismiss();
                                    }
                                }
                            });
                        }else {
                            dialogError.setButtonText("确定");
                            dialogError.setOnBtnListener(new DialogError.OnBtnListener() {
                                @Override
                                public void onClick() {
                                    dialogError.dismiss();
                                }
                            });

                            if (!dialogError.isShowing()) {
                                dialogError.show();
                            }

                            dialogError.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    if (dialogVoiceRecognize != null && dialogVoiceRecognize.isShowing()) {
                                        dialogVoiceRecognize.dismiss();
                                    }
                                }
                            });
                        }
                    }

                    break;
                // This code is never sent inside this class. It can arrive from other code through
                // HandlerManage, where onCreateView registers myHandler.
                case 20020:
                    // 刷新电视名称
                    refreshData();
                    break;
                case SHOW_USER:
                    // Any result dialog that is still open is replaced rather than stacked.
                    if (dialogSearchUser != null && dialogSearchUser.isShowing()) {
                        dialogSearchUser.dismiss();
                    }

                    // An empty list shows nothing. Both search callbacks post SHOW_USER only after
                    // adding at least one contact.
                    if (showContactList.size() > 0) {
                        dialogSearchUser = new DialogSearchUser.Builder().create(mContext, showContactList);
                        dialogSearchUser.show();

                        dialogSearchUser.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (dialogVoiceRecognize != null && dialogVoiceRecognize.isShowing()) {
                                    dialogVoiceRecognize.dismiss();
                                }
                            }
                        });
                    }
                    break;
                case VOICE_SHOW_RECOGNIZE_RESULT:
                    // obj is the digit string whose length was neither 8 nor 11. For example,
                    // hearing "1234" shows "未找到您说的号码(1234)…".
                    String result = msg.obj == null ? "" : String.valueOf(msg.obj);
                    //没有解析到电话号码
                    if(dialogVoiceRecognize.isShowing()) {
                        if (Tool.isEmpty(result)) {
                            dialogVoiceRecognize.showRecognizeFailedResult("未找到您说的号码\n请重新说话，如呼叫66668888");
                        } else {
                            dialogVoiceRecognize.showRecognizeFailedResult("未找到您说的号码(" + result + ")\n请重新说话，如呼叫66668888");
                        }
                    }
                    break;
                case SHOW_RECOGNIZE_VOLUME:
                    if(dialogVoiceRecognize != null)
                        dialogVoiceRecognize.startVolumeAnim();
                    break;
                // This arrives 2 s after recognition with a digits-only string of length 8 or 11.
                // Eight digits go to the TV-number lookup and 11 to the phone lookup. Both use the
                // local user's login token, so as with the OK button a logged-in user is required.
                case VOICE_SEARCH_BY_NUMBER:
                    if(UserManage.getInstance().getLocalUser() == null){
                        Toast.makeText(MyApplication.getAppContext(), "TV未登录", Toast.LENGTH_SHORT).show();
                        break;
                    }
                    // The progress dialog opens before the search so that the callbacks'
                    // HIDE_PROGRESS or SHOW_ERROR can close it.
                    myHandler.sendEmptyMessage(SHOW_PROGRESS);
                    String num = String.valueOf(msg.obj);
                    if(num.length()==8){
                        searchByNumber(num);
                    }else if(num.length()==11){
                        searchByPhone(num);
                    }

                    break;
                case SHOW_PROGRESS:
                    // The dialog and its cancel listener are created once per instance.
                    // HIDE_PROGRESS nulls the field, so the next search starts again with the
                    // "查找好友中..." text, even if searchByNumber changed that text.
                    if(ProDialog == null){
                        MyProgressDialog.Builder builder = new MyProgressDialog.Builder();
                        ProDialog = builder.CreateDialog(mContext);
                        ProDialog.tv_mydialog_text.setText("查找好友中...");
                        // Cancelling the progress dialog aborts the pending search request held in
                        // searchRequest.
                        ProDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if(searchRequest != null) {
                                    //取消请求
                                    MyApplication.getInstance().getmApi().getCompayServerTemplate().cancelRequest(searchRequest);
                                }

                                ProDialog.cleanAnim();
                                ProDialog.dismiss();
                            }
                        });
                    }
                    ProDialog.show();
                    break;
                case HIDE_PROGRESS:
                    if(ProDialog != null){
                        ProDialog.cleanAnim();
                        ProDialog.dismiss();
                        ProDialog = null;
                    }
                    break;
                case MSG_DELAY_TO_START_RECGNIZE:
                    // This fires 1500 ms after the voice dialog opens, as scheduled in onClick.
                    voiceRecognizerManager.startRecognize();
                    break;
                default:
                    break;
            }
            return false;
        }
    });

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.btn_calladd_ok:
                // The keypad limits this text to 11 characters, as set in onCreateView.
                String num = tv_calladd_input.getText().toString();
                LocalUser user = UserManage.getInstance().getLocalUser();
                // The lookups read the login token from the local user, so a user who is not
                // logged in gets only the toast.
                if(user != null){
                    // The progress shows only for a lookup; an invalid length gets just the toast.
                    if(num.length()==8 || num.length()==11)
                        myHandler.sendEmptyMessage(SHOW_PROGRESS);
                    if(num.length()==8){
                        searchByNumber(num);
                    }else if(num.length()==11){
                        searchByPhone(num);
                    }else{
                        Toast.makeText(MyApplication.getAppContext(), "输入长度不合法", Toast.LENGTH_SHORT).show();
                    }
                }else{
                    Toast.makeText(MyApplication.getAppContext(), "TV未登录", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.iv_speech_recognition:
                // The voice dialog and the recognizer are each created once and then reused. reset
                // clears the previous attempt's display.
                if(dialogVoiceRecognize == null){
                    dialogVoiceRecognize = new DialogCallVoiceRecognize(getActivity(),rl_root, this);
                    dialogVoiceRecognize.setOnDialogDismissListener(this);
                 }else{
                    dialogVoiceRecognize.reset();
                }

                if(voiceRecognizerManager == null){
                    voiceRecognizerManager = new VoiceRecognizerManager(getActivity(),this);
                }

                dialogVoiceRecognize.show();
                // The returned value is used as a millisecond delay, so the volume animation
                // starts when the spoken tips finish. Recognition itself starts after a fixed 1500
                // ms.
                int total_play_time = dialogVoiceRecognize.startPlayTips();

                // Drops a volume message still pending from an earlier tap so that only this run's
                // animation is scheduled.
                myHandler.removeMessages(SHOW_RECOGNIZE_VOLUME);
                myHandler.sendEmptyMessageDelayed(MSG_DELAY_TO_START_RECGNIZE, 1500);
                myHandler.sendEmptyMessageDelayed(SHOW_RECOGNIZE_VOLUME,total_play_time);
                // Hides the keypad screen while the voice dialog is up. onRecognizeDialogDismiss
                // sets the alpha back to 1.
                rl_root.setAlpha(0f);
                break;

            case R.id.tv_calladd_tips:
                startActivity(new Intent(getActivity(), TvNameActivity.class));
                break;

            case R.id.tv_recognize_again:
                // Retrying assumes the voice dialog and recognizer already exist, which happens on
                // the first tap of the speech button.
                voiceRecognizerManager.startRecognize();
                dialogVoiceRecognize.reset();
                dialogVoiceRecognize.startVolumeAnim();
                break;
        }


    }

    @Override
    public void OnRecognizeVoiceResult(int type, String value) {
        switch (type) {
            case VoiceRecognizerManager.RESULT_OK:
                if(! StringUtil.isEmpty(value)){
                    // Only digit characters of the recognized text are kept. For example, "帮我呼叫
                    // 6666 8888" becomes "66668888", which has length 8 and so is queued as a
                    // TV-number search.
                    StringBuffer realNumber = new StringBuffer();
                    for (int i = 0; i < value.length(); i++) {
                        String mapping = value.substring(i, i + 1);
                        if (!StringUtil.isEmpty(mapping) && TextUtils.isDigitsOnly(mapping)) {
                            realNumber.append(mapping);
                        }
                    }

                    String num = realNumber.toString();
                    if(!StringUtil.isEmpty(num)){
                        // The extracted digits are shown first. The 2000 ms delay on both branches
                        // lets the user read them before the search or the failure text appears.
                        dialogVoiceRecognize.setRecognizeResult(num);

                        if(num.length() == 8 || num.length() == 11){
                            //查找这个号码
                            myHandler.sendMessageDelayed(Message.obtain(myHandler, VOICE_SEARCH_BY_NUMBER, num), 2000);
                        }else{
                            Message msg = Message.obtain();
                            msg.what = VOICE_SHOW_RECOGNIZE_RESULT;
                            msg.obj = num;
                            myHandler.sendMessageDelayed(msg, 2000);
                        }
                    }else{
                        dialogVoiceRecognize.showRecognizeFailedResult("没有找到您要呼叫的号码\n请重新呼叫，如：帮我呼叫66668888");
                    }
                }else{
                    dialogVoiceRecognize.showRecognizeFailedResult("没有找到您要呼叫的号码\n请重新呼叫，如：帮我呼叫66668888");
                }
                break;
            case VoiceRecognizerManager.RESULT_NO_VOICE:
                dialogVoiceRecognize.showRecognizeFailedResult("没听清，请重新说出您要呼叫的号码\n如：帮我呼叫66668888");
                break;

            case VoiceRecognizerManager.RESULT_NETWORK_ERROR:
                // Network and init failures close the voice dialog and toast value, which in these
                // cases carries the message text.
                dialogVoiceRecognize.dismiss();
                Toast.makeText(getActivity(), value, Toast.LENGTH_SHORT).show();
                break;
            case VoiceRecognizerManager.RESULT_INIT_FAILED:
                dialogVoiceRecognize.dismiss();
                Toast.makeText(getActivity(), value, Toast.LENGTH_SHORT).show();
                break;
        }
    }


    @Override
    public void OnVolumeChanged(int value) {
        // Forwards the recognizer's volume level so the dialog can animate it.
        dialogVoiceRecognize.setVolume(value);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        logUtil.d_3(TAG, "创建fragment");
        // Registering under the mainActivity type lets other code reach this handler, for example
        // with code 20020. onDestroyView removes it.
        HandlerManage.getInstance().addHandler(HandlerManage.updateType.mainActivity, myHandler);
        showContactList = new ArrayList<ContactsInfo>();
        View view = inflater.inflate(R.layout.fragment_call_add, container, false);

        view.findViewById(R.id.iv_speech_recognition).setOnClickListener(this);

        tv_calladd_input = (TextView) view.findViewById(R.id.tv_calladd_input);

        rlay_calladd_numkey = (NumberKeyView) view.findViewById(R.id.rlay_calladd_numkey);

        btn_calladd_ok = (Button) view.findViewById(R.id.btn_calladd_ok);
        rl_root = (RelativeLayout) view.findViewById(R.id.rl_calladd_root);
        tv_tips = (TextView) view.findViewById(R.id.tv_calladd_tips);
        tv_tips.setOnClickListener(this);
        btn_calladd_ok.setOnClickListener(this);

        // Keypad presses write into tv_calladd_input, capped at 11 characters.
        rlay_calladd_numkey.setInputView(tv_calladd_input, 11);

        rlay_calladd_numkey.setKeyListener(new NumberKeyView.NumberKeyListener() {
            @Override
            public void onKeySelected(int keyCode) {
                // The OK button is focusable only at 8 or 11 digits, so D-pad focus can reach it
                // only then. onClick still checks the length itself.
                String num = tv_calladd_input.getText().toString();
                if (num.length() == 8 || num.length() == 11) {
                    btn_calladd_ok.setFocusable(true);
                } else {
                    btn_calladd_ok.setFocusable(false);
                }
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshData();
    }

    // 更新界面数据
    private void refreshData(){
        // With no local user, tvName keeps any value from an earlier call. An empty name leaves
        // the label unchanged.
        LocalUser user = UserManage.getInstance().getLocalUser();
        if(user != null){
            tvName = user.getLoginResult().getName();
        }

        if(!Tool.isEmpty(tvName)){
            tv_tips.setText("本电视名称："+tvName);
        }
    }

    /**
     * 通过电视号查找
     * @param num
     */
    private void searchByNumber(String num) {
        // The caller must have checked that a local user exists. searchRequest keeps the request handle
        // so the progress dialog's cancel and onDestroyView can abort it.
        searchRequest = MyApplication.getInstance().getmApi().getCompayServerTemplate()
                .getUserIdByNumber(UserManage.getInstance().getLocalUser().getLoginResult()
                        .getToken(), num, new MyCallback<TVNumberResult>() {
                    @Override
                    public void onSuccess(TVNumberResult result) {
                        // The search is two-stage: a non-empty user id leads to a contact fetch,
                        // with the progress text updated while it runs.
                        if (!Tool.isEmpty(result.getUserId())) {
                            if(ProDialog != null)
                                ProDialog.tv_mydialog_text.setText("获取用户信息中...");

                            ContactsManage.getInstance().getUser(result.getUserId(), new ContactsManage.OnGetListener() {
                                @Override
                                public void onSuccess(ContactsInfo contactsInfo) {
                                    // On success the input is cleared and the button made
                                    // unfocusable, and the contact is cached through updateUser
                                    // before it is shown.
                                    myHandler.sendEmptyMessage(HIDE_PROGRESS);
                                    showContactList.clear();
                                    tv_calladd_input.setText("");
                                    btn_calladd_ok.setFocusable(false);
                                    ContactsManage.getInstance().updateUser(contactsInfo);
                                    showContactList.add(contactsInfo);
                                    myHandler.sendEmptyMessage(SHOW_USER);
                                }
                            });
                        } else {
                            // An empty user id is reported as unregistered, using a plain-String
                            // SHOW_ERROR with arg1 0.
                            myHandler.obtainMessage(SHOW_ERROR, "未找到(" + num + ")\n该电视号或谈吧号尚未注册！").sendToTarget();
                        }
                    }

                    @Override
                    public void onFinish() {

                    }

                    @Override
                    public void onError(MyErrorMessage errorMessage) {
                        myHandler.obtainMessage(SHOW_ERROR, "查找好友失败!").sendToTarget();
                    }
                });
    }

    /**
     * 通过手机号查找
     * @param num
     */
    private void searchByPhone(String num){
        QueryParameter queryParam = new QueryParameter();
        // The phone number is the search filter term.
        queryParam.setFilter_term(num);
        searchRequest = MyApplication.getInstance().getmApi().getDataTemplate()
                .searchUser(UserManage.getInstance().getLocalUser().getLoginResult()
                        .getToken(), queryParam, new MyCallback<SearchUserResult>() {
                    @Override
                    public void onSuccess(SearchUserResult searchUserResult) {
                        // Progress is hidden first, whatever the result.
                        myHandler.sendEmptyMessage(HIDE_PROGRESS);
                        showContactList.clear();
                        if(searchUserResult != null){
                            // Each entry becomes a ContactsInfo, is cached through updateUser, and
                            // is stamped with the current time in milliseconds as a string.
                            for (int i = 0; i < searchUserResult.getEntries().size(); i++) {
                                ContactsInfo contactsInfo = new ContactsInfo();
                                contactsInfo.setHeadUrl(searchUserResult.getEntries().get(i).getAvatarUrl());
                                contactsInfo.setName(searchUserResult.getEntries().get(i).getName());
                                contactsInfo.setUpdatatime(searchUserResult.getEntries().get(i).getUpdatedAt());
                                contactsInfo.setUserId(searchUserResult.getEntries().get(i).getId());
                                contactsInfo.setSavetime(System.currentTimeMillis() + "");
                                ContactsManage.getInstance().updateUser(contactsInfo);
                                showContactList.add(contactsInfo);
                            }
                            if(showContactList.size() > 0){
                                tv_calladd_input.setText("");
                                btn_calladd_ok.setFocusable(false);
                                myHandler.sendEmptyMessage(SHOW_USER);
                                return;
                            }
                        }

                        // Reached on a null result or zero entries. The Bundle with arg1 1 makes
                        // SHOW_ERROR offer the SMS invite for this number.
                        Bundle bundle = new Bundle();
                        bundle.putString("tips", "未找到("+num+")\n该手机号尚未绑定谈吧号！");
                        bundle.putString("phone", num);
                        myHandler.obtainMessage(SHOW_ERROR, 1, 0, bundle).sendToTarget();
                    }

                    @Override
                    public void onFinish() {

                    }

                    @Override
                    public void onError(MyErrorMessage errorMessage) {
                        myHandler.obtainMessage(SHOW_ERROR, "查找好友失败！").sendToTarget();
                    }
                });
    }

    //发送短信
    private void sendSms(String name, String phoneNum){
        // Assigning a new dialog here replaces the ProDialog reference. HIDE_PROGRESS, sent
        // through SHOW_ERROR, or the success runnable closes it.
        ProDialog = new MyProgressDialog.Builder().CreateDialog(getActivity());
        ProDialog.tv_mydialog_text.setText("正在发送短信...");
        ProDialog.show();

        SendSms body = new SendSms();
        body.setName(name);
        body.setPhone(phoneNum);
        sendSmsObj = MyApplication.getInstance().getmApi().getCompayServerTemplate()
                .sendSms(UserManage.getInstance().getLocalUser().getLoginResult().getToken(),
                        body, new MyCallback<PublicResult>() {
                    @Override
                    public void onSuccess(PublicResult publicResult) {
                        // Success is recognized only when getSuccess returns the string "true".
                        // Anything else is reported as a failure.
                        if (publicResult != null && publicResult.getSuccess().equals("true")) {
                            // The dismiss and toast are posted to the activity's UI thread.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (ProDialog != null && ProDialog.isShowing()) {
                                        ProDialog.cleanAnim();
                                        ProDialog.dismiss();
                                        ProDialog = null;
                                    }

                                    Toast.makeText(getActivity(), "短信已成功发送", Toast.LENGTH_SHORT).show();
                                }
                            });
                        } else {
                            myHandler.obtainMessage(SHOW_ERROR, "发送短信失败!").sendToTarget();
                        }
                    }

                    @Override
                    public void onFinish() {

                    }

                    @Override
                    public void onError(MyErrorMessage errorMessage) {
                        myHandler.obtainMessage(SHOW_ERROR, "发送短信失败!").sendToTarget();
                    }
                });
    }

    private void showSendsmsDialog(final String phoneNum){
        // The invite's sender text is the login name plus the TV number stored in prefs. For
        // example, the name "Living room" and the number "12345678" give "Living
        // room(电视号：12345678)".
        DialogCallSendSms dialogCallSendSms = new DialogCallSendSms(getActivity(), new DialogCallSendSms.OnSendsmsButtonClick() {
            @Override
            public void onButtonClick() {
                LocalUser user = UserManage.getInstance().getLocalUser();
                String name = "";
                if(user != null){
                    name = user.getLoginResult().getName();
                }
                String number = MyApplication.getInstance().getPrefManage().getStringValueByKey(PrefManage.StringKey.tvNumber);
                if(!Tool.isEmpty(number)){
                    name = name+"(电视号："+number+")";
                }

                sendSms(name, phoneNum);
            }
        });

        String name = "";
        LocalUser user = UserManage.getInstance().getLocalUser();
        if(user != null){
            name = user.getLoginResult().getName();
        }

        StringBuilder sb = new StringBuilder();
        // A non-empty name is wrapped in Chinese quotation marks. An empty name leaves only the
        // invitation sentence as the content.
        if(!Tool.isEmpty(name)){
            name = sb.append("“").append(name).append("”").toString();
        }

        dialogCallSendSms.setContent(name+"邀请您进入谈吧享用电视大屏通话");
        dialogCallSendSms.showSendSmsDialog();
    }



    @Override
    public void onRecognizeDialogDismiss() {
        // Undoes the setup from the speech-button tap: the keypad screen becomes visible again,
        // and recognition and the spoken tips stop.
        rl_root.setAlpha(1f);
        if(voiceRecognizerManager != null)
            voiceRecognizerManager.cancelRecognize();
        if(dialogVoiceRecognize != null)
            dialogVoiceRecognize.stopPlayTips();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // mContext is kept for building the dialogs in myHandler.
        mContext = context;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pending lookup and SMS requests are cancelled so their callbacks do not reach this
        // fragment after its view is gone.
        if(searchRequest != null)
            MyApplication.getInstance().getmApi().getDataTemplate().cancelRequest(searchRequest);

        if(sendSmsObj != null)
            MyApplication.getInstance().getmApi().getCompayServerTemplate().cancelRequest(sendSmsObj);

        // HIDE_PROGRESS is queued before the handler is unregistered. Because it goes to myHandler
        // directly, it is still handled on the next loop.
        myHandler.sendEmptyMessage(HIDE_PROGRESS);
        HandlerManage.getInstance().removeHandler(HandlerManage.updateType.mainActivity);
        if(voiceRecognizerManager != null)
            voiceRecognizerManager.cancelRecognize();
        // Releases the voice dialog's media player along with cancelling recognition.
        if(dialogVoiceRecognize != null)
            dialogVoiceRecognize.releaseMediaPlay();
    }
}
