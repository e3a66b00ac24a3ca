/*
 * Lists server items by name in a vertical RecyclerView, passing clicks, long clicks and focus
 * changes to listeners along with the item's position. Holders share focus state: every bound root
 * view is collected in listView. When focus leaves the list, the item it left from is marked
 * selected and remembered, so focus entering again returns there. setPosition marks one item to
 * request focus when it is rebound.
 */
package pritero.co.tv.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import pritero.co.base.httpApi.response.ServerListResult;
import pritero.co.tv.R;

public class RecyMenuAdapter extends RecyclerView.Adapter{
    private final String TAG = this.getClass().getSimpleName();

    //数据源
    private List<ServerListResult.ServerItem> list;
    private List<View> listView;

    private OnRecyItemClickListener recyItemClickListener;
    private OnRecyItemLongClickListener recyItemLongClickListener;
    private OnRecyFocusChangeListener recyFocusChangeListener;

    private View hasFocusView;//上次获得焦点的视图
    private View loseView;//现在失去焦点的视图
    private int mPosition;//记录焦点位置

    public RecyMenuAdapter(List<ServerListResult.ServerItem> list) {
        this.list=list;

        listView = new ArrayList<>();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The list view itself does not take focus, which leaves D-pad focus to the items.
        parent.setFocusable(false);
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.server_recy_menu_item, null);
        // Items fill the list's width and take their content's height, one name per row.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        itemView.setLayoutParams(params);

        return new NenuViewHolder(itemView, viewType);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        NenuViewHolder nenuViewHolder=  (NenuViewHolder) holder;
        // Refreshed on every bind because the click and focus callbacks report this field.
        nenuViewHolder.position=position;

        String menuName= list.get(position).getName();
        nenuViewHolder.tv_type.setText(menuName);

        // mPosition defaults to 0, so the first item requests focus when bound until setPosition
        // picks another.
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
     * Shared by all holders. It starts true, so the first time focus enters the list it is not
     * redirected.
     */
    private boolean hasFocusIn = true;

    class NenuViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener, View.OnFocusChangeListener {
        public View rootView;
        public int position;

        public TextView tv_type;
        public NenuViewHolder(View itemView, int viewType) {
            super(itemView);
            this.rootView = itemView;
            this.position = viewType;

            tv_type = (TextView) itemView.findViewById(R.id.tv_item_name);

            rootView.setOnClickListener(this);
            rootView.setOnLongClickListener(this);

            rootView.setFocusable(true);
            rootView.setOnFocusChangeListener(this);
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
                // Focus is re-entering the list. loseView was set in the same branch that made
                // hasFocusIn false. Moving focus there calls this method again with hasFocusIn
                // true, and that call notifies the listener.
                if(!hasFocusIn){
                    hasFocusIn=true;

                    loseView.setSelected(false);
                    loseView.requestFocus();
                    return;
                }
            }else{
                hasFocusIn=false;
                // If any collected item still has focus, focus has only moved between items and
                // nothing is remembered as left.
                for (int i=0;i<listView.size();i++){
                    if(listView.get(i).hasFocus()){
                        hasFocusIn=true;
                    }
                }

                // The item focus left the list from stays selected, so it reads as the current
                // choice while focus is elsewhere.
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
    public void setData(List<ServerListResult.ServerItem> l) {
        this.list = l;
        notifyDataSetChanged();
    }

    /**
     * 记录 获得焦点位置
     */
    public void setPosition(int position) {
        // Out-of-range positions are ignored. The rebind of that one item performs the focus
        // request.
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
