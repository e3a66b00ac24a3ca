/*
 * Lists every contact from ContactsManage's full user list as a focusable row and lets the user
 * invite contacts into the session named by channelId. The constructor stores the inputs in the
 * arguments Bundle and loads one shared zoom animation. onCreateView reads the inputs back and
 * builds one row per contact. Clicking an unmarked row marks it, sends that contact a JSON call
 * invitation through ImAidlManage and asks the server to add them as a session member. Only a
 * failed server call unmarks the row.
 */
package pritero.co.tv.ui.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import pritero.co.base.base.MyApplication;
import pritero.co.base.base.Tool;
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
import pritero.co.tv.ui.widget.GlideCircleTransform;

/**
 * Inputs arrive through the constructor, which keeps them in the arguments Bundle so that a page
 * the system restores through the no-arg constructor has them too.
 */
@SuppressLint("ValidFragment")
public class AddFriendFragment extends Fragment {

    private final String TAG = getClass().getSimpleName();

    /**
     * Application context taken in the constructor; it serves the animation loader, the row
     * inflater and Glide.
     */
    private Context mContext;
    /**
     * One animation instance is shared by all rows, and fill-after keeps a focused row at its end
     * state until clearAnimation runs on focus loss.
     */
    private Animation animationMax;
    /**
     * Ids of contacts already in the session; null after the no-arg constructor, in which case no
     * row starts marked.
     */
    private List<String> memberIds;
    /**
     * Session id put into each invitation and into the add-member request.
     */
    private String channelId;
    private List<ContactsInfo> contactsAllList;
    /**
     * Container the rows go into; set by initView, so it is null until onCreateView runs.
     */
    private LinearLayout llay_addmember_all;

    public AddFriendFragment() {
        this(null, null);
    }

    public AddFriendFragment(List<String> memberIds, String channelId) {
        Bundle args = new Bundle();
        // A Bundle stores string lists only as ArrayList, so the list is copied; a null list stays
        // null.
        args.putStringArrayList("memberIds", memberIds == null ? null : new ArrayList<String>(memberIds));
        args.putString("channelId", channelId);
        setArguments(args);
        mContext = MyApplication.getAppContext();
        animationMax = AnimationUtils.loadAnimation(mContext, R.anim.members_item_zoom);
        animationMax.setFillAfter(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_addmembers, container, false);
        memberIds = getArguments().getStringArrayList("memberIds");
        channelId = getArguments().getString("channelId");

        // initView must run first, because rfereshData adds rows to llay_addmember_all.
        initView(view);
        rfereshData();

        return view;
    }

    private void initView(View view) {
        llay_addmember_all = (LinearLayout) view.findViewById(R.id.llay_addmember_all);
    }

    private void rfereshData() {
        contactsAllList = ContactsManage.getInstance().getAllUser();
        // Clearing before adding keeps a rebuild from duplicating rows; an empty contact list
        // leaves the page empty.
        llay_addmember_all.removeAllViews();
        if (contactsAllList.size() > 0) {
            for (int i=0; i<contactsAllList.size(); i++) {
                // Each row is inserted at index 0, so the list shows reversed: contacts [A, B, C]
                // appear as C, B, A.
                addItemView(contactsAllList.get(i));
            }
        }
    }

