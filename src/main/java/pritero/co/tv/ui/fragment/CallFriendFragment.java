/*
 * Lists every contact in a ViewPager, five contacts to a page. Each page is a LinearLayout of
 * inflated items, built from the shared contactsAllList that rfereshData reloads from
 * ContactsManage. rfereshData runs when the view is created and again whenever the handler
 * registered with HandlerManage receives message 20020. Message 20027 updates the visible name of
 * one contact, found through a view tag of its userId plus "name". Each item has a call button and
 * a "more" panel with add, remark and delete actions, all driven by D-pad key events. Saving a
 * remark posts 20027 to the nearby and usual-contacts fragments' handlers.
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

@SuppressLint("ValidFragment")
public class CallFriendFragment extends Fragment {
    private final String TAG = getClass().getSimpleName();

    private Context mContext;
    private ViewPager vpager_callfriend_all;
    private List<ContactsInfo> contactsAllList;

    private CallFriendPageAdapter friendPageAdapter;
    /**
     * Changed only when scrolling goes idle, so while a page change is settling it still holds the
     * page being left, and comparing it with the pager's current item tells which way the user is
     * paging.
     */
    private int currentPos = 0;//翻页当前的position(从0开始)

    private RelativeLayout rlay_callfriend_main;
    private Button btn_callfriend_default;


    /**
     * The handler is registered in onCreateView and removed in onDestroyView, so messages only
     * reach it while a view exists. Returning false also passes each message to
     * Handler.handleMessage, which does nothing for a plain Handler.
     */
    private Handler myHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            switch (msg.what) {
                // Message 20020 first re-initialises the bar's focus with its current selection,
                // skipped if no bar was set, and then reloads the contact list and pages.
                case 20020:
                    if (barCallView != null)
                        barCallView.initFocus(barCallView.getSelect());
                    rfereshData();
                    break;
                case 20027:
                    //刷新备注名字
                    String userId = (String) msg.obj;
                    // The remark sender posts 20027 to the nearby fragment with no obj, so a null
                    // or empty userId is ignored here.
                    if (!Tool.isEmpty(userId)) {

                        // The search covers only the pages the pager currently holds as child
                        // views; a contact on a page not yet built is skipped, and nothing happens
                        // when no view has the tag.
                        final TextView textView = (TextView) vpager_callfriend_all.findViewWithTag(userId + "name");
                        if (textView != null) {
                            // The name is set in the callback with the name from the fetched
                            // contact, not from contactsAllList, so the text changes whenever the
                            // lookup reports success.
                            ContactsManage.getInstance().getUser(userId, new ContactsManage.OnGetListener() {
                                @Override
                                public void onSuccess(ContactsInfo info) {
                                    textView.setText(info.getName());
                                }
                            });
                        }
                    }
                    break;
            }

            return false;
        }
    });

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        logUtil.d_3(TAG, "创建fragment");
        View view = inflater.inflate(R.layout.fragment_call_friend, container, false);
        // Registration comes before rfereshData, so a 20020 sent during the first load can already
        // reach this fragment.
        HandlerManage.getInstance().addHandler(HandlerManage.updateType.callFriendFragment, myHandler);

        vpager_callfriend_all = (ViewPager) view.findViewById(R.id.vpager_callfriend_all);
        rlay_callfriend_main = (RelativeLayout) view.findViewById(R.id.rlay_callfriend_default);
        btn_callfriend_default = (Button) view.findViewById(R.id.btn_callfriend_default);

        // Keeps D-pad focus continuous across pages: when the pager settles on a lower page, the
        // last item of that page takes focus. For example, going from page 2 back to page 1 gives
        // pos=1 < currentPos=2, so the view tagged 1 is found and its last child focused.
        vpager_callfriend_all.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                int pos = vpager_callfriend_all.getCurrentItem();
                if (pos != currentPos) {//发生翻页
                    if (state == ViewPager.SCROLL_STATE_SETTLING) {//窗口即将进行翻页
                        if (pos < currentPos) {//向左翻页
                            // The tag is an Integer set in instantiateItem; findViewWithTag
                            // matches by equals, so the boxed pos finds it.
                            ViewGroup vg = (ViewGroup) vpager_callfriend_all.findViewWithTag(pos);//获取左边哪页
                            if (vg != null) {
                                View v = vg.getChildAt(vg.getChildCount() - 1);
                                if (v != null)
                                    v.requestFocus();//让该页最后一个控件获取焦点
                            }
                        }
                    } else if (state == ViewPager.SCROLL_STATE_IDLE) {//翻页完成
                        // Forward paging needs no focus change, so idle is the only state that
                        // records the new page.
                        currentPos = pos;
                    }
                }
            }
        });

        // The default button is visible only when there are no contacts; when it gets focus, the
        // bar is re-initialised with its current selection, and nothing happens if no bar was set.
        btn_callfriend_default.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (barCallView != null)
                        barCallView.initFocus(barCallView.getSelect());
                }
            }
        });

        // First load, after all views are looked up, because rfereshData sets their visibility.
        rfereshData();

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        HandlerManage.getInstance().removeHandler(HandlerManage.updateType.callFriendFragment);
    }

    /**
     * Static, so one bar is shared by every instance of this fragment and is kept after a view is
     * destroyed; a later setBarCallView call replaces it for all of them.
     */
    private static BarCallView barCallView;

    public void setBarCallView(BarCallView v) {
        barCallView = v;
    }

    /**
     * 刷新数据
     */
    private void rfereshData() {
        // getAllUser must return a non-null list, since size() is called on it right away and the
        // adapter indexes it directly.
        contactsAllList = ContactsManage.getInstance().getAllUser();//更新数据
        // With at least one contact the empty-state layout and button are hidden; with none they
        // are shown instead of pages.
        if (contactsAllList.size() > 0) {
            rlay_callfriend_main.setVisibility(View.GONE);
            btn_callfriend_default.setVisibility(View.GONE);
            // The adapter is set once per view (a recreated view has a new pager). Later refreshes
            // notify it instead of replacing it.
            if (vpager_callfriend_all.getAdapter() == null) {
                friendPageAdapter = new CallFriendPageAdapter();
                vpager_callfriend_all.setAdapter(friendPageAdapter);
            } else {
                friendPageAdapter.notifyDataSetChanged();
            }
        } else {
            rlay_callfriend_main.setVisibility(View.VISIBLE);
            btn_callfriend_default.setVisibility(View.VISIBLE);
            // With no contacts, getCount becomes 0, so notifying removes any pages left from an
            // earlier non-empty list; before the first adapter exists there is nothing to clear.
            if (friendPageAdapter != null)
                friendPageAdapter.notifyDataSetChanged();
        }
    }

    class CallFriendPageAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            // Rounds up to whole pages of five: 0 contacts give 0 pages, 5 give 1, and 11 give
            // (11+4)/5 = 3.
            return (contactsAllList.size() + 4) / 5;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            LinearLayout ll = new LinearLayout(mContext);
            // Slice for this page, clamped to the list size: with 11 contacts, position 2 gives
            // begin 10 and end 15 cut to 11, so that page holds one item.
            int begin = position * 5;
            int end = begin + 5;
            if (end > contactsAllList.size())
                end = contactsAllList.size();

            for (int i = begin; i < end; i++) {
                final ContactsInfo contactsInfo = contactsAllList.get(i);
                // Inflated with a null parent, so the item root's layout_ parameters are not
                // applied when ll.addView adds it.
                View view = LayoutInflater.from(mContext).inflate(R.layout.call_friend_item, null);

                RelativeLayout rlay_callfriend_show = (RelativeLayout) view.findViewById(R.id.rlay_callfriend_show);
                final Button btn_frienditem_call = (Button) view.findViewById(R.id.btn_frienditem_call);
                final Button btn_frienditem_more = (Button) view.findViewById(R.id.btn_frienditem_more);
                final RelativeLayout rlay_callfriend_more = (RelativeLayout) view.findViewById(R.id.rlay_callfriend_more);
                final Button btn_frienditem_addfriend = (Button) view.findViewById(R.id.btn_frienditem_addfriend);
                final Button btn_frienditem_delect = (Button) view.findViewById(R.id.btn_frienditem_delect);
                final Button btn_frienditem_remark = (Button) view.findViewById(R.id.btn_frienditem_remark);
                final TextView tv_frienditem_name = (TextView) view.findViewById(R.id.tv_frienditem_name);
                // This tag lets message 20027 find the name view of a contact by userId.
                tv_frienditem_name.setTag(contactsInfo.getUserId() + "name");
                RelativeLayout rlay_frienditem_one = (RelativeLayout) view.findViewById(R.id.rlay_frienditem_one);
                ImageView iv_frienditem_head = (ImageView) view.findViewById(R.id.iv_frienditem_head);
                ImageView iv_frienditem_from = (ImageView) view.findViewById(R.id.iv_frienditem_from);

                rlay_frienditem_one.setVisibility(View.VISIBLE);

                // TV contacts get the TV icon, and their name view is filled in later with the TV
                // number from an async lookup. Others show their name and, only when a head URL
                // exists, a circular avatar loaded by Glide with a placeholder. Without a URL, the
                // image from the layout stays.
                if (contactsInfo.isTV()) {//是TV就显示电视图标和电视号
                    //名字
                    iv_frienditem_head.setImageResource(R.mipmap.cantact_tv_max);
                    ContactsManage.getInstance().getUserNumber(contactsInfo.getUserId(), new ContactsManage.OnGetListener() {
                        @Override
                        public void onSuccess(ContactsInfo info) {
                            tv_frienditem_name.setText(info.getTvNumber());
                        }
                    });

                } else {
                    //名字
                    tv_frienditem_name.setText(contactsInfo.getName());
                    //头像
                    String url = contactsInfo.getHeadUrl();
                    if (!Tool.isEmpty(url)) {
                        Glide.with(mContext).load(Tool.getYun2winImg(url))
                                .transform(new GlideCircleTransform(mContext, false))
                                .placeholder(R.mipmap.default_person_icon)
                                .into(iv_frienditem_head);
                    }
                }
                //呼叫
                btn_frienditem_call.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        logUtil.d_3(TAG, "点击了 呼叫");
                        // Starts a meeting with this item's contact.
                        MeetingManage.getInstance().createMeeting(mContext, contactsInfo);
                    }
                });
                //更多
                btn_frienditem_more.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Shows the action panel and moves focus into it, so the D-pad can reach
                        // its buttons.
                        rlay_callfriend_more.setVisibility(View.VISIBLE);
                        rlay_callfriend_more.requestFocus();//获取焦点
                    }
                });
                //更多内的焦点监听
                View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (!hasFocus) {
                            boolean hasFoucs = false;
                            for (int i = 0; i < rlay_callfriend_more.getChildCount(); i++) {
                                View child = rlay_callfriend_more.getChildAt(i);
                                if (child.hasFocus()) {
                                    hasFoucs = true;
                                    break;
                                }
                            }
                            if (!hasFoucs) {
                                rlay_callfriend_more.setVisibility(View.GONE);
                            }
                        }
                    }
                };
                btn_frienditem_addfriend.setOnFocusChangeListener(focusChangeListener);
                btn_frienditem_remark.setOnFocusChangeListener(focusChangeListener);
                btn_frienditem_delect.setOnFocusChangeListener(focusChangeListener);
                //更多内的按钮点击监听
                View.OnKeyListener onKeyListener=new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            switch (event.getKeyCode()) {
                                case KeyEvent.KEYCODE_DPAD_CENTER:
                                case KeyEvent.KEYCODE_ENTER:
                                    switch (v.getId()) {
                                        case R.id.btn_frienditem_addfriend://添加常用联系人
                                            logUtil.d_3(TAG, "点击了 增加常用联系人");
                                            // Adds this contact to the usual contacts by user id;
                                            // the list on this page is not reloaded here.
                                            ContactsManage.getInstance().addUsuallyUser(contactsInfo.getUserId());
                                            break;
                                        case R.id.btn_frienditem_remark:
                                            logUtil.d_3(TAG, "点击了 备注名");
                                            final DialogInput dialogInput = new DialogInput.Builder().CreateDialog(mContext);
                                            dialogInput.getTilteView().setText("输入备注名");

                                            dialogInput.getBtnView().setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    String name = dialogInput.getInputView().getText().toString();
                                                    // An empty name keeps the dialog open and changes
                                                    // nothing.
                                                    if (!Tool.isEmpty(name)) {
                                                        tv_frienditem_name.setText(name);
                                                        dialogInput.dismiss();
                                                        //通知其他页面刷新备注名
                                                        contactsInfo.setRemark(name);
                                                        ContactsManage.getInstance().updateUser(contactsInfo);

                                                        // The nearby fragment gets 20027 with no user id,
                                                        // while the usual-contacts fragment gets the id as
                                                        // msg.obj. Either is skipped when its handler is not
                                                        // registered.
                                                        Handler handler = HandlerManage.getInstance().getHandler(HandlerManage.updateType.callNearFragment);
                                                        if (handler != null) {
                                                            handler.sendEmptyMessage(20027);
                                                        }

                                                        handler = HandlerManage.getInstance().getHandler(HandlerManage.updateType.callUsuallyFragment);
                                                        if (handler != null) {
                                                            handler.obtainMessage(20027, contactsInfo.getUserId()).sendToTarget();
                                                        }
                                                    }
                                                }
                                            });

                                            dialogInput.show();
                                            break;
                                        case R.id.btn_frienditem_delect:
                                            logUtil.d_3(TAG, "点击了 删除");
                                            // Deletes by user id; this listener does not rebuild
                                            // the pager itself.
                                            ContactsManage.getInstance().delectUser(contactsInfo.getUserId());
                                            break;
                                    }
                                // Back, and every action that falls through to here, closes the
                                // panel and hands focus back to its "more" button.
                                case KeyEvent.KEYCODE_BACK:
                                    rlay_callfriend_more.setVisibility(View.GONE);
                                    btn_frienditem_more.requestFocus();
                                    return true;
                                default:
                                    // Other keys go on to normal focus handling, so the D-pad can
                                    // move between the panel buttons.
                                    return false;
                            }
                        }
                        return false;
                    }
                };
                btn_frienditem_addfriend.setOnKeyListener(onKeyListener);
                btn_frienditem_remark.setOnKeyListener(onKeyListener);
                btn_frienditem_delect.setOnKeyListener(onKeyListener);

                ll.addView(view);
            }
            ll.setTag(position);// 页码，翻页时按它找页（子视图的次序不是页码）
            container.addView(ll);
            return ll;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            try {
                // A failure while removing the page is only printed, so paging continues.
                container.removeView((View) object);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        //返回POSITION_NONE，notifyDataSetChanged时重建所有页面
        @Override
        public int getItemPosition(Object object) {

            return PagerAdapter.POSITION_NONE;
        }

    }
}
