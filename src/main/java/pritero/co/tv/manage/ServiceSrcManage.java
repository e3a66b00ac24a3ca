/*
 * Fetches TV material data and UI layout data from the server, keeps the latest of each in memory,
 * and hands them to screens on request. updataImage sends both requests. The material callback
 * stores its result, notifies the course screen, and downloads the video pause image only when its
 * id differs from the one saved in preferences. The UI callback saves its result as JSON in
 * preferences and compares it section by section with the previous copy, so only the screens whose
 * section changed are notified. The getters read the cached results, and the openLink overloads
 * turn a link item into a VideoActivity launch.
 */
package pritero.co.tv.manage;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;

import com.google.gson.Gson;
import com.yun2win.utils.Json;

import java.util.ArrayList;
import java.util.List;

import pritero.co.base.base.MyApplication;
import pritero.co.base.base.Tool;
import pritero.co.base.base.logUtil;
import pritero.co.base.httpApi.impl.MyCallback;
import pritero.co.base.httpApi.impl.MyErrorMessage;
import pritero.co.base.httpApi.response.TvSrcResult;
import pritero.co.base.httpApi.response.UIMangerResult;
import pritero.co.base.manage.PrefManage;
import pritero.co.base.manage.UserManage;
import pritero.co.base.task.DownloadAsyncTask;
import pritero.co.tv.ui.activity.VideoActivity;

/*
* 从服务器获取到的图片
* */
public class ServiceSrcManage {
    /**
     * Created lazily by getInstance and shared by every caller that goes through it.
     */
    private static ServiceSrcManage INSTANCE;

    private final String TAG = getClass().getSimpleName();
    /**
     * Base name of the pause image file; the download listener also looks for it in the finished
     * path to decide whether to record the image id.
     */
    private final String VIDEO_PAUSE_IMG = "video_pause_img";

    private Gson mGson;
    /**
     * getVideoPauseImgPath appends the file name straight onto this value, with no separator added
     * between them.
     */
    private String folderPath;//文件夹路径

    /**
     * Null until the first successful material request; read by downloadImg, getCourseList and
     * getFileHelp.
     */
    private TvSrcResult tvSrcResult;//电视素材数据
    /**
     * Filled either by a successful UI request or lazily from preferences in getUiMangerResult;
     * the home and info getters see nothing until one of those has happened.
     */
    private UIMangerResult uiMangerResult;//UI界面的数据

    /**
     * The constructor is public, so an instance created directly keeps its own caches, separate
     * from the one returned by getInstance.
     */
    public ServiceSrcManage(){
        mGson = MyApplication.getInstance().getmGson();
        folderPath = Tool.getSavePath("cotv/image");
    }

    public static ServiceSrcManage getInstance(){
        if(INSTANCE == null){
            INSTANCE = new ServiceSrcManage();
        }

        return INSTANCE;
    }

