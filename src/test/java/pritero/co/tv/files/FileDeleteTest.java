/*
 * Deletes files with remote keys in two places. One is the Files tab grid, where the file must
 * also disappear on the stub server. The other is the file dialog, where deleting the last item
 * must move the focus back one item. Both tests put the files on the server first and then reach
 * the file through key presses.
 */
package pritero.co.tv.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import pritero.co.AndroidHost;
import pritero.co.TestEnv;
import pritero.co.stubserver.StubServer;
import pritero.co.tv.R;
import pritero.co.tv.manage.TvFileManage;
import pritero.co.tv.ui.widget.DialogTvFile;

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

        // RIGHT, MENU and CENTER in turn reach the file, open its menu and confirm the delete. The
        // grid is expected to be empty at once.
        AndroidHost.press(main, KeyEvent.KEYCODE_DPAD_RIGHT);
        AndroidHost.press(main, KeyEvent.KEYCODE_MENU);
        AndroidHost.press(main, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(0, grid.getAdapter().getItemCount());
        // Any RuntimeException from the server's getUserFile is taken to mean the file is gone.
        TestEnv.await("the file deleted on the server", () -> {
            try {
                server.getUserFile(TvSteps.tvId(), fileId);
                return false;
            } catch (RuntimeException notFound) {
                return true;
            }
        });
    }

    @Test
    public void inTheCallsFileDialog_deletingAFileFurtherDownMovesTheFocusToTheOneBefore() {
        AndroidHost.logIn();
        for (int i = 0; i < 30; i++)
            TestEnv.server().addUserFile(TvSteps.tvId(), "page" + i + ".pdf", "pdf", null, null);
        // The sync is started by hand and awaited until all 30 files are held.
        TvFileManage.getInstance().updataServiceData();
        TestEnv.await("the files synced", () -> TvFileManage.getInstance().getTvFile().size() == 30);
        DialogTvFile dialog = new DialogTvFile.Builder().create(Robolectric.buildActivity(Activity.class).setup().get());
        dialog.show();
        RecyclerView grid = dialog.findViewById(R.id.recview_dialogfile_list);
        grid.scrollToPosition(29);
        // Advancing the clock lets the scroll lay out position 29, so findViewByPosition can
        // return it.
        AndroidHost.advanceClock(100);
        View last = grid.getLayoutManager().findViewByPosition(29).findViewById(R.id.rlay_file_item);
        last.requestFocus();
        AndroidHost.dispatchKey(last, KeyEvent.KEYCODE_MENU);
        AndroidHost.dispatchKey(last, KeyEvent.KEYCODE_DPAD_CENTER);
        // Deleting position 29 leaves 28 as the last item, and the focus is expected there.
        assertTrue(grid.getLayoutManager().findViewByPosition(28).hasFocus());
    }
}
