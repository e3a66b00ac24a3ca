/*
 * Builds a two-button confirmation dialog from values collected by a Builder. Callers set the
 * title, message, button texts and listeners, then call create. create inflates the dialog_choice
 * layout into a dialog styled with R.style.Dialog, wires both buttons and returns the dialog
 * without showing it. Each button runs its listener, if one is set, and then dismisses the dialog.
 */
package pritero.co.tv.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import pritero.co.tv.R;

public class ChoiceDialog extends Dialog {
    public ChoiceDialog(Context context) {
        super(context);
    }

    public ChoiceDialog(Context context, int theme) {
        super(context, theme);
    }

    /**
     * Fields stay null until a setter runs, and create reads only what is set at that moment, so
     * every setter must be called before create. setNegativeButton is the only setter that returns
     * the builder, so calls can be chained only after it, for example
     * builder.setNegativeButton(text, l).create().
     */
    public static class Builder {
        private Context context;
        private String title;
        private String message;
        private String positiveButtonText;
        private String negativeButtonText;

        private DialogInterface.OnClickListener positiveButtonClickListener;
        private DialogInterface.OnClickListener negativeButtonClickListener;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Set the Dialog message from String
         *
         * @param message
         */
        public void setMessage(String message) {
            this.message = message;
        }

        /**
         * Set the Dialog title from String
         *
         * @param title
         */
        public void setTitle(String title) {
            this.title = title;
        }

        /**
         * Set the positive button text and its listener
         *
         * @param positiveButtonText
         */
        public void setPositiveButton(String positiveButtonText,
                                         DialogInterface.OnClickListener listener) {
            this.positiveButtonText = positiveButtonText;
            this.positiveButtonClickListener = listener;
        }

        /**
         * Set the negative button text and its listener
         *
         * @param negativeButtonText
         * @return
         */
        public Builder setNegativeButton(String negativeButtonText,
                                         DialogInterface.OnClickListener listener) {
            this.negativeButtonText = negativeButtonText;
            this.negativeButtonClickListener = listener;
            return this;
        }

        public ChoiceDialog create() {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Both click handlers capture this same reference, so they can pass it to the
            // listeners and dismiss it.
            final ChoiceDialog dialog = new ChoiceDialog(context, R.style.Dialog);
            View layout = inflater.inflate(R.layout.dialog_choice, null);
            dialog.addContentView(layout, new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.FILL_PARENT,
                    RelativeLayout.LayoutParams.FILL_PARENT));

            // set the dialog title
            TextView titleTv = (TextView) layout.findViewById(R.id.title);
            titleTv.setText(title);

            // set the confirm button
            Button positButton = (Button) layout.findViewById(R.id.positiveButton);
            positButton.setBackground(ButtonBgSelector.getSelector());
            // With null text, the button keeps the text defined in the layout.
            if (positiveButtonText != null) {
                positButton.setText(positiveButtonText);
            }
            positButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (positiveButtonClickListener != null) {
                        // The listener receives BUTTON_POSITIVE as its which argument, so a single
                        // DialogInterface.OnClickListener can serve both buttons by checking that
                        // value.
                        positiveButtonClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                    }
                    // Dismissal happens after the listener and also when no listener was set, so
                    // any press of this button closes the dialog.
                    dialog.dismiss();
                }
            });

            // set the cancel button
            Button negaButton = (Button) layout.findViewById(R.id.negativeButton);
            negaButton.setBackground(ButtonBgSelector.getSelector());
            if (negativeButtonText != null) {
                negaButton.setText(negativeButtonText);
            }
            negaButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (negativeButtonClickListener != null) {
                        // Mirrors the positive button but passes BUTTON_NEGATIVE, so a shared
                        // listener can tell the two buttons apart.
                        negativeButtonClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                    }
                    dialog.dismiss();
                }
            });

            // set the content message
            if (message != null) {
                TextView msgTv = (TextView) layout.findViewById(R.id.message);
                msgTv.setText(message);
            } else {
                layout.findViewById(R.id.message).setVisibility(View.GONE);
            }
            dialog.setContentView(layout);
            // Returned unshown, so the caller must call show on it.
            return dialog;
        }
    }
}
