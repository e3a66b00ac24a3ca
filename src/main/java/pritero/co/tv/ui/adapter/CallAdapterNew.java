/*
 * Fills a TV call-history list. Each CallInfo row gets an answer-state icon and label, a contact
 * name and avatar, a relative call time and a call button. Time and state text are set during
 * binding. For calls with a single member, the name and avatar arrive later through a
 * ContactsManage lookup callback. The call button carries the row's focus, click and D-pad
 * handling and reports through onItemOperationListener. The constructor must run before any holder
 * is created, because it fills the static row height that MyViewHolder applies to its root view.
 */
package pritero.co.tv.ui.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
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

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import pritero.co.base.base.Tool;
import pritero.co.base.entities.CallInfo;
import pritero.co.base.entities.ContactsInfo;
import pritero.co.tv.R;
import pritero.co.tv.manage.ContactsManage;
import pritero.co.tv.manage.ImageHandler;
import pritero.co.tv.ui.widget.GlideCircleTransform;

public class CallAdapterNew extends RecyclerView.Adapter<CallAdapterNew.MyViewHolder> {

    private Activity mContext;
    private List<CallInfo> mList;
    private onItemOperationListener listener;
    /**
     * Row height in pixels. It is static so the static MyViewHolder can read it; it stays -1 until
     * an adapter is constructed, and each new adapter overwrites it.
     */
    private static int viewHeight = -1;

