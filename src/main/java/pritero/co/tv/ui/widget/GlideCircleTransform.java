/*
 * Crops the largest centred square out of the source bitmap, paints it through a clamped
 * BitmapShader onto a circle in a pooled or new ARGB_8888 bitmap, and with hasBorder strokes a
 * white ring just inside the circle's edge. The result is always size x size, where size is the
 * shorter side of the source, whatever outWidth and outHeight ask for.
 */
package pritero.co.tv.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

/**
 * Glide transformation: the centre square of the image cut to a circle (round avatars). With
 * hasBorder a white ring is drawn around it.
 */
public class GlideCircleTransform extends BitmapTransformation {

    private boolean hasBorder;

    public GlideCircleTransform(Context context, boolean hasBorder) {
        super(context);
        this.hasBorder = hasBorder;
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        if (toTransform == null) {
            return null;
        }
        // For a 300x200 source, size is 200, x is 50 and y is 0, so the middle 200x200 is kept.
        int size = Math.min(toTransform.getWidth(), toTransform.getHeight());
        int x = (toTransform.getWidth() - size) / 2;
        int y = (toTransform.getHeight() - size) / 2;
        Bitmap squared = Bitmap.createBitmap(toTransform, x, y, size, size);

        // ARGB_8888 carries an alpha channel, which the corners outside the drawn circle need.
        Bitmap result = pool.get(size, size, Bitmap.Config.ARGB_8888);
        if (result == null) {
            result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();
        paint.setShader(new BitmapShader(squared, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP));
        paint.setAntiAlias(true);
        float r = size / 2f;
        canvas.drawCircle(r, r, r, paint);

        if (hasBorder) {
            // The ring is a thirtieth of the side but never under 2 px: about 6.67 px for size
            // 200, and 2 px for size 45.
            float borderWidth = Math.max(2f, size / 30f);
            Paint borderPaint = new Paint();
            borderPaint.setAntiAlias(true);
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setColor(Color.WHITE);
            borderPaint.setStrokeWidth(borderWidth);
            // A stroke is centred on its path, so shrinking the radius by half the stroke width
            // keeps the whole ring inside the bitmap.
            canvas.drawCircle(r, r, r - borderWidth / 2, borderPaint);
        }
        return result;
    }

    /**
     * The id differs with and without the border, so Glide caches the two kinds of result under
     * separate keys.
     */
    @Override
    public String getId() {
        return getClass().getName() + (hasBorder ? "_border" : "");
    }
}
