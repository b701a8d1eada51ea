/*
 * Reads a document's lines, client and a decimal count in one open/close of the database, then
 * draws every page before writing anything to disk. It breaks to a new page when the next line
 * would run too low. The caller's Bundle is filled with the outcome and posted to the handler
 * whether the write succeeded or failed.
 */
package app.pdf3;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import app.clients.Client;
import app.database.DatabaseFacade;
import app.document.DocumentLine;
import app.document.Document;
import app.prefs.AppSettings;
import app.util.DateUtils;
import app.util.NumberFormatter;
import es.brasalor.mobile.R;

/**
 * Writes a document as a PDF with Android's PdfDocument (the "PDFDocument" format of the settings):
 * company and client, one row per line (description, quantity, price, discount, total) and the
 * totals (gross, VAT, the equivalence surcharge when the document has it, total). The result goes to the handler with the caller's data plus "resultCode" (RESULT_OK or
 * RESULT_CANCELED) and "FILEPATH".
 */
public class DocumentLinePainter {

    /**
     * A4 portrait in PDF points; MARGIN is half an inch and ROW is the baseline-to-baseline step.
     */
    private static final int PAGE_WIDTH = 595;
    private static final int PAGE_HEIGHT = 842;
    private static final int MARGIN = 36;
    private static final int ROW = 14;

