/*
 * Opens a zip file from the Files tab and checks that the TV shows its unsupported-format toast
 * and starts no activity. It then sends a newer file of an unknown type and checks that the grid's
 * first tile now names it and shows empty icon text.
 */
package pritero.co.tv.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import pritero.co.AndroidHost;
import pritero.co.TestEnv;
import pritero.co.tv.R;

/** Files (job 13): a type the TV has no screen for. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
public class FileUnsupportedTest {

    @Test
    public void okOnAFileTheTvCannotOpenShowsTheToast() {
        Activity main = AndroidHost.startMainScreen();
        TestEnv.server().addUserFile(TvSteps.tvId(), "backup.zip", "zip", "http://im.cloudhost.example/backup.zip", null);
        TvSteps.phoneSendsFilesToTv();
        RecyclerView grid = TvSteps.filesTab(main, 1);

        AndroidHost.press(main, KeyEvent.KEYCODE_DPAD_RIGHT);
        AndroidHost.press(main, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(ShadowToast.showedToast("TV暂不支持打开此格式的文件"));
        // Null here means OK on the zip started nothing.
        assertNull(AndroidHost.launchStartedActivity());

        // a newer file of a type nobody knows takes the first tile, the one that showed the zip
        TestEnv.server().addUserFile(TvSteps.tvId(), "notes.xyz", "xyz", "http://im.cloudhost.example/notes.xyz", null);
        TvSteps.phoneSendsFilesToTv();
        // awaitWithClock is used because the grid refreshes only a second after the file table
        // changes, so the clock must move.
        TestEnv.awaitWithClock("2 files in the grid", () -> grid.getChildCount() == 2);
        assertEquals("notes.xyz", ((TextView) grid.getChildAt(0).findViewById(R.id.tv_file_name)).getText().toString());
        // The icon view is a TextView, and for a type with no known icon its text is empty.
        assertEquals("", ((TextView) grid.getChildAt(0).findViewById(R.id.iv_file_icon)).getText().toString());
    }
}
