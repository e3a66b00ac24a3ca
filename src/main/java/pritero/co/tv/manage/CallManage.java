/*
 * Keeps the recent-calls table of a content provider and tells the call screens when it changes. A
 * single shared instance registers a content observer on the table's URI. Each change makes it
 * send message 20020 to whichever call-list handlers HandlerManage currently holds. Writes come
 * either directly through addCallData or through updataSessionInfo, which fetches a session and
 * its members from the server and then stores them. getCallData and getOneCallinfo read the table
 * back into CallInfo objects, and onDesty stops the change notifications.
 */
package pritero.co.tv.manage;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import pritero.co.base.ContentProvider.ContentData;
import pritero.co.base.base.MyApplication;
import pritero.co.base.base.Tool;
import pritero.co.base.base.logUtil;
import pritero.co.base.entities.CallInfo;
import pritero.co.base.httpApi.impl.MyCallback;
import pritero.co.base.httpApi.impl.MyErrorMessage;
import pritero.co.base.httpApi.response.SessionMembersResult;
import pritero.co.base.httpApi.response.SessionResult;
import pritero.co.base.manage.UserManage;

public class CallManage {
    private final String TAG = getClass().getSimpleName();
    private static CallManage INSTANCE;
    /**
     * Built with a null Handler, so onChange runs on the thread that delivers the notification
     * rather than being posted to a looper; the screens are reached only through their own
     * Handlers, which do the UI work on their threads.
     */
    private ContentObserver contentObserver = new ContentObserver(null) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);

            logUtil.d_3(TAG, "通话数据库发生变化,更新UI界面:" + selfChange);

            // Either handler is null when its screen has not registered one, and then that screen
            // is simply skipped.
            Handler nearHandler = HandlerManage.getInstance().getHandler(HandlerManage.updateType.callNearFragment);
            if (nearHandler != null)
                nearHandler.sendEmptyMessage(20020);

            Handler callHandler = HandlerManage.getInstance().getHandler(HandlerManage.updateType.callFragment);
            if (callHandler != null)
                callHandler.sendEmptyMessage(20020);
        }
    };
    private Uri uri;
    private ContentResolver cr;
    /**
     * Shared result list: getCallData clears and refills this same object on every call and
     * returns it, so a list a caller kept earlier is changed by the next call.
     */
    private List<CallInfo> callInfoList;

    public CallManage() {
        callInfoList = new ArrayList<>();
        uri = ContentData.CallNearTableData.URI;
        cr = MyApplication.getAppContext().getContentResolver();
        // Passing true also delivers changes for URIs below the table URI, not only for the URI
        // itself.
        cr.registerContentObserver(uri, true, contentObserver);
    }

    /**
     * Created lazily on first use; construction registers the observer, so the first getInstance
     * call starts the notifications.
     */
    public static CallManage getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new CallManage();
        }
        return INSTANCE;
    }

    /**
     * 保存最近通话记录
     * 时间,通话对象
     *
     * @param info
     */
    public void addCallData(CallInfo info) {
        // Records without a meeting ID are dropped, since the ID is the key used to find an
        // existing row.
        if (!Tool.isEmpty(info.getMeetingId())) {
            ContentValues values = new ContentValues();
            values.put("meetingId", info.getMeetingId());
            // Zero times and empty strings are left out of the values, so updating an existing
            // meeting keeps the stored column instead of blanking it; for example, a CallInfo
            // holding only an ID and members changes just the members column.
            if (info.getMettingTime() != 0)
                values.put("meetingTime", info.getMettingTime());

            if (!Tool.isEmpty(info.getName()))
                values.put("name", info.getName());

            if (!Tool.isEmpty(info.getAnswerState()))
                values.put("answerState", info.getAnswerState());

            if (!Tool.isEmpty(info.getUpdataTime()))
                values.put("updataTime", info.getUpdataTime());

            if (!Tool.isEmpty(info.getMembers()))
                values.put("members", info.getMembers());

            if (!Tool.isEmpty(info.getAvatarUrl()))
                values.put("avatarUrl", info.getAvatarUrl());

            Cursor cursor = cr.query(uri, null, "meetingId=?",
                    new String[]{info.getMeetingId()}, null);
            if (cursor.moveToFirst()) {
                logUtil.d_3(TAG, "会议已经存在,更新数据库");
                cr.update(uri, values, "meetingId=?",
                        new String[]{info.getMeetingId()});
            } else {
                logUtil.d_3(TAG, "增加会议记录到数据库");
                cr.insert(uri, values);

                // 超过100条时删除最早的一条
                cursor = cr.query(uri, null, null, null, "meetingTime DESC");
                // Only one row is removed per insert, so a table holding 100 rows grows to 101 and
                // is trimmed back to 100; under the DESC order, moveToLast picks the row with the
                // smallest meetingTime.
                if (cursor.getCount() > 100) {
                    cursor.moveToLast();
                    cr.delete(uri, "_id=?",
                            new String[]{cursor.getString(cursor.getColumnIndex("_id"))});
                }
            }
            cursor.close();
        }
    }

    /**
     * 返回一页最近通话记录,相同记录合并计数
     *
     * @return
     */
    public List<CallInfo> getCallData() {
        try {
            synchronized (this) {
                // Runs under the instance lock because callInfoList is shared by every caller.
                callInfoList.clear();
                Cursor cursor = cr.query(uri, null, null, null, "meetingTime DESC");

                CallInfo compare = new CallInfo();
                if (cursor.moveToFirst()) {
                    do {
                        CallInfo info = new CallInfo();
                        info.setMeetingId(cursor.getString(cursor.getColumnIndex("meetingId")));
                        info.setMettingTime(cursor.getLong(cursor.getColumnIndex("meetingTime")));
                        String name = cursor.getString(cursor.getColumnIndex("name"));
                        // The name is made non-null here because the merge test below calls equals
                        // on it.
                        if (name == null)
                            name = "";
                        info.setName(name);
                        info.setAnswerState(cursor.getString(cursor.getColumnIndex("answerState")));
                        info.setUpdataTime(cursor.getString(cursor.getColumnIndex("updataTime")));
                        info.setCount(cursor.getInt(cursor.getColumnIndex("count")));
                        info.setMembers(cursor.getString(cursor.getColumnIndex("members")));
                        info.setAvatarUrl(cursor.getString(cursor.getColumnIndex("avatarUrl")));

                        // Only neighbouring rows in time order are merged: a row equal to the last
                        // kept entry in name, answer state and members adds one to that entry's
                        // stored count instead of making a new entry. For rows A, A, B, A the
                        // result is A (count+1), B, A.
                        if (!info.getName().equals(compare.getName()) || !TextUtils.equals(info.getAnswerState(), compare.getAnswerState())
                                || !TextUtils.equals(info.getMembers(), compare.getMembers())) {
                            callInfoList.add(info);
                            compare = info;
                        } else {
                            compare.setCount(compare.getCount() + 1);
                        }

                    } while (callInfoList.size() <= 9 && cursor.moveToNext());
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return callInfoList;
    }

    /**
     * 根据meetingId查询会议
     *
     * @param meetingId
     * @return
     */
    public CallInfo getOneCallinfo(String meetingId) {
        try {
            synchronized (this) {
                CallInfo info;
                // Returns the first row with this meeting ID as stored, without merging or the
                // empty-name default used by getCallData; the result is null when no row matches
                // or the query throws.
                Cursor cursor = cr.query(uri, null, "meetingId=?", new String[]{meetingId}, null);
                if (cursor.moveToFirst()) {
                    info = new CallInfo();
                    info.setMeetingId(cursor.getString(cursor.getColumnIndex("meetingId")));
                    info.setMettingTime(cursor.getLong(cursor.getColumnIndex("meetingTime")));
                    info.setName(cursor.getString(cursor.getColumnIndex("name")));
                    info.setAnswerState(cursor.getString(cursor.getColumnIndex("answerState")));
                    info.setUpdataTime(cursor.getString(cursor.getColumnIndex("updataTime")));
                    info.setCount(cursor.getInt(cursor.getColumnIndex("count")));
                    info.setMembers(cursor.getString(cursor.getColumnIndex("members")));
                    info.setAvatarUrl(cursor.getString(cursor.getColumnIndex("avatarUrl")));
                    return info;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public void delectCallData(String meetingId) {
        cr.delete(uri, "meetingId=?", new String[]{meetingId});
    }

    /**
     * Only the observer is removed; INSTANCE keeps pointing at this object, so later getInstance
     * calls return it without the notifications being restored.
     */
    public void onDesty() {
        cr.unregisterContentObserver(contentObserver);
    }

    /**
     * 根据会话ID查询会话信息和成员,保存到最近通话记录
     *
     * @param sessionId
     */
    public void updataSessionInfo(String sessionId) {
        // Nothing is requested without a logged-in user, because both server calls need its token.
        if (UserManage.getInstance().getLocalUser() == null) return;

        CallInfo callInfo = new CallInfo();
        MyApplication.getInstance().getmApi().getDataTemplate().getSession(
                UserManage.getInstance().getLocalUser().getLoginResult().getToken(),
                sessionId,
                new MyCallback<SessionResult>() {
            @Override
            public void onSuccess(SessionResult result) {
                callInfo.setAvatarUrl(result.getAvatarUrl());
                callInfo.setUpdataTime(result.getUpdatedAt());
                callInfo.setMeetingId(result.getId());

                // 获取会话成员
                MyApplication.getInstance().getmApi().getDataTemplate().getSessionMembers(
                        UserManage.getInstance().getLocalUser().getLoginResult().getToken(),
                        result.getId(),
                        new MyCallback<SessionMembersResult>() {
                    @Override
                    public void onSuccess(SessionMembersResult membersResult) {
                        // Joins every member's user ID except the local user's with semicolons;
                        // for example, entries u1, local, u2 give "u1;u2".
                        String members = "";
                        for (int i = 0; i < membersResult.getEntries().size(); i++) {
                            if (!membersResult.getEntries().get(i).getUserId().equals(
                                    UserManage.getInstance().getLocalUser().getLoginResult().getId())) {

                                if (Tool.isEmpty(members))
                                    members = membersResult.getEntries().get(i).getUserId();
                                else
                                    members = members + ";" + membersResult.getEntries().get(i).getUserId();
                            }
                        }
                        callInfo.setMembers(members);
                        // Name and answer state are never set here, so addCallData leaves those
                        // columns untouched on an update and unset on an insert.
                        callInfo.setMettingTime(System.currentTimeMillis());

                        // A session with no other member, such as one holding only the local user,
                        // is not stored.
                        if (!Tool.isEmpty(callInfo.getMembers())) {
                            addCallData(callInfo);
                        }
                    }

                    // Failures of either request are ignored, so no record is written and the
                    // caller is not told.
                    @Override
                    public void onError(MyErrorMessage message) {

                    }

                    @Override
                    public void onFinish() {

                    }
                });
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
