/*
 * Shows the signed-in user's course list as a four-column grid on a TV screen and opens the chosen
 * item in a viewer picked by its type. onCreateView builds the grid, registers myHandler with
 * HandlerManage under the course fragment key and loads the list from ServiceSrcManage. A later
 * message whose what is 20020 reloads it. The inner adapter reads the fragment's courseItems
 * directly, and a click goes through OnRecyclerItemListener to openCoursePos, which starts
 * VideoActivity, GalleryActivity or StrongWebViewActivity. mContext must be set by onAttach before
 * the adapter is built.
 */
package pritero.co.tv.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.tendcloud.tenddata.TCAgent;

import java.util.ArrayList;
import java.util.List;

import pritero.co.base.base.Tool;
import pritero.co.base.entities.GalleryItem;
import pritero.co.base.httpApi.response.TvSrcResult;
import pritero.co.base.manage.UserManage;
import pritero.co.browser.ui.StrongWebViewActivity;
import pritero.co.tv.R;
import pritero.co.tv.manage.HandlerManage;
import pritero.co.tv.manage.ImageHandler;
import pritero.co.tv.manage.ServiceSrcManage;
import pritero.co.tv.ui.activity.GalleryActivity;
import pritero.co.tv.ui.activity.VideoActivity;

public class CourseFragment extends Fragment {
    private final String TAG = this.getClass().getSimpleName();

    private Context mContext;

