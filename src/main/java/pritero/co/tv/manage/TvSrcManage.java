/*
 * Keeps a local cache of carousel and info images in step with the server. updataImage fetches a
 * TvSrcResult and compares its update time with the one stored in preferences. If they differ, it
 * starts one background download per mapped image into the "cotv/image" folder. Each successful
 * download increments successCount, and once that equals downCount the server's time is written
 * back. The response is kept in tvSrcResult, which the download callbacks and getMainCount read.
 * getImagePath only builds a path from folderPath and the enum name; it does not check that the
 * file exists.
 */
package pritero.co.tv.manage;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;

import pritero.co.base.base.MyApplication;
import pritero.co.base.base.Tool;
import pritero.co.base.base.logUtil;
import pritero.co.base.httpApi.impl.MyCallback;
import pritero.co.base.httpApi.impl.MyErrorMessage;
import pritero.co.base.httpApi.response.TvSrcResult;
import pritero.co.base.manage.PrefManage;
import pritero.co.base.task.DownloadAsyncTask;

public class TvSrcManage {
    private final String TAG = getClass().getSimpleName();
    private Context mContext;
    /**
     * Created lazily by getInstance on first use.
     */
    private static TvSrcManage INSTANCE = null;
    private Gson mGson;
    /**
     * Last server response; stays null until the first successful fetch. The download callbacks
     * read its update time when they store it.
     */
    private TvSrcResult tvSrcResult;
    /**
     * Resolved once in the constructor. getImagePath appends file names to it directly, with no
     * separator added here.
     */
    private String folderPath = "";
    /**
     * Both counters are reset at the start of each update round that finds a changed time.
     */
    private int successCount = 0;
    private int downCount = 0;

    /**
     * Each constant's name is the base name of a saved file: the main_page entries get ".png" and
     * the pager_our entries get ".jpg", both here and in getImagePath.
     */
    public enum ImageName {
        main_page_1,
        main_page_2,
        main_page_3,
        main_page_4,
        main_page_5,
        pager_our_1,
        pager_our_2
    }

