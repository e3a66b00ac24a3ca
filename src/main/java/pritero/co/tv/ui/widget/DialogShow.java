/*
 * Shows a QR code for a URL in a fixed-size dialog. The Builder starts generating the bitmap on a
 * background thread as soon as it is constructed. The result comes back through a Handler message,
 * which sets it into the image view that create() looked up.
 */
package pritero.co.tv.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import pritero.co.base.base.Tool;
import pritero.co.base.task.CreateQRcodeAysncTask;
import pritero.co.tv.R;

public class DialogShow extends Dialog {
    public DialogShow(Context context) {
        super(context);
    }

    public DialogShow(Context context, int theme) {
        super(context, theme);
    }

    public static class Builder{
        private Context context;
        private ImageView img2;

        public Builder(Context context, String url){
            this.context = context;
            // No file path is passed. A failed generation is ignored, and the image view keeps the
            // layout's content.
            new CreateQRcodeAysncTask(url, null, new CreateQRcodeAysncTask.OnCreateListener() {
                @Override
                public void onError(Throwable throwable) {

                }

                @Override
                public void onSuccess(Bitmap bitmap) {
                    // Passing the bitmap as a message moves the view update onto the Handler's
                    // thread instead of the thread that delivered the result.
                    myHandler.obtainMessage(10000, bitmap).sendToTarget();
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        public DialogShow create(){
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final DialogShow dialog = new DialogShow(context,R.style.Dialog);
            View layout = inflater.inflate(R.layout.show_dialog, null);

            img2 = (ImageView) layout.findViewById(R.id.iv_showdialog_img2);

            dialog.addContentView(layout, new RelativeLayout.LayoutParams(
                    Tool.getDimenWidth(context, 1200), Tool.getDimenhight(context, 720)));


            return dialog;
        }
        /**
         * A field initializer, so the Handler exists before the constructor body starts the task.
         * With no Looper argument it is bound to the thread that constructs the Builder. img2 is
         * only assigned in create(), so create() must run before the bitmap arrives.
         */
        private Handler myHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if(msg.what == 10000)
                {
                    img2.setImageBitmap((Bitmap)msg.obj);
                }
                return false;
            }
        });
    }
}
