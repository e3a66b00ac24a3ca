/*
 * Ties ViewPager to paging from code alone: touch handling and key paging are switched off by
 * returning false, and the one-argument setCurrentItem always jumps without smooth scrolling.
 */
package pritero.co.tv.ui.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * A ViewPager that cannot be swiped or paged by the arrow keys: only setCurrentItem (the side
 * menu) changes the page, and it does so without the sliding animation.
 */
public class NoScrollViewPager extends ViewPager {

    public NoScrollViewPager(Context context) {
        super(context);
    }

    public NoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returning false declines the touch, so a drag never moves the pager.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return false;
    }

    /**
     * Never intercepting leaves every touch to the child views of the current page.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return false;
    }

    /**
     * Left and right at the edge of a page move the focus (e.g. back to the menu) instead of
     * turning the page.
     */
    @Override
    public boolean executeKeyEvent(KeyEvent event) {
        return false;
    }

    /**
     * Passing false as smoothScroll makes the page change at once.
     */
    @Override
    public void setCurrentItem(int item) {
        super.setCurrentItem(item, false);
    }
}
