// Stand-in for the Agora RTC SDK's constants (io.agora.rtc.Constants), which can't be had here:
// the channel profiles and client roles the call screen sets, with the SDK's values.
package io.agora.rtc;

public class Constants {

    public static final int CHANNEL_PROFILE_COMMUNICATION = 0;
    public static final int CHANNEL_PROFILE_LIVE_BROADCASTING = 1;

    public static final int CLIENT_ROLE_BROADCASTER = 1;
    public static final int CLIENT_ROLE_AUDIENCE = 2;
}
