/*
 * Adds nothing to its parent, so it renders, caches and reports pages exactly as
 * GetPdfImgAsyncTask does.
 */
package pritero.co.base.task;

/**
 * pdf生成图片 for FileGalleryManage: the same page rendering as GetPdfImgAsyncTask.
 */
public class GetFileImgAsyncTask extends GetPdfImgAsyncTask {

    public GetFileImgAsyncTask(String filePath, String fileName, OnBitmapCompleteListener listener) {
        super(filePath, fileName, listener);
    }
}
