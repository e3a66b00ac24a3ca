package pritero.co.tv.files;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import pritero.co.AndroidHost;
import pritero.co.TestEnv;
import pritero.co.stubserver.StubServer;

/** Files (job 13): deleting a file with the remote control. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
public class FileDeleteTest {

    @Test
    public void menuThenOkDeletesTheFocusedFile_alsoOnTheServer() {
        Activity main = AndroidHost.startMainScreen();
        StubServer server = TestEnv.server();
        String fileId = server.addUserFile(TvSteps.tvId(), "old.doc", "doc", "http://im.cloudhost.example/old.doc", null);
        TvSteps.phoneSendsFilesToTv();
        RecyclerView grid = TvSteps.filesTab(main, 1);

        AndroidHost.press(main, KeyEvent.KEYCODE_DPAD_RIGHT);
        AndroidHost.press(main, KeyEvent.KEYCODE_MENU);
        AndroidHost.press(main, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(0, grid.getAdapter().getItemCount());
        TestEnv.await("the file deleted on the server", () -> {
            try {
                server.getUserFile(TvSteps.tvId(), fileId);
                return false;
            } catch (RuntimeException notFound) {
                return true;
            }
        });
    }
}
