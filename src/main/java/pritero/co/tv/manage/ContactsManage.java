/*
 * Keeps a local table of contacts in a content provider, keyed by user ID, and fills it from the
 * server on demand. A single shared instance watches the table and sends message 20020 to the
 * handlers of the usual-contacts, friend and contact screens whenever the table changes.
 * updateUser is the one upsert path, and getUser and getUserNumber reuse it after server replies;
 * the flag methods only toggle columns of rows already stored. getUser answers from the table
 * first and refreshes from the server when the stored copy is missing or due. getUserNumber builds
 * on it so that a contact ends up with a TV number. Most methods hold the instance lock around
 * provider access.
 */
package pritero.co.tv.manage;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import pritero.co.base.ContentProvider.ContentData;
import pritero.co.base.base.MyApplication;
import pritero.co.base.base.Tool;
import pritero.co.base.base.logUtil;
import pritero.co.base.entities.ContactsInfo;
import pritero.co.base.httpApi.impl.MyCallback;
import pritero.co.base.httpApi.impl.MyErrorMessage;
import pritero.co.base.httpApi.response.TVNumberResult;
import pritero.co.base.httpApi.response.UserInfoResult;
import pritero.co.base.manage.PrefManage;
import pritero.co.base.manage.UserManage;

/**
 * 管理通话联系人
 */
