// Stand-in for the Agora RTC SDK's engine (io.agora.rtc.RtcEngine), which can't be had here: no
// media, no camera, no network. Channels live in a registry inside this JVM: joining one calls back
// onJoinChannelSuccess, and engines in the same channel see each other's onUserJoined and, when one
// leaves, onUserOffline. Callbacks are posted to the main looper, never run inside the call that
// caused them (the real SDK calls back later from its own thread). The other calls do nothing and
// answer 0 (success), as the SDK's do when they work.
package io.agora.rtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.agora.rtc.video.VideoCanvas;

public class RtcEngine {

    /** Error answered by joinChannel for an empty channel name (the SDK's ERR_INVALID_ARGUMENT). */
    private static final int ERR_INVALID_ARGUMENT = -2;
    /** onUserOffline reason: the user left (the SDK's USER_OFFLINE_QUIT). */
    private static final int USER_OFFLINE_QUIT = 0;

    /** channel name -> engines in it, in joining order */
    private static final Map<String, List<RtcEngine>> CHANNELS = new HashMap<String, List<RtcEngine>>();
    private static int nextUid = 100000;

    private final IRtcEngineEventHandler handler;
    private String channel;
    private int uid;
    private long joinedAt;

    private RtcEngine(IRtcEngineEventHandler handler) {
        this.handler = handler;
    }

    /** A new engine on each call; its events go to handler. */
    public static RtcEngine create(Context context, String appId, IRtcEngineEventHandler handler) {
        return new RtcEngine(handler);
    }

    /** A plain view for a video to be drawn in; nothing is ever drawn. */
    public static SurfaceView CreateRendererView(Context context) {
        return new SurfaceView(context);
    }

    /**
     * Joins channelName as optionalUid (0: one is given). An engine already in a channel leaves it
     * first. Answers 0, or ERR_INVALID_ARGUMENT for an empty channel name.
     */
    public int joinChannel(String key, String channelName, String optionalInfo, int optionalUid) {
        if (channelName == null || channelName.length() == 0) {
            return ERR_INVALID_ARGUMENT;
        }
        synchronized (CHANNELS) {
            if (channel != null) {
                leaveChannel();
            }
            channel = channelName;
            // For uid 0 this stub hands out 100000, 100001, ... from one counter shared by the
            // JVM, where the SDK picks the uid itself.
            uid = optionalUid != 0 ? optionalUid : nextUid++;
            joinedAt = SystemClock.elapsedRealtime();
            List<RtcEngine> engines = CHANNELS.get(channelName);
            if (engines == null) {
                engines = new ArrayList<RtcEngine>();
                CHANNELS.put(channelName, engines);
            }
            final String joined = channel;
            final int joinedUid = uid;
            post(new Runnable() {
                @Override
                public void run() {
                    if (handler != null) {
                        // elapsed is always 0 here, unlike the SDK, which reports the milliseconds
                        // from joinChannel to this callback.
                        handler.onJoinChannelSuccess(joined, joinedUid, 0);
                    }
                }
            });
            // Every engine already in the channel is announced, and the newcomer to each of them,
            // whatever the client role; in live broadcasting the SDK reports only broadcasters
            // through onUserJoined.
            for (final RtcEngine other : engines) {
                final int otherUid = other.uid;
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (handler != null) {
                            handler.onUserJoined(otherUid, 0);
                        }
                        if (other.handler != null) {
                            other.handler.onUserJoined(joinedUid, 0);
                        }
                    }
                });
            }
            engines.add(this);
        }
        return 0;
    }

    /** Leaves the channel: the others in it get onUserOffline, this one onLeaveChannel. */
    public int leaveChannel() {
        synchronized (CHANNELS) {
            if (channel == null) {
                return 0;
            }
            List<RtcEngine> engines = CHANNELS.get(channel);
            if (engines != null) {
                engines.remove(this);
                if (engines.isEmpty()) {
                    CHANNELS.remove(channel);
                }
                final int leftUid = uid;
                for (final RtcEngine other : engines) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (other.handler != null) {
                                // Only the quit reason is ever sent. The SDK also reports a user
                                // dropped after a timeout, which never happens here.
                                other.handler.onUserOffline(leftUid, USER_OFFLINE_QUIT);
                            }
                        }
                    });
                }
            }
            final IRtcEngineEventHandler.RtcStats stats = new IRtcEngineEventHandler.RtcStats();
            // Only totalDuration is filled, in whole seconds since the last join, unlike the SDK's
            // stats, which also carry traffic figures.
            stats.totalDuration = (int) ((SystemClock.elapsedRealtime() - joinedAt) / 1000);
            post(new Runnable() {
                @Override
                public void run() {
                    if (handler != null) {
                        handler.onLeaveChannel(stats);
                    }
                }
            });
            channel = null;
        }
        return 0;
    }

    public int enableVideo() {
        return 0;
    }

    public int disableVideo() {
        return 0;
    }

    public int enableLocalVideo(boolean enabled) {
        return 0;
    }

    public int startPreview() {
        return 0;
    }

    public int stopPreview() {
        return 0;
    }

    public int switchCamera() {
        return 0;
    }

    public int setChannelProfile(int profile) {
        return 0;
    }

    public int setClientRole(int role, String permissionKey) {
        return 0;
    }

    public int setVideoProfile(int profile, boolean swapWidthAndHeight) {
        return 0;
    }

    public int setupLocalVideo(VideoCanvas local) {
        return 0;
    }

    public int setupRemoteVideo(VideoCanvas remote) {
        return 0;
    }

    public int setLocalRenderMode(int mode) {
        return 0;
    }

    public int setRemoteRenderMode(int uid, int mode) {
        return 0;
    }

    public int enableAudioVolumeIndication(int interval, int smooth) {
        return 0;
    }

    public int muteLocalAudioStream(boolean muted) {
        return 0;
    }

    public int muteAllRemoteAudioStreams(boolean muted) {
        return 0;
    }

    public int muteLocalVideoStream(boolean muted) {
        return 0;
    }

    public int muteRemoteVideoStream(int uid, boolean muted) {
        return 0;
    }

    private static void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }
}
