/*
 * Shows a page of up to eight video-course tiles filled from the course list held by
 * ServiceSrcManage, and opens VideoActivity with the chosen entry's video URL. onCreate fetches
 * the list once and keeps it in a TvSrcResult. It records the list's size in count, then loads
 * each entry's image into the matching tile and reveals that tile. onClick turns a tile id into a
 * list index, and openVideo checks that index against count before reading the entry, so only
 * entries present at creation can be opened. Each video started also records an analytics event
 * through TCAgent.
 */
package pritero.co.tv.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.tendcloud.tenddata.TCAgent;

import pritero.co.base.base.MyApplication;
import pritero.co.base.base.Tool;
import pritero.co.base.httpApi.response.TvSrcResult;
import pritero.co.tv.R;
import pritero.co.tv.manage.ServiceSrcManage;

/**
 * 视频教程页
 */

public class CourseActivity extends Activity implements View.OnClickListener{

    /**
     * Shows up to eight course tiles backed by the course list in ServiceSrcManage; a tile is made
     * visible only when an entry exists at its index.
     */
    private Context mContext;

    /**
     * Tile containers: rlay_course_item1 belongs to list index 0 and so on up to rlay_course_item8
     * at index 7; until onCreate reveals one, its visibility is whatever the layout gives it.
     */
    private RelativeLayout rlay_course_item1;
    private RelativeLayout rlay_course_item2;
    private RelativeLayout rlay_course_item3;
    private RelativeLayout rlay_course_item4;
    private RelativeLayout rlay_course_item5;
    private RelativeLayout rlay_course_item6;
    private RelativeLayout rlay_course_item7;
    private RelativeLayout rlay_course_item8;

    /**
     * Image views inside the tiles, paired by number with the containers above, so iv_couese_item1
     * receives the image of entry 0.
     */
    private ImageView iv_couese_item1;
    private ImageView iv_couese_item2;
    private ImageView iv_couese_item3;
    private ImageView iv_couese_item4;
    private ImageView iv_couese_item5;
    private ImageView iv_couese_item6;
    private ImageView iv_couese_item7;
    private ImageView iv_couese_item8;

    /**
     * Number of course entries read at creation. openVideo relies on it being 0 whenever
     * tvSrcResult or its course list was null.
     */
    private int count;

    /**
     * Holds the course list for the activity's lifetime; onCreate fills the tiles from it and
     * openVideo later reads the chosen entry's videoSrc from it.
     */
    private TvSrcResult tvSrcResult;

