/*
 * Shows a user's files as a focusable grid. For each file it picks an icon text or image and a
 * colored rounded tile from the extension, or loads a rounded thumbnail for images. Key handling
 * on each item runs a delete mode shared by the whole adapter: MENU marks the focused item, ENTER
 * or CENTER then reports it to the listener for deletion, and BACK leaves the mode. setShowData
 * replaces the list only when the sequence of ids changed, and deleteItem removes one row and
 * rebinds the rows after it. A focused item plays a zoom animation that holds until focus leaves.
 */
package pritero.co.tv.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.y2w.uikit.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;

import pritero.co.base.base.Tool;
import pritero.co.base.httpApi.response.UserFileResult;
import pritero.co.tv.R;
import pritero.co.tv.manage.ImageHandler;
import pritero.co.tv.ui.widget.GlideRoundTransform;
import pritero.co.tv.ui.widget.RoundImageDrawable;

/**
 * 描述：文件管理
 */
public class RecyclerGridFileAdapter extends RecyclerView.Adapter<RecyclerGridFileAdapter.ViewHolder> {

    private Context mContext;
    private LayoutInflater inflater;
    private List<UserFileResult.UserFileItem> allDataList;
    /**
     * A single Animation instance is shared by every item. fillAfter keeps the zoomed state after
     * it ends, until clearAnimation runs on focus loss.
     */
    private Animation animationMax;
    /**
     * One flag for the whole adapter, read and written by every row's key listener.
     */
    private boolean isDeleteState;  //文件是否处于删除状态 true 删除状态

    public RecyclerGridFileAdapter(Context context){
        mContext = context;
        inflater = LayoutInflater.from(mContext);
        allDataList = new ArrayList<>();
        animationMax = AnimationUtils.loadAnimation(mContext, R.anim.item_animation_zoom);
        animationMax.setFillAfter(true);
        isDeleteState = false;
    }

