/*
 * Lets PdfDocument run on the JVM by replacing its native calls. nativeStartPage returns a raster
 * canvas handle, so the page's canvas records the text drawn on it. startPage keeps the page it
 * returns. nativeFinishPage turns that page's text history into PDF text operators and stores them
 * together with the page size. nativeWriteTo writes the stored pages out as a small PDF with a
 * cross-reference table. Each page has to be finished before the next one starts, because
 * nativeFinishPage reads the single current page.
 */
package es.brasalor.mobile.features.docs.ui;

import android.graphics.pdf.PdfDocument;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Stand-in for the platform's PDF renderer behind android.graphics.pdf.PdfDocument, which has no
 * shadow in Robolectric 4.18.1: each page is a canvas of Robolectric's, which keeps the text drawn
 * on it, and writeTo writes a plain PDF file holding that text where it was drawn, page by page.
 */
@Implements(PdfDocument.class)
public class PdfDocumentStandIn {
    @RealObject private PdfDocument real;
    private final List<StringBuilder> pages = new ArrayList<>();
    private final List<int[]> sizes = new ArrayList<>();
    /**
     * Set by startPage and read by nativeFinishPage. Starting another page before finishing this
     * one replaces it.
     */
    private PdfDocument.Page current;

    @ForType(PdfDocument.class)
    interface Direct {
        @org.robolectric.util.reflector.Direct
        PdfDocument.Page startPage(PdfDocument.PageInfo info);
    }

    @Implementation
    protected long nativeCreateDocument() {
        // None of the methods here ever read this handle.
        return 1;
    }

    @Implementation
    protected static long nativeStartPage(long document, int width, int height, int left, int top, int right, int bottom) throws ReflectiveOperationException {
        // A canvas that Robolectric's canvas registers, as a raster canvas with no bitmap.
        java.lang.reflect.Method raster = android.graphics.Canvas.class.getDeclaredMethod("nInitRaster", long.class);
        raster.setAccessible(true);
        return (long) raster.invoke(null, 0L);
    }

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
        // The Direct reflector runs the real startPage rather than this override, so the call does
        // not recurse. The page it builds is kept for nativeFinishPage.
        current = reflector(Direct.class, real).startPage(info);
        return current;
    }

    @Implementation
    protected void nativeFinishPage(long document) {
        PdfDocument.PageInfo info = current.getInfo();
        ShadowCanvas drawn = shadowOf(current.getCanvas());
        StringBuilder content = new StringBuilder();
        for (int i = 0; i < drawn.getTextHistoryCount(); i++) {
            ShadowCanvas.TextHistoryEvent text = drawn.getDrawnTextEvent(i);
            // Backslashes are escaped first, so the backslashes added in front of parentheses are
            // not doubled again. An unescaped ')' would end the PDF literal string early.
            String escaped = text.text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
            // PDF measures y up from the bottom while the canvas measures it down from the top,
            // hence height − y. For example, text drawn at y = 100 on an 842-high page is placed
            // at 742.0.
            content.append(String.format(java.util.Locale.ROOT, "BT /F1 8 Tf %.1f %.1f Td (%s) Tj ET\n",
                    text.x, info.getPageHeight() - text.y, escaped));
        }
        pages.add(content);
        sizes.add(new int[] {info.getPageWidth(), info.getPageHeight()});
    }

    @Implementation
    protected void nativeWriteTo(long document, OutputStream out, byte[] chunk) throws IOException {
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages.size(); i++) {
            // Object numbers are fixed: 1 is the catalog, 2 the page tree, 3 the font, and page i
            // gets object 4 + 2i with its contents at 5 + 2i. Two pages give kids "4 0 R 6 0 R"
            // and contents 5 and 7.
            kids.append(4 + 2 * i).append(" 0 R ");
        }
        List<String> objects = new ArrayList<>();
        objects.add("<</Type/Catalog/Pages 2 0 R>>");
        objects.add("<</Type/Pages/Kids[" + kids + "]/Count " + pages.size() + ">>");
        objects.add("<</Type/Font/Subtype/Type1/BaseFont/Helvetica/Encoding/WinAnsiEncoding>>");
        for (int i = 0; i < pages.size(); i++) {
            // /Length has to count bytes as written, so the stream is encoded with ISO-8859-1, the
            // same charset write() uses.
            byte[] stream = pages.get(i).toString().getBytes(StandardCharsets.ISO_8859_1);
            objects.add("<</Type/Page/Parent 2 0 R/MediaBox[0 0 " + sizes.get(i)[0] + " " + sizes.get(i)[1]
                    + "]/Resources<</Font<</F1 3 0 R>>>>/Contents " + (5 + 2 * i) + " 0 R>>");
            objects.add("<</Length " + stream.length + ">>\nstream\n" + pages.get(i) + "endstream");
        }
        write(pdf, "%PDF-1.4\n");
        for (int i = 0; i < objects.size(); i++) {
            // Each object's byte offset is taken just before the object is written, so the offsets
            // fill the xref table in object-number order.
            offsets.add(pdf.size());
            write(pdf, (i + 1) + " 0 obj\n" + objects.get(i) + "\nendobj\n");
        }
        int xref = pdf.size();
        // The xref begins with entry 0, the head of the free list, which is why Size is the object
        // count plus one.
        write(pdf, "xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets) {
            write(pdf, String.format(java.util.Locale.ROOT, "%010d 00000 n \n", offset));
        }
        write(pdf, "trailer\n<</Size " + (objects.size() + 1) + "/Root 1 0 R>>\nstartxref\n" + xref + "\n%%EOF\n");
        pdf.writeTo(out);
    }

    private static void write(ByteArrayOutputStream pdf, String text) {
        // Characters outside ISO-8859-1 are written as '?'.
        byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
        pdf.write(bytes, 0, bytes.length);
    }
}
