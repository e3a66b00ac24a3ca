/*
 * Scales each ViewPager page linearly from 1.03 at the centre down to 0.9 one page away; offsets
 * beyond one page are clamped, so farther pages stay at 0.9.
 */
package pritero.co.tv.ui.anim;

import android.os.Build;
import android.support.v4.view.ViewPager;
import android.view.View;

public class ScalePageTransformer implements ViewPager.PageTransformer {

  /* 最大最小比列关系 */
  public static final float MIN_SCALE = 0.9f;
  public static final float MAX_SCALE = 1.03f;

  @Override
  public void transformPage(View page, float position) {
    float scale = 0f;
    if (position < -1) {
      position = -1;
    } else if (position > 1) {
      position = 1;
    }

    if (position < 0) {
      scale = (1 + position)*(MAX_SCALE - MIN_SCALE) + MIN_SCALE;
    } else {
      // Example: position 0.5 gives 0.5 × 0.13 + 0.9 = 0.965, and position -0.5 gives the same
      // value through the mirrored branch.
      scale = (1 - position)*(MAX_SCALE - MIN_SCALE) + MIN_SCALE;
    }
    page.setScaleX(scale);
    page.setScaleY(scale);
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
      page.getParent().requestLayout();
  }
}
