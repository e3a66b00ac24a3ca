/*
 * Holds back a message for the UI dispatchers until ImAidlManage reports a link, polling on the
 * main thread. onStartCommand reads the extras and starts the wait. dealWhenLinked binds once,
 * then posts itself again every WAIT_STEP ms; when linked or out of tries, it deals the message
 * and stops the start it belongs to. Each start keeps its own startId, so starts that overlap wait
 * and stop on their own.
 */
package pritero.co.tv.server;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import pritero.co.base.base.logUtil;
import pritero.co.tv.aidl.ImAidlManage;
import pritero.co.tv.manage.UiDealAvMsgManage;
import pritero.co.tv.manage.UiDealTvMsgManage;

/**
 * Started by the IM side (DealTvMsgManage / DealAvMsgManage) with a message for the UI when the UI
 * is not linked to it: extras "from" (the sender's user id) and "avMessage" (AvMessage JSON) or
 * "tvMessageForIm" (TvMessageForIm JSON). Starting it brings the UI side up; once the UI is linked
 * to the IM side (so that its replies can go out), or after WAIT_STEPS tries, the message goes to
 * the UI dispatchers UiDealAvMsgManage / UiDealTvMsgManage.
 */
public class StartProcessService extends Service {

    private final String TAG = this.getClass().getSimpleName();
    private static final int WAIT_STEP = 200;
    /**
     * 25 tries of 200 ms give about five seconds of waiting at most before the message is dealt
     * anyway.
     */
    private static final int WAIT_STEPS = 25;

    /**
     * Bound to the main looper, so the retries and the dispatcher calls run on the main thread.
     */
    private Handler myHandler = new Handler(Looper.getMainLooper());

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start without extras, including one with a null intent, has nothing to deal and just
        // stops.
        Bundle extras = intent != null ? intent.getExtras() : null;
        if (extras != null) {
            logUtil.d_3(TAG, "IM进程启动UI处理消息");
            // A missing sender becomes the empty string; a missing message key stays null and is
            // skipped below.
            dealWhenLinked(extras.getString("from", ""), extras.getString("avMessage"),
                    extras.getString("tvMessageForIm"), startId, 0);
        } else {
            stopSelf(startId);
        }
        super.onStartCommand(intent, flags, startId);
        // START_NOT_STICKY: if the process is killed, the service is not recreated with a null
        // intent, so a message lost that way is not dealt again.
        return Service.START_NOT_STICKY;
    }

    private void dealWhenLinked(final String from, final String avMessage, final String tvMessage,
                                final int startId, final int tries) {
        // Trace: not linked at tries 0, so bind once and retry after 200 ms. Once tries reaches 25
        // the condition fails, and the message is dealt even without a link.
        if (!ImAidlManage.getInstance().isConnect() && tries < WAIT_STEPS) {
            if (tries == 0) {
                ImAidlManage.getInstance().attemptToBindService();
            }
            myHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dealWhenLinked(from, avMessage, tvMessage, startId, tries + 1);
                }
            }, WAIT_STEP);
            return;
        }
        try {
            // Both keys may be present; the av message is dealt before the tv one.
            if (avMessage != null) {
                UiDealAvMsgManage.getInstance().UiWithAvMsg(from, avMessage);
            }
            if (tvMessage != null) {
                UiDealTvMsgManage.getInstance().UiWithTvMsg(from, tvMessage);
            }
        } catch (Exception e) {
            logUtil.d_e(TAG, e);
        }
        // stopSelf(startId) stops only if no later start has come in, so a newer message still
        // waiting keeps the service alive.
        stopSelf(startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
