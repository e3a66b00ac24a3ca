/*
 * Full-screen TV dialog that lists contacts in a horizontal RecyclerView so one can be invited
 * into the current call session. The adapter reports D-pad moves through handlNext and handPre,
 * which scroll the list ahead of the focused item. It reports a chosen contact through
 * onItemSelected, which sends an IM push and then adds the contact to the session through the API.
 * A handler loop started in show() reopens the canChangeFocus gate every 500 ms, so repeated key
 * presses move focus at most once per tick. Dismissal stops the adapter, drops pending handler
 * messages and notifies the caller's OnDialogDismissListener.
 */
package pritero.co.tv.ui.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Toast;

import java.util.List;

import pritero.co.base.base.MyApplication;
import pritero.co.base.entities.ContactsInfo;
import pritero.co.base.httpApi.impl.MyCallback;
import pritero.co.base.httpApi.impl.MyErrorMessage;
import pritero.co.base.httpApi.messages.AvMessage;
import pritero.co.base.httpApi.messages.PushData;
import pritero.co.base.httpApi.request.SessionUser;
import pritero.co.base.httpApi.response.SessionUserResult;
import pritero.co.base.manage.UserManage;
import pritero.co.tv.R;
import pritero.co.tv.aidl.ImAidlManage;
import pritero.co.tv.manage.ContactsManage;
import pritero.co.tv.ui.adapter.AVCallContactAdapter;

