/*
 * Pages slide images in a pager, keeping one ImageView per position in a map that outlives page
 * destruction and is reused when that page is built again. setData turns image items into a list
 * of source strings and skips the update when the sources match. When there is more than one
 * image, it adds the first source again at the end. Pages are loaded through Glide at a size
 * derived from 1920 by 1080. Because getItemPosition reports every page as gone, each
 * notifyDataSetChanged rebuilds all pages.
 */
package pritero.co.tv.ui.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pritero.co.base.base.MyApplication;
import pritero.co.base.base.Tool;
import pritero.co.base.base.logUtil;
import pritero.co.tv.R;
import pritero.co.tv.ui.activity.SlideImageActivity;

public class SlideImgAdapter extends PagerAdapter{

    private final String TAG = this.getClass().getSimpleName();
    private List<String> srcList;
    private Context mContext;
    private Map<Integer, ImageView> views;

    public SlideImgAdapter(Context context){
        mContext = context;
        srcList = new ArrayList<>();
        views = new HashMap<>();
    }

    @Override
    public int getCount() {
        return srcList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the ImageView itself as the page key.
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        logUtil.d_3(TAG, "destroyItem = " + position);

        // The view comes from the map by position and stays there after removal, so
        // instantiateItem can reuse it for the same position.
        ImageView view = views.get(position);

        if (null != view) {
            view.setImageBitmap(null);
            Glide.clear(view);
        }

        container.removeView(view);

    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView view = null;
        view = views.get(position);
        if (null == view) {
            view = new ImageView(MyApplication.getAppContext());
            views.put(position, view);
        }
        String src = srcList.get(position);

        if (!Tool.isEmpty(src)) {
            src = Tool.getYun2winImg(src);
            view.setTag(R.id.image_tag, src);
            // Results go to Glide's disk cache but skip its memory cache. They are sized to Tool's
            // dimensions for 1920 by 1080 and fitted inside the view, with separate loading and
            // error images.
            Glide
                    .with(MyApplication.getAppContext())
                    .load(src)
                    .crossFade()
                    .dontAnimate()
                    .fitCenter()

                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .skipMemoryCache(true)
                    .override(Tool.getDimenWidth(mContext, 1920), Tool.getDimenhight(mContext, 1080))
                    .placeholder(R.mipmap.slideloading)
                    .error(R.mipmap.slideloaderror)
                    .into(view);

            logUtil.d_2(TAG, "load image " + position + ":url=" + src);
        } else {
            logUtil.d_2(TAG, "不加载新图片 " + position);
        }

        container.addView(view);

        return view;
    }

    public void setData(List<SlideImageActivity.ImgItem> list) {
        if (null != list) {
            // srcList holds one extra trailing copy of the first source, so an unchanged list of n
            // items matches a srcList of n + 1 entries. For example, three unchanged sources
            // against four stored entries skip the rebuild. A single-item list never matches,
            // because its srcList has no extra entry, and an empty list never matches either.
            boolean isSame = !list.isEmpty() && list.size() == srcList.size() - 1;
            if (isSame) {
                for (int i = 0; i < list.size(); i ++) {
                    if (!list.get(i).src.equals(srcList.get(i))) {
                        isSame = false;
                        break;
                    }
                }
            }

            if (isSame) {
                logUtil.d_3(TAG, "数据相同,不更新数据 ");

            } else {
                clearData();
                for (int i = 0; i < list.size(); i ++) {
                    srcList.add(list.get(i).src);
                }

                // 多于一张时在末尾追加第一张，用于循环轮播
                if (list.size() > 1) {
                    srcList.add(list.get(0).src);
                }

                notifyDataSetChanged();
            }
        }
    }

    public void clearData() {
        // Cached ImageViews stay in the map for reuse by position. Only their bitmaps, their Glide
        // requests and Glide's memory cache are cleared.
        srcList.clear();
        for (Integer key : views.keySet()) {
            ImageView view = views.get(key);
            if (null != view) {
                view.setImageBitmap(null);
                Glide.clear(view);
                Glide.get(MyApplication.getAppContext()).clearMemory();
            }
        }

    }

    @Override
    public int getItemPosition(Object object) {
        // Reporting every page as gone makes the pager destroy and re-instantiate all pages on
        // notifyDataSetChanged, which setData relies on to show the new sources.
        return POSITION_NONE;
    }
}
