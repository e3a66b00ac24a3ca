/*
 * Supplies the pre-binding Home carousel. getShowData collects the pages from the shared
 * UI-manager data, instantiateItem shows them, and onClickItem opens the one at a given position.
 * Each instantiateItem builds a fresh ImageView and destroyItem cancels its Glide request, since
 * no view is kept between pages.
 */
package pritero.co.tv.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.List;

import pritero.co.base.base.Tool;
import pritero.co.base.httpApi.response.UIMangerResult;
import pritero.co.tv.R;
import pritero.co.tv.manage.ServiceSrcManage;

/**
 * The Home carousel while no user is bound: the "all" image of each home entry of the UI-manager
 * data; with none, one page with the bundled default image.
 */
public class HomePagerAdapter extends HomeBaesAdapter {

    private final String TAG = getClass().getSimpleName();
    private Context mContext;
    private List<UIMangerResult.SrcItem> srcList = new ArrayList<>();

    public HomePagerAdapter(Context context) {
        mContext = context;
        // Filling the list in the constructor gives the pager its pages on the first layout, with
        // no later notifyDataSetChanged needed.
        getShowData();
    }

    /**
     * Reloads the pages from the UI-manager data; the caller then calls notifyDataSetChanged.
     */
    public void getShowData() {
        // A new list is built and swapped in at the end, so srcList is never half filled. Items
        // that are null, lack an "all" entry or have an empty source are skipped: three entries,
        // one with an empty source, give two pages.
        List<UIMangerResult.SrcItem> list = new ArrayList<>();
        UIMangerResult result = ServiceSrcManage.getInstance().getUiMangerResult();
        if (result != null && result.getHome() != null && result.getHome().getConnected() != null) {
            for (UIMangerResult.ConnectItem item : result.getHome().getConnected()) {
                if (item != null && item.getAll() != null && !Tool.isEmpty(item.getAll().getSrc())) {
                    list.add(item.getAll());
                }
            }
        }
        srcList = list;
    }

    @Override
    public int getCount() {
        // With no pages the count is 1, not 0, so position 0 exists and takes the default-image
        // branch below.
        return srcList.size() > 0 ? srcList.size() : 1;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView view = new ImageView(mContext);
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        if (position < srcList.size()) {
            Glide.with(mContext)
                    .load(Tool.getYun2winImg(srcList.get(position).getSrc()))
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .dontAnimate()
                    .placeholder(R.mipmap.main_page_1)
                    .error(R.mipmap.main_page_1)
                    .into(view);
        } else {
            view.setImageResource(R.mipmap.main_page_1);
        }
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ImageView view = (ImageView) object;
        Glide.clear(view);
        container.removeView(view);
    }

    // Pages are rebuilt after notifyDataSetChanged.
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public void onClickItem(int pos) {
        // With no real pages the single default page has position 0, which fails the size check,
        // so OK does nothing.
        if (pos >= 0 && pos < srcList.size()) {
            ServiceSrcManage.getInstance().openLink(mContext, srcList.get(pos));
        }
    }
}
