/*
 * Builds a QR code bitmap off the main thread and can also save it. doInBackground encodes content
 * with zxing, turns the bit matrix into black and white pixels, and writes a JPEG when savePath is
 * set; any failure is stored in error. onPostExecute runs on the main thread after that step has
 * finished and hands the listener either the bitmap or the stored error.
 */
package pritero.co.base.task;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import pritero.co.base.base.logUtil;

/**
 * Encodes content as a QR code bitmap in the background. When savePath is not null the bitmap is
 * also saved there as a JPEG. The listener is called on the main thread.
 */
public class CreateQRcodeAysncTask extends AsyncTask<Void, Void, Bitmap> {
    private final String TAG = getClass().getSimpleName();
    /**
     * QRCodeWriter returns a matrix at least this large, so the bitmap is sized from the matrix
     * and not from this constant.
     */
    private static final int QR_SIZE = 400;

    private String content;
    private String savePath;
    private OnCreateListener listener;
    private Throwable error;

    public CreateQRcodeAysncTask(String content, String savePath, OnCreateListener listener) {
        this.content = content;
        this.savePath = savePath;
        this.listener = listener;
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        try {
            Map<EncodeHintType, Object> hints = new HashMap<>();
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            // A one-module margin keeps only a thin quiet zone instead of the library default of
            // four, so more of the 400 pixels go to the code itself.
            hints.put(EncodeHintType.MARGIN, 1);
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, QR_SIZE, QR_SIZE, hints);

            int width = matrix.getWidth();
            int height = matrix.getHeight();
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Pixels are stored row by row: in a 400-wide matrix, cell x=3, y=2 lands at
                    // index 2*400+3 = 803.
                    pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);

            if (savePath != null) {
                FileOutputStream out = new FileOutputStream(new File(savePath));
                try {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                } finally {
                    out.close();
                }
            }
            return bitmap;
        } catch (Throwable e) {
            logUtil.d_e(TAG, e);
            error = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (listener == null) {
            return;
        }
        if (bitmap != null) {
            listener.onSuccess(bitmap);
        } else {
            listener.onError(error);
        }
    }

    public interface OnCreateListener {
        void onSuccess(Bitmap bitmap);

        void onError(Throwable e);
    }
}
