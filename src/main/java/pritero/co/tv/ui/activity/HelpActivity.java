/*
 * Only inflates activity_help: everything shown comes from that layout, and the activity keeps no
 * state and registers nothing, so it needs no teardown.
 */
package pritero.co.tv.ui.activity;

import android.app.Activity;
import android.os.Bundle;

import pritero.co.tv.R;

/**
 * 类描述：键盘帮助. Opened by the dial pad's keyboard help (no extras); shows how to enter a
 * number with the on-screen keys or the remote's digit keys. BACK closes it.
 */
public class HelpActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
    }
}
