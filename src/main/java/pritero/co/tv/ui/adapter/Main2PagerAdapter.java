/*
 * Supplies the main screen's tabs to a ViewPager: home, call, contacts, files, mall and settings,
 * each a fragment kept in one list with its title at the same index in a parallel list. rfereshUI
 * adds or drops the mall tab at index 4 according to the UI settings held by ServiceSrcManage,
 * then calls notifyDataSetChanged. getItemId and getItemPosition keep the pager consistent through
 * that change. Ids come from titles, so fragment tags follow the tab. A fragment no longer in the
 * list is reported as POSITION_NONE, so the pager drops it.
 */
package pritero.co.tv.ui.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import pritero.co.base.httpApi.response.UIMangerResult;
import pritero.co.tv.manage.ServiceSrcManage;
import pritero.co.tv.ui.fragment.CallFragmentNew;
import pritero.co.tv.ui.fragment.ContactFragment;
import pritero.co.tv.ui.fragment.EmallFragment;
import pritero.co.tv.ui.fragment.FileFragment;
import pritero.co.tv.ui.fragment.HomeFragment;
import pritero.co.tv.ui.fragment.SettingFragment;

/** 新UI  适配器*/
public class Main2PagerAdapter extends FragmentPagerAdapter{
    private final String TAG= this.getClass().getSimpleName();

    //存放fragmetn
    private List<Fragment> listfragment ;

    //标题集合
    private List<String> listtitle;

    private Context mContext;

    // The mall fragment last removed: the FragmentManager still holds it under the mall tab's tag,
    // so the tab comes back with this fragment.
    private Fragment emallFragment;

    public Main2PagerAdapter(FragmentManager fm) {
        super(fm);
        int num =6;
        Fragment fgmt=null;
        String str = null;
        //首页，通话，联系人，文件，商城，设置
        listfragment = new ArrayList<>();
        listtitle = new ArrayList<>();
        // Fragments and titles are added in the same loop so both lists share one order. The mall
        // must stay at index 4, since rfereshUI inserts and removes it there.
        for(int i=0;i<num;i++){
            switch (i){
                case 0:
                    fgmt = new HomeFragment();
                    str = "首页";
                    break;
                case 1:
                    fgmt = new CallFragmentNew();
                    str = "通话";
                    break;
                case 2:
                    fgmt = new ContactFragment();
                    str = "联系人";
                    break;
                case 3:
                    fgmt = new FileFragment();
                    str = "文件";
                    break;
                case 4:
                    fgmt = new EmallFragment();
                    str = "商城";
                    break;
                case 5:
                    fgmt = new SettingFragment();
                    str = "设置";
                    break;
            }
            listfragment.add(fgmt);
            listtitle.add(str);
        }
    }

    /***
     * 刷新UI
     */
    public void rfereshUI(){
        UIMangerResult uIMangerResult = ServiceSrcManage.getInstance().getUiMangerResult();

            // A non-null mall entry in the UI settings turns the tab on. Null settings or a
            // missing entry turn it off.
            if(uIMangerResult!=null&&uIMangerResult.getEmall()!=null){//商城
            // The contains check makes repeat calls harmless: with the tab already present,
            // nothing changes and no refresh is sent.
            if(listtitle.contains("商城")){
                //已经包含 直接返回
            }else{//不包含 添加并刷新
                listfragment.add(4,emallFragment != null ? emallFragment : new EmallFragment());
                listtitle.add(4,"商城");
                notifyDataSetChanged();
            }
        }else{//没有商城，若已包含则移除数据
            if(listtitle.contains("商城")){
                emallFragment = listfragment.remove(4);
                listtitle.remove(4);
                notifyDataSetChanged();
            }
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return listtitle.get(position);
    }

    @Override
    public Fragment getItem(int position) {
        return listfragment.get(position);
    }

    /**
     * Fragments are tagged by this id, so it follows the tab, not its position, when the mall tab
     * comes or goes.
     */
    @Override
    public long getItemId(int position) {
        // For example, the settings tab keeps the hash of its title whether it sits at position 5
        // or, without the mall, at position 4.
        return listtitle.get(position).hashCode();
    }

    @Override
    public int getItemPosition(Object object) {
        // After the mall is removed, the settings fragment moves from 5 to 4 and is reported at 4.
        // The removed mall fragment is not found, which gives POSITION_NONE.
        int position = listfragment.indexOf(object);
        return position < 0 ? POSITION_NONE : position;
    }

    @Override
    public int getCount() {
        return listfragment.size();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // FragmentPagerAdapter detaches the fragment here rather than removing it from the
        // FragmentManager.
        super.destroyItem(container, position, object);
    }
}
