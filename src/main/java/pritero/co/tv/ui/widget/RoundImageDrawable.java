/*
 * Fills its current bounds with one anti-aliased rounded rectangle in the paint's colour. width
 * and height only answer the intrinsic-size queries of layouts, while drawing follows whatever
 * bounds the host sets.
 */
package pritero.co.tv.ui.widget;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * A plain rounded rectangle of one colour, width x height pixels, corner radius in pixels (the
 * coloured tiles of file types).
 */
public class RoundImageDrawable extends Drawable {

    private int width;
    private int height;
    private float radius;
    private Paint paint;
    /**
     * Reused on every draw, so drawing allocates nothing.
     */
    private RectF rectF = new RectF();

    public RoundImageDrawable(int width, int height, int color, int radius) {
        this.width = width;
        this.height = height;
        this.radius = radius;
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(color);
    }

    @Override
    public void draw(Canvas canvas) {
        // The bounds, not width and height, give the shape, so a view that stretches the drawable
        // stretches the rectangle.
        rectF.set(getBounds());
        canvas.drawRoundRect(rectF, radius, radius, paint);
    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    /**
     * The rounded corners leave transparent pixels, so the drawable is never reported as opaque.
     */
    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
