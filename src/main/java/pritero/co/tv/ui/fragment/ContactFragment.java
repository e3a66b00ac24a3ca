/*
 * Shows all contacts in a horizontal RecyclerView through ContactAdapter, or a no-data text when
 * there are none. Contacts are read from ContactsManage when the view is created and again on
 * message 20020 to the handler registered with HandlerManage. The adapter calls handleNext and
 * handlePre as focus moves, and these scroll the list ahead of focus. A flag that is cleared after
 * each move and set again every 300 ms by a self-reposting message allows at most one such move
 * per period. onDestroy sets the exit flag, clears pending messages and unregisters the handler.
 */
package pritero.co.tv.ui.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import pritero.co.base.entities.ContactsInfo;
import pritero.co.tv.R;
import pritero.co.tv.manage.ContactsManage;
import pritero.co.tv.manage.HandlerManage;
import pritero.co.tv.ui.adapter.ContactAdapter;
import pritero.co.tv.ui.widget.RecycleViewDivider;

/**
 * 功能描述：通讯录
 */
public class ContactFragment extends Fragment implements ContactAdapter.OnContactOperationListener{

    /**
     * The message that sets canChangeFocus again and reposts itself every 300 ms.
     */
    private final static int MSG_RESET_BTN_FOCUS_STATE = 9000;
    private List<ContactsInfo> mList = new ArrayList<>();

    private ContactAdapter mAdapter;
    private RecyclerView recyclerView_contact;
    private TextView tv_contact_no_data;

