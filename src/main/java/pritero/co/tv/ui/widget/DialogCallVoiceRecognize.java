/*
 * Transparent dialog laid over a parent view during voice recognition. It shows a volume meter,
 * the recognized text, or a failure panel with a retry button, and it can play a bundled prompt
 * sound. The caller drives it: startVolumeAnim enables the meter, setVolume maps each level to one
 * of five images, setRecognizeResult or showRecognizeFailedResult shows the outcome, and reset
 * returns everything to the idle state. The MediaPlayer is created on the first startPlayTips and
 * reused until releaseMediaPlay. Dismissal is reported through CallVoiceListener.
 */
package pritero.co.tv.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;

import pritero.co.tv.R;

public class DialogCallVoiceRecognize extends Dialog implements DialogInterface.OnDismissListener, View.OnClickListener{
    private View contentView;
    private MediaPlayer mediaPlayer;
    private CallVoiceListener dismissListener;
    private ImageView iv_volume_size;
    private TextView tv_recognize_result,tv_not_find_result,tv_recognize_again;
    private View.OnClickListener recognizeAgainListener;
    private LinearLayout ll_recognize_success,ll_recognize_failed;
    private View parentView;
    private boolean animVoiceImg = false;
    private int currentVolumeImgIndex = 0;
    /**
     * Meter images indexed by currentVolumeImgIndex, from 0 for the lowest level to 4 for the
     * highest.
     */
    private int[] drawableIds = new int[]{
            R.mipmap.volume_0,
            R.mipmap.volume_1,
            R.mipmap.volume_2,
            R.mipmap.volume_3,
            R.mipmap.volume_4
    };

    /**
     * parentView should already be laid out, because setWindowParams reads its size and window
     * position here; an unmeasured view reports width and height of 0.
     */
    public DialogCallVoiceRecognize(Context context, View parentView, View.OnClickListener recognizeAgainListener) {
        super(context, R.style.transparentDialogStyle);
        this.parentView = parentView;
        this.recognizeAgainListener = recognizeAgainListener;
        contentView = LayoutInflater.from(context).inflate(R.layout.dialog_voice_recognize, null);
        iv_volume_size = (ImageView) contentView.findViewById(R.id.iv_volume_size);
        ll_recognize_failed = (LinearLayout) contentView.findViewById(R.id.ll_recognize_failed);
        ll_recognize_success = (LinearLayout) contentView.findViewById(R.id.ll_recognize_success);
        tv_recognize_result = (TextView) contentView.findViewById(R.id.tv_recognize_result);
        tv_not_find_result = (TextView) contentView.findViewById(R.id.tv_not_find_result);
        tv_recognize_again = (TextView) contentView.findViewById(R.id.tv_recognize_again);
        tv_recognize_again.setOnClickListener(this);
        ll_recognize_failed.setVisibility(View.GONE);
        setContentView(contentView);
        setWindowParams();
        setOnDismissListener(this);
    }


