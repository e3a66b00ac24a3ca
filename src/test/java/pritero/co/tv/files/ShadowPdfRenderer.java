/*
 * Robolectric shadows for PdfRenderer and its Page. The constructor reads the whole descriptor,
 * rejects data that does not begin with %PDF-, and counts /Type /Page objects as pages. openPage
 * builds a real Page through its constructor, which the inner shadow turns into a no-op. Every
 * page reports 595 by 842 and renders nothing, so the bitmap stays as the caller made it.
 */
package pritero.co.tv.files;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * PdfRenderer has no native part under Robolectric (sdk 35): this one reads the page count of an
 * uncompressed PDF ("/Type /Page" objects) and renders every page as a white A4 sheet.
 */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    @RealObject
    private PdfRenderer real;
    /**
     * The number of page objects found; it stays 0 for data with none, and openPage then rejects
     * every index.
     */
    private int pageCount;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        // The renderer owns the descriptor: it is read and closed at once (Robolectric's
        // ParcelFileDescriptor.close needs java.io opened to reflection).
        byte[] data;
        try (FileInputStream in = new FileInputStream(input.getFileDescriptor())) {
            data = in.readAllBytes();
        }
        String text = new String(data, StandardCharsets.ISO_8859_1);
        if (!text.startsWith("%PDF-"))
            throw new IOException("not a PDF");
        // The lookahead stops /Type /Pages, the page tree, from matching; for pdf(2) in
        // FilePdfTest that leaves 2 matches.
        Matcher m = Pattern.compile("/Type\\s*/Page(?![A-Za-z])").matcher(text);
        while (m.find())
            pageCount++;
    }

    @Implementation
    protected int getPageCount() {
        return pageCount;
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        // Valid indices run from 0 to pageCount - 1.
        if (index < 0 || index >= pageCount)
            throw new IllegalArgumentException("Invalid page index");
        // Page's constructor is not public, so it is called by reflection with the real renderer
        // and the index.
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, real), ClassParameter.from(int.class, index));
    }

    /**
     * Nothing to release, because the constructor has already closed the descriptor.
     */
    @Implementation
    protected void close() {
    }

    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
        }

        @Implementation
        protected int getWidth() {
            // A4 in points, matching the MediaBox that pdf() writes.
            return 595;
        }

        @Implementation
        protected int getHeight() {
            return 842;
        }

        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
        }

        @Implementation
        protected void close() {
        }
    }
}
