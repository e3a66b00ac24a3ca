/*
 * Supplies a fixed number of full-screen image pages to a ViewPager. The constructor inflates one
 * item layout per requested page and keeps them in a list indexed by position, so instantiateItem
 * and destroyItem attach and detach the same views instead of building new ones. For positions 0
 * to 4 the image is read from the file path that TvSrcManage gives for that page and loaded with
 * Glide; when that file does not exist, a bundled mipmap is shown instead.
 */
package pritero.co.tv.ui.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import pritero.co.base.base.Tool;
import pritero.co.tv.R;
import pritero.co.tv.manage.TvSrcManage;

public class PagerMainAdapter extends PagerAdapter {
    private static final String TAG = "PagerMainAdapter";
    private Context mContext;
    private TvSrcManage tvSrcManage;
    /**
     * One holder per page, where the list index equals the pager position; its size is the page
     * count reported to the pager.
     */
    private List<ViewHolder> listviews;
    private PagerMainAdapter.OnPagerItemClickListener itemClickListener;

    public PagerMainAdapter(Context context, int count) {
        this.mContext = context;
        listviews = new ArrayList<>();

        tvSrcManage = TvSrcManage.getInstance();


        // All pages are inflated here, so a count of 0 gives an empty pager. A null parent leaves
        // each view free to be added to the pager container later.
        for (int i = 0; i < count; i++) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.pager_main_item, null);
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.rootView = view;
            viewHolder.iv_img = (ImageView) view.findViewById(R.id.iv_pageritem_img);
            listviews.add(viewHolder);
        }

    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {


        ViewHolder view = listviews.get(position);
        view.iv_img.setBackground(null);

        // Removes the same root view that instantiateItem added. A view that still has a parent
        // cannot be added again, so this must run before the pager re-instantiates this position.
        container.removeView(view.rootView);
    }


    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        // Position picks which named image to load. Positions above 4 fall to default, so a count
        // of 6 would show page 5 with the layout exactly as inflated.
        switch (position) {
            case 0:
                String path = tvSrcManage.getImagePath(TvSrcManage.ImageName.main_page_1);

                // The existence check decides between the file from TvSrcManage and the resource
                // packaged with the app.
                File pagerFile1 = new File(path);
                if (pagerFile1.exists()) {
                    // Skipping Glide's disk cache means no disk-cached copy of an earlier file at
                    // the same path is reused. The target size is a 1920 by 1080 design size
                    // converted by Tool for this context.
                    Glide.with(mContext)
                            .load(pagerFile1)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .override(Tool.getDimenWidth(mContext,1920),Tool.getDimenhight(mContext,1080))                                .into(listviews.get(position).iv_img);

                } else {
                    // Fallback used when no file exists at the path for this page.
                    listviews.get(position).iv_img.setImageResource(R.mipmap.main_page_1);
                }
                break;

            case 1:
                String path2 = tvSrcManage.getImagePath(TvSrcManage.ImageName.main_page_2);
                File pagerFile2 = new File(path2);
                if (pagerFile2.exists()) {
                    Glide.with(mContext)
                            .load(pagerFile2)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .override(Tool.getDimenWidth(mContext,1920),Tool.getDimenhight(mContext,1080))                                .into(listviews.get(position).iv_img);

                } else {
                    listviews.get(position).iv_img.setImageResource(R.mipmap.main_page_2);
                }
                break;

            case 2:
                String path3 = tvSrcManage.getImagePath(TvSrcManage.ImageName.main_page_3);
                File pagerFile3 = new File(path3);
                if (pagerFile3.exists()) {
                    Glide.with(mContext)
                            .load(pagerFile3)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .override(Tool.getDimenWidth(mContext,1920),Tool.getDimenhight(mContext,1080))                                .into(listviews.get(position).iv_img);

                } else {
                    listviews.get(position).iv_img.setImageResource(R.mipmap.main_page_3);
                }
                break;
            case 3:
                String path4 = tvSrcManage.getImagePath(TvSrcManage.ImageName.main_page_4);
                File pagerFile4 = new File(path4);
                if (pagerFile4.exists()) {
                    Glide.with(mContext)
                            .load(pagerFile4)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .override(Tool.getDimenWidth(mContext,1920),Tool.getDimenhight(mContext,1080))                                .into(listviews.get(position).iv_img);

                } else {
                    listviews.get(position).iv_img.setImageResource(R.mipmap.main_page_4);
                }
                break;
            case 4:
                String path5 = tvSrcManage.getImagePath(TvSrcManage.ImageName.main_page_5);
                File pagerFile5 = new File(path5);
                if (pagerFile5.exists()) {
                    Glide.with(mContext)
                            .load(pagerFile5)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .override(Tool.getDimenWidth(mContext,1920),Tool.getDimenhight(mContext,1080))                                .into(listviews.get(position).iv_img);

                } else {
                    listviews.get(position).iv_img.setImageResource(R.mipmap.main_page_5);
                }
                break;
            default:
                break;
        }



        // The root view is both added and returned, so the returned object is the view itself,
        // which isViewFromObject relies on.
        container.addView(listviews.get(position).rootView);
        return listviews.get(position).rootView;
    }

    @Override
    public int getCount() {
        // Fixed at construction from the count argument.
        return listviews.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity comparison works because instantiateItem returns the page's root view as its
        // key.
        return view == object;
    }

    public void setPagerItemClickListener(PagerMainAdapter.OnPagerItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * Callback that receives the clicked view and its page position.
     */
    public interface OnPagerItemClickListener {
        void onItemClick(View view, int pos);
    }

    /**
     * Pairs each page's root view with the ImageView that shows its picture.
     */
    class ViewHolder {
        View rootView;
        ImageView iv_img;
    }
}
