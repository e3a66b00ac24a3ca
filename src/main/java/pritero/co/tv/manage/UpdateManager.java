/*
 * Checks a server for a newer app version, caches the installer in a local folder, and offers
 * installation at most once per day. checkAppUpdate must run first. It stores the context and the
 * server response, and a higher server version code posts a message that runs checkApkExist on the
 * handler's thread. That method either downloads the package, clearing the cache folder first, or
 * checks a cached package's name and signatures and opens the system installer. The showInstallDay
 * preference holds the date string that controls when the prompt appears.
 */
package pritero.co.tv.manage;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import java.io.File;
import java.util.Arrays;

import pritero.co.base.base.MyApplication;
import pritero.co.base.base.Tool;
import pritero.co.base.base.logUtil;
import pritero.co.base.httpApi.api.ApiTemplate;
import pritero.co.base.httpApi.impl.MyCallback;
import pritero.co.base.httpApi.impl.MyErrorMessage;
import pritero.co.base.httpApi.response.UpdateResult;
import pritero.co.base.manage.PrefManage;
import pritero.co.base.task.DownloadAsyncTask;

public class UpdateManager {
    private final String TAG = getClass().getSimpleName();
    /**
     * Message code that makes the handler run checkApkExist; the handler ignores every other code.
     */
    private final int CHECK_FILE_EXIST = 10000;

    /**
     * Created lazily by getInstance on its first call; later calls return the same object.
     */
    private static UpdateManager INSTANCE;

    /**
     * Set by checkAppUpdate and later used for toasts, the package manager and starting the
     * installer, so checkAppUpdate must run before any install.
     */
    private Context mContext;
    private ApiTemplate mApi;
    private PrefManage prefManage;
    private Handler myHandler;

    private UpdateResult updateResult;
    private String folderPath;//缓存目录
    private String apkName;//应用名称
    private String apkPath;//安装包路径
    /**
     * Date format for showInstallDay; two strings in this format are equal only when they fall on
     * the same calendar day.
     */
    private String pattern = "yyyyMMdd";

    public static UpdateManager getInstance() {
        if (INSTANCE == null)
            INSTANCE = new UpdateManager();
        return INSTANCE;
    }

