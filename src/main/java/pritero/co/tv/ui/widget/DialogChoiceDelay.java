/*
 * Shows a confirm-or-cancel dialog whose progress bar counts down, and the dialog cancels itself
 * when the count reaches zero. Builder.create inflates the layout and sizes the window. It stores
 * the title and bar views in the dialog and routes both buttons to the listener before dismissing.
 * show() resets the count to 100 and starts a Handler loop that redraws the bar every 100 ms. At
 * zero the listener's onCanel runs and the dialog dismisses itself, and dismiss() removes pending
 * ticks so every way of closing stops the loop.
 */
package pritero.co.tv.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import pritero.co.base.base.MyApplication;
import pritero.co.base.base.Tool;
import pritero.co.tv.R;

public class DialogChoiceDelay extends Dialog {

    public DialogChoiceDelay(Context context) {
        super(context);
        this.mContext = context;
    }

    public DialogChoiceDelay(Context context, int theme) {
        super(context, theme);
        this.mContext = context;
    }

    private Context mContext;
    private OnChoiceDelayListener onChoiceDelayListener;
    /**
     * Remaining ticks of the countdown. It is also the bar's maximum, so the bar starts full and
     * empties as this value drops.
     */
    private int timeDelay = 100;
    private ProgressBar tv_choicedelay_bar;
    private TextView tv_choicedelay_title;

    /**
     * onSuccess follows the positive button. onCanel follows the negative button or the countdown
     * running out.
     */
    public interface OnChoiceDelayListener {
        void onSuccess();
        void onCanel();
    }

    public static class Builder{
        private DialogChoiceDelay dialog;

        public DialogChoiceDelay create(final Context context){
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            dialog = new DialogChoiceDelay(context,R.style.Dialog);
            View layout = inflater.inflate(R.layout.dialog_choice_delay, null);
            dialog.addContentView(layout, new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            final Window window = dialog.getWindow();
            WindowManager.LayoutParams params = window.getAttributes();
            params.alpha = 1f;
            params.gravity = Gravity.CENTER_HORIZONTAL;

            // Half the screen width and two fifths of its height, taken from the application's
            // display metrics. On a 1920x1080 screen that is 960 by 432 pixels.
            params.width = MyApplication.getAppContext().getResources().getDisplayMetrics().widthPixels / 2;
            params.height = MyApplication.getAppContext().getResources().getDisplayMetrics().heightPixels * 2 / 5;
            params.y = 0;// 距离顶部的位置
            params.x = 0;// 距离左边的位置
            window.setAttributes(params);
            dialog.getWindow().getDecorView().setPadding(0, 0, 0, 0);
            dialog.getWindow().getDecorView().setMinimumWidth(context.getResources().getDisplayMetrics().widthPixels);

            // The views are stored on the dialog because show() and setTitle read them. A dialog
            // made with the plain constructors has them null.
            dialog.tv_choicedelay_title = (TextView)layout.findViewById(R.id.tv_choicedelay_title);
            dialog.tv_choicedelay_bar = (ProgressBar)layout.findViewById(R.id.tv_choicedelay_bar);
            Button btn_choicedelay_positiveButton = (Button) layout.findViewById(R.id.btn_choicedelay_positiveButton);
            btn_choicedelay_positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is read at click time, so a listener set after create() still
                    // receives the button presses.
                    if(dialog.getListener() != null) {
                        dialog.getListener().onSuccess();
                    }
                    dialog.dismiss();
                }
            });
            Button btn_choicedelay_negativeButton = (Button) layout.findViewById(R.id.btn_choicedelay_negativeButton);
            btn_choicedelay_negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(dialog.getListener() != null) {
                        dialog.getListener().onCanel();
                    }
                    dialog.dismiss();
                }
            });
            dialog.setContentView(layout);
            return dialog;
        }
    }

    @Override
    public void show() {
        super.show();
        // Resetting here makes every show() restart the countdown from full instead of resuming
        // where a previous one stopped.
        timeDelay = 100;
        tv_choicedelay_bar.setMax(timeDelay);
        // Clearing queued ticks first keeps a repeated show() from running two tick chains, which
        // would empty the bar twice as fast.
        myHandler.removeMessages(SHOW_TIME);
        myHandler.sendEmptyMessage(SHOW_TIME);
    }

    @Override
    public void dismiss() {
        // stop the countdown so a closed dialog does not fire onCanel later
        myHandler.removeMessages(SHOW_TIME);
        super.dismiss();
    }

    public void setTitle(String name)
    {
        // A null or empty name keeps whatever title the layout already shows.
        if(!Tool.isEmpty(name)) {
            tv_choicedelay_title.setText(name);
        }
    }

    public void setOnChoiceDelayListener(OnChoiceDelayListener listener) {
        onChoiceDelayListener = listener;
    }

    private OnChoiceDelayListener getListener() {
        return onChoiceDelayListener;
    }

    private final int SHOW_TIME = 10000;
    /**
     * It is created without a Looper argument, so it posts to the thread that constructs the
     * dialog.
     */
    private Handler myHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if(msg.what == SHOW_TIME)
            {
                if(timeDelay > 0) {
                    if(tv_choicedelay_bar != null){
                        // Post-decrement draws the current value and then counts down: from 100
                        // the bar shows 100, 99, ... 1. The hundred-and-first tick, about ten
                        // seconds after show(), takes the else branch.
                        tv_choicedelay_bar.setProgress(timeDelay--);
                    }
                    myHandler.sendEmptyMessageDelayed(SHOW_TIME, 100);
                } else {
                    if(onChoiceDelayListener != null) {
                        onChoiceDelayListener.onCanel();
                    }
                    dismiss();
                }
            }
            return false;
        }
    });
}