    @Override
    public RecyclerGridFileAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating against the parent without attaching keeps the item layout's own size params.
        View view = inflater.inflate(R.layout.file_gridview_item, parent, false);
        return new RecyclerGridFileAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        //判断非空
        if (null != holder) {
            UserFileResult.UserFileItem fileItem = allDataList.get(position);
            if (null != fileItem) {

                String name = fileItem.getName();
                if (!Tool.isEmpty(name)) {
                    holder.name.setText(name);
                }

                String ext = fileItem.getExt();
                // When the item has no extension, the text after the last dot of the name is used
                // in lower case. For example, the name "Plan.DOCX" gives "docx". A null name or a
                // name without a dot leaves ext unchanged for the checks below.
                if (StringUtil.isEmpty(ext)) {
                    if (null != name && name.lastIndexOf(".") >= 0) {
                        ext = name.substring(name.lastIndexOf(".") + 1).toLowerCase();
                    }
                }

                // Cancels any pending Glide load on this recycled thumbnail, so an image requested
                // for an earlier file cannot land on this tile.
                Glide.clear(holder.thumbnail);
                //根据文件类型改变图标和背景色
                if (StringUtil.isAudioWithSuffixName(ext)) {        //音频
                    holder.icon.setText("");
                    holder.icon.setBackgroundResource(R.mipmap.file_icon_audio);
                    holder.thumbnail.setImageDrawable(new RoundImageDrawable(240, 240, Color.parseColor("#c12c7a"),10));

                } else if (StringUtil.isXlsFileWithSuffixName(ext)) {       //excel
                    holder.icon.setText("X");
                    holder.icon.setBackground(null);
                    holder.thumbnail.setImageDrawable(new RoundImageDrawable(240, 240, Color.parseColor("#247948"),10));

                } else if (StringUtil.isTxtFileWithSuffixName(ext)) {       //txt
                    holder.icon.setText("T");
                    holder.icon.setBackground(null);
                    holder.thumbnail.setImageDrawable(new RoundImageDrawable(240, 240, Color.parseColor("#b6b6b6"),10));

                } else if (StringUtil.isDocFileWithSuffixName(ext)) {       //word
                    holder.icon.setText("W");
                    holder.icon.setBackground(null);
                    holder.thumbnail.setImageDrawable(new RoundImageDrawable(240, 240, Color.parseColor("#3776cb"),10));

                } else if (StringUtil.isVideoWithSuffixName(ext)) {         //视频
                    holder.icon.setText("");
                    holder.icon.setBackgroundResource(R.mipmap.file_icon_video);
                    holder.thumbnail.setImageDrawable(new RoundImageDrawable(240, 240, Color.parseColor("#6b337c"),10));

                } else if (StringUtil.isPPTFileWithSuffixName(ext)) {       //ppt
                    holder.icon.setText("P");
                    holder.icon.setBackground(null);
                    holder.thumbnail.setImageDrawable(new RoundImageDrawable(240, 240, Color.parseColor("#df613b"),10));


                } else if (StringUtil.isPdfFileWithSuffixName(ext)) {       //pdf
                    holder.icon.setText("PDF");
                    holder.icon.setBackground(null);
                    holder.thumbnail.setImageDrawable(new RoundImageDrawable(240, 240, Color.parseColor("#cb3748"),10));


                } else if (StringUtil.isZIPFileWithSuffixName(ext)) {       //zip
                    holder.icon.setText("RAR");
                    holder.icon.setBackground(null);
                    holder.thumbnail.setImageDrawable(new RoundImageDrawable(240, 240, Color.parseColor("#999999"),10));

                } else if ("wb".equals(ext)) {                              //白板
                    holder.icon.setText("WB");
                    holder.icon.setBackground(null);
                    holder.thumbnail.setImageDrawable(new RoundImageDrawable(240, 240, Color.parseColor("#08321e"),10));

                } else if (StringUtil.isImageWithSuffixName(ext)) {         //图片
                    holder.icon.setText("");
                    holder.icon.setBackground(null);
                    String url = fileItem.getUrl();
                    if (!Tool.isEmpty(url)) {
                        // The url is stored under an id key rather than the plain view tag, which
                        // Glide uses to track its request on the view.
                        holder.thumbnail.setTag(R.id.image_tag, url);
                        // Loads the 360P thumbnail of the resolved url with rounded corners,
                        // showing the same loading image while waiting and on error.
                        Glide.with(mContext)
                                .load(ImageHandler.getThumbnail360P(Tool.getYun2winImg(url)))
                                .transform(new GlideRoundTransform(mContext,15))
                                .placeholder(R.mipmap.slideloading)
                                .error(R.mipmap.slideloading)
                                .into(holder.thumbnail);
                    }
                    // Image tiles show no file name.
                    holder.name.setText("");

                } else {                                                    //其他: 布局的空白样子
                    // Unknown types get no icon text, no background and no thumbnail, leaving the
                    // blank layout.
                    holder.icon.setText("");
                    holder.icon.setBackground(null);
                    holder.thumbnail.setImageDrawable(null);
                }
            }

            //点击事件
            holder.rlay_file_item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (null != mOnRecyFileListener) {
                        mOnRecyFileListener.onItemClickListener(position);
                    }
                }
            });

            //按键事件
            holder.rlay_file_item.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        switch (event.getKeyCode()) {
                            case KeyEvent.KEYCODE_DPAD_CENTER:
                            case KeyEvent.KEYCODE_ENTER:
                                // In delete mode, ENTER or CENTER reports the position for
                                // deletion, hides this item's mark and leaves the mode. Outside
                                // delete mode the key is not consumed, so the view's own click
                                // handling reaches the click listener above.
                                if (isDeleteState) {
                                    if (null != mOnRecyFileListener) {
                                        mOnRecyFileListener.onItemDelect(position);
                                    }
                                    // The delete mark is looked up inside the item view that got
                                    // the key, so it must sit within rlay_file_item.
                                    View view = v.findViewById(R.id.iv_file_item_delete);
                                    if (null != view) {
                                        view.setVisibility(View.GONE);
                                    }
                                    isDeleteState = false;
                                    return true;
                                }
                                break;
                            case KeyEvent.KEYCODE_MENU:
                                // MENU turns on delete mode for the whole adapter and shows the
                                // mark on the item that has focus.
                                isDeleteState = true;
                                View view = v.findViewById(R.id.iv_file_item_delete);
                                if (null != view) {
                                    view.setVisibility(View.VISIBLE);
                                }
                                break;
                            case KeyEvent.KEYCODE_BACK:
                                if (isDeleteState) {
                                    View mark = v.findViewById(R.id.iv_file_item_delete);
                                    if (null != mark) {
                                        mark.setVisibility(View.GONE);
                                    }
                                    isDeleteState = false;
                                    return true;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    // Returning the flag consumes every other key while delete mode is on, D-pad
                    // moves included, so focus stays on the marked item. Outside delete mode these
                    // keys pass on.
                    return isDeleteState;
                }
            });

            // Focus gain starts the shared zoom animation on this item. Focus loss clears it,
            // which also drops the held zoomed state.
            holder.rlay_file_item.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        v.startAnimation(animationMax);
                    } else {
                        v.clearAnimation();
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return allDataList == null ? 0 : allDataList.size();
    }

    /**
     * 显示所有文件列表（包括新增等情况）
     */
    public void setShowData(List<UserFileResult.UserFileItem> showData) {
        // A refresh happens only when the size or any id at the same index differs. For example,
        // stored ids [a, b] against new ids [a, c] cause a reload, while an identical id sequence
        // keeps the current list even if names or urls changed.
        int tag = allDataList.size() == showData.size() ? 0 : 1;
        if (tag == 0) {
            for (int i = 0; i < allDataList.size(); i++) {
                if (!allDataList.get(i).getId().equals(showData.get(i).getId())) {
                    tag = 1;
                    break;
                }
            }
        }
        if (tag == 1) {
            allDataList.clear();
            allDataList.addAll(showData);
            notifyDataSetChanged();
        }
    }

    public void deleteItem(int position){
        // Removes the row, then rebinds every row after it so their captured positions shift down.
        // For example, deleting index 1 of 5 leaves 4 items and rebinds indexes 1 to 3.
        if (position < allDataList.size()) {
            allDataList.remove(position);
            notifyItemRemoved(position);
            notifyItemRangeChanged(position, allDataList.size() - position);
        }
    }

    public interface OnRecyFileListener {
        public void onItemClickListener(int position);
        public void onItemDelect(int position);
    }

    private OnRecyFileListener mOnRecyFileListener;

    public void setOnRecyclerViewItemListener(OnRecyFileListener onItemClickListener) {
        this.mOnRecyFileListener = onItemClickListener;
    }

    /**
     * 自定义ViewHolder的类，该类用于列出item中的组件
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        public RelativeLayout rlay_file_item;
        public ImageView thumbnail;
        public TextView icon;
        public TextView name;

        public ViewHolder(View itemView) {
            super(itemView);
            rlay_file_item = (RelativeLayout)itemView.findViewById(R.id.rlay_file_item);
            thumbnail = (ImageView)itemView.findViewById(R.id.iv_file_thumbnail);
            icon = (TextView)itemView.findViewById(R.id.iv_file_icon);
            name = (TextView)itemView.findViewById(R.id.tv_file_name);
        }
    }
}
