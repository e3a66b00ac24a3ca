/*
 * Shows the call records from CallManage as a paged list for remote-control navigation, with five
 * rows on each ViewPager page, and keeps it current through a Handler registered with
 * HandlerManage. Message 20020 resets the call bar's focus and reloads the records, switching
 * between the pager and a default layout. Message 20027 only reloads the records and rebuilds the
 * pages, so names and avatars that resolved later show up. Each row looks up its members' names
 * and avatars asynchronously through ContactsManage, shows the time since the call and how it was
 * answered, and offers call, add and delete actions through a popup driven by D-pad focus and
 * keys. The handler is registered in onCreateView and removed in onDestroy under the same key.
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
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.List;

import pritero.co.base.base.Tool;
import pritero.co.base.base.logUtil;
import pritero.co.base.entities.CallInfo;
import pritero.co.base.entities.ContactsInfo;
import pritero.co.tv.R;
import pritero.co.tv.manage.CallManage;
import pritero.co.tv.manage.ContactsManage;
import pritero.co.tv.manage.HandlerManage;
import pritero.co.tv.manage.MeetingManage;
import pritero.co.tv.ui.widget.BarCallView;
import pritero.co.tv.ui.widget.DialogChoiceMembers;
import pritero.co.tv.ui.widget.GlideCircleTransform;

/**
 * 最近联系人
 */
@SuppressLint("ValidFragment")
public class CallNearFragment extends Fragment{
    private final String TAG = getClass().getSimpleName();
    private Context mContext;
    private ViewPager vpager_callnear_all;
    private RelativeLayout rlay_callnear_main;
    private Button btn_callnear_default;

    /**
     * Static, so every instance of this fragment shares the last bar passed to setBarCallView;
     * each use is null-checked, so the focus reset is simply skipped until a bar is set.
     */
    private static BarCallView barCallView;

    /**
     * Index of the page the pager last came to rest on; it starts at 0 to match the pager's first
     * page and is compared with the current item to detect a move to an earlier page.
     */
    private int currentPos=0;//当前页索引

