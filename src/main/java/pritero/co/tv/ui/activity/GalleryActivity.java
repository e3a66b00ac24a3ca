/*
 * Shows one item of a gallery list on a TV screen, driven by remote-control keys and by messages
 * posted to a single Handler that is registered with HandlerManage so other screens can reach it.
 * The list, start position and auto-play flag come from the launching Intent. Images load through
 * Glide, and office documents are turned into page images through PdfManage. Video, audio and
 * whiteboard items hand off to other activities. After a URL image is shown, session membership is
 * checked and the session is joined if needed, then its stroke messages are fetched page by page
 * and drawn onto a transparent overlay. Async document replies compare their item with currentItem
 * before they touch the screen.
 */
package pritero.co.tv.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.tendcloud.tenddata.TCAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import pritero.co.base.base.MyApplication;
import pritero.co.base.base.Tool;
import pritero.co.base.base.logUtil;
import pritero.co.base.entities.GalleryItem;
import pritero.co.base.httpApi.api.ApiTemplate;
import pritero.co.base.httpApi.impl.MyCallback;
import pritero.co.base.httpApi.impl.MyErrorMessage;
import pritero.co.base.httpApi.messages.PushData;
import pritero.co.base.httpApi.messages.SyncMessage;
import pritero.co.base.httpApi.request.MarkSession;
import pritero.co.base.httpApi.request.QueryParameter;
import pritero.co.base.httpApi.response.FilePdfInfoResult;
import pritero.co.base.httpApi.response.MarkSessionResult;
import pritero.co.base.httpApi.response.SessionMembersResult;
import pritero.co.base.httpApi.response.SessionMessageResult;
import pritero.co.base.httpApi.response.SessionResult;
import pritero.co.base.manage.UserManage;
import pritero.co.base.widget.MyProgressDialog;
import pritero.co.browser.ui.StrongWebViewActivity;
import pritero.co.tv.R;
import pritero.co.tv.aidl.ImAidlManage;
import pritero.co.tv.manage.HandlerManage;
import pritero.co.tv.manage.ImageHandler;
import pritero.co.tv.manage.PdfManage;
import pritero.co.tv.ui.paint.Paintinfo;
import pritero.co.tv.ui.widget.DialogError;

/**
 * Holds one shown item at a time in currentItem and its list position in currentPos, and handler
 * cases and async replies read these to decide whether a result still applies. Zoom state, the
 * stroke list and the document-info cache also live here. onNewIntent resets the per-item parts of
 * them for a new list.
 */
public class GalleryActivity extends Activity {

    private final String TAG = getClass().getSimpleName();
    private Context mContext = this;

    //显示图片
    private static final int SHOW_IMAGE = 10000;
    //预加载图片
    private static final int PRE_IMAGE = 10001;
    //显示进度
    private static final int SHOW_PROGRESS = 10006;
    //隐藏进度
    private static final int HIDE_PROGRESS = 10007;
    //自动轮播
    private static final int AUTO_PLAY = 10008;
    //获取画笔消息
    private static final int GET_PAINT_DATA = 10009;
    //获取文件群组
    private static final int GET_SESSION = 10010;
    //添加文件到session
    private static final int ADD_SESSION = 10011;
    //显示画笔
    private static final int SHOW_PAINTS = 10012;

    //显示错误
    private static final int SHOW_ERROR = 11013;
    //延时进入视频
    private static final int GOTO_VIDEO = 11014;

    //资源列表
    private ArrayList<GalleryItem> list;
    //预加载列表
    private List<GalleryItem> preItemList;
    //记录当前播放位置
    private int currentPos;
    //当前播放item
    private GalleryItem currentItem;
    //轮播开关
    private boolean autoPlay;
    //是否正在轮播
    private boolean isPlayIng = false;

    //进度条
    private MyProgressDialog ProDialog;

    /**
     * API entry taken from the application once in onCreate. Its templates serve the file-info,
     * session, membership, mark-session and message calls below.
     */
    private ApiTemplate mApi;
    /**
     * Cache of document info keyed by md5, filled by the file-info reply in showImage and read by
     * getPdfInfo. Nothing in this class clears it, so entries survive onNewIntent.
     */
    private List<FilePdfInfo> filePdfInfos;

    /**
     * Lock held by the session-message reply while it adds strokes to paintinfoList and removes
     * them.
     */
    private Object paintClock;              //画笔同步锁
    /**
     * URL last passed to loadImg(String), or null after a built-in drawable is shown. zoomImage
     * does nothing while it is null, and it drops a high-resolution bitmap whose URL no longer
     * matches it.
     */
    private String currentImageSrc;         //当前展示img

    //布局
    private RelativeLayout rlay_gallery_image;
    private ImageView iv_gallery_show;
    private ImageView iv_gallery_paint;
    private TextView tv_gallery_name;
    private TextView tv_gallery_notice;

    /**
     * Strokes of the current session, built up across message pages by getPainData. The list is
     * cleared only when a fetch starts with getPainTime null, that is, from the beginning.
     */
    private List<Paintinfo> paintinfoList; //文件画笔
    /**
     * Overlay sized to the loaded drawable's intrinsic size. showPaintsView recycles the previous
     * one before it creates the next.
     */
    private Bitmap paintBitmap;     //遮罩

    /**
     * Translate and scale left by the last zoom, used as the starting values of the next zoom
     * animation. No zoom is no offset and scale 1, as each new image starts.
     */
    private float oldX;
    private float oldY;
    private float oldW = 1;
    private float oldH = 1;

    /**
     * Drawable of the last successful Glide load. SHOW_IMAGE resets it to null, so strokes are
     * never sized from the previous image.
     */
    private GlideDrawable currentDrawable;
    /**
     * Set when strokes are ready before the image has loaded. The Glide success listener then
     * posts SHOW_PAINTS and clears it.
     */
    private boolean isWaitDrawable;

    /**
     * Update-time cursor for paging session messages. Null means fetch from the start, and each
     * non-empty reply moves it to the last entry's update time.
     */
    private String getPainTime;

    /**
     * 是否首次进入
     */
    private boolean isFarst;

    /**
     * 错误提示框
     */
    private DialogError dialogError;
    /**
     * Whether pressing the error dialog's button also finishes the activity. showError sets it
     * before each SHOW_ERROR is posted.
     */
    private boolean isErrorFinish;

    /**
     * Handle of the session-message request in flight, kept so getPainData can cancel it before it
     * starts another.
     */
    private Object mGetPaintTag;

