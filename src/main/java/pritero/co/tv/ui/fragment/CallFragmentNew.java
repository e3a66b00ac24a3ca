/*
 * Shows a TV's call history as a focusable list, next to a numeric keypad where the user enters an
 * 8-digit number or an 11-digit phone number to look up a contact through one of two server calls.
 * Each successful lookup refills showContactList, and the results are shown by posting messages to
 * myHandler, which owns the progress spinner, the found-user dialog and the error dialog.
 * myHandler is registered with HandlerManage in onCreateView, so outside code can post to it,
 * including the two literal codes that reload the call list or the TV-number label. onDestroy
 * unregisters it and sets exit, after which it ignores every message. A phone lookup with no
 * matches offers to send the number an invitation SMS through showSendsmsDialog and sendSms.
 */
package pritero.co.tv.ui.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import pritero.co.base.base.MyApplication;
import pritero.co.base.base.Tool;
import pritero.co.base.entities.CallInfo;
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
import pritero.co.tv.manage.CallManage;
import pritero.co.tv.manage.ContactsManage;
import pritero.co.tv.manage.HandlerManage;
import pritero.co.tv.manage.MeetingManage;
import pritero.co.tv.ui.activity.HelpActivity;
import pritero.co.tv.ui.activity.TvNameActivity;
import pritero.co.tv.ui.adapter.CallAdapterNew;
import pritero.co.tv.ui.widget.DialogCallSendSms;
import pritero.co.tv.ui.widget.DialogChoiceMembers;
import pritero.co.tv.ui.widget.DialogError;
import pritero.co.tv.ui.widget.DialogSearchUser;
import pritero.co.tv.ui.widget.NumberKeyView;
import pritero.co.tv.ui.widget.RecycleViewDivider;

/**
 * Handles clicks on the TV-number label, the help link and the OK button, plus the adapter
 * callbacks for row focus, keypad focus and placing a call from a history row.
 */
