/*
 * Shows the frequent-contacts list as pages of five entries in a ViewPager, or a placeholder
 * layout and default button when the list is empty. Data is read from ContactsManage when the view
 * is created and again when the handler registered with HandlerManage receives message 20020.
 * Message 20027 carries a user id and refreshes that contact's label by finding the TextView
 * tagged with the id plus "name". Each entry's call button starts a meeting, and its more button
 * reveals a delete/remark panel driven by the remote's enter, center and back keys. The externally
 * set barCallView is asked to restore its focus on refresh and when the default button gains
 * focus.
 */
package pritero.co.tv.ui.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.List;

import pritero.co.base.base.Tool;
import pritero.co.base.base.logUtil;
import pritero.co.base.entities.ContactsInfo;
import pritero.co.tv.R;
import pritero.co.tv.manage.ContactsManage;
import pritero.co.tv.manage.HandlerManage;
import pritero.co.tv.manage.MeetingManage;
import pritero.co.tv.ui.widget.BarCallView;
import pritero.co.tv.ui.widget.DialogInput;
import pritero.co.tv.ui.widget.GlideCircleTransform;

/**
 * 常用联系人界面
 */
@SuppressLint("ValidFragment")
public class CallUsuallyFragment extends Fragment {
    private final String TAG = this.getClass().getSimpleName();// 日志输出标志
    private Context mContext;// 上下文环境

    /**
     * Static, so it is shared by every instance of this fragment and outlives any one of them. It
     * stays null until setBarCallView is called, and each use checks for null first.
     */
    private static BarCallView barCallView;// 上一级的弹出窗

    private List<ContactsInfo> contactsUsuallyList;// 数据列表
    private CallUsuallyPageAdapter usuallyPageAdapter;// adapter

    private ViewPager vpager_callusually_all;// 分页视图
    private RelativeLayout rlay_callusually_main;// 主界面
    private Button btn_callusually_default;// 默认按钮
    /**
     * Index of the page the pager last came to rest on. It is compared with the pager's current
     * item to detect a backward page change.
     */
    private int currentPos = 0;

