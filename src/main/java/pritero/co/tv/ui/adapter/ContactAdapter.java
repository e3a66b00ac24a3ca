/*
 * Shows contacts as cards sized so five fit across the screen. Each card shows a name or remark, a
 * TV number filled in by an asynchronous lookup, an avatar and a call button that starts a
 * meeting. The call button's key listener drives the rest: D-pad left and right are offered to
 * OnContactOperationListener, and the menu key opens a per-row overlay. The overlay's rename and
 * delete buttons get their key, focus and click listeners at that moment. Rename runs through a
 * DialogInput, stores the remark via ContactsManage and then notifies the contact fragment's
 * handler.
 */
package pritero.co.tv.ui.adapter;

import android.app.Activity;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.List;

import pritero.co.base.base.Tool;
import pritero.co.base.entities.ContactsInfo;
import pritero.co.tv.R;
import pritero.co.tv.manage.ContactsManage;
import pritero.co.tv.manage.HandlerManage;
import pritero.co.tv.manage.ImageHandler;
import pritero.co.tv.manage.MeetingManage;
import pritero.co.tv.ui.widget.DialogInput;
import pritero.co.tv.ui.widget.GlideCircleTransform;

public class ContactAdapter extends RecyclerView.Adapter<ContactAdapter.MyViewHolder> {

    /**
     * Static so MyViewHolder can size its root view; both values are recomputed in each
     * constructor.
     */
    private static int itemDividerWidth = 0;
    private static int itemWidth;
    private Activity mContext;
    private List<ContactsInfo> mList;
    private OnContactOperationListener operationListener;
    private boolean exit = false;

    public ContactAdapter(Activity mContext, List<ContactsInfo> mList, OnContactOperationListener operationListener) {
        this.mContext = mContext;
        this.mList = mList;
        this.operationListener = operationListener;
        itemDividerWidth = 0;
        // Screen width minus the side margin twice and five dividers, split five ways. On a 1920
        // px screen with a 60 px margin this gives (1920 - 120 - 0) / 5 = 360 px per card.
        itemWidth = (mContext.getResources().getDisplayMetrics().widthPixels -
                mContext.getResources().getDimensionPixelSize(R.dimen.dp_1080p_60px) * 2 - itemDividerWidth * 5) / 5;
    }

