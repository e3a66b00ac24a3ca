/*
 * Lets the user pick which members of a call to include before a meeting is created.
 * Builder.create splits the call's member string on ";" and inflates one focusable row per id.
 * Each row's name and avatar are filled later through ContactsManage callbacks. Clicking a row
 * toggles its selection overlay and adds or removes the id in the shared members list, which
 * create() pre-fills with every id. The OK button joins the selected ids back into the CallInfo,
 * asks MeetingManage to create the meeting, and then closes the dialog.
 */
package pritero.co.tv.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import pritero.co.base.base.Tool;
import pritero.co.base.entities.CallInfo;
import pritero.co.base.entities.ContactsInfo;
import pritero.co.tv.R;
import pritero.co.tv.manage.ContactsManage;
import pritero.co.tv.manage.MeetingManage;

public class DialogChoiceMembers extends Dialog {

    public DialogChoiceMembers(Context context) {
        super(context);
    }

    public DialogChoiceMembers(Context context, int themeResId) {
        super(context, themeResId);
    }

    public static class Builder
    {
        private Context mContext;
        private CallInfo callInfo;
        private List<String> members;
        /**
         * One Animation instance is shared by every row. setFillAfter keeps the zoomed end state
         * while a row stays focused.
         */
        private Animation animationMax;
        /**
         * The ids as parsed from the call. They are kept so the selection list can be pre-filled
         * after the rows are built.
         */
        private String[] memberList;

        public Builder(Context context, CallInfo call)
        {
            mContext = context;
            callInfo = call;
            members = new ArrayList<>();
            animationMax = AnimationUtils.loadAnimation(context, R.anim.members_item_zoom);
            animationMax.setFillAfter(true);
        }

        public DialogChoiceMembers create() {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final DialogChoiceMembers mDialog = new DialogChoiceMembers(mContext, R.style.MemberDialog);
            View layout = inflater.inflate(R.layout.dialog_choice_members, null);
            mDialog.addContentView(layout, new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            final Window window = mDialog.getWindow();
            WindowManager.LayoutParams params = window.getAttributes();
            params.alpha = 1f;
            params.gravity = Gravity.CENTER_HORIZONTAL;

            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            // Full screen width and three fifths of the height. On a screen 1080 pixels high the
            // dialog is 648 pixels high.
            params.height = mContext.getResources().getDisplayMetrics().heightPixels * 3 / 5;
            params.y = 0;// 距离顶部的位置
            params.x = 0;// 距离左边的位置
            window.setAttributes(params);
            mDialog.getWindow().getDecorView().setPadding(0, 0, 0, 0);
            mDialog.getWindow().getDecorView().setMinimumWidth(mContext.getResources().getDisplayMetrics().widthPixels);

            LinearLayout llay_choicemember_all = (LinearLayout)layout.findViewById(R.id.llay_choicemember_all);

            // For "a;b;c" this yields three rows. An empty member string still yields one row,
            // whose id is empty.
            memberList = callInfo.getMembers().split(";");
            for(int i = 0; i < memberList.length; i++)
            {
                // Held in a final local so the click listener below adds or removes this row's own
                // id.
                final String memberid = memberList[i];

                View item = inflater.inflate(R.layout.dialog_choicemember_item, null);
                llay_choicemember_all.addView(item);

                RelativeLayout rlay_choicemember_item = (RelativeLayout) item.findViewById(R.id.rlay_choicemember_item);
                final RelativeLayout rlay_choicemember_seleced = (RelativeLayout) item.findViewById(R.id.rlay_choicemember_seleced);

                final ImageView iv_choicemember_head = (ImageView) item.findViewById(R.id.iv_choicemember_head);
                final ImageView iv_choicemember_from = (ImageView) item.findViewById(R.id.iv_choicemember_from);
                final TextView tv_choicemember_name = (TextView) item.findViewById(R.id.tv_choicemember_name);

                // The callback may arrive after the dialog is shown. Until then the row keeps the
                // layout's default name and image.
                ContactsManage.getInstance().getUser(memberid, new ContactsManage.OnGetListener() {
                    @Override
                    public void onSuccess(ContactsInfo info) {
                        tv_choicemember_name.setText(info.getName());
                        // TV devices get fixed device icons and people get a circular avatar. An
                        // empty head URL leaves the layout's default image in place.
                        if (info.isTV())
                        {
                            iv_choicemember_head.setImageResource(R.mipmap.cantact_tv_max);
                            iv_choicemember_from.setImageResource(R.mipmap.cantact_status_max);
                        } else {
                            String headurl = info.getHeadUrl();
                            if(!Tool.isEmpty(headurl)) {
                                Glide.with(mContext).load(Tool.getYun2winImg(headurl))
                                        .transform(new GlideCircleTransform(mContext, false))
                                        .placeholder(R.mipmap.default_person_icon)
                                        .into(iv_choicemember_head);
                            }
                        }
                    }
                });

                rlay_choicemember_item.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        // Focus marks the current row during remote navigation, so the focused row
                        // zooms in. clearAnimation drops the kept zoom when focus leaves.
                        if(hasFocus){
                            v.startAnimation(animationMax);
                        }else{
                            v.clearAnimation();
                        }
                    }
                });
                rlay_choicemember_item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The overlay's visibility is the row's selection state. remove(Object)
                        // drops the first matching id from members.
                        if (rlay_choicemember_seleced.getVisibility() != View.GONE)
                        {
                            rlay_choicemember_seleced.setVisibility(View.GONE);
                            members.remove(memberid);
                        } else {
                            rlay_choicemember_seleced.setVisibility(View.VISIBLE);
                            members.add(memberid);
                        }
                    }
                });
            }

            Button btn_choicemember_ok = (Button) layout.findViewById(R.id.btn_choicemember_ok);
            btn_choicemember_ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Ids are joined in list order: with members holding "a" and then "c", the
                    // result is "a;c".
                    String memberIds = "";
                    for(int i = 0; i < members.size(); i++) {
                        if(Tool.isEmpty(memberIds)){
                            memberIds = members.get(i);
                        } else{
                            memberIds = memberIds + ";" + members.get(i);
                        }
                    }
                    // With nothing selected, no meeting is created and the call's members are left
                    // unchanged. The dialog closes either way.
                    if(!Tool.isEmpty(memberIds)) {
                        callInfo.setMembers(memberIds);
                        MeetingManage.getInstance().createMeeting(mContext,callInfo);
                    }
                    mDialog.dismiss();
                }
            });

            // This runs before the dialog can be shown, so every id is in the list until its row
            // is clicked. Pressing OK straight away keeps the full member list.
            members.clear();
            for(int i = 0; i < memberList.length; i++) {
                members.add(memberList[i]);
            }
            return mDialog;
        }
    }
}
