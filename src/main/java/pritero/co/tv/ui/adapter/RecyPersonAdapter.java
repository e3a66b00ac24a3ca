/*
 * Shows experts as a horizontal row of avatars and names, passing clicks, long clicks and focus
 * changes to listeners along with the item's position. Each bind loads the avatar, blocks D-pad
 * moves past either end of the row, and appends the root view to listView. Holders share focus
 * state through that list: when focus leaves the row, the item it left from is kept selected in
 * loseView, and focus entering again is sent back to it. Unlike a zero default, mPosition starts
 * at -1, so no item asks for focus until setPosition names one.
 */
package pritero.co.tv.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import pritero.co.base.base.Tool;
import pritero.co.base.httpApi.response.PersonListResult;
import pritero.co.tv.R;
import pritero.co.tv.ui.widget.GlideRoundTransform;

public class RecyPersonAdapter extends RecyclerView.Adapter{
    private final String TAG = this.getClass().getSimpleName();

    //数据源
    private List<PersonListResult.ExpertItem> list;
    private List<View> listView;


    private OnRecyItemClickListener recyItemClickListener;
    private OnRecyItemLongClickListener recyItemLongClickListener;
    private OnRecyFocusChangeListener recyFocusChangeListener;

    private View hasFocusView;//上次获得焦点的视图
    private View loseView;//现在失去焦点的视图
    private int mPosition;//记录焦点位置

    private Context mContext;
    public RecyPersonAdapter(Context mContext,List<PersonListResult.ExpertItem> list) {
        this.mContext=mContext;
        this.list=list;

        listView = new ArrayList<>();
        // -1 matches no position, so binding alone never moves focus.
        mPosition=-1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The RecyclerView itself is made unfocusable so that D-pad focus goes to the item views.
        parent.setFocusable(false);
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.server_recy_person_item, null);
        // Each card is as wide as its content and fills the row's height.
        itemView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.MATCH_PARENT));

        return new NenuViewHolder(itemView, viewType);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        NenuViewHolder nenuViewHolder=  (NenuViewHolder) holder;
        // Refreshed on every bind because the click and focus callbacks report this field.
        nenuViewHolder.position=position;

        nenuViewHolder.tv_name.setText(list.get(position).getName());

        String photo= list.get(position).getAvatarUrl();
        // Only non-empty avatar URLs are loaded, through Tool.getYun2winImg. The default person
        // icon shows while loading, on failure and without a URL, and corners are rounded with
        // radius 10.
        if( !Tool.isEmpty(photo)){
            Glide.with(mContext).load(Tool.getYun2winImg(photo))
                    .placeholder(R.mipmap.default_person_icon).error(R.mipmap.default_person_icon)
                    .transform(new GlideRoundTransform(mContext,10)).into(nenuViewHolder.iv_head);
        } else {
            // A reused holder may still show, or still be loading, another person's photo.
            Glide.clear(nenuViewHolder.iv_head);
            nenuViewHolder.iv_head.setImageResource(R.mipmap.default_person_icon);
        }

        nenuViewHolder.rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // Consumes LEFT on the first card and RIGHT on the last, keeping focus inside the
                // row. With 5 experts, card 4 consumes RIGHT. The position is the one captured at
                // this bind.
                if(position==0 && keyEvent.getAction()==KeyEvent.ACTION_DOWN&& keyCode==KeyEvent.KEYCODE_DPAD_LEFT){
                    return true;
                }

                if(position+1==getItemCount() && keyEvent.getAction()==KeyEvent.ACTION_DOWN&& keyCode==KeyEvent.KEYCODE_DPAD_RIGHT){
                    return true;
                }

                return false;
            }
        });

        // Only true after setPosition, because mPosition is -1 until then and after each setData.
        if(mPosition==position){
            nenuViewHolder.rootView.requestFocus();
        }

        listView.add(nenuViewHolder.rootView);
    }


    @Override
    public int getItemCount() {
        return list != null ? list.size() : 0;
    }

    /**
     * Shared by all holders. It starts true, so the first focus entering the row is not
     * redirected.
     */
    private boolean hasFocusIn = true;

    class NenuViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener, View.OnFocusChangeListener {
        public View rootView;
        public int position;

        public ImageView iv_head;
        public TextView tv_name;
        public NenuViewHolder(View itemView, int viewType) {
            super(itemView);
            this.rootView = itemView;
            this.position = viewType;

            iv_head = (ImageView) itemView.findViewById(R.id.iv_person_item_head);
            tv_name=(TextView)itemView.findViewById(R.id.tv_person_item_name);

            this.rootView.setOnClickListener(this);
            this.rootView.setOnLongClickListener(this);

            // Items are enabled and focusable so D-pad focus and clicks can reach each card.
            this.rootView.setEnabled(true);//按钮可点击
            this.rootView.setFocusable(true);
            this.rootView.setOnFocusChangeListener(this);
        }

        @Override
        public void onClick(View view) {
            if (recyItemClickListener != null) {
                recyItemClickListener.onItemClick(position);
            }
        }

        @Override
        public boolean onLongClick(View view) {
            //长按
            if (recyItemLongClickListener != null) {
                return recyItemLongClickListener.onItemLongClick(position);
            }

            return false;
        }

        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            if(hasFocus){
                // Focus is returning to the row. loseView was set in the same branch that cleared
                // hasFocusIn. Its requestFocus re-enters this method with hasFocusIn true, and
                // that call notifies the listener, so the listener sees the remembered card rather
                // than the card where focus first landed.
                if(!hasFocusIn){
                    hasFocusIn=true;

                    loseView.setSelected(false);
                    loseView.requestFocus();
                    return;
                }
            }else{
                hasFocusIn=false;
                // If any collected card still has focus, focus only moved along the row. Duplicate
                // entries from repeated binds do not change this result.
                for (int i=0;i<listView.size();i++){
                    if(listView.get(i).hasFocus()){
                        hasFocusIn=true;
                    }
                }

                // Focus left the row, so the card keeps a selected look marking where focus will
                // return.
                if(!hasFocusIn){
                    view.setSelected(true);
                }
                loseView=view;
            }

            if (recyFocusChangeListener != null) {
                recyFocusChangeListener.onFocusChange(position, hasFocus);
            }
        }
    }

    /**
     * 刷新数据
     */
    public void setData(List<PersonListResult.ExpertItem> l) {
        this.list = l;
        // A new list drops the old focus target, so no card of the new data requests focus on
        // bind.
        mPosition=-1;
        notifyDataSetChanged();
    }

    /**
     * 记录 获得焦点位置
     */
    public void setPosition(int position) {
        // Positions at or past the count are ignored. Rebinding that one item makes its bind
        // request focus.
        if (position < getItemCount()) {
            this.mPosition = position;
            notifyItemChanged(mPosition);
        }
    }

    /***** 点击事件回调  ***/
    public void setRecyItemClickListener(OnRecyItemClickListener l){
        this.recyItemClickListener=l;
    }
    public void setRecyItemLongClickListener(OnRecyItemLongClickListener l){
        this.recyItemLongClickListener=l;
    }
    public void setRecyFocusChangeListener(OnRecyFocusChangeListener l){
        this.recyFocusChangeListener=l;
    }
    /*** 点击事件接口*/
    public interface OnRecyItemClickListener{
        public void onItemClick(int position);
    }
    public interface OnRecyItemLongClickListener{
        public boolean onItemLongClick(int position);
    }
    public interface OnRecyFocusChangeListener{
        public void onFocusChange(int position,boolean hasFocus);
    }
}
