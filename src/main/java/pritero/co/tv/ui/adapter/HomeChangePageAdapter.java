/*
 * Supplies the Home carousel pages for a bound user from a list of source items, with one
 * ImageView per page. instantiateItem reuses or creates the view for a position and fills it,
 * either from a local file directly or from a downloaded copy. destroyItem detaches the view and
 * clears its image. The list is kept by reference, so the caller's changes appear once
 * notifyDataSetChanged rebuilds every page. onClickItem opens the item of the given page.
 */
package pritero.co.tv.ui.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pritero.co.base.base.Tool;
import pritero.co.base.base.logUtil;
import pritero.co.base.httpApi.response.UIMangerResult;
import pritero.co.base.task.DownloadAsyncTask;
import pritero.co.tv.R;
import pritero.co.tv.manage.ServiceSrcManage;

/**
 * One ImageView per entry in srcList, cached by position so a page that is shown again reuses its
 * view.
 */
public class HomeChangePageAdapter extends HomeBaesAdapter {

    private final String TAG = getClass().getSimpleName();

    /**
     * Keyed by page position, so a page that returns after destroyItem gets the same ImageView,
     * whatever item that position now holds.
     */
    private Map<Integer, ImageView> views;
    private List<UIMangerResult.SrcItem> srcList;
    private Context mContext;

    public HomeChangePageAdapter(Context mContext, List<UIMangerResult.SrcItem> srcList) {
        this.mContext = mContext;
        this.srcList = srcList;
        this.views = new HashMap<>();
    }

    @Override
    public int getCount() {
        return srcList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        logUtil.d_3(TAG, "destroyItem = " + position);
        // Views stay in the map after removal and are handed back by instantiateItem for the same
        // position.
        ImageView view = views.get(position);
        if (view != null) {
            // Clearing the bitmap and the Glide request keeps a detached view from holding or
            // later receiving the old image.
            view.setImageBitmap(null);
            Glide.clear(view);
        }
        container.removeView(view);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView view;
        // The map is never pruned, so it ends up holding one view for every position ever shown.
        view = views.get(position);
        if (view == null) {
            view = new ImageView(mContext);
            views.put(position, view);
        }

        // The converted source decides the branch; when it is empty, the page is still added but
        // is left without an image.
        String src = Tool.getYun2winImg(srcList.get(position).getSrc());
        if (!Tool.isEmpty(src)) {
            view.setTag(R.id.image_tag, src);
            // Local paths are loaded directly, anything else is downloaded first
            if (src.startsWith("/")) {
                try {
                    Glide.with(mContext).load(src).into(view);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // The anonymous listener can only capture a final local, so the reused or new view
                // is copied here.
                final ImageView finalView = view;
                // The file name is the MD5 of the URL plus ".jpg", so the same URL always maps to
                // the same file in the cotv/image folder.
                DownloadAsyncTask downloadAsyncTask = new DownloadAsyncTask(src, "cotv/image",
                        Tool.get32MD5(src) + ".jpg", new DownloadAsyncTask.OnDownCompleteListener() {
                    @Override
                    public void onSuccess(String filePath) {
                        try {
                            // The page may have been destroyed before the download ends; the load
                            // still goes into the cached view, which is shown again if that
                            // position returns.
                            Glide.with(mContext).load(filePath).into(finalView);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                    }
                });
                // The thread pool lets several page downloads run at once instead of queuing on
                // the serial default executor.
                downloadAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } else {
            logUtil.d_2(TAG, "图片url为空" + position);
        }
        // The view is added on every path, including an empty source, so the pager always gets an
        // object for the position.
        container.addView(view);
        return view;
    }

    // Always recreate pages after notifyDataSetChanged
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    // OK on a page opens its link (image or video), if it has one
    @Override
    public void onClickItem(int pos) {
        // Positions outside the list, such as -1, are ignored.
        if (pos >= 0 && pos < srcList.size()) {
            ServiceSrcManage.getInstance().openLink(mContext, srcList.get(pos));
        }
    }
}
