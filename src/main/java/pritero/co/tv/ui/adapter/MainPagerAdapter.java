/*
 * Supplies a fixed set of full-screen image pages to a ViewPager. The constructor inflates one
 * page view per slot up front; instantiateItem fills that page's image from a file path given by
 * ServiceSrcManage, or from a bundled picture, and attaches it. destroyItem detaches the same
 * view, so pages are reused rather than rebuilt.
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
import pritero.co.tv.manage.ServiceSrcManage;

public class MainPagerAdapter extends PagerAdapter {

	private final String TAG = getClass().getSimpleName();
    /**
     * The list index equals the pager position; entries are created once, so getCount stays at the
     * constructor's size.
     */
    private List<ViewHolder> listviews;
    private Context mContext;
	private ServiceSrcManage serviceSrcManage;
	private OnPagerItemClickListener itemClickListener;

	public MainPagerAdapter(Context context, int size) { //自己加一个N个布局转化成View对象
		mContext = context;
		listviews = new ArrayList<>();
		this.serviceSrcManage = ServiceSrcManage.getInstance();
		for (int i = 0; i < size; i++) {
			// Inflated without a parent so it can be added to whatever container the pager later
			// passes in.
			View view = LayoutInflater.from(mContext).inflate(R.layout.pager_main_item, null);
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.rootView = view;
			viewHolder.iv_img = (ImageView) view.findViewById(R.id.iv_pageritem_img);
			listviews.add(viewHolder);
		}
    }
    
    // 销毁
    @Override
	public void destroyItem(ViewGroup container, int position, Object object) {
    	// The holder stays in the list after removal, so a later instantiateItem for this position
    	// re-adds the same view.
    	ViewHolder view = listviews.get(position);
    	view.iv_img.setBackground(null);
		container.removeView(view.rootView);
    }

	@Override
    public Object instantiateItem(ViewGroup container, final int i) {
		// The file is checked on each instantiation, so an image written to disk later is picked
		// up the next time the page is created.
		String path = serviceSrcManage.getMainImgPath(i);
		File pagerFile = new File(path);
		// Use the downloaded image if present, otherwise the bundled default
		if (pagerFile.exists()) {
			// With disk caching off, a file replaced at the same path is read again instead of
			// being served from Glide's cache.
			Glide.with(mContext).load(pagerFile).diskCacheStrategy(DiskCacheStrategy.NONE).override(Tool.getDimenWidth(mContext, 1920), Tool.getDimenhight(mContext, 1080)).into(listviews.get(i).iv_img);
		} else {
			// Only positions 0 to 5 have a bundled fallback; at position 6 or higher with no file,
			// the image view keeps whatever it showed before.
			switch (i) {
				case 0:
					listviews.get(i).iv_img.setImageResource(R.mipmap.main_page_1);
					break;
				case 1:
					listviews.get(i).iv_img.setImageResource(R.mipmap.main_page_2);
					break;
				case 2:
					listviews.get(i).iv_img.setImageResource(R.mipmap.main_page_3);
					break;
				case 3:
					listviews.get(i).iv_img.setImageResource(R.mipmap.main_page_4);
					break;
				case 4:
					listviews.get(i).iv_img.setImageResource(R.mipmap.main_page_5);
					break;
				case 5:
					listviews.get(i).iv_img.setImageResource(R.mipmap.main_page_6);
					break;
			}
		}
		container.addView(listviews.get(i).rootView);
		// The root view serves as the page key, which is why isViewFromObject compares by
		// identity.
		return listviews.get(i).rootView;  
    }  
    
    
    @Override
    public int getCount() {  
        return listviews.size();
    }  
  
    
    @Override
    public boolean isViewFromObject(View view, Object object) {  
        return view == object;  
    }

	public void setPagerItemClickListener(OnPagerItemClickListener l) {
		this.itemClickListener = l;
	}

	public interface  OnPagerItemClickListener {
		void onItemClick(View view, int pos);
	}

	class ViewHolder {
		View rootView;
		ImageView iv_img;
	}
  
}
