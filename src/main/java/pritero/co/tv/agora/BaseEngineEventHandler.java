/*
 * Abstract receiver for the Agora engine events that MessageHandler forwards; every callback is
 * abstract except onRtcStats, which does nothing unless overridden.
 */
package pritero.co.tv.agora;

import io.agora.rtc.IRtcEngineEventHandler;

public abstract  class BaseEngineEventHandler {

    /* 加入频道成功 */
    public abstract  void onJoinChannelSuccess(String channel, int uid, int elapsed);
    public abstract  void onUserJoined(int uid, int elapsed);
    public abstract  void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed);
    /**
     * Gets only the uid; MessageHandler drops the offline reason code the engine reports before
     * calling this.
     */
    public abstract  void onUserOffline(int uid);
    public abstract  void onUserMuteVideo(int uid, boolean mute);
    public abstract  void onLeaveChannel(IRtcEngineEventHandler.RtcStats stats);
    public abstract  void onUserMuteAudio(int uid, boolean muted);
    public abstract  void onNetworkQuality(int uid, int txQuality, int rxQuality);
    public abstract  void onAudioVolumeIndication(IRtcEngineEventHandler.AudioVolumeInfo[] speakers, int totalVolume);
    public abstract  void onVideoStopped();
    public abstract  void onCameraReady();
    public abstract  void onError(int err);
    public abstract  void onRemoteVideoStats(IRtcEngineEventHandler.RemoteVideoStats stats);
    /**
     * Left concrete so subclasses that ignore stats need not implement it.
     */
    public    void onRtcStats(IRtcEngineEventHandler.RtcStats stats){
    }
}