    public CallAdapterNew(Activity mContext, List<CallInfo> mList, onItemOperationListener onItemOperationsListener) {
        this.mContext = mContext;
        this.listener = onItemOperationsListener;
        this.mList = mList;
        viewHeight = mContext.getResources().getDimensionPixelOffset(R.dimen.dp_1080p_150px);
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with a null parent ignores the layout params of the item XML root, which is
        // why MyViewHolder sets its own width and height.
        return new MyViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_call_contact, null));
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        final CallInfo callInfo = mList.get(position);
        setCallState(holder, callInfo);
        setImageHeaderAndName(holder, callInfo);
        // The suffix shows count plus one, so a stored count of 2 reads "(3次)". A count of 0 or
        // less shows only the relative time.
        if (callInfo.getCount() > 0) {
            holder.tv_call_time_ago.setText(getTime(callInfo)+" ("+(callInfo.getCount()+1)+"次)");
        } else {
            holder.tv_call_time_ago.setText(getTime(callInfo));
        }

        // Focus raises the button text from the 30px dimension to the 36px one and reports the
        // position captured at this bind to the listener.
        holder.btn_call_call.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    holder.btn_call_call.setTextSize(TypedValue.COMPLEX_UNIT_PX,mContext.getResources().getDimensionPixelSize(R.dimen.sp_1080p_36px));
                    if (listener != null) {
                        listener.onItemFocused(position);
                    }
                } else {
                    holder.btn_call_call.setTextSize(TypedValue.COMPLEX_UNIT_PX,mContext.getResources().getDimensionPixelSize(R.dimen.sp_1080p_30px));
                }
            }
        });

        holder.btn_call_call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.callNow(callInfo);
                }
            }
        });
        // Returning true consumes the key. D-pad down on the last row is swallowed so focus cannot
        // leave the bottom of the list, and D-pad left in a one-row list hands focus to the
        // keyboard through the listener. Every other key falls through to default handling.
        holder.btn_call_call.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && position == mList.size() - 1) {
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && mList != null && mList.size() == 1 && listener != null) {
                    listener.onRequestKeyboardFocus();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * 根据当前时间和通话时间,设置显示时间
     */
    private String getTime(CallInfo info) {
        Long usercurrentTime =   System.currentTimeMillis();
        Long time = usercurrentTime - info.getMettingTime();
        // Both units come from the same difference by integer division, so 90 minutes gives minute
        // 90 and hour 1, which the chain below renders as "1小时前".
        long minute =time / (60 * 1000);
        long hour = time / (60 * 60 * 1000);

        // Each range is open at both ends, so differences of exactly 24 or 48 hours, or 72 hours
        // and more, miss every relative branch and reach the date format below. A 30-hour gap
        // gives "昨天".
        if (hour > 48 && hour < 72){
            return  "2天前";
        }else if (hour > 24 && hour < 48){
            return  "昨天";
        }else if (hour > 0 && hour < 24){
            return hour+"小时前";
        } else if (minute > 0 && hour == 0) {
            return minute+"分钟前";
        }else if (minute <=0 && hour == 0){
            return "刚刚";
        }else{
            // Older calls show the date as yyyy-MM-dd. When its year prefix equals the current
            // year, substring(5) drops "yyyy-" and leaves only MM-dd.
            SimpleDateFormat sdf= new SimpleDateFormat("yyyy-MM-dd");
            String currentYear = sdf.format(new Date(System.currentTimeMillis())).substring(0,4);
            String callDate = sdf.format(new Date(info.getMettingTime()));
            String callYear = sdf.format(new Date(info.getMettingTime())).substring(0,4);
            if (currentYear.equals(callYear)){
                return callDate.substring(5,callDate.length());
            }else {
                return callDate;
            }

        }
    }

    /**
     * Members is a semicolon-separated list. Exactly one entry starts an asynchronous lookup that
     * writes "name(tvNumber)" and either a TV icon or a circular 144P avatar into the holder.
     * Several entries show the call's own name with the group-call icon. A null members value
     * leaves name and avatar untouched.
     */
    private void setImageHeaderAndName(final MyViewHolder holder, CallInfo info) {
        String[] members = info.getMembers() == null ? null : info.getMembers().split(";");
        if (members != null && members.length > 0) {
            if (members.length == 1) {
                ContactsManage.getInstance().getUserNumber(members[0], new ContactsManage.OnGetListener() {
                    @Override
                    public void onSuccess(ContactsInfo contactInfo) {
                        holder.tv_call_contact_name.setText(contactInfo.getName() + "(" + contactInfo.getTvNumber() + ")");
                        if (contactInfo.isTV()) {
                            holder.iv_call_contact_head_img.setImageResource(R.mipmap.cantact_tv_min);
                        } else {
                            String headUrl = contactInfo.getHeadUrl();
                            // Only a non-empty URL is converted to a thumbnail address; an empty
                            // one reaches Glide unchanged.
                            if (!Tool.isEmpty(headUrl)) {
                                headUrl = ImageHandler.getThumbnail144P(Tool.getYun2winImg(headUrl));
                            }

                            // The memory cache is skipped while the disk cache keeps every
                            // variant.
                            Glide.with(mContext).load(headUrl).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.ALL).transform(new GlideCircleTransform(mContext, false)).placeholder(R.mipmap.default_person_icon).into(holder.iv_call_contact_head_img);
                        }
                    }
                });
            } else {
                holder.tv_call_contact_name.setText(info.getName());
                holder.iv_call_contact_head_img.setImageResource(R.mipmap.call_muchat);
            }
        }
    }

    /**
     * Selected marks an answered call, enabled marks an outgoing one, and the label is set only
     * for unanswered calls. Any other answerState, including null, is treated as a missed incoming
     * call.
     */
    private void setCallState(MyViewHolder holder, CallInfo info) {
        String str = "";
        boolean bool = false;
        boolean enable = true;
        String answerState = info.getAnswerState();
        if ("callOutAccept".equals(answerState)) {//主叫接听
            bool = true;
        } else if ("callOutRefuse".equals(answerState)) {//主叫无人接听
            str = "无人接听";
        } else if ("callInAccept".equals(answerState)) {//被叫接听
            bool = true;
            enable = false;
        } else {//被叫未接听
            str = "未接听";
            enable = false;
        }

        holder.iv_call_state.setSelected(bool);
        holder.iv_call_state.setEnabled(enable);
        holder.tv_call_call_state.setText(str);
    }

    /**
     * item操作回调
     */
    public interface onItemOperationListener {
        void callNow(CallInfo info);

        /**
         * onItemFocused receives the position as of the last bind. onRequestKeyboardFocus is
         * raised only by D-pad left in a one-row list.
         */
        void onItemFocused(int position);

        void onRequestKeyboardFocus();
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        return mList == null ? 0 : mList.size();
    }

    static class MyViewHolder extends RecyclerView.ViewHolder {
        private ImageView iv_call_state;
        private ImageView iv_call_contact_head_img;
        private TextView tv_call_contact_name;
        private TextView tv_call_call_state;
        private TextView tv_call_time_ago;
        private Button btn_call_call;

        public MyViewHolder(View view) {
            super(view);
            iv_call_state = (ImageView) view.findViewById(R.id.iv_call_state);
            iv_call_contact_head_img = (ImageView) view.findViewById(R.id.iv_call_contact_head_img);
            tv_call_contact_name = (TextView) view.findViewById(R.id.tv_call_contact_name);
            tv_call_call_state = (TextView) view.findViewById(R.id.tv_call_call_state);
            tv_call_time_ago = (TextView) view.findViewById(R.id.tv_call_time_ago);
            btn_call_call = (Button) view.findViewById(R.id.btn_call_call);
            // Width fills the parent, and height is the static viewHeight read from the dimension
            // in the adapter constructor.
            view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, viewHeight));
        }
    }
}