    /**
     * Handler(Callback) binds to the Looper of the thread that constructs the fragment; returning
     * false lets the message fall through to the Handler's own handleMessage, which is the default
     * no-op here.
     */
    private Handler myHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what){
                // Resets the call bar's focus to its selected entry, then reloads the records,
                // which may swap the pager for the default layout or back.
                case 20020:
                    if(barCallView != null){
                        barCallView.initFocus(barCallView.getSelect());
                    }
                    rfereshData();
                    break;
                // Reloads the records and rebuilds the pages without touching the visibility of
                // the pager or the default layout.
                case 20027:
                    rfereshName();
                    break;
            }
            return false;
        }
    });


    //会议列表数据
    private List<CallInfo> callInfoList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        logUtil.d_3(TAG,"创建fragment");

        // Registered under the callNearFragment key; onDestroy removes the same key, so messages
        // posted under it reach this fragment only while it is alive.
        HandlerManage.getInstance().addHandler(HandlerManage.updateType.callNearFragment,myHandler);


        View view = inflater.inflate(R.layout.fragment_call_near,container,false);

        vpager_callnear_all = (ViewPager) view.findViewById(R.id.vpager_callnear_all);
        rlay_callnear_main = (RelativeLayout) view.findViewById(R.id.rlay_callnear_default);
        btn_callnear_default = (Button) view.findViewById(R.id.btn_callnear_default);
        vpager_callnear_all.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener(){
            @Override
            public void onPageScrollStateChanged(int state) {
                // During SETTLING the current item is already the page the pager is moving to, so
                // comparing it with currentPos tells whether the move is to an earlier page.
                int pos = vpager_callnear_all.getCurrentItem();
                if (pos != currentPos){
                    if (state == ViewPager.SCROLL_STATE_SETTLING){
                        // Moving back to an earlier page puts focus on the last row of that page
                        // (found by its position tag), so focus enters from the bottom edge next
                        // to where it came from.
                        if(pos < currentPos){
                            // Looks the page up by the Integer tag set in instantiateItem; the
                            // target page must already be instantiated, because findViewWithTag
                            // returns null when no view carries the tag.
                            ViewGroup page = (ViewGroup) vpager_callnear_all.findViewWithTag(pos);
                            int childNum = page.getChildCount();
                            page.getChildAt(childNum - 1).requestFocus();
                        }
                    } else if (state == ViewPager.SCROLL_STATE_IDLE){
                        // currentPos only advances at IDLE, so a drag that springs back to the
                        // same page leaves it unchanged. Example: on page 2, moving back settles
                        // at 1, the last row of page 1 takes focus, and at IDLE currentPos becomes
                        // 1.
                        currentPos = pos;
                    }
                }
            }
        });

        // When the default button gains focus, the call bar's focus is reset to its selected
        // entry, just as message 20020 does.
        btn_callnear_default.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    if(barCallView != null){
                        barCallView.initFocus(barCallView.getSelect());
                    }
                }
            }
        });


        // The first fill must come after the views are found, because rfereshData changes their
        // visibility and sets the pager's adapter.
        rfereshData();

        return view;
    }


    /**
     * onAttach runs before onCreateView, so mContext is already set when rfereshData first builds
     * pages that inflate rows and load images with it.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        HandlerManage.getInstance().removeHandler(HandlerManage.updateType.callNearFragment);
    }

    /**
     * Writes the static field, so the bar set most recently applies to every instance of this
     * fragment.
     */
    public void setBarCallView(BarCallView barCallView) {
        this.barCallView = barCallView;
    }


    /**
     * An empty list shows the default layout and button instead of the pager. The adapter is
     * created once per view (a recreated view has a new pager), with the first non-empty list;
     * after that it is only notified.
     */
    private void rfereshData(){
        //获取呼叫记录
        callInfoList = CallManage.getInstance().getCallData();
        // Five or more records give more than one page; any non-empty list hides the default
        // layout and its button.
        if(callInfoList.size() >0){
            rlay_callnear_main.setVisibility(View.GONE);
            btn_callnear_default.setVisibility(View.GONE);
            if (vpager_callnear_all.getAdapter() == null){
                nearPageAdapter = new CallNearPageAdapter();
                vpager_callnear_all.setAdapter(nearPageAdapter);
            } else {
                // Combined with getItemPosition returning POSITION_NONE, this destroys and
                // rebuilds every instantiated page from the new list.
                nearPageAdapter.notifyDataSetChanged();
            }
        } else{
            rlay_callnear_main.setVisibility(View.VISIBLE);
            btn_callnear_default.setVisibility(View.VISIBLE);
            // With an empty list getCount becomes 0, so notifying removes the old pages behind the
            // now-visible default layout.
            if(nearPageAdapter != null)
                nearPageAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Same reload as rfereshData without the visibility changes; with an empty list it does
     * nothing, so the pages on screen stay as they are.
     */
    private void rfereshName(){
        //获取呼叫记录
        callInfoList = CallManage.getInstance().getCallData();
        if(callInfoList.size() >0) {
            if (nearPageAdapter != null)
                nearPageAdapter.notifyDataSetChanged();
        }
    }


    /**
     * Null until rfereshData first sees a non-empty list; it is then reused for every later
     * refresh.
     */
    private CallNearPageAdapter nearPageAdapter;


    /**
     * Each page is a LinearLayout holding up to five rows built from callInfoList. Pages are
     * rebuilt whenever the adapter is notified, so every row, listener and contact lookup is
     * recreated from the current records.
     */
    class CallNearPageAdapter extends PagerAdapter {

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            LinearLayout llay = new LinearLayout(mContext);

            // Rows for this page are indices position*5 up to but not including position*5+5,
            // capped at the list size. Example: with 12 records, page 2 gets num=10 and size=15,
            // which is capped to 12, so it shows rows 10 and 11.
            int num = position * 5;
            int size = num + 5;
            if (size > callInfoList.size()){
                size = callInfoList.size();
            }
            while (num < size){
                final CallInfo callInfo = callInfoList.get(num);
                // An empty member string asks CallManage to update the session info for this
                // meeting id; the row is still built now from whatever members the record holds.
                if(Tool.isEmpty(callInfo.getMembers())){
                    CallManage.getInstance().updataSessionInfo(callInfo.getMeetingId());
                }
                View view  =  LayoutInflater.from(mContext).inflate(R.layout.call_near_item, null);
                Button btn_nearitem_call = (Button) view.findViewById(R.id.btn_nearitem_call);
                final Button btn_nearitem_more = (Button) view.findViewById(R.id.btn_nearitem_more);
                final RelativeLayout rlay_callnear_more = (RelativeLayout) view.findViewById(R.id.rlay_callnear_more);
                final Button btn_nearitem_addtop = (Button) view.findViewById(R.id.btn_nearitem_addtop);
                Button btn_nearitem_delect = (Button) view.findViewById(R.id.btn_nearitem_delect);
                final TextView tv_nearitem_name = (TextView)view.findViewById(R.id.tv_nearitem_name);
                final ImageView iv_nearitem_status = (ImageView) view.findViewById(R.id.iv_nearitem_status);
                final TextView tv_nearitem_status = (TextView)view.findViewById(R.id.tv_nearitem_status);
                TextView tv_nearitem_time = (TextView)view.findViewById(R.id.tv_nearitem_time);

                // String.split on an empty string returns one empty element, so a record without
                // members falls into the single-member branch below.
                String[] members = callInfo.getMembers().split(";");
                // Single member: the name comes from the contact lookup rather than from the
                // record. A TV contact gets the TV icon and, from a second lookup, its TV number
                // as the name.
                if(members.length == 1){
                    //单人
                    RelativeLayout rlay_nearitem_one = (RelativeLayout) view.findViewById(R.id.rlay_nearitem_one);
                    final ImageView iv_nearitem_one_head1 = (ImageView) view.findViewById(R.id.iv_nearitem_one_head1);
                    final ImageView iv_nearitem_one_from1 = (ImageView) view.findViewById(R.id.iv_nearitem_one_from1);
                    rlay_nearitem_one.setVisibility(View.VISIBLE);

                    ContactsManage.getInstance().getUser(members[0], new ContactsManage.OnGetListener() {
                        @Override
                        public void onSuccess(ContactsInfo contactsInfo) {
                            if(contactsInfo.isTV()){
                                iv_nearitem_one_head1.setImageResource(R.mipmap.cantact_tv_max);
                                // Second lookup by user id; its result only sets the row's name
                                // text to the TV number.
                                ContactsManage.getInstance().getUserNumber(contactsInfo.getUserId(), new ContactsManage.OnGetListener() {
                                    @Override
                                    public void onSuccess(ContactsInfo contactsInfo) {
                                        tv_nearitem_name.setText(contactsInfo.getTvNumber());
                                    }
                                });
                            } else {
                                tv_nearitem_name.setText(contactsInfo.getName());
                                String headUrl = contactsInfo.getHeadUrl();
                                // When the head URL is empty the image view keeps its layout
                                // default; otherwise Glide shows the placeholder while it loads
                                // the circular avatar.
                                if(!Tool.isEmpty(headUrl)){
                                    Glide.with(mContext)
                                            .load(Tool.getYun2winImg(headUrl))
                                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                                            .transform(new GlideCircleTransform(mContext, false))
                                            .placeholder(R.mipmap.default_person_icon)
                                            .into(iv_nearitem_one_head1);
                                }
                            }

                        }
                    });

                } else if (members.length == 2){
                    // Two members: the row name comes from the record, and each member's avatar is
                    // looked up separately.
                    tv_nearitem_name.setText(callInfo.getName());
                    RelativeLayout rlay_nearitem_two = (RelativeLayout) view.findViewById(R.id.rlay_nearitem_two);
                    rlay_nearitem_two.setVisibility(View.VISIBLE);

                    final ImageView iv_nearitem_two_head1 = (ImageView) view.findViewById(R.id.iv_nearitem_two_head1);
                    final ImageView iv_nearitem_two_from1 = (ImageView) view.findViewById(R.id.iv_nearitem_two_from1);
                    ContactsManage.getInstance().getUser(members[0], new ContactsManage.OnGetListener() {
                        @Override
                        public void onSuccess(ContactsInfo contactsInfo) {
                            if(contactsInfo.isTV()){
                                iv_nearitem_two_head1.setImageResource(R.mipmap.cantact_tv_min);
                            } else {
                                String headUrl = contactsInfo.getHeadUrl();
                                if(!Tool.isEmpty(headUrl)){
                                    Glide.with(mContext)
                                            .load(Tool.getYun2winImg(headUrl))
                                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                                            .transform(new GlideCircleTransform(mContext, false))
                                            .placeholder(R.mipmap.default_person_icon)
                                            .into(iv_nearitem_two_head1);
                                }
                            }
                        }
                    });

                    final ImageView iv_nearitem_two_head2 = (ImageView) view.findViewById(R.id.iv_nearitem_two_head2);
                    final ImageView iv_nearitem_two_from2 = (ImageView) view.findViewById(R.id.iv_nearitem_two_from2);
                    ContactsManage.getInstance().getUser(members[1], new ContactsManage.OnGetListener() {
                        @Override
                        public void onSuccess(ContactsInfo contactsInfo) {
                            if(contactsInfo.isTV()){
                                iv_nearitem_two_head2.setImageResource(R.mipmap.cantact_tv_min);
                            } else {
                                String headUrl = contactsInfo.getHeadUrl();
                                if(!Tool.isEmpty(headUrl)){
                                    Glide.with(mContext)
                                            .load(Tool.getYun2winImg(headUrl))
                                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                                            .transform(new GlideCircleTransform(mContext, false))
                                            .placeholder(R.mipmap.default_person_icon)
                                            .into(iv_nearitem_two_head2);
                                }
                            }
                        }
                    });
                } else if (members.length > 2){
                    // Three or more members: the name comes from the record and only the first
                    // three members get avatars; TV members also get the status icon next to their
                    // avatar.
                    tv_nearitem_name.setText(callInfo.getName());
                    RelativeLayout rlay_nearitem_three = (RelativeLayout) view.findViewById(R.id.rlay_nearitem_three);
                    rlay_nearitem_three.setVisibility(View.VISIBLE);

                    final ImageView iv_nearitem_three_head1 = (ImageView) view.findViewById(R.id.iv_nearitem_three_head1);
                    final ImageView iv_nearitem_three_from1 = (ImageView) view.findViewById(R.id.iv_nearitem_three_from1);
                    ContactsManage.getInstance().getUser(members[0], new ContactsManage.OnGetListener() {
                        @Override
                        public void onSuccess(ContactsInfo contactsInfo) {
                            if(contactsInfo.isTV()) {
                                iv_nearitem_three_head1.setImageResource(R.mipmap.cantact_tv_min);
                                iv_nearitem_three_from1.setImageResource(R.mipmap.cantact_status_min);
                            } else {
                                String headUrl = contactsInfo.getHeadUrl();
                                if(!Tool.isEmpty(headUrl)){
                                    Glide.with(mContext)
                                            .load(Tool.getYun2winImg(headUrl))
                                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                                            .transform(new GlideCircleTransform(mContext, false))
                                            .placeholder(R.mipmap.default_person_icon)
                                            .into(iv_nearitem_three_head1);
                                }
                            }
                        }
                    });

                    final ImageView iv_nearitem_three_head2 = (ImageView) view.findViewById(R.id.iv_nearitem_three_head2);
                    final ImageView iv_nearitem_three_from2 = (ImageView) view.findViewById(R.id.iv_nearitem_three_from2);
                    ContactsManage.getInstance().getUser(members[1], new ContactsManage.OnGetListener() {
                        @Override
                        public void onSuccess(ContactsInfo contactsInfo) {
                            if(contactsInfo.isTV()) {
                                iv_nearitem_three_head2.setImageResource(R.mipmap.cantact_tv_min);
                                iv_nearitem_three_from2.setImageResource(R.mipmap.cantact_status_min);
                            } else {
                                String headUrl = contactsInfo.getHeadUrl();
                                if(!Tool.isEmpty(headUrl)){
                                    Glide.with(mContext)
                                            .load(Tool.getYun2winImg(headUrl))
                                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                                            .transform(new GlideCircleTransform(mContext, false))
                                            .placeholder(R.mipmap.default_person_icon)
                                            .into(iv_nearitem_three_head2);
                                }
                            }
                        }
                    });

                    final ImageView iv_nearitem_three_head3 = (ImageView) view.findViewById(R.id.iv_nearitem_three_head3);
                    final ImageView iv_nearitem_three_from3 = (ImageView) view.findViewById(R.id.iv_nearitem_three_from3);
                    ContactsManage.getInstance().getUser(members[2], new ContactsManage.OnGetListener() {
                        @Override
                        public void onSuccess(ContactsInfo contactsInfo) {
                            if(contactsInfo.isTV()) {
                                iv_nearitem_three_head3.setImageResource(R.mipmap.cantact_tv_min);
                                iv_nearitem_three_from3.setImageResource(R.mipmap.cantact_status_min);
                            } else {
                                String headUrl = contactsInfo.getHeadUrl();
                                if(!Tool.isEmpty(headUrl)){
                                    Glide.with(mContext)
                                            .load(Tool.getYun2winImg(headUrl))
                                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                                            .transform(new GlideCircleTransform(mContext, false))
                                            .placeholder(R.mipmap.default_person_icon)
                                            .into(iv_nearitem_three_head3);
                                }
                            }
                        }
                    });

                }



                long currentTime = System.currentTimeMillis();//当前时刻
                long meetingTime = callInfo.getMettingTime();//会议时间
                // Whole minutes and whole hours since the call, both truncated by integer
                // division.
                long MinuteTime = (currentTime - meetingTime) / (60 * 1000);
                long hourTime = (currentTime - meetingTime) / (60 * 60 * 1000);

                // Example: 90 minutes ago gives hourTime 1 and shows "1小时"; exactly 24 hours is
                // not above 24 and shows "24小时"; 25 hours shows "昨天"; more than 48 shows "2天前". A
                // time in the future gives negative values and shows "刚刚".
                if (hourTime > 48){
                    tv_nearitem_time.setText("2天前");
                } else if (hourTime > 24){
                    tv_nearitem_time.setText("昨天");
                } else if (hourTime > 0){
                    tv_nearitem_time.setText(hourTime + "小时");
                } else if (MinuteTime > 0){
                    tv_nearitem_time.setText(MinuteTime + "分钟");
                } else {
                    tv_nearitem_time.setText("刚刚");
                }

                // Only three state strings are recognised; any other value, including null (the
                // equals calls are made on the literals), is shown as not answered.
                String answerState = callInfo.getAnswerState();
                if("callOutAccept".equals(answerState)){
                    tv_nearitem_status.setText("");
                    iv_nearitem_status.setImageResource(R.mipmap.call_near_calloutaccept);
                    tv_nearitem_status.setTextColor(getResources().getColor(R.color.white_50_transparent));
                } else if("callOutRefuse".equals(answerState)){
                    tv_nearitem_status.setText("无人接听");
                    iv_nearitem_status.setImageResource(R.mipmap.call_near_calloutrefuse);
                    tv_nearitem_status.setTextColor(getResources().getColor(R.color.white_50_transparent));
                } else if ("callInAccept".equals(answerState)){
                    tv_nearitem_status.setText("");
                    iv_nearitem_status.setImageResource(R.mipmap.call_near_callinaccept);
                    tv_nearitem_status.setTextColor(getResources().getColor(R.color.white_50_transparent));
                }else {
                    tv_nearitem_status.setText("未接听");
                    iv_nearitem_status.setImageResource(R.mipmap.call_near_callinrefuse);
                    tv_nearitem_status.setTextColor(getResources().getColor(R.color.white_50_transparent));
                }


                // A ";" in the members marks a multi-member record, which opens a member-choice
                // dialog; a single member starts a meeting with the record directly.
                btn_nearitem_call.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        logUtil.d_3(TAG, "点击了 呼叫");
                        if (callInfo.getMembers().contains(";")){
                            DialogChoiceMembers.Builder builder = new DialogChoiceMembers.Builder(mContext, callInfo);
                            DialogChoiceMembers dialog = builder.create();
                            dialog.show();
                        } else {
                            MeetingManage.getInstance().createMeeting(mContext, callInfo);
                        }
                    }
                });

                // Opens the row's popup and moves focus into it; for multi-member records the add
                // button is hidden, matching the key handler below, which only adds single
                // members.
                View.OnClickListener onMoreClick = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(callInfo.getMembers().contains(";")){
                            btn_nearitem_addtop.setVisibility(View.GONE);
                        }
                        rlay_callnear_more.setVisibility(View.VISIBLE);
                        rlay_callnear_more.requestFocus();
                    }
                };
                btn_nearitem_more.setOnClickListener(onMoreClick);

                /**
                 * 两个button上下焦点监听
                 */
                View.OnFocusChangeListener onMoreButtonFocusListener = new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if(!hasFocus){
                            boolean isfocus = false;
                            for(int i=0; i< rlay_callnear_more.getChildCount(); i++){
                                if(rlay_callnear_more.getChildAt(i).hasFocus()){
                                    isfocus = true;
                                    break;
                                }
                            }
                            if(!isfocus){
                                rlay_callnear_more.setVisibility(View.GONE);
                            }
                        }
                    }
                };
                btn_nearitem_addtop.setOnFocusChangeListener(onMoreButtonFocusListener);
                btn_nearitem_delect.setOnFocusChangeListener(onMoreButtonFocusListener);

                /**
                 * 两个button取消点击事件
                 */
                View.OnKeyListener onMoreButtonKeyListener = new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            switch (keyCode) {
                                case KeyEvent.KEYCODE_BACK:
                                    rlay_callnear_more.setVisibility(View.GONE);
                                    btn_nearitem_more.requestFocus();
                                    return true;
                                case KeyEvent.KEYCODE_ENTER:
                                case KeyEvent.KEYCODE_DPAD_CENTER:
                                    switch (v.getId()) {
                                        case R.id.btn_nearitem_addtop:
                                            logUtil.d_3(TAG, "点击了 增加常用联系人");
                                            if(!callInfo.getMembers().contains(";")){
                                                // The whole member string is passed as the user id,
                                                // which is why this runs only when there is no ";".
                                                ContactsManage.getInstance().addUsuallyUser(callInfo.getMembers());
                                            }
                                            break;
                                        case R.id.btn_nearitem_delect:
                                            logUtil.d_3(TAG, "点击了 删除");
                                            // Deletes the record by its meeting id; the pages on
                                            // screen are rebuilt only when a refresh runs.
                                            CallManage.getInstance().delectCallData(callInfo.getMeetingId());
                                            break;
                                    }
                                    rlay_callnear_more.setVisibility(View.GONE);
                                    btn_nearitem_more.requestFocus();
                                    return true;
                            }
                        }
                        return false;
                    }
                };
                btn_nearitem_addtop.setOnKeyListener(onMoreButtonKeyListener);
                btn_nearitem_delect.setOnKeyListener(onMoreButtonKeyListener);

                llay.addView(view);
                num++;
            }
            // Must stay in step with the findViewWithTag lookup in the page-change listener, which
            // searches with an Integer page index.
            llay.setTag(position);// 页码，翻页时按它找页（子视图的次序不是页码）
            container.addView(llay);
            return llay;

        }

        @Override
        public int getCount() {
            // Rounds up to whole pages of five: 0 records give 0 pages, 5 give 1, and 6 give 2.
            return (callInfoList.size() + 4) / 5;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The page object returned by instantiateItem is the LinearLayout itself, so it is
            // removed directly from the container.
            try {
                View view = (View) object;
                container.removeView(view);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemPosition(Object object) {
            // Every page reports as changed, so each notifyDataSetChanged destroys and
            // re-instantiates all pages instead of reusing them.
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Matches the page view against the object returned by instantiateItem, which is that
            // same view.
            return view == object;
        }
    }
}
