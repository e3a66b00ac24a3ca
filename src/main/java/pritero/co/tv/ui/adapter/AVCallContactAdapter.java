/*
 * Binds the tiles of a contact list for picking members, sized so that five tiles fit across the
 * screen width minus a margin on each side. Each bind sizes the tile and its avatar from the
 * shared viewWH, starts a number lookup through ContactsManage, loads the avatar, and shows the
 * selected mark for ids found in addedMemberIds. Left and right key presses, and the first click
 * on an unselected tile, are passed to the OnKeyDownOperationListener. After setExit(true), number
 * lookups that come back later are ignored.
 */
package pritero.co.tv.ui.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.List;

import pritero.co.base.base.Tool;
import pritero.co.base.entities.ContactsInfo;
import pritero.co.tv.R;
import pritero.co.tv.manage.ContactsManage;
import pritero.co.tv.manage.ImageHandler;
import pritero.co.tv.ui.widget.GlideCircleTransform;

public class AVCallContactAdapter extends RecyclerView.Adapter<AVCallContactAdapter.MyViewHolder> {

    private Activity mContext;
    /**
     * User ids that should show as already selected; it may be null, which means no tile is
     * marked.
     */
    private List<String> addedMemberIds;
    private List<ContactsInfo> mList;
    /**
     * Static, so it is shared by every adapter instance; each constructor overwrites it with a
     * value for the current screen.
     */
    private static int viewWH;
    private OnKeyDownOperationListener listener;
    /**
     * A single animation instance is shared by all tiles; fillAfter keeps a focused tile at its
     * enlarged size until clearAnimation runs.
     */
    private Animation animScale;

    private boolean exit = false;

    public AVCallContactAdapter(Activity mContext, List<String> addedMemberIds, List<ContactsInfo> list, OnKeyDownOperationListener listener) {
        this.mContext = mContext;
        this.addedMemberIds = addedMemberIds;
        this.mList = list;
        this.listener = listener;
        this.animScale = AnimationUtils.loadAnimation(this.mContext, R.anim.members_item_zoom);
        animScale.setFillAfter(true);

        int screenWidth = this.mContext.getResources().getDisplayMetrics().widthPixels;
        int marginWidth = this.mContext.getResources().getDimensionPixelSize(R.dimen.dp_1080p_100px);
        // Width left after a margin on each side, split into five columns. For example, a width of
        // 1920 with a margin of 110 gives (1920 - 220) / 5 = 340 pixels per column.
        viewWH = (screenWidth - (marginWidth * 2)) / 5;
    }

    /**
     * Used to stop lookup callbacks from writing into items once the list is being left; the flag
     * is never reset here.
     */
    public void setExit(boolean exit){
        this.exit = exit;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_avcall_add_member, null);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        // The cast requires the tile's parent in item_avcall_add_member to be a RelativeLayout.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.rl_avcall_addmember_user_info.getLayoutParams();
        // With viewWH = 340, scaleMargin = (int) 25.5 = 25, so the tile is 340 - 50 = 290 pixels
        // square with a 25-pixel margin on every side; the margin leaves room for the zoom
        // animation.
        int scaleMargin = (int)(viewWH * 0.075F);
        layoutParams.width = viewWH - scaleMargin * 2;
        layoutParams.height = layoutParams.width;
        layoutParams.setMargins(scaleMargin, scaleMargin, scaleMargin, scaleMargin);
        holder.rl_avcall_addmember_user_info.setLayoutParams(layoutParams);

        // The avatar side is about 29.75% of the column. For viewWH = 340, that gives (int) 101.15
        // = 101 pixels.
        int headMetrics = (int) (viewWH * 0.85F * 0.35);
        LinearLayout.LayoutParams headLayoutParams = new LinearLayout.LayoutParams(headMetrics, headMetrics);
        holder.iv_avcall_addmember_head.setLayoutParams(headLayoutParams);

        final ContactsInfo contactsInfo = mList.get(position);
        holder.tv_avcall_addmember_name.setText(contactsInfo.getName());
        // Clears any number left by the holder's previous item and tags the view with the current
        // item before the lookup starts, so the tag check in the callback works whether the result
        // arrives at once or later.
        holder.tv_avcall_addmember_number.setText("");
        holder.tv_avcall_addmember_number.setTag(contactsInfo);

