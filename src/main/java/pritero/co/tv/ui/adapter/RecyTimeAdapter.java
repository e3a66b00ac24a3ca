/*
 * Adapts a list of schedule items into focusable time-range rows for a D-pad driven RecyclerView.
 * Each bind writes a label built from two Tool.getDay calls and stores the bound position in the
 * holder. It also attaches a key listener that stops focus from moving past either end of the
 * list. Click, long click and focus events go through the holder to three optional listeners set
 * by the caller. setData swaps the list and rebinds every row, while setPosition records an index
 * and asks for that one row to be rebound.
 */
package pritero.co.tv.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import pritero.co.base.base.Tool;
import pritero.co.base.httpApi.response.ScheduleListResult;
import pritero.co.tv.R;

public class RecyTimeAdapter extends RecyclerView.Adapter{

    private final String TAG = this.getClass().getSimpleName();
    private View loseView;  //失去焦点的view
    private View hasFocusView;  //获得焦点的view
    private List<View> listView;
    private int mPosition;  //当前位置
    private boolean hasFocusIn;  //view是否获得焦点 true 表示获得焦点。
    private List<ScheduleListResult.ScheduleItem> list;

    public RecyTimeAdapter(List<ScheduleListResult.ScheduleItem> list) {
        this.list = list;
        this.listView = new ArrayList<>();
        hasFocusIn = true;
        mPosition = -1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Makes the RecyclerView itself unfocusable so D-pad focus goes to the item views.
        parent.setFocusable(false);
        // Inflating with a null root drops the item layout's own root params, so full-width,
        // wrap-height params are set by hand on the next line.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.server_recy_time_item, null);
        v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // viewType goes into the holder's position field only until onBindViewHolder overwrites it
        // with the real position.
        return new NenuViewHolder(v, viewType);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        NenuViewHolder t=(NenuViewHolder)holder;
        t.position=position;
        // The label is Tool.getDay(index, "0") and Tool.getDay(index, step) joined by a dash, both
        // taken from the item at this position.
        t.tv_time.setText(Tool.getDay(list.get(position).getIndex(), "0") + "-" + Tool.getDay(list.get(position).getIndex(), list.get(position).getStep()));
        // Consuming LEFT on the first row and RIGHT on the last row keeps focus from leaving the
        // list at its ends. Every other key returns false and is handled normally. The position
        // used is the one captured at this bind.
        t.rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (position == 0 && event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    return true;
                } else if (position + 1 == getItemCount() && event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    return true;
                }
                return false;
            }
        });
        // Every bind appends the row view, so a recycled view can appear in listView more than
        // once.
        listView.add(t.rootView);

    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the adapter can be built before any data arrives.
        return list != null ? list.size() : 0;
    }

    public void setData(List<ScheduleListResult.ScheduleItem> list) {
        this.list = list;
        // Any index recorded by setPosition is reset, because it may not exist in the new list.
        mPosition = -1;
        notifyDataSetChanged();
    }

    public void setPosition(int position) {
        // Indexes at or beyond the item count are ignored; with 5 items, setPosition(5) changes
        // nothing.
        if (position >= getItemCount()) {
            return;
        }
        this.mPosition = position;
        notifyItemChanged(mPosition);
    }

    /**
     * Forwards click, long click and focus change to the adapter's listeners, using the position
     * stored at bind time.
     */
    class NenuViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener, View.OnFocusChangeListener {
        public View rootView;
        public int position;
        public TextView tv_time;

        public NenuViewHolder(View v, int position) {
            super(v);
            rootView=v;
            this.position=position;

            tv_time = (TextView) v.findViewById(R.id.tv_time_item_part);

            rootView.setOnClickListener(this);
            rootView.setOnLongClickListener(this);
            rootView.setOnFocusChangeListener(this);
        }

        @Override
        public void onClick(View v) {
            if (null != recyItemClickListener) {
                recyItemClickListener.onItemClick(position);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if (null != recyItemLongClickListener) {
                return recyItemLongClickListener.onItemLongClick(position);
            }
            // With no listener set, the long press is left unconsumed.
            return false;
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (null != recyFocusChangeListener) {
                recyFocusChangeListener.onFocusChange(position, hasFocus);
            }
        }
    }

    /**
     * 点击事件接口
     */
    public interface OnRecyItemClickListener{
        public void onItemClick(int position);
    }
    private OnRecyItemClickListener recyItemClickListener;

    public void setRecyItemClickListener(OnRecyItemClickListener listener) {
        this.recyItemClickListener = listener;
    }

    /**
     * 长按事件接口
     */
    public interface OnRecyItemLongClickListener{
        public boolean onItemLongClick(int position);
    }
    private OnRecyItemLongClickListener recyItemLongClickListener;

    public void setRecyItemLongClickListener(OnRecyItemLongClickListener listener) {
        this.recyItemLongClickListener = listener;
    }

    /**
     * 焦点改变接口
     */
    public interface OnRecyFocusChangeListener{
        public void onFocusChange(int position ,boolean hasFocus);
    }
    private OnRecyFocusChangeListener recyFocusChangeListener;

    public void setRecyFocusChangeListener(OnRecyFocusChangeListener listener) {
        this.recyFocusChangeListener = listener;
    }

}