    /**
     * Registers the handler, creates the lists and the lock, binds the views, queues the loading
     * dialog and then reads the Intent. The dialog stays up until loadImg or an error hides it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);

        // Lets other screens look up this handler by the galleryActivity key. Codes 20010, 20012
        // and 20023, handled below, are never posted to it from this class, so they arrive through
        // this registration.
        HandlerManage.getInstance().addHandler(HandlerManage.updateType.galleryActivity, myHandler);
        isFarst = true;
        paintClock = new Object();

        filePdfInfos = new ArrayList<>();
        preItemList = new ArrayList<>();
        paintinfoList = new ArrayList<>();

        mApi = MyApplication.getInstance().getmApi();

        rlay_gallery_image = (RelativeLayout) findViewById(R.id.rlay_gallery_image);
        iv_gallery_show = (ImageView) findViewById(R.id.iv_gallery_show);
        iv_gallery_paint = (ImageView) findViewById(R.id.iv_gallery_paint);
        tv_gallery_name = (TextView) findViewById(R.id.tv_gallery_name);
        tv_gallery_notice = (TextView) findViewById(R.id.tv_gallery_notice);

        // Queued before getIntentData posts SHOW_IMAGE, so the dialog is handled ahead of the
        // first item.
        myHandler.obtainMessage(SHOW_PROGRESS, "数据加载中...").sendToTarget();

        Intent intent = getIntent();
        if (intent != null) {
            getIntentData(intent);
        }
    }

    /**
     * Reuses this instance for a new list. It closes any error dialog and marks the page as no
     * longer first entered, so media items then open at once instead of after 500 ms. It also
     * resets the shown item, zoom state and stroke overlay before reading the new Intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        logUtil.d_3(TAG, "onNewIntent");
        if(dialogError != null && dialogError.isShowing()){
            dialogError.dismiss();
        }
        isFarst = false;

        // With currentItem null, replies still pending for the old item fail their item ==
        // currentItem checks and are dropped.
        currentItem = null;
        preItemList.clear();

        // Same values as the no-zoom start, so the next zoom animates from the unscaled image.
        oldX = oldY = 0;
        oldH = oldW = 1;
        rlay_gallery_image.clearAnimation();
        iv_gallery_paint.setImageBitmap(null);

        getIntentData(intent);
    }

    /**
     * Center and Enter open the current video or audio in VideoActivity, or toggle auto-play for
     * an image when the Intent allowed auto-play and the list has more than one item. Left and
     * Right step through the list during auto-play, or move one page in a document item. Every key
     * event is passed on to the superclass afterwards.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Falls through, so Center and Enter act the same.
            case KeyEvent.KEYCODE_DPAD_CENTER:  //确定键

            case KeyEvent.KEYCODE_ENTER:        //回车键
                if (currentItem != null && currentItem.getType().equals("video")) {
                    //进入播放视频
                    String url = currentItem.getUrl();
                    if (!Tool.isEmpty(url)) {
                        logUtil.d_3(TAG, "播放视频URL = " + url);
                        Intent intent = new Intent();
                        intent.putExtra("url", url);
                        intent.setClass(MyApplication.getAppContext(), VideoActivity.class);
                        // NEW_TASK is required because the activity is started from the
                        // application context, not from this activity.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        MyApplication.getAppContext().startActivity(intent);
                    } else {
                        Toast.makeText(mContext, "此视频的url为空", Toast.LENGTH_LONG).show();
                    }
                } else if (currentItem != null && currentItem.getType().equals("audio")) {
                    String url = currentItem.getUrl();
                    if (!Tool.isEmpty(url)) {
                        logUtil.d_3(TAG, "播放音乐URL = " + url);
                        Intent intent = new Intent();
                        // The audio extras are audioUrl, name and alwaysShow, where the video
                        // branch passes only url.
                        intent.putExtra("audioUrl", url);
                        intent.putExtra("name", currentItem.getName());
                        intent.putExtra("alwaysShow", true);
                        intent.setClass(MyApplication.getAppContext(), VideoActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        MyApplication.getAppContext().startActivity(intent);
                    } else {
                        Toast.makeText(mContext, "此音乐的url为空", Toast.LENGTH_LONG).show();
                    }
                } else if (currentItem != null && currentItem.getType().equals("image") && autoPlay && list.size() > 1) {
                    // Turning auto-play off cancels the pending countdown and restores the prompt.
                    // Turning it on starts a 15-second countdown that AUTO_PLAY counts down once
                    // per second.
                    if (isPlayIng) {
                        isPlayIng = false;
                        myHandler.removeMessages(AUTO_PLAY);
                        tv_gallery_notice.setText("按\"确定键\"自动轮播图片");
                    } else {
                        isPlayIng = true;
                        myHandler.obtainMessage(AUTO_PLAY, 15).sendToTarget();
                    }
                }
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                // Items without an index move through the list only while auto-play is running.
                // Each move restarts the 15-second countdown. With no item shown there is nothing
                // to move.
                if (currentItem == null) {
                    break;
                }
                if (Tool.isEmpty(currentItem.getIndex())) {
                    if (currentPos > 0 && autoPlay && isPlayIng) {
                        currentPos--;
                        myHandler.obtainMessage(SHOW_IMAGE, list.get(currentPos)).sendToTarget();
                        myHandler.removeMessages(AUTO_PLAY);
                        myHandler.obtainMessage(AUTO_PLAY, 15).sendToTarget();
                    }
                } else if (currentItem.getType().equals("pdf") || currentItem.getType().equals("ppt")
                        || currentItem.getType().equals("excel") || currentItem.getType().equals("word")) {
                    // There are two routes. With an md5, the cached document info bounds the page
                    // and FilePdfLoad fetches the unit that holds it. With only a URL, PdfManage
                    // renders the page straight from that document.
                    String index = currentItem.getIndex();
                    try {
                        if (!Tool.isEmpty(currentItem.getMd5())) {
                            // Only the cache is read here, so while the info has not arrived yet
                            // the key does nothing.
                            FilePdfInfoResult pdfInfo = getPdfInfo(currentItem.getMd5());
                            if (pdfInfo != null) {
                                int index_int = Integer.valueOf(index);
                                // Pages count from 0, so at 0 nothing happens. Example: index 3
                                // becomes 2 and FilePdfLoad shows page 2.
                                if (index_int > 0) {
                                    --index_int;
                                    currentItem.setIndex(index_int + "");
                                    preItemList.clear();
                                    FilePdfLoad(currentItem, pdfInfo);
                                }
                            }
                        } else if (!Tool.isEmpty(currentItem.getUrl())) {
                            // With the URL route, no bound is checked here. Any failure to render
                            // is shown as "already the first page". A reply that comes after
                            // another item shows is dropped.
                            final int index_int = Integer.valueOf(index) - 1;
                            final GalleryItem shown = currentItem;
                            PdfManage.getInstance().getPDFImageUrl(currentItem.getUrl(), index_int + "", new PdfManage.OnPdfListener() {
                                @Override
                                public void onError(Throwable e) {
                                    if (shown == currentItem)
                                        Toast.makeText(mContext, "已经是首页", Toast.LENGTH_SHORT).show();
                                }

                                @Override
                                public void onSuccess(String imageUrl) {
                                    if (shown != currentItem)
                                        return;
                                    currentItem.setIndex(index_int + "");
                                    loadImg(imageUrl);
                                }
                            });
                        }
                    } catch (Exception e) {
                        // A non-numeric index makes Integer.valueOf throw NumberFormatException,
                        // which lands here and leaves the page as it was.
                        e.printStackTrace();
                    }
                }
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (currentItem == null) {
                    break;
                }
                if (Tool.isEmpty(currentItem.getIndex())) {
                    // Stops at the last item. Auto-play itself wraps to 0, but this key does not.
                    if (currentPos + 1 < list.size() && autoPlay && isPlayIng) {
                        currentPos++;

                        myHandler.obtainMessage(SHOW_IMAGE, list.get(currentPos)).sendToTarget();
                        myHandler.removeMessages(AUTO_PLAY);
                        myHandler.obtainMessage(AUTO_PLAY, 15).sendToTarget();
                    }
                } else if (currentItem.getType().equals("pdf") || currentItem.getType().equals("ppt")
                        || currentItem.getType().equals("excel") || currentItem.getType().equals("word")) {
                    String index = currentItem.getIndex();
                    try {
                        if (!Tool.isEmpty(currentItem.getMd5())) {
                            FilePdfInfoResult pdfInfo = getPdfInfo(currentItem.getMd5());
                            if (pdfInfo != null) {
                                int index_int = Integer.valueOf(index);
                                // The upper bound is pageCount - 1, matching pages counted from 0.
                                // Example: pageCount 10 and index 8 moves to 9; at 9 nothing
                                // happens.
                                if (index_int < pdfInfo.getPageCount() - 1) {
                                    currentItem.setIndex((index_int+1) + "");
                                    preItemList.clear();
                                    FilePdfLoad(currentItem, pdfInfo);
                                }
                            }
                        } else if (!Tool.isEmpty(currentItem.getUrl())) {
                            // Any render failure on this route is shown as "already the last
                            // page". A reply that comes after another item shows is dropped.
                            final int index_int = Integer.valueOf(index) + 1;
                            final GalleryItem shown = currentItem;
                            PdfManage.getInstance().getPDFImageUrl(currentItem.getUrl(), index_int + "", new PdfManage.OnPdfListener() {
                                @Override
                                public void onError(Throwable e) {
                                    if (shown == currentItem)
                                        Toast.makeText(mContext, "已经是末页", Toast.LENGTH_SHORT).show();
                                }

                                @Override
                                public void onSuccess(String imageUrl) {
                                    if (shown != currentItem)
                                        return;
                                    currentItem.setIndex(index_int + "");
                                    loadImg(imageUrl);
                                }
                            });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Besides closing the dialogs, it stops the countdown and gives up the handler registration.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes queued show requests, so a pending SHOW_PROGRESS cannot reopen the dialog, and
        // dismisses both dialogs now, while the page's window is still there.
        myHandler.removeMessages(SHOW_PROGRESS);
        if (ProDialog != null) {
            ProDialog.cleanAnim();
            ProDialog.dismiss();
            ProDialog = null;
        }
        if (dialogError != null) {
            dialogError.dismiss();
        }
        // Stops the auto-play chain so no AUTO_PLAY tick runs after destruction.
        myHandler.removeMessages(AUTO_PLAY);

        Handler handler = HandlerManage.getInstance().getHandler(HandlerManage.updateType.galleryActivity);
        // Removes the registration only while it still points at this instance's handler, so a
        // newer GalleryActivity that re-registered keeps its entry.
        if(handler != null && myHandler.equals(handler)) {
            HandlerManage.getInstance().removeHandler(HandlerManage.updateType.galleryActivity);
        }
    }

    /**
     * Reads the list, start position and auto-play flag, shows the item at that position and
     * queues a preload for every other item. Without extras the activity starts Main2Activity and
     * closes. Auto-play always restarts as not running. A missing, non-numeric or out-of-range
     * position shows nothing.
     */
    private void getIntentData(Intent intent) {
        if (intent.getExtras() == null) {
            startActivity(new Intent(this, Main2Activity.class));
            finish();
            return;
        }

        this.list = (ArrayList<GalleryItem>) intent.getExtras().getSerializable("list");
        String position = intent.getStringExtra("position");

        this.autoPlay = intent.getBooleanExtra("autoPlay", false);
        // Cancels a countdown left from the previous list before the new one is shown.
        myHandler.removeMessages(AUTO_PLAY);
        this.isPlayIng = false;

        tv_gallery_notice.setVisibility(View.GONE);

        this.currentPos = -1;
        if (!Tool.isEmpty(position) && list != null) {
            try {
                currentPos = Integer.valueOf(position);
                if (currentPos > -1 && currentPos < list.size()) {
                    // Drops a SHOW_IMAGE still queued from an earlier Intent, so only the new
                    // start item is shown.
                    myHandler.removeMessages(SHOW_IMAGE);
                    myHandler.obtainMessage(SHOW_IMAGE, list.get(currentPos)).sendToTarget();

                    // && binds tighter than ||, so this reads (not audio and not video) or no
                    // index. Audio and video items with an index are skipped, and those are the
                    // items for which showImage starts VideoActivity. Every other item sends 20010
                    // to the videoActivity handler when one is registered.
                    if (!list.get(currentPos).getType().equals("audio") && !list.get(currentPos).getType().equals("video") || Tool.isEmpty(list.get(currentPos).getIndex())) {
                        //通知视频页面
                        Handler videoHandler = HandlerManage.getInstance().getHandler(HandlerManage.updateType.videoActivity);
                        if (videoHandler != null) {
                            videoHandler.sendEmptyMessage(20010);
                        }
                    }
                }

                // Each preload is its own message queued after SHOW_IMAGE, so the shown item is
                // handled first. Example: with 3 items and position 1, items 0 and 2 are queued.
                // With an out-of-range position, every item is queued.
                for (int i = 0; i < list.size(); i++) {
                    if (i != currentPos) {
                        myHandler.obtainMessage(PRE_IMAGE, list.get(i)).sendToTarget();
                    }
                }

            } catch (Exception e) {
                // A non-numeric position lands here with currentPos still -1, and nothing is shown
                // or preloaded.
                e.printStackTrace();
            }
        }
    }

