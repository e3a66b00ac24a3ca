/*
 * Helpers the call tests share for working with AVCallGroupActivity. They wait for the app to
 * start the screen and then launch it with the same intent. They also read the names on its video
 * tiles, and click its controls with the main looper drained afterward.
 */
package pritero.co.tv.call;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import pritero.co.TestEnv;
import pritero.co.tv.R;
import pritero.co.tv.ui.activity.AVCallGroupActivity;

/** The call screen as the call tests meet it. */
final class CallScreen {

    /** Launches the call screen once the app starts it, keeping its controller to end it as Android would. */
    static ActivityController<AVCallGroupActivity> awaitStarted() {
        Application app = (Application) RuntimeEnvironment.getApplication();
        // peek only looks; the getNextStartedActivity call after it takes the intent off the
        // queue, so a later awaitStarted waits for a newer start.
        TestEnv.await("the call screen started", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(AVCallGroupActivity.class.getName(), intent.getComponent().getClassName());
        // Building the activity with the app's own intent passes that intent's extras to the
        // screen.
        return Robolectric.buildActivity(AVCallGroupActivity.class, intent).setup();
    }

    /** The names the screen's video tiles show ("" for a tile not yet named). */
    static List<String> tiles(Activity screen) {
        List<String> names = new ArrayList<>();
        collectTiles(screen.findViewById(R.id.rlay_avcall_main), names);
        return names;
    }

    /**
     * Walks the view tree depth-first in child order, so names come back in layout order; a name
     * view nested anywhere below the root counts.
     */
    private static void collectTiles(View v, List<String> names) {
        if (v.getId() == R.id.tv_avcall_item_name) {
            names.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collectTiles(((ViewGroup) v).getChildAt(i), names);
            }
        }
    }

    /** OK on a menu item or button of the screen. */
    static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        // Runs whatever the click posted before the caller checks the result.
        TestEnv.idle();
    }
}
