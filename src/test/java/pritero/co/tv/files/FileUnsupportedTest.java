package pritero.co.tv.files;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import pritero.co.AndroidHost;
import pritero.co.TestEnv;

/** Files (job 13): a type the TV has no screen for. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
public class FileUnsupportedTest {

    @Test
    public void okOnAFileTheTvCannotOpenShowsTheToast() {
        Activity main = AndroidHost.startMainScreen();
        TestEnv.server().addUserFile(TvSteps.tvId(), "backup.zip", "zip", "http://im.cloudhost.example/backup.zip", null);
        TvSteps.phoneSendsFilesToTv();
        TvSteps.filesTab(main, 1);

        AndroidHost.press(main, KeyEvent.KEYCODE_DPAD_RIGHT);
        AndroidHost.press(main, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(ShadowToast.showedToast("TV暂不支持打开此格式的文件"));
        assertNull(AndroidHost.launchStartedActivity());
    }
}
