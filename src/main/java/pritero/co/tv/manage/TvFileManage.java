/*
 * Keeps a local content-provider table of the logged-in user's files in step with the server, and
 * reads it back for display. updataServiceData fetches entries changed since the last recorded
 * time, then inserts, updates or deletes each one in the table. When the server reports more
 * entries than it returned, it schedules itself again through a handler. Provider writes and reads
 * run under the instance lock. A content observer registered in the constructor merges table
 * changes into one delayed refresh message for the file screen.
 */
package pritero.co.tv.manage;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import pritero.co.base.ContentProvider.ContentData;
import pritero.co.base.base.MyApplication;
import pritero.co.base.base.Tool;
import pritero.co.base.base.logUtil;
import pritero.co.base.httpApi.impl.MyCallback;
import pritero.co.base.httpApi.impl.MyErrorMessage;
import pritero.co.base.httpApi.response.DeleteResult;
import pritero.co.base.httpApi.response.UserFileResult;
import pritero.co.base.manage.PrefManage;
import pritero.co.base.manage.UserManage;

/*
* TV文件管理类
*
* */

public class TvFileManage {
    /**
     * Message code that makes myHandler start another sync round.
     */
    private final static int CONTINUE_GET_DATA = 10001;

    private static TvFileManage INSTANCE;
    private final String TAG = getClass().getSimpleName();

    /**
     * In-memory start time for the next sync; set from each successful page and saved together
     * with the user id so that a later session can resume.
     */
    private String getTime = null;//用于记录获取远程数据的时间

    /**
     * cr, uri and contentObserver are field initialisers, which Java runs before the constructor
     * body even though they are declared further down. Passing true also observes changes to URIs
     * below the table URI.
     */
    public TvFileManage(){
        //注册监听
        cr.registerContentObserver(uri,true,contentObserver);
    }

    public static TvFileManage getInstance(){
        if(INSTANCE == null){
            INSTANCE = new TvFileManage();
        }

        return INSTANCE;
    }

    private Uri uri = ContentData.FileTableData.URI;//uri
    private ContentResolver cr = MyApplication.getAppContext().getContentResolver();//内容提供者

    /**
     * 更新内容提供者(如果已经存在更新,否则新增)
     */
    public void updataProviderData(UserFileResult.UserFileItem item){
        // The lock makes the query and the following update or insert one step with respect to the
        // other synchronized calls on this instance, so two calls for the same fileId cannot both
        // insert.
        synchronized (this){
            //声明Values
            ContentValues values = new ContentValues();
            // Rows are tagged with the current user's id, which getTvFile filters on; the
            // existence check below matches on fileId only.
            values.put("ownerId",UserManage.getInstance().getLocalUser().getLoginResult().getId());
            values.put("fileId",item.getId());
            values.put("updatatime",item.getUpdatedAt());
            values.put("info",MyApplication.getInstance().getmGson().toJson(item));
            Cursor cursor = cr.query(uri,null,"fileId=?",new String[]{item.getId()},null);
            String json = MyApplication.getInstance().getmGson().toJson(item);
            if(cursor.moveToFirst()){
                //需要更新
                logUtil.d_3(TAG,"更新文件:" + json);
                cr.update(uri,values,"fileId=?",new String[]{item.getId()});
            }else{
                //新增
                logUtil.d_3(TAG,"新增文件:" + json);
                cr.insert(uri,values);
            }

            cursor.close();
        }
    }

    /**
     * 删除指定的fileId
     */
    private void deletcProviderData(String fileId){
        synchronized (this){
            cr.delete(ContentData.FileTableData.URI,"fileId=?",new String[]{fileId});
        }
    }

