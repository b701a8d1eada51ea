package app.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.Rect;
import android.print.PrintAttributes;
import android.text.TextPaint;
import android.view.View;
import android.view.ViewGroup;

import com.caverock.androidsvg.SVG;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import app.database.DatabaseFacade;
import app.jobs.JobLine;
import app.jobs.ServiceMaterial;
import app.jobs.ServiceMaterialItem;
import app.prefs.AppSettings;
import app.util.NumberFormatter;
import es.brasalor.mobile.R;

/**
 * Helpers shared by the screens that render a view into a PDF page: the print attributes of the
 * page (A4 portrait, no margins), the layout size that makes the view one page, and the bitmap of
 * a recorded picture (signatures). The work report drawn from a format's glyphs (ActGenerarPartePDF)
 * also draws its boxes, fills, texts and images here and measures its rows: a row is 13 px, a
 * column 8 px, as TextOffsetCalculator places them.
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

    /** Height of one row of a report format, in pixels. */
    private static final int ROW = 13;
    /** Width of one column of a report format, in pixels. */
    private static final int COLUMN = 8;

    /**
     * A glyph marked valued (VALORADO) is left out of a report printed without prices, and one
     * marked for the department's company data (DEPARTAMENTO) when the report hides that data.
     */
    private static boolean isShown(int valued, boolean reportValued, int department, boolean showCompany) {
        return (valued == 0 || reportValued) && (department == 0 || showCompany);
    }

    /** Outline (RECT) of height by width pixels at x, y, drawn with a pen of strokeWidth. */
    public static void drawBox(int x, int y, int height, int shade, int width, int top, int padding, int strokeWidth,
                               int valued, boolean reportValued, int department, boolean showCompany,
                               Canvas canvas, Context context) {
        drawRect(x, y, height, shade, width, strokeWidth, valued, reportValued, department, showCompany, canvas);
    }

    /** Fill (RELL, and the stripes between report lines) of height by width pixels at x, y. */
    public static void drawBorder(int x, int y, int height, int shade, int width, int top, int padding, int strokeWidth,
                                  int valued, boolean reportValued, int department, boolean showCompany,
                                  Canvas canvas, Context context) {
        drawRect(x, y, height, shade, width, strokeWidth, valued, reportValued, department, showCompany, canvas);
    }

    /**
     * shade 0 leaves the inside empty; from 1 up it fills it in a grey that gets lighter with each
     * step (5 is a light grey that keeps black text readable). A strokeWidth above 0 draws the outline.
     */
    private static void drawRect(int x, int y, int height, int shade, int width, int strokeWidth,
                                 int valued, boolean reportValued, int department, boolean showCompany, Canvas canvas) {
        if (!isShown(valued, reportValued, department, showCompany)) return;
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        if (shade > 0) {
            int grey = Math.min(255, 175 + shade * 12);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(grey, grey, grey));
            canvas.drawRect(x, y, x + width, y + height, paint);
        }
        if (strokeWidth > 0) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth / 2f);
            paint.setColor(Color.BLACK);
            canvas.drawRect(x, y, x + width, y + height, paint);
        }
    }

    /**
     * Text of a glyph from x, y (top left of its first row), columns wide, in the glyph's size
     * (pixels), style letters (B bold, I italic, U underline) and Paint.Align ordinal. Wrapped
     * text (wrap true) runs over as many rows as measureText counts for it; otherwise each line
     * of the text is one row, cut at the width, as measureTextBlock counts them.
     */
    public static void drawText(String text, int x, int y, int rows, int length, int columns, int textSize,
                                int valued, boolean reportValued, int department, boolean showCompany,
                                String style, int align, int padding, boolean wrap, boolean tablet, Canvas canvas) {
        if (text == null || text.isEmpty() || !isShown(valued, reportValued, department, showCompany)) return;
        int width = columns * COLUMN;
        char alignCode = align == Paint.Align.CENTER.ordinal() ? 'C' : align == Paint.Align.RIGHT.ordinal() ? 'R' : 'L';
        Paint paint = PdfDrawUtils.createPaint(textSize, null, style, alignCode);
        paint.setColor(Color.BLACK);
        float anchor = alignCode == 'C' ? x + width / 2f : alignCode == 'R' ? x + width : x;
        List<String> lines = wrap ? wrapLines(text, width) : blockLines(text, width);
        for (int i = 0; i < lines.size(); i++) {
            canvas.drawText(lines.get(i), anchor, y + i * ROW + Math.min(textSize, ROW) - 2, paint);
        }
    }

    /**
     * Image file (png, jpg or svg) scaled into columns by rows of the format at x, y, keeping its
     * aspect ratio. A file that can't be read draws nothing.
     */
    public static void drawImage(File file, int x, int y, int columns, int rows, int valued, boolean reportValued,
                                 int department, boolean showCompany, boolean tablet, Canvas canvas, String extension) {
        if (file == null || !file.exists() || !isShown(valued, reportValued, department, showCompany)) return;
        Bitmap bitmap = null;
        if ("svg".equalsIgnoreCase(extension)) {
            try (InputStream in = new FileInputStream(file)) {
                bitmap = toBitmap(SVG.getFromInputStream(in).renderToPicture());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            bitmap = BitmapFactory.decodeFile(file.getPath());
        }
        if (bitmap == null) return;
        int width = columns * COLUMN;
        int height = rows * ROW;
        float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        int drawnWidth = Math.round(bitmap.getWidth() * scale);
        int drawnHeight = Math.round(bitmap.getHeight() * scale);
        canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                new Rect(x, y, x + drawnWidth, y + drawnHeight), null);
    }

    /** Rows that the text takes, wrapped at width pixels (each line break starts a new row). */
    public static int measureText(String text, int width) {
        return text == null || text.isEmpty() ? 1 : wrapLines(text, width).size();
    }

    /** Rows of a block of text: one a line, as the per-measure rows of a compact description. */
    public static int measureTextBlock(String text, int width) {
        return text == null || text.isEmpty() ? 1 : blockLines(text, width).size();
    }

    /** Rows of the report's product lines: the description of each line with a positive total. */
    public static int measureProductLines(Context context, List<JobLine> lines, int width) {
        int rows = 0;
        for (JobLine line : lines) {
            if (line.getTotal() > 0) {
                rows += measureText(line.getDescription() != null ? line.getDescription() : context.getString(R.string.label_mano_obra), width);
            }
        }
        return rows;
    }

    /** Rows of the service lines when each line is one description (codes, colour, measures, lot). */
    public static int measureServiceDetails(Context context, DatabaseFacade db, AppSettings settings, List<ServiceMaterial> lines, int width) {
        int rows = 0;
        db.open();
        for (ServiceMaterial line : lines) {
            StringBuilder text = new StringBuilder(lineCodes(context, db, settings, line));
            List<ServiceMaterialItem> measures = line.listMeasures(db, false);
            if (!(line.getNote() == null && line.getThirdTerm() == 0) && measures.size() > 0) {
                text.append("\n");
                for (ServiceMaterialItem measure : measures) {
                    if (measure.getMinValue() != 0) {
                        text.append(measure.getLabel()).append(" / ")
                                .append(NumberFormatter.formatFloatDecimal(measure.getMinValue(), settings.getCompanyQuantityDecimals(), true)).append("   ");
                    }
                }
            }
            appendLotAndRemarks(context, line, text);
            rows += measureText(text.toString().trim(), width);
        }
        db.close();
        return rows;
    }

    /**
     * Rows of the service lines from index start on, when a line takes one row for each of its
     * measures (at least one row), as the compact report draws them.
     */
    public static int measureServiceDetailsAt(Context context, DatabaseFacade db, AppSettings settings, List<ServiceMaterial> lines, int width, int start) {
        int rows = 0;
        db.open();
        for (int i = Math.max(start, 0); i < lines.size(); i++) {
            ServiceMaterial line = lines.get(i);
            int measured = 0;
            if (!(line.getNote() == null && line.getThirdTerm() == 0)) {
                for (ServiceMaterialItem measure : line.listMeasures(db, false)) {
                    if (measure.getMinValue() != 0) measured++;
                }
            }
            rows += Math.max(measured, 1);
        }
        db.close();
        return rows;
    }

    /** The line's codes, then its colour outside the auxiliary server program, as the report writes them. */
    private static String lineCodes(Context context, DatabaseFacade db, AppSettings settings, ServiceMaterial line) {
        String codes = line.getGradeCode();
        StringBuilder text = new StringBuilder(codes == null || codes.isEmpty() ? context.getString(R.string.info_sin_nombre) : codes);
        if (!settings.getSyncProgram().equals(context.getString(R.string.PROGRAMA_SERVER_AUXILIAR))
                && line.getSectionCode() != null && !line.getSectionCode().trim().isEmpty()
                && line.loadDetail(db) != null) {
            text.append("   ").append(line.loadDetail(db).getDescription());
        }
        return text.toString();
    }

    private static void appendLotAndRemarks(Context context, ServiceMaterial line, StringBuilder text) {
        if (line.getTitle() != null && !line.getTitle().isEmpty()) {
            text.append("  ").append(context.getString(R.string.tvDocLoteLabel)).append(": ").append(line.getTitle());
        }
        if (line.getRemarks() != null && !line.getRemarks().isEmpty()) text.append("  ").append(line.getRemarks());
    }

    /** Default text paint, the one the report's own text cutting (breakText) measures with. */
    private static Paint measuringPaint() {
        Paint paint = new TextPaint();
        paint.setAntiAlias(true);
        return paint;
    }

    /** Each line of the text broken at spaces (or anywhere, for a longer word) to fit width pixels. */
    private static List<String> wrapLines(String text, int width) {
        Paint paint = measuringPaint();
        List<String> result = new ArrayList<>();
        for (String paragraph : text.split("\n", -1)) {
            String rest = paragraph;
            do {
                int fit = width > 0 ? paint.breakText(rest, true, width, null) : rest.length();
                if (fit <= 0) fit = Math.min(1, rest.length());
                if (fit < rest.length()) {
                    int space = rest.lastIndexOf(' ', fit);
                    if (space > 0) fit = space + 1;
                }
                result.add(rest.substring(0, fit).trim());
                rest = rest.substring(fit);
            } while (!rest.isEmpty());
        }
        return result;
    }

    /** Each line of the text as one row, cut where it no longer fits width pixels. */
    private static List<String> blockLines(String text, int width) {
        Paint paint = measuringPaint();
        List<String> result = new ArrayList<>();
        String[] lines = text.split("\n");
        for (String line : lines) {
            int fit = width > 0 ? paint.breakText(line, true, width, null) : line.length();
            result.add(line.substring(0, Math.max(0, Math.min(fit, line.length()))));
        }
        if (result.isEmpty()) result.add("");
        return result;
    }
}
