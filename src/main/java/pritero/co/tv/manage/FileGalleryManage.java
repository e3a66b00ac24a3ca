/*
 * Fetches PDF documents into a local cache folder and hands a PDF to a background task that
 * produces a picture file, reporting paths through OnFileGalleryListener. One shared instance is
 * reached through getInstance. Its constructor empties the cache folder, so a downloaded file is
 * reused only while that instance lives. Downloads run in parallel on the AsyncTask thread pool.
 * Only the newest picture task is tracked, and starting another cancels the previous one.
 */
package pritero.co.tv.manage;

import android.os.AsyncTask;

import java.io.File;

import pritero.co.base.base.Tool;
import pritero.co.base.base.logUtil;
import pritero.co.base.task.DownloadAsyncTask;
import pritero.co.base.task.GetFileImgAsyncTask;

public class FileGalleryManage {
    private final String TAG = this.getClass().getSimpleName();
    private static FileGalleryManage INSTANCE;
    private String folderPath;
    private GetFileImgAsyncTask fileImgAsyncTask;

    public interface OnFileGalleryListener {
        void onSuccess(String url);

        void onError(Throwable ex);
    }

    public FileGalleryManage() {
        folderPath = Tool.getSavePath("cotv/pdf");

        File resPdf = new File(folderPath);
        // listFiles returns null when the folder is absent or unreadable, hence the guard; only
        // the folder's direct entries are handed to Tool.deleteFile.
        File[] files = resPdf.listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                Tool.deleteFile(files[i]);
            }
        }
    }

    public static FileGalleryManage getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new FileGalleryManage();
        }
        return INSTANCE;
    }

    public void download(String url, final OnFileGalleryListener listener) {
        // The name is Tool.urlToMD5 of the URL plus .pdf, so a repeat request for the same URL
        // checks the same path.
        String fileName = Tool.urlToMD5(url) + ".pdf";
        String filePath = folderPath + fileName;

        // 判断文档是否已有下载，如果有下载，直接返回成功
        File resFile = new File(filePath);
        if (resFile.exists()) {
            logUtil.d_3(TAG, "pdf已经下载，返回成功");
            // On a cache hit the listener is called at once, on the caller's thread, before
            // download returns; listener must not be null on this path or the download path.
            listener.onSuccess(filePath);
            return;
        }

        new DownloadAsyncTask(url, "cotv/pdf", fileName, new DownloadAsyncTask.OnDownCompleteListener() {
            @Override
            public void onSuccess(String path) {
                listener.onSuccess(path);
            }

            @Override
            public void onError(Throwable ex) {
                listener.onError(ex);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * pdf生成图片
     *
     * @param filePath 原始文件
     * @param fileName 保存名称
     * @param listener 回调监听
     */
    public void getPDFImageUrl(String filePath, String fileName, final OnFileGalleryListener listener) {
        try {
            if (fileImgAsyncTask != null) {
                // Cancelling keeps the field pointing at the newest request; cancel(true) also
                // asks to interrupt the older task's worker thread.
                fileImgAsyncTask.cancel(true);
            }
            fileImgAsyncTask = new GetFileImgAsyncTask(filePath, fileName, new GetFileImgAsyncTask.OnBitmapCompleteListener() {
                @Override
                public void onSuccess(String picPath) {
                    if (listener != null) {
                        listener.onSuccess(picPath);
                    }
                }

                @Override
                public void onError(Throwable error) {
                    if (listener != null) {
                        listener.onError(error);
                    }
                }
            });

            fileImgAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
