/*
 * Shows a full-window progress dialog with a spinning image and a line of text.
 * Builder.CreateDialog is what wires everything: it applies the dialog style and layout, looks up
 * the text and image views, and builds an endless one-second rotation. show starts that rotation
 * and cleanAnim stops it. A dialog made with either constructor alone has no views or animation,
 * so show only shows it and cleanAnim does nothing.
 */
package pritero.co.base.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import pritero.co.tv.R;

/**
 * 圈圈进度框: a turning circle and a text that callers set through tv_mydialog_text.
 */
public class MyProgressDialog extends Dialog {
    /**
     * Stays null unless the dialog was made through Builder.CreateDialog.
     */
    public TextView tv_mydialog_text;
    private ImageView iv_mydialog_img;
    private Animation rotateAnim;

    public MyProgressDialog(Context context) {
        super(context);
    }

    public MyProgressDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    public void show() {
        super.show();
        // Started after super.show so the view is attached; the null check lets dialogs not built
        // by Builder skip the animation.
        if (iv_mydialog_img != null) {
            iv_mydialog_img.startAnimation(rotateAnim);
        }
    }

    /**
     * Stops the turning circle; called before dismiss.
     */
    public void cleanAnim() {
        if (iv_mydialog_img != null) {
            iv_mydialog_img.clearAnimation();
        }
    }

    public static class Builder {

        public MyProgressDialog CreateDialog(Context context) {
            MyProgressDialog progressDialog = new MyProgressDialog(context, R.style.Dialog);
            progressDialog.setCancelable(true);
            // The decor padding is cleared and the size set to MATCH_PARENT below, so the layout
            // fills the whole window.
            Window win = progressDialog.getWindow();
            win.getDecorView().setPadding(0, 0, 0, 0);
            win.setGravity(Gravity.CENTER);
            win.setContentView(R.layout.dialog_progress);
            WindowManager.LayoutParams lp = win.getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.MATCH_PARENT;
            win.setAttributes(lp);

            progressDialog.tv_mydialog_text = (TextView) win.getDecorView().findViewById(R.id.tv_mydialog_text);
            progressDialog.iv_mydialog_img = (ImageView) win.getDecorView().findViewById(R.id.iv_mydialog_img);

            // The pivot is at half the view's own width and height, so the image turns about its
            // centre; each turn takes 1000 ms, repeats without end and runs at constant speed.
            RotateAnimation anim = new RotateAnimation(0, 360,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            anim.setDuration(1000);
            anim.setRepeatCount(Animation.INFINITE);
            anim.setInterpolator(new LinearInterpolator());
            progressDialog.rotateAnim = anim;
            return progressDialog;
        }
    }
}