    /**
     * handler must not be null, and path must have a parent directory, because getParentFile() is
     * dereferenced before the write.
     */
    public void generateDocument(Context context, Document document, String path, Handler handler, Bundle data) {
        DatabaseFacade db = DatabaseFacade.getInstance(context);
        AppSettings settings = AppSettings.getInstance(context);
        // All database reads happen between this open and the close below; drawing afterwards uses
        // only the values already fetched.
        db.open();
        List<DocumentLine> lines = document.getLines(db, false);
        Client client = document.getStoredDocument(db);
        // The int from getPaymentType is used as the decimal count for the line totals and the
        // document totals.
        int decimals = document.getPaymentType(db);
        db.close();
        int priceDecimals = settings.getCompanyPriceDecimals();
        int quantityDecimals = settings.getCompanyQuantityDecimals();

        // Text is 9 points; bold copies this paint, so it shares the size.
        Paint text = new Paint();
        text.setTextSize(9);
        Paint bold = new Paint(text);
        bold.setTypeface(Typeface.DEFAULT_BOLD);

        PdfDocument pdf = new PdfDocument();
        int pageNumber = 1;
        PdfDocument.Page page = pdf.startPage(new PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, pageNumber).create());
        Canvas canvas = page.getCanvas();
        // y is a text baseline, so the company name sits 36 points down from the top.
        int y = MARGIN;
        canvas.drawText(settings.getCompanyName() == null ? "" : settings.getCompanyName(), MARGIN, y, bold);
        y += ROW;
        canvas.drawText(document.getFormattedCode() + "  " + (document.getDate() != null ? DateUtils.formatShortDate(context, document.getDate(), false) : ""), MARGIN, y, text);
        y += ROW;
        if (client != null) {
            canvas.drawText(context.getString(R.string.tvDocCliente) + ": " + client.getClientName(), MARGIN, y, text);
            y += ROW;
        }
        // Leaves one blank row before the column headings.
        y += ROW;
        y = drawHeader(context, canvas, bold, y);
        for (DocumentLine line : lines) {
            // The limit is 842 - 36 - 4 * 14 = 750, so no line baseline goes below 750. A new page
            // repeats only the column headings, not the company or client.
            if (y > PAGE_HEIGHT - MARGIN - 4 * ROW) {
                pdf.finishPage(page);
                pageNumber++;
                page = pdf.startPage(new PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, pageNumber).create());
                canvas = page.getCanvas();
                y = drawHeader(context, canvas, bold, MARGIN);
            }
            // The first column, which drawHeader leaves unlabelled, shows the grade code from the
            // left margin. The other columns are right-aligned at 360, 430, 490 and 559.
            canvas.drawText(line.getGradeCode() == null ? "" : line.getGradeCode(), MARGIN, y, text);
            drawRight(canvas, text, NumberFormatter.formatFloatDecimal(line.getThirdTerm(), quantityDecimals, true), 360, y);
            drawRight(canvas, text, NumberFormatter.formatFloatDecimal(line.getAverage(), priceDecimals, false), 430, y);
            // The discount always uses 2 decimals, unlike quantity and price, which follow the
            // company settings.
            drawRight(canvas, text, NumberFormatter.formatFloatDecimal(line.getWritten(), 2, true), 490, y);
            drawRight(canvas, text, NumberFormatter.formatDoubleDecimal(line.getWeight(), decimals, false), PAGE_WIDTH - MARGIN, y);
            y += ROW;
        }
        y += ROW;
        drawRight(canvas, text, String.format(context.getString(R.string.tvDocumentoTotalBruto), NumberFormatter.formatDoubleDecimal(document.getBaseAmount(), decimals, false)), PAGE_WIDTH - MARGIN, y);
        y += ROW;
        drawRight(canvas, text, String.format(context.getString(R.string.tvDocIVALabel), NumberFormatter.formatFloatDecimal(document.getIvaPercent(), priceDecimals, false)) + "  " + NumberFormatter.formatDoubleDecimal(document.getIvaAmount(), decimals, false), PAGE_WIDTH - MARGIN, y);
        y += ROW;
        // The surcharge row is drawn only for a positive percentage; otherwise the total moves up
        // one row.
        if (document.getRecargoPercent() > 0) {
            drawRight(canvas, text, String.format(context.getString(R.string.tvDocReLabel), NumberFormatter.formatFloatDecimal(document.getRecargoPercent(), priceDecimals, false)) + "  " + NumberFormatter.formatDoubleDecimal(document.getReAmount(), decimals, false), PAGE_WIDTH - MARGIN, y);
            y += ROW;
        }
        drawRight(canvas, bold, context.getString(R.string.tvDocTotalLabel) + "  " + String.format(context.getString(R.string.tvDocValorPrecio), NumberFormatter.formatDoubleDecimal(document.getTotalAmount(), decimals, false)), PAGE_WIDTH - MARGIN, y);
        pdf.finishPage(page);

        // The caller's Bundle is modified in place rather than copied, and FILEPATH is set even
        // when the write fails.
        Bundle result = data != null ? data : new Bundle();
        result.putString("FILEPATH", path);
        // The boolean from mkdirs is ignored; if the folder cannot be created, FileOutputStream
        // throws and the result becomes RESULT_CANCELED.
        new java.io.File(path).getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(path)) {
            pdf.writeTo(out);
            result.putInt("resultCode", Activity.RESULT_OK);
        } catch (IOException e) {
            e.printStackTrace();
            result.putInt("resultCode", Activity.RESULT_CANCELED);
        }
        // The document is closed after writeTo, and the message is sent on both the success and
        // failure paths.
        pdf.close();

        Message message = handler.obtainMessage();
        message.setData(result);
        handler.sendMessage(message);
    }

    /**
     * Returns the baseline for the first line below the headings.
     */
    private int drawHeader(Context context, Canvas canvas, Paint bold, int y) {
        drawRight(canvas, bold, context.getString(R.string.tvDocCantidadLabel), 360, y);
        drawRight(canvas, bold, context.getString(R.string.tvDocPrecioLabel), 430, y);
        drawRight(canvas, bold, context.getString(R.string.tvDocDtoLabel), 490, y);
        drawRight(canvas, bold, context.getString(R.string.tvDocTotalLabel), PAGE_WIDTH - MARGIN, y);
        return y + ROW;
    }

    /**
     * Right-aligns by starting at right minus the measured width. For example, text 20 points wide
     * ending at 360 is drawn from x = 340.
     */
    private void drawRight(Canvas canvas, Paint paint, String value, float right, float y) {
        canvas.drawText(value, right - paint.measureText(value), y, paint);
    }
}
