/*
 * Creates a full-window dialog with a single text field that closes itself when the user confirms
 * non-empty input. Builder.CreateDialog sets up the window and the editor listener, and callers
 * read the typed text from the public et_dialog_input field.
 */
package pritero.co.tv.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import pritero.co.base.base.Tool;
import pritero.co.tv.R;

public class MyInputDialog extends Dialog {
    /**
     * Assigned by the Builder after the content view is set, and stays null for a dialog made
     * through the constructors alone.
     */
    public EditText et_dialog_input;
    private Context mConext;

    public MyInputDialog(Context context) {
        super(context);
        this.mConext = context;
    }

    public MyInputDialog(Context context, int themeResId) {
        super(context, themeResId);
        this.mConext = context;
    }

    @Override
    public void show() {
        super.show();
    }


    public static class Builder {
        private MyInputDialog inputDialog;

        public MyInputDialog CreateDialog(Context context) {
            inputDialog = new MyInputDialog(context, R.style.Dialog);
            inputDialog.setCancelable(true);

            final Window window = inputDialog.getWindow();
            // Removing the decor padding lets the MATCH_PARENT size set below cover the whole
            // window with no inset.
            window.getDecorView().setPadding(0, 0, 0, 0);
            window.setGravity(Gravity.CENTER);
            window.setContentView(R.layout.dialog_input);

            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(lp);

            inputDialog.et_dialog_input = (EditText) window.getDecorView().findViewById(R.id.et_dialog_input);
            //设置软键盘完成键的事件监听
            inputDialog.et_dialog_input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                    // Fires for the keyboard Done action or for a hardware Enter press. Only the
                    // key-down event counts, so one press is not handled twice, and event can be
                    // null for IME actions.
                    if (actionId == EditorInfo.IME_ACTION_DONE
                            || (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode() && event.getAction() == KeyEvent.ACTION_DOWN)) {
                        //完成输入，隐藏Dialog
                        String keyword = inputDialog.et_dialog_input.getText().toString();
                        // When Tool.isEmpty reports the input empty, the dialog stays open so the
                        // user can keep typing.
                        if (!Tool.isEmpty(keyword)) {
                            inputDialog.dismiss();
                        }
                    }
                    // Returning false leaves the action unconsumed, so the editor's default
                    // handling still runs.
                    return false;
                }
            });

            return inputDialog;
        }




    }
}