    /**
     * Returns the prompt's duration in milliseconds. A reused player is prepared again, because a
     * stopped MediaPlayer must be prepared before it can start. It is then rewound, and playback
     * starts in the seek-complete callback. The first call builds the player from the raw resource
     * and starts it directly. IOExceptions are only logged.
     */
    public int startPlayTips(){
        if (mediaPlayer != null){
            try {
                mediaPlayer.prepare();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                @Override
                public void onSeekComplete(MediaPlayer mp) {
                    mediaPlayer.start();
                }
            });
            mediaPlayer.seekTo(0);
            return mediaPlayer.getDuration();
        }else{
            mediaPlayer = new MediaPlayer();
            AssetFileDescriptor afd = getContext().getResources().openRawResourceFd(R.raw.call_tips);
            try {
                // 调用setDataSource=>prepare=>start三个方法才开始真正播放音乐
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // setDataSource takes its own reference to the descriptor, so the asset descriptor
                // can be closed right after it.
                afd.close();
                mediaPlayer.prepare();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mediaPlayer.start();
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {

                }
            });
        }
        return mediaPlayer.getDuration();
    }

    /**
     * The player is kept rather than released, so a later startPlayTips can prepare and replay it.
     */
    public void stopPlayTips(){
        if (mediaPlayer != null){
            mediaPlayer.stop();
        }
    }

    /**
     * Frees the native player; the null makes the next startPlayTips build a new one.
     */
    public void releaseMediaPlay(){
        if (mediaPlayer != null){
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * The window fills the screen from (0,0), while the content view takes the parent's size, sits
     * at the parent's vertical window position and is centered horizontally, so it covers the
     * parent's area. A parent at y=120 measuring 800x400 gives an 800x400 box 120 px from the top.
     */
    private void setWindowParams() {
        int[] locations = new int[2];
        parentView.getLocationInWindow(locations);
        WindowManager.LayoutParams params = getWindow().getAttributes();  //获取对话框当前的参值
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        params.x = 0;
        params.y = 0;
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(params);
        FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(parentView.getWidth(),parentView.getHeight());
        contentParams.topMargin = locations[1];
        contentParams.gravity = Gravity.CENTER_HORIZONTAL;
        contentView.setLayoutParams(contentParams);
    }

    public void setOnDialogDismissListener(CallVoiceListener listener){
        this.dismissListener = listener;
    }

    /**
     * The text changes only while the dialog is showing, but the meter falls back to its lowest
     * image either way.
     */
    public void setRecognizeResult(String result){
        if (isShowing())
            tv_recognize_result.setText(result);
        iv_volume_size.setImageResource(drawableIds[0]);
    }

    /**
     * Switches to the failure panel and focuses the retry button so a D-pad select reaches it.
     */
    public void showRecognizeFailedResult(String msg){
        tv_not_find_result.setText(msg);
        ll_recognize_success.setVisibility(View.GONE);
        ll_recognize_failed.setVisibility(View.VISIBLE);
        tv_recognize_again.requestFocus();
    }
    public void startVolumeAnim(){
        animVoiceImg = true;
    }

    public void setVolume(int audioSize) {
        setVolumeImg(audioSize);
    }

    /**
     * Does nothing until startVolumeAnim. Levels map as follows: at most 0 gives image 0, 1–18
     * gives 1, 19–35 gives 2, 36–50 gives 3, and above 50 gives 4. A level of 27 shows image 2.
     * The image is set only when the index changes.
     */
    private void setVolumeImg(int audioSize) {
        if(!animVoiceImg) return;
        if(audioSize<= 0){
            if(currentVolumeImgIndex != 0){
                currentVolumeImgIndex = 0;
                iv_volume_size.setImageResource(drawableIds[currentVolumeImgIndex]);
            }
            return;
        }
        if(audioSize <= 18){
            if(currentVolumeImgIndex != 1){
                currentVolumeImgIndex = 1;
                iv_volume_size.setImageResource(drawableIds[currentVolumeImgIndex]);
            }
            return;
        }
        if(audioSize <= 35){
            if(currentVolumeImgIndex != 2){
                currentVolumeImgIndex = 2;
                iv_volume_size.setImageResource(drawableIds[currentVolumeImgIndex]);
            }
            return;
        }
        if(audioSize <= 50){
            if(currentVolumeImgIndex != 3){
                currentVolumeImgIndex = 3;
                iv_volume_size.setImageResource(drawableIds[currentVolumeImgIndex]);
            }
            return;
        }

        if(currentVolumeImgIndex != 4){
            currentVolumeImgIndex = 4;
            iv_volume_size.setImageResource(drawableIds[currentVolumeImgIndex]);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (dismissListener != null){
            dismissListener.onRecognizeDialogDismiss();
        }
    }

    /**
     * The retry button restores the result panel, clears the old text and forwards the click to
     * the listener given to the constructor.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_recognize_again){
            ll_recognize_success.setVisibility(View.VISIBLE);
            ll_recognize_failed.setVisibility(View.GONE);
            tv_recognize_result.setText("");
            if (recognizeAgainListener != null){
                recognizeAgainListener.onClick(v);
            }
        }
    }

    /**
     * Leaves the index at 0 while showing volume_disable, so a level of 0 or below keeps that
     * image; only a positive level replaces it.
     */
    public void reset(){
        animVoiceImg = false;
        ll_recognize_success.setVisibility(View.VISIBLE);
        ll_recognize_failed.setVisibility(View.GONE);
        tv_recognize_result.setText("");
        iv_volume_size.setImageResource(R.mipmap.volume_disable);
        currentVolumeImgIndex = 0;
    }

    public interface CallVoiceListener{
        void onRecognizeDialogDismiss();
    }
}
