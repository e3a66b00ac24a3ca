/*
 * Shows the signed-in user's cloud files in a TV grid and keeps a local copy in a content
 * provider, so the grid can appear before the network answers. onCreate loads cached rows for the
 * user's id, posts them for display, then starts an incremental fetch. getUserFile pages through
 * server changes newer than getTime, merges adds and deletes into allDataList, and posts SHOW_DATA
 * and SAVE_DATA when the last page changed something. List and view work runs through myHandler's
 * message codes. saveDataToProvider diffs allDataList against providerList to insert or delete
 * provider rows, then stores getTime in preferences.
 */
package pritero.co.tv.ui.activity;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.tendcloud.tenddata.TCAgent;
import com.y2w.uikit.utils.StringUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import pritero.co.base.ContentProvider.ContentData;
import pritero.co.base.base.MyApplication;
import pritero.co.base.base.Tool;
import pritero.co.base.base.logUtil;
import pritero.co.base.entities.GalleryItem;
import pritero.co.base.httpApi.api.ApiTemplate;
import pritero.co.base.httpApi.impl.MyCallback;
import pritero.co.base.httpApi.impl.MyErrorMessage;
import pritero.co.base.httpApi.response.DeleteResult;
import pritero.co.base.httpApi.response.UserFileResult;
import pritero.co.base.manage.PrefManage;
import pritero.co.base.manage.UserManage;
import pritero.co.base.widget.MyProgressDialog;
import pritero.co.browser.ui.StrongWebViewActivity;
import pritero.co.tv.R;
import pritero.co.tv.manage.HandlerManage;
import pritero.co.tv.manage.ServiceSrcManage;
import pritero.co.tv.ui.adapter.FileGridAdapter;

/**
 * myHandler is registered with HandlerManage under tvfileactivity from onCreate until onDestroy,
 * so any code that looks it up there can send it codes 20010 and 20015.
 */
public class TvFileActivity extends Activity {
    private final String TAG = getClass().getSimpleName();
    private Context mContext = this;

    private GridView grid_file_list;
    private ImageView iv_file_default;
    private RelativeLayout rlay_file_help;

    /**
     * Merged file list, kept in the order items were first received. Grid positions are the mirror
     * of this index, and both the server merge and saveDataToProvider work on it.
     */
    private List<UserFileResult.UserFileItem> allDataList;

    /**
     * Lower bound sent to the server as the changed-since time. The default lies far in the past,
     * so a first fetch asks for everything. It is replaced by the stored preference value when one
     * exists, and advanced after each page.
     */
    private String getTime = "1990-01-01 00:00:00";
    private Gson mGson = MyApplication.getInstance().getmGson();

