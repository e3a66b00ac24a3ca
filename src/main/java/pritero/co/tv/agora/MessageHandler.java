/*
 * Subclass of the Agora IRtcEngineEventHandler that relays engine callbacks to one
 * BaseEngineEventHandler set through setActivity. Each override checks for a null target first, so
 * events that arrive before a target is set, or after it is cleared with null, are silently
 * dropped. Only one target is held at a time, and setting a new one replaces the old.
 */
package pritero.co.tv.agora;

import io.agora.rtc.IRtcEngineEventHandler;

/**
 * Forwards Agora engine events to the registered handler
 */
public class MessageHandler extends IRtcEngineEventHandler {

    /**
     * Current receiver of forwarded events; null means events are discarded.
     */
    private BaseEngineEventHandler mHandlerActivity;

    @Override
    public void onJoinChannelSuccess(String channel, int uid, int elapsed)
    {
        if(mHandlerActivity != null){
            mHandlerActivity.onJoinChannelSuccess(channel, uid, elapsed);
        }
    }

    @Override
    public void onUserJoined(int uid, int elapsed)
    {
        if(mHandlerActivity != null){
            mHandlerActivity.onUserJoined(uid, elapsed);
        }
    }

    @Override
    public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed)
    {
        if(mHandlerActivity != null){
            mHandlerActivity.onFirstRemoteVideoDecoded(uid, width, height, elapsed);
        }
    }

    /**
     * The reason argument is not passed on, because the target's onUserOffline takes only the uid.
     */
    @Override
    public void onUserOffline(int uid, int reason)
    {
        if(mHandlerActivity != null){
            mHandlerActivity.onUserOffline(uid);
        }
    }

    @Override
    public void onUserMuteVideo(int uid, boolean muted)
    {
        if(mHandlerActivity != null){
            mHandlerActivity.onUserMuteVideo(uid,muted);
        }
    }

    @Override
    public void onLeaveChannel(RtcStats stats) {
        if(mHandlerActivity != null){
            mHandlerActivity.onLeaveChannel(stats);
        }
    }
    

    @Override
    public void onUserMuteAudio(int uid, boolean muted)
    {
        if(mHandlerActivity != null){
            mHandlerActivity.onUserMuteAudio(uid, muted);
        }
    }
    
    @Override
    public void onNetworkQuality(int uid, int txQuality, int rxQuality)
    {
        if(mHandlerActivity != null){
            mHandlerActivity.onNetworkQuality(uid, txQuality, rxQuality);
        }
    }
    
    /**
     * The superclass implementation runs before forwarding, as it also does in onVideoStopped
     * below.
     */
    @Override
    public void onAudioVolumeIndication(AudioVolumeInfo[] speakers, int totalVolume) {
        super.onAudioVolumeIndication(speakers, totalVolume);
        if(mHandlerActivity != null){
            mHandlerActivity.onAudioVolumeIndication(speakers, totalVolume);
        }
    }

    @Override
    public void onVideoStopped() {
        super.onVideoStopped();
        if(mHandlerActivity != null){
            mHandlerActivity.onVideoStopped();
        }
    }


    @Override
    public void onCameraReady() {
        if(mHandlerActivity != null){
            mHandlerActivity.onCameraReady();
        }
    }

    @Override
    public void onError(int errorCode)
    {
        if(mHandlerActivity != null){
            mHandlerActivity.onError(errorCode);
        }
    }
    
    @Override
    public void onRemoteVideoStats(RemoteVideoStats stats) {
        if(mHandlerActivity != null){
            mHandlerActivity.onRemoteVideoStats(stats);
        }
    }


    /**
     * Forwards to a method that has a no-op default, so targets that don't override it see
     * nothing.
     */
    @Override
    public void onRtcStats(RtcStats stats) {
        if(mHandlerActivity != null){
            mHandlerActivity.onRtcStats(stats);
        }
    }

    /**
     * Called by AgoraManage.setListenHandler; passing null stops all forwarding.
     */
    public void setActivity(BaseEngineEventHandler mHandlerActivity) {
        this.mHandlerActivity = mHandlerActivity;
    }
}
