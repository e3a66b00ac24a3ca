/*
 * Two-button confirm dialog built through the nested Builder. The setters store the title,
 * message, button texts and DialogInterface listeners, and create() inflates the layout, sizes the
 * window and wires the buttons. Each button calls its listener, if any, with the matching
 * BUTTON_POSITIVE or BUTTON_NEGATIVE constant and then dismisses the dialog.
 */
package pritero.co.tv.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import pritero.co.base.base.MyApplication;
import pritero.co.base.base.Tool;
import pritero.co.tv.R;

public class DialogChoice extends Dialog {

	public DialogChoice(Context context) {
		super(context);
	}

	public DialogChoice(Context context, int theme) {
		super(context, theme);
	}

	public static class Builder{

		private Context context;
		private String message;
		private String title;
		private String positiveButtonText;
		private String negativeButtonText;
		private OnClickListener positiveButtonClickListener;
		private OnClickListener negativeButtonClickListener;

		public Builder (Context context){
			this.context = context;
		}

		public void setMessage(String message){
			this.message = message;
		}

		public void setTitle(String tile){
			this.title = tile;
		}

		/**
		 * If Tool.isEmpty reports the text empty, the earlier text is kept, or the layout's own
		 * label if none was set. The listener is replaced in every case, null included.
		 */
		public void setPositiveButton(String positiveButtonText, OnClickListener listener){
			if (!Tool.isEmpty(positiveButtonText)){
				this.positiveButtonText = positiveButtonText;
			}
			this.positiveButtonClickListener = listener;
		}

		public void setNegativeButton(String negativeButtonText, OnClickListener listener){
			if (!Tool.isEmpty(negativeButtonText)){
				this.negativeButtonText = negativeButtonText;
			}
			this.negativeButtonClickListener = listener;
		};

		/**
		 * The window is half the screen wide and two fifths of it tall: on 1920x1080 that is
		 * 960x432. The title is set even when null, and a null message hides the message view.
		 */
		public DialogChoice create(){
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// 指定自定义样式
			final DialogChoice dialog = new DialogChoice(context, R.style.Dialog);
			View layout = inflater.inflate(R.layout.dialog_choice, null);
			dialog.addContentView(layout, new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT));

			/*
			 * 获取Window对象，通过Window对象设置dialog的样式
			 */
			Window window = dialog.getWindow();
			/* 设置窗体显示前的一些属性 */
			WindowManager.LayoutParams lp = window.getAttributes();
			lp.alpha = 1f;										// 完全不透明
			lp.gravity = Gravity.CENTER_HORIZONTAL;				// 水平居中
			lp.width = MyApplication.getAppContext().getResources().getDisplayMetrics().widthPixels / 2;	// 宽度为屏幕的一半
			lp.height = 2 * MyApplication.getAppContext().getResources().getDisplayMetrics().heightPixels / 5;// 高度为屏幕的2/5
			lp.y=0;
			lp.x=0;
			window.setAttributes(lp);
			window.getDecorView().setPadding(0, 0, 0, 0);
			// The decor view's minimum width is set to the full screen width.
			window.getDecorView().setMinimumWidth(context.getResources().getDisplayMetrics().widthPixels);

			// 设置标题
			((TextView) layout.findViewById(R.id.title)).setText(title);
			// 设置确定按钮
			Button sureBtn = ((Button) layout.findViewById(R.id.positiveButton));
			if (positiveButtonText != null) {
				sureBtn.setText(positiveButtonText);
			}
			sureBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(positiveButtonClickListener != null){
						positiveButtonClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
					}
					// The dialog is dismissed after the listener returns, so the listener still
					// receives it open.
					dialog.dismiss();
				}
			});

			// 设置取消按钮
			Button cancelBtn = ((Button) layout.findViewById(R.id.negativeButton));
			if (negativeButtonText != null) {
				cancelBtn.setText(negativeButtonText);
			}
			cancelBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (negativeButtonClickListener != null){
						negativeButtonClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
					}
					dialog.dismiss();
				}
			});

			// 设置内容消息
			if(message != null){
				((TextView) layout.findViewById(R.id.message)).setText(message);
			}else{
				layout.findViewById(R.id.message).setVisibility(View.GONE);
			}
			dialog.setContentView(layout);
			return dialog;
		}
	}
}
