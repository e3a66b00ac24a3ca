/*
 * Turns one PDF page into a cached JPEG off the main thread. doInBackground takes filePath as a
 * file, or else as a URL mapped to its md5-named file under cotv/pdf. It returns an existing
 * non-empty picture at once; otherwise it renders the page under a class-wide lock and writes the
 * JPEG next to the PDF. Failures are stored in error, and onPostExecute hands the path or that
 * error to the listener on the main thread.
 */
package pritero.co.base.task;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileOutputStream;

import pritero.co.base.base.Tool;
import pritero.co.base.base.logUtil;

/**
 * pdf生成图片: renders one page of a downloaded PDF into a JPEG beside it and hands back the
 * picture's path. filePath is the PDF file, or the URL it was downloaded from (PdfManage keeps it
 * as cotv/pdf/md5(url).pdf); fileName is the zero-based page number, which also names the
 * picture. A picture made before is handed back at once.
 */
public class GetPdfImgAsyncTask extends AsyncTask<Void, Void, String> {
    private static final String TAG = "GetPdfImgAsyncTask";
    //最长边
    private static final int MAX_WIDTH = 1920;
    private static final int MAX_HEIGHT = 1080;
    // One page is rendered at a time.
    private static final Object LOCK = new Object();

    private String filePath;
    private String fileName;
    private OnBitmapCompleteListener listener;
    private Throwable error;

    public interface OnBitmapCompleteListener {
        void onSuccess(String picPath);

        void onError(Throwable error);
    }

    public GetPdfImgAsyncTask(String filePath, String fileName, OnBitmapCompleteListener listener) {
        this.filePath = filePath;
        this.fileName = fileName;
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            File pdf = new File(filePath);
            if (!pdf.isFile()) {
                // Tried only when filePath is not itself a file, so a plain path takes precedence
                // over the URL form.
                pdf = new File(Tool.getSavePath("cotv/pdf") + Tool.urlToMD5(filePath) + ".pdf");
            }
            if (!pdf.isFile()) {
                throw new IllegalStateException("pdf not downloaded: " + filePath);
            }
            // Text that is not a number throws NumberFormatException, which the catch below
            // reports as an error.
            int page = Integer.parseInt(fileName.trim());
            // For example, page 2 of /x/cotv/pdf/ab.pdf becomes /x/cotv/pdf/ab.pdf_2.jpg.
            File pic = new File(pdf.getAbsolutePath() + "_" + page + ".jpg");
            // A zero-length picture, such as one left by an interrupted write, counts as missing
            // and is rendered again.
            if (pic.isFile() && pic.length() > 0) {
                return pic.getAbsolutePath();
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                throw new UnsupportedOperationException("PdfRenderer needs Android 5.0");
            }

            // LOCK is static, so tasks of this class and of GetFileImgAsyncTask also wait for one
            // another.
            synchronized (LOCK) {
                ParcelFileDescriptor fd = ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_READ_ONLY);
                PdfRenderer renderer;
                try {
                    renderer = new PdfRenderer(fd);
                } catch (Exception e) {
                    // Closes the descriptor when the renderer rejects the file; after this point,
                    // renderer.close in the finally block is what releases it.
                    fd.close();
                    throw e;
                }
                try {
                    if (page < 0 || page >= renderer.getPageCount()) {
                        throw new IndexOutOfBoundsException("page " + page + " of " + renderer.getPageCount());
                    }
                    PdfRenderer.Page pdfPage = renderer.openPage(page);
                    // Page sizes are in points; the page is scaled to fit 1920x1080.
                    float scale = Math.min((float) MAX_WIDTH / pdfPage.getWidth(), (float) MAX_HEIGHT / pdfPage.getHeight());
                    Bitmap bitmap = Bitmap.createBitmap(Math.max(1, (int) (pdfPage.getWidth() * scale)),
                            Math.max(1, (int) (pdfPage.getHeight() * scale)), Bitmap.Config.ARGB_8888);
                    // Filled white first because rendering draws the page onto a transparent
                    // bitmap, and JPEG keeps no alpha.
                    bitmap.eraseColor(Color.WHITE);
                    pdfPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    pdfPage.close();

                    FileOutputStream out = new FileOutputStream(pic);
                    try {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    } finally {
                        out.close();
                        // Recycled once the stream is closed, since only the file on disk is
                        // handed back.
                        bitmap.recycle();
                    }
                } finally {
                    renderer.close();
                }
            }
            logUtil.d_3(TAG, "pdf图片生成: " + pic.getAbsolutePath());
            return pic.getAbsolutePath();
        } catch (Throwable e) {
            error = e;
            logUtil.d_3(TAG, "pdf图片生成失败: " + e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(String picPath) {
        if (listener == null) {
            return;
        }
        if (picPath != null) {
            listener.onSuccess(picPath);
        } else {
            listener.onError(error);
        }
    }
}
