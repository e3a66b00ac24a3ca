/*
 * Draws one mall page as tiles placed on a fixed grid inside a FrameLayout; each tile shows an
 * image and two text lines, and a highlight while it has focus. Page data can arrive through
 * rfereshData before the view exists. In that case it is stored and drawn when onCreateView runs,
 * and each later call redraws the page from scratch. Clicking a tile hands its item to
 * ServiceSrcManage.openLink.
 */
package pritero.co.tv.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.List;

import pritero.co.base.base.Tool;
import pritero.co.base.base.logUtil;
import pritero.co.base.httpApi.response.UIMangerResult;
import pritero.co.tv.R;
import pritero.co.tv.manage.ImageHandler;
import pritero.co.tv.manage.ServiceSrcManage;

public class EmallPageFragment extends Fragment {
    private final String TAG = this.getClass().getSimpleName();

    private Context mContext;
    private FrameLayout flay_emallpage_items;

    /**
     * Holds the last page passed to rfereshData, so onCreateView can draw it.
     */
    private UIMangerResult.Emall.EmallPage emallPage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_emall_page, container, false);

        flay_emallpage_items = (FrameLayout) v.findViewById(R.id.flay_emallpage_items);
        if(emallPage != null){
            rfereshData(emallPage);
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
        // Drops the tiles together with the view; the layout field itself is kept.
        if(flay_emallpage_items != null)
            flay_emallpage_items.removeAllViews();
    }

    public void rfereshData(UIMangerResult.Emall.EmallPage emallPage){
        this.emallPage = emallPage;

        // Before the view exists only the data is stored.
        if(flay_emallpage_items != null){
            // Old tiles are removed first so that a repeated call does not stack a second set.
            flay_emallpage_items.removeAllViews();
            logUtil.d_2(TAG," rfereshData 重新刷新某一页商城数据");

            // One grid cell is the size the Tool helpers derive from 400 in each direction, and
            // tile size and position are whole multiples of it.
            int rowheight = Tool.getDimenhight(mContext,400);
            int rowWidth = Tool.getDimenWidth(mContext,400);
            List<UIMangerResult.Emall.EmallPage.EmallPageItem> emallPageItemList = emallPage.getList();

            for(UIMangerResult.Emall.EmallPage.EmallPageItem pageItem : emallPageItemList){
                View emallitemView = LayoutInflater.from(mContext).inflate(R.layout.fragment_emallpage_item, null);
                // For example, an item at col 2 and row 1 with colspan 2 and rowspan 1 gets a
                // width of 2 cells, a height of 1 cell, a left margin of 2 cells and a top margin
                // of 1 cell.
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(pageItem.getColspan() * rowWidth, pageItem.getRowspan() * rowheight);
                params.leftMargin = pageItem.getCol() * rowWidth;
                params.topMargin = pageItem.getRow() * rowheight;
                flay_emallpage_items.addView(emallitemView, params);

                ImageView iv_emallpageitem_img = (ImageView) emallitemView.findViewById(R.id.iv_emallpageitem_img);
                String emallitemsrc = Tool.getYun2winImg(pageItem.getSrc());
                // Only urls that contain this host string are swapped for their 720P thumbnail;
                // any other url loads as the Tool helper returned it.
                if(emallitemsrc.contains("yun2win.com"))
                    emallitemsrc = ImageHandler.getThumbnail720P(emallitemsrc);

                Glide.with(mContext)
                        .load(emallitemsrc)
                        .placeholder(R.mipmap.slideloading)
                        .error(R.mipmap.slideloading)
                        .into(iv_emallpageitem_img);
                TextView tv_emallpageitem_name = (TextView) emallitemView.findViewById(R.id.tv_emallpageitem_name);
                tv_emallpageitem_name.setText(pageItem.getTitle1());
                TextView tv_emallpageitem_price = (TextView) emallitemView.findViewById(R.id.tv_emallpageitem_price);
                tv_emallpageitem_price.setText(pageItem.getTitle2());

                // The item rides on the view's tag, and the click handler reads it back from the
                // clicked view.
                emallitemView.setTag(pageItem);
                emallitemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ServiceSrcManage.getInstance().openLink(mContext, (UIMangerResult.Emall.EmallPage.EmallPageItem) v.getTag());
                    }
                });
                emallitemView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        // The overlay turns INVISIBLE rather than GONE, so it keeps its layout
                        // space while hidden.
                        if(hasFocus){
                            v.findViewById(R.id.rlay_emallpageitem_click).setVisibility(View.VISIBLE);
                        } else {
                            v.findViewById(R.id.rlay_emallpageitem_click).setVisibility(View.INVISIBLE);
                        }
                    }
                });
            }
        }
    }
}
