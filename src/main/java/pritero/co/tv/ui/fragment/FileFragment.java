/*
 * Shows the user's files in a five-column TV grid and opens or deletes them with the remote. The
 * list is loaded from TvFileManage when the view is created. It is loaded again whenever a message
 * with what 20020 reaches the handler that is registered with HandlerManage in onCreateView and
 * removed in onDestroyView. Each refresh switches between the empty-state panel and the grid, then
 * rebuilds an image-only list so that a chosen image opens the gallery at its own index. Other
 * files are routed by suffix to the video player, a one-item document gallery, a whiteboard web
 * view, or an unsupported-format toast.
 */
package pritero.co.tv.ui.fragment;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.tendcloud.tenddata.TCAgent;
import com.y2w.uikit.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;

import pritero.co.base.base.MyApplication;
import pritero.co.base.base.Tool;
import pritero.co.base.base.logUtil;
import pritero.co.base.entities.GalleryItem;
import pritero.co.base.httpApi.api.ApiTemplate;
import pritero.co.base.httpApi.response.UserFileResult;
import pritero.co.browser.ui.StrongWebViewActivity;
import pritero.co.tv.R;
import pritero.co.tv.manage.HandlerManage;
import pritero.co.tv.manage.ServiceSrcManage;
import pritero.co.tv.manage.TvFileManage;
import pritero.co.tv.ui.activity.GalleryActivity;
import pritero.co.tv.ui.activity.VideoActivity;
import pritero.co.tv.ui.adapter.RecyclerGridFileAdapter;

/**
 * 文件页面
 */
public class FileFragment extends Fragment {
    private final String TAG = getClass().getSimpleName();
    private Context mContext;
    private Gson mGson;

    private ApiTemplate mApi;
    private ContentResolver cr;

    /**
     * Replaced on every refresh by the list TvFileManage returns. Adapter positions index straight
     * into it, so it must stay in step with the adapter's data.
     */
    private List<UserFileResult.UserFileItem> allDataList;

    private RecyclerView recview_file_list;
    private RecyclerGridFileAdapter recyclerGridAdapter;
    private TextView tv_filefragment_delete;

    private ImageView iv_filefragment_help;//帮助说明

    private RelativeLayout rlay_filefragment_default;//默认页面
    private RelativeLayout rlay_filefragment_show;//显示页面


    private boolean dataChange;

    /**
     * The image entries of allDataList in reverse order, each holding the converted image URL.
     * openPosFile searches it by URL to find the start index it passes to the gallery.
     */
    private ArrayList<GalleryItem> imgList;

    public FileFragment() {
        mGson = MyApplication.getInstance().getmGson();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_file, container, false);
        logUtil.d_2("FileFragment","onCreateView");
        // Paired with removeHandler in onDestroyView, so refresh messages reach this fragment only
        // while its view exists.
        HandlerManage.getInstance().addHandler(HandlerManage.updateType.filefragment, myHandler);


        allDataList = new ArrayList<>();
        imgList = new ArrayList<>();

        mApi = MyApplication.getInstance().getmApi();
        cr = MyApplication.getAppContext().getContentResolver();

        recview_file_list = (RecyclerView) view.findViewById(R.id.recview_filefragment_list);
        iv_filefragment_help = (ImageView) view.findViewById(R.id.iv_filefragment_help);
        rlay_filefragment_default = (RelativeLayout) view.findViewById(R.id.rlay_filefragment_default);
        rlay_filefragment_show = (RelativeLayout) view.findViewById(R.id.rlay_filefragment_show);
        tv_filefragment_delete = (TextView) view.findViewById(R.id.tv_filefragment_delete);

