/*
 * Wraps one private SharedPreferences file with typed boolean and string accessors keyed by enum
 * constant names, and each call locks on the instance. Building an instance resets isLogin and
 * isBind to false, so every new PrefManage starts logged out and unbound whatever was saved
 * before. Writes use commit, which blocks until the value is stored.
 */
package pritero.co.base.manage;

import android.content.Context;
import android.content.SharedPreferences;

import pritero.co.base.base.logUtil;

public class PrefManage {
    private static final String TAG = "PrefManage";
    private Context mContext;

    private SharedPreferences mSharedPrefs;

    public PrefManage(Context context) {
        mContext = context;

        // All keys share this one file, and each stored key is the enum constant's name, so
        // renaming a constant orphans the value already saved under it.
        mSharedPrefs = mContext.getSharedPreferences("pritero.co.prefs", Context.MODE_PRIVATE);

        // Runs on every construction, overwriting saved login and bind state.
        setBooleanValueByKey(BooleanKey.isLogin, false);
        setBooleanValueByKey(BooleanKey.isBind, false);

        logUtil.d_2(TAG, "PrefManage onCreate");
    }

    public void setBooleanValueByKey(BooleanKey key, boolean data) {
        synchronized (this) {
            SharedPreferences.Editor editor = mSharedPrefs.edit();
            editor.putBoolean(key.toString(), data);
            // commit's boolean result is not checked, so a failed write goes unnoticed by callers.
            editor.commit();
        }
    }

    public boolean getBooleanValueByKey(BooleanKey key) {

        synchronized (this) {
            boolean res;

            // These four flags read as true until they are written, and every other key reads as
            // false; on a fresh install, for example, isBackRun reads true but isShowScreen reads
            // false.
            if (key.equals(BooleanKey.isBackRun) || key.equals(BooleanKey.isAotoUpdate) ||
                    key.equals(BooleanKey.isFloatConnect) || key.equals(BooleanKey.isOuttimeConnect))
                res = mSharedPrefs.getBoolean(key.toString(), true);
            else
                res = mSharedPrefs.getBoolean(key.toString(), false);

            return res;
        }
    }

    public void setStringValueByKey(StringKey key, String data) {
        synchronized (this) {
            SharedPreferences.Editor editor = mSharedPrefs.edit();
            editor.putString(key.toString(), data);
            editor.commit();
        }
    }

    public String getStringValueByKey(StringKey key){
        synchronized (this) {
            // A key that was never written reads as an empty string.
            return mSharedPrefs.getString(key.toString(), "");
        }
    }

    public enum BooleanKey {
        isLogin,//是否登录
        isBind,//是否激活
        isShowScreen,//是否全焦
        isShowMemory,//是否显示内存提示弹窗框
        isBackRun,//true 回到后台时，app继续运行，同时在线
        isAotoUpdate,//自动检测新版本
        isFloatConnect,//显示悬浮窗连接标志
        isOuttimeConnect,//超时开启连接
        isRelateTV,//审核态使用 判断是否关联另外一台
        ;

    }

    public enum StringKey {
        uuid,
        showInstallDay,
        relateId,//关联TV的id
        tvSrcUpdataTime,//audit 本地缓存资源集合的更新时间
        tvNumber,
        fileUpdataTime,
        fileUpdataUser,//fileUpdataTime是哪个用户的
        busyUIStatus,
        uiManagerData,
        videoPauseImgId
    }

}