    /**
     * Starts two independent requests whose callbacks may complete in either order. Errors are
     * ignored, which leaves the previously cached results in place. The second request reads the
     * login token as soon as this method runs, so a logged-in local user is required before
     * calling it.
     */
    public void updataImage(){
        //一些素材图片的连接
        MyApplication.getInstance().getmApi().getTvSrcTemplate().getTvSrc(new MyCallback<TvSrcResult>() {
            @Override
            public void onSuccess(TvSrcResult result) {
                // Stored before downloadImg runs, because downloadImg reads the video image id
                // back from this field.
                tvSrcResult = result;
                //发送通知告诉课程信息界面刷新更新
                Handler mHandler = HandlerManage.getInstance().getHandler(HandlerManage.updateType.coursefragment);
                // When the course screen has no handler registered, the notice is simply skipped.
                if(mHandler != null){
                    mHandler.sendEmptyMessage(20020);
                }

                //第一步获取已保存的Src数据
                String oldVideoImgID = MyApplication.getInstance().getPrefManage().getStringValueByKey(PrefManage.StringKey.videoPauseImgId);
                //第二步获取videoshowImg的id,判断是否和之前的一样
                //如果不一样,下载新的图片覆盖原图片
                if(result.getVideoshowimg() != null){
                    // An id that was never saved compares unequal, so the first result with a
                    // pause image always triggers a download. The id is saved only after a
                    // download succeeds, so a failed download is tried again on the next update.
                    if(!result.getVideoshowimg().getId().equals(oldVideoImgID)){
                        downloadImg(result.getVideoshowimg().getImgSrc(),getVideoPauseImgName());
                    }else{
                        logUtil.d_3(TAG,"视频暂停图片:图片不需要更新");
                    }
                }
            }

            @Override
            public void onError(MyErrorMessage myErrorMessage) {

            }

            @Override
            public void onFinish() {

            }
        });

        //获取UI界面数据
        MyApplication.getInstance().getmApi().getUiManagerTemplate().getUIManagerData(UserManage.getInstance().getLocalUser().getLoginResult().getToken(), new MyCallback<UIMangerResult>() {
            @Override
            public void onSuccess(UIMangerResult result) {
                // Cached first, so the getters see the new data even if the comparison below
                // fails.
                uiMangerResult = result;

                //更新本地数据
                String oldUIData = MyApplication.getInstance().getPrefManage().getStringValueByKey(PrefManage.StringKey.uiManagerData);
                // The previous JSON is read before this write replaces it, so that the old and new
                // copies can be compared below.
                MyApplication.getInstance().getPrefManage().setStringValueByKey(PrefManage.StringKey.uiManagerData,mGson.toJson(result));

                //通知部分界面刷新信息
                try {
                    Json oldjson = null;
                    // With nothing stored yet, an empty JSON object is compared against the new
                    // data instead.
                    if(Tool.isEmpty(oldUIData)){
                        oldjson = new Json("{}");
                    }else{
                        oldjson = new Json(oldUIData);
                    }
                    // Both copies come from the same Gson serialisation, so each section is
                    // compared as text and any change inside it counts. An exception skips the
                    // remaining checks; since the new data is already saved, the next update
                    // compares against that.
                    Json newJson = new Json(mGson.toJson(result));

                    //Logo更新与否
                    if(!newJson.getStr("logo").equals(oldjson.getStr("logo"))){
                        //发送一个Logo变更的消息
                        Handler handler = HandlerManage.getInstance().getHandler(HandlerManage.updateType.mainActivity);
                        if(handler != null){
                            handler.sendEmptyMessage(20031);
                        }
                    }
                    //Notice变更
                    if(!newJson.getStr("notice").equals(oldjson.getStr("notice"))){
                        //发送一个Notice变更的消息
                        Handler handler = HandlerManage.getInstance().getHandler(HandlerManage.updateType.mainActivity);
                        if(handler != null){
                            handler.sendEmptyMessage(20032);
                        }
                    }
                    //home变更
                    if(!newJson.getStr("home").equals(oldjson.getStr("home"))){
                        //通知首页刷新
                        Handler handler = HandlerManage.getInstance().getHandler(HandlerManage.updateType.homefragment);
                        if(handler != null){
                            handler.sendEmptyMessage(20020);
                        }
                    }
                    //关于变更
                    if(!newJson.getStr("about").equals(oldjson.getStr("about"))){
                        //通知关于界面刷新
                        Handler handler = HandlerManage.getInstance().getHandler(HandlerManage.updateType.infoFragment);
                        if(handler != null){
                            handler.sendEmptyMessage(20020);
                        }
                    }
                    //商城变更
                    if(!newJson.getStr("emall").equals(oldjson.getStr("emall"))){
                        //通知MainActivity显示
                        Handler handler = HandlerManage.getInstance().getHandler(HandlerManage.updateType.mainActivity);
                        if(handler != null){
                            handler.sendEmptyMessage(20033);
                        }

                        // A mall change notifies two screens, the main activity and the mall
                        // fragment, each only if its handler is registered.
                        Handler h = HandlerManage.getInstance().getHandler(HandlerManage.updateType.emallFragment);
                        if(h != null){
                            h.sendEmptyMessage(20020);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(MyErrorMessage myErrorMessage) {

            }

            @Override
            public void onFinish() {

            }
        });
    }

    //下载图片
    private void downloadImg(String url, String nameStr){
        // The id of the result that starts this download, which a later update may replace.
        final String imgId = tvSrcResult.getVideoshowimg().getId() + "";
        // The task saves under the same relative folder string that folderPath is built from, with
        // a fixed file name and overwrite enabled, so the pause image path stays the same across
        // updates.
        DownloadAsyncTask task = new DownloadAsyncTask(url, "cotv/image",
                nameStr, new DownloadAsyncTask.OnDownCompleteListener() {

            @Override
            public void onSuccess(String path) {
                // Only the pause image download records its id, and the check goes by the file
                // name inside the returned path.
                if(path.contains(VIDEO_PAUSE_IMG)){
                    MyApplication.getInstance().getPrefManage().setStringValueByKey(PrefManage.StringKey.videoPauseImgId,imgId);
                }
            }

            @Override
            public void onError(Throwable e) {

            }
        });
        task.setOverwrite(true);
        // Uses the shared thread-pool executor, so the download can run alongside other AsyncTasks
        // instead of queuing behind them.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    //获取home栏的图片
    public List<UIMangerResult.SrcItem> getHomeChangePath(String deviceType){
        // Builds at most one entry per connected item. It picks the variant for the device type
        // and falls back to the shared all variant when that variant is missing or has an empty
        // src; items with neither are left out. For example, with deviceType "minapp", an item
        // whose wx src is empty but whose all src is set adds its all entry. Unrecognised types,
        // null included, use the Android variant.
        List<UIMangerResult.SrcItem> result = new ArrayList<>();
        if(uiMangerResult == null || uiMangerResult.getHome() == null || uiMangerResult.getHome().getConnected() == null){
            return result;
        }

        List<UIMangerResult.ConnectItem> list = uiMangerResult.getHome().getConnected();
        for(int n = 0 ; n < list.size() ; n++){
            if("desktop".equals(deviceType)){
                //PC端对应的图片数据
                UIMangerResult.SrcItem pc = list.get(n).getPc();
                if(pc != null && !Tool.isEmpty(pc.getSrc())){
                    result.add(pc);
                }else{
                    //如果没有针对的进行展示图片,显示默认图片
                    UIMangerResult.SrcItem all = list.get(n).getAll();
                    if(all != null && !Tool.isEmpty(all.getSrc())){
                        result.add(all);
                    }
                }
            }else if("ios".equals(deviceType)){
                //ios端对应的素材数据
                UIMangerResult.SrcItem iOS = list.get(n).getIos();
                if(iOS != null && !Tool.isEmpty(iOS.getSrc())){
                    result.add(iOS);
                }else{
                    //如果没有针对的进行展示图片,显示默认图片
                    UIMangerResult.SrcItem all = list.get(n).getAll();
                    if(all != null && !Tool.isEmpty(all.getSrc())){
                        result.add(all);
                    }
                }
            }else if("web".equals(deviceType) || "minapp".equals(deviceType)){
                //微信公众号或小程序
                UIMangerResult.SrcItem wx = list.get(n).getWx();
                if(wx != null && !Tool.isEmpty(wx.getSrc())){
                    result.add(wx);
                }else{
                    //如果没有针对的进行展示图片,显示默认图片
                    UIMangerResult.SrcItem all = list.get(n).getAll();
                    if(all != null && !Tool.isEmpty(all.getSrc())){
                        result.add(all);
                    }
                }
            }else{
                //安卓端的素材
                UIMangerResult.SrcItem android = list.get(n).getAndroid();
                if(android != null && !Tool.isEmpty(android.getSrc())){
                    result.add(android);
                }else{
                    //如果没有针对的进行展示图片,显示默认图片
                    UIMangerResult.SrcItem all = list.get(n).getAll();
                    if(all != null && !Tool.isEmpty(all.getSrc())){
                        result.add(all);
                    }
                }
            }
        }

        return result;
    }

    //获取Info栏的图片
    public List<String> getInfoImgPath(){
        // Collects the non-empty src values of the about list in order; the list is empty when no
        // UI data is loaded.
        List<String> ImgPath = new ArrayList<>();

        if(uiMangerResult == null || uiMangerResult.getAbout() == null){
            return ImgPath;
        }

        List<UIMangerResult.SrcItem> list = uiMangerResult.getAbout();
        for(int n = 0 ; n < list.size() ; n++){
            String path = list.get(n).getSrc();
            if(!Tool.isEmpty(path)){
                ImgPath.add(path);
            }
        }

        return ImgPath;
    }

    //获取课程栏的信息
    public List<TvSrcResult.CourseItem> getCourseList(){
        // Returns null rather than an empty list when no material data has arrived, so callers
        // must check for null.
        List<TvSrcResult.CourseItem> courseItems = null;
        if(tvSrcResult != null){
            courseItems = tvSrcResult.getCourseSrc();
        }

        return courseItems;
    }

    //获取文件帮助信息
    public String getFileHelp(){
        if(tvSrcResult != null){
            return tvSrcResult.getFileHelp();
        }else{
            return null;
        }
    }

    private String getVideoPauseImgName(){
        return VIDEO_PAUSE_IMG + ".png";
    }

    //获取视频暂停时展示的图片路径
    public String getVideoPauseImgPath(){
        return folderPath + getVideoPauseImgName();
    }

    public UIMangerResult getUiMangerResult(){
        // The in-memory result is checked first. On a miss, the stored JSON is parsed once and
        // cached; a parse failure leaves the field null, and the next call tries again.
        if(uiMangerResult == null){
            //从本地获取
            String uiStr = MyApplication.getInstance().getPrefManage().getStringValueByKey(PrefManage.StringKey.uiManagerData);
            if(!Tool.isEmpty(uiStr)){
                try {
                    uiMangerResult = mGson.fromJson(uiStr,UIMangerResult.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return uiMangerResult;
    }

    /**
     * Does nothing for a null item, or when the link or link type is empty. The type is matched by
     * substring, image before video, so a type containing both opens as an image, and any other
     * type is ignored. Image links go through Tool.getYun2winImg and are sent as imgSrc; video
     * links are sent unchanged as url. FLAG_ACTIVITY_NEW_TASK lets the activity start from a
     * context that is not an activity.
     */
    public void openLink(Context mContext,UIMangerResult.SrcItem item){
        if(item == null){
            return;
        }

        if(Tool.isEmpty(item.getLink()) || Tool.isEmpty(item.getLinkType())){
            return;
        }

        String type = item.getLinkType();

        if(type.contains("image")){
            String url = Tool.getYun2winImg(item.getLink());
            Intent toVideoIntent = new Intent();
            toVideoIntent.putExtra("imgSrc", url);
            toVideoIntent.setClass(mContext, VideoActivity.class);
            toVideoIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(toVideoIntent);
        }else if(type.contains("video")){
            Intent i = new Intent();
            i.putExtra("url",item.getLink());
            i.setClass(mContext,VideoActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(i);
        }
    }

    //商城条目的点击跳转
    public void openLink(Context mContext,UIMangerResult.Emall.EmallPage.EmallPageItem item){
        // The item must not be null, since it is read for logging before any check.
        logUtil.d_2(TAG,"跳转:type = " + item.getLinkType() + "\nlink = " + item.getLink());
        if(Tool.isEmpty(item.getLinkType()) || Tool.isEmpty(item.getLink())){
            return;
        }

        //跳转效果
        String type = item.getLinkType();

        Intent intent = new Intent();
        intent.setClass(mContext, VideoActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Unlike the other overload, the whole item is also passed as JSON under emallItem,
        // alongside imgSrc or url.
        intent.putExtra("emallItem",MyApplication.getInstance().getmGson().toJson(item));

        if(type.contains("image")){
            intent.putExtra("imgSrc",Tool.getYun2winImg(item.getLink()));
            mContext.startActivity(intent);
        }else if(type.contains("video")){
            intent.putExtra("url",item.getLink());
            mContext.startActivity(intent);
        }
    }
}
