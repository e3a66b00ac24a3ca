/*
 * A focus frame image that is laid out around a target view and slides and scales from its
 * previous target to the new one. setLocation computes the frame rectangle from the target's
 * screen position and onLayout keeps re-applying it after parent layout passes.
 * runTranslateAnimation reads the old frame position before moving, so the animation starts where
 * the frame was.
 */
package pritero.co.tv.ui.widget;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

public class BorderView extends ImageView{
	private final String TAG = getClass().getSimpleName();

	private static final int TRAN_DUR_ANIM = 300;
	private static final int BORDER_SIZE = 10;
	/**
	 * Static, so setAddSize changes the margin for every BorderView instance.
	 */
	private static int addWidth = 30;
	private static int addHeight = 30;

	private Animation.AnimationListener animListener = new AnimListener();
	private AnimationDrawable mBoxBgAnim;

	private int mLeft,mTop,mRight,mBottom;
	private Context mContext;
    private View oldView;

	public BorderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// A parent layout pass would otherwise put the frame back at its layout position; the
		// stored rectangle wins whenever the two differ.
		if (mLeft != left || mTop != top || mRight != right
				|| mBottom != bottom) {
			layout(mLeft, mTop, mRight, mBottom);
		}
	}

	public void setAddSize(int width, int height) {
		addWidth = width;
		addHeight = height;
	}

	public void setLocation(View view) {
		ViewLocation viewLocation = findLocationWithView(view);
		// Example: a target at x 100 and width 200 with addWidth 30 gives left 100-30-10 = 60 and
		// right 100+30+200+10 = 340, a frame 280 wide.
		mLeft = viewLocation.x - addWidth - BORDER_SIZE;
		mTop = viewLocation.y - addHeight - BORDER_SIZE;
		mRight = viewLocation.x + addWidth + view.getWidth() + BORDER_SIZE;
		mBottom = viewLocation.y + addHeight + view.getHeight() + BORDER_SIZE;

		layout(mLeft, mTop, mRight, mBottom);
		this.clearAnimation();
		this.setVisibility(View.VISIBLE);
	}

	public ViewLocation findLocationWithView(View view) {
		int[] loc = new int[2];
		view.getLocationOnScreen(loc);
		return new ViewLocation(loc[0], loc[1]);
	}

	private class ViewLocation {

		public int x;
		public int y;

		ViewLocation (int x, int y) {
			this.x = x;
			this.y = y;
		}
	}

	public void runTranslateAnimation(View curView) {
		if (curView != null && oldView != curView){
			// Start scale is the old frame size over the new frame size, e.g. a 280 wide frame
			// moving to a 100 wide target (frame 180) starts at about 1.56 and shrinks to 1.
			float percentX = this.getWidth() * 1.0f / (curView.getWidth() + addWidth * 2 + BORDER_SIZE * 2);
			float percentY = this.getHeight() * 1.0f / (curView.getHeight() + addHeight * 2 + BORDER_SIZE * 2);
			ScaleAnimation scaleAnim = new ScaleAnimation(percentX, 1, percentY, 1);

			// Both positions are read before setLocation moves the frame; the x start offset works
			// out to old frame left minus new frame left.
			ViewLocation borderLocation = findLocationWithView(this);
			ViewLocation location = findLocationWithView(curView);

			float fromXDelta = borderLocation.x - location.x + (BORDER_SIZE + addWidth);
			float toXDelta = 0;
			float fromYDelta = borderLocation.y - location.y + (BORDER_SIZE + addHeight);
			float toYDelta = 0;

			TranslateAnimation translateAnim = new TranslateAnimation(fromXDelta, toXDelta, fromYDelta, toYDelta);

			AnimationSet animSet = new AnimationSet(true);
			animSet.setAnimationListener(animListener);
			animSet.addAnimation(scaleAnim);
			animSet.addAnimation(translateAnim);
			animSet.setDuration(TRAN_DUR_ANIM);

			this.setVisibility(View.INVISIBLE);
			setLocation(curView);
			this.startAnimation(animSet);

			this.oldView = curView;
		}
	}

	public class AnimListener implements
			Animation.AnimationListener {

		@Override
		public void onAnimationStart(Animation animation) {
			// Makes the frame visible when the animation starts.
			BorderView.this.setVisibility(View.VISIBLE);
		}

		@Override
		public void onAnimationEnd(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}
	}
}