    // 设置父模块弹出窗
    public void setBarCallView(BarCallView barCld) {
        barCallView = barCld;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        logUtil.d_3(TAG, "\u521b\u5efafragment");
        View view = inflater.inflate(R.layout.fragment_call_usually, container, false);
        // Registers under the callUsuallyFragment key so other code can post 20020 and 20027 here.
        // onDestroyView removes it again.
        HandlerManage.getInstance().addHandler(HandlerManage.updateType.callUsuallyFragment, myHandler);

        vpager_callusually_all = (ViewPager) view.findViewById(R.id.vpager_callusually_all);
        rlay_callusually_main = (RelativeLayout) view.findViewById(R.id.rlay_callusually_default);
        btn_callusually_default = (Button) view.findViewById(R.id.btn_callusually_default);

        // 分页监听
        vpager_callusually_all.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            public void onPageScrollStateChanged(int state) {
                // This local shadows the field of the same name, which is reached through
                // CallUsuallyFragment.this.
                int currentPos = vpager_callusually_all.getCurrentItem();// 当前视图
                // 切换事件
                if (currentPos != CallUsuallyFragment.this.currentPos) {
                    // When paging backward, the destination page's last entry is focused as soon
                    // as the pager starts settling, so focus lands at the end of the earlier page.
                    // For example, going from page 2 to page 1 gives 1 < 2, so the view tagged 1
                    // is found and its last child is focused.
                    if (state == ViewPager.SCROLL_STATE_SETTLING) {
                        // 上翻
                        if (currentPos < CallUsuallyFragment.this.currentPos) {
                            // 获取最后一个焦点
                            ViewGroup page = (ViewGroup) vpager_callusually_all.findViewWithTag(currentPos);
                            page.getChildAt(page.getChildCount() - 1).requestFocus();

                        }

                    } else if (state == ViewPager.SCROLL_STATE_IDLE) {
                        // The stored position changes only once scrolling is idle, so during
                        // settling the field still holds the old page for the comparison above.
                        CallUsuallyFragment.this.currentPos = currentPos;
                    }
                }
            }
        });

        // 默认按钮
        btn_callusually_default.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus &&
                        barCallView != null) {
                    // Focus on the default button is handed back to the popup's currently selected
                    // item.
                    barCallView.initFocus(barCallView.getSelect());
                }
            }
        });

        // Runs after all three views are bound, because rfereshData uses the pager, the
        // placeholder layout and the button.
        rfereshData();

        return view;
    }

    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    public void onDestroyView() {
        super.onDestroyView();
        HandlerManage.getInstance().removeHandler(HandlerManage.updateType.callUsuallyFragment);
    }

    /***
     * 重新加载数据
     */
    private void rfereshData() {
        int oldSiz = 0;
        if (contactsUsuallyList != null) {
            oldSiz = contactsUsuallyList.size();
        }

        // The adapter reads this field directly, so replacing the reference is enough for it to
        // see the new data.
        contactsUsuallyList = ContactsManage.getInstance().getUsuallyUser();// 得到常用用户数据

        // With contacts present, the placeholder layout and button are hidden. The adapter is
        // created and attached once per view (a recreated view has a new pager); later refreshes
        // only notify it.
        if (contactsUsuallyList.size() > 0) {// 对有常用联系人的处理
            rlay_callusually_main.setVisibility(View.GONE);
            btn_callusually_default.setVisibility(View.GONE);

            if (vpager_callusually_all.getAdapter() == null) {// 设置adapter
                usuallyPageAdapter = new CallUsuallyPageAdapter();
                vpager_callusually_all.setAdapter(usuallyPageAdapter);
            } else {
                // Because getItemPosition returns POSITION_NONE, this rebuilds every page from the
                // new list.
                usuallyPageAdapter.notifyDataSetChanged();
            }

        } else {// 处理空数据的情况
            rlay_callusually_main.setVisibility(View.VISIBLE);
            btn_callusually_default.setVisibility(View.VISIBLE);

            // An adapter from an earlier non-empty load is notified so that getCount returns 0 and
            // its pages are removed.
            if (usuallyPageAdapter != null) {
                usuallyPageAdapter.notifyDataSetChanged();
            }
        }

    }

    /**
     * Both cases return false, so the Handler's own handleMessage also runs afterwards. For 20027,
     * msg.obj must be a String user id.
     */
    private Handler myHandler = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 20020:// 刷新
                    if (barCallView != null) {
                        barCallView.initFocus(barCallView.getSelect());
                    }

                    rfereshData();

                    break;

                case 20027:// 刷新备注名
                    String userId = (String) msg.obj;
                    if (!Tool.isEmpty(userId)) {
                        // Only pages the pager currently holds are searched. If the contact's page
                        // is not built, nothing changes now, and the name is read again when that
                        // page is instantiated.
                        final TextView childView = (TextView) vpager_callusually_all.findViewWithTag(userId + "name");
                        if (childView != null) {
                            ContactsManage.getInstance().getUser(userId, new ContactsManage.OnGetListener() {
                                @Override
                                public void onSuccess(ContactsInfo info) {
                                    childView.setText(info.getName());
                                }
                            });
                        }
                    }

                    break;

                default:
                    break;
            }
            return false;
        }
    });

    /***
     * 翻页界面adapter
     */
    class CallUsuallyPageAdapter extends PagerAdapter {

        /**
         * Ceiling division by five. For example, 0 contacts give 0 pages, 5 give 1, 6 give 2, and
         * 12 give (12+4)/5 = 3.
         */
        public int getCount() {
            // 每页5个
            return (contactsUsuallyList.size() + 4) / 5;
        }

        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * Fills a new LinearLayout with entries from position*5 up to, but not including,
         * min((position+1)*5, size). With 12 contacts, page 2 holds indices 10 and 11.
         */
        public Object instantiateItem(ViewGroup container, int position) {
            ViewGroup childAll = new LinearLayout(mContext);

            for (int i = position * 5; i < ((position + 1) * 5 > contactsUsuallyList.size() ? contactsUsuallyList.size() : (position + 1) * 5); i++) {
                final ContactsInfo contactsInfo = contactsUsuallyList.get(i);

                View child = LayoutInflater.from(mContext).inflate(R.layout.call_usually_item, null);

                final RelativeLayout rlay_callusually_show = (RelativeLayout) child.findViewById(R.id.rlay_callusually_show);// 全局布局
                final Button btn_usuallyitem_call = (Button) child.findViewById(R.id.btn_usuallyitem_call);// 呼叫按钮
                final Button btn_usuallyitem_more = (Button) child.findViewById(R.id.btn_usuallyitem_more);// 更多按钮
                final RelativeLayout rlay_callusually_more = (RelativeLayout) child.findViewById(R.id.rlay_callusually_more);// 更多
                final Button btn_usuallyitem_delet = (Button) child.findViewById(R.id.btn_usuallyitem_delect);// 删除按钮
                final Button btn_usuallyitem_remark = (Button) child.findViewById(R.id.btn_usuallyitem_remark);// 备注按钮

                // 备注名
                final TextView tv_usuallyitem_name = (TextView) child.findViewById(R.id.tv_usuallyitem_name);
                // This tag lets message 20027 find the label for this contact.
                tv_usuallyitem_name.setTag(contactsInfo.getUserId() + "name");

                final RelativeLayout rlay_usuallyitem_one = (RelativeLayout) child.findViewById(R.id.rlay_usuallyitem_one);// 全局布局
                final ImageView iv_usuallyitem_head = (ImageView) child.findViewById(R.id.iv_usuallyitem_head);// 头像
                final ImageView iv_usuallyitem_from = (ImageView) child.findViewById(R.id.iv_usuallyitem_from);// 附属界面

                rlay_usuallyitem_one.setVisibility(View.VISIBLE);
                // 默认显示视图

                // 显示逻辑
                if (contactsInfo.isTV()) {// tv号码
                    // TV entries get a fixed icon, and their label is filled in asynchronously
                    // with the TV number from getUserNumber.
                    iv_usuallyitem_head.setImageResource(R.mipmap.cantact_tv_max);
                    // 备注名
                    ContactsManage.getInstance().getUserNumber(contactsInfo.getUserId(), new ContactsManage.OnGetListener() {
                        @Override
                        public void onSuccess(ContactsInfo info) {
                            tv_usuallyitem_name.setText(info.getTvNumber());
                        }
                    });

                } else {
                    // 备注名 +名字
                    tv_usuallyitem_name.setText(contactsInfo.getName());
                    // 头像
                    String url = contactsInfo.getHeadUrl();
                    // Glide loads the head image only when a URL is present. Otherwise the image
                    // view keeps whatever the layout gives it.
                    if (!Tool.isEmpty(url)) {
                        Glide.with(mContext)
                                .load(Tool.getYun2winImg(url))
                                .transform(new GlideCircleTransform(mContext, false))
                                .placeholder(R.mipmap.default_person_icon)
                                .into(iv_usuallyitem_head);
                    }

                }

                btn_usuallyitem_call.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        logUtil.d_3(TAG, "\u70b9\u51fb\u4e86 \u547c\u53eb");
                        // Starts a meeting with this entry's contact.
                        MeetingManage.getInstance().createMeeting(mContext, contactsInfo);// 创建会议
                    }
                });

                btn_usuallyitem_more.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // 对全局布局显示
                        rlay_callusually_more.setVisibility(View.VISIBLE);
                        rlay_callusually_more.requestFocus();
                    }
                });

                // 焦点改变事件（2个按钮）
                View.OnFocusChangeListener ofcListener = new View.OnFocusChangeListener() {
                    // On focus loss, the panel's children are scanned and the panel is hidden only
                    // if none of them holds focus. Moving between the delete and remark buttons
                    // therefore keeps it visible.
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (!hasFocus) {
                            boolean isHaveFocus = false;
                            for (int i = 0; i < rlay_callusually_more.getChildCount(); i++) {
                                if (rlay_callusually_more.getChildAt(i).hasFocus()) {
                                    isHaveFocus = true;
                                    break;
                                }
                            }

                            if (!isHaveFocus) {// 隐藏视图
                                rlay_callusually_more.setVisibility(View.GONE);
                            }
                        }
                    }
                };

                btn_usuallyitem_remark.setOnFocusChangeListener(ofcListener);
                btn_usuallyitem_delet.setOnFocusChangeListener(ofcListener);

                // 按键监听
                View.OnKeyListener keyListener = new View.OnKeyListener() {
                    // This listener is shared by the delete and remark buttons and tells them
                    // apart by view id. Only key-down events of back, enter or center are
                    // consumed. Key-up events and all other keys return false and get default
                    // handling.
                    public boolean onKey(final View view, int keyCode, KeyEvent event) {

                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            switch (event.getKeyCode()) {
                                case KeyEvent.KEYCODE_BACK:// 返回
                                    rlay_callusually_more.setVisibility(View.GONE);
                                    btn_usuallyitem_more.requestFocus();
                                    return true;

                                case KeyEvent.KEYCODE_ENTER:// 确定
                                case KeyEvent.KEYCODE_DPAD_CENTER:
                                    int vId = view.getId();
                                    if (vId == R.id.btn_usuallyitem_delect) {// 删除
                                        logUtil.d_3(TAG, "\u70b9\u51fb\u4e86 \u5220\u9664");
                                        // Only ContactsManage is asked to remove the contact. This
                                        // fragment's list changes only when rfereshData runs
                                        // again.
                                        ContactsManage.getInstance().delectUsually(contactsInfo.getUserId());

                                    } else if (vId == R.id.btn_usuallyitem_remark) {// 备注名

                                        logUtil.d_3(TAG, "\u70b9\u51fb\u4e86 \u5907\u6ce8\u540d");

                                        final DialogInput dialogInput = new DialogInput.Builder().CreateDialog(mContext);
                                        dialogInput.getTilteView().setText("\u8f93\u5165\u5907\u6ce8\u540d");
                                        dialogInput.getBtnView().setOnClickListener(new View.OnClickListener() {

                                            public void onClick(View v) {
                                                String text = dialogInput.getInputView().getText().toString();
                                                // Empty input is ignored and the dialog stays open.
                                                // Otherwise the label is updated, the remark is
                                                // saved through updateUser, and the nearby and
                                                // friend fragments are notified if their handlers
                                                // are registered. The nearby fragment gets an empty
                                                // 20027, and the friend fragment gets one carrying
                                                // the user id.
                                                if (!Tool.isEmpty(text)) {

                                                    tv_usuallyitem_name.setText(text);
                                                    dialogInput.dismiss();

                                                    contactsInfo.setRemark(text);
                                                    ContactsManage.getInstance().updateUser(contactsInfo);
                                                    // 通知附近备注名更新
                                                    Handler nearHandler = HandlerManage.getInstance().getHandler(HandlerManage.updateType.callNearFragment);
                                                    if (nearHandler != null) {
                                                        nearHandler.sendEmptyMessage(20027);
                                                    }
                                                    // 通知好友备注名更新
                                                    Handler friendHandler = HandlerManage.getInstance().getHandler(HandlerManage.updateType.callFriendFragment);
                                                    if (friendHandler != null) {
                                                        friendHandler.obtainMessage(20027, contactsInfo.getUserId()).sendToTarget();
                                                    }
                                                }
                                            }
                                        });
                                        dialogInput.show();
                                    }

                                    // This runs right after the remark dialog is shown, not after
                                    // it closes. The panel is therefore already hidden, and the
                                    // more button focused, while the dialog is open.
                                    rlay_callusually_more.setVisibility(View.GONE);
                                    btn_usuallyitem_more.requestFocus();
                                    return true;

                                default:
                                    break;
                            }
                        }
                        return false;
                    }
                };
                btn_usuallyitem_delet.setOnKeyListener(keyListener);
                btn_usuallyitem_remark.setOnKeyListener(keyListener);

                childAll.addView(child);
            }
            childAll.setTag(position);// 页码，翻页时按它找页（子视图的次序不是页码）
            container.addView(childAll);
            return childAll;
        }

        public void destroyItem(ViewGroup container, int position, Object object) {
            try {
                // Any exception from removing the page is printed and not rethrown.
                container.removeView((View) object);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes notifyDataSetChanged destroy and rebuild every page, so changed
            // entries and page counts are picked up.
            return POSITION_NONE;
        }
    }
}