public class ContactsManage {
    private final String TAG = getClass().getSimpleName();
    private static ContactsManage INSTANCE;
    /**
     * Created without a Handler, so onChange runs on the delivering thread; a screen with no
     * registered handler gets nothing.
     */
    private ContentObserver contentObserver = new ContentObserver(null) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);

            logUtil.d_3(TAG, "数据库发生变化,更新UI界面:" + selfChange);

            Handler usuallyHandler = HandlerManage.getInstance().getHandler(HandlerManage.updateType.callUsuallyFragment);
            if (usuallyHandler != null)
                usuallyHandler.sendEmptyMessage(20020);

            Handler fridebHandler = HandlerManage.getInstance().getHandler(HandlerManage.updateType.callFriendFragment);
            if (fridebHandler != null)
                fridebHandler.sendEmptyMessage(20020);

            Handler contactHandler = HandlerManage.getInstance().getHandler(HandlerManage.updateType.contactFragment);
            if (contactHandler != null)
                contactHandler.sendEmptyMessage(20020);
        }
    };
    private Uri uri;
    private ContentResolver cr;

    public ContactsManage() {
        uri = ContentData.CallContactsTableData.URI;
        cr = MyApplication.getAppContext().getContentResolver();
        // Registered in the constructor and never unregistered in this class, so it stays active
        // for the singleton's life.
        cr.registerContentObserver(uri, true, contentObserver);
    }

    public static ContactsManage getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new ContactsManage();
        }
        return INSTANCE;
    }

    /**
     * 更新好友信息
     *
     * @param info
     */
    public void updateUser(ContactsInfo info) {
        ContentValues values = new ContentValues();
        // userId is always written, so an insert creates a row under it and an update matches on
        // it.
        values.put("userId", info.getUserId());
        // Empty strings are skipped so that an update keeps the stored value.
        if (!Tool.isEmpty(info.getName()))
            values.put("name", info.getName());

        if (!Tool.isEmpty(info.getRemark()))
            values.put("remark", info.getRemark());

        if (!Tool.isEmpty(info.getTvNumber()))
            values.put("tvNumber", info.getTvNumber());

        if (!Tool.isEmpty(info.getHeadUrl()))
            values.put("headUrl", info.getHeadUrl());

        if (!Tool.isEmpty(info.getUpdatatime()))
            values.put("updatatime", info.getUpdatatime());

        if (!Tool.isEmpty(info.getSavetime()))
            values.put("savetime", info.getSavetime());

        // Flags are written only when true: this method can set friend, usually or isTV but never
        // clear them, and a later updateUser with false leaves a stored true in place. Clearing
        // goes through delectUsually and delectFriend.
        if (info.isFriend())
            values.put("friend", info.isFriend());

        if (info.isUsually())
            values.put("usually", info.isUsually());

        if (info.isTV())
            values.put("isTV", info.isTV());

        // The lookup and the write sit under one lock, so two calls for the same new user do not
        // both take the insert branch. getUser calls this while it already holds the lock, which
        // works because Java monitors are reentrant.
        synchronized (this) {
            Cursor cursor = cr.query(uri, null, "userId=?",
                    new String[]{info.getUserId()}, null);

            // The JSON form is used only in the log lines.
            String json = MyApplication.getInstance().getmGson().toJson(info);
            if (cursor.moveToFirst()) {
                logUtil.d_3(TAG, "更新用户:" + json);
                cr.update(uri, values, "userId=?",
                        new String[]{info.getUserId()});
            } else {
                logUtil.d_3(TAG, "新增用户:" + json);
                cr.insert(uri, values);
            }
            cursor.close();
        }
    }

    /**
     * 添加常用联系人
     *
     * @param userId
     */
    public void addUsuallyUser(String userId) {
        // These flag methods only run an update filtered by userId, so they change nothing for a
        // user who has not first been stored through updateUser.
        synchronized (this) {
            ContentValues values = new ContentValues();
            values.put("userId", userId);
            values.put("usually", true);

            cr.update(uri, values, "userId=?",
                    new String[]{userId});
        }
    }

    /**
     * 取消常用联系人
     */
    public void delectUsually(String userId) {
        synchronized (this) {
            ContentValues values = new ContentValues();
            values.put("userId", userId);
            values.put("usually", false);

            cr.update(uri, values, "userId=?",
                    new String[]{userId});
        }
    }

    /**
     * 增加好友联系人
     *
     * @param userId
     */
    public void addFridenUser(String userId) {
        synchronized (this) {
            ContentValues values = new ContentValues();
            values.put("userId", userId);
            values.put("friend", true);

            cr.update(uri, values, "userId=?",
                    new String[]{userId});
        }
    }

    /**
     * 删除好友联系人
     */
    public void delectFriend(String userId) {
        synchronized (this) {
            ContentValues values = new ContentValues();
            values.put("userId", userId);
            values.put("friend", false);

            cr.update(uri, values, "userId=?",
                    new String[]{userId});
        }
    }

    /**
     * 删除用户
     *
     * @param userId
     */
    public void delectUser(String userId) {
        synchronized (this) {
            // Removes the row outright, along with its friend and usually flags.
            cr.delete(uri, "userId=?", new String[]{userId});
        }
    }

    /**
     * 查询用户信息
     *
     * @param userId
     */
    public void getUser(String userId, final OnGetListener listener) {
        // 查看本地是否存在
        boolean needRefresh = false;
        // localState records that a stored row was found and already handed to the listener, and
        // needRefresh records that the row is due for a server check; together they decide below
        // whether a request is sent.
        boolean localState = false;
        String newUpdataTime = null;
        try {
            synchronized (this) {
                Cursor cursor = cr.query(uri, null, "userId=?", new String[]{userId}, null);
                if (cursor.moveToFirst()) {
                    ContactsInfo info = new ContactsInfo();
                    info.setUserId(cursor.getString(cursor.getColumnIndex("userId")));
                    info.setName(cursor.getString(cursor.getColumnIndex("name")));
                    info.setRemark(cursor.getString(cursor.getColumnIndex("remark")));
                    info.setTvNumber(cursor.getString(cursor.getColumnIndex("tvNumber")));
                    info.setHeadUrl(cursor.getString(cursor.getColumnIndex("headUrl")));
                    info.setUpdatatime(cursor.getString(cursor.getColumnIndex("updatatime")));
                    info.setSavetime(cursor.getString(cursor.getColumnIndex("savetime")));
                    info.setFriend((cursor.getInt(cursor.getColumnIndex("friend")) == 1) ? true : false);
                    info.setUsually((cursor.getInt(cursor.getColumnIndex("usually")) == 1) ? true : false);
                    info.setTV((cursor.getInt(cursor.getColumnIndex("isTV")) == 1) ? true : false);

                    // The cached copy reaches the listener at once, before any refresh is decided.
                    listener.onSuccess(info);
                    cursor.close();
                    localState = true;

                    // Long.valueOf throws on a savetime that is not a number. The catch below then
                    // swallows the error after the listener has already run, and because
                    // needRefresh is still false, no request is made.
                    if ((Tool.isEmpty(info.getSavetime()) || Tool.needUpdata(Long.valueOf(info.getSavetime()))) &&
                            UserManage.getInstance().getLocalUser() != null) {
                        // The stored savetime is moved to now before the request is sent, even if
                        // that request later fails.
                        info.setSavetime(System.currentTimeMillis() + "");
                        updateUser(info);
                        // The stored updatatime, passed through Tool.getNewUpdataTime, goes with
                        // the request; for a user not found locally it stays null.
                        newUpdataTime = Tool.getNewUpdataTime(info.getUpdatatime());
                        needRefresh = true;
                    } else {
                        logUtil.d_2(TAG, "10分钟内不更新");
                    }
                } else {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // No request is made without a logged-in user; if there is also no stored row, the
        // listener is never called.
        if ((!localState || needRefresh) && UserManage.getInstance().getLocalUser() != null) {
            // Captured so the callback knows whether the listener has already had an answer.
            final boolean notCached = (!localState);
            MyApplication.getInstance().getmApi().getDataTemplate().getUserInfo(
                    UserManage.getInstance().getLocalUser().getLoginResult().getToken(),
                    userId,
                    newUpdataTime,
                    new MyCallback<UserInfoResult>() {
                @Override
                public void onSuccess(UserInfoResult result) {
                    ContactsInfo info = new ContactsInfo();
                    info.setName(result.getName());
                    info.setHeadUrl(result.getAvatarUrl());
                    info.setUserId(result.getId());
                    info.setUpdatatime(result.getUpdatedAt());
                    info.setSavetime(System.currentTimeMillis() + "");
                    // Only a role of exactly "tv" sets the TV flag; because updateUser writes
                    // flags only when true, any other role never clears a stored one.
                    if ("tv".equals(result.getRole()))
                        info.setTV(true);

                    updateUser(info);
                    // A cached caller gets no second callback with the refreshed data; the
                    // refreshed row is only written to the table.
                    if (notCached)
                        listener.onSuccess(info);
                }

                @Override
                public void onError(MyErrorMessage message) {
                    // On failure only a toast is shown, and a caller with no stored row is never
                    // called back.
                    Toast.makeText(MyApplication.getAppContext(), "获取用户信息失败,请重试!", Toast.LENGTH_LONG).show();
                }

                @Override
                public void onFinish() {
                }
            });
        }
    }

    /**
     * 查询常用联系人,倒序返回
     *
     * @return
     */
    public List<ContactsInfo> getUsuallyUser() {
        List<ContactsInfo> list = new ArrayList<>();
        synchronized (this) {
            // The flag columns are read as 1 for true, so rows marked usually are matched with
            // "1"; the highest _id, the most recently inserted row, comes first.
            Cursor cursor = cr.query(uri, null, "usually=?", new String[]{"1"},
                    "_id DESC");

            if (cursor.moveToFirst()) {
                do {
                    ContactsInfo info = new ContactsInfo();
                    info.setUserId(cursor.getString(cursor.getColumnIndex("userId")));
                    info.setName(cursor.getString(cursor.getColumnIndex("name")));
                    info.setRemark(cursor.getString(cursor.getColumnIndex("remark")));
                    info.setTvNumber(cursor.getString(cursor.getColumnIndex("tvNumber")));
                    info.setHeadUrl(cursor.getString(cursor.getColumnIndex("headUrl")));
                    info.setUpdatatime(cursor.getString(cursor.getColumnIndex("updatatime")));
                    info.setSavetime(cursor.getString(cursor.getColumnIndex("savetime")));
                    info.setFriend((cursor.getInt(cursor.getColumnIndex("friend")) == 1) ? true : false);
                    info.setUsually((cursor.getInt(cursor.getColumnIndex("usually")) == 1) ? true : false);
                    info.setTV((cursor.getInt(cursor.getColumnIndex("isTV")) == 1) ? true : false);

                    list.add(info);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return list;
    }

    /**
     * 查询用户表所有用户
     *
     * @return
     */
    public List<ContactsInfo> getAllUser() {
        List<ContactsInfo> list = new ArrayList<>();
        // The local TV number from preferences; until it is set, the method returns an empty list.
        String localNumber = MyApplication.getInstance().getPrefManage().getStringValueByKey(PrefManage.StringKey.tvNumber);
        if (Tool.isEmpty(localNumber))
            return list;

        synchronized (this) {
            Cursor cursor = cr.query(uri, null, null, null,
                    "_id DESC");

            if (cursor.moveToFirst()) {
                do {
                    ContactsInfo info = new ContactsInfo();
                    info.setUserId(cursor.getString(cursor.getColumnIndex("userId")));
                    info.setName(cursor.getString(cursor.getColumnIndex("name")));
                    info.setRemark(cursor.getString(cursor.getColumnIndex("remark")));
                    info.setTvNumber(cursor.getString(cursor.getColumnIndex("tvNumber")));
                    info.setHeadUrl(cursor.getString(cursor.getColumnIndex("headUrl")));
                    info.setUpdatatime(cursor.getString(cursor.getColumnIndex("updatatime")));
                    info.setSavetime(cursor.getString(cursor.getColumnIndex("savetime")));
                    info.setFriend((cursor.getInt(cursor.getColumnIndex("friend")) == 1) ? true : false);
                    info.setUsually((cursor.getInt(cursor.getColumnIndex("usually")) == 1) ? true : false);
                    info.setTV((cursor.getInt(cursor.getColumnIndex("isTV")) == 1) ? true : false);

                    // Leaves out the row whose TV number equals the local number, so the local
                    // device is not listed among its own contacts.
                    if (!localNumber.equals(info.getTvNumber()))
                        list.add(info);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return list;
    }

    /**
     * 查询用户电话号码.如果号码不存在则创建
     *
     * @param listener
     */
    public void getUserNumber(String userId, final OnGetListener listener) {
        // Runs once for whatever single answer getUser gives; when getUser gives none, neither
        // does this method.
        getUser(userId, new OnGetListener() {
            @Override
            public void onSuccess(final ContactsInfo contactsInfo) {
                // A stored number is returned as is; otherwise the number service is asked for an
                // existing number and, when it has none, asked to create one.
                if (!Tool.isEmpty(contactsInfo.getTvNumber())) {
                    listener.onSuccess(contactsInfo);
                } else {
                    MyApplication.getInstance().getmApi().getCompayServerTemplate().getNumberByUserId(
                            UserManage.getInstance().getLocalUser().getLoginResult().getToken(),
                            contactsInfo.getUserId(),
                            new MyCallback<TVNumberResult>() {
                        @Override
                        public void onSuccess(TVNumberResult result) {
                            if (!Tool.isEmpty(result.getNumber())) {
                                contactsInfo.setTvNumber(result.getNumber());
                                // The listener is told before updateUser stores the number, so a
                                // read made from inside the listener can still find the row
                                // without it.
                                listener.onSuccess(contactsInfo);
                                updateUser(contactsInfo);
                            } else {
                                // Reached only when the lookup returns an empty number; if
                                // creation also returns an empty number, the chain ends without
                                // calling the listener.
                                MyApplication.getInstance().getmApi().getCompayServerTemplate().createVNumber(
                                        UserManage.getInstance().getLocalUser().getLoginResult().getToken(),
                                        contactsInfo.getUserId(),
                                        new MyCallback<TVNumberResult>() {
                                    @Override
                                    public void onSuccess(TVNumberResult newNumberResult) {
                                        if (!Tool.isEmpty(newNumberResult.getNumber())) {
                                            contactsInfo.setTvNumber(newNumberResult.getNumber());
                                            listener.onSuccess(contactsInfo);
                                            updateUser(contactsInfo);
                                        }
                                    }

                                    @Override
                                    public void onError(MyErrorMessage message) {

                                    }

                                    @Override
                                    public void onFinish() {

                                    }
                                });
                            }
                        }

                        // Errors in either number request are ignored, and the listener is left
                        // uncalled.
                        @Override
                        public void onError(MyErrorMessage message) {

                        }

                        @Override
                        public void onFinish() {

                        }
                    });
                }
            }
        });
    }

    /**
     * Has only a success callback, so every failure path above ends without telling the caller.
     */
    public interface OnGetListener {
        void onSuccess(ContactsInfo contactsInfo);
    }
}
