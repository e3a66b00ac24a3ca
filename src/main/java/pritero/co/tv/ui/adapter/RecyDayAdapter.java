/*
 * Shows a row of dates for D-pad navigation, each as month.day, with a relative-day label on the
 * first four. Focus state is shared by all holders. Each bind appends the item's root view to
 * listView, and onFocusChange checks that list to tell focus moving between items apart from focus
 * leaving the row. When focus leaves, the item it left from is marked selected and kept in
 * loseView. When focus next enters on any item, it is sent back to that item. setPosition marks an
 * item to request focus when it is next bound.
 */
package pritero.co.tv.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import pritero.co.tv.R;

public class RecyDayAdapter extends RecyclerView.Adapter{
    private final String TAG = this.getClass().getSimpleName();

    //数据源
    private List<Date> list;
    private List<View> listView;

    private OnRecyItemClickListener recyItemClickListener;
    private OnRecyItemLongClickListener recyItemLongClickListener;
    private OnRecyFocusChangeListener recyFocusChangeListener;

    private View hasFocusView;//上次获得焦点的视图
    private View loseView;//现在失去焦点的视图
    private int mPosition;//记录焦点位置

    public RecyDayAdapter(List<Date> list) {
        this.list=list;

        listView = new ArrayList<>();
    }

    /**
     * Month and day are formatted with two digits each, so 5 March shows as 03.05.
     */
    SimpleDateFormat format = new SimpleDateFormat("MM.dd");

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The RecyclerView itself is made unfocusable so that D-pad focus lands on the items.
        parent.setFocusable(false);
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.server_recy_day_item, null);
        // Each item is as wide as its content and as tall as the row, with 20 px of margin after
        // it to space the dates apart.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.setMargins(0, 0, 20, 0);
        itemView.setLayoutParams(params);

        return new NenuViewHolder(itemView, viewType);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        NenuViewHolder nenuViewHolder=  (NenuViewHolder) holder;
        // The position is refreshed on every bind because the click and focus callbacks report
        // this field.
        nenuViewHolder.position=position;

        nenuViewHolder.tv_date.setText(format.format(list.get(position)));

        // Only positions 0 to 3 get a relative-day label. Later positions clear it, as a reused
        // holder may still show the label of an earlier day.
        switch (position){
            case 0:
                nenuViewHolder.tv_today.setText("今天");
                break;
            case 1:
                nenuViewHolder.tv_today.setText("明天");
                break;
            case 2:
                nenuViewHolder.tv_today.setText("后天");
                break;
            case 3:
                nenuViewHolder.tv_today.setText("大后天");
                break;
            default:
                nenuViewHolder.tv_today.setText("");
                break;
        }

        // mPosition starts at 0, so the first date requests focus when bound unless setPosition
        // chose another item.
        if(mPosition==position){
            nenuViewHolder.rootView.requestFocus();
        }

        nenuViewHolder.rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // LEFT on the first item and RIGHT on the last are consumed, so focus cannot leave
                // either end of the row. With 7 dates, item 6 consumes RIGHT.
                if(position==0 && keyEvent.getAction()==KeyEvent.ACTION_DOWN&& keyCode==KeyEvent.KEYCODE_DPAD_LEFT){
                    return true;
                }

                if(position+1==getItemCount() && keyEvent.getAction()==KeyEvent.ACTION_DOWN&& keyCode==KeyEvent.KEYCODE_DPAD_RIGHT){
                    return true;
                }

                return false;
            }
        });

        listView.add(nenuViewHolder.rootView);
    }


    @Override
    public int getItemCount() {
        return list != null ? list.size() : 0;
    }

    /**
     * Starts true, so the first focus the row ever receives is not redirected.
     */
    private boolean hasFocusIn = true;

    class NenuViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener, View.OnFocusChangeListener {
        public View rootView;
        public int position;

        public TextView tv_date,tv_today;

        public NenuViewHolder(View itemView, int viewType) {
            super(itemView);
            this.rootView = itemView;
            this.position = viewType;

            tv_date = (TextView) itemView.findViewById(R.id.tv_day_item_date);
            tv_today=(TextView)itemView.findViewById(R.id.tv_day_item_day);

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
                // Focus has come back into the row after leaving it. hasFocusIn only turns false
                // in the branch that also sets loseView, so loseView is set here. Requesting focus
                // on it fires this method again for that item, now with hasFocusIn true, and that
                // call notifies the listener.
                if(!hasFocusIn){
                    hasFocusIn=true;

                    loseView.setSelected(false);
                    loseView.requestFocus();
                    return;
                }
            }else{
                hasFocusIn=false;
                // Another bound item holding focus means focus is only moving within the row. A
                // root view may appear in listView more than once, which does not change the
                // result.
                for (int i=0;i<listView.size();i++){
                    if(listView.get(i).hasFocus()){
                        hasFocusIn=true;
                    }
                }

                // Focus has left the row entirely, so this item stays highlighted as the one to
                // return to.
                if(!hasFocusIn){
                    view.setSelected(true);
                }
                loseView=view;
            }

            // Redirected gains return early above, so the listener hears about the saved item, not
            // about the item where focus first landed.
            if (recyFocusChangeListener != null) {
                recyFocusChangeListener.onFocusChange(position, hasFocus);
            }
        }
    }

    /**
     * 刷新数据
     */
    public void setData(List<Date> l) {
        this.list = l;
        notifyDataSetChanged();
    }

    /**
     * 记录 获得焦点位置
     */
    public void setPosition(int position) {
        // Positions at or past the count are ignored. notifyItemChanged rebinds only that item,
        // and its bind then requests focus.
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