    public UpdateManager() {
        // The no-argument Handler binds to the looper of the thread that constructs this object,
        // so checkApkExist runs there rather than inside the network callback.
        myHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case CHECK_FILE_EXIST:
                        checkApkExist();
                        break;
                    default:
                        break;
                }
            }
        };

        mApi = MyApplication.getInstance().getmApi();
        prefManage = MyApplication.getInstance().getPrefManage();

        // Creates the cache folder up front so that downloads and the existence check can find it.
        folderPath = Tool.getSavePath("cotv/apk");
        File file = new File(folderPath);
        if (!file.exists()) {
            file.mkdirs();
        }
    }


    /**
     * 检测更新
     */
    public void checkAppUpdate(Context context) {
        this.mContext = context;

        mApi.getUpdateTemplate().getUpdate(new MyCallback<UpdateResult>() {
            @Override
            public void onSuccess(UpdateResult response) {
                updateResult = response;

                int versionCode = Tool.getVersionCode(mContext);
                // Only a strictly higher server version triggers the check: installed 12 against
                // server 13 posts the message, while 13 against 13 does nothing.
                if (versionCode < response.getVersionCode()) {
                    myHandler.sendEmptyMessage(CHECK_FILE_EXIST);
                }
            }

            @Override
            public void onError(MyErrorMessage msg) {
                logUtil.d_2(TAG, "获取更新数据失败");
            }

            @Override
            public void onFinish() {
            }
        });
    }

    /**
     * 检查APK文件是否存在，且当日未提示安装
     * 否则，下载新APK且次日提示安装
     */
    private void checkApkExist() {
        // The file name carries the server version, so a cached package from an older release is
        // not taken for the new one; version 13 gives cotv_13_znds.apk.
        apkName = "cotv" + "_" + updateResult.getVersionCode() + "_" + "znds" + ".apk";
        apkPath = folderPath + apkName;
        File file = new File(apkPath);

        if (file.exists()) {
            String toDay = Tool.getCurrentFormatDate(pattern);
            String fileDay = prefManage.getStringValueByKey(PrefManage.StringKey.showInstallDay);
            // Prompts only when the stored day differs from today, and records today before
            // installing so that repeated checks on the same day stay silent.
            if (!fileDay.equals(toDay)) {    //当日未提示过安装
                prefManage.setStringValueByKey(PrefManage.StringKey.showInstallDay, toDay);

                installApk();
            }
        } else {
            // No cached package yet, so download it now; the install prompt waits for a later
            // check.
            downloadApk();
        }
    }

    /**
     * 下载APK包
     */
    private void downloadApk() {
        //先删除文件夹下所有的APK文件
        File file = new File(folderPath);
        // Deletes every entry in the cache folder so that packages from earlier versions do not
        // pile up.
        File files[] = file.listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                Tool.deleteFile(files[i]);
            }
        }

        //开始下载APK文件
        String url = updateResult.getDownloadUrl();
        // The left side is the fixed literal znds, so only that branch matches and url becomes the
        // znds address, replacing the generic download URL.
        if ("znds".equals("pritero")) {
            url = updateResult.getPritero();
        } else if ("znds".equals("letv")) {
            url = updateResult.getLetv();
        } else if ("znds".equals("znds")) {
            url = updateResult.getZnds();
        } else if ("znds".equals("shafa")) {
            url = updateResult.getShafa();
        } else if ("znds".equals("coocaa")) {
            url = updateResult.getCoocaa();
        } else if ("znds".equals("yunos")) {
            url = updateResult.getYunos();
        } else if ("znds".equals("xiaomi")) {
            url = updateResult.getXiaomi();
        } else if ("znds".equals("tcl")) {
            url = updateResult.getTcl();
        } else if ("znds".equals("qipo")) {
            url = updateResult.getQipo();
        } else if ("znds".equals("boxmate")) {
            url = updateResult.getBoxmate();
        } else if ("znds".equals("duole")) {
            url = updateResult.getDuole();
        } else if ("znds".equals("baofeng")) {
            url = updateResult.getBaofeng();
        } else if ("znds".equals("lielanghr")) {
            url = updateResult.getLielanghr();
        }

        // Saves into the same cotv/apk folder under apkName so the next checkApkExist finds the
        // file.
        DownloadAsyncTask downloadAsyncTask = new DownloadAsyncTask(url,
                "cotv/apk", apkName, new DownloadAsyncTask.OnDownCompleteListener() {
            @Override
            public void onError(Throwable throwable) {
                logUtil.d_3(TAG, "下载更新APK失败，error");

                Toast.makeText(mContext, "安装更新APK失败,请到应用市场下载最新版本", Toast.LENGTH_LONG).show();
            }

            // Storing today's date here makes checkApkExist skip the prompt for the rest of today,
            // so installation is first offered on a check made on a later day.
            @Override
            public void onSuccess(String result) {
                //下载成功后，指定次日提示安装
                prefManage.setStringValueByKey(PrefManage.StringKey.showInstallDay,
                        Tool.getCurrentFormatDate(pattern));
            }
        });
        // Runs on the shared thread pool so this download does not queue behind other AsyncTasks
        // on the serial default executor.
        downloadAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * 安装APK包
     */
    public void installApk() {
        // apkPath is set only by checkApkExist, so calling this before a check has found a newer
        // version does nothing.
        if (apkPath != null) {
            File apkfile = new File(apkPath);
            if (apkfile.exists()) {
                try {
                    // A package with the wrong name or signature is deleted, so the next check
                    // downloads it again instead of offering the same file each day.
                    if (!hasInstalledAppSignature(apkfile)) {
                        logUtil.d_3(TAG, "更新APK签名不一致");
                        Tool.deleteFile(apkfile);
                        Toast.makeText(MyApplication.getAppContext(), "安装更新APK失败", Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // Opens the system package installer for the cached file through a plain file
                    // URI.
                    intent.setDataAndType(Uri.parse("file://" + apkfile.toString()), "application/vnd.android.package-archive");
                    mContext.startActivity(intent);
                } catch (Exception ex) {
                    logUtil.d_e(TAG, ex);

                    Toast.makeText(MyApplication.getAppContext(), "安装更新APK失败", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * 检查APK包名与签名是否与当前应用一致
     */
    private boolean hasInstalledAppSignature(File apkfile) throws PackageManager.NameNotFoundException {
        PackageManager pm = mContext.getPackageManager();
        String packageName = mContext.getPackageName();
        PackageInfo archiveInfo = pm.getPackageArchiveInfo(apkfile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        // getPackageInfo throws NameNotFoundException for an unknown package, and the exception
        // passes up to installApk.
        PackageInfo installedInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        // Returns false when the archive cannot be parsed, names another package or carries no
        // signatures; otherwise it returns whether both signature arrays hold equal entries in the
        // same order.
        if (archiveInfo == null || installedInfo == null || !packageName.equals(archiveInfo.packageName)
                || archiveInfo.signatures == null || archiveInfo.signatures.length == 0) {
            return false;
        }
        return Arrays.equals(archiveInfo.signatures, installedInfo.signatures);
    }

}