    /**
     * Set to true in onDestroy. While it is true the handler ignores every message, which also
     * ends the reset loop.
     */
    private boolean exit = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_contact,null);

        exit = false;

        HandlerManage.getInstance().addHandler(HandlerManage.updateType.contactFragment, myHandler);

        // Starts the 300 ms reset loop. It keeps reposting itself until onDestroy removes pending
        // messages or exit is set.
        myHandler.sendEmptyMessageDelayed(MSG_RESET_BTN_FOCUS_STATE,300);

        initViews(view);
        initData();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        exit = true;

        mAdapter.setExit(true);

        myHandler.removeCallbacksAndMessages(null);

        HandlerManage.getInstance().removeHandler(HandlerManage.updateType.contactFragment);

    }

    /**
     * 初始化视图
     * @param view
     */
    private void initViews(View view){
        recyclerView_contact = (RecyclerView) view.findViewById(R.id.recyclerView_contact);

        tv_contact_no_data = (TextView) view.findViewById(R.id.tv_contact_no_data);


        LinearLayoutManager manager = new LinearLayoutManager(getActivity(), OrientationHelper.HORIZONTAL, false);
        recyclerView_contact.setLayoutManager(manager);

        RecycleViewDivider divider = new RecycleViewDivider(0, 0);
        recyclerView_contact.addItemDecoration(divider);

        // recyclerView监听
        recyclerView_contact.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // When the RecyclerView itself gains focus, focus is passed to its first child,
                // and handlePre runs for that child's adapter position so the list can scroll back
                // by one or two items.
                if (hasFocus){
                    if (recyclerView_contact.getChildCount() > 0){
                        View view = recyclerView_contact.getChildAt(0);

                        recyclerView_contact.getChildAt(0).requestFocus();

                        int position = recyclerView_contact.getChildAdapterPosition(view);
                        handlePre(position);
                    }
                }
            }
        });

        SpannableString sString = new SpannableString("\u9009\u4e2d\u8054\u7cfb\u4eba\uff0c\u6309\u9065\u63a7\u5668\u83dc\u5355\u952e\uff0c\u7f16\u8f91");
        ForegroundColorSpan span = new ForegroundColorSpan(Color.parseColor("#FFAE00"));
        // Colors characters 10 and 11 of the hint, since the end index 12 is exclusive.
        sString.setSpan(span,10,12, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        TextView tv_contact_menu_des = (TextView) view.findViewById(R.id.tv_contact_menu_des);
        tv_contact_menu_des.setText(sString);
    }

    /**
     * 初始化数据
     */
    private void initData(){

        // The adapter is kept across view recreation and attached to the new RecyclerView. Its
        // exit flag is cleared each time.
        if (mAdapter == null) {
            mAdapter = new ContactAdapter(getActivity(), mList, this);
        }

        mAdapter.setExit(false);
        recyclerView_contact.setAdapter(mAdapter);

        setData();
    }

    /**
     * 添加数据
     */
    private void setData(){

        List<ContactsInfo> list = ContactsManage.getInstance().getAllUser();

        // The list is replaced only when the count differs or a contact shows otherwise (a new
        // name or head, another contact). An update that changes nothing shown leaves the rows,
        // and the focus in them, in place.
        boolean same = mList != null && mList.size() == (list == null ? 0 : list.size());
        for (int i = 0; same && i < mList.size(); i++)
            same = shown(mList.get(i)).equals(shown(list.get(i)));
        if (!same) {
            mList = list;

            // The adapter is given the new list only when both the adapter and the no-data view
            // exist.
            if (mAdapter != null && tv_contact_no_data != null) {
                mAdapter.setList(mList);
            }
        }

        // Visibility follows whichever list is kept. An empty or null list hides the RecyclerView
        // and shows the no-data text.
        boolean empty = (mList == null || mList.size() == 0);
        recyclerView_contact.setVisibility(empty ? View.GONE : View.VISIBLE);
        tv_contact_no_data.setVisibility(empty ? View.VISIBLE : View.GONE);
     }

    /** What a row shows of the contact. */
    private static String shown(ContactsInfo c) {
        // Joins the fields a row displays with "|", so two contacts compare as equal only when all
        // five values match as text.
        return c.getUserId() + "|" + c.getName() + "|" + c.getRemark() + "|" + c.getHeadUrl() + "|" + c.isTV();
    }

    @Override
    public void onRenameContact(ContactsInfo contactsInfo) {
    }

    @Override
    public void onDeleteContact(int position) {
        // 删除联系人
        ContactsManage.getInstance().delectUser(mList.get(position).getUserId());
    }

    @Override
    public boolean handleNext(int position) {
        // While moves are blocked, this returns true. Otherwise it returns false after any scroll
        // and blocks moves until the next reset.
        if (!canChangeFocus){
            return true;
        }

        if (mList != null){
            RecyclerView.LayoutManager manager = recyclerView_contact.getLayoutManager();

            if (manager instanceof LinearLayoutManager){

                int lastPosition= ((LinearLayoutManager)manager).findLastVisibleItemPosition();
                // Scrolls ahead when focus is on the second-to-last visible item and more items
                // follow. For example, with items 0 to 4 visible and focus on 3, the list scrolls
                // to show item 5.
                if (position == lastPosition-1 && position < mList.size()-1){
                    recyclerView_contact.smoothScrollToPosition(position+2);
                }
            }
        }

        canChangeFocus = false;
        return false;
    }

    @Override
    public boolean handlePre(int position) {
        if (!canChangeFocus){
            return true;
        }

        if (mList != null){
            RecyclerView.LayoutManager manager = recyclerView_contact.getLayoutManager();
            if (manager instanceof LinearLayoutManager){

                int firstVisiblePosition = ((LinearLayoutManager)manager).findFirstVisibleItemPosition();
                // This mirrors handleNext. With item 4 first visible, focus on 5 scrolls to 3 and
                // focus on 4 also scrolls to 3. Nothing happens if the target would be below 0.
                if (position == firstVisiblePosition+1){
                    if (position-2 >= 0)
                        recyclerView_contact.smoothScrollToPosition(position-2);

                } else if (position == firstVisiblePosition){
                    if (position-1 >= 0)
                        recyclerView_contact.smoothScrollToPosition(position-1);
                }
            }
        }

        canChangeFocus = false;
        return false;
    }

    private boolean canChangeFocus = true;
    private Handler myHandler = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message msg) {

            // Returning here, before the switch, also stops the reset message from reposting
            // itself.
            if (exit) {
                return false;
            }

            switch (msg.what){

                case 20020:// 刷新

                    setData();
                    break;

                case MSG_RESET_BTN_FOCUS_STATE:
                    canChangeFocus = true;
                    myHandler.sendEmptyMessageDelayed(MSG_RESET_BTN_FOCUS_STATE,300);
                    break;

                default:
                    break;
            }

            return false;
        }
    });
}