    public static TvSrcManage getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new TvSrcManage();
        }

        return INSTANCE;
    }

    /**
     * Needs the application context to be available, and works out the save folder once.
     */
    public TvSrcManage() {
        mContext = MyApplication.getAppContext();
        this.mGson = new Gson();
        folderPath = Tool.getSavePath("cotv/image");
    }

    /**
     * Asynchronous, with no return value: results land only in tvSrcResult, the image files and
     * the stored preference time.
     */
    public void updataImage() {
        /**
         * 获取更新图片的时间
         */
        MyApplication.getInstance().getmApi().getTvSrcTemplate().getTvSrc(new MyCallback<TvSrcResult>() {
            @Override
            public void onSuccess(final TvSrcResult response) {
                tvSrcResult = response;
                logUtil.d_3(TAG, "服务器图片更新:" + mGson.toJson(response));

                String localUpdataTime = MyApplication.getInstance().getPrefManage()
                        .getStringValueByKey(PrefManage.StringKey.tvSrcUpdataTime);
                /**
                 * 比较时间
                 */
                if (!localUpdataTime.equals(response.getUpdataTime())) {
                    // Resetting here keeps an earlier round's partial successes from counting
                    // toward this one.
                    successCount = 0;
                    downCount = 0;
                    /**
                     * 下载五张轮播图片
                     */
                    if (response.getMainpage() != null) {
                        // Only indexes 0 to 4 map to a file name, so later entries in the list are
                        // not downloaded by the switch, and not counted.
                        downCount += Math.min(response.getMainpage().size(), 5);
                        // Loops over the whole list, but the switch acts only for i 0 to 4. With 7
                        // entries, indexes 5 and 6 are skipped, matching the capped downCount of
                        // 5.
                        for (int i = 0; i < response.getMainpage().size(); i++) {
                            switch (i) {
                                case 0:
                                    downloadImg(response.getMainpage().get(0), ImageName.main_page_1.toString() + ".png");
                                    break;
                                case 1:
                                    downloadImg(response.getMainpage().get(1), ImageName.main_page_2.toString() + ".png");
                                    break;
                                case 2:
                                    downloadImg(response.getMainpage().get(2), ImageName.main_page_3.toString() + ".png");
                                    break;
                                case 3:
                                    downloadImg(response.getMainpage().get(3), ImageName.main_page_4.toString() + ".png");
                                    break;
                                case 4:
                                    downloadImg(response.getMainpage().get(4), ImageName.main_page_5.toString() + ".png");
                                    break;
                            }
                        }
                    }
                    /**
                     * 下载我们图片
                     */
                    if (response.getInfoImg() != null) {
                        // Only indexes 0 and 1 are saved (and counted), as pager_our_1.jpg and
                        // pager_our_2.jpg.
                        downCount += Math.min(response.getInfoImg().size(), 2);
                        for (int i = 0; i < response.getInfoImg().size(); i++) {
                            switch (i) {
                                case 0:
                                    downloadImg(response.getInfoImg().get(0), ImageName.pager_our_1.toString() + ".jpg");
                                    break;
                                case 1:
                                    downloadImg(response.getInfoImg().get(1), ImageName.pager_our_2.toString() + ".jpg");
                                    break;
                            }
                        }
                    }
                } else {
                    // The stored time matches, so nothing is downloaded and the counters keep
                    // their old values.
                    logUtil.d_3(TAG, "图片时间相同,不需要更新");
                }
            }

            // Fetch errors are ignored, so the stored time and the cached files stay as they were.
            @Override
            public void onError(MyErrorMessage msg) {

            }

            @Override
            public void onFinish() {

            }
        });
    }

    /**
     * Starts one background download saved under fileName. Example: 7 main-page URLs and 3 info
     * URLs give downCount 5 + 2 = 7, so the preference is written when the seventh success
     * arrives.
     */
    private void downloadImg(String url, final String fileName) {
        DownloadAsyncTask downloadAsyncTask = new DownloadAsyncTask(url, "cotv/image",
                fileName, new DownloadAsyncTask.OnDownCompleteListener() {
            @Override
            public void onSuccess(String downPath) {
                successCount++;
                if (successCount == downCount) {
                    MyApplication.getInstance().getPrefManage()
                            .setStringValueByKey(PrefManage.StringKey.tvSrcUpdataTime
                            , tvSrcResult.getUpdataTime());
                }
            }

            @Override
            public void onError(Throwable ex) {

            }
        });
        downloadAsyncTask.setOverwrite(true);
        // THREAD_POOL_EXECUTOR lets the image downloads run in parallel, not one after another on
        // AsyncTask's default serial executor.
        downloadAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Every enum constant has a branch, so a non-null argument always gets a path. Example:
     * main_page_3 gives folderPath + "main_page_3.png".
     */
    public String getImagePath(ImageName imageName) {
        String filePath = null;
        if (imageName.equals(ImageName.main_page_1)) {
            filePath = folderPath + ImageName.main_page_1.toString() + ".png";
        } else if (imageName.equals(ImageName.main_page_2)) {
            filePath = folderPath + ImageName.main_page_2.toString() + ".png";
        } else if (imageName.equals(ImageName.main_page_3)) {
            filePath = folderPath + ImageName.main_page_3.toString() + ".png";
        } else if (imageName.equals(ImageName.main_page_4)) {
            filePath = folderPath + ImageName.main_page_4.toString() + ".png";
        } else if (imageName.equals(ImageName.main_page_5)) {
            filePath = folderPath + ImageName.main_page_5.toString() + ".png";
        } else if (imageName.equals(ImageName.pager_our_1)) {
            filePath = folderPath + ImageName.pager_our_1.toString() + ".jpg";
        } else if (imageName.equals(ImageName.pager_our_2)) {
            filePath = folderPath + ImageName.pager_our_2.toString() + ".jpg";
        }
        return filePath;
    }

    public TvSrcResult getTvSrcResult() {
        return tvSrcResult;
    }

    /**
     * 获取返回值 主推图片的数量
     */
    public int getMainCount() {
        // Returns the full list size, which is not capped at five the way the downloads are. It
        // returns 0 before any response, or when the list is absent.
        return (tvSrcResult != null && tvSrcResult.getMainpage() != null) ? tvSrcResult.getMainpage().size() : 0;
    }
}
