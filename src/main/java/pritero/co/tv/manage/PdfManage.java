/*
 * Caches downloaded PDFs and starts a background task that renders pages to a picture file, as
 * FileGalleryManage does, but through GetPdfImgAsyncTask. The cache folder is not emptied when the
 * instance is created, so files already there count as cached. isPDFImageBusy reports whether the
 * newest picture task is still pending or running.
 */
package pritero.co.tv.manage;

import android.os.AsyncTask;

import java.io.File;

import pritero.co.base.base.Tool;
import pritero.co.base.base.logUtil;
import pritero.co.base.task.DownloadAsyncTask;
import pritero.co.base.task.GetPdfImgAsyncTask;

public class PdfManage {
	private final String TAG = this.getClass().getSimpleName();
	private static PdfManage INSTANCE;
	private String folderPath = Tool.getSavePath("cotv/pdf");
	private GetPdfImgAsyncTask pdfImgAsyncTask;
	
	public interface OnPdfListener {
		void onSuccess(String url);

		void onError(Throwable ex);
	}
	
	public static PdfManage getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new PdfManage();
		}
		return INSTANCE;
	}

	public void download(String url, final OnPdfListener listener) {
		// Tool.urlToMD5 of the URL names the file, so the exists check below finds an earlier
		// download of the same URL.
		String fileName = Tool.urlToMD5(url) + ".pdf";
		String filePath = folderPath + fileName;
		
		// 判断文档是否已有下载，如果有下载，直接返回成功
		File resFile = new File(filePath);
		if (resFile.exists()) {
			logUtil.d_3(TAG, "pdf已经下载，返回成功");
			// A hit calls listener synchronously on the caller's thread.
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
	 * @param filePath    原始文件
	 * @param fileName    保存名称
	 * @param listener    回调监听
	 */
	public void getPDFImageUrl(String filePath, String fileName, final OnPdfListener listener) {
		try {
			// Only the newest task is kept; cancel(true) asks the older one to stop and may
			// interrupt its thread.
			if (pdfImgAsyncTask != null) {
				pdfImgAsyncTask.cancel(true);
			}
			pdfImgAsyncTask = new GetPdfImgAsyncTask( filePath, fileName, new GetPdfImgAsyncTask.OnBitmapCompleteListener() {
				@Override
				public void onSuccess( String picPath) {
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
			} );
			
			pdfImgAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean isPDFImageBusy() {
		// True while the task is PENDING or RUNNING; a cancelled task counts as busy until its
		// status becomes FINISHED.
		return (pdfImgAsyncTask != null && !AsyncTask.Status.FINISHED.equals( pdfImgAsyncTask.getStatus() ));
	}

}