    /**
     * Replaces the list reference itself and redraws every row.
     */
    public void setList(List<ContactsInfo> mList) {
        this.mList = mList;
        notifyDataSetChanged();
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MyViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_contact, null));
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        final ContactsInfo contactsInfo = mList.get(position);
        // A non-empty remark takes precedence over the contact's name.
        holder.tv_contact_name.setText(Tool.isEmpty(contactsInfo.getRemark()) ? contactsInfo.getName() : contactsInfo.getRemark());
        // Cleared first so a reused row shows no number until its own lookup returns. The tag is
        // the identity the callback compares against.
        holder.tv_contact_number.setText("");
        holder.tv_contact_number.setTag(contactsInfo);
        ContactsManage.getInstance().getUserNumber(contactsInfo.getUserId(), new ContactsManage.OnGetListener() {
            @Override
            public void onSuccess(ContactsInfo info) {
                // Once setExit(true) is called, late lookup results no longer write into the view,
                // nor into a row that was reused for another contact meanwhile.
                if (!exit && holder.tv_contact_number.getTag() == contactsInfo)
                    holder.tv_contact_number.setText(info.getTvNumber());
            }
        });
        if (contactsInfo.isTV()) {
            holder.iv_contact_head_img.setImageResource(R.mipmap.cantact_tv_max);
        } else {
            String headUrl = contactsInfo.getHeadUrl();
            if (!Tool.isEmpty(headUrl)) {
                // Non-empty URLs become 240P thumbnail addresses. dontAnimate below shows the
                // circular image without a transition.
                headUrl = ImageHandler.getThumbnail240P(Tool.getYun2winImg(headUrl));

            }
            Glide.with(mContext).load(headUrl)
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .transform(new GlideCircleTransform(mContext, false))
                    .placeholder(R.mipmap.default_person_icon).dontAnimate().into(holder.iv_contact_head_img);
        }
        holder.btn_contact_call_now.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts a meeting with this contact directly; no listener callback is involved.
                MeetingManage.getInstance().createMeeting(mContext, contactsInfo);
            }
        });
        setOnKeyListener(holder, position);
    }

    private void setOnKeyListener(MyViewHolder holder, int position) {
        // Reads the contact by position again, so it relies on mList still matching the position
        // just bound.
        final ContactsInfo contactsInfo = mList.get(position);
        final View viewRenameContact = holder.btn_contact_rename;
        final View viewDeleteContact = holder.btn_contact_delete;

        holder.btn_contact_call_now.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acts only on ACTION_DOWN. It shows the overlay, moves focus to rename, then
                // builds and attaches the three listeners for both menu buttons, replacing those
                // from any earlier opening.
                if (keyCode == KeyEvent.KEYCODE_MENU && event.getAction() == KeyEvent.ACTION_DOWN) {
                    //显示菜单栏
                    holder.menuView.setVisibility(View.VISIBLE);
                    viewRenameContact.requestFocus();
                    View.OnKeyListener menuKeyListener = new View.OnKeyListener() {
                        @Override
                        public boolean onKey(View v, int keyCode, KeyEvent event) {
                            // Back closes the menu and returns focus to the call button. Left and
                            // right go to the listener as on the call button, and a false result
                            // lets default focus search move on.
                            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                                holder.menuView.setVisibility(View.GONE);
                                holder.btn_contact_call_now.requestFocus();
                                return true;
                            } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && event.getAction() == KeyEvent.ACTION_DOWN) {
                                return operationListener != null && operationListener.handleNext(position);
                            } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && event.getAction() == KeyEvent.ACTION_DOWN) {
                                return operationListener != null && operationListener.handlePre(position);
                            }

                            return false;
                        }
                    };

                    View.OnFocusChangeListener menuFocusListener = new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            // The menu hides only once focus has left both menu buttons, so moving
                            // between rename and delete keeps it open.
                            if (!viewRenameContact.isFocused() && !viewDeleteContact.isFocused()) {
                                holder.menuView.setVisibility(View.GONE);
                            }
                        }
                    };


                    View.OnClickListener menuClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Focus returns to the call button before the overlay is hidden.
                            holder.btn_contact_call_now.requestFocus();
                            holder.menuView.setVisibility(View.GONE);
                            if (operationListener != null) {
                                switch (v.getId()) {
                                    case R.id.btn_contact_rename:
                                        // The listener is told first and the dialog then opens;
                                        // the remark itself changes only when the dialog's button
                                        // is pressed.
                                        operationListener.onRenameContact(contactsInfo);
                                        final DialogInput dialogInput = new DialogInput.Builder().CreateDialog(mContext);
                                        dialogInput.getTilteView().setText("输入备注名");
                                        dialogInput.getBtnView().setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                String remarkName = dialogInput.getInputView().getText().toString();
                                                // Empty input keeps the dialog open and changes
                                                // nothing. Otherwise the view, the in-memory contact
                                                // and the stored user are updated, and then the
                                                // handler, if registered, is sent the user id.
                                                if (!Tool.isEmpty(remarkName)) {
                                                    holder.tv_contact_name.setText(remarkName);
                                                    dialogInput.dismiss();
                                                    contactsInfo.setRemark(remarkName);
                                                    ContactsManage.getInstance().updateUser(contactsInfo);
                                                    Handler h = HandlerManage.getInstance().getHandler(HandlerManage.updateType.contactFragment);
                                                    if (h != null) {
                                                        // 通知联系人列表备注名已修改
                                                        h.obtainMessage(20020, contactsInfo.getUserId()).sendToTarget();
                                                    }
                                                }
                                            }
                                        });
                                        dialogInput.show();
                                        break;
                                    case R.id.btn_contact_delete:
                                        // Passes the position captured when the row was bound.
                                        operationListener.onDeleteContact(position);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    };
                    viewRenameContact.setOnKeyListener(menuKeyListener);
                    viewRenameContact.setOnFocusChangeListener(menuFocusListener);
                    viewRenameContact.setOnClickListener(menuClickListener);
                    viewDeleteContact.setOnKeyListener(menuKeyListener);
                    viewDeleteContact.setOnFocusChangeListener(menuFocusListener);
                    viewDeleteContact.setOnClickListener(menuClickListener);

                    // Consumes the menu key so no default handling runs for it.
                    return true;

                } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && event.getAction() == KeyEvent.ACTION_DOWN) {
                    // Same left/right routing as inside the menu.
                    return operationListener != null && operationListener.handleNext(position);
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && event.getAction() == KeyEvent.ACTION_DOWN) {
                    return operationListener != null && operationListener.handlePre(position);
                }

                return false;
            }
        });

    }

    /**
     * 操作列表(重命名、删除、左键、右键)回调
     */
    public interface OnContactOperationListener {
        void onRenameContact(ContactsInfo contactsInfo);

        void onDeleteContact(int position);

        /**
         * handleNext and handlePre return true when they consumed the D-pad key, which then stops
         * default focus movement.
         */
        boolean handleNext(int position);

        boolean handlePre(int position);
    }

    @Override
    public int getItemCount() {
        return mList == null ? 0 : mList.size();
    }

    static class MyViewHolder extends RecyclerView.ViewHolder {
        private TextView tv_contact_number;
        private ImageView iv_contact_head_img;
        private TextView tv_contact_name;
        private Button btn_contact_call_now;
        private View menuView;
        private Button btn_contact_rename;
        private Button btn_contact_delete;
        private LinearLayout ll_contact_user_info;

        public MyViewHolder(View view) {
            super(view);
            tv_contact_number = (TextView) view.findViewById(R.id.tv_contact_number);
            iv_contact_head_img = (ImageView) view.findViewById(R.id.iv_contact_head_img);
            tv_contact_name = (TextView) view.findViewById(R.id.tv_contact_name);
            btn_contact_call_now = (Button) view.findViewById(R.id.btn_contact_call_now);
            menuView = view.findViewById(R.id.view_contact_menu);
            btn_contact_rename = (Button) view.findViewById(R.id.btn_contact_rename);
            btn_contact_delete = (Button) view.findViewById(R.id.btn_contact_delete);
            ll_contact_user_info = (LinearLayout) view.findViewById(R.id.ll_contact_user_info);
            // Fixed width from the static itemWidth; height follows the content.
            view.setLayoutParams(new ViewGroup.LayoutParams(itemWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * Nothing in this class resets the flag, so it stays set until changed here; a new adapter
     * starts with false.
     */
    public void setExit(boolean exit) {
        this.exit = exit;
    }
}
