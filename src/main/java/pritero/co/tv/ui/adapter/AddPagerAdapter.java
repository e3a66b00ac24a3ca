/*
 * Supplies the two pages of a pager used for adding meeting members: frequent contacts first, then
 * all contacts. Both fragments and their titles are created once in the constructor, receive the
 * same mAdded list and from value, and are returned as the same instances on every getItem call.
 */
package pritero.co.tv.ui.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

import pritero.co.tv.ui.fragment.AddFriendFragment;
import pritero.co.tv.ui.fragment.AddUsuallyFragment;

/**
 * 类描述： 添加会议成员初始，设置ViewPage以及Fragment
 */
public class AddPagerAdapter extends FragmentPagerAdapter {

    private final String TAG = this.getClass().getSimpleName();
    /**
     * Fixed page count; it must match the cases in the constructor's switch, or a null fragment
     * and a null title are added for any extra index.
     */
    private int count = 2;
    private List<Fragment> listfragment;
    private List<String> listtitle;

    public AddPagerAdapter(FragmentManager fm,List<String> mAdded,String from) {
        super(fm);
        listfragment = new ArrayList<Fragment>();
        listtitle = new ArrayList<String>();
        for (int i=0; i<count; i++){
            Fragment fragmetn = null;
            String title = null;
            switch (i){
                case 0:// 常用联系人
                    fragmetn = new AddUsuallyFragment(mAdded,from);
                    title = "常用联系人";
                    break;
                case 1://好友列表
                    fragmetn = new AddFriendFragment(mAdded,from);
                    title="所有联系人";
                    break;
            }
            listfragment.add(fragmetn);
            listtitle.add(title);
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

    @Override
    public int getCount() {
        return count;
    }
}
