/*
 * A dialog that shows a title bar over a non-swiping pager of contact pages for adding members to
 * a channel. Item selections in the title bar switch the pager page. The pager's adapter receives
 * the member ids and channel id from the arguments, and the back key notifies an outside listener.
 * onAttach has to run before onCreateView and onStart, since both read resources through the
 * context it stores.
 */
package pritero.co.tv.ui.widget;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import java.util.ArrayList;
import java.util.List;

import pritero.co.tv.R;
import pritero.co.tv.ui.adapter.AddPagerAdapter;

/**
 * The constructor's arguments are kept in the fragment's arguments Bundle, so a dialog the system
 * restores through the no-arg constructor still has them.
 */
@SuppressLint("ValidFragment")
public class DialogAddMembers extends DialogFragment {

    /**
     * Set in onAttach; null until then.
     */
    private Context mContext;

    private OnActionListener actionListener;
    private BarAddView bav_addmember_title;
    private NoScrollViewPager vp_addmember_contacts;

    //群组群成员
    private List<String> memberIds;
    //房间ID
    private String channelId;

    private Animation animationMax;

    public DialogAddMembers() {
    }

    /**
     * The list is copied into a new ArrayList, the type Bundle stores string lists as, so later
     * changes to the caller's list do not reach the dialog.
     */
    public DialogAddMembers(List<String> memberIds, String channelId) {

        Bundle args = new Bundle();
        args.putStringArrayList("memberIds", memberIds == null ? null : new ArrayList<String>(memberIds));
        args.putString("channelId", channelId);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The no-title feature has to be requested before the dialog gets its content, which the
        // fragment sets only after onCreateView returns.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Expects arguments to be set, as the two-argument constructor does; a null member list is
        // passed on to the adapter as null.
        memberIds = getArguments().getStringArrayList("memberIds");
        channelId = getArguments().getString("channelId");

        animationMax = AnimationUtils.loadAnimation(mContext, R.anim.members_item_zoom);
        animationMax.setFillAfter(true);

        View view = inflater.inflate(R.layout.dialog_add_members, container);

        bav_addmember_title = (BarAddView) view.findViewById(R.id.bav_addmember_title);
        vp_addmember_contacts = (NoScrollViewPager) view.findViewById(R.id.vp_addmember_contacts);
        bav_addmember_title.setItemSelectListener(new BarAddView.OnItemSelectListener() {
            @Override
            public void onItemSelect(int pos) {
                vp_addmember_contacts.setCurrentItem(pos);
            }
        });

        // The child fragment manager makes the pages belong to this dialog rather than to the host
        // activity.
        vp_addmember_contacts.setAdapter(new AddPagerAdapter(getChildFragmentManager(), memberIds, channelId));

        bav_addmember_title.initFocus(0);

        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                // 响应返回键退出事件
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (actionListener != null) {
                        actionListener.onDismiss();
                    }
                }
                // Returning false leaves the key unconsumed, so the dialog's own back handling
                // still runs after onDismiss is called.
                return false;
            }
        });
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        final Dialog dialog = getDialog();

        if (dialog != null) {
            //获取窗口对象
            Window mWindow = dialog.getWindow();
            //通过mWindow获取LayoutParams
            WindowManager.LayoutParams attributes = mWindow.getAttributes();

            attributes.alpha = 1;
            attributes.gravity = Gravity.CENTER_HORIZONTAL;
            attributes.width = WindowManager.LayoutParams.MATCH_PARENT;
            // Example: on a 1080 px tall screen the dialog is 1080 * 3 / 5 = 648 px tall;
            // multiplying before dividing keeps integer rounding to the last step.
            attributes.height = mContext.getResources().getDisplayMetrics().heightPixels * 3 /5;
            attributes.y = 0;
            attributes.x = 0;

            mWindow.setAttributes(attributes);
            // Clearing the decor padding and setting the minimum width lets the content span the
            // full screen width.
            mWindow.getDecorView().setPadding(0, 0, 0, 0);
            mWindow.getDecorView().setMinimumWidth(mContext.getResources().getDisplayMetrics().widthPixels);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.mContext = context;
    }

    public void setActionListener(OnActionListener l) {
        this.actionListener = l;
    }

    public interface OnActionListener {

        void onDismiss();
    }
}
