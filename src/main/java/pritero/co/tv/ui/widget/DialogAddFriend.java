/*
 * Builds a cancellable dialog that shows one contact and offers to call or add them.
 * Builder.create inflates the layout, fills in the avatar and name, and wires both buttons; the
 * caller must still show the returned dialog. Both buttons mark the contact as a friend and save
 * it through ContactsManage before dismissing, and the call button also starts a meeting with that
 * contact.
 */
package pritero.co.tv.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import pritero.co.base.base.Tool;
import pritero.co.base.base.logUtil;
import pritero.co.base.entities.ContactsInfo;
import pritero.co.tv.R;
import pritero.co.tv.manage.ContactsManage;
import pritero.co.tv.manage.MeetingManage;

public class DialogAddFriend extends Dialog {
    private static String TAG = "DialogAddFriend";

    public DialogAddFriend(Context context) {
        super(context);
    }

    public DialogAddFriend(Context context, int themeResId) {
        super(context, themeResId);
    }

    /**
     * Keeps the context, dialog and contact from the latest create call in fields. The click
     * listeners read these fields when a button is pressed, so a second create on the same Builder
     * changes what an earlier dialog's buttons act on.
     */
    public static class Builder {
        private Context context;
        private DialogAddFriend dialog;
        private ContactsInfo contactsInfo;

        public DialogAddFriend create(final Context mContext, ContactsInfo contacts) {
            this.context = mContext;
            this.contactsInfo = contacts;

            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Uses the Dialog style theme; setCancelable lets Back close the dialog without either
            // action.
            dialog = new DialogAddFriend(mContext, R.style.Dialog);
            dialog.setCancelable(true);

            // Inflated without a parent, so the root view gets its size from the layout parameters
            // passed to addContentView below.
            View layout = inflater.inflate(R.layout.dialog_addfriend, null);

            dialog.addContentView(layout, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT));

            ImageView iv_addfriend_head = (ImageView) layout.findViewById(R.id.iv_addfriend_head);
            final TextView tv_addfriend_name = (TextView) layout.findViewById(R.id.tv_addfriend_name);
            Button btn_addfriend_call = (Button) layout.findViewById(R.id.btn_addfriend_call);
            Button btn_addfriend_add = (Button) layout.findViewById(R.id.btn_addfriend_add);

            // TV contacts show a fixed icon. Their name is filled in later from getUserNumber, so it
            // stays blank until that callback runs.
            if (contactsInfo.isTV()) {
                iv_addfriend_head.setImageResource(R.mipmap.cantact_tv_max);
                ContactsManage.getInstance().getUserNumber(contactsInfo.getUserId(), new ContactsManage.OnGetListener() {
                    @Override
                    public void onSuccess(ContactsInfo info) {
                        tv_addfriend_name.setText(info.getTvNumber());
                    }
                });
            } else {
                tv_addfriend_name.setText(contactsInfo.getName());
                String url = contactsInfo.getHeadUrl();
                // Without a head URL the image view keeps whatever the layout defines. Otherwise
                // Glide loads the converted URL with GlideCircleTransform and shows the default
                // person icon until the load finishes.
                if (!Tool.isEmpty(url)) {
                    Glide.with(mContext).load(Tool.getYun2winImg(url)).transform(new GlideCircleTransform(mContext, false))
                            .placeholder(R.mipmap.default_person_icon).into(iv_addfriend_head);
                }
            }

            btn_addfriend_call.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    logUtil.d_3(TAG, "点击了 呼叫");

                    // Marks the contact as a friend before calling, so calling from this dialog
                    // also adds them.
                    contactsInfo.setFriend(true);
                    ContactsManage.getInstance().updateUser(contactsInfo);
                    MeetingManage.getInstance().createMeeting(context, contactsInfo);
                    dialog.dismiss();
                }
            });
            btn_addfriend_add.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    logUtil.d_3(TAG, "点击了 添加");

                    //添加好友的逻辑--设置友元,更新用户
                    contactsInfo.setFriend(true);
                    ContactsManage.getInstance().updateUser(contactsInfo);

                    dialog.dismiss();
                }
            });

            // Sets the same inflated view as the content, replacing what addContentView attached;
            // the dialog is returned without being shown.
            dialog.setContentView(layout);
            return dialog;
        }

    }
}
