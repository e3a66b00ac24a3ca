/*
 * Shows a swipeable pager of promotional images whose page count comes from the "type" extra: 5
 * for type 2, 1 for type 4 and 2 for type 5. Any other type finishes the activity. Below the
 * pager, one dot per page is added when there is more than one page. setPointPos marks the dot for
 * the current page as selected, both at start and on every page change.
 */
package pritero.co.tv.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.tendcloud.tenddata.TCAgent;

import pritero.co.base.base.Tool;
import pritero.co.tv.R;
import pritero.co.tv.ui.adapter.PagerImgAdapter;

/**
 * 轮播宣传图界面
 */
public class PopImageActivity extends Activity {

    private ViewPager vpager_popimg;
    private LinearLayout llay_popimg_point;
    private Context mContext = this;
    private PagerImgAdapter popimgAdapter;
    /**
     * The default of 3 is kept only for unrecognised types, and those also call finish.
     */
    private int pagerCount = 3;
    private int type = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pop_image);

        type = getIntent().getIntExtra("type",0);
        switch (type){
            case 2:
                pagerCount = 5;
                break;
            case 4:
                pagerCount = 1;
                break;
            case 5:
                pagerCount = 2;
                break;
            default:
                // finish does not return from onCreate, so the pager is still built with the
                // default count before the activity closes.
                finish();
                break;
        }

        vpager_popimg = (ViewPager) findViewById(R.id.vpager_popimg);
        llay_popimg_point = (LinearLayout) findViewById(R.id.llay_popimg_point);

        // The adapter receives both the page count and the type, so pages and images line up with
        // the chosen type.
        popimgAdapter = new PagerImgAdapter(this,pagerCount,type);
        popimgAdapter.setActivity(this);
        vpager_popimg.setAdapter(popimgAdapter);
        vpager_popimg.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                setPointPos(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // A single page gets no dots, and setPointPos then loops over nothing.
        if (pagerCount > 1) {
            for (int i = 0; i < pagerCount; i++) {
                ImageView iv_point = new ImageView(this);
                iv_point.setImageResource(R.drawable.pager_point_item_selector);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.leftMargin = Tool.getDimenWidth(mContext,10);
                params.rightMargin = Tool.getDimenWidth(mContext,10);
                llay_popimg_point.addView(iv_point, params);
            }
        }

        vpager_popimg.setCurrentItem(0);
        // Selects the first dot, since setCurrentItem(0) on a new pager need not trigger
        // onPageSelected.
        setPointPos(0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        TCAgent.onPageStart(this, "轮播宣传图");
    }

    @Override
    protected void onPause() {
        super.onPause();
        TCAgent.onPageEnd(this, "轮播宣传图");
    }

    /**
     * Selects only the child whose index equals position and clears all others. A position outside
     * the range leaves every dot unselected.
     */
    public void setPointPos(int position) {
        for (int i = 0; i < llay_popimg_point.getChildCount(); i++) {
            View child = llay_popimg_point.getChildAt(i);
            if (child != null) {
                if (i == position) {
                    child.setSelected(true);
                } else {
                    child.setSelected(false);
                }
            }
        }
    }
}