public class CallFragmentNew extends Fragment
        implements View.OnClickListener, CallAdapterNew.onItemOperationListener {

    /**
     * Message codes read by myHandler's switch; SHOW_ERROR carries its text in msg.obj.
     */
    private static final int SHOW_PROGRESS = 10006; // 显示进度条
    private static final int HIDE_PROGRESS = 10007; //  隐藏进度条
    private static final int SHOW_USER = 10008; // 显示用户为的对话框
    private static final int SHOW_ERROR = 10013; // 显示错误提示的对话框

    private TextView tv_call_no_data; // 没有数据显示的提示
    private TextView tv_call_tv_number; // 展示电视号
    private RecyclerView recyclerView_call;
    private TextView tv_calladd_input;
    private NumberKeyView rlay_calladd_numkey;  // 数字按键
    private Button btn_calladd_ok; // 确认按钮
    /**
     * Replaced with CallManage's data on every initData call; the adapter is given this same list.
     */
    private List<CallInfo> callInfoList; // 存储通话记录的list
    /**
     * Created once in onCreateView and cleared and refilled by each successful lookup; SHOW_USER
     * passes this same instance to DialogSearchUser.
     */
    private List<ContactsInfo> showContactList; // 展示的联系人的list
    /**
     * Shared by the search spinner and sendSms; HIDE_PROGRESS sets it to null, so the next
     * SHOW_PROGRESS builds a new one.
     */
    private MyProgressDialog ProDialog; // 圈圈进度条
    private DialogSearchUser dialogSearchUser; // 展示联系人信息对话框
    private DialogError dialogError; // 用于展示错误提示对话框
    /**
     * Holds the request handle of the latest lookup, overwritten by each search, and is cancelled
     * from the spinner's cancel listener.
     */
    private Object searchRequest;
    /**
     * Holds the latest SMS request handle so onDestroy can cancel it.
     */
    private Object sendSmsObj;
    /**
     * Set only in onDestroy; once true, myHandler drops every message, including ones already
     * queued.
     */
    private boolean exit; // 用于标志退出标志位

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is inflated with no parent, so the container argument is not used.
        View rootView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_call_new, null);

        // Registering before the views exist is harmless: queued messages are handled on the main
        // thread only after onCreateView returns.
        HandlerManage.getInstance().addHandler(HandlerManage.updateType.callFragment, myHandler);
        // The list must exist before any lookup callback can clear it or add to it.
        showContactList = new ArrayList<>();
        initViews(rootView);
        // initData runs after initViews because it fills the views that initViews looks up.
        initData();

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        exit = true;
        // An SMS still being sent would answer a fragment with no activity.
        MyApplication.getInstance().getmApi().getCompayServerTemplate().cancelRequest(sendSmsObj);
        HandlerManage.getInstance().removeHandler(HandlerManage.updateType.callFragment);
    }

    private void initViews(View rootView) {
        // 初始化电视号
        tv_call_tv_number = (TextView) rootView.findViewById(R.id.tv_call_tv_number);
        // 初始化没有数据显示的提示
        tv_call_no_data = (TextView) rootView.findViewById(R.id.tv_call_no_data);

        tv_call_tv_number.setOnClickListener(this);
        tv_calladd_input = (TextView) rootView.findViewById(R.id.tv_calladd_input);
        recyclerView_call = (RecyclerView) rootView.findViewById(R.id.recyclerView_call);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView_call.setLayoutManager(linearLayoutManager);
        recyclerView_call.addItemDecoration(new RecycleViewDivider(
                LinearLayoutManager.VERTICAL, getResources().getDimensionPixelSize(R.dimen.dp_1080p_30px)));

        // When D-pad focus lands on the RecyclerView itself, it is passed on to the first row;
        // with no rows, focus stays on the list.
        recyclerView_call.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (recyclerView_call.getChildCount() > 0 && hasFocus) {
                    // 判断是否获取焦点
                    recyclerView_call.getChildAt(0).requestFocus();
                }
            }
        });

        rootView.findViewById(R.id.tv_call_keyboard_help).setOnClickListener(this);
        rlay_calladd_numkey = (NumberKeyView) rootView.findViewById(R.id.rlay_calladd_numkey);
        // 11 matches the longest length onClick accepts, which is the phone-number branch.
        rlay_calladd_numkey.setInputView(tv_calladd_input, 11);
        btn_calladd_ok = (Button) rootView.findViewById(R.id.btn_calladd_ok);
        btn_calladd_ok.setOnClickListener(this);
        rlay_calladd_numkey.setKeyListener(new NumberKeyView.NumberKeyListener() {
            @Override
            public void onKeySelected(int keyNum) {
                String input = tv_calladd_input.getText().toString();
                // The OK button is focusable only at the two lengths onClick can search with; for
                // example, 7 digits leaves it unfocusable, so D-pad navigation cannot reach it.
                if (input.length() == 8 || input.length() == 11) {
                    btn_calladd_ok.setFocusable(true);
                } else {
                    btn_calladd_ok.setFocusable(false);
                }
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshed on every resume, so a name changed in TvNameActivity appears on return.
        showTvNumber();
    }

    /**
     * Also called when message 20020 reaches myHandler, which rebuilds the adapter from fresh call
     * data.
     */
    private void initData() {
        // 默认进来显示通话数据
        callInfoList = CallManage.getInstance().getCallData();
        // callInfoList is still refreshed when the views are missing; only the view updates are
        // skipped.
        if (recyclerView_call == null)
            return;
        // A null list and an empty list both show the no-data label.
        if (callInfoList != null && callInfoList.size() > 0) {
            // 显示RecycleView
            tv_call_no_data.setVisibility(View.GONE);
            recyclerView_call.setVisibility(View.VISIBLE);
            recyclerView_call.setAdapter(new CallAdapterNew(getActivity(), callInfoList, this));
        } else {
            // 显示没有通话记录的提示
            tv_call_no_data.setVisibility(View.VISIBLE);
            recyclerView_call.setVisibility(View.GONE);
        }
    }

    /**
     * 显示电视号
     */
    private void showTvNumber() {
        // The label changes only when a TV number is stored and a local user exists; otherwise the
        // previous text stays. For example, number 12345678 with name "Hall" gives
        // "电视号:12345678(Hall)", and an empty name gives "电视号:12345678".
        String tvNumber = MyApplication.getInstance().getPrefManage().getStringValueByKey(PrefManage.StringKey.tvNumber);
        if (!Tool.isEmpty(tvNumber)) {
            LocalUser localUser = UserManage.getInstance().getLocalUser();
            // 获取本地的用户信息
            if (localUser != null) {
                // 如果用户的信息不为空
                String text = "电视号:" + tvNumber;
                // 不为空的情况下获取电视名称
                String tvName = localUser.getLoginResult().getName();
                if (!Tool.isEmpty(tvName)) {
                    text += ("(" + tvName + ")");
                }
                tv_call_tv_number.setText(text);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_call_tv_number: {
                // 跳转到设置电视名称的界面
                Intent intent = new Intent(getActivity(), TvNameActivity.class);
                startActivity(intent);
            }
            break;
            case R.id.tv_call_keyboard_help: {
                // 跳转到帮助界面
                Intent intent = new Intent(getActivity(), HelpActivity.class);
                startActivity(intent);
            }
            break;
            case R.id.btn_calladd_ok: {
                // The input length picks the lookup: 8 digits call searchByNumber, 11 digits call
                // searchByPhone, and any other length gets a toast.
                String no = tv_calladd_input.getText().toString();
                // 判断是否登录
                if (UserManage.getInstance().getLocalUser() != null) {
                    // 登录的情况下
                    myHandler.sendEmptyMessage(SHOW_PROGRESS);
                    // 判断用户查询的方式
                    if (no.length() == 8) {
                        // ID方式查询
                        searchByNumber(no);
                    } else if (no.length() == 11) {
                        // 手机号方式查询
                        searchByPhone(no);
                    } else {
                        // The spinner was already requested above, so an invalid length hides it
                        // straight away.
                        myHandler.sendEmptyMessage(HIDE_PROGRESS);
                        Toast.makeText(MyApplication.getAppContext(), "输入长度不合法", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // 用户未登录
                    Toast.makeText(MyApplication.getAppContext(), "TV未登录", Toast.LENGTH_SHORT).show();
                }
            }
            break;
        }
    }

    /**
     * 通过电视号或谈吧号查询
     */
    private void searchByNumber(final String no) {
        // 通过号码获取用户ID，再查找用户信息
        searchRequest = MyApplication.getInstance().getmApi().getCompayServerTemplate().getUserIdByNumber(
                UserManage.getInstance().getLocalUser().getLoginResult().getToken(),
                no,
                new MyCallback<TVNumberResult>() {
                    @Override
                    public void onSuccess(TVNumberResult result) {
                        // An empty user id means the number is not registered. The plain-string
                        // SHOW_ERROR leaves arg1 at 0, which gives the simple error dialog.
                        if (!Tool.isEmpty(result.getUserId())) {
                            if (ProDialog != null) {
                                // The spinner stays open while the second stage fetches the user's
                                // details; only its text changes.
                                ProDialog.tv_mydialog_text.setText("获取用户信息中...");
                            }
                            // Second stage: the id returned by the company server is resolved to a
                            // full contact through ContactsManage. Only the success callback is
                            // overridden here.
                            ContactsManage.getInstance().getUser(result.getUserId(), new ContactsManage.OnGetListener() {
                                @Override
                                public void onSuccess(ContactsInfo info) {
                                    // On success the list holds exactly one contact. The input is
                                    // cleared and the OK button made unfocusable before SHOW_USER
                                    // displays it.
                                    myHandler.sendEmptyMessage(HIDE_PROGRESS);
                                    showContactList.clear();
                                    tv_calladd_input.setText("");
                                    btn_calladd_ok.setFocusable(false);
                                    // 获取用户信息成功
                                    ContactsManage.getInstance().updateUser(info);
                                    showContactList.add(info);

                                    myHandler.sendEmptyMessage(SHOW_USER);
                                }
                            });
                        } else {
                            // 获取用户信息失败
                            myHandler.obtainMessage(SHOW_ERROR, "未找到(" + no + ")\n该电视号或谈吧号尚未注册！").sendToTarget();
                        }
                    }

                    @Override
                    public void onError(MyErrorMessage error) {
                        // A failed id lookup ends in the generic error dialog, and SHOW_ERROR also
                        // hides the spinner.
                        myHandler.obtainMessage(SHOW_ERROR, "查找好友失败!").sendToTarget();
                    }

                    @Override
                    public void onFinish() {
                    }
                });

    }

    private void searchByPhone(final String phone) {
        // 通过电话号码去查找用户信息
        QueryParameter qry = new QueryParameter();
        // The phone number is sent as the filter term to the data server's user search.
        qry.setFilter_term(phone);
        searchRequest = MyApplication.getInstance().getmApi().getDataTemplate().searchUser(
                UserManage.getInstance().getLocalUser().getLoginResult().getToken(),
                qry,
                new MyCallback<SearchUserResult>() {
                    @Override
                    public void onSuccess(SearchUserResult result) {
                        // The spinner is hidden before the result is examined, whether or not
                        // anything was found.
                        myHandler.sendEmptyMessage(HIDE_PROGRESS);
                        showContactList.clear();
                        if (result != null) {
                            // Each entry is mapped into a ContactsInfo stamped with the current
                            // time in milliseconds, saved locally and added to the list shown.
                            for (int i = 0; i < result.getEntries().size(); i++) {
                                ContactsInfo contactsInfo = new ContactsInfo();
                                contactsInfo.setHeadUrl(result.getEntries().get(i).getAvatarUrl());
                                contactsInfo.setName(result.getEntries().get(i).getName());
                                contactsInfo.setUpdatatime(result.getEntries().get(i).getUpdatedAt());
                                contactsInfo.setUserId(result.getEntries().get(i).getId());
                                contactsInfo.setSavetime(String.valueOf(System.currentTimeMillis()));
                                // 将联系人信息保存到本地
                                ContactsManage.getInstance().updateUser(contactsInfo);
                                showContactList.add(contactsInfo);
                            }
                            // With at least one match the input is reset and the dialog shown. The
                            // early return skips the not-found path below.
                            if (showContactList.size() > 0) {
                                // 找到联系人
                                tv_calladd_input.setText("");
                                btn_calladd_ok.setFocusable(false);
                                myHandler.sendEmptyMessage(SHOW_USER);
                                return;
                            }
                        }
                        // 请求回来的结果若没有数据或者数据错误，则默认用户没有找到
                        Bundle bundle = new Bundle();
                        bundle.putString("tips", "未找到(" + phone + ")\n该手机号尚未绑定谈吧号！");
                        bundle.putString("phone", phone);
                        myHandler.obtainMessage(SHOW_ERROR, 1, 0, bundle).sendToTarget();
                    }

                    @Override
                    public void onError(MyErrorMessage error) {
                        myHandler.obtainMessage(SHOW_ERROR, "查找好友失败！").sendToTarget();
                    }

                    @Override
                    public void onFinish() {
                    }
                });
    }

    /**
     * The invitation text quotes the local user's name, for example "“Hall”邀请您进入谈吧享用电视大屏通话". With
     * no user or an empty name, the quoted part is left out.
     */
    private void showSendsmsDialog(final String phone) {
        // 显示发送邀请短信的对话框
        DialogCallSendSms dialogCallSendSms = new DialogCallSendSms(getActivity(), new DialogCallSendSms.OnSendsmsButtonClick() {
            @Override
            public void onButtonClick() {
                // 点击了发送短信按钮
                LocalUser localUser = UserManage.getInstance().getLocalUser();
                // The sender name starts empty, so with no local user and TV number 12345678 the
                // sent name becomes "(电视号：12345678)".
                String name = "";
                if (localUser != null) {
                    name = localUser.getLoginResult().getName();
                }
                String tvNumber = MyApplication.getInstance().getPrefManage().getStringValueByKey(PrefManage.StringKey.tvNumber);
                if (!Tool.isEmpty(tvNumber)) {
                    // 不为空的情况下
                    name += ("(电视号：" + tvNumber + ")");
                }
                sendSms(name, phone);
            }
        });
        LocalUser localUser = UserManage.getInstance().getLocalUser();
        String userName = "";
        String name = "";
        if (localUser != null) {
            name = localUser.getLoginResult().getName();
        }
        if (!Tool.isEmpty(name)) {
            // 不为空的情况下
            userName = "“" + name + "”";
        }
        String text = userName + "邀请您进入谈吧享用电视大屏通话";
        dialogCallSendSms.setContent(text);
        dialogCallSendSms.showSendSmsDialog();
    }

    /**
     * 发送短信
     */
    private void sendSms(String name, String no) {
        // A fresh spinner is assigned to ProDialog here, replacing any existing reference, and it
        // is shown directly rather than through SHOW_PROGRESS.
        ProDialog = new MyProgressDialog.Builder().CreateDialog(getActivity());
        ProDialog.tv_mydialog_text.setText("正在发送短信...");
        ProDialog.show();
        SendSms sendSms = new SendSms();
        sendSms.setName(name);
        sendSms.setPhone(no);
        // The handle is kept so onDestroy can cancel a send that is still pending.
        sendSmsObj = MyApplication.getInstance().getmApi().getCompayServerTemplate().sendSms(
                UserManage.getInstance().getLocalUser().getLoginResult().getToken(),
                sendSms,
                new MyCallback<PublicResult>() {
                    @Override
                    public void onSuccess(PublicResult result) {
                        if (result != null) {
                            // Only the string "true" counts as success; any other value, a null
                            // result or onError all end in the same SHOW_ERROR text.
                            if (result.getSuccess().equals("true")) {
                                // The spinner is dismissed and the toast shown on the activity's
                                // UI thread, and ProDialog is cleared for later use.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (ProDialog != null && ProDialog.isShowing()) {
                                            ProDialog.cleanAnim();
                                            ProDialog.dismiss();
                                            ProDialog = null;
                                        }
                                        // 发送短信成功
                                        Toast.makeText(getActivity(), "短信已成功发送", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            } else {
                                myHandler.obtainMessage(SHOW_ERROR, "发送短信失败!").sendToTarget();
                            }
                        } else {
                            myHandler.obtainMessage(SHOW_ERROR, "发送短信失败!").sendToTarget();
                        }
                    }

                    @Override
                    public void onError(MyErrorMessage error) {
                        myHandler.obtainMessage(SHOW_ERROR, "发送短信失败!").sendToTarget();
                    }

                    @Override
                    public void onFinish() {

                    }
                });
    }


    /**
     * Scrolls only when the focused row lies outside the visible range; e.g. with rows 3 to 7
     * visible, focusing 8 or 2 scrolls and 5 does not.
     */
    @Override
    public void onItemFocused(int position) {    // 所需要显示的index
        // Only a LinearLayoutManager is handled; any other layout manager leaves scrolling to the
        // RecyclerView.
        RecyclerView.LayoutManager layoutManager = recyclerView_call.getLayoutManager();
        if (layoutManager instanceof LinearLayoutManager) {
            LinearLayoutManager llm = (LinearLayoutManager) layoutManager;
            int lastVisible = llm.findLastVisibleItemPosition(); // 最后显示的index
            int firstVisible = llm.findFirstVisibleItemPosition(); // 第一个显示的index
            if (position > lastVisible) {
                recyclerView_call.scrollToPosition(position);
            } else if (position < firstVisible) {
                recyclerView_call.scrollToPosition(position);
            }
        }
    }

    @Override
    public void onRequestKeyboardFocus() {
        rlay_calladd_numkey.setBtnFourFocusable();
    }

    @Override
    public void callNow(CallInfo item) {
        // Empty members does nothing. More than one member, separated by ';', opens a chooser; a
        // single member starts a meeting directly.
        if (!Tool.isEmpty(item.getMembers())) {
            // 会议成员不为空的情况下判断成员是否为多个
            if (item.getMembers().contains(";")) {
                new DialogChoiceMembers.Builder(getActivity(), item).create().show();
            } else {
                MeetingManage.getInstance().createMeeting(getActivity(), item);
            }
        }

    }

    /**
     * Built with no Looper argument, so it uses the looper of the thread that constructs the
     * fragment. Returning false lets Handler's own handleMessage run as well.
     */
    private Handler myHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (exit)
                return false;
            switch (msg.what) {
                case SHOW_PROGRESS: {
                    // 显示旋转进度条
                    if (ProDialog == null) {
                        MyProgressDialog.Builder pBuilder = new MyProgressDialog.Builder();
                        ProDialog = pBuilder.CreateDialog(getActivity());
                        ProDialog.tv_mydialog_text.setText("查找好友中...");
                        ProDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling the dialog cancels the last search request stored in
                                // searchRequest, if any.
                                if (searchRequest != null) {
                                    // 取消联系人搜索的网络请求
                                    MyApplication.getInstance().getmApi().getCompayServerTemplate().cancelRequest(searchRequest);
                                }
                                // Cancelling dismisses the spinner but leaves ProDialog set, so
                                // the next SHOW_PROGRESS reuses this dialog and its listener.
                                ProDialog.cleanAnim();
                                ProDialog.dismiss();
                            }
                        });
                    }
                    ProDialog.show();
                }
                break;
                case HIDE_PROGRESS: {
                    // 隐藏旋转进度条
                    if (ProDialog != null) {
                        ProDialog.cleanAnim();
                        ProDialog.dismiss();
                        // Clearing the reference makes the next SHOW_PROGRESS build a new dialog
                        // with the search text.
                        ProDialog = null;
                    }
                }
                break;
                case SHOW_USER: {
                    // 显示联系人信息
                    if (dialogSearchUser != null && dialogSearchUser.isShowing()) {
                        dialogSearchUser.dismiss();
                    }
                    if (showContactList.size() > 0) {
                        // 展示联系人信息的对话框
                        dialogSearchUser = new DialogSearchUser.Builder().create(getActivity(), showContactList);
                        dialogSearchUser.show();
                        dialogSearchUser.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                            }
                        });
                    }
                }
                break;
                case SHOW_ERROR: {
                    // 显示错误信息的对话框
                    myHandler.sendEmptyMessage(HIDE_PROGRESS);
                    String tips = "";
                    Bundle bundle = null;
                    // The arg1 flag decides how obj is read: 1 means a Bundle from the phone
                    // search, anything else means a String.
                    if (msg.arg1 == 1) {
                        // 手机号未绑定时，提示信息和手机号放在Bundle中
                        bundle = (Bundle) msg.obj;
                        if (bundle != null) {
                            tips = bundle.getString("tips");
                        }
                    } else {
                        // 获取错误的提示信息
                        tips = (String) msg.obj;
                    }
                    // An empty or missing tip shows nothing.
                    if (!Tool.isEmpty(tips)) {
                        // One error dialog is created and then reused. An existing one is
                        // dismissed before being given its new title.
                        if (dialogError == null) {
                            dialogError = new DialogError.Builder().create(getActivity());
                            dialogError.setCancelable(true);
                        } else {
                            dialogError.dismiss();
                        }
                        dialogError.setTitle(tips);
                        final String phone = bundle == null ? "" : bundle.getString("phone");
                        // In the phone case the tip is shown in a DialogCallSendSms whose button
                        // opens the invitation flow for that phone. dialogError is given the title
                        // but is shown only in the other branch.
                        if (msg.arg1 == 1) {
                            // 提示可以发送邀请短信
                            DialogCallSendSms dialogCallSendSms = new DialogCallSendSms(getActivity(), new DialogCallSendSms.OnSendsmsButtonClick() {
                                @Override
                                public void onButtonClick() {
                                    showSendsmsDialog(phone);
                                }
                            });
                            dialogCallSendSms.setContent(tips);
                            dialogCallSendSms.showSendSmsDialog();
                            dialogCallSendSms.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                }
                            });
                        } else {
                            dialogError.setButtonText("确定");
                            dialogError.setOnBtnListener(new DialogError.OnBtnListener() {
                                @Override
                                public void onClick() {
                                    dialogError.dismiss();
                                }
                            });
                            // After the dismiss above it is not showing, so this normally shows
                            // the retitled dialog.
                            if (!dialogError.isShowing()) {
                                dialogError.show();
                            }
                            dialogError.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                }
                            });
                        }
                    }
                }
                break;
                // Literal code 20022 refreshes the TV-number label.
                case 20022: {
                    // 显示电视号
                    showTvNumber();
                }
                break;
                // Literal code 20020 reloads the call list through initData.
                case 20020: {
                    // 重新加载通话数据
                    initData();
                }
                break;
            }
            return false;
        }
    });
}
