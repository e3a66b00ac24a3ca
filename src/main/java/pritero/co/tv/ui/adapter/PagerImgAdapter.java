/*
 * Pages a fixed set of views, all built from one item layout, through a ViewPager. The constructor
 * inflates size pages up front. instantiateItem attaches a page's prebuilt root view to the
 * container and returns that same view as the page key. isViewFromObject matches the key by
 * identity, and destroyItem detaches the view again.
 */
package pritero.co.tv.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import pritero.co.tv.R;
import pritero.co.tv.manage.ServiceSrcManage;

public class PagerImgAdapter extends PagerAdapter {
    private final String TAG = this.getClass().getSimpleName();

    private List<ViewHolder> listviews;

    private Context mContext;

    //数据源
    private ServiceSrcManage serviceSrcManage;
    private Activity activity;

    private int type=1;

    public PagerImgAdapter(Context mContext,int size,int type){
        this.mContext=mContext;
        this.listviews = new ArrayList<>();
        this.type=type;

        serviceSrcManage=ServiceSrcManage.getInstance();

        // With size 0, no view is built and the pager shows no pages.
        for(int i=0;i<size;i++){
            // Inflated without a parent, so the root's layout attributes from the XML are not
            // applied here.
            View view = LayoutInflater.from(mContext).inflate(R.layout.pager_popimg_item,null);
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.rootView=view;

            viewHolder.iv_img=(ImageView)view.findViewById(R.id.iv_pager_popimg_img);

            listviews.add(viewHolder);
        }
    }

    public void setActivity(Activity a){
        this.activity=a;
    }

    @Override
    public int getCount() {
        return listviews.size();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ViewHolder viewHolder=listviews.get(position);

        // Only the background is cleared. An image resource set for type 5 stays, and it is set
        // again on the next instantiateItem.
        viewHolder.iv_img.setBackground(null);
        container.removeView(viewHolder.rootView);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView iv_img=listviews.get(position).iv_img;

        // Only type 5 sets an image here. Any other type keeps whatever the item layout shows.
        if(type==5){
            iv_img.setImageResource(R.mipmap.pager_our_1);
        }

        container.addView(listviews.get(position).rootView);
        // The root view doubles as the page key that isViewFromObject compares against.
        return listviews.get(position).rootView;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view==object;
    }

    class ViewHolder{
        public View rootView;

        public ImageView iv_img;
    }
}
