/*
 * Checks that strokes stored as session messages are drawn over an image in the gallery, and that
 * one stroke goes away once its message turns "system". The test logs in, binds a phone, uploads a
 * white PNG, and creates a session with the phone as master and the TV as a member. It then posts
 * two stroke messages, and the phone's showgallery command opens the image with its fileId and
 * sessionId. Colours are read at fractional points from the bitmap of the stroke layer, with
 * native graphics so that pixels are really drawn.
 */
package pritero.co.tv.files;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;

import pritero.co.AndroidHost;
import pritero.co.TestEnv;
import pritero.co.Phone;
import pritero.co.stubserver.StubServer;
import pritero.co.tv.R;
import pritero.co.tv.ui.activity.GalleryActivity;

/** Gallery (job 14): the strokes drawn on a file, kept as messages of its annotation session. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
public class GalleryAnnotationsTest {

    /**
     * A pixel with no stroke reads as fully transparent, value 0.
     */
    private static final int NONE = Color.TRANSPARENT;

    @Test
    public void theFilesStrokesAreDrawnOverIt_andASystemMessageRemovesOne() {
        String tvId = AndroidHost.logIn();
        Phone phone = TvSteps.bindPhone("Anna");
        String phoneId = phone.id;
        StubServer server = TestEnv.server();
        String fileId = server.addUserFile(tvId, "plan.png", "png", png(), "image/png", null);
        String url = server.getUserFile(tvId, fileId).get("url").getAsString();
        String sessionId = server.createSession(phoneId, "plan.png", "mark", null);
        server.addSessionMember(sessionId, phoneId, "master");
        server.addSessionMember(sessionId, tvId, null);
        // A red horizontal stroke across the middle, from (0.1, 0.5) to (0.9, 0.5); its message id
        // is kept so it can be erased later.
        String across = server.addSessionMessage(sessionId, phoneId, "mark", stroke(fileId, "#ff0000", 0.1f, 0.5f, 0.9f, 0.5f));
        // A blue vertical stroke at x 0.3, from y 0.1 to 0.9, crossing the red one at (0.3, 0.5).
        server.addSessionMessage(sessionId, phoneId, "mark", stroke(fileId, "#0000ff", 0.3f, 0.1f, 0.3f, 0.9f));

        phone.send(TvSteps.tv("{\"action\":\"showgallery\",\"position\":\"0\",\"list\":[{\"type\":\"image\",\"url\":\""
                + url + "\",\"fileId\":\"" + fileId + "\",\"sessionId\":\"" + sessionId + "\"}]}"));
        GalleryActivity gallery = TvSteps.launched(GalleryActivity.class);
        ImageView strokes = gallery.findViewById(R.id.iv_gallery_paint);
        TestEnv.await("the strokes", () -> strokes.getDrawable() != null);
        // (0.5, 0.5) lies only on the red line, (0.3, 0.2) only on the blue one, and (0.7, 0.2) on
        // neither.
        assertEquals(Color.RED, at(strokes, 0.5f, 0.5f));
        assertEquals(Color.BLUE, at(strokes, 0.3f, 0.2f));
        assertEquals(NONE, at(strokes, 0.7f, 0.2f));

        // The phone erases the red stroke: its message turns "system", and the session's members
        // are told to sync.
        server.updateSessionMessage(sessionId, across, "system", null);
        // The sync names the session with the group_ prefix in front of its id.
        phone.send("{\"syncs\":[{\"type\":\"1\",\"sessionId\":\"group_" + sessionId + "\"}]}");
        TestEnv.await("the red stroke gone", () -> at(strokes, 0.5f, 0.5f) == NONE);
        assertEquals(Color.BLUE, at(strokes, 0.3f, 0.2f));
    }

    /** A stroke from (x1, y1) to (x2, y2), as fractions of the picture. */
    private static String stroke(String fileId, String color, float x1, float y1, float x2, float y2) {
        return "{\"type\":\"stroke\",\"fileId\":\"" + fileId + "\",\"color\":\"" + color + "\",\"points\":[{\"x\":" + x1
                + ",\"y\":" + y1 + "},{\"x\":" + x2 + ",\"y\":" + y2 + "}]}";
    }

    /** The colour drawn at a point given as fractions of the picture. */
    private static int at(ImageView view, float x, float y) {
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // Fractions are scaled to pixel indices and truncated: on a 200 by 100 bitmap, (0.3, 0.2)
        // is pixel (60, 20).
        return bitmap.getPixel((int) (bitmap.getWidth() * x), (int) (bitmap.getHeight() * y));
    }

    private static byte[] png() {
        // The file's picture is a white 200 by 100 PNG; the strokes are drawn in the separate
        // paint view.
        Bitmap picture = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.WHITE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