        SpannableString spanString = new SpannableString("按遥控器菜单键,删除文件");
        // The span covers indices 4 to 6 (the end index 7 is exclusive), which colours the three
        // characters for "menu key" orange.
        spanString.setSpan(new ForegroundColorSpan(Color.parseColor("#FFAE00")), 4, 7, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        tv_filefragment_delete.setText(spanString);

        // When the RecyclerView itself gains focus, focus is handed to its first attached child so
        // the D-pad lands on a tile. With no children, focus stays on the list.
        recview_file_list.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                logUtil.d_2(TAG, " recview_file_list onFocusChange " + hasFocus);
                if (hasFocus && recview_file_list.getChildAt(0) != null) {
                    recview_file_list.getChildAt(0).requestFocus();
                }
            }
        });
        iv_filefragment_help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                //帮助说明
                String url = ServiceSrcManage.getInstance().getFileHelp();
                // The help URL comes from ServiceSrcManage. An empty value means it has not been
                // fetched, so a retry toast is shown instead of launching the player.
                if (!Tool.isEmpty(url)) {
                    Intent intent = new Intent();
                    intent.putExtra("imgSrc", url);
                    intent.setClass(mContext, VideoActivity.class);
                    // Every launch in this class sets NEW_TASK. The later launches start from the
                    // application context, which needs this flag.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intent);

                } else {
                    Toast.makeText(mContext, "数据获取失败,请稍后再试!", Toast.LENGTH_LONG).show();
                }
            }
        });

        // The grid has five columns, so position 7, for example, sits in row 1, column 2 (both
        // counted from zero).
        GridLayoutManager mLayoutManager = new GridLayoutManager(mContext, 5);
        recview_file_list.setLayoutManager(mLayoutManager);
        recyclerGridAdapter = new RecyclerGridFileAdapter(mContext);
        recview_file_list.setAdapter(recyclerGridAdapter);

        recyclerGridAdapter.setOnRecyclerViewItemListener(new RecyclerGridFileAdapter.OnRecyFileListener() {
            @Override
            public void onItemClickListener(int position) {
                // The bound check ignores clicks whose position no longer exists after the list
                // has shrunk.
                if (position < allDataList.size()) {
                    openPosFile(position);
                }
            }

            @Override
            public void onItemDelect(int position) {
                if (position < allDataList.size()) {
                    // The item is captured before removal because its id is still needed for the
                    // server delete at the end.
                    UserFileResult.UserFileItem item = allDataList.get(position);

                    allDataList.remove(position);
                    recyclerGridAdapter.deleteItem(position);
                    // After a delete, focus moves back one tile; deleting index 3, for example,
                    // focuses index 2. Deleting index 0, or the last remaining file, leaves focus
                    // to the RecyclerView.
                    if (allDataList.size() > 0 && position > 0) {
                        // 焦点移到前一个文件
                        View previous = recview_file_list.getLayoutManager().findViewByPosition(position - 1);
                        if (previous != null) {
                            previous.requestFocus();
                        }
                    }

                    // The local list and grid are updated first, so the tile disappears at once.
                    // The stored file is then deleted by id through TvFileManage.
                    TvFileManage.getInstance().deleteServiceData(item.getId());
                }
            }
        });
        RefreshData();
        return view;
    }

    /**
     * Only what 20020 triggers a refresh. Returning false lets Handler's own handleMessage run
     * after this callback, as Handler.Callback specifies.
     */
    private Handler myHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {

                case 20020:
                    RefreshData();
                    break;
            }
            return false;
        }
    });

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // onAttach runs before onCreateView, so mContext is set by the time the layout manager,
        // adapter and toasts use it.
        mContext = context;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        logUtil.d_2("FileFragment","onDestroyView");
        HandlerManage.getInstance().removeHandler(HandlerManage.updateType.filefragment);
    }

    /**
     * 数据发生改变时,刷新数据
     */
    private void RefreshData() {
        // The data list is always replaced. View updates and the image-list rebuild are skipped
        // while the adapter is still null.
        allDataList = TvFileManage.getInstance().getTvFile();

        if (recyclerGridAdapter != null) {
            recyclerGridAdapter.setShowData(allDataList);

            // A non-empty list shows the grid panel. An empty one hides the grid and shows the
            // default panel instead.
            if (allDataList.size() > 0) {
                rlay_filefragment_default.setVisibility(View.GONE);
                rlay_filefragment_show.setVisibility(View.VISIBLE);
            } else {
                rlay_filefragment_show.setVisibility(View.GONE);
                rlay_filefragment_default.setVisibility(View.VISIBLE);
            }
            getImageList();
        }
    }

    private void getImageList() {
        // imgList is cleared and rebuilt from scratch, so each refresh drops entries that belong
        // to earlier data.
        imgList.clear();

        for (int i = 0; i < allDataList.size(); i++) {
            UserFileResult.UserFileItem itemData = allDataList.get(i);
            String surffixName = itemData.getExt();
            String name = itemData.getName();
            // If the item has no extension, the suffix is taken from the text after the last dot
            // in the name, lower-cased; "Photo.JPG" gives "jpg".
            if (StringUtil.isEmpty(surffixName) && name != null && name.lastIndexOf(".") >= 0) {
                surffixName = name.substring(name.lastIndexOf(".") + 1).toLowerCase();
            }
            if (StringUtil.isImageWithSuffixName(surffixName)) {
                GalleryItem item = new GalleryItem();
                item.setType("image");
                item.setName(name);
                item.setUrl(Tool.getYun2winImg(itemData.getUrl()));
                // Inserting at the front reverses the order: images A then B in allDataList give
                // imgList [B, A].
                imgList.add(0, item);
            }
        }
    }

    private void openPosFile(int position) {
        UserFileResult.UserFileItem itemData = allDataList.get(position);
        String surffixName = itemData.getExt();
        String name = itemData.getName();
        // The suffix is derived the same way as in getImageList, so an item that counts as an
        // image there also counts as one here.
        if (StringUtil.isEmpty(surffixName) && name != null && name.lastIndexOf(".") >= 0) {
            surffixName = name.substring(name.lastIndexOf(".") + 1).toLowerCase();
        }
        if (StringUtil.isImageWithSuffixName(surffixName)) {

            String path = Tool.getYun2winImg(itemData.getUrl());
            String tempPath;
            for (int i = 0; i < imgList.size(); i++) {
                tempPath = imgList.get(i).getUrl();
                // The URL is converted exactly as when imgList was built, so an image's own entry
                // matches. With duplicate URLs the first match wins, which is the later file in
                // allDataList. With no match, nothing opens.
                if (path.equals(tempPath)) {
                    startGalleryActivity(i, imgList);
                    break;
                }
            }

        } else if (StringUtil.isAudioWithSuffixName(surffixName)) {

            Intent intent = new Intent();
            // Audio goes to the video player under the audioUrl key, with its name and alwaysShow
            // = true. Video, below, passes only the raw URL.
            intent.putExtra("audioUrl", itemData.getUrl());
            intent.putExtra("name", itemData.getName());
            intent.putExtra("alwaysShow", true);
            intent.setClass(MyApplication.getAppContext(), VideoActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            MyApplication.getAppContext().startActivity(intent);
            // 本地音视频播放
            TCAgent.onEvent(mContext, "播放本地音视频");


        } else if (StringUtil.isVideoWithSuffixName(surffixName)) {

            Intent intent = new Intent();
            intent.putExtra("url", itemData.getUrl());
            intent.setClass(MyApplication.getAppContext(), VideoActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            MyApplication.getAppContext().startActivity(intent);
            // 本地音视频播放
            TCAgent.onEvent(mContext, "播放本地音视频");

        } else if (StringUtil.isXlsFileWithSuffixName(surffixName) || StringUtil.isDocFileWithSuffixName(surffixName) ||
                StringUtil.isPPTFileWithSuffixName(surffixName) || StringUtil.isPdfFileWithSuffixName(surffixName)) {

            // Spreadsheets, documents, slides and PDFs all become one gallery item of type "pdf".
            // The item is identified by md5 and index "0" rather than by URL, and the gallery
            // starts at position 0.
            GalleryItem item = new GalleryItem();
            item.setType("pdf");

            item.setName(name);
            item.setMd5(itemData.getMd5());
            item.setIndex("0");

            ArrayList<GalleryItem> items = new ArrayList<GalleryItem>();
            items.add(item);
            // 查看本地文件
            startGalleryActivity(0, items);

        } else if ("wb".equals(surffixName)) {
            Intent intent = new Intent();
            intent.putExtra("webUrl", itemData.getUrl());
            intent.putExtra("isWhiteboard", true);// 是否为白板
            intent.setClass(MyApplication.getAppContext(), StrongWebViewActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            MyApplication.getAppContext().startActivity(intent);

        } else {
            Toast.makeText(mContext, "TV暂不支持打开此格式的文件", Toast.LENGTH_LONG).show();
        }
    }

    private void startGalleryActivity(int position, ArrayList<GalleryItem> items) {
        Intent intent = new Intent();
        intent.putExtra("autoPlay", true);
        // The position travels as a String, and the list as a Serializable under "list" with
        // autoPlay true. Image clicks send the whole reversed imgList, so swiping moves through
        // every image.
        intent.putExtra("position", "" + position);
        Bundle bundle = new Bundle();
        bundle.putSerializable("list", items);
        intent.putExtras(bundle);
        intent.setClass(MyApplication.getAppContext(), GalleryActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        MyApplication.getAppContext().startActivity(intent);
    }


}
