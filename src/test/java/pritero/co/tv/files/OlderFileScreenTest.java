/*
 * Opens TvFileActivity after a doc file is added on the server and waits for its one tile. It then
 * deletes the file with Menu followed by OK. Both the grid's adapter and the provider's file table
 * must end up empty, so no row is left for a later sync to show again.
 */
package pritero.co.tv.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import pritero.co.AndroidHost;
import pritero.co.TestEnv;
import pritero.co.base.ContentProvider.ContentData;
import pritero.co.tv.R;
import pritero.co.tv.ui.activity.TvFileActivity;

/**
 * Files (job 13) on the older file screen. A class of its own: the user's files that other
 * classes' tests add stay on the server and would show in its grid.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
public class OlderFileScreenTest {

    @Test
    public void theOlderFileScreen_aFileSyncedThenDeleted_leavesNoRowToComeBack() {
        String tvId = AndroidHost.logIn();
        // Touch mode is off, as with a remote, so that requestFocus on the tile can succeed.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        TestEnv.server().addUserFile(tvId, "new.doc", "doc", "http://im.cloudhost.example/new.doc", null);
        TvFileActivity screen = Robolectric.buildActivity(TvFileActivity.class).setup().get();
        GridView grid = screen.findViewById(R.id.grid_file_list);
        TestEnv.awaitWithClock("the synced file's tile", () -> grid.getChildCount() == 1);

        View tile = grid.getChildAt(0).findViewById(R.id.rlay_file_item);
        assertTrue(tile.requestFocus());
        // Menu and then OK on the focused tile delete the file.
        AndroidHost.dispatchKey(tile, KeyEvent.KEYCODE_MENU);
        AndroidHost.dispatchKey(tile, KeyEvent.KEYCODE_DPAD_CENTER);
        TestEnv.await("the file gone", () -> grid.getAdapter().getCount() == 0);
        // Queries the provider's file table directly; try-with-resources closes the cursor.
        try (Cursor rows = screen.getContentResolver().query(ContentData.FileTableData.URI, null, null, null, null)) {
            assertEquals(0, rows.getCount());
        }
    }
}