    /**
     * Message codes handled by myHandler. Routing work through them keeps list and view changes on
     * the handler's thread and lets callers cancel a pending refresh with removeMessages.
     */
    private final int UPDATA_DATA = 10000;
    private final int SHOW_DATA = 10001;
    private final int SAVE_DATA = 10002;
    private final int SELECT_POS = 10003;
    private final int SHOW_PROGRESS = 10006;
    private final int HIDE_PROGRESS = 10007;
    private Handler myHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {

                // Codes 20010 and 20015 have no constant here. Any holder of this handler can use
                // them to close the screen or to request a refresh.
                case 20010:
                    finish();
                    break;

                case 20015:
                case UPDATA_DATA:
                    getUserFile();
                    break;

                // Setting ProDialog back to null lets SHOW_PROGRESS build a new dialog later. The
                // null check makes a repeated hide do nothing.
                case HIDE_PROGRESS:
                    if (ProDialog != null) {
                        ProDialog.cleanAnim();
                        ProDialog.dismiss();
                        ProDialog = null;
                    }
                    break;
                case SHOW_DATA:
                    if (fileGridAdapter != null) {

                        grid_file_list.clearFocus();
                        // The focused cell is kept one past the adapter's selection and clamped to
                        // the new count. For example, selection 4 gives 5, and if the list shrank
                        // to 3 files, 3 is used instead.
                        int currentPos = fileGridAdapter.getSelectdPos() + 1;
                        // The list reference is posted, not a copy, so message.obj is the same
                        // providerList or allDataList object the sender holds.
                        List<UserFileResult.UserFileItem> list = (List<UserFileResult.UserFileItem>) message.obj;
                        fileGridAdapter.setData(list);
                        int fileNum = fileGridAdapter.getCount();
                        if (fileNum > 0) {
                            iv_file_default.setVisibility(View.GONE);
                            if (currentPos > fileNum) {
                                currentPos = fileNum;
                            }
                        } else {
                            iv_file_default.setVisibility(View.VISIBLE);
                        }
                        grid_file_list.setSelection(currentPos);
                        myHandler.sendEmptyMessage(HIDE_PROGRESS);
                    }
                    // imgList is rebuilt from allDataList after every display, so image clicks
                    // search the latest merge.
                    getImageList();
                    break;

                case SAVE_DATA:
                    saveDataToProvider();
                    break;
                case SELECT_POS:
                    grid_file_list.setSelection((Integer) message.obj);
                    break;

                case SHOW_PROGRESS:
                    // The dialog is built once and reused. Cancelling it finishes the activity
                    // rather than only hiding the spinner.
                    if (ProDialog == null) {
                        MyProgressDialog.Builder builder = new MyProgressDialog.Builder();
                        ProDialog = builder.CreateDialog(mContext);
                        ProDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                finish();
                            }
                        });
                    }
                    ProDialog.show();
                    break;

            }
            return false;
        }
    });

    private ContentResolver cr;
    private FileGridAdapter fileGridAdapter;
    /**
     * Reset at the start of each getUserFile request and set when that page holds any non-null
     * entry. It decides whether the final page posts SHOW_DATA and SAVE_DATA.
     */
    private boolean dataChange;
    /**
     * Mirror of what the provider holds for this user. It is loaded in onCreate and replaced with
     * allDataList at the end of each save, and saveDataToProvider diffs against it.
     */
    private List<UserFileResult.UserFileItem> providerList;
    /**
     * Image entries of allDataList in reverse order. getImageList builds it, and openPosFile
     * searches it to find the gallery's start index.
     */
    private ArrayList<GalleryItem> imgList;
    private MyProgressDialog ProDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_file);

        // The progress dialog is shown before any data loads. It stays until SHOW_DATA runs with
        // an adapter, or until a fetch finds no files at all.
        myHandler.sendEmptyMessage(SHOW_PROGRESS);
        HandlerManage.getInstance().addHandler(HandlerManage.updateType.tvfileactivity, myHandler);

        grid_file_list = (GridView) findViewById(R.id.grid_file_list);
        iv_file_default = (ImageView) findViewById(R.id.iv_file_default);

        rlay_file_help = (RelativeLayout) findViewById(R.id.rlay_file_help);
        rlay_file_help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The help source comes from ServiceSrcManage. When it is empty, a toast replaces
                // the launch.
                String src = ServiceSrcManage.getInstance().getFileHelp();
                if (!Tool.isEmpty(src)) {
                    Intent i = new Intent();
                    i.putExtra("imgSrc", src);
                    i.setClass(mContext, VideoActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(i);
                } else {
                    Toast.makeText(mContext, "数据获取失败,请稍后再试!", Toast.LENGTH_LONG).show();
                }
            }
        });

        allDataList = new ArrayList<>();
        providerList = new ArrayList<>();

        imgList = new ArrayList<>();

        mApi = MyApplication.getInstance().getmApi();
        //---------------从数据库获取保存的文件-----------------------------------------
        cr = MyApplication.getAppContext().getContentResolver();

        fileGridAdapter = new FileGridAdapter(mContext, new FileGridAdapter.OnClickListener() {

            @Override
            public void OnItemClickListener(int pos) {
                // Click positions count from the other end of allDataList. With 5 files, grid
                // position 0 opens index 4 and position 4 opens index 0.
                openPosFile(allDataList.size() - pos - 1);
            }
        });
        fileGridAdapter.setItemDeleteListener(new FileGridAdapter.OnDelectListener() {
            @Override
            public void OnItemDelectListener(int pos) {
                // Uses the same mirrored index as item clicks, so the delete targets the cell that
                // was pressed.
                deleteFile(allDataList.size() - pos - 1);
            }
        });
        grid_file_list.setAdapter(fileGridAdapter);

        try {
            // Reads every cached row whose ownerId is the signed-in user's id. Each info column
            // holds an item serialized with mGson by saveDataToProvider, and rows that parse to
            // null are skipped. Any exception is caught and only printed, leaving the lists as far
            // as they got.
            Cursor cursor = cr.query(ContentData.FileTableData.URI, null, "ownerId=?"
                    , new String[]{UserManage.getInstance().getLocalUser().getLoginResult().getId()}, null);
            if (cursor.moveToFirst()) {
                do {
                    String info = cursor.getString(cursor.getColumnIndex("info"));

                    UserFileResult.UserFileItem fileItem = mGson.fromJson(info, UserFileResult.UserFileItem.class);
                    if (fileItem != null) {
                        providerList.add(fileItem);
                    }

                } while (cursor.moveToNext());
            }
            cursor.close();
            //获取最后更新时间
            String updataTime = MyApplication.getInstance().getPrefManage().getStringValueByKey(PrefManage.StringKey.fileUpdataTime);
            // Cached items seed allDataList only when a stored update time exists. Without it,
            // getTime keeps its default and the first fetch returns every file, and each one is
            // added as new.
            if (!Tool.isEmpty(updataTime)) {
                getTime = updataTime;
                for (int i = 0; i < providerList.size(); i++) {
                    allDataList.add(providerList.get(i));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Cached data is shown at once. The UPDATA_DATA sent next runs in every case, so the
        // server fetch happens even when the cache was empty.
        if (providerList.size() > 0) {
            logUtil.d_3(TAG, "数据库显示数据总数:" + providerList.size());
            myHandler.obtainMessage(SHOW_DATA, providerList).sendToTarget();
        }

        myHandler.sendEmptyMessage(UPDATA_DATA);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // HIDE_PROGRESS is posted rather than run inline, so the dialog is dismissed on the
        // handler's next turn. The handler registered in onCreate is then unregistered.
        myHandler.sendEmptyMessage(HIDE_PROGRESS);
        HandlerManage.getInstance().removeHandler(HandlerManage.updateType.tvfileactivity);
    }

    /**
     * Requests up to 1000 of the user's files changed since getTime and merges them into
     * allDataList. When a response holds fewer entries than total_count, it advances getTime and
     * posts UPDATA_DATA to fetch the next page. For example, total_count 2500 with 1000 entries
     * triggers another request starting from the last entry's update time.
     */
    private void getUserFile() {

        logUtil.d_3(TAG, "更新图片 时间戳:" + getTime);
        dataChange = false;
        mApi.getDataTemplate().getUserFiles(UserManage.getInstance().getLocalUser().getLoginResult().getToken(),
                UserManage.getInstance().getLocalUser().getLoginResult().getId(), 1000, getTime,
                new MyCallback<UserFileResult>() {
                    @Override
                    public void onSuccess(UserFileResult result) {
                        int count = result.getTotal_count();
                        logUtil.d_3(TAG, "获取数据条数:" + "count = " + count);
                        if (count > 0) {
                            // The last entry's updatedAt is parsed with a literal Z suffix. It
                            // replaces getTime, shifted through Tool.getDelayTime by 1, only when
                            // both dates parse and it is later than the current getTime.
                            Date lastTime = Tool.getDate(result.getEntries().get(result.getEntries().size() - 1).getUpdatedAt(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                            Date localT = Tool.getDate(getTime, null);
                            if (lastTime != null && localT != null) {
                                if (lastTime.after(localT)) {
                                    getTime = Tool.getDelayTime(lastTime, 1);
                                    logUtil.d_3(TAG, "最后一条数据的更新时间:" + getTime);
                                }
                            }
                            for (int i = 0; i < result.getEntries().size(); i++) {
                                UserFileResult.UserFileItem item = result.getEntries().get(i);
                                if (item != null) {
                                    dataChange = true;
                                    // Entries flagged as deleted remove the first item with the
                                    // same id. An unknown id is ignored.
                                    if (item.getIsDelete()) {
                                        for (int j = 0; j < allDataList.size(); j++) {
                                            UserFileResult.UserFileItem oldItem = allDataList.get(j);
                                            if (oldItem.getId().equals(item.getId())) {
                                                allDataList.remove(j);
                                                logUtil.d_3(TAG, "删除一条数据:" + item.getId() + "==" + item.getUpdatedAt());
                                                break;
                                            }
                                        }
                                    } else {
                                        // New ids are appended at the end. An entry whose id is
                                        // already present is skipped, leaving the earlier item in
                                        // place.
                                        boolean isInList = false;
                                        for (int j = 0; j < allDataList.size(); j++) {
                                            UserFileResult.UserFileItem oldItem = allDataList.get(j);
                                            if (oldItem.getId().equals(item.getId())) {
                                                isInList = true;
                                                break;
                                            }
                                        }
                                        if (!isInList) {
                                            allDataList.add(item);
                                            logUtil.d_3(TAG, "增加一条数据:" + item.getId() + "==" + item.getUpdatedAt());
                                        }
                                    }
                                }
                            }
                            // A page whose size equals total_count is the last one. Pending
                            // UPDATA_DATA messages are dropped before the display and the save are
                            // posted.
                            if (result.getEntries().size() == count) {
                                myHandler.removeMessages(UPDATA_DATA);
                                if (dataChange) {
                                    myHandler.obtainMessage(SHOW_DATA, allDataList).sendToTarget();
                                    myHandler.sendEmptyMessage(SAVE_DATA);
                                    logUtil.d_3(TAG, "更新数据后显示总数:" + allDataList.size());
                                }
                            } else {
                                myHandler.sendEmptyMessage(UPDATA_DATA);
                            }
                        } else if (allDataList.size() == 0) {
                            myHandler.sendEmptyMessage(HIDE_PROGRESS);
                            iv_file_default.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onError(MyErrorMessage error) {
                        Toast.makeText(mContext, "获取用户文件失败!", Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onFinish() {

                    }
                });
    }

    /**
     * Collects image files for the gallery. When ext is empty, the format comes from the name
     * suffix, so photo.JPG gives jpg. Each item is inserted at the front, so imgList runs from the
     * last item of allDataList to the first.
     */
    private void getImageList() {

        imgList.clear();
        for (int i = 0; i < allDataList.size(); i++) {
            UserFileResult.UserFileItem item = allDataList.get(i);
            String format = item.getExt();
            String name = item.getName();
            if (StringUtil.isEmpty(format)) {
                if (name != null && name.lastIndexOf(".") >= 0) {
                    format = name.substring(name.lastIndexOf(".") + 1).toLowerCase();
                }
            }

            if (StringUtil.isImageWithSuffixName(format)) {
                GalleryItem galleryItem = new GalleryItem();
                galleryItem.setType("image");
                galleryItem.setName(name);
                galleryItem.setUrl(Tool.getYun2winImg(item.getUrl()));
                imgList.add(0, galleryItem);
            }
        }
    }

    /**
     * Picks a viewer by format, tested in a fixed order: image, audio, video, spreadsheet,
     * document, presentation, pdf, then the wb whiteboard type. The first match wins, and anything
     * else shows an unsupported-format toast.
     */
    private void openPosFile(int pos) {
        // pos is already mirrored by the click listener and is expected to lie inside allDataList.
        UserFileResult.UserFileItem item = allDataList.get(pos);

        String format = item.getExt();
        String name = item.getName();
        // An empty ext falls back to the lowercased text after the last dot, so Report.PDF gives
        // pdf. A name without a dot leaves format as ext was.
        if (StringUtil.isEmpty(format)) {
            if (name != null && name.lastIndexOf(".") >= 0) {
                format = name.substring(name.lastIndexOf(".") + 1).toLowerCase();
            }
        }
        boolean isImage = StringUtil.isImageWithSuffixName(format);
        if (isImage) {
            String imgUrl = Tool.getYun2winImg(item.getUrl());
            // Both sides are compared after Tool.getYun2winImg conversion. The gallery opens at
            // the index of the matching URL, and if no entry matches, nothing opens.
            for (int i = 0; i < imgList.size(); i++) {
                if (imgUrl.equals(imgList.get(i).getUrl())) {
                    startGalleryActivity(i, imgList);
                    break;
                }
            }
        } else {
            String url = item.getUrl();

            boolean isAudio = StringUtil.isAudioWithSuffixName(format);
            if (isAudio) {
                Intent intent = new Intent();
                // Audio is tested before video. It goes to VideoActivity under audioUrl with the
                // name and alwaysShow, while video below passes only url.
                intent.putExtra("audioUrl", item.getUrl());
                intent.putExtra("name", item.getName());
                intent.putExtra("alwaysShow", true);
                intent.setClass(MyApplication.getAppContext(), VideoActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                MyApplication.getAppContext().startActivity(intent);
                // The same TCAgent event name is sent for both audio and video launches.
                TCAgent.onEvent(mContext, "播放本地音视频");
                return;
            }

            boolean isVideo = StringUtil.isVideoWithSuffixName(format);
            if (isVideo) {
                Intent intent = new Intent();
                intent.putExtra("url", url);
                intent.setClass(MyApplication.getAppContext(), VideoActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                MyApplication.getAppContext().startActivity(intent);
                TCAgent.onEvent(mContext, "播放本地音视频");
                return;
            }

            // Office documents and PDFs are shown as a single pdf gallery item
            boolean isXls = StringUtil.isXlsFileWithSuffixName(format);
            // The item carries the file's md5 and index "0" but no url. The document, presentation
            // and pdf branches below build the same single-item list.
            if (isXls) {
                GalleryItem galleryItem = new GalleryItem();
                galleryItem.setType("pdf");
                galleryItem.setName(name);
                galleryItem.setMd5(item.getMd5());
                galleryItem.setIndex("0");
                ArrayList<GalleryItem> mGalleryItems = new ArrayList<GalleryItem>();
                mGalleryItems.add(galleryItem);
                startGalleryActivity(0, mGalleryItems);
                return;
            }

            boolean isDoc = StringUtil.isDocFileWithSuffixName(format);
            if (isDoc) {
                GalleryItem galleryItem = new GalleryItem();
                galleryItem.setType("pdf");
                galleryItem.setName(name);
                galleryItem.setMd5(item.getMd5());
                galleryItem.setIndex("0");
                ArrayList<GalleryItem> mGalleryItems = new ArrayList<GalleryItem>();
                mGalleryItems.add(galleryItem);
                startGalleryActivity(0, mGalleryItems);
                return;
            }

            boolean isPPT = StringUtil.isPPTFileWithSuffixName(format);
            if (isPPT) {
                GalleryItem galleryItem = new GalleryItem();
                galleryItem.setType("pdf");
                galleryItem.setName(name);
                galleryItem.setMd5(item.getMd5());
                galleryItem.setIndex("0");
                ArrayList<GalleryItem> mGalleryItems = new ArrayList<GalleryItem>();
                mGalleryItems.add(galleryItem);
                startGalleryActivity(0, mGalleryItems);
                return;
            }

            boolean isPdf = StringUtil.isPdfFileWithSuffixName(format);
            if (isPdf) {
                GalleryItem galleryItem = new GalleryItem();
                galleryItem.setType("pdf");
                galleryItem.setName(name);
                galleryItem.setMd5(item.getMd5());
                galleryItem.setIndex("0");
                ArrayList<GalleryItem> mGalleryItems = new ArrayList<GalleryItem>();
                mGalleryItems.add(galleryItem);
                startGalleryActivity(0, mGalleryItems);
                return;
            }

            // Whiteboard files match only the exact format wb and open as a web page with
            // isWhiteboard set.
            boolean isWB = "wb".equals(format);
            if (isWB) {
                Intent intent = new Intent();
                intent.putExtra("webUrl", item.getUrl());
                intent.putExtra("isWhiteboard", true);
                intent.setClass(MyApplication.getAppContext(), StrongWebViewActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                MyApplication.getAppContext().startActivity(intent);
                return;
            }
            Toast.makeText(mContext, "TV暂不支持打开此格式的文件", Toast.LENGTH_LONG).show();

        }
    }

    /**
     * position is sent as a string and the list as a Serializable extra. FLAG_ACTIVITY_NEW_TASK is
     * needed because the launch goes through the application context rather than this activity.
     */
    private void startGalleryActivity(int index, ArrayList<GalleryItem> list) {

        Intent intent = new Intent();
        intent.putExtra("autoPlay", true);
        intent.putExtra("position", "" + index);

        Bundle bundle = new Bundle();
        bundle.putSerializable("list", list);
        intent.putExtras(bundle);

        intent.setClass(MyApplication.getAppContext(), GalleryActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        MyApplication.getAppContext().startActivity(intent);
    }

    /*---------------------以下是保存内容的操作-----------------------*/
    private ApiTemplate mApi;

    /**
     * Brings the provider rows in line with allDataList by walking a copy of it and providerList
     * side by side. At each index, an extra new item is inserted unless a row with its fileId
     * exists, and an extra old item is deleted. When the ids differ, the old item is deleted if it
     * vanished; otherwise the new item is inserted if the provider lacks it. Each handled entry is
     * removed and the index stepped back, so the next entry is compared at the same slot.
     */
    private void saveDataToProvider() {
        // The diff runs on a copy, so removals during the walk leave allDataList intact.
        List<UserFileResult.UserFileItem> newDataList = new ArrayList<>();

        for (int m = 0; m < allDataList.size(); m++) {
            newDataList.add(allDataList.get(m));
        }
        // maxSize is fixed before the loop. The both-null check ends the walk once both lists run
        // out.
        int maxSize;
        if (providerList.size() > newDataList.size()) {
            maxSize = providerList.size();
        } else {
            maxSize = newDataList.size();
        }

        // Example: the provider holds A,B and the new list A,C. Index 0 matches. At 1, B is absent
        // from the new list, so its row is deleted and providerList becomes A. At 1 again only C
        // remains, so it is inserted and removed from the copy. At 1 once more both lists are
        // exhausted and the loop breaks.
        for (int n = 0; n < maxSize; n++) {
            UserFileResult.UserFileItem item1 = null;
            UserFileResult.UserFileItem item2 = null;
            if (n < providerList.size()) {
                item1 = providerList.get(n);
            }
            if (n < newDataList.size()) {
                item2 = newDataList.get(n);
            }

            if (item1 == null && item2 == null) {
                break;
            } else {
                if (item1 == null && item2 != null) {

                    Cursor cursor1 = cr.query(ContentData.FileTableData.URI, null, "fileId=?"
                            , new String[]{item2.getId()}, null);

                    if (!cursor1.moveToFirst()) {
                        ContentValues values = new ContentValues();
                        values.put("ownerId", UserManage.getInstance().getLocalUser().getLoginResult().getId());
                        values.put("fileId", item2.getId());
                        values.put("updatatime", item2.getUpdatedAt());
                        values.put("info", mGson.toJson(item2));
                        cr.insert(ContentData.FileTableData.URI, values);
                        logUtil.d_3(TAG, "保存数据到数据库=" + n);
                    }
                    cursor1.close();
                    newDataList.remove(n);
                    n--;

                } else if (item1 != null && item2 == null) {

                    cr.delete(ContentData.FileTableData.URI, "fileId=?", new String[]{item1.getId()});
                    providerList.remove(n);
                    n--;
                    logUtil.d_3(TAG, "删除数据库数据=" + n);

                } else {

                    // Equal ids at the same index need no write. When both differing ids still
                    // exist elsewhere, neither list changes and the walk moves on.
                    if (!item1.getId().equals(item2.getId())) {
                        boolean isNotInList = true;
                        for (int x = 0; x < newDataList.size(); x++) {
                            if (newDataList.get(x).getId().equals(item1.getId())) {
                                isNotInList = false;
                                break;
                            }
                        }
                        if (isNotInList) {
                            cr.delete(ContentData.FileTableData.URI, "fileId=?", new String[]{item1.getId()});
                            providerList.remove(n);
                            n--;
                        } else {
                            boolean isNotInList2 = true;
                            for (int y = 0; y < providerList.size(); y++) {
                                if (providerList.get(y).getId().equals(item2.getId())) {
                                    isNotInList2 = false;
                                    break;
                                }
                            }
                            if (isNotInList2) {
                                Cursor cursor1 = cr.query(ContentData.FileTableData.URI, null, "fileId=?"
                                        , new String[]{item2.getId()}, null);

                                // The extra query prevents a second row for a fileId that is
                                // already stored.
                                if (!cursor1.moveToFirst()) {
                                    ContentValues values = new ContentValues();
                                    values.put("ownerId", UserManage.getInstance().getLocalUser().getLoginResult().getId());
                                    values.put("fileId", item2.getId());
                                    values.put("updatatime", item2.getUpdatedAt());
                                    values.put("info", mGson.toJson(item2));
                                    cr.insert(ContentData.FileTableData.URI, values);
                                }
                                cursor1.close();
                                newDataList.remove(n);
                                n--;
                            }
                        }
                    }
                }
            }
        }

        newDataList.clear();
        // The rows now hold allDataList, inserted items too, so the next save diffs against it.
        providerList.clear();
        providerList.addAll(allDataList);

        // The update time is saved only after the rows are written. onCreate uses its presence to
        // decide whether cached rows seed allDataList.
        MyApplication.getInstance().getPrefManage().setStringValueByKey(PrefManage.StringKey.fileUpdataTime, getTime);

        // The main activity, when registered, is sent code 20015 with false as its object.
        Handler mainHandler = HandlerManage.getInstance().getHandler(HandlerManage.updateType.mainActivity);
        if (mainHandler != null) {
            mainHandler.obtainMessage(20015, false).sendToTarget();
        }

    }

    /**
     * Asks the server to delete the file at the mirrored index, and ignores out-of-range
     * positions. Neither the lists nor the provider rows change here. On success, a fresh
     * UPDATA_DATA replaces any pending one, so the display changes only through what that fetch
     * returns.
     */
    private void deleteFile(final int pos) {
        if (pos > -1 && pos < allDataList.size()) {

            logUtil.d_3(TAG, "删除 pos=" + pos);

            mApi.getDataTemplate().deleteUserFile(UserManage.getInstance().getLocalUser().getLoginResult().getToken(),
                    UserManage.getInstance().getLocalUser().getLoginResult().getId(), allDataList.get(pos).getId(),
                    new MyCallback<DeleteResult>() {
                        @Override
                        public void onError(MyErrorMessage errorMessage) {
                            Toast.makeText(mContext, "删除失败,请重试!", Toast.LENGTH_LONG).show();
                            logUtil.d_3(TAG, "删除失败");
                        }

                        @Override
                        public void onFinish() {
                        }

                        @Override
                        public void onSuccess(DeleteResult deleteResult) {
                            myHandler.removeMessages(UPDATA_DATA);
                            myHandler.sendEmptyMessage(UPDATA_DATA);
                        }
                    });
        }
    }
}