    private RecyclerView recview_course_list;
    /**
     * Shared with the adapter, which reads it on every bind and count; it stays null until a list
     * is loaded, which gives an empty grid.
     */
    private List<TvSrcResult.CourseItem> courseItems;
    private RecyclerGridAdapter recyclerGridAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_course, container, false);
        // The handler is removed under the same key in onDestroyView, so reloads reach this
        // fragment only while its view exists.
        HandlerManage.getInstance().addHandler(HandlerManage.updateType.coursefragment,myHandler);

        recview_course_list = (RecyclerView) v.findViewById(R.id.recview_coursefragment_list);
        // Four columns per row, so ten courses lay out as rows of 4, 4 and 2.
        GridLayoutManager gridManager = new GridLayoutManager(mContext, 4);
        recview_course_list.setLayoutManager(gridManager);
        // The adapter builds its inflater and animation from mContext in its field initialisers,
        // so it has to be created here, after onAttach has run.
        recyclerGridAdapter = new RecyclerGridAdapter();
        recview_course_list.setAdapter(recyclerGridAdapter);

        recyclerGridAdapter.setOnRecyclerViewItemListener(new OnRecyclerItemListener() {
            @Override
            public void onItemClickListener(View view, int position) {
                openCoursePos(position);
            }
        });

        // When D-pad focus lands on the grid itself, it is passed on to the first attached item
        // view, so a card is highlighted rather than the bare list.
        recview_course_list.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus && recview_course_list.getChildAt(0) != null)
                    recview_course_list.getChildAt(0).requestFocus();
            }
        });

        // Without a local user the list is not read, and the grid stays empty until a reload
        // message arrives.
        if(UserManage.getInstance().getLocalUser() != null) {
            courseItems = ServiceSrcManage.getInstance().getCourseList();
            recyclerGridAdapter.notifyDataSetChanged();
        }
        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        HandlerManage.getInstance().removeHandler(HandlerManage.updateType.coursefragment);
    }

    /**
     * Messages with any other what value are ignored. Returning false lets the Handler's own
     * handleMessage run as well.
     */
    private Handler myHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 20020){
                courseItems = ServiceSrcManage.getInstance().getCourseList();
                recyclerGridAdapter.notifyDataSetChanged();
            }
            return false;
        }
    });

    /**
     * Picks the viewer from the item's type string, and every branch takes the target address from
     * videoSrc. An item with no type is treated as a video, and an unknown type only shows a long
     * toast. Each call first records an event through TCAgent.
     */
    private void openCoursePos(int position){
        TCAgent.onEvent(mContext, "播放本地音视频");
        String type = courseItems.get(position).type;
        if(!Tool.isEmpty(type)) {
            String videoSrc = courseItems.get(position).videoSrc;
            if(type.equals("video")){
                // A video with an empty source opens nothing.
                if(!Tool.isEmpty(videoSrc)) {
                    Intent intent = new Intent();
                    intent.putExtra("url", videoSrc);
                    intent.setClass(mContext, VideoActivity.class);
                    // FLAG_ACTIVITY_NEW_TASK lets the launch work even when mContext is not an
                    // Activity context.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intent);
                }
            } else if(type.equals("image")){
                // This branch launches even when the source is empty, and passes it under the
                // imgSrc key.
                Intent intent = new Intent();
                intent.putExtra("imgSrc", videoSrc);
                intent.setClass(mContext, VideoActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            } else if(type.equals("pdf") || type.equals("ppt") || type.equals("excel") || type.equals("word")){
                GalleryItem galleryItem = new GalleryItem();
                galleryItem.setType("pdf");
                galleryItem.setUrl(videoSrc);
                galleryItem.setIndex("0");
                ArrayList<GalleryItem> list = new ArrayList<>();
                list.add(galleryItem);

                Intent intent = new Intent();
                intent.putExtra("position", "0");// 启动时定位到哪一页,从0开始
                Bundle bundle = new Bundle();
                // The one-item list travels as a Serializable extra under the key list.
                bundle.putSerializable("list", list);
                intent.putExtras(bundle);
                intent.setClass(mContext, GalleryActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            } else if(type.equals("wb")){
                // Whiteboard items open in StrongWebViewActivity with the isWhiteboard flag set to
                // true.
                Intent intent = new Intent();
                intent.putExtra("webUrl", videoSrc);
                intent.putExtra("isWhiteboard", true);
                intent.setClass(mContext, StrongWebViewActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            } else {
                Toast.makeText(mContext, "不支持的类型", Toast.LENGTH_LONG).show();
            }

        } else {
            // This is the same video launch as above, used for items whose type is empty.
            String videoSrc = courseItems.get(position).videoSrc;
            if(!Tool.isEmpty(videoSrc)) {
                Intent intent = new Intent();
                intent.putExtra("url", videoSrc);
                intent.setClass(mContext, VideoActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
                TCAgent.onEvent(mContext, "播放本地音视频");
            }
        }
    }

    /**
     * Binds courseItems to grid cards. The adapter keeps no list of its own, so
     * notifyDataSetChanged must be called after courseItems is replaced.
     */
    class RecyclerGridAdapter  extends RecyclerView.Adapter<RecyclerGridAdapter.ViewHolder>{

        private LayoutInflater inflater = LayoutInflater.from(mContext);
        private Animation animationMax = AnimationUtils.loadAnimation(mContext, R.anim.item_animation_zoom);
        private OnRecyclerItemListener mOnRecyclerItemListener;

        public RecyclerGridAdapter(){
            // Keeps the zoomed state after the animation ends, so a focused card stays enlarged
            // until clearAnimation runs on focus loss. The one Animation instance is shared by all
            // cards.
            animationMax.setFillAfter(true);
        }

        @Override
        public RecyclerGridAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View itemView = inflater.inflate(R.layout.course_gridview_item, viewGroup, false);
            return new ViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(final RecyclerGridAdapter.ViewHolder holder, final int position) {
            if(holder != null) {
                String url = courseItems.get(position).imageSrc;
                // No load starts for an empty image url. Otherwise the 360P thumbnail is loaded,
                // showing the placeholder while loading and the error image on failure.
                if(!Tool.isEmpty(url)){
                    Glide.with(mContext).load(ImageHandler.getThumbnail360P(url))
                            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                            .dontAnimate()
                            .placeholder(R.mipmap.slideloading)
                            .error(R.mipmap.slideloaderror)
                            .into(holder.iv_couese_item);
                }

                holder.rlay_course_item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Uses the position captured at bind time. The listener must have been set
                        // through setOnRecyclerViewItemListener before any click.
                        mOnRecyclerItemListener.onItemClickListener(v,position);
                    }
                });

                holder.rlay_course_item.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if(hasFocus){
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
            // A null list counts as zero items.
            return courseItems == null ? 0 : courseItems.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder{
            public RelativeLayout rlay_course_item ;
            public ImageView iv_couese_item;

            public ViewHolder(View itemView) {
                super(itemView);
                rlay_course_item = (RelativeLayout) itemView.findViewById(R.id.rlay_course_item);
                iv_couese_item = (ImageView) itemView.findViewById(R.id.iv_couese_item);
            }
        }

        public void setOnRecyclerViewItemListener(
                OnRecyclerItemListener onRecyclerViewItemListener) {
            this.mOnRecyclerItemListener = onRecyclerViewItemListener;
        }
    }

    /**
     * Reports a click with the clicked view and its adapter position; CourseFragment uses it to
     * call openCoursePos.
     */
    public interface OnRecyclerItemListener {
        void onItemClickListener(View view, int position);
    }

}
