// Stand-in for the iFlytek speech SDK's recognition callback (com.iflytek.cloud.RecognizerListener),
// which can't be had here. The stand-in recognizer calls onBeginOfSpeech and onError only.
package com.iflytek.cloud;

import android.os.Bundle;

public interface RecognizerListener {

    void onVolumeChanged(int volume, byte[] data);

    void onBeginOfSpeech();

    void onEndOfSpeech();

    void onResult(RecognizerResult result, boolean isLast);

    void onError(SpeechError error);

    void onEvent(int eventType, int arg1, int arg2, Bundle obj);
}