    /**
     * 读取内容提供者(从内容提供者中取出数据)
     */
    public List<UserFileResult.UserFileItem> getTvFile(){
        //本地获取数据
        synchronized (this){
            List<UserFileResult.UserFileItem> datas = new ArrayList<>();
            try {
                logUtil.d_3(TAG,"开始获取数据库文件数据");
                UserFileResult.UserFileItem userFileItem = null;
                // Newest rows come first by insertion _id. Rows whose JSON parses to null are
                // skipped, and any exception returns the rows collected so far.
                Cursor cursor = cr.query(ContentData.FileTableData.URI, null,"ownerId=?",new String[]{UserManage.getInstance().getLocalUser().getLoginResult().getId()},"_id DESC");
                if(cursor.moveToFirst()){
                    do{
                        String json = cursor.getString(cursor.getColumnIndex("info"));
                        userFileItem = MyApplication.getInstance().getmGson().fromJson(json,UserFileResult.UserFileItem.class);
                        if(userFileItem != null){
                            datas.add(userFileItem);
                        }
                    }while(cursor.moveToNext());
                }
                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return datas;
        }
    }

    /**
     * 继续获取服务器上的数据
     */
    private Handler myHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // The handler is bound to the thread that creates the instance, which therefore needs
            // a Looper; the next round runs there rather than inside the network callback.
            // Returning false also passes the message to the default handleMessage, which does
            // nothing.
            if(msg.what == CONTINUE_GET_DATA){
                updataServiceData();
            }
            return false;
        }
    });
    /**
     * Incremental sync. The start time comes from memory, then from preferences, and defaults to a
     * time early enough to fetch everything; it is the default too when the last sync was another
     * user's. Up to 1000 entries are requested per call.
     */
    public void updataServiceData(){
        //第一步获取上次获取到的时间
        final String userId = UserManage.getInstance().getLocalUser().getLoginResult().getId();
        // A change of user resets the start time even when a time is cached in memory. The check
        // reads the user saved after the last successful page, so a user who has never had a
        // successful sync also starts from the beginning.
        if(!userId.equals(MyApplication.getInstance().getPrefManage().getStringValueByKey(PrefManage.StringKey.fileUpdataUser))){
            getTime = "1990-01-01 00:00:00";
        }else if(Tool.isEmpty(getTime)){
            getTime = MyApplication.getInstance().getPrefManage().getStringValueByKey(PrefManage.StringKey.fileUpdataTime);
            if(Tool.isEmpty(getTime)){
                getTime = "1990-01-01 00:00:00";
            }
        }

        //第二步请求该时间之后更新的文件
        MyApplication.getInstance().getmApi().getDataTemplate().getUserFiles(UserManage.getInstance().getLocalUser().getLoginResult().getToken(), userId, 1000, getTime, new MyCallback<UserFileResult>() {
            @Override
            public void onSuccess(UserFileResult result) {
                //本次更新的count
                int count = result.getTotal_count();
                logUtil.d_3(TAG,"获取数据条数:count = " + count);
                // A count of zero leaves both the stored time and any queued round unchanged.
                if(count > 0){
                    //本次更新最后一条数据的更新时间
                    getTime = Tool.getNewUpdataTime(result.getEntries().get(result.getEntries().size() - 1).getUpdatedAt());
                    MyApplication.getInstance().getPrefManage().setStringValueByKey(PrefManage.StringKey.fileUpdataTime,getTime);
                    MyApplication.getInstance().getPrefManage().setStringValueByKey(PrefManage.StringKey.fileUpdataUser,userId);

                    //判断返回的是否是全部的数据,如果是全部的数据不需要继续获取数据
                    if(result.getEntries().size() != count){
                        myHandler.sendEmptyMessage(CONTINUE_GET_DATA);
                    }else{
                        myHandler.removeMessages(CONTINUE_GET_DATA);
                    }

                    for(int n = 0 ; n < result.getEntries().size() ; n++){
                        UserFileResult.UserFileItem item = result.getEntries().get(n);
                        if(item != null){
                            // Entries flagged as deleted are removed by fileId; all others are
                            // inserted or updated.
                            if(!item.getIsDelete()){
                                //更新provider
                                updataProviderData(item);
                            }else{
                                //删除
                                deletcProviderData(item.getId());
                            }
                        }
                    }
                }
            }

            @Override
            public void onError(MyErrorMessage myErrorMessage) {
                Toast.makeText(MyApplication.getAppContext(),"获取用户文件失败!",Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFinish() {

            }
        });
    }

    //删除指定文件
    public void deleteServiceData(String fileId){
        //删除本地数据provider
        deletcProviderData(fileId);

        //删除服务器上指定数据
        MyApplication.getInstance().getmApi().getDataTemplate().deleteUserFile(UserManage.getInstance().getLocalUser().getLoginResult().getToken(), UserManage.getInstance().getLocalUser().getLoginResult().getId(), fileId, new MyCallback<DeleteResult>() {
            @Override
            public void onSuccess(DeleteResult result) {
                logUtil.d_2(TAG,"删除数据成功 :" + result.getState());
            }

            @Override
            public void onError(MyErrorMessage myErrorMessage) {
                // A failed server delete only logs; the local row removed before the request is
                // not restored.
                logUtil.d_3(TAG,"删除失败");
            }

            @Override
            public void onFinish() {

            }
        });
    }

    /**
     * Created with a null handler, so onChange runs on whichever thread delivers the notification.
     */
    private ContentObserver contentObserver = new ContentObserver(null) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            logUtil.d_3(TAG,"文件数据库发生变化,更新UI界面:" + selfChange);
            Handler mHandler = HandlerManage.getInstance().getHandler(HandlerManage.updateType.filefragment);
            if(mHandler != null){
                // Removing any pending refresh before posting a delayed one merges a burst of
                // changes into a single refresh, one second after the last change.
                mHandler.removeMessages(20020);
                mHandler.sendEmptyMessageDelayed(20020,1000);
            }
        }
    };
}