    /**
     * Everything on this page is set up once here; the class has no onResume or onNewIntent that
     * refreshes the tiles.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before the findViewById calls below, which otherwise return
        // null.
        setContentView(R.layout.activity_course);

        // Kept for the Glide requests and for building and starting the video intent.
        mContext = CourseActivity.this;

        // Stays 0 if no data arrives below, so every openVideo call does nothing.
        count = 0;

        // Every one of these ids is expected in activity_course, since the loop below uses the
        // fields without null checks.
        rlay_course_item1 = (RelativeLayout) findViewById(R.id.rlay_course_item1);
        rlay_course_item2 = (RelativeLayout) findViewById(R.id.rlay_course_item2);
        rlay_course_item3 = (RelativeLayout) findViewById(R.id.rlay_course_item3);
        rlay_course_item4 = (RelativeLayout) findViewById(R.id.rlay_course_item4);
        rlay_course_item5 = (RelativeLayout) findViewById(R.id.rlay_course_item5);
        rlay_course_item6 = (RelativeLayout) findViewById(R.id.rlay_course_item6);
        rlay_course_item7 = (RelativeLayout) findViewById(R.id.rlay_course_item7);
        rlay_course_item8 = (RelativeLayout) findViewById(R.id.rlay_course_item8);

        iv_couese_item1 = (ImageView) findViewById(R.id.iv_couese_item1);
        iv_couese_item2 = (ImageView) findViewById(R.id.iv_couese_item2);
        iv_couese_item3 = (ImageView) findViewById(R.id.iv_couese_item3);
        iv_couese_item4 = (ImageView) findViewById(R.id.iv_couese_item4);
        iv_couese_item5 = (ImageView) findViewById(R.id.iv_couese_item5);
        iv_couese_item6 = (ImageView) findViewById(R.id.iv_couese_item6);
        iv_couese_item7 = (ImageView) findViewById(R.id.iv_couese_item7);
        iv_couese_item8 = (ImageView) findViewById(R.id.iv_couese_item8);


        // Read once per activity creation. openVideo indexes into this same object, so count and
        // the list must stay in step.
        tvSrcResult = new TvSrcResult();
        // getCourseList is called only here, so the tiles are built once from what it returned at
        // creation.
        tvSrcResult.setCourseSrc(ServiceSrcManage.getInstance().getCourseList());

        // With no result or no course list, no tile is made visible here; every tile keeps its
        // layout visibility.
        if(tvSrcResult != null && tvSrcResult.getCourseSrc() != null){
            // For example a list of five entries gives count 5: tiles 1 to 5 get images and are
            // shown, tiles 6 to 8 keep their layout visibility, and openVideo(5) to openVideo(7)
            // do nothing.
            count = tvSrcResult.getCourseSrc().size();
            // Only indices 0–7 have tiles; extra entries fall to the default branch and are
            // ignored, although count still holds the full size.
            for(int i = 0;i<count;i++){
                // Case i fills tile i + 1 with entry i; every case repeats the same Glide setup
                // and differs only in the target views.
                switch (i){
                    case 0:
                        // Images are not written to Glide's disk cache, so a new activity fetches
                        // again unless the memory cache still holds them. dontAnimate swaps the
                        // placeholder without a fade.
                        Glide.with(mContext)
                                .load(tvSrcResult.getCourseSrc().get(i).imageSrc)
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .dontAnimate()
                                .placeholder(R.mipmap.slideloading)
                                .error(R.mipmap.slideloaderror)
                                .into(iv_couese_item1);
                        // Made visible only after its image request is queued, so a tile with no
                        // entry stays as laid out.
                        rlay_course_item1.setVisibility(View.VISIBLE);
                        // The break keeps each index to exactly one tile.
                        break;
                    case 1:
                        Glide.with(mContext)
                                .load(tvSrcResult.getCourseSrc().get(i).imageSrc)
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .dontAnimate()
                                .placeholder(R.mipmap.slideloading)
                                .error(R.mipmap.slideloaderror)
                                .into(iv_couese_item2);
                        rlay_course_item2.setVisibility(View.VISIBLE);
                        break;
                    case 2:
                        Glide.with(mContext)
                                .load(tvSrcResult.getCourseSrc().get(i).imageSrc)
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .dontAnimate()
                                .placeholder(R.mipmap.slideloading)
                                .error(R.mipmap.slideloaderror)
                                .into(iv_couese_item3);
                        rlay_course_item3.setVisibility(View.VISIBLE);
                        break;
                    case 3:
                        Glide.with(mContext)
                                .load(tvSrcResult.getCourseSrc().get(i).imageSrc)
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .dontAnimate()
                                .placeholder(R.mipmap.slideloading)
                                .error(R.mipmap.slideloaderror)
                                .into(iv_couese_item4);
                        rlay_course_item4.setVisibility(View.VISIBLE);
                        break;
                    case 4:
                        Glide.with(mContext)
                                .load(tvSrcResult.getCourseSrc().get(i).imageSrc)
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .dontAnimate()
                                .placeholder(R.mipmap.slideloading)
                                .error(R.mipmap.slideloaderror)
                                .into(iv_couese_item5);
                        rlay_course_item5.setVisibility(View.VISIBLE);
                        break;
                    case 5:
                        Glide.with(mContext)
                                .load(tvSrcResult.getCourseSrc().get(i).imageSrc)
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .dontAnimate()
                                .placeholder(R.mipmap.slideloading)
                                .error(R.mipmap.slideloaderror)
                                .into(iv_couese_item6);
                        rlay_course_item6.setVisibility(View.VISIBLE);
                        break;
                    case 6:
                        Glide.with(mContext)
                                .load(tvSrcResult.getCourseSrc().get(i).imageSrc)
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .dontAnimate()
                                .placeholder(R.mipmap.slideloading)
                                .error(R.mipmap.slideloaderror)
                                .into(iv_couese_item7);
                        rlay_course_item7.setVisibility(View.VISIBLE);
                        break;
                    // Index 7 is the last one that has a tile.
                    case 7:
                        Glide.with(mContext)
                                .load(tvSrcResult.getCourseSrc().get(i).imageSrc)
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .dontAnimate()
                                .placeholder(R.mipmap.slideloading)
                                .error(R.mipmap.slideloaderror)
                                .into(iv_couese_item8);
                        rlay_course_item8.setVisibility(View.VISIBLE);
                        break;
                    default:
                        break;
                }
            }
        }

    }




    /**
     * Maps tile ids to list indices in the same order used in onCreate: item1 is 0, up to item8 at
     * 7.
     */
    @Override
    public void onClick(View view) {
        // Ids other than the eight tiles fall to the default branch and are ignored.
        switch (view.getId()){
            case R.id.rlay_course_item1:
                openVideo(0);
                break;
            case R.id.rlay_course_item2:
                openVideo(1);
                break;
            case R.id.rlay_course_item3:
                openVideo(2);
                break;
            case R.id.rlay_course_item4:
                openVideo(3);
                break;
            case R.id.rlay_course_item5:
                openVideo(4);
                break;
            case R.id.rlay_course_item6:
                openVideo(5);
                break;
            case R.id.rlay_course_item7:
                openVideo(6);
                break;
            case R.id.rlay_course_item8:
                openVideo(7);
                break;
            default:
                break;
        }
    }

    /**
     * pos is a tile index from 0 to 7. The count check keeps get(pos) in range. Because count is
     * only set when tvSrcResult is non-null, it also keeps tvSrcResult from being dereferenced
     * while null.
     */
    private void openVideo(int pos) {
        // For example with count 3, pos 2 reads the third entry, while pos 5 fails the check and
        // nothing happens.
        if (count > pos) {
            // The URL goes to VideoActivity under the "url" extra, the first extra its
            // getIntentData reads.
            String url = tvSrcResult.getCourseSrc().get(pos).videoSrc;
            // An entry without a video URL opens nothing and logs no event.
            if (!Tool.isEmpty(url)) {
                // A bare Intent that gets its target from setClass and its data from the extra.
                Intent intent = new Intent();
                // Only "url" is set, so VideoActivity reads type as 0 and puts no start image
                // behind the video.
                intent.putExtra("url",url);
                // setClass pins the target to VideoActivity inside this app.
                intent.setClass(mContext, VideoActivity.class);
                // mContext is this activity; the flag still asks for VideoActivity to start as
                // a new task.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);

                // Logged only when a player was actually started.
                TCAgent.onEvent(MyApplication.getAppContext(), "播放视频教程");
            }
        }

    }

}
