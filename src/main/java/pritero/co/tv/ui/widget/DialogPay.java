/*
 * Shows a payment QR code for the logged-in user, together with a message view that the caller
 * fills. Builder.CreateDialog builds a link carrying the user's id and token from UserManage. It
 * then either loads the cached code image for that link or generates the code on a background
 * thread. The generation callbacks set the image view directly, showing the code or an error
 * image.
 */
package pritero.co.tv.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.io.File;

import pritero.co.base.base.MyApplication;
import pritero.co.base.manage.UserManage;
import pritero.co.base.task.CreateQRcodeAysncTask;
import pritero.co.tv.R;

public class DialogPay extends Dialog {
    private Context mConext;
    private TextView tv_dialogqrcode_msg;
    public DialogPay(Context context) {
        super(context);
        mConext = context;
    }

    public DialogPay(Context context, int theme) {
        super(context, theme);
        mConext = context;
    }

    /**
     * The caller writes the message here. It returns null before CreateDialog has run.
     */
    public TextView getMsgView()
    {
        return tv_dialogqrcode_msg;
    }


    @Override
    public void show() {
        super.show();
    }

    public static class Builder{
        private DialogPay codeDialog;

        public DialogPay CreateDialog(Context context){
            codeDialog = new DialogPay(context,R.style.Dialog);
            codeDialog.setCancelable(true);

            final Window dialogWindow = codeDialog.getWindow();
            dialogWindow.getDecorView().setPadding(0, 0, 0, 0);

            dialogWindow.setGravity(Gravity.CENTER);
            // The content must be set before the findViewById calls below, because they search the
            // decor view.
            dialogWindow.setContentView(R.layout.dialog_qrcode);
            WindowManager.LayoutParams lay = dialogWindow.getAttributes();
            lay.width = WindowManager.LayoutParams.MATCH_PARENT; //设置宽度
            lay.height = WindowManager.LayoutParams.MATCH_PARENT; //设置高度
            dialogWindow.setAttributes(lay);

            codeDialog.tv_dialogqrcode_msg = (TextView)dialogWindow.getDecorView().findViewById(R.id.tv_dialogqrcode_msg);

            final ImageView iv_dialogqrcode_img = (ImageView)dialogWindow.getDecorView().findViewById(R.id.iv_dialogqrcode_img);

            // Both query values come from the current login result, so the link, and with it the
            // cached file name, changes whenever the user or token changes.
            String url = "http://enterprise.pay.example/#/scanpay/telephonefare?uid=" + UserManage.getInstance().getLocalUser().getLoginResult().getId() +
                    "&token=" + UserManage.getInstance().getLocalUser().getLoginResult().getToken();
            // The code image is cached in the app's private files directory, one file per link, so
            // another user or a new token gets a code of its own.
            String filePath = context.getFilesDir() + "/payQRcode" + url.hashCode() + ".jpg";
            File file = new File(filePath);
            // While the link's cached file exists it is shown as is. The code is only generated
            // when the file is missing. The load goes through the application context rather than
            // the dialog's context.
            if(file.exists())
            {
                Glide.with(MyApplication.getAppContext()).load(filePath).into(iv_dialogqrcode_img);
            } else {
                //在线程中创建二维码，并返回二维码图片
                new CreateQRcodeAysncTask(url, filePath,new CreateQRcodeAysncTask.OnCreateListener() {
                    @Override
                    public void onSuccess(Bitmap bitmap) {
                        iv_dialogqrcode_img.setImageBitmap(bitmap);
                    }
                    @Override
                    public void onError(Throwable ex) {
                        iv_dialogqrcode_img.setImageResource(R.mipmap.slideloaderror);
                    }
                }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            return codeDialog;
        }
    }
}
