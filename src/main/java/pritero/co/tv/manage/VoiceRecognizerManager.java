/*
 * Wraps an iFlytek SpeechRecognizer for dictation and reports outcomes to one listener as a
 * RESULT_ code plus text. The constructor creates the recognizer, with this as its init listener,
 * and then applies parameters read from the "com.iflytek.setting" preferences. startRecognize
 * registers this as the recognizer listener. Partial results arrive in onResult and are stored by
 * their "sn" field; when the last one comes, their joined text is delivered. cancelRecognize
 * cancels and destroys the recognizer.
 */
package pritero.co.tv.manage;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.y2w.uikit.utils.JsonParser;

import java.util.HashMap;
import java.util.LinkedHashMap;

import pritero.co.base.base.Tool;

import org.json.JSONException;
import org.json.JSONObject;

public class VoiceRecognizerManager implements RecognizerListener, InitListener {
    private OnRecognizeVoiceResultListener listener;

    public VoiceRecognizerManager(Context context, OnRecognizeVoiceResultListener listener) {
        this.listener = listener;
        initRecognizer(context);
        // setParam must run after initRecognizer because it reads both mIat and
        // mSharedPreferences.
        setParam();
    }

    // 语音识别对象
    private SpeechRecognizer mIat;
    // 用HashMap存储听写结果
    private HashMap<String, String> mIatResults = new LinkedHashMap<String, String>();
    private SharedPreferences mSharedPreferences;

    private void initRecognizer(Context context) {
        // 使用SpeechRecognizer对象，可根据回调消息自定义界面；
        mIat = SpeechRecognizer.createRecognizer(context, this);

        mSharedPreferences = context.getSharedPreferences("com.iflytek.setting", Context.MODE_PRIVATE);
    }

    public void startRecognize() {
        // 清空上一次的听写结果
        mIatResults.clear();
        int ret = mIat.startListening(this);
        // A non-zero return code from startListening is reported as RESULT_INIT_FAILED, with the
        // code in the message.
        if (ret != 0) {
            if (listener != null) {
                listener.OnRecognizeVoiceResult(RESULT_INIT_FAILED, "识别失败,错误码：" + ret);
            }
        }
    }

    public void cancelRecognize() {
        if (null != mIat) {
            // 退出时释放连接
            mIat.cancel();
            mIat.destroy();
        }
    }

    public void setParam() {
        // 清空听写结果
        mIatResults.clear();
        if (mIat == null) {
            return;
        }
        // 清空参数
        mIat.setParameter("params", null);
        // 设置听写引擎
        mIat.setParameter("engine_type", "cloud");
        // 设置返回结果格式
        mIat.setParameter("result_type", "json");
        String lag = mSharedPreferences.getString("iat_language_preference", "mandarin");
        // Only "en_us" switches to English, with no accent. Any other stored value, "mandarin" by
        // default, is used as the accent with zh_cn.
        if (lag.equals("en_us")) {
            // 设置语言
            mIat.setParameter("language", "en_us");
            // 设置语言区域
            mIat.setParameter("accent", null);
        } else {
            // 设置语言
            mIat.setParameter("language", "zh_cn");
            // 设置语言区域
            mIat.setParameter("accent", lag);
        }
        // 设置语音前端点:静音超时时间，即用户多长时间不说话则当做超时处理
        mIat.setParameter("vad_bos", mSharedPreferences.getString("iat_vadbos_preference", "6000"));
        // 设置语音后端点:后端点静音检测时间，即用户停止说话多长时间内即认为不再输入， 自动停止录音
        mIat.setParameter("vad_eos", mSharedPreferences.getString("iat_vadeos_preference", "3000"));
        // 设置标点符号,设置为"0"返回结果无标点,设置为"1"返回结果有标点
        mIat.setParameter("asr_ptt", mSharedPreferences.getString("iat_punc_preference", "0"));
        // 设置音频保存格式与路径
        mIat.setParameter("audio_format", "wav");
        // The recorded audio is written as iat.wav under the save path Tool gives for "cotv/msc".
        mIat.setParameter("asr_audio_path", Tool.getSavePath("cotv/msc") + "iat.wav");
    }

    /**
     * These codes are the first argument of OnRecognizeVoiceResult.
     */
    public static final int RESULT_OK = 1;
    public static final int RESULT_NO_VOICE = 2;
    public static final int RESULT_NETWORK_ERROR = 3;
    public static final int RESULT_INIT_FAILED = 4;

    private void printResult(RecognizerResult results) {
        String text = JsonParser.parseIatResult(results.getResultString());

        String sn = null;
        // 读取json结果中的sn字段
        try {
            JSONObject resultJson = new JSONObject(results.getResultString());
            // optString yields an empty string when sn is missing. If the JSON fails to parse, sn
            // stays null and the fragment is stored under the null key.
            sn = resultJson.optString("sn");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        mIatResults.put(sn, text);

        StringBuffer resultBuffer = new StringBuffer();
        for (String key : mIatResults.keySet()) {
            resultBuffer.append(mIatResults.get(key));
        }
    }

    @Override
    public void onInit(int code) {
        if (code != 0) {
            if (listener != null) {
                listener.OnRecognizeVoiceResult(RESULT_INIT_FAILED, "语音识别初始化失败");
            }
        }
    }

    @Override
    public void onBeginOfSpeech() {

    }

    @Override
    public void onEndOfSpeech() {

    }

    @Override
    public void onError(SpeechError error) {
        // Error code 10118 maps to RESULT_NO_VOICE. Every other error is reported as
        // RESULT_NETWORK_ERROR with the SDK's description.
        if (error.getErrorCode() == 10118) {
            if (listener != null) {
                listener.OnRecognizeVoiceResult(RESULT_NO_VOICE, "您好像没有说话哦");
            }
        } else {
            if (listener != null) {
                listener.OnRecognizeVoiceResult(RESULT_NETWORK_ERROR, error.getErrorDescription());
            }
        }
    }

    @Override
    public void onResult(RecognizerResult result, boolean isLast) {

        StringBuffer resultBuffer = new StringBuffer();
        for (String key : mIatResults.keySet()) {
            resultBuffer.append(mIatResults.get(key));
        }
        printResult(result);

        // For example, fragments with sn 1 "hello" and sn 2 " world" are stored in turn, and on
        // the last one the listener gets "hello world" with RESULT_OK.
        if (isLast) {
            StringBuffer resultBuffer2 = new StringBuffer();
            for (String key : mIatResults.keySet()) {
                resultBuffer2.append(mIatResults.get(key));
            }
            if (listener != null) {
                listener.OnRecognizeVoiceResult(RESULT_OK, resultBuffer2.toString());
            }
        }

    }


    @Override
    public void onVolumeChanged(int volume, byte[] data) {
        // The raw audio bytes are not passed on; only the volume level is.
        if (listener != null) {
            listener.OnVolumeChanged(volume);
        }
    }

    @Override
    public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
    }

    public interface OnRecognizeVoiceResultListener {
        void OnRecognizeVoiceResult(int code, String msg);

        void OnVolumeChanged(int value);
    }
}
