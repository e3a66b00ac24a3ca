// Stand-in for the Agora RTC SDK's event handler (io.agora.rtc.IRtcEngineEventHandler), which
// can't be had here: the callbacks tv.agora.MessageHandler overrides, all doing nothing by default,
// and the stats and volume types they take (only the fields the app reads).
package io.agora.rtc;

public abstract class IRtcEngineEventHandler {

    public static class RtcStats {
        /** Seconds since joining the channel. */
        public int totalDuration;
    }

    public static class AudioVolumeInfo {
        /** 0 is the local user. */
        public int uid;
        public int volume;
    }

    public static class RemoteVideoStats {
        public int uid;
        public int receivedBitrate;
        public int receivedFrameRate;
    }

    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
    }

    public void onUserJoined(int uid, int elapsed) {
    }

    public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
    }

    public void onUserOffline(int uid, int reason) {
    }

    public void onUserMuteVideo(int uid, boolean muted) {
    }

    public void onLeaveChannel(RtcStats stats) {
    }

    public void onUserMuteAudio(int uid, boolean muted) {
    }

    public void onNetworkQuality(int uid, int txQuality, int rxQuality) {
    }

    public void onAudioVolumeIndication(AudioVolumeInfo[] speakers, int totalVolume) {
    }

    public void onVideoStopped() {
    }

    public void onCameraReady() {
    }

    public void onError(int err) {
    }

    public void onRemoteVideoStats(RemoteVideoStats stats) {
    }

    public void onRtcStats(RtcStats stats) {
    }
}
