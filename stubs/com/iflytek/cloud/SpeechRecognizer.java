// Stand-in for the iFlytek speech SDK's recognizer (com.iflytek.cloud.SpeechRecognizer), which can't
// be had here: there is no microphone, so every recognition reports no speech (error 10118).
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class SpeechRecognizer {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable pending;

    private SpeechRecognizer() {
    }

    /** A new recognizer; listener (may be null) is told onInit(0) at once. */
    public static SpeechRecognizer createRecognizer(Context context, InitListener listener) {
        if (listener != null) {
            listener.onInit(0);
        }
        return new SpeechRecognizer();
    }

    /** Parameters are taken and have no effect; answers true. */
    public boolean setParameter(String key, String value) {
        return true;
    }

    /**
     * Answers 0 (started); on the main looper the listener is then told the start of listening and
     * error 10118 (no speech), as the SDK does when nobody speaks.
     */
    public int startListening(final RecognizerListener listener) {
        cancel();
        pending = new Runnable() {
            @Override
            public void run() {
                pending = null;
                listener.onBeginOfSpeech();
                listener.onError(new SpeechError(10118, "no speech"));
            }
        };
        handler.post(pending);
        return 0;
    }

    /**
     * Empty in this stub, so a recognition already started still reports its error later; in the
     * iFlytek SDK, stopListening ends recording and waits for the result.
     */
    public void stopListening() {
    }

    /** Drops a recognition not yet reported; its listener hears nothing more. */
    public void cancel() {
        if (pending != null) {
            handler.removeCallbacks(pending);
            pending = null;
        }
    }

    public boolean destroy() {
        cancel();
        return true;
    }
}
