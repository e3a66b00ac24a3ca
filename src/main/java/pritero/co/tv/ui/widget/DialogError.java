/*
 * Shows a centred error dialog with one button. Builder.create inflates the layout, sizes the
 * window, stores the title and button views on the dialog and wires the button. setTitle and
 * setButtonText write into those stored views.
 */
package pritero.co.tv.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import pritero.co.base.base.MyApplication;
import pritero.co.tv.R;

/**
 * 错误提示框: a message and one button. The button calls the OnBtnListener, or just closes the
 * dialog when none is set.
 */
public class DialogError extends Dialog {

    private TextView tv_dialogerror_title;
    private Button btn_dialogerror_ok;
    private OnBtnListener onBtnListener;

    public DialogError(Context context) {
        super(context);
    }

    public DialogError(Context context, int theme) {
        super(context, theme);
    }

    public interface OnBtnListener {
        void onClick();
    }

    public void setOnBtnListener(OnBtnListener listener) {
        this.onBtnListener = listener;
    }

    /**
     * The title is the message shown in the dialog's body.
     */
    @Override
    public void setTitle(CharSequence title) {
        // Before Builder.create stores the views, for example on a dialog made with a constructor
        // directly, the text is dropped without error.
        if (tv_dialogerror_title != null) {
            tv_dialogerror_title.setText(title);
        }
    }

    public void setButtonText(String text) {
        if (btn_dialogerror_ok != null) {
            btn_dialogerror_ok.setText(text);
        }
    }

    public static class Builder {

        public DialogError create(Context context) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final DialogError dialog = new DialogError(context, R.style.Dialog);
            View layout = inflater.inflate(R.layout.dialog_error, null);
            dialog.addContentView(layout, new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            Window window = dialog.getWindow();
            WindowManager.LayoutParams params = window.getAttributes();
            params.alpha = 1f;
            params.gravity = Gravity.CENTER_HORIZONTAL;
            // Half the screen wide and two fifths of it high, like the choice dialogs.
            params.width = MyApplication.getAppContext().getResources().getDisplayMetrics().widthPixels / 2;
            params.height = MyApplication.getAppContext().getResources().getDisplayMetrics().heightPixels * 2 / 5;
            params.x = 0;
            params.y = 0;
            window.setAttributes(params);
            // Removing the decor padding lets the layout fill the whole sized window.
            window.getDecorView().setPadding(0, 0, 0, 0);

            dialog.tv_dialogerror_title = (TextView) layout.findViewById(R.id.tv_dialogerror_title);
            dialog.btn_dialogerror_ok = (Button) layout.findViewById(R.id.btn_dialogerror_ok);
            dialog.btn_dialogerror_ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A set listener replaces the dismiss, so the listener must close the dialog
                    // itself if the dialog should go away.
                    if (dialog.onBtnListener != null) {
                        dialog.onBtnListener.onClick();
                    } else {
                        dialog.dismiss();
                    }
                }
            });
            // The same layout instance is set as the content again, so the views found and wired
            // above are still the ones on screen.
            dialog.setContentView(layout);
            return dialog;
        }
    }
}