    /**
     * Built during activity construction, so it runs on the main thread's looper, and every case
     * below updates views there. Returning false lets Handler.handleMessage run too, which does
     * nothing for a plain Handler.
     */
    private Handler myHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case SHOW_IMAGE:        //显示资源
                    // Clearing the drawable and the wait flag makes strokes for the new item wait
                    // for its own image instead of being sized from the previous one.
                    currentDrawable = null;
                    isWaitDrawable = false;

                    GalleryItem item = (GalleryItem) msg.obj;
                    currentItem = item;

                    showImage(item);
                    break;
                case PRE_IMAGE:         //预加载图片
                    preLoadImage((GalleryItem) msg.obj);
                    break;
                case SHOW_PROGRESS:     //显示进度
                    // A reply that comes after the page closed opens no dialog: its window is gone.
                    if (isFinishing()) {
                        break;
                    }
                    // Built on first use and reused. Cancelling it closes the whole activity.
                    if (ProDialog == null) {
                        MyProgressDialog.Builder builder = new MyProgressDialog.Builder();
                        ProDialog = builder.CreateDialog(mContext);
                        ProDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                GalleryActivity.this.finish();
                            }
                        });
                    }

                    String pro_string = (String) msg.obj;
                    // An empty text keeps whatever text the dialog already shows.
                    if (!Tool.isEmpty(pro_string)) {
                        ProDialog.tv_mydialog_text.setText(pro_string);
                    }
                    if (!ProDialog.isShowing()) {
                        ProDialog.show();
                    }
                    break;
                case HIDE_PROGRESS:     //隐藏进度
                    // The dialog is dropped rather than hidden, so the next SHOW_PROGRESS builds a
                    // new one.
                    if (ProDialog != null) {
                        ProDialog.cleanAnim();
                        ProDialog.dismiss();
                        ProDialog = null;
                    }
                    break;
                case AUTO_PLAY:         //自动轮播
                    // msg.obj holds the seconds left. Each tick shows the number and posts time -
                    // 1 a second later until it reaches 0. Example: 15 shows at once, 0 shows 15
                    // seconds later, and then the next item appears and a new count from 15
                    // starts.
                    int time = (int) msg.obj;
                    tv_gallery_notice.setText(time + "        再按\"确定键\"退出轮播");

                    if (time - 1 > -1) {
                        Message obtain = new Message();
                        obtain.obj = time - 1;
                        obtain.what = AUTO_PLAY;
                        myHandler.sendMessageDelayed(obtain, 1000);
                    } else {
                        // Wraps from the last item to the first, so auto-play loops the whole list
                        // whatever each item's type.
                        if (currentPos + 1 < list.size()) {
                            currentPos++;
                        } else {
                            currentPos = 0;
                        }

                        myHandler.obtainMessage(SHOW_IMAGE, list.get(currentPos)).sendToTarget();
                        // Removes any other queued tick before starting the new count, so only one
                        // chain runs.
                        myHandler.removeMessages(AUTO_PLAY);
                        myHandler.obtainMessage(AUTO_PLAY, 15).sendToTarget();
                    }
                    break;
                case 20010:             //关闭页面
                    GalleryActivity.this.finish();
                    break;
                case 20012:             //放大图片
                    // msg.obj is the x&y&width&height string that zoomImage parses.
                    String zoomStr = (String) msg.obj;
                    if (!Tool.isEmpty(zoomStr)) {
                        zoomImage(zoomStr);
                    }
                    break;
                case GET_PAINT_DATA:
                // GET_PAINT_DATA is posted in this class by the membership, join and paging steps,
                // and 20023 shares the same handling. Nothing is fetched while no item is shown.
                case 20023:
                    //同步资源消息
                    if (currentItem != null) {
                        //传递过来的参数
                        String param = (String) msg.obj;

                        // A null cursor means a full reload, so old strokes are discarded first. A
                        // non-null cursor appends the next page.
                        if(getPainTime == null) {
                            paintinfoList.clear();
                        }

                        //获取画笔
                        getPainData(param);
                    }
                    break;
                case GET_SESSION:       //获取文件群组
                    String sId_get = (String) msg.obj;
                    if (!Tool.isEmpty(sId_get)) {
                        getFileSession(sId_get);
                    }
                    break;
                case ADD_SESSION:       //添加文件到session
                    String sId_add = (String) msg.obj;
                    if (!Tool.isEmpty(sId_add)) {
                        addFileSession(sId_add);
                    }
                    break;
                case SHOW_PAINTS:         //画笔
                    String sId_msg = (String) msg.obj;
                    if (!Tool.isEmpty(sId_msg)) {
                        showPaintsView(sId_msg);
                    }
                    break;
                case SHOW_ERROR:
                    // Any loading dialog closes before the error dialog shows.
                    myHandler.sendEmptyMessage(HIDE_PROGRESS);
                    String errorStr = (String) msg.obj;
                    if(!Tool.isEmpty(errorStr) && !isFinishing()){
                        // One error dialog is reused. A showing one is dismissed and shown again
                        // with the new title, and its button listener is replaced each time.
                        if(dialogError == null) {
                            DialogError.Builder builder = new DialogError.Builder();
                            dialogError = builder.create(mContext);
                        }else {
                            dialogError.dismiss();
                        }
                        dialogError.setTitle(errorStr);
                        dialogError.setOnBtnListener(new DialogError.OnBtnListener() {
                            @Override
                            public void onClick() {
                                dialogError.dismiss();
                                if (isErrorFinish) {
                                    GalleryActivity.this.finish();
                                }
                            }
                        });

                        if(!dialogError.isShowing()) {
                            dialogError.show();
                        }
                    }
                    break;
                case GOTO_VIDEO:
                    // Carries a prepared VideoActivity Intent that showImage delays by 500 ms on
                    // first entry.
                    Intent intent = (Intent)msg.obj;
                    MyApplication.getAppContext().startActivity(intent);
                    break;
            }
            return false;
        }
    });

    /**
     * Displays an item according to its type and whether it has an index. Without an index, every
     * type except image shows only a cover drawable. With an index, documents are rendered as page
     * images, video and audio open VideoActivity, a whiteboard opens the web view and an image
     * loads directly. Only the image and document paths reach loadImg(String), which starts the
     * session and stroke checks.
     */
    private void showImage(GalleryItem item) {
        if (Tool.isEmpty(item.getIndex())) {
            // The name is set first, and the image branch clears it again.
            if (!Tool.isEmpty(item.getName())) {
                tv_gallery_name.setText(item.getName());
            }
            if (item.getType().equals("image")) {
                tv_gallery_name.setText("");
                loadImg(item.getUrl());

                if(autoPlay){
                    tv_gallery_notice.setText("按\"确定键\"自动轮播图片");
                    tv_gallery_notice.setVisibility(View.VISIBLE);
                }
            } else if (item.getType().equals("video")) {
                loadImg(R.mipmap.gallery_cover_video);
            } else if (item.getType().equals("pdf")) {
                loadImg(R.mipmap.gallery_cover_pdf);
            } else if (item.getType().equals("ppt")) {
                loadImg(R.mipmap.gallery_cover_ppt);
            } else if (item.getType().equals("excel")) {
                loadImg(R.mipmap.gallery_cover_excel);
            } else if (item.getType().equals("word")) {
                loadImg(R.mipmap.gallery_cover_word);
            } else if (item.getType().equals("wb")) {
                loadImg(R.mipmap.gallery_cover_wb);
            } else if (item.getType().equals("audio")) {
                loadImg(R.mipmap.gallery_cover_audio);
            }  else if (item.getType().equals("rar")) {
                loadImg(R.mipmap.gallery_cover_rar);
            } else if (item.getType().equals("txt")) {
                loadImg(R.mipmap.gallery_cover_txt);
            } else {
                Toast.makeText(mContext, "文件类型无法识别", Toast.LENGTH_SHORT).show();
                loadImg(R.mipmap.gallery_cover_unknown);
            }
        } else {
            // With a URL, PdfManage downloads the document and renders the page named by the
            // item's index. With only an md5, the document info is taken from the cache or
            // fetched, and FilePdfLoad loads the unit holding the page. An item with neither shows
            // nothing new.
            if (item.getType().equals("pdf") || item.getType().equals("ppt")
                    || item.getType().equals("excel") || item.getType().equals("word")) {
                tv_gallery_name.setText("");
                if (!Tool.isEmpty(item.getUrl())) {
                    myHandler.obtainMessage(SHOW_PROGRESS, "文件下载中...").sendToTarget();
                    // Each reply is dropped once another item is shown, so it can't cover that item.
                    PdfManage.getInstance().download(item.getUrl(), new PdfManage.OnPdfListener() {
                        @Override
                        public void onError(Throwable e) {
                            if (item == currentItem)
                                showError("文件下载失败", false);
                        }

                        @Override
                        public void onSuccess(String path) {
                            if (item != currentItem)
                                return;
                            // The dialog text changes in place, and the dialog closes once loadImg
                            // or showError runs.
                            myHandler.obtainMessage(SHOW_PROGRESS, "文件处理中...").sendToTarget();

                            // The item's index string is passed unchanged as the page number.
                            PdfManage.getInstance().getPDFImageUrl(item.getUrl(), item.getIndex(), new PdfManage.OnPdfListener() {
                                @Override
                                public void onError(Throwable e) {
                                    if (item == currentItem)
                                        showError("获取文件图片失败", false);
                                }

                                @Override
                                public void onSuccess(String imageUrl) {
                                    if (item == currentItem)
                                        loadImg(imageUrl);
                                }
                            });
                        }
                    });
                } else if (!Tool.isEmpty(item.getMd5())) {
                    FilePdfInfoResult pdfInfo = getPdfInfo(item.getMd5());
                    if (pdfInfo == null) {
                        myHandler.obtainMessage(SHOW_PROGRESS, "获取文件信息中...").sendToTarget();

                        mApi.getToPdfTemplate().getFileInfo(item.getMd5(), new MyCallback<FilePdfInfoResult>() {
                            @Override
                            public void onError(MyErrorMessage errorMessage) {
                                if (item == currentItem)
                                    showError("获取文件信息失败", false);
                            }

                            @Override
                            public void onSuccess(FilePdfInfoResult filePdfInfoResult) {
                                // Adds the info to the md5 cache. getPdfInfo returns the first
                                // entry for an md5. The page loads only while the item is shown.
                                filePdfInfos.add(new FilePdfInfo(item.getMd5(), filePdfInfoResult));
                                if (item != currentItem)
                                    return;

                                myHandler.obtainMessage(SHOW_PROGRESS, "文件下载中...").sendToTarget();
                                FilePdfLoad(item, filePdfInfoResult);
                            }

                            @Override
                            public void onFinish() {

                            }
                        });
                    } else {
                        myHandler.obtainMessage(SHOW_PROGRESS, "文件下载中...").sendToTarget();
                        FilePdfLoad(item, pdfInfo);
                    }
                }
            } else if (item.getType().equals("video")) {
                if (!Tool.isEmpty(item.getName())) {
                    tv_gallery_name.setText(item.getName());
                }
                loadImg(R.mipmap.gallery_cover_video);

                Intent intent = new Intent();
                intent.putExtra("url", item.getUrl());
                intent.setClass(MyApplication.getAppContext(), VideoActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // On first entry the player starts 500 ms later through GOTO_VIDEO. After
                // onNewIntent it starts at once.
                if(isFarst){
                    Message msg = new Message();
                    msg.what = GOTO_VIDEO;
                    msg.obj = intent;
                    myHandler.sendMessageDelayed(msg, 500);
                }else {
                    MyApplication.getAppContext().startActivity(intent);
                }

            } else if (item.getType().equals("audio")) {
                if (!Tool.isEmpty(item.getName())) {
                    tv_gallery_name.setText(item.getName());
                }
                loadImg(R.mipmap.gallery_cover_audio);

                //播放音频
                Intent intent = new Intent();
                intent.putExtra("audioUrl", item.getUrl());
                intent.putExtra("name", item.getName());
                intent.putExtra("alwaysShow", true);
                intent.setClass(MyApplication.getAppContext(), VideoActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                if(isFarst){
                    Message msg = new Message();
                    msg.what = GOTO_VIDEO;
                    msg.obj = intent;
                    myHandler.sendMessageDelayed(msg, 500);
                }else {
                    MyApplication.getAppContext().startActivity(intent);
                }

            } else if (item.getType().equals("wb")) {
                if (!Tool.isEmpty(item.getName())) {
                    tv_gallery_name.setText(item.getName());
                }
                loadImg(R.mipmap.gallery_cover_wb);

                Intent intent = new Intent();
                intent.putExtra("webUrl", item.getUrl());
                intent.putExtra("isWhiteboard", true);
                intent.setClass(MyApplication.getAppContext(), StrongWebViewActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Unlike video and audio, the whiteboard page starts at once even on first entry.
                MyApplication.getAppContext().startActivity(intent);
            } else if (item.getType().equals("image")) {
                tv_gallery_name.setText("");
                loadImg(item.getUrl());

                if(autoPlay){
                    tv_gallery_notice.setText("按\"确定键\"自动轮播图片");
                    tv_gallery_notice.setVisibility(View.VISIBLE);
                }
            } else {
                Toast.makeText(mContext, "TV暂不支持打开此文件", Toast.LENGTH_SHORT).show();
                loadImg(R.mipmap.gallery_cover_unknown);
            }
        }
    }

    /**
     * Shows an image URL. It resets zoom and hides the progress dialog, then loads with Glide,
     * skipping the memory cache and keeping source data on disk. The success listener records the
     * drawable used to size strokes. When currentItem is set, it queues GET_SESSION whether or not
     * the load starts, which leads on to stroke loading.
     */
    private void loadImg(String url) {
        // Null returns before anything changes, keeping the previous image, zoom and dialog.
        if(url == null){
            return;
        }
        currentImageSrc = url;
        // The zoom animation is on the container and fills after, so it would stay on the next
        // image unless it is cleared here.
        rlay_gallery_image.clearAnimation();
        oldX = oldY = 0;
        oldH = oldW = 1;
        myHandler.sendEmptyMessage(HIDE_PROGRESS);

        // Cancels any load still in flight into this view, so a slower earlier request cannot
        // replace the new image.
        Glide.clear(iv_gallery_show);
        if (!Tool.isEmpty(url)) {

            // URLs on the image service's domain are replaced by ImageHandler's 1080p thumbnail
            // URL. Other URLs load as given.
            if (url.contains("yun2win.com")) {
                url = ImageHandler.getThumbnail1080P(url);
            }

             logUtil.d_3(TAG, " 加载 url;" + url);

            try {
                // Stored under a tag id, because Glide keeps its own request in the view's plain
                // tag.
                iv_gallery_show.setTag(R.id.image_tag, url);

                Glide.with(mContext)
                        .load(url)
                        .crossFade()
                        .dontAnimate()
                        .fitCenter()
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .placeholder(R.mipmap.slideloading)
                        .error(R.mipmap.slideloaderror)
                        .listener(new RequestListener<String, GlideDrawable>() {
                            @Override
                            public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                                TCAgent.onEvent(MyApplication.getAppContext(), "画廊加载图片监听", "失败");

                                logUtil.d_3(TAG, String.format(Locale.ROOT, "画廊加载图片监听 onException(%s,%s)", e, isFirstResource));
                                Glide.clear(target);
                                // Returning false lets Glide show the error drawable.
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                TCAgent.onEvent(MyApplication.getAppContext(), "画廊加载图片监听", "成功");

                                logUtil.d_3(TAG, "画廊加载图片监听" + " 成功");

                                currentDrawable = resource;
                                // Strokes that were waiting for the image are drawn now.
                                if(isWaitDrawable && currentItem != null){
                                    isWaitDrawable = false;

                                    myHandler.obtainMessage(SHOW_PAINTS, currentItem.getSessionId()).sendToTarget();
                                }
                                return false;
                            }
                        })
                        .into(iv_gallery_show);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Runs for every URL load, including each document page, so a page change re-checks the
        // session and reloads strokes from the start.
        if (currentItem != null) {
            myHandler.obtainMessage(GET_SESSION, currentItem.getSessionId()).sendToTarget();
        }
    }

    /**
     * Shows a built-in drawable. It clears currentImageSrc so zoom requests do nothing, resets
     * zoom, hides the dialog and cancels any pending Glide load into the view. It posts no
     * GET_SESSION.
     */
    private void loadImg(int res) {
        currentImageSrc = null;
        rlay_gallery_image.clearAnimation();
        oldX = oldY = 0;
        oldH = oldW = 1;
        myHandler.sendEmptyMessage(HIDE_PROGRESS);
        Glide.clear(iv_gallery_show);
        iv_gallery_show.setImageResource(res);
    }

    /**
     * Pairs an md5 with its document info for the cache list.
     */
    class FilePdfInfo {
        String md5;
        FilePdfInfoResult pdfInfo;

        FilePdfInfo(String md5, FilePdfInfoResult pdfInfo) {
            this.md5 = md5;
            this.pdfInfo = pdfInfo;
        }
    }

    /**
     * Linear search of the cache in which the first entry with an equal md5 wins. Null means the
     * info has not been fetched yet.
     */
    private FilePdfInfoResult getPdfInfo(String md5) {
        for (int i = 0; i < filePdfInfos.size(); i++) {
            FilePdfInfo ob = filePdfInfos.get(i);
            if (ob.md5.equals(md5)) {
                return ob.pdfInfo;
            }
        }

        return null;
    }

    /**
     * The server holds each document as PDF units of getUnitSize pages. The unit is index /
     * unitSize and the page inside it is index - unitSize * unit. That unit is downloaded, the
     * page is rendered and shown, and the next page is then preloaded. Example: unitSize 10 and
     * index 23 give unit 2, page 3. An index above pageCount, or a unit at or past unitCount, does
     * nothing.
     */
    private void FilePdfLoad(final GalleryItem item, final FilePdfInfoResult pdfInfo) {
        try {
            final int index = Integer.valueOf(item.getIndex());
            if (index <= pdfInfo.getPageCount()) {
                final int unitIndex = index / pdfInfo.getUnitSize();
                if (unitIndex < pdfInfo.getUnitCount()) {
                    // The unit URL is built from the md5 and the unit number on the fixed document
                    // host.
                    final String url = "http://doc2pi.yun2win.com/v1/documents/" + item.getMd5() + "/pdfs/" + unitIndex;
                    // Replies for an item no longer shown are dropped.
                    PdfManage.getInstance().download(url, new PdfManage.OnPdfListener() {
                        @Override
                        public void onError(Throwable e) {
                            if (item == currentItem)
                                showError("file文件下载失败", false);
                        }

                        @Override
                        public void onSuccess(String path) {
                            int posItem = index - (pdfInfo.getUnitSize() * unitIndex);
                            PdfManage.getInstance().getPDFImageUrl(url, posItem + "", new PdfManage.OnPdfListener() {
                                @Override
                                public void onError(Throwable e) {
                                    if (item == currentItem)
                                        showError("获取文件图片失败", false);
                                }

                                @Override
                                public void onSuccess(String imageUrl) {
                                    if (item != currentItem)
                                        return;
                                    GalleryActivity.this.loadImg(imageUrl);
                                    // Preloading of the next page begins only after the visible
                                    // page is on screen.
                                    PreFilePdfLoad(item, pdfInfo);
                                }
                            });
                        }
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Warms up the next page with the same unit arithmetic for index + 1. It downloads that unit
     * and, if PdfManage is not rendering already, renders the page with no listener, so no result
     * reaches the screen. Failures are only logged. Example: unitSize 10 and index 9 give page 10
     * in unit 1 at offset 0.
     */
    private void PreFilePdfLoad(GalleryItem item, FilePdfInfoResult pdfInfo) {

        try {
            final int index = Integer.valueOf(item.getIndex()) + 1;
            if (index <= pdfInfo.getPageCount()) {
                logUtil.d_3(TAG, "预加载图片 index = " + index);
                final int unitIndex = index / pdfInfo.getUnitSize();
                if (unitIndex < pdfInfo.getUnitCount()) {
                    final String url = "http://doc2pi.yun2win.com/v1/documents/" + item.getMd5() + "/pdfs/" + unitIndex;
                    final int posItem = index - (pdfInfo.getUnitSize() * unitIndex);
                    PdfManage.getInstance().download(url, new PdfManage.OnPdfListener() {
                        @Override
                        public void onError(Throwable e) {
                            logUtil.d_2(TAG, "预加载图片失败");
                        }

                        @Override
                        public void onSuccess(String path) {
                            if (!PdfManage.getInstance().isPDFImageBusy()) {
                                PdfManage.getInstance().getPDFImageUrl(url, posItem + "", null);
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * For an image, the URL gets the same 1080p swap that loadImg applies and is downloaded on a
     * new thread with Glide downloadOnly, sized by Tool.getDimenWidth and getDimenhight from 1920
     * and 1080. Every other type is only added to preItemList.
     */
    private void preLoadImage(final GalleryItem item) {
        if (item.getType().equals("image")) {

            String preLoadUrl = null;
            if (item.getUrl().contains("yun2win.com")) {
                preLoadUrl = ImageHandler.getThumbnail1080P(item.getUrl());
            }else {
                preLoadUrl = item.getUrl();
            }

            logUtil.d_3(TAG, "预加载图片:" + preLoadUrl);
            if (!Tool.isEmpty(preLoadUrl)) {
                final String url = preLoadUrl;
                // get() blocks until the download ends, and Glide rejects that call on the main
                // thread, so it runs on its own thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Glide.with(MyApplication.getAppContext())
                                    .load(url)
                                    .downloadOnly(Tool.getDimenWidth(mContext, 1920), Tool.getDimenhight(mContext, 1080))
                                    .get();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        } else {
            preItemList.add(item);
        }
    }

    /**
     * 放大图片
     */
    private void zoomImage(String value) {

        // Works only for URL images. An http source is reloaded at 4K through ImageHandler, and if
        // the same image is still shown, the bitmap replaces the view's image and the container
        // animates to the requested rectangle. value is x&y&width&height as fractions of the
        // image. Any other number of parts swaps in the bitmap without zooming.
        if(currentImageSrc != null) {
            //4k
            String originalUrl = currentImageSrc;
            // Captured so the callback can tell whether another image has loaded meanwhile. A
            // stale bitmap is dropped.
            final String finalImgurl = currentImageSrc;
            if(currentImageSrc.startsWith("http")) {
                originalUrl = ImageHandler.getThumbnail4K(currentImageSrc);
            }

            logUtil.d_3(TAG, "加载原图4K;" + originalUrl);

            Glide.with(mContext)
                    .load(originalUrl)
                    .asBitmap()
                    .into(new SimpleTarget<Bitmap>(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL) {
                        @Override
                        public void onResourceReady(Bitmap resource, GlideAnimation glideAnimation) {
                            try {
                                if (finalImgurl.equals(currentImageSrc)) {
                                    logUtil.d_3(TAG, "原图加载成功");
                                    iv_gallery_show.setImageBitmap(resource);

                                    String[] values = value.split("&");
                                    if (values.length == 4) {
                                        float x = Float.parseFloat(values[0]);
                                        float y = Float.parseFloat(values[1]);
                                        float width = Float.parseFloat(values[2]);
                                        float height = Float.parseFloat(values[3]);

                                        // left and top become the rectangle's centre, still as
                                        // fractions of the image.
                                        float left = x + (width / 2);
                                        float top = y + (height / 2);

                                        int layout_width = iv_gallery_show.getWidth();
                                        int layout_height = iv_gallery_show.getHeight();

                                        float resource_width = resource.getWidth();
                                        float resource_height = resource.getHeight();

                                        float layout_ratio = (float) layout_width / (float) layout_height;
                                        float resource_ratio = resource_width / resource_height;

                                        // The fitted image fills the view on one axis only. For a
                                        // wider image, the height and vertical centre are mapped
                                        // from image to view fractions; otherwise the width and
                                        // horizontal centre are. Example: view 1920x1080 and
                                        // bitmap 4000x2000 give a fitted height of 960, so height
                                        // 0.5 becomes 0.444 and top 0.5 stays (480 + 60) / 1080 =
                                        // 0.5.
                                        if (resource_ratio > layout_ratio) {
                                            resource_height = layout_width / resource_ratio;

                                            height = (height * resource_height) / layout_height;
                                            top = ((resource_height * top) + (layout_height - resource_height) / 2) / layout_height;
                                        } else {
                                            resource_width = layout_height * resource_ratio;

                                            width = (width * resource_width) / layout_width;
                                            left = ((resource_width * left) + (layout_width - resource_width) / 2) / layout_width;
                                        }

                                        // The larger side is used for both, so the scale is
                                        // uniform and the whole rectangle fits. Example: width
                                        // 0.25 and mapped height 0.444 give 0.444 for both.
                                        height = width = width > height ? width : height;

                                        // Moves the rectangle's top-left corner to the view
                                        // origin, animated from the previous zoom's offset.
                                        // Example: centre 0.5 and size 0.444 in a 1920-wide view
                                        // give -(1920 * 0.278), about -534 px.
                                        Animation translateAnimation = new TranslateAnimation(oldX, -(layout_width * (left - width / 2)), oldY, -(layout_height * (top - width / 2)));

                                        // The scale is the inverse of the rectangle size about
                                        // pivot 0,0, so the rectangle fills the view. Example:
                                        // size 0.444 scales by about 2.25.
                                        float w = 1 / width;
                                        float h = w;
                                        float pivotX = 0;
                                        float pivotY = 0;
                                        Animation scaleAnimation = new ScaleAnimation(oldW, w, oldH, h, pivotX, pivotY);

                                        // The animations share one interpolator. fillAfter keeps
                                        // the zoomed state after the 500 ms run until loadImg or
                                        // onNewIntent clears it.
                                        AnimationSet set = new AnimationSet(true);
                                        set.addAnimation(translateAnimation);
                                        set.addAnimation(scaleAnimation);
                                        set.setFillAfter(true);
                                        set.setDuration(500);

                                        rlay_gallery_image.startAnimation(set);

                                        // Saved so the next zoom starts from this one instead of
                                        // jumping back to the unzoomed image.
                                        oldX = -(layout_width * (left - width / 2));
                                        oldY = -(layout_height * (top - width / 2));
                                        oldW = w;
                                        oldH = h;
                                    }
                                } else {
                                    logUtil.d_3(TAG, "原图加载失败,非显示图片");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
        }
    }

    /**
     * Fetches up to 1000 mark and system messages of the session after getPainTime. Each non-empty
     * reply moves the cursor and, when the total count differs from the page size, posts
     * GET_PAINT_DATA for another page. Under paintClock, mark entries of type stroke are added and
     * each system entry removes the stroke with its id. SHOW_PAINTS follows only when no further
     * page is queued. Errors and empty pages end the chain silently.
     */
    private void getPainData(final String sessionId){
        QueryParameter param = new QueryParameter();
        param.setFilter_term("mark,system");
        param.setLimit("1000");

        // Any request still running from an earlier page or item is cancelled before a new one
        // starts.
        if(mGetPaintTag != null) {
            mApi.getDataTemplate().cancelRequest(mGetPaintTag);
        }

        // The handler checks currentItem before calling, so it is not null here. A session id that
        // no longer matches the shown item starts no request.
        if(!Tool.isEmpty(sessionId) && sessionId.equals(currentItem.getSessionId())) {
            mGetPaintTag = mApi.getDataTemplate().getSessionMessage(UserManage.getInstance().getLocalUser().getLoginResult().getToken()
                    , sessionId, param, getPainTime, new MyCallback<SessionMessageResult>() {
                        @Override
                        public void onError(MyErrorMessage errorMessage) {

                        }

                        @Override
                        public void onSuccess(SessionMessageResult sessionMessageResult) {
                            int size = sessionMessageResult.getEntries().size();

                            if(size > 0){
                                getPainTime = Tool.getNewUpdataTime(sessionMessageResult.getEntries().get(size - 1).getUpdatedAt());

                                boolean next = false;
                                // Example: 1000 entries with a total of 1000 end the paging, while
                                // 1000 entries with a total of 1500 queue another fetch.
                                int conut = Integer.valueOf(sessionMessageResult.getTotal_count());
                                if(conut != size){
                                    myHandler.obtainMessage(GET_PAINT_DATA, sessionId).sendToTarget();

                                    next = true;
                                }

                                synchronized (paintClock) {
                                    // Entries are applied only while the shown item still belongs
                                    // to this session, so a late reply adds no strokes to another
                                    // file.
                                    if(currentItem != null && sessionId.equals(currentItem.getSessionId())) {
                                        for(int i = 0; i < size; i ++){
                                            if(sessionMessageResult.getEntries().get(i).getType().equals("mark")){
                                                //笔迹
                                                String paintStr = sessionMessageResult.getEntries().get(i).getContent();
                                                Paintinfo paint = MyApplication.getInstance().getmGson().fromJson(paintStr, Paintinfo.class);

                                                // Parsed with the application's Gson. Only strokes
                                                // are kept, each tagged with its message id so that
                                                // a later system entry can remove it.
                                                if (paint != null && paint.getType().equals("stroke")) {
                                                    paint.setId(sessionMessageResult.getEntries().get(i).getId());
                                                    paintinfoList.add(paint);
                                                    logUtil.d_3(TAG, "增加一笔,id:" + paint.getId());
                                                }
                                            }else if(sessionMessageResult.getEntries().get(i).getType().equals("system")){
                                                //删除一笔
                                                String id = sessionMessageResult.getEntries().get(i).getId();
                                                // Removes the first stroke with that id, if there is
                                                // one.
                                                for(int j = 0; j < paintinfoList.size(); j ++){
                                                    if(paintinfoList.get(j).getId().equals(id)){
                                                        paintinfoList.remove(j);
                                                        logUtil.d_3(TAG, "画笔删除一笔,剩余:" + paintinfoList.size());
                                                        break;
                                                    }
                                                }

                                            }
                                        }

                                        // Strokes are drawn only once no further page is queued.
                                        if(!next){
                                            //展示笔迹
                                            myHandler.obtainMessage(SHOW_PAINTS, sessionId).sendToTarget();
                                        }
                                    }
                                }
                            }
                        }

                        @Override
                        public void onFinish() {

                        }
                    });
        }
    }

    /**
     * Looks up the session, then its members. If the logged-in user is a member, the cursor is
     * reset and a full stroke fetch is queued. Otherwise ADD_SESSION is queued with the item's
     * file id. Each step stops if the shown item has moved to another session, and errors end the
     * chain without notice.
     */
    private void getFileSession(final String getSessionId){
        if(!Tool.isEmpty(getSessionId) && currentItem != null && getSessionId.equals(currentItem.getSessionId())) {

            mApi.getDataTemplate().getSession(UserManage.getInstance().getLocalUser().getLoginResult().getToken()
                    , getSessionId, new MyCallback<SessionResult>() {
                        @Override
                        public void onError(MyErrorMessage errorMessage) {

                        }

                        @Override
                        public void onSuccess(SessionResult session) {

                            mApi.getDataTemplate().getSessionMembers(UserManage.getInstance().getLocalUser().getLoginResult().getToken(), session.getId(), new MyCallback<SessionMembersResult>() {
                                @Override
                                public void onError(MyErrorMessage errorMessage) {

                                }

                                @Override
                                public void onSuccess(SessionMembersResult membersResult) {
                                    boolean isMember = false;
                                    // Compares each member's user id with the local login id and
                                    // stops at the first match.
                                    for (int i = 0; i < membersResult.getEntries().size(); i++) {
                                        if (membersResult.getEntries().get(i).getUserId().equals((UserManage.getInstance().getLocalUser().getLoginResult().getId()))) {
                                            isMember = true;
                                            break;
                                        }
                                    }

                                    if (currentItem != null && getSessionId.equals(currentItem.getSessionId())) {
                                        if (isMember) {
                                            getPainTime = null;
                                            //加载笔迹
                                            myHandler.obtainMessage(GET_PAINT_DATA, currentItem.getSessionId()).sendToTarget();
                                        } else {
                                            //增加关系
                                            myHandler.obtainMessage(ADD_SESSION, currentItem.getFileId()).sendToTarget();
                                        }
                                    }
                                }

                                @Override
                                public void onFinish() {

                                }
                            });
                        }

                        @Override
                        public void onFinish() {

                        }
                    });
        }
    }

    /**
     * Asks the server for the file's mark session, passing the user's name and avatar and the file
     * name. On success it calls ImAidlManage.forceupdateMembers for the returned session, sends a
     * sync message there, and reloads strokes for the session id captured before the call.
     */
    private void addFileSession(final String fileId){

        if(!Tool.isEmpty(fileId) && currentItem != null && fileId.equals(currentItem.getFileId())) {
            MarkSession markSession = new MarkSession();
            markSession.setUserName(UserManage.getInstance().getLocalUser().getLoginResult().getName());
            markSession.setFileName(currentItem.getName());
            markSession.setAvatarUrl(UserManage.getInstance().getLocalUser().getLoginResult().getAvatarUrl());

            // Captured before the request, because currentItem may change before the reply.
            // getPainData drops the reload if the id no longer matches.
            final String getSessionId = currentItem.getSessionId();

            mApi.getDataTemplate().getMarkSession(UserManage.getInstance().getLocalUser().getLoginResult().getToken()
                    , fileId, markSession, new MyCallback<MarkSessionResult>() {
                        @Override
                        public void onError(MyErrorMessage errorMessage) {

                        }

                        @Override
                        public void onSuccess(MarkSessionResult markSessionResult) {
                            ImAidlManage.getInstance().forceupdateMembers(markSessionResult.getSessionId());

                            // Two sync entries, one of type 0 and one of type 1 for group_ plus
                            // the session id. They are sent as JSON through that session's IM
                            // channel.
                            List<SyncMessage> listSync = new ArrayList<SyncMessage>();
                            SyncMessage sync = new SyncMessage();
                            sync.setType("0");
                            SyncMessage sync1 = new SyncMessage();
                            sync1.setType("1");
                            sync1.setSessionId("group_" + markSessionResult.getSessionId());
                            listSync.add(sync);
                            listSync.add(sync1);

                            PushData pushData = new PushData();
                            pushData.setSyncs(listSync);
                            String content = MyApplication.getInstance().getmGson().toJson(pushData);
                            logUtil.d_2(TAG, "邀请所有成员同步session = " + content);
                            ImAidlManage.getInstance().sendMessageBySession(markSessionResult.getSessionId(), content);

                            // Resetting the cursor makes the handler clear the old strokes and
                            // fetch from the start.
                            getPainTime = null;
                            myHandler.obtainMessage(GET_PAINT_DATA, getSessionId).sendToTarget();
                        }

                        @Override
                        public void onFinish() {

                        }
                    });
        }

    }

    /**
     * Redraws every stroke of the current page onto a new transparent bitmap the size of the
     * loaded drawable, then puts it in the overlay view. Point coordinates are fractions of the
     * image, scaled by its intrinsic size. If no drawable has loaded yet, it only sets
     * isWaitDrawable, so the Glide listener calls back later.
     */
    private void showPaintsView(String getSessionId){
        logUtil.d_3(TAG, "画图片的画笔");

        if(currentDrawable == null){
            isWaitDrawable = true;
            return;
        }

        if(currentItem != null && getSessionId.equals(currentItem.getSessionId())){
            final int width = currentDrawable.getIntrinsicWidth();
            final int height = currentDrawable.getIntrinsicHeight();

            if(paintBitmap != null){
                paintBitmap.recycle();
            }

            // ARGB_4444 uses half the memory of ARGB_8888 and keeps the alpha channel that
            // transparency needs.
            paintBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
            Canvas cas = new Canvas(paintBitmap);
            cas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setDither(true);

            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.STROKE);

            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(4.0F);

            for(int j = 0; j < paintinfoList.size(); j ++){
                Paintinfo paintTemp = paintinfoList.get(j);

                // A stroke with a page id is drawn only on the page whose index equals it. A
                // stroke without one is drawn on every page.
                if(!Tool.isEmpty(paintinfoList.get(j).getPageId()) && !paintinfoList.get(j).getPageId().equals(currentItem.getIndex())) {
                    continue;
                }

                // Strokes with no file id, or with an empty color or one containing null, are
                // skipped.
                if(!Tool.isEmpty(paintTemp.getFileId()) && !Tool.isEmpty(paintTemp.getColor())
                        && !paintTemp.getColor().contains("null")) {

                    paint.setColor(Color.parseColor(paintTemp.getColor()));

                    List<Paintinfo.Point> pointlist = paintinfoList.get(j).getPoints();
                    Path pathNew = new Path();
                    // The first point starts the path. Each later point is reached by a quadratic
                    // curve whose control point is the midpoint between it and the previous point.
                    // Example: points (0.1,0.1) and (0.3,0.1) on a 1000x500 image give
                    // moveTo(100,50), then quadTo(200,50,300,50).
                    for (int k = 0; k < pointlist.size(); k++) {
                        if (k == 0) {
                            pathNew.moveTo(pointlist.get(k).getX() * width, pointlist.get(k).getY() * height);
                        } else {
                            float tx = (pointlist.get(k - 1).getX() * width + pointlist.get(k).getX() * width) / 2;
                            float ty = (pointlist.get(k - 1).getY() * height + pointlist.get(k).getY() * height) / 2;
                            pathNew.quadTo(tx, ty, pointlist.get(k).getX() * width, pointlist.get(k).getY() * height);
                        }
                    }
                    cas.drawPath(pathNew, paint);
                }
            }

            if(getSessionId.equals(currentItem.getSessionId())) {
                iv_gallery_paint.setImageBitmap(paintBitmap);
            }

        }
    }
    /**
     * Replaces the image with the error drawable, clears the name and stores whether dismissing
     * should finish the page. It then queues SHOW_ERROR, which hides the progress dialog and shows
     * the message.
     */
    private void showError(String errorStr, boolean isFinish){
        tv_gallery_name.setText("");
        loadImg(R.mipmap.slideloaderror);
        isErrorFinish = isFinish;

        myHandler.obtainMessage(SHOW_ERROR, errorStr).sendToTarget();
        logUtil.d_3(TAG, errorStr);
    }
}
