/*
 * Full-screen dialog that shows the text given to setContent and one confirm button. Pressing the
 * button dismisses the dialog and then calls the OnSendsmsButtonClick callback, if one was given.
 */
package pritero.co.tv.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import pritero.co.tv.R;

public class DialogCallSendSms extends Dialog {
    private View contentView;
    private TextView tv_sendsms_content;

    public DialogCallSendSms(@NonNull Context context, final OnSendsmsButtonClick listener) {
        super(context, R.style.Dialog);
        contentView = LayoutInflater.from(context).inflate(R.layout.dialog_call_sendsms, null);
        tv_sendsms_content = (TextView) contentView.findViewById(R.id.tv_sendsms_content);
        View btn_sendsms_ok = contentView.findViewById(R.id.btn_sendsms_ok);
        btn_sendsms_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the callback runs, so the callback sees it
                // already closed.
                dismiss();
                if (listener != null){
                    listener.onButtonClick();
                }
            }
        });
    }

    public void setContent(String content){
        tv_sendsms_content.setText(content);
    }

    /**
     * The layout is attached only here, after show(), and the window is then stretched to
     * MATCH_PARENT in both directions.
     */
    public void showSendSmsDialog() {
        show();
        setContentView(contentView);//将自定义的View显示在该Dialog上
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();//获取布局参数
        params.width = LinearLayout.LayoutParams.MATCH_PARENT;
        params.height = LinearLayout.LayoutParams.MATCH_PARENT;
        window.setAttributes(params);
    }

    public interface OnSendsmsButtonClick{
        void onButtonClick();
    }

}
