/*
 * Shows mall pages from the UI result held by ServiceSrcManage in a ViewPager, with a
 * current/total page counter. onCreateView wires the pager and counter, registers myHandler under
 * the mall fragment key and loads the data through rfereshData. A message whose what is 20020
 * repeats the load. EmallPagerAdapter reads the EmallPages field directly and hands each page's
 * data to an EmallPageFragment kept by the child fragment manager.
 */
package pritero.co.tv.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import pritero.co.base.httpApi.response.UIMangerResult;
import pritero.co.tv.R;
import pritero.co.tv.manage.HandlerManage;
import pritero.co.tv.manage.ServiceSrcManage;

public class EmallFragment extends Fragment {
    private final String TAG = this.getClass().getSimpleName();
    private Context mContext;
    private ViewPager vpager_emallfragment;
    private TextView tv_emallfragment_pageinfo;

    /**
     * Stays null until the UI result holds mall data, and the adapter's count is zero until then.
     */
    private List<UIMangerResult.Emall.EmallPage> EmallPages;
    private EmallPagerAdapter emallPagerAdapter;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_emall, container, false);
        HandlerManage.getInstance().addHandler(HandlerManage.updateType.emallFragment,myHandler);

        vpager_emallfragment = (ViewPager) v.findViewById(R.id.vpager_emallfragment);
        tv_emallfragment_pageinfo = (TextView) v.findViewById(R.id.tv_emallfragment_pageinfo);

        // The child fragment manager nests the page fragments inside this fragment.
        emallPagerAdapter = new EmallPagerAdapter(getChildFragmentManager());
        vpager_emallfragment.setAdapter(emallPagerAdapter);

        vpager_emallfragment.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
            @Override
            public void onPageSelected(int position) { //当前选中第几页
                // Position is zero-based, so the second of five pages shows 2/5.
                tv_emallfragment_pageinfo.setText((position + 1) + "/" + emallPagerAdapter.getCount());
            }
            @Override
            public void onPageScrollStateChanged(int state) {  //page滑动状态发生改变
            }
        });

        // Runs after the adapter and counter exist, because rfereshData updates both.
        rfereshData();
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
        HandlerManage.getInstance().removeHandler(HandlerManage.updateType.emallFragment);
    }

    private Handler myHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 20020){
                rfereshData();
            }
            return false;
        }
    });


    /**
     * Does nothing when there is no UI result or it has no mall part, which leaves the last pages
     * in place. After a reload the counter reads 1 over the new count, for example 1/3 for three
     * pages.
     */
    private void rfereshData(){
        UIMangerResult uiMangerResult = ServiceSrcManage.getInstance().getUiMangerResult();
        if(uiMangerResult != null && uiMangerResult.getEmall() != null){
            EmallPages = uiMangerResult.getEmall().getPages();

            // emallPagerAdapter stays null until onCreateView has built it.
            if(emallPagerAdapter != null) {
                emallPagerAdapter.notifyDataSetChanged();
                tv_emallfragment_pageinfo.setText("1" + "/" + emallPagerAdapter.getCount());
            }
        }
    }


    /**
     * holdList keeps one fragment per position, so a page requested again reuses the same
     * fragment. Pages the child fragment manager still holds (a recreated view) come back without
     * getItem, so holdList may have gaps.
     */
    class EmallPagerAdapter extends FragmentPagerAdapter {
        private List<EmallPageFragment> holdList = new ArrayList<>();

        public EmallPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The title is the zero-based index as text, for example 0 for the first page.
            return String.valueOf(position);
        }

        @Override
        public Fragment getItem(int position) {
            EmallPageFragment emallPageFragment;
            // A position past the end fills the gap with nulls first.
            if(position < holdList.size() && holdList.get(position) != null){
                emallPageFragment = holdList.get(position);
            } else {
                emallPageFragment = new EmallPageFragment();
                while(holdList.size() <= position) holdList.add(null);
                holdList.set(position,emallPageFragment);
            }

            // Passes the page data even to a reused fragment, so it shows the current EmallPages
            // entry for that position.
            emallPageFragment.rfereshData(EmallPages.get(position));
            return emallPageFragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A page the fragment manager still holds comes back without getItem; it gets the
            // latest data here too.
            EmallPageFragment emallPageFragment = (EmallPageFragment) super.instantiateItem(container, position);
            emallPageFragment.rfereshData(EmallPages.get(position));
            return emallPageFragment;
        }

        @Override
        public int getItemPosition(Object object) {
            // notifyDataSetChanged rebuilds every page, so new mall data reaches pages already shown.
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            // A null page list gives zero pages.
            return EmallPages == null ? 0 : EmallPages.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
        }
    }
}
