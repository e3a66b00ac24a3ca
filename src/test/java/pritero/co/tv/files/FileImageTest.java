/*
 * Drives the Files tab of a logged-in main screen into the gallery. Two PNGs are added on the stub
 * server, and the phone's send-files command makes them appear in the grid. D-pad presses then
 * pick the older file and open it. The test checks which image URL the gallery's view carries in
 * its image tag, before and after OK starts the slide show.
 */
package pritero.co.tv.files;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import pritero.co.AndroidHost;
import pritero.co.TestEnv;
import pritero.co.stubserver.StubServer;
import pritero.co.tv.R;
import pritero.co.tv.ui.activity.GalleryActivity;

/** Files and gallery (jobs 13, 14): an image file opens in the gallery. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
public class FileImageTest {

    @Test
    public void okOpensTheImageInTheGallery_andRightMovesToTheNextImageOnceOkStartsTheSlideShow() {
        Activity main = AndroidHost.startMainScreen();
        StubServer server = TestEnv.server();
        String one = url(server.addUserFile(TvSteps.tvId(), "one.png", "png", new byte[]{1}, "image/png", null));
        String two = url(server.addUserFile(TvSteps.tvId(), "two.png", "png", new byte[]{2}, "image/png", null));
        TvSteps.phoneSendsFilesToTv();
        TvSteps.filesTab(main, 2);

        // The grid shows the newest first; the gallery lists the images oldest first.
        AndroidHost.press(main, KeyEvent.KEYCODE_DPAD_RIGHT);
        // The first press enters the grid on the newest tile (two.png); this second one moves to
        // the older one.png, which is the first image in the gallery's list.
        AndroidHost.press(main, KeyEvent.KEYCODE_DPAD_RIGHT);
        AndroidHost.press(main, KeyEvent.KEYCODE_DPAD_CENTER);
        GalleryActivity gallery = TvSteps.launched(GalleryActivity.class);
        View shown = gallery.findViewById(R.id.iv_gallery_show);
        assertEquals(one, shown.getTag(R.id.image_tag));

        // Right alone does not page yet, so the tag must still hold one's URL; only after OK
        // starts the slide show does Right advance to two.
        AndroidHost.press(gallery, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("before the slide show", one, shown.getTag(R.id.image_tag));
        AndroidHost.press(gallery, KeyEvent.KEYCODE_DPAD_CENTER);
        AndroidHost.press(gallery, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(two, shown.getTag(R.id.image_tag));
    }

    /**
     * Looks the stored file up by id to get the URL the server gave it, which is the value the
     * gallery puts in the view's image tag.
     */
    private static String url(String fileId) {
        return TestEnv.server().getUserFile(TvSteps.tvId(), fileId).get("url").getAsString();
    }
}
