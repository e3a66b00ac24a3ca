/*
 * Supplies the four tabs of the call screen as a fragment pager: recent calls, frequent contacts,
 * all contacts and add contact. All fragments and titles are built once in the constructor into
 * two parallel lists indexed by page position, and the first three fragments receive the shared
 * BarCallView. getItem returns these same instances rather than creating new ones, and destroyItem
 * keeps all pages except the add-contact page.
 */
package pritero.co.tv.ui.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import pritero.co.tv.ui.fragment.CallAddFragment;
import pritero.co.tv.ui.fragment.CallFriendFragment;
import pritero.co.tv.ui.fragment.CallNearFragment;
import pritero.co.tv.ui.fragment.CallUsuallyFragment;
import pritero.co.tv.ui.widget.BarCallView;

/**
 * ViewPager的适配器
 */
public class CallPagerAdapter extends FragmentStatePagerAdapter {

    private Context mContext;
    private final String TAG = getClass().getSimpleName();
    /**
     * Both the constructor loop and getCount use this value, so the switch covers indexes 0 to 3
     * and its default branch is not reached.
     */
    private int count = 4;

    private List<Fragment> listfragment = new ArrayList<>();
    private List<String> listtitle = new ArrayList<>();

    public CallPagerAdapter(FragmentManager fm, BarCallView barCallView) {
        super(fm);

        Fragment fragment = null;
        String title = null;
        for (int i=0; i<count; i++) {
            switch (i) {
                case 0:
                    fragment = new CallNearFragment();
                    ((CallNearFragment) fragment).setBarCallView(barCallView);
                    title = "最近通话";
                    break;
                case 1:
                    fragment = new CallUsuallyFragment();
                    ((CallUsuallyFragment) fragment).setBarCallView(barCallView);
                    title = "常用联系人";
                    break;
                case 2:
                    fragment = new CallFriendFragment();
                    ((CallFriendFragment) fragment).setBarCallView(barCallView);
                    title = "所有联系人";
                    break;
                case 3:
                    fragment = new CallAddFragment();
                    title = "添加联系人";
                    break;
                default:
                    fragment = null;
                    title = null;
                    break;
            }

            listfragment.add(fragment);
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

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        String title = listtitle.get(position);
        // Only the add-contact page goes through FragmentStatePagerAdapter's removal. For the
        // other pages this override does nothing, so their fragments are not removed when the
        // pager scrolls away.
        if (title.equals("添加联系人")) {
            super.destroyItem(container, position, object);
        }
    }
}
