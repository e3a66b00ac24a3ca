/*
 * Binds the user's files to a TV grid of tiles, choosing each tile's look from the file extension:
 * a coloured rounded square with type letters, an audio or video icon, or an image thumbnail.
 * setData copies the list, and getView reads it back through getItem, which reverses positions.
 * The click, key and focus listeners of every tile share the adapter's isDeleteState and
 * selectPos. getSelectdPos reports the last focused grid position. Both listener interfaces
 * receive grid positions, not indexes into the list given to setData.
 */
package pritero.co.tv.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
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
 * 描述：文件网格（旧版文件界面）
 * Grid positions run opposite to the list given to setData: position 0 shows its last item, so
 * the newest file comes first. MENU marks the focused tile for deletion, OK then deletes it, BACK
 * leaves delete mode.
 */
public class FileGridAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater inflater;
    private List<UserFileResult.UserFileItem> dataList;
    /**
     * One zoom animation is shared by every tile; fill-after keeps a focused tile enlarged until
     * its focus listener clears the animation.
     */
    private Animation animationMax;
    private boolean isDeleteState;  //文件是否处于删除状态 true 删除状态
    /**
     * Set only by the focus listener, so it stays -1 until some tile is focused, and afterwards
     * keeps the last focused grid position, even across setData.
     */
    private int selectPos;  //获得焦点的位置, -1 表示没有
    /**
     * Receives the grid position of the clicked tile; when null, clicks do nothing.
     */
    private OnClickListener clickListener;
    /**
     * Set through setItemDeleteListener; while it is null, OK in delete mode still leaves delete
     * mode but reports nothing.
     */
    private OnDelectListener delectListener;

    public FileGridAdapter(Context context, OnClickListener listener) {
        mContext = context;
        clickListener = listener;
        inflater = LayoutInflater.from(mContext);
        dataList = new ArrayList<>();
        animationMax = AnimationUtils.loadAnimation(mContext, R.anim.item_animation_zoom);
        animationMax.setFillAfter(true);
        isDeleteState = false;
        selectPos = -1;
    }

    /**
     * Shows a copy of list; later changes to the caller's list do not show until the next call.
     */
    public void setData(List<UserFileResult.UserFileItem> list) {
        // Clearing first means a null list empties the grid instead of keeping the old files.
        dataList.clear();
        if (list != null) {
            dataList.addAll(list);
        }
        notifyDataSetChanged();
    }

    public int getSelectdPos() {
        return selectPos;
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public Object getItem(int position) {
        // Counts from the end: with 5 files, position 0 reads index 4 and position 4 reads index
        // 0; a position outside 0..count-1 throws IndexOutOfBoundsException.
        return dataList.get(dataList.size() - position - 1);
    }

    @Override
    public long getItemId(int position) {
        // The id is the grid position, not a value stored on the file, so a tile's id changes when
        // files are added.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Views are recycled, so everything below must be set on every call, because a reused view
        // still carries the previous file's text, background and image.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.file_gridview_item, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        UserFileResult.UserFileItem fileItem = (UserFileResult.UserFileItem) getItem(position);
        String name = fileItem.getName();
        holder.name.setText(Tool.isEmpty(name) ? "" : name);
        String ext = fileItem.getExt();
        // Without a server extension, the text after the last dot of the name is used,
        // lower-cased: "Report.PDF" gives "pdf" and "a.tar.gz" gives "gz". A name without a dot
        // leaves ext as it was.
        if (StringUtil.isEmpty(ext)) {
            if (null != name && name.lastIndexOf(".") >= 0) {
                ext = name.substring(name.lastIndexOf(".") + 1).toLowerCase();
            }
        }

        // Cancels any thumbnail load still pending on a recycled view so an old image cannot land
        // on this tile; the background is cleared because only the audio and video branches set
        // one.
        Glide.clear(holder.thumbnail);
        holder.icon.setBackground(null);
        //根据文件类型改变图标和背景色
        if (StringUtil.isAudioWithSuffixName(ext)) {        //音频
            holder.icon.setText("");
            holder.icon.setBackgroundResource(R.mipmap.file_icon_audio);
            holder.thumbnail.setImageDrawable(new RoundImageDrawable(240, 240, Color.parseColor("#c12c7a"), 10));
        } else if (StringUtil.isXlsFileWithSuffixName(ext)) {       //excel
            setMark(holder, "X", "#247948");
        } else if (StringUtil.isTxtFileWithSuffixName(ext)) {       //txt
            setMark(holder, "T", "#b6b6b6");
        } else if (StringUtil.isDocFileWithSuffixName(ext)) {       //word
            setMark(holder, "W", "#3776cb");
        } else if (StringUtil.isVideoWithSuffixName(ext)) {         //视频
            holder.icon.setText("");
            holder.icon.setBackgroundResource(R.mipmap.file_icon_video);
            holder.thumbnail.setImageDrawable(new RoundImageDrawable(240, 240, Color.parseColor("#6b337c"), 10));
        } else if (StringUtil.isPPTFileWithSuffixName(ext)) {       //ppt
            setMark(holder, "P", "#df613b");
        } else if (StringUtil.isPdfFileWithSuffixName(ext)) {       //pdf
            setMark(holder, "PDF", "#cb3748");
        } else if (StringUtil.isZIPFileWithSuffixName(ext)) {       //zip
            setMark(holder, "RAR", "#999999");
        } else if ("wb".equals(ext)) {                              //白板
            setMark(holder, "WB", "#08321e");
        } else if (StringUtil.isImageWithSuffixName(ext)) {         //图片
            holder.icon.setText("");
            // Image tiles show only the thumbnail, no name.
            holder.name.setText("");
            String url = fileItem.getUrl();
            if (!Tool.isEmpty(url)) {
                holder.thumbnail.setTag(R.id.image_tag, url);
                Glide.with(mContext)
                        .load(ImageHandler.getThumbnail360P(Tool.getYun2winImg(url)))
                        .transform(new GlideRoundTransform(mContext, 15))
                        .placeholder(R.mipmap.slideloading)
                        .error(R.mipmap.slideloading)
                        .into(holder.thumbnail);
            }
        } else {
            // Unknown types get no mark and no thumbnail, leaving only the name.
            holder.icon.setText("");
            holder.thumbnail.setImageDrawable(null);
        }
        // Every bind hides the delete mark; only the MENU key shows it again.
        holder.delete.setVisibility(View.GONE);

        // A new listener is set on each bind so the captured position matches the file this
        // recycled view now shows.
        holder.rlay_file_item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != clickListener) {
                    // To reach the file, use getItem(position), or index size - position - 1 of
                    // the list that was passed to setData.
                    clickListener.OnItemClickListener(position);
                }
            }
        });

        holder.rlay_file_item.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only key-down events act; other actions fall to the return below, which still
                // consumes them in delete mode.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    // The mark is looked up inside the tile that got the key, so only that tile's
                    // mark changes.
                    View mark = v.findViewById(R.id.iv_file_item_delete);
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                        case KeyEvent.KEYCODE_ENTER:
                            // Outside delete mode OK breaks out and returns false, so the view's
                            // normal click handling runs and reaches the click listener.
                            if (isDeleteState) {
                                mark.setVisibility(View.GONE);
                                isDeleteState = false;
                                if (null != delectListener) {
                                    // Delete mode is already off when the listener runs, so a
                                    // listener that reloads the grid starts in normal mode.
                                    delectListener.OnItemDelectListener(position);
                                }
                                return true;
                            }
                            break;
                        case KeyEvent.KEYCODE_MENU:
                            // MENU enters delete mode on any tile, even when it is already in it.
                            isDeleteState = true;
                            mark.setVisibility(View.VISIBLE);
                            return true;
                        case KeyEvent.KEYCODE_BACK:
                            if (isDeleteState) {
                                mark.setVisibility(View.GONE);
                                isDeleteState = false;
                                return true;
                            }
                            break;
                    }
                }
                // In delete mode focus stays on the marked tile until OK or BACK.
                return isDeleteState;
            }
        });

        // The focused tile grows through the shared animation and records its grid position for
        // getSelectdPos; losing focus resets the zoom.
        holder.rlay_file_item.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    selectPos = position;
                    v.startAnimation(animationMax);
                } else {
                    v.clearAnimation();
                }
            }
        });
        return convertView;
    }

    /**
     * Puts the short type letters into the icon text over a rounded square in the given colour;
     * the colour strings here are fixed hex values that Color.parseColor accepts.
     */
    private void setMark(ViewHolder holder, String mark, String color) {
        holder.icon.setText(mark);
        holder.thumbnail.setImageDrawable(new RoundImageDrawable(240, 240, Color.parseColor(color), 10));
    }

    public void setItemDeleteListener(OnDelectListener listener) {
        this.delectListener = listener;
    }

    public interface OnClickListener {
        void OnItemClickListener(int pos);
    }

    public interface OnDelectListener {
        void OnItemDelectListener(int pos);
    }

    class ViewHolder {
        RelativeLayout rlay_file_item;
        ImageView thumbnail;
        TextView icon;
        TextView name;
        ImageView delete;

        /**
         * The child views are looked up once per inflated view; getView then gets them back
         * through the view's tag.
         */
        ViewHolder(View itemView) {
            rlay_file_item = (RelativeLayout) itemView.findViewById(R.id.rlay_file_item);
            thumbnail = (ImageView) itemView.findViewById(R.id.iv_file_thumbnail);
            icon = (TextView) itemView.findViewById(R.id.iv_file_icon);
            name = (TextView) itemView.findViewById(R.id.tv_file_name);
            delete = (ImageView) itemView.findViewById(R.id.iv_file_item_delete);
        }
    }
}
