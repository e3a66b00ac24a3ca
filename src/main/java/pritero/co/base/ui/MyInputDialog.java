/*
 * Builds a dialog whose window is stretched to match its parent and holds a text field. The
 * builder sets up the window, then looks up the field in the inflated layout and stores it in a
 * public field for callers to use.
 */
package pritero.co.base.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import pritero.co.tv.R;

/**
 * 全屏输入框dialog
 */
public class MyInputDialog extends Dialog {
    /**
     * Stays null unless Builder.CreateDialog assigns it, so dialogs made through the constructors
     * alone have no field.
     */
    public EditText et_dialog_input;

    public MyInputDialog(Context context) {
        super(context);
        this.mConext = context;
    }

    public MyInputDialog(Context context, int theme) {
        super(context, theme);
        this.mConext = context;
    }

    @Override
    public void show() {
        super.show();
    }

    private Context mConext;

    public static class Builder {

        public MyInputDialog CreateDialog(final Context context) {
            final MyInputDialog inputDialog = new MyInputDialog(context, R.style.Dialog);
            inputDialog.setCancelable(true);
            Window win = inputDialog.getWindow();
            // Clearing the decor padding, together with the MATCH_PARENT sizes below, lets the
            // content reach the window edges.
            win.getDecorView().setPadding(0, 0, 0, 0);
            WindowManager.LayoutParams lp = win.getAttributes();
            win.setGravity(Gravity.CENTER);
            win.setContentView(R.layout.dialog_input);
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.MATCH_PARENT;
            win.setAttributes(lp);
            // This lookup must run after the setContentView call above, because the layout is not
            // inflated before that.
            inputDialog.et_dialog_input = (EditText) win.getDecorView().findViewById(R.id.et_dialog_input);
            return inputDialog;
        }
    }
}
