/*
 * Shows the first contact of a search result with a call button and an add button. TV accounts
 * show a fixed device icon and a TV number fetched asynchronously, while people show their name
 * and a circular avatar. Both buttons mark the contact as a friend and store it through
 * ContactsManage before dismissing. Call then starts a meeting with the contact through
 * MeetingManage, and add confirms with a toast.
 */
package pritero.co.tv.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.util.List;

import pritero.co.base.base.MyApplication;
import pritero.co.base.base.Tool;
import pritero.co.base.base.logUtil;
import pritero.co.base.entities.ContactsInfo;
import pritero.co.tv.R;
import pritero.co.tv.manage.ContactsManage;
import pritero.co.tv.manage.MeetingManage;

public class DialogSearchUser extends Dialog {
    private static String TAG = "DialogSearchUser";

    public DialogSearchUser(Context context) {
        super(context);
    }

    public DialogSearchUser(Context context, int theme) {
        super(context, theme);
    }

    public static class Builder{
        private DialogSearchUser dialog;
        /**
         * The single contact that both button listeners change and store.
         */
        private ContactsInfo contactsInfo;
        private Context context;

        public DialogSearchUser create(final Context context, List<ContactsInfo> lists){
            this.context = context;
            // Only the first result is shown. The list must hold at least one entry, since an
            // empty list throws IndexOutOfBoundsException here.
            contactsInfo = lists.get(0);
            dialog = new DialogSearchUser(context,R.style.Dialog);
            // Cancelable, so the back key closes the dialog without marking the contact.
            dialog.setCancelable(true);

            final Window dialogWindow = dialog.getWindow();
            dialogWindow.getDecorView().setPadding(0, 0, 0, 0);

            dialogWindow.setGravity(Gravity.CENTER);
            dialogWindow.setContentView(R.layout.dialog_addfriend);
            WindowManager.LayoutParams lay = dialogWindow.getAttributes();
            lay.width = WindowManager.LayoutParams.MATCH_PARENT; //设置宽度
            lay.height = WindowManager.LayoutParams.MATCH_PARENT; //设置高度
            dialogWindow.setAttributes(lay);

            final ImageView iv = (ImageView)dialogWindow.getDecorView().findViewById(R.id.iv_addfriend_head);
            final TextView tv_nema = (TextView)dialogWindow.getDecorView().findViewById(R.id.tv_addfriend_name);
            Button btn_call = (Button)dialogWindow.getDecorView().findViewById(R.id.btn_addfriend_call);
            Button btn_add = (Button)dialogWindow.getDecorView().findViewById(R.id.btn_addfriend_add);

            // For TV accounts the name view shows the TV number instead of a name. It keeps the
            // layout's text until the lookup's callback sets the number.
            if(contactsInfo.isTV()) {
                iv.setImageResource(R.mipmap.cantact_tv_max);
                ContactsManage.getInstance().getUserNumber(contactsInfo.getUserId(), new ContactsManage.OnGetListener() {
                    @Override
                    public void onSuccess(ContactsInfo info) {
                        tv_nema.setText(info.getTvNumber());
                    }
                });
            } else {
                tv_nema.setText(contactsInfo.getName());
                String headurl = contactsInfo.getHeadUrl();
                // An empty head URL leaves the layout's default image in place.
                if(!Tool.isEmpty(headurl)) {
                    Glide.with(context).load(Tool.getYun2winImg(headurl))
                            .transform(new GlideCircleTransform(context, false))
                            .placeholder(R.mipmap.default_person_icon)
                            .into(iv);
                }
            }

            btn_call.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    logUtil.d_3(TAG,"点击了 呼叫");
                    // The friend flag is set before updateUser so the stored copy is marked. It is
                    // also set before createMeeting, so the meeting uses the updated contact.
                    contactsInfo.setFriend(true);
                    ContactsManage.getInstance().updateUser(contactsInfo);
                    MeetingManage.getInstance().createMeeting(context,contactsInfo);
                    dialog.dismiss();
                }
            });
            btn_add.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    logUtil.d_3(TAG,"点击了 添加");
                    contactsInfo.setFriend(true);
                    ContactsManage.getInstance().updateUser(contactsInfo);
                    dialog.dismiss();
                    // The toast uses the application context, so it stays valid after the dialog
                    // has been dismissed just above.
                    Toast.makeText(MyApplication.getAppContext(),"添加成功",Toast.LENGTH_LONG).show();
                }
            });

            return dialog;
        }
    }
}
