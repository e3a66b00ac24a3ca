package pritero.co.tv.ui.adapter;

import android.support.v4.view.PagerAdapter;

/**
 * The pager adapters of the Home carousel (HomePagerAdapter before binding, HomeChangePageAdapter
 * for a bound user): OK on the carousel opens the page shown.
 */
public abstract class HomeBaesAdapter extends PagerAdapter {

    /**
     * OK pressed on the page at pos.
     */
    public abstract void onClickItem(int pos);
}