        // A new lookup starts on every bind, so scrolling back to an item requests its number
        // again.
        ContactsManage.getInstance().getUserNumber(contactsInfo.getUserId(), new ContactsManage.OnGetListener() {

            @Override
            public void onSuccess(ContactsInfo info) {
                // Results that arrive after setExit(true) are dropped. Otherwise the number is
                // also cached on the item for later use, and shown if the tile still holds it.
                if (!exit){
                    contactsInfo.setTvNumber(info.getTvNumber());
                    if (holder.tv_avcall_addmember_number.getTag() == contactsInfo)
                        holder.tv_avcall_addmember_number.setText(info.getTvNumber());
                }
            }
        });


        holder.rl_avcall_addmember_user_info.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    holder.rl_avcall_addmember_user_info.startAnimation(animScale);
                }else{
                    holder.rl_avcall_addmember_user_info.clearAnimation();
                }
            }
        });
        holder.rl_avcall_addmember_user_info.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only key-down of left and right is forwarded. The listener's return value
                // decides whether the event is consumed. The position passed is the one captured
                // when this holder was bound.
                if ((keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
                        && event.getAction() == KeyEvent.ACTION_DOWN
                        && listener != null) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                        return listener.handPre(position);
                    } else {
                        return listener.handlNext(position);
                    }
                }
                return false;
            }
        });
        holder.rl_avcall_addmember_user_info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null){
                    // The listener hears only the first click on an unselected tile; clicking a
                    // tile that is already selected does nothing, and nothing here deselects it.
                    if (holder.ll_avcall_addmember_select.getVisibility() == View.GONE){
                        holder.ll_avcall_addmember_select.setVisibility(View.VISIBLE);
                        listener.onItemSelected(contactsInfo);
                    }
                }
            }
        });
        // TV contacts always get a fixed icon; other contacts load their avatar from the network.
        if (contactsInfo.isTV()){
            holder.iv_avcall_addmember_head.setImageResource(R.mipmap.cantact_tv_max);
        }else{
            String headUrl = contactsInfo.getHeadUrl();
            String url = headUrl;
            // A null or empty head URL is passed to Glide unchanged; only a non-empty one is
            // converted and reduced to a 240P thumbnail.
            if (!Tool.isEmpty(headUrl)) {
                url = Tool.getYun2winImg(headUrl);
                url = ImageHandler.getThumbnail240P(url);
            }


            // The memory cache is skipped but both source and result are kept on disk, and the
            // image is cropped to a circle; the placeholder shows while it loads.
            Glide.with(mContext)
                    .load(url)
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .transform(new GlideCircleTransform(mContext,false))
                    .placeholder(R.mipmap.default_person_icon)
                    .dontAnimate()
                    .into(holder.iv_avcall_addmember_head);
        }
        // Visibility is set in both branches because holders are recycled and may still show the
        // mark from another contact.
        if (addedMemberIds != null && addedMemberIds.contains(contactsInfo.getUserId())) {
            holder.ll_avcall_addmember_select.setVisibility(View.VISIBLE);
        } else {
            holder.ll_avcall_addmember_select.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return mList == null ? 0 : mList.size();
    }

    static class MyViewHolder extends RecyclerView.ViewHolder {


        private ImageView iv_avcall_addmember_head;
        private TextView tv_avcall_addmember_name, tv_avcall_addmember_number;
        private RelativeLayout rl_avcall_addmember_user_info;
        private LinearLayout ll_avcall_addmember_select;

        public MyViewHolder(View itemView) {
            super(itemView);
            iv_avcall_addmember_head = (ImageView) itemView.findViewById(R.id.iv_avcall_addmember_head);
            tv_avcall_addmember_name = (TextView) itemView.findViewById(R.id.tv_avcall_addmember_name);
            tv_avcall_addmember_number = (TextView)itemView.findViewById(R.id.tv_avcall_addmember_number);
            rl_avcall_addmember_user_info = (RelativeLayout) itemView.findViewById(R.id.rl_avcall_addmember_user_info);
            ll_avcall_addmember_select = (LinearLayout) itemView.findViewById(R.id.ll_avcall_addmember_select);
        }
    }

    /**
     * handPre and handlNext get the bound position and return true to consume the key;
     * onItemSelected gets the contact whose tile was just marked.
     */
    public interface OnKeyDownOperationListener {

        boolean handPre(int position);
        boolean handlNext(int position);
        void onItemSelected(ContactsInfo contactsInfo);
    }
}
