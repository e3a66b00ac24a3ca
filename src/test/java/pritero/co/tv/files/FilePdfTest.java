/*
 * Checks how the gallery shows PDF files, with ShadowPdfRenderer in place of the platform renderer
 * so that each page yields a picture named after its number. One test opens a two-page PDF from
 * the Files tab and steps through it. The other two start GalleryActivity directly with an intent
 * from show(), as the phone's command would: one replaces a slow document with an image before its
 * page arrives, and the other destroys the gallery while an error dialog is up. pdf() builds the
 * minimal document bytes that both the server and the shadow read.
 */
package pritero.co.tv.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import pritero.co.AndroidHost;
import pritero.co.TestEnv;
import pritero.co.base.entities.GalleryItem;
import pritero.co.tv.R;
import pritero.co.tv.ui.activity.GalleryActivity;
import pritero.co.tv.ui.widget.DialogError;

/** Files and gallery (jobs 13, 14): a PDF file opens page by page. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi", shadows = {ShadowPdfRenderer.class, ShadowPdfRenderer.ShadowPage.class})
public class FilePdfTest {

    @Test
    public void okOpensThePdfOnItsFirstPage_andRightShowsTheSecond() {
        Activity main = AndroidHost.startMainScreen();
        // The md5 names the document on the server; the two pages are counted by the shadow
        // renderer from the /Type /Page objects that pdf(2) writes.
        TestEnv.server().addUserFile(TvSteps.tvId(), "report.pdf", "pdf", pdf(2), "application/pdf", "md5-report");
        TvSteps.phoneSendsFilesToTv();
        TvSteps.filesTab(main, 1);

        AndroidHost.press(main, KeyEvent.KEYCODE_DPAD_RIGHT);
        AndroidHost.press(main, KeyEvent.KEYCODE_DPAD_CENTER);
        GalleryActivity gallery = TvSteps.launched(GalleryActivity.class);
        View shown = gallery.findViewById(R.id.iv_gallery_show);
        // Each page is shown as the picture rendered from it, named after its zero-based number.
        TestEnv.await("page 1", () -> String.valueOf(shown.getTag(R.id.image_tag)).endsWith(".pdf_0.jpg"));
        AndroidHost.press(gallery, KeyEvent.KEYCODE_DPAD_RIGHT);
        TestEnv.await("page 2", () -> String.valueOf(shown.getTag(R.id.image_tag)).endsWith(".pdf_1.jpg"));
    }

    @Test
    public void aPageThatComesAfterTheNextItemShowsIsDropped() throws InterruptedException {
        // The one-page document that the first intent asks for by its md5.
        TestEnv.server().addDocument("md5-late", 1, 10, List.of(pdf(1)));
        ActivityController<GalleryActivity> gallery = Robolectric.buildActivity(GalleryActivity.class, show("pdf", "md5-late", null)).setup();
        String picture = "http://im.cloudhost.example/a.png";
        // A second intent arrives while that document's page is still pending and switches the
        // shown item to an image given by URL.
        gallery.newIntent(show("image", null, picture));
        // Alternating idle and a real 10 ms sleep 300 times gives the late page about three
        // seconds to arrive; had it not been dropped, it would overwrite the tag and the assertion
        // below would fail.
        for (int i = 0; i < 300; i++) {
            TestEnv.idle();
            Thread.sleep(10);
        }
        assertEquals(picture, gallery.get().findViewById(R.id.iv_gallery_show).getTag(R.id.image_tag));
    }

    @Test
    public void leavingTheGalleryClosesItsErrorDialog() {
        // No document is registered under md5-none, so loading fails and the gallery shows a
        // DialogError.
        ActivityController<GalleryActivity> gallery = Robolectric.buildActivity(GalleryActivity.class, show("pdf", "md5-none", null)).setup();
        TestEnv.await("the error", () -> ShadowDialog.getLatestDialog() instanceof DialogError);
        // Runs the activity through its full teardown; afterwards the latest dialog must no longer
        // be showing.
        gallery.pause().stop().destroy();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** The gallery as the phone's command opens it on one item (a document from its first page). */
    private static Intent show(String type, String md5, String url) {
        GalleryItem item = new GalleryItem();
        item.setType(type);
        item.setMd5(md5);
        item.setUrl(url);
        // A document item gets index "0" so that it starts on its first page; an image item has no
        // md5 and so no index.
        item.setIndex(md5 == null ? null : "0");
        ArrayList<GalleryItem> list = new ArrayList<>(List.of(item));
        // The gallery reads the start position as the string "0" and the items from the ArrayList
        // extra named list.
        return new Intent(RuntimeEnvironment.getApplication(), GalleryActivity.class).putExtra("position", "0").putExtra("list", list);
    }

    /** An uncompressed PDF of blank A4 pages. */
    private static byte[] pdf(int pages) {
        // The file is built as text and encoded as ISO-8859-1, one byte per char, so StringBuilder
        // lengths are also the byte offsets the xref table needs.
        StringBuilder out = new StringBuilder("%PDF-1.4\n");
        StringBuilder kids = new StringBuilder();
        // Page objects are numbered from 3, after the catalog (1) and the page tree (2); for 2
        // pages, kids is "3 0 R 4 0 R ".
        for (int i = 0; i < pages; i++)
            kids.append(3 + i).append(" 0 R ");
        String[] objects = new String[2 + pages];
        objects[0] = "<< /Type /Catalog /Pages 2 0 R >>";
        objects[1] = "<< /Type /Pages /Kids [" + kids + "] /Count " + pages + " >>";
        for (int i = 0; i < pages; i++)
            objects[2 + i] = "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] >>";
        int[] offsets = new int[objects.length];
        for (int i = 0; i < objects.length; i++) {
            // The offset is taken before object i + 1 is written, because the xref must point
            // where each object begins.
            offsets[i] = out.length();
            out.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = out.length();
        // The xref covers the free entry 0 plus every object; for 2 pages that is 5 entries,
        // numbered 0 to 4.
        out.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets)
            out.append(String.format("%010d 00000 n \n", offset));
        // startxref points at the xref keyword, whose offset was recorded before the table was
        // written.
        out.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return out.toString().getBytes(StandardCharsets.ISO_8859_1);
    }
}
