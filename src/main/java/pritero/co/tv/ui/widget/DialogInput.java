/*
 * Builds a full-screen input dialog and hands its title, text field and OK button to the caller
 * through getters. The caller fills the title and wires the button. The dialog adds no behavior of
 * its own beyond hiding a second input field in the shared layout.
 */
package pritero.co.tv.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import pritero.co.tv.R;

public class DialogInput extends Dialog {
    private Context mConext;
    private TextView tv_dialoginput_title;
    private EditText et_dialoginput_edit;
    private Button btn_dialoginput_ok;
    public DialogInput(Context context) {
        super(context);
        mConext = context;
    }

    public DialogInput(Context context, int theme) {
        super(context, theme);
        mConext = context;
    }

    /**
     * Returns null until Builder.CreateDialog has looked the view up. The same holds for the other
     * two getters.
     */
    public TextView getTilteView()
    {
        return tv_dialoginput_title;
    }

    public EditText getInputView() {
        return et_dialoginput_edit;
    }

    public Button getBtnView()
    {
        return btn_dialoginput_ok;
    }

    @Override
    public void show() {
        super.show();
    }

    public static class Builder{
        private DialogInput inputDialog;

        public DialogInput CreateDialog(Context context){
            inputDialog = new DialogInput(context,R.style.Dialog);
            // Cancelable, so the back key closes the dialog without any button press.
            inputDialog.setCancelable(true);

            final Window dialogWindow = inputDialog.getWindow();
            dialogWindow.getDecorView().setPadding(0, 0, 0, 0);

            dialogWindow.setGravity(Gravity.CENTER);
            // The content must be set before the findViewById calls below, because they search the
            // decor view that this call fills.
            dialogWindow.setContentView(R.layout.dialog_input);
            WindowManager.LayoutParams lay = dialogWindow.getAttributes();
            // Both dimensions fill the screen, so the visible box's size and placement come from
            // the layout.
            lay.width = WindowManager.LayoutParams.MATCH_PARENT; //设置宽度
            lay.height = WindowManager.LayoutParams.MATCH_PARENT; //设置高度
            dialogWindow.setAttributes(lay);

            inputDialog.tv_dialoginput_title = (TextView)dialogWindow.getDecorView().findViewById(R.id.tv_dialoginput_title);
            inputDialog.et_dialoginput_edit = (EditText) dialogWindow.getDecorView().findViewById(R.id.et_dialoginput_edit);
            inputDialog.btn_dialoginput_ok = (Button) dialogWindow.getDecorView().findViewById(R.id.btn_dialoginput_ok);
            // The layout's other field is MyInputDialog's, which this dialog never reads.
            dialogWindow.getDecorView().findViewById(R.id.et_dialog_input).setVisibility(View.GONE);

            return inputDialog;
        }
    }

}
