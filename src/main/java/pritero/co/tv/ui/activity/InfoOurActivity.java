/*
 * Keeps a ViewPager of About images in step with ServiceSrcManage's path list. onCreate registers
 * myHandler under infoFragment, attaches the adapter and a page listener, then runs rfereshData;
 * each later 20020 message reruns it. rfereshData hands the new list to the adapter, forces every
 * page to be rebuilt and redraws the dots, while onPageSelected moves the selected dot. onDestroy
 * clears pending messages and the registration.
 */
package pritero.co.tv.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.List;

import pritero.co.base.base.Tool;
import pritero.co.tv.R;
import pritero.co.tv.manage.HandlerManage;
import pritero.co.tv.manage.ServiceSrcManage;

/**
 * 关于我们: the About images of the UI-manager data, one per page, with position dots. With no
 * images one page shows the bundled default. Refreshed by 20020 on the infoFragment handler when
 * the data changes.
 */
public class InfoOurActivity extends Activity {

    private Context mContext;
    private ViewPager vpager_infoour;
    private LinearLayout llay_infoour_point;
    private InfoPagerAdapter adapter;

    /**
     * Created on the main thread during construction, so 20020 always runs rfereshData on the UI
     * thread; returning false lets Handler's own empty handleMessage run as well.
     */
    private Handler myHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 20020://关于数据更新
                    rfereshData();
                    break;
            }
            return false;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info_our);
        mContext = this;
        // Other code finds this handler by the infoFragment key; onDestroy removes the same key.
        HandlerManage.getInstance().addHandler(HandlerManage.updateType.infoFragment, myHandler);

        vpager_infoour = (ViewPager) findViewById(R.id.vpager_infoour);
        llay_infoour_point = (LinearLayout) findViewById(R.id.llay_infoour_point);

        adapter = new InfoPagerAdapter();
        vpager_infoour.setAdapter(adapter);
        vpager_infoour.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                setPointPos(position);
            }
        });
        // Builds the first pages; getCount is never below 1, so the pager always has a page to
        // show.
        rfereshData();
        // Focus on the pager lets the remote's left and right keys turn pages.
        vpager_infoour.requestFocus();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing all messages stops a queued 20020 from touching views after destroy.
        myHandler.removeCallbacksAndMessages(null);
        // The infoFragment entry is removed without checking that it still holds this handler.
        HandlerManage.getInstance().removeHandler(HandlerManage.updateType.infoFragment);
    }

    private void rfereshData() {
        adapter.setPaths(ServiceSrcManage.getInstance().getInfoImgPath());
        // Because getItemPosition returns POSITION_NONE, this destroys and re-creates every page
        // rather than only the changed ones.
        adapter.notifyDataSetChanged();

        // One dot per page; a single page gets none.
        llay_infoour_point.removeAllViews();
        // For example three paths give three pages and three dots; an empty list gives the single
        // default page and no dots.
        int count = adapter.getCount();
        if (count > 1) {
            for (int i = 0; i < count; i++) {
                ImageView iv_point = new ImageView(mContext);
                iv_point.setImageResource(R.drawable.pager_point_item_selector);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.leftMargin = Tool.getDimenWidth(mContext, 10);
                params.rightMargin = Tool.getDimenWidth(mContext, 10);
                llay_infoour_point.addView(iv_point, params);
            }
        }
        // Marks the dot of whatever page the pager shows after the update.
        setPointPos(vpager_infoour.getCurrentItem());
    }

    private void setPointPos(int position) {
        for (int i = 0; i < llay_infoour_point.getChildCount(); i++) {
            llay_infoour_point.getChildAt(i).setSelected(i == position);
        }
    }

    private class InfoPagerAdapter extends PagerAdapter {
        private List<String> paths = new ArrayList<>();

        void setPaths(List<String> paths) {
            this.paths = paths;
        }

        @Override
        public int getCount() {
            // Zero paths still report one page, the bundled default: 0 gives 1 and 4 gives 4.
            return paths.size() > 0 ? paths.size() : 1;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView view = new ImageView(mContext);
            view.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // Only the default page, shown when paths is empty, takes the else branch.
            if (position < paths.size()) {
                Glide.with(mContext)
                        .load(Tool.getYun2winImg(paths.get(position)))
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .dontAnimate()
                        .placeholder(R.mipmap.slideloading)
                        .error(R.mipmap.slideloaderror)
                        .into(view);
            } else {
                view.setImageResource(R.mipmap.pager_our_1);
            }
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ImageView view = (ImageView) object;
            // Cancels any load still aimed at the view before the view is dropped.
            Glide.clear(view);
            container.removeView(view);
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }
}
