/*
 * Starts the local login service once the device has finished booting. It does so only if no local
 * user is held and that service is not already running.
 */
package pritero.co.tv.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import pritero.co.base.base.MyApplication;
import pritero.co.base.base.Tool;
import pritero.co.base.base.logUtil;
import pritero.co.base.manage.UserManage;
import pritero.co.im.service.LocalLoginService;

public class WakeReceiver extends BroadcastReceiver {
    private static final String TAG = "WakeReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        //当系统启动完成后接受到开机广播
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            logUtil.d_3(TAG,"接受到广播ACTION_BOOT_COMPLETED，启动登录服务");
            // Both checks must pass. A stored local user or an already running service means no
            // second start is requested.
            if(UserManage.getInstance().getLocalUser()==null
                    && !Tool.isServiceWork(MyApplication.getAppContext(), LocalLoginService.class.getName())){
                logUtil.d_3(TAG,"WakeReceive启动服务LocalLoginService");
                context.startService(new Intent(context, LocalLoginService.class));
            }

        }
    }
}