@SuppressLint("ValidFragment")
public class DialogAddMembersNew extends Dialog implements AVCallContactAdapter.OnKeyDownOperationListener{
    private View contentView;
    private RecyclerView recyclerView_avcall_add_member;
    private AVCallContactAdapter mAdapter;
    private OnDialogDismissListener listener;
    private String channelId;
    /**
     * The handler loop reopens the canChangeFocus gate; handlNext and handPre close it each time
     * they act.
     */
    private static final int MSG_RESET_FOCUS_FLAG = 1;
    private boolean canChangeFocus = true;
    /**
     * Each MSG_RESET_FOCUS_FLAG reopens the gate and posts the next one 500 ms later, so the loop
     * runs for as long as the dialog shows. Once isShowing() is false the message is not reposted,
     * and the loop ends even if removeCallbacksAndMessages was not reached.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (!isShowing()) {
                return false;
            }
            if (msg.what == MSG_RESET_FOCUS_FLAG) {
                canChangeFocus = true;
                mHandler.sendEmptyMessageDelayed(MSG_RESET_FOCUS_FLAG, 500);
            }
            return false;
        }
    });

    /**
     * onLineMembers is passed to the adapter unchanged, and the contact list comes from
     * ContactsManage. The caller's listener is held until dismissal.
     */
    public DialogAddMembersNew(@NonNull Activity context, final List<String> onLineMembers, String channelId, OnDialogDismissListener listener) {
        super(context, R.style.fullScreenDialogStyle);
        this.channelId = channelId;
        this.listener = listener;
        contentView = LayoutInflater.from(context).inflate(R.layout.dialog_avcall_add_members,null);
        recyclerView_avcall_add_member = (RecyclerView) contentView.findViewById(R.id.recyclerView_avcall_add_member);
        recyclerView_avcall_add_member.setLayoutManager(new LinearLayoutManager(context,LinearLayoutManager.HORIZONTAL,false));
        List<ContactsInfo> mContactLists = ContactsManage.getInstance().getAllUser();
        boolean hasContacts = false;
        // A null or empty contact list shows the no-data text and hides the list; otherwise the
        // reverse.
        if (mContactLists == null || mContactLists.size() <= 0){
            hasContacts = false;
        }else{
            hasContacts = true;
        }
        mAdapter = new AVCallContactAdapter(context,onLineMembers,mContactLists,this);
        recyclerView_avcall_add_member.setAdapter(mAdapter);
        contentView.findViewById(R.id.tv_avcall_addmember_no_data).setVisibility(hasContacts?View.GONE:View.VISIBLE);
        recyclerView_avcall_add_member.setVisibility(hasContacts?View.VISIBLE:View.GONE);
        // The focus request is posted, so it runs after the view is attached rather than inside
        // the constructor.
        recyclerView_avcall_add_member.post(new Runnable() {
            @Override
            public void run() {
                recyclerView_avcall_add_member.requestFocus();
            }
        });
        // When the RecyclerView itself takes focus, focus is passed to its first child so a
        // contact card is highlighted instead of the container. With no children, focus stays on
        // the list.
        recyclerView_avcall_add_member.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus){
                    if (recyclerView_avcall_add_member.getChildCount() > 0){
                        recyclerView_avcall_add_member.getChildAt(0).post(new Runnable() {
                            @Override
                            public void run() {
                                recyclerView_avcall_add_member.getChildAt(0).requestFocus();
                            }
                        });

                    }

                }
            }
        });
        // Pairs with setExit(true) in the dismiss listener, so the adapter is marked active while
        // the dialog is in use.
        mAdapter.setExit(false);
    }

    @Override
    public void show() {
        // The window exists only after super.show(), so the content view and the full-screen size
        // are applied afterwards.
        super.show();
        Window window = getWindow();
        window.setContentView(contentView);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // Starts the 500 ms gate loop; the gate begins open because canChangeFocus starts true.
        mHandler.sendEmptyMessage(MSG_RESET_FOCUS_FLAG);
        // The listener is set on every show(), so a later show() replaces it rather than adding a
        // second one.
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mAdapter.setExit(true);
                mHandler.removeCallbacksAndMessages(null);
                if (listener != null){
                    listener.onDialogDismiss();
                }
            }
        });
    }

    @Override
    public boolean handlNext(int position) {
        if (!canChangeFocus) return true;
        canChangeFocus = false;
        if (position == ((LinearLayoutManager)recyclerView_avcall_add_member.getLayoutManager()).findLastVisibleItemPosition() - 1 && position<mAdapter.getItemCount()){
            recyclerView_avcall_add_member.smoothScrollToPosition(position+2);
        }
        return false;
    }

    @Override
    public boolean handPre(int position) {
        if (!canChangeFocus) return true;
        canChangeFocus = false;
        int firstVisiblePosition = ((LinearLayoutManager)recyclerView_avcall_add_member.getLayoutManager()).findFirstVisibleItemPosition();
        if (position == firstVisiblePosition + 1){
            if (position - 2 >= 0){
                recyclerView_avcall_add_member.smoothScrollToPosition(position -2);
            }
        }else if (position == firstVisiblePosition){
            if (position - 1 >= 0){
                recyclerView_avcall_add_member.smoothScrollToPosition(position -1);
            }
        }
        return false;
    }

    /**
     * Sends a video call push over IM to the selected contact, then adds that contact to the
     * session's members. The member list is refreshed only if the server call succeeds; the
     * invited toast appears before that result, and a failure shows a second toast.
     */
    @Override
    public void onItemSelected(final ContactsInfo contactsInfo) {
        // The push payload carries the logged-in user's id, name and avatar, plus the channel id
        // as the session id.
        AvMessage avMessage = new AvMessage();
        avMessage.setSender(UserManage.getInstance().getLocalUser().getLoginResult().getId());
        avMessage.setSenderName(UserManage.getInstance().getLocalUser().getLoginResult().getName());
        avMessage.setSenderAvatar(UserManage.getInstance().getLocalUser().getLoginResult().getAvatarUrl());
        avMessage.setSessionId(channelId);
        avMessage.setOpenType("video");
        avMessage.setAction("call");
        avMessage.setVersion("2");
        avMessage.setPlatform("TV");
        avMessage.setAppName("谈吧");

        PushData pushData = new PushData();
        pushData.setAv(avMessage);
        // addPns() adds a notification entry whose text includes the sender's name.
        pushData.addPns().setMsg("来自"+UserManage.getInstance().getLocalUser().getLoginResult().getName()+"的会议请求");
        // Serialized with the application's Gson and sent to the contact's user id through
        // ImAidlManage.
        String msg = MyApplication.getInstance().getmGson().toJson(pushData);
        ImAidlManage.getInstance().sendMessage(contactsInfo.getUserId(),msg);

        //将邀请的人加入到会话的成员列表里
        Toast.makeText(MyApplication.getAppContext(),"已邀请 " + contactsInfo.getName(),Toast.LENGTH_SHORT).show();
        // Membership record built from the contact, with fixed role "user" and status "active".
        SessionUser addMember = new SessionUser();
        addMember.setName(contactsInfo.getName());
        addMember.setUserId(contactsInfo.getUserId());
        addMember.setAvatarUrl(contactsInfo.getHeadUrl());
        addMember.setRole("user");
        addMember.setStatus("active");
        MyApplication.getInstance().getmApi().getDataTemplate().addSessionMembers(UserManage.getInstance().getLocalUser().getLoginResult().getToken(),
                channelId, addMember, new MyCallback<SessionUserResult>() {
                    @Override
                    public void onSuccess(SessionUserResult obj) {
                        // Refreshes the channel's member list only after the server has accepted
                        // the new member.
                        ImAidlManage.getInstance().forceupdateMembers(channelId);
                    }

                    @Override
                    public void onError(MyErrorMessage message) {
                        Toast.makeText(MyApplication.getAppContext(), "邀请 " + contactsInfo.getName() + " 失败,请重试!", Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onFinish() {

                    }
                });
    }


    /**
     * Called from the dismiss listener set in show(), after the adapter is stopped and the handler
     * is cleared.
     */
    public interface OnDialogDismissListener{
        void onDialogDismiss();
    }

}
