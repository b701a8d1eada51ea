package app.pdf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.print.PrintAttributes;
import android.view.View;
import android.view.ViewGroup;

/**
 * Helpers shared by the screens that render a view into a PDF page: the print attributes of the
 * page (A4 portrait, no margins), the layout size that makes the view one page, and the bitmap of
 * a recorded picture (signatures).
 */
public class PdfDibujo {

    /** A4 portrait in PostScript points (1/72 inch): the size of a PDF page. */
    public static final int PAGE_WIDTH = 595;
    public static final int PAGE_HEIGHT = 842;

    public static PrintAttributes createPrintAttributes() {
        return new PrintAttributes.Builder()
                .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setResolution(new PrintAttributes.Resolution("pdf", "pdf", 300, 300))
                .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                .build();
    }

    public static PrintAttributes buildPrintAttributes() {
        return createPrintAttributes();
    }

    /**
     * The view keeps its own kind of layout params; only its size changes to one page, so each
     * page drawn from it has the size of the view.
     */
    public static ViewGroup.LayoutParams createLayoutParams(View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null) {
            params = new ViewGroup.LayoutParams(PAGE_WIDTH, PAGE_HEIGHT);
        }
        params.width = PAGE_WIDTH;
        params.height = PAGE_HEIGHT;
        return params;
    }

    public static ViewGroup.LayoutParams buildLayoutParams(View view) {
        return createLayoutParams(view);
    }

    public static ViewGroup.LayoutParams createPdfLayoutParams(View view) {
        return createLayoutParams(view);
    }

    /** Draws the picture on a white bitmap of its size; an empty picture gives null. */
    public static Bitmap toBitmap(Picture picture) {
        if (picture == null || picture.getWidth() <= 0 || picture.getHeight() <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(picture.getWidth(), picture.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        canvas.drawPicture(picture);
        return bitmap;
    }

    public static Bitmap renderSvgToBitmap(Picture picture) {
        return toBitmap(picture);
    }
}