    private void addItemView(final ContactsInfo contactsInfo) {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so layout_ attributes on the item's root are ignored.
        View view = inflater.inflate(R.layout.fragment_addmembers_item , null);
        final RelativeLayout layout = (RelativeLayout) view.findViewById(R.id.rlay_addmember_item);
        final RelativeLayout rlay_addmember_seleced = (RelativeLayout) view.findViewById(R.id.rlay_addmember_seleced);
        final ImageView iv_addmember_head = (ImageView) view.findViewById(R.id.iv_addmember_head);
        ImageView iv_addmember_from = (ImageView) view.findViewById(R.id.iv_addmember_from);
        final TextView tv_addmember_name = (TextView) view.findViewById(R.id.tv_addmember_name);

        // 获取详细联系人信息
        ContactsManage.getInstance().getUser(contactsInfo.getUserId(), new ContactsManage.OnGetListener() {
            @Override
            public void onSuccess(ContactsInfo contact) {
                // TV contacts get a fixed TV icon and a second lookup whose TV number becomes the
                // label. Other contacts show their name and, only when the head URL is non-empty,
                // a circular avatar with a placeholder while it loads.
                if(contact.isTV()) {
                    iv_addmember_head.setImageResource(R.mipmap.cantact_tv_max);
                    ContactsManage.getInstance().getUserNumber(contact.getUserId(), new ContactsManage.OnGetListener() {
                        @Override
                        public void onSuccess(ContactsInfo contact) {
                            tv_addmember_name.setText(contact.getTvNumber());
                        }
                    });
                } else {
                    tv_addmember_name.setText(contact.getName());
                    String headUrl = contact.getHeadUrl();
                    if (!Tool.isEmpty(headUrl)) {
                        Glide.with(mContext).load(Tool.getYun2winImg(headUrl))
                                .transform(new GlideCircleTransform(mContext, false))
                                .placeholder(R.mipmap.default_person_icon)
                                .into(iv_addmember_head);
                    }
                }
            }
        });

        layout.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focus starts the zoom; losing focus clears it, which drops the fill-after end
                // state and returns the row to normal size.
                if (hasFocus) {
                    v.startAnimation(animationMax);
                } else {
                    v.clearAnimation();
                }
            }
        });

        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only an unmarked row acts. A marked row, whether preselected or already invited,
                // ignores clicks, so a contact is not invited twice unless a failure unmarked it.
                if (rlay_addmember_seleced.getVisibility() != View.VISIBLE) {
                    // The row is marked before anything is sent; a failed member request unmarks it.
                    rlay_addmember_seleced.setVisibility(View.VISIBLE);

                    // 发送邀请命令给邀请的人
                    AvMessage avMessage = new AvMessage();
                    // Sender id, name and avatar come from the local user's login result.
                    avMessage.setSender(UserManage.getInstance().getLocalUser().getLoginResult().getId());
                    avMessage.setSenderName(UserManage.getInstance().getLocalUser().getLoginResult().getName());
                    avMessage.setSenderAvatar(UserManage.getInstance().getLocalUser().getLoginResult().getAvatarUrl());
                    // Carries channelId so the invitation names this session.
                    avMessage.setSessionId(channelId);
                    avMessage.setOpenType("video");
                    avMessage.setAction("call");
                    avMessage.setVersion("2");
                    avMessage.setPlatform("TV");
                    avMessage.setAppName("谈吧");

                    PushData pushData = new PushData();
                    pushData.setAv(avMessage);
                    // Adds a push notification entry whose text names the sender of the meeting
                    // request.
                    pushData.addPns().setMsg("来自" + UserManage.getInstance().getLocalUser().getLoginResult().getName() + "的会议请求");

                    //发送自定义消息内容
                    String info = MyApplication.getInstance().getmGson().toJson(pushData);
                    // The invitation goes out before the server call, so it is sent even when
                    // adding the member later fails.
                    ImAidlManage.getInstance().sendMessage(contactsInfo.getUserId(), info);

                    // The toast reports the invitation at once, before the server answers.
                    Toast.makeText(MyApplication.getAppContext(), "已邀请 " + contactsInfo.getName(), Toast.LENGTH_SHORT).show();

                    //增加参会人数
                    SessionUser sessionUser = new SessionUser();
                    sessionUser.setName(contactsInfo.getName());
                    sessionUser.setUserId(contactsInfo.getUserId());
                    sessionUser.setAvatarUrl(contactsInfo.getHeadUrl());
                    sessionUser.setRole("user");
                    sessionUser.setStatus("active");
                    // Asks the server, with the local user's token, to add the contact to
                    // channelId as an active user.
                    MyApplication.getInstance().getmApi().getDataTemplate().addSessionMembers(UserManage.getInstance().getLocalUser().getLoginResult().getToken(), channelId, sessionUser, new MyCallback<SessionUserResult>() {
                        @Override
                        public void onSuccess(SessionUserResult result) {
                            // The member list is refreshed only on success.
                            ImAidlManage.getInstance().forceupdateMembers(channelId);
                        }

                        @Override
                        public void onError(MyErrorMessage message) {
                            // Unmarking lets the user click again to retry, and a retry sends the
                            // invitation message again too.
                            rlay_addmember_seleced.setVisibility(View.GONE);
                            Toast.makeText(MyApplication.getAppContext(), "邀请 " + contactsInfo.getName() + " 失败,请重试!", Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void onFinish() {

                        }
                    });
                }
            }
        });
        // 设置是否默认选中
        if (memberIds != null && memberIds.size() > 0 && memberIds.contains(contactsInfo.getUserId())) {
            // Contacts already in the session start marked, which also makes their rows ignore
            // clicks.
            rlay_addmember_seleced.setVisibility(View.VISIBLE);
        }
        llay_addmember_all.addView(view, 0);
    }
}
