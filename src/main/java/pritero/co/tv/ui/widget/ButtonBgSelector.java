/*
 * Builds a focus-driven button background: a StateListDrawable holding three instances of one
 * custom Drawable, each drawing a rounded rectangle in its own style. The selector picks an
 * instance from the view's focused and pressed states. Each instance draws inside a rectangle
 * inset from its bounds so the outer glow has room.
 */
package pritero.co.tv.ui.widget;

import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

/**
 * 生成 Button selector background
 * */
public class ButtonBgSelector {

    public static Drawable getSelector(){
        Drawable mDefault = new ButtonBgDraw(ButtonBgDraw.DEFAULT);
        Drawable mFocus = new ButtonBgDraw(ButtonBgDraw.FOCUS);
        Drawable mPress = new ButtonBgDraw(ButtonBgDraw.PRESS);

        StateListDrawable mSelector = new StateListDrawable();
        // The first matching state wins: an unfocused view gets the default look even when
        // pressed, and a focused, unpressed view gets FOCUS, so PRESS is reached only when the
        // view is focused and pressed.
        mSelector.addState(new int[]{-android.R.attr.state_focused}, mDefault);
        mSelector.addState(new int[]{android.R.attr.state_focused,-android.R.attr.state_pressed}, mFocus);
        mSelector.addState(new int[]{android.R.attr.state_pressed}, mPress);
        return mSelector;
    }

    /**
     * Each instance draws one of three looks fixed by its constructor state; any other state value
     * draws nothing.
     */
    public static class ButtonBgDraw extends Drawable {
        public static final int DEFAULT = 0;        //默认状态
        public static final int FOCUS = 1;          //聚焦状态
        public static final int PRESS = 2;         //点击事件

        private RectF rectF;
        private int shadowSize = 8;     //阴影宽度
        private int mPaintWidth = 4;    //画笔宽
        private int mState = -1;    //状态
        private int radius = 20;    //圆角半径

        public ButtonBgDraw(int state) {
            this.mState = state;
        }

        @Override
        public void setBounds(int left, int top, int right, int bottom) {
            super.setBounds(left, top, right, bottom);
            // Insetting by shadowSize leaves room for the 8 px blur, so bounds 0,0,200,80 give a
            // rect of 8,8,192,72. draw needs this to have run first, because rectF is built only
            // here.
            rectF = new RectF(left + shadowSize,top + shadowSize, right - shadowSize, bottom - shadowSize);
        }

        @Override
        public void draw(Canvas canvas) {
            Paint p;
            switch (mState){
                case DEFAULT:       //默认状态   <item android:state_focused="false" />
                    p = new Paint();
                    p.setAntiAlias(true);
                    p.setColor(Color.parseColor("#7fffffff"));
                    p.setStrokeWidth(mPaintWidth);
                    p.setStyle(Paint.Style.STROKE);
                    canvas.drawRoundRect(rectF, radius, radius, p);
                    break;
                case FOCUS:         //聚焦状态  <item android:state_focused="true" android:state_pressed="false" />
                    p = new Paint();
                    p.setAntiAlias(true);
                    p.setColor(Color.WHITE);
                    p.setStrokeWidth(mPaintWidth);
                    p.setStyle(Paint.Style.STROKE);
                    canvas.drawRoundRect(rectF, radius, radius, p);

                    // A fill with an OUTER blur paints only the glow outside the shape, so the
                    // stroke just drawn stays visible inside it.
                    p = new Paint();
                    p.setAntiAlias(true);
                    p.setColor(Color.WHITE);
                    p.setStrokeWidth(mPaintWidth);
                    p.setStyle(Paint.Style.FILL);
                    p.setMaskFilter(new BlurMaskFilter(shadowSize,
                            BlurMaskFilter.Blur.OUTER));
                    canvas.drawRoundRect(rectF, radius, radius, p);
                    break;
                case PRESS:         //点击事件<item android:state_pressed="true" />
                    p = new Paint();
                    p.setAntiAlias(true);
                    p.setColor(Color.parseColor("#ffb13d"));
                    p.setStrokeWidth(mPaintWidth);
                    p.setStyle(Paint.Style.FILL);
                    canvas.drawRoundRect(rectF, radius, radius, p);
                    break;
            }
        }

        /**
         * Alpha and color filter requests are ignored; draw always uses its own fixed colors.
         */
        @Override
        public void setAlpha(int i) {

        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {

        }

        @Override
        public int getOpacity() {
            // Translucent, because the stroke and the blur leave see-through
            // pixels.
            return PixelFormat.TRANSLUCENT;
        }

        /**
         * -1 reports no intrinsic size, so the drawable takes whatever bounds its view gives it.
         */
        @Override
        public int getIntrinsicHeight() {
            return -1;
        }

        @Override
        public int getIntrinsicWidth() {
            return -1;
        }
    }
}
