// Stand-in for the iFlytek speech SDK's speaker (com.iflytek.cloud.SpeechSynthesizer), which can't
// be had here: there is no speaker, so speaking does nothing.
package com.iflytek.cloud;

import android.content.Context;

public class SpeechSynthesizer {

    private SpeechSynthesizer() {
    }

    /** A new speaker; listener (may be null) is told onInit(0) at once. */
    public static SpeechSynthesizer createSynthesizer(Context context, InitListener listener) {
        if (listener != null) {
            listener.onInit(0);
        }
        return new SpeechSynthesizer();
    }

    /** Says nothing and calls listener never; answers 0 (success). */
    public int startSpeaking(String text, SynthesizerListener listener) {
        return 0;
    }

    public void stopSpeaking() {
    }
}
