/*
 * Inflates the pad layout, wires each digit button and the delete button to inputDigit and
 * deleteDigit, and routes the remote's digit and DEL keys to the same two methods from
 * dispatchKeyEvent. Both methods edit the TextView given to setInputView and then call the
 * listener, so setInputView has to come first: until then every key press is dropped and the
 * listener is not called either.
 */
package pritero.co.tv.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import pritero.co.tv.R;

/**
 * 数字键盘: the keys 0-9 and a delete key (layout view_number_key). Each key press edits the
 * bound input view, which holds at most maxLength digits, and is then reported to the listener.
 * The remote's own digit keys and DEL work the same while a key of the pad has focus.
 */
public class NumberKeyView extends RelativeLayout {

    /**
     * keyNum reported for the delete key (one digit removed, or all on a long press).
     */
    private static final int KEY_DELETE = -1;

    /**
     * The index in this array is the digit a button enters, so the ids must stay in the order 0 to
     * 9.
     */
    private static final int[] DIGIT_IDS = {
            R.id.btn_numkey_0, R.id.btn_numkey_1, R.id.btn_numkey_2, R.id.btn_numkey_3,
            R.id.btn_numkey_4, R.id.btn_numkey_5, R.id.btn_numkey_6, R.id.btn_numkey_7,
            R.id.btn_numkey_8, R.id.btn_numkey_9};

    private TextView inputView; // 输入显示框
    private int maxLength;      // 最大输入长度
    private NumberKeyListener keyListener;
    private View btnFour;

    public NumberKeyView(Context context) {
        super(context);
        initView(context);
    }

    public NumberKeyView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NumberKeyView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_number_key, this, true);

        for (int i = 0; i < DIGIT_IDS.length; i++) {
            // A final copy of the loop index lets each click listener keep its own digit.
            final int digit = i;
            View key = findViewById(DIGIT_IDS[i]);
            key.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    inputDigit(digit);
                }
            });
        }
        // The 4 button already has its digit listener from the loop above; this reference only
        // serves setBtnFourFocusable.
        btnFour = findViewById(R.id.btn_numkey_4);

        View btnDelete = findViewById(R.id.btn_numkey_del);
        btnDelete.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteDigit(false);
            }
        });
        // Returning true consumes the long press, so no ordinary click, and with it no extra
        // single delete, follows on release.
        btnDelete.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                deleteDigit(true);
                return true;
            }
        });
    }

    /**
     * 绑定输入显示框
     *
     * @param inputView the view whose text the keys edit
     * @param maxLength digits beyond this length are ignored
     */
    public void setInputView(TextView inputView, int maxLength) {
        this.inputView = inputView;
        this.maxLength = maxLength;
    }

    public void setKeyListener(NumberKeyListener keyListener) {
        this.keyListener = keyListener;
    }

    /**
     * Makes the "4" key focusable and gives it the focus (the pad's entry point from the list).
     */
    public void setBtnFourFocusable() {
        btnFour.setFocusable(true);
        btnFour.requestFocus();
    }

    /**
     * Both DOWN and UP of a digit or DEL are consumed, so neither reaches the focused button, but
     * the edit happens once, on DOWN. Every other key, the arrows included, takes the usual path.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                // Key codes 0 to 9 are consecutive, so KEYCODE_7 minus KEYCODE_0 gives 7.
                inputDigit(keyCode - KeyEvent.KEYCODE_0);
            }
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DEL) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                deleteDigit(false);
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    private void inputDigit(int digit) {
        if (inputView == null)
            return;
        String text = inputView.getText().toString();
        // With maxLength 3 and text "123", pressing 5 leaves the text as it is, yet the listener
        // still hears 5.
        if (text.length() < maxLength) {
            inputView.setText(text + digit);
        }
        if (keyListener != null) {
            keyListener.onKeySelected(digit);
        }
    }

    private void deleteDigit(boolean all) {
        if (inputView == null)
            return;
        String text = inputView.getText().toString();
        // On empty text nothing changes, but the listener is still told of the delete.
        if (text.length() > 0) {
            inputView.setText(all ? "" : text.substring(0, text.length() - 1));
        }
        if (keyListener != null) {
            keyListener.onKeySelected(KEY_DELETE);
        }
    }

    /**
     * 按键回调: keyNum is the digit pressed, or -1 for delete; the input view is already updated.
     */
    public interface NumberKeyListener {
        void onKeySelected(int keyNum);
    }
}
