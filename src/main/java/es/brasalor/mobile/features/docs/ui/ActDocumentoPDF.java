/*
 * Loads one stored document chosen by the launching intent, lays it out as a printable page and
 * writes that page as a multi-page PDF, returning the file path as the activity result. onCreate
 * runs bindViews, which fills the header, client, totals, observations and signature views, and
 * then measureAndRender, which starts the line-table task and, for per-article VAT, the tax
 * breakdown table. When the last table reports back, generatePdf starts PdfGenerator: paginate
 * measures the lines table, then each page is drawn by scrolling the table one viewport height and
 * drawing the whole layout onto a PDF page. The document, settings and database facade are shared
 * fields, and every database query is wrapped in its own open/close pair. Totals, signature and
 * observation views are hidden on every page but the last, then shown again before the last page
 * is drawn.
 */
package es.brasalor.mobile.features.docs.ui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.print.PrintAttributes;
import android.print.pdf.PrintedPdfDocument;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import androidx.core.content.ContextCompat;

import com.squareup.picasso.Picasso;

import app.util.ScreenTools;
import app.util.DateUtils;
import app.util.FileTools;
import app.util.LocaleUtils;
import app.util.NumberFormatter;

import app.log.LogReporter;

import app.pdf.PdfDibujo;

import app.pdf3.BreakdownTable;
import app.pdf3.DocumentLinesTableTask;

import app.prefs.AppSettings;

import app.database.DatabaseFacade;

import app.document.Document;

import app.document.model.TaxRate;
import app.document.model.PaymentMethod;
import app.document.model.SalesRep;

import app.clients.Client;

import es.brasalor.mobile.R;
import es.brasalor.mobile.ui.widget.LockableScrollView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.Calendar;

/**
 * Activity that ends with RESULT_OK and a FILEPATH extra once the PDF is written, or with
 * RESULT_CANCELED when writing fails or the user presses back.
 */
public class ActDocumentoPDF extends AppCompatActivity {
    /**
     * Loaded once in onCreate from the intent extras; every later step reads from it.
     */
    private Document doc;
    private TableLayout tblDocDetalles;
    private TableLayout tblDesgloseImpuestos;
    private View lytDocumentoPDF;
    private LinearLayout lytDocTotales;
    private LinearLayout lytDocObservaciones;
    /**
     * Filled by one-shot layout listeners with the measured size of the page layout and the height
     * of the lines table; all three start at 0.
     */
    private int originalWidth, originalHeight, originalTableHeight = 0;
    /**
     * The user cannot scroll this view; PdfGenerator scrolls it in code by whole viewport heights,
     * so each PDF page shows the next slice of rows.
     */
    private LockableScrollView tblDocDetallesScroll;
    /**
     * Set by writeFile to the PDF it has just written.
     */
    private File file;
    /**
     * Shared database facade; each use is bracketed by open() and close().
     */
    private DatabaseFacade db;
    private AppSettings settings;

    // Controles firma
    private RelativeLayout lytFirma;
    /**
     * Assigned only in the invoice branch of bindViews; loadSignature, start2 and printPage touch
     * these views only when doc.isInvoiceType() is true, so they are set before use.
     */
    private ImageView imgFirma;
    private TextView tvInfoFirmante;
    private TextView tvObservacionesAlbaranLabel;
    private TextView tvObservacionesAlbaran;

    /**
     * Picks the toolbar, status bar and navigation bar colours from doc.getStatus(): codes 1 to 4
     * each have their own pair of colour resources, and any other value uses the default pair. It
     * then installs the toolbar as the action bar with the up arrow shown.
     */
    private void applyStatusColors() {
        Toolbar mainToolbar = findViewById(R.id.toolbar);
        Window window = getWindow();
        // The window has to draw the system bar backgrounds itself, or the status and navigation
        // bar colours set below are not applied.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        switch (doc.getStatus()) {
            case 1:
                mainToolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.documento_finalizado_toolbar));
                window.setStatusBarColor(ContextCompat.getColor(this, R.color.documento_finalizado_statusbar));
                window.setNavigationBarColor(ContextCompat.getColor(this, R.color.documento_finalizado_statusbar));
                break;

            case 2:
                mainToolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.documento_enviado_toolbar));
                window.setStatusBarColor(ContextCompat.getColor(this, R.color.documento_enviado_statusbar));
                window.setNavigationBarColor(ContextCompat.getColor(this, R.color.documento_enviado_statusbar));
                break;

            case 3:
                mainToolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.documento_enviado_modificado_toolbar));
                window.setStatusBarColor(ContextCompat.getColor(this, R.color.documento_enviado_modificado_statusbar));
                window.setNavigationBarColor(ContextCompat.getColor(this, R.color.documento_enviado_modificado_statusbar));
                break;

            case 4:
                mainToolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.documento_enviado_finalizado_toolbar));
                window.setStatusBarColor(ContextCompat.getColor(this, R.color.documento_enviado_finalizado_statusbar));
                window.setNavigationBarColor(ContextCompat.getColor(this, R.color.documento_enviado_finalizado_statusbar));
                break;

            default:
                mainToolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.documento_sinenviar_toolbar));
                window.setStatusBarColor(ContextCompat.getColor(this, R.color.documento_sinenviar_statusbar));
                window.setNavigationBarColor(ContextCompat.getColor(this, R.color.documento_sinenviar_statusbar));
                break;
        }

        setSupportActionBar(mainToolbar);
        ActionBar ab=getSupportActionBar();
        // getSupportActionBar can return null, so the up arrow is only enabled when an action bar
        // exists.
        if (ab!=null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Finds the signature image by the file-name part of doc.getRouteCode() inside the signature
     * directory, shows it, and shows doc.getAddressCode() as the signer text. A missing route code
     * or a missing file clears both views.
     */
    private void loadSignature() {
        if (doc.getRouteCode() != null) {
            String fileRef = new File(doc.getRouteCode()).getName();
            // The directory string and the file name are joined by plain concatenation with no
            // separator added; for a route code of "a/b/x.png" the name part is "x.png".
            String signPath = FileTools.getDocumentSignaturesDir(this) + fileRef;
            File file = new File(signPath);

            if (file.exists()) {
                BitmapFactory.Options opt = new BitmapFactory.Options();
                Bitmap bm = BitmapFactory.decodeFile(file.getPath(), opt);
                // decodeFile returns null for a file it cannot decode; in that case neither view
                // is changed.
                if (bm != null) {
                    imgFirma.setImageBitmap(bm);

                    if (doc.getAddressCode() != null) {
                        tvInfoFirmante.setText(doc.getAddressCode());
                    }
                }
            } else {
                imgFirma.setImageBitmap(null);
                tvInfoFirmante.setText("");
            }
        } else {
            imgFirma.setImageBitmap(null);
            tvInfoFirmante.setText("");
        }
    }

    /**
     * Builds the handler that receives PdfGenerator's outcome. A bundle with "result" 1 sets
     * RESULT_OK and copies "pdf_path" into FILEPATH; any other value sets RESULT_CANCELED and
     * shows a generic error toast. Either way the activity finishes.
     */
    private void generatePdf() {
        Handler pdfHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                Bundle myBundle = msg.getData();
                if (myBundle != null) {
                    int result = myBundle.getInt("result", 0);
                    // The launching intent itself is sent back as the result, so its original
                    // extras return to the caller along with FILEPATH.
                    Intent returnIntent = getIntent();
                    if (result == 1) {
                        returnIntent.putExtra("FILEPATH", myBundle.getString("pdf_path"));
                        setResult(RESULT_OK, returnIntent);
                    } else {
                        setResult(RESULT_CANCELED, returnIntent);
                        Toast.makeText(getApplicationContext(), getString(R.string.info_error_generico), Toast.LENGTH_SHORT).show();
                    }
                    finish();
                }
                return false;
            }
        });
        PdfGenerator pdf = new PdfGenerator(pdfHandler);
        pdf.start2();
    }

    /**
     * Starts filling the lines table and chains the work through handlers. With per-article VAT
     * and a tax type other than "EXENTO", the flow is lines task, then taxEndOfLoadHandler, then
     * BreakdownTable, then endOfLoadHandler. Otherwise the lines task calls endOfLoadHandler
     * directly. endOfLoadHandler is what finally starts PDF generation.
     */
    private void measureAndRender() {
        ViewGroup.LayoutParams params = lytDocumentoPDF.getLayoutParams();
        // These are the declared layout parameters, which can be the negative MATCH_PARENT or
        // WRAP_CONTENT constants rather than pixels; the layout listener registered in bindViews
        // replaces them with measured sizes on the next layout pass.
        originalWidth = params.width;
        originalHeight = params.height;
        Handler endOfLoadHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // One-shot listener: it records the table height after the next layout and then
                // removes itself, so later layouts, such as the padding change made in paginate,
                // do not overwrite the value.
                tblDocDetallesScroll.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        originalTableHeight = tblDocDetalles.getHeight();
                        LogReporter.logInfo("ActDocumentoVista", "ALTURA TABLA ORIGINAL: " + originalTableHeight);
                        tblDocDetallesScroll.removeOnLayoutChangeListener(this);
                    }
                });
                Handler loadHandler = new Handler();
                // paginate reads the scroll view height and the bottoms of the rows, which only
                // hold once the rows added by the task have been laid out; the 100 ms delay lets
                // that layout pass run before generation starts.
                loadHandler.postDelayed(new Runnable() {
                    public void run() {
                        generatePdf();
                    }
                }, 100);
                return false;
            }
        });
        DocumentLinesTableTask tblLoad;
        if (settings.isVatPerArticle() && doc.getTaxType() != null && !doc.getTaxType().equals("EXENTO")) {
            Handler taxEndOfLoadHandler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    TextView tvIvaLabel = findViewById(R.id.tvDocIvaLabel);
                    TextView tvIva = findViewById(R.id.tvDocIva);
                    if (settings.isVatPerArticle()) {
                        // With per-article VAT the single IVA line is hidden, because the
                        // breakdown table lists the taxes instead.
                        tvIvaLabel.setVisibility(View.GONE);
                        tvIva.setVisibility(View.GONE);
                        if (doc.getTaxType() != null && !doc.getTaxType().equals("EXENTO")) {
                            tblDesgloseImpuestos.setVisibility(View.VISIBLE);
                            // endOfLoadHandler is passed to the breakdown task, so PDF generation
                            // waits until both tables are filled.
                            BreakdownTable taxLoad = new BreakdownTable(endOfLoadHandler, tblDesgloseImpuestos, doc, true);
                            taxLoad.execute();
                        }
                    }
                    return false;
                }
            });
            tblLoad = new DocumentLinesTableTask(taxEndOfLoadHandler, this, doc, true);
        } else {
            tblLoad = new DocumentLinesTableTask(endOfLoadHandler, this, doc, true);
        }
        tblLoad.execute();
        
        // imgFirma and tvInfoFirmante are assigned in bindViews' invoice branch; bindViews runs
        // before this method in onCreate, which is why the fields are ready here.
        if (doc.isInvoiceType()) {
            loadSignature();
        }

        // Applies the layout parameters from PdfDibujo; printPage later takes each PDF page's
        // width and height from this view's measured size, so these parameters set the page size.
        lytDocumentoPDF.setLayoutParams(PdfDibujo.createLayoutParams(lytDocumentoPDF));
    }

    /**
     * Looks up every view and fills the company header, document code and dates, client block,
     * discounts, totals and either the observations or the signature block. The company header is
     * shown only when the document exists, its type is not 'X' and its section id is not 2;
     * otherwise the header and the client tax-ID views are hidden. It ends by arranging for the
     * page size to be measured and by applying the status colours.
     */
    private void bindViews() {
        tblDocDetallesScroll = findViewById(R.id.tblDocDetallesParent);
        tblDocDetallesScroll.setScrollingEnabled(false);
        tblDocDetalles = findViewById(R.id.tblDocDetalles);

        lytDocumentoPDF = findViewById(R.id.lytDocumentoPDF);
        lytDocObservaciones = findViewById(R.id.lytDocObservaciones);
        lytDocTotales = findViewById(R.id.lytDocTotales);
        RelativeLayout lytDocEmpresa = findViewById(R.id.lytDocEmpresa);
        TextView tvDocNombreEmpresa = findViewById(R.id.tvDocNombreEmpresa);
        TextView tvDocDireccionPostal = findViewById(R.id.tvDocDireccionPostal);
        TextView tvDocTelefono = findViewById(R.id.tvDocTelefono);
        TextView tvDocRepresentante = findViewById(R.id.tvDocRepresentante);
        TextView tvDocCodigoLabel = findViewById(R.id.tvDocCodigoLabel);
        TextView tvDocCodigo = findViewById(R.id.tvDocCodigo);
        TextView tvDocFecha = findViewById(R.id.tvDocFecha);
        TextView tvDocFechaEntregaLabel = findViewById(R.id.tvDocFechaEntregaLabel);
        TextView tvDocFechaEntrega = findViewById(R.id.tvDocFechaEntrega);
        TextView tvDocClienteCIFLabel = findViewById(R.id.tvDocClienteCIFLabel);
        TextView tvDocClienteCIF = findViewById(R.id.tvDocClienteCIF);
        TextView tvDocClienteCodigo = findViewById(R.id.tvDocClienteCodigo);
        TextView tvDocClienteNombre = findViewById(R.id.tvDocClienteNombre);
        TextView tvDocClienteDireccion = findViewById(R.id.tvDocClienteDireccion);
        TextView tvDocClientePoblacion = findViewById(R.id.tvDocClientePoblacion);
        TextView tvDocClienteTelefono = findViewById(R.id.tvDocClienteTelefono);
        TextView tvDocClienteEmail = findViewById(R.id.tvDocClienteEmail);
        TextView tvDocObservaciones = findViewById(R.id.tvDocObservaciones);
        TextView tvDocBruto = findViewById(R.id.tvDocBruto);
        TextView tvDocBaseImponible = findViewById(R.id.tvDocBaseImponible);
        TextView tvDocTotalNeto = findViewById(R.id.tvDocTotalNeto);
        tblDesgloseImpuestos = findViewById(R.id.tblDesgloseImpuestos);

        if (doc != null && doc.getType() != 'X' && doc.getSectionId() != 2) {

            tvDocNombreEmpresa.setText(settings.getCompanyName());
            // Type 'F' puts the company tax ID on its own first line; for example, with address
            // "Calle 1", postal code "28001", town "Madrid" and province "Madrid" the rest reads
            // "Calle 1\n28001 Madrid (Madrid)".
            String strDirEmpresa = doc.getType() == 'F' ? settings.getCompanyTaxId() + "\n" : "";
            strDirEmpresa += settings.getCompanyAddress() + "\n" +
                    settings.getCompanyPostalCode() + " " +
                    settings.getCompanyTown() + " (" +
                    settings.getCompanyProvince() + ")";
            tvDocDireccionPostal.setText(strDirEmpresa);

            // The contact line's format depends on which of fax and email are non-empty, checked
            // in order: phone+fax+email, phone+email, phone+fax, then phone alone. The phone is
            // always included, even when empty. Spaces are removed from every value, so "12 34"
            // becomes "1234".
            if (!(settings.getCompanyPhone1()).isEmpty() && !(settings.getCompanyFax()).isEmpty() && !(settings.getCompanyEmail()).isEmpty()) {
                tvDocTelefono.setText(String.format(getString(R.string.tvDocTelefonoFaxEmail), settings.getCompanyPhone1().replace(" ", ""), settings.getCompanyFax().replace(" ", ""), settings.getCompanyEmail().replace(" ", "")));
            } else if (!(settings.getCompanyPhone1()).isEmpty() && !(settings.getCompanyEmail()).isEmpty()) {
                tvDocTelefono.setText(String.format(getString(R.string.tvDocTelefonoEmail), settings.getCompanyPhone1().replace(" ", ""), settings.getCompanyEmail().replace(" ", "")));
            } else if (!(settings.getCompanyPhone1()).isEmpty() && !(settings.getCompanyFax()).isEmpty()) {
                tvDocTelefono.setText(String.format(getString(R.string.tvDocTelefonoFax), settings.getCompanyPhone1().replace(" ", ""), settings.getCompanyFax().replace(" ", "")));
            } else {
                tvDocTelefono.setText(String.format(getString(R.string.tvDocTelefono), settings.getCompanyPhone1().replace(" ", "")));
            }

            // doc.getLinePosition() is passed as the id to db.getDetailById; zero skips the
            // lookup, and a missing rep or an empty rep name hides the rep line.
            if (doc.getLinePosition() != 0) {
                db.open();

                SalesRep rep = db.getDetailById(doc.getLinePosition());
                db.close();
                if (rep != null && !rep.getName().isEmpty()) {
                    tvDocRepresentante.setText(String.format(getString(R.string.format_tvDocRepresentante), rep.getCode(), rep.getName()));
                } else {
                    tvDocRepresentante.setVisibility(View.GONE);
                }
            } else {
                tvDocRepresentante.setVisibility(View.GONE);
            }
            loadCompanyLogo();
        } else {
            tvDocNombreEmpresa.setVisibility(View.GONE);
            tvDocDireccionPostal.setVisibility(View.GONE);
            tvDocTelefono.setVisibility(View.GONE);
            tvDocRepresentante.setVisibility(View.GONE);
            lytDocEmpresa.setVisibility(View.GONE);
            tvDocClienteCIFLabel.setVisibility(View.GONE);
            tvDocClienteCIF.setVisibility(View.GONE);
        }

        if (doc != null) {
            // This connection stays open until the close after the doc block, covering the client,
            // decimals, tax-exemption and payment-schedule queries below.
            db.open();
            Client headerDoc = doc.getStoredDocument(db);
            // The int returned by doc.getPaymentType(db) is used as the number of decimal places
            // for every amount shown below.
            int docDecimals = doc.getPaymentType(db);
            String strCodigoDoc = doc.getFormattedCode();
            String strTipo = doc.getTypeLabel(getApplicationContext());
            // Only labels of two or more characters are changed: the first letter is upper-cased,
            // so "factura" becomes "Factura". Shorter labels leave the layout's default text.
            if (!strTipo.isEmpty() && strTipo.length() > 1) {
                tvDocCodigoLabel.setText(strTipo.substring(0, 1).toUpperCase() + strTipo.substring(1));
            }

            tvDocCodigo.setText(strCodigoDoc);

            if (settings.isDocDeliveryDate()) {
                tvDocFechaEntrega.setText(DateUtils.formatNumericDate(doc.getDueDate(), false, true, true));
            } else {
                tvDocFechaEntrega.setVisibility(View.GONE);
                tvDocFechaEntregaLabel.setVisibility(View.GONE);
            }

            tvDocFecha.setText(DateUtils.formatNumericDate(doc.getDate(), false, true, true));
            tvDocClienteCIF.setText((doc.getType() == 'X' ? "" : headerDoc.getTaxId()));
            tvDocClienteCodigo.setText(String.valueOf(headerDoc.getCode()));

            // Discount rows appear only when the sync program is not PROGRAMA_SERVER_AUXILIAR and
            // the discount percentage is above zero.
            if(!settings.getSyncProgram().equals(getString(R.string.PROGRAMA_SERVER_AUXILIAR))) {
                if(doc.getDiscountPercent() > 0) {
                    RelativeLayout lytDocDescuento1 = findViewById(R.id.lytDocDescuento1);
                    TextView tvDocDescuento1Label = findViewById(R.id.tvDocDescuento1Label);
                    TextView tvDocDescuento1 = findViewById(R.id.tvDocDescuento1);
                    tvDocDescuento1Label.setText(String.format(getString(R.string.tvDocumentoDto1Label), NumberFormatter.formatFloatDecimal(doc.getDiscountPercent(), 2, true)));

                    // With the "total" VAT treatment the stored discount amount is shown as it is;
                    // otherwise it is grossed up with the document's IVA and recargo rates.
                    if (settings.getDocVatTreatment().equals("total")) {
                        tvDocDescuento1.setText(String.format(getString(R.string.format_importe_euros_sep), NumberFormatter.formatDoubleDecimal(doc.getDiscountAmount(), docDecimals, false)));
                    } else {
                        // Worked example with 2 decimals: discount 10.00, IVA 21 and recargo 5.2
                        // give 10 × 0.21 = 2.10 and 10 × 0.052 = 0.52, so 12.62 is shown. Each
                        // rate is divided by 100 at scale 10 and each tax part is rounded to
                        // docDecimals before it is added.
                        BigDecimal dtoAmount = NumberFormatter.doubleToBigDecimal(doc.getDiscountAmount());
                        TaxRate imp = doc.getTaxExemption(db);

                        BigDecimal total = dtoAmount;

                        // IVA is added only when getMinGrade is above zero, and recargo only when
                        // getMaxGrade is above zero. Both tax types are taken from the loaded
                        // TaxRate.
                        if (imp.getMinGrade() > 0) {
                            BigDecimal rateIva = NumberFormatter.floatToBigDecimal(doc.getIvaPercent());
                            BigDecimal ivaAmount = dtoAmount.multiply(rateIva.divide(NumberFormatter.intToBigDecimal(100), 10, NumberFormatter.roundingMode)).setScale(docDecimals, NumberFormatter.roundingMode);
                            total = total.add(ivaAmount);
                        }

                        if (imp.getMaxGrade() > 0) {
                            BigDecimal rateRe = NumberFormatter.floatToBigDecimal(doc.getRecargoPercent());
                            BigDecimal reAmount = dtoAmount.multiply(rateRe.divide(NumberFormatter.intToBigDecimal(100), 10, NumberFormatter.roundingMode)).setScale(docDecimals, NumberFormatter.roundingMode);
                            total = total.add(reAmount);
                        }

                        tvDocDescuento1.setText(String.format(getString(R.string.format_importe_euros_sep), NumberFormatter.formatDecimal(total, docDecimals, false)));
                    }
                    lytDocDescuento1.setVisibility(View.VISIBLE);
                }

                // Same calculation as the first discount, applied to the second discount's
                // percentage and amount.
                if(doc.getDiscount2Percent() > 0) {
                    RelativeLayout lytDocDescuento2 = findViewById(R.id.lytDocDescuento2);
                    TextView tvDocDescuento2Label = findViewById(R.id.tvDocDescuento2Label);
                    TextView tvDocDescuento2 = findViewById(R.id.tvDocDescuento2);

                    tvDocDescuento2Label.setText(String.format(getString(R.string.tvDocumentoDto2Label), NumberFormatter.formatFloatDecimal(doc.getDiscount2Percent(), 2, true)));

                    if (settings.getDocVatTreatment().equals("total")) {
                        tvDocDescuento2.setText(String.format(getString(R.string.format_importe_euros_sep), NumberFormatter.formatDoubleDecimal(doc.getDiscount2Amount(), docDecimals, false)));
                    } else {
                        BigDecimal dtoAmount = NumberFormatter.doubleToBigDecimal(doc.getDiscount2Amount());
                        TaxRate imp = doc.getTaxExemption(db);

                        BigDecimal total = dtoAmount;

                        if (imp.getMinGrade() > 0) {
                            BigDecimal rateIva = NumberFormatter.floatToBigDecimal(doc.getIvaPercent());
                            BigDecimal ivaAmount = dtoAmount.multiply(rateIva.divide(NumberFormatter.intToBigDecimal(100), 10, NumberFormatter.roundingMode)).setScale(docDecimals, NumberFormatter.roundingMode);
                            total = total.add(ivaAmount);
                        }

                        if (imp.getMaxGrade() > 0) {
                            BigDecimal rateRe = NumberFormatter.floatToBigDecimal(doc.getRecargoPercent());
                            BigDecimal reAmount = dtoAmount.multiply(rateRe.divide(NumberFormatter.intToBigDecimal(100), 10, NumberFormatter.roundingMode)).setScale(docDecimals, NumberFormatter.roundingMode);
                            total = total.add(reAmount);
                        }

                        tvDocDescuento2.setText(String.format(getString(R.string.format_importe_euros_sep), NumberFormatter.formatDecimal(total, docDecimals, false)));

                    }
                    lytDocDescuento2.setVisibility(View.VISIBLE);
                }
            }

            // Totals depend on the document kind. For delivery notes of type 'A' the setting
            // decides; other delivery notes show only gross and total, with base and taxes hidden;
            // every other document shows gross, base, IVA, recargo when its rate is above zero,
            // and total.
            if (doc.isDeliveryNoteType()) {
                if(doc.getType() == 'A') {
                    // Switch labels match by value, so "precios" and "no" still hide the totals
                    // even though default is written before them; the break at the end of default
                    // keeps it from falling into them.
                    switch (settings.getDeliveryNotesValued()) {
                        case "cliente":
                            // For "cliente" the client's valuation value decides: 0 or 1 hides the
                            // totals, and any other value shows them in full.
                            if(headerDoc.getValorarDocumentos() == 0 || headerDoc.getValorarDocumentos() == 1) {
                                // INVISIBLE rather than GONE keeps the totals' space, so the page
                                // layout's height does not change; start2 and printPage also
                                // toggle this view.
                                lytDocTotales.setVisibility(View.INVISIBLE);
                            } else {
                                tvDocBruto.setText(String.format(getString(R.string.tvDocValorPrecio), NumberFormatter.formatDoubleDecimal(doc.getBaseAmount(), docDecimals, false)));
                                tvDocBaseImponible.setText(String.format(getString(R.string.tvDocValorPrecio), NumberFormatter.formatDoubleDecimal(doc.getNetBase(), docDecimals, false)));

                                TextView tvDocIvaLabel = findViewById(R.id.tvDocIvaLabel);
                                TextView tvDocIva = findViewById(R.id.tvDocIva);
                                tvDocIvaLabel.setText(String.format(getString(R.string.tvDocIVALabel), NumberFormatter.formatFloatDecimal(doc.getIvaPercent(), settings.getCompanyPriceDecimals(), false)));

                                tvDocIva.setText(String.format(getString(R.string.tvDocValorPrecio), NumberFormatter.formatDoubleDecimal(doc.getIvaAmount(), docDecimals, false)));

                                if (doc.getRecargoPercent() > 0) {
                                    TextView tvDocReLabel = findViewById(R.id.tvDocReLabel);
                                    TextView tvDocRe = findViewById(R.id.tvDocRe);
                                    tvDocReLabel.setText(String.format(getString(R.string.tvDocReLabel), NumberFormatter.formatFloatDecimal(doc.getRecargoPercent(), settings.getCompanyPriceDecimals(), false)));

                                    tvDocRe.setText(String.format(getString(R.string.tvDocValorPrecio), NumberFormatter.formatDoubleDecimal(doc.getReAmount(), docDecimals, false)));
                                    findViewById(R.id.lytDocRecargo).setVisibility(View.VISIBLE);
                                }

                                tvDocTotalNeto.setText(String.format(getString(R.string.tvDocValorPrecio), NumberFormatter.formatDoubleDecimal(doc.getTotalAmount(), docDecimals, false)));

                                // "precio" treatment hides the gross line here; the check after
                                // this branch also hides base, taxes and recargo for every
                                // document kind.
                                if (settings.getDocVatTreatment().equals("precio")) {
                                    findViewById(R.id.lytDocTotalBruto).setVisibility(View.GONE);
                                }
                            }
                            break;
                        default:
                            tvDocBruto.setText(String.format(getString(R.string.tvDocValorPrecio), NumberFormatter.formatDoubleDecimal(doc.getBaseAmount(), docDecimals, false)));
                            tvDocBaseImponible.setText(String.format(getString(R.string.tvDocValorPrecio), NumberFormatter.formatDoubleDecimal(doc.getNetBase(), docDecimals, false)));

                            TextView tvDocIvaLabel = findViewById(R.id.tvDocIvaLabel);
                            TextView tvDocIva = findViewById(R.id.tvDocIva);
                            tvDocIvaLabel.setText(String.format(getString(R.string.tvDocIVALabel), NumberFormatter.formatFloatDecimal(doc.getIvaPercent(), settings.getCompanyPriceDecimals(), false)));

                            tvDocIva.setText(String.format(getString(R.string.tvDocValorPrecio), NumberFormatter.formatDoubleDecimal(doc.getIvaAmount(), docDecimals, false)));

                            if (doc.getRecargoPercent() > 0) {
                                TextView tvDocReLabel = findViewById(R.id.tvDocReLabel);
                                TextView tvDocRe = findViewById(R.id.tvDocRe);
                                tvDocReLabel.setText(String.format(getString(R.string.tvDocReLabel), NumberFormatter.formatFloatDecimal(doc.getRecargoPercent(), settings.getCompanyPriceDecimals(), false)));

                                tvDocRe.setText(String.format(getString(R.string.tvDocValorPrecio), NumberFormatter.formatDoubleDecimal(doc.getReAmount(), docDecimals, false)));
                                findViewById(R.id.lytDocRecargo).setVisibility(View.VISIBLE);
                            }

                            tvDocTotalNeto.setText(String.format(getString(R.string.tvDocValorPrecio), NumberFormatter.formatDoubleDecimal(doc.getTotalAmount(), docDecimals, false)));

                            if (settings.getDocVatTreatment().equals("precio")) {
                                findViewById(R.id.lytDocTotalBruto).setVisibility(View.GONE);
                            }
                            break;
                        case "precios":
                        case "no":
                            lytDocTotales.setVisibility(View.INVISIBLE);
                            break;
                    }
                }
                else {
                    tvDocBruto.setText(String.format(getString(R.string.tvDocValorPrecio), NumberFormatter.formatDoubleDecimal(doc.getBaseAmount(), docDecimals, false)));
                    findViewById(R.id.lytDocBaseImponible).setVisibility(View.GONE);
                    findViewById(R.id.lytDocImpuestos).setVisibility(View.GONE);
                    tvDocTotalNeto.setText(String.format(getString(R.string.tvDocValorPrecio), NumberFormatter.formatDoubleDecimal(doc.getTotalAmount(), docDecimals, false)));

                    if (settings.getDocVatTreatment().equals("precio")) {
                        findViewById(R.id.lytDocTotalBruto).setVisibility(View.GONE);
                    }
                }

            } else {
                tvDocBruto.setText(String.format(getString(R.string.tvDocValorPrecio), NumberFormatter.formatDoubleDecimal(doc.getBaseAmount(), docDecimals, false)));
                tvDocBaseImponible.setText(String.format(getString(R.string.tvDocValorPrecio), NumberFormatter.formatDoubleDecimal(doc.getNetBase(), docDecimals, false)));

                TextView tvDocIvaLabel = findViewById(R.id.tvDocIvaLabel);
                TextView tvDocIva = findViewById(R.id.tvDocIva);
                tvDocIvaLabel.setText(String.format(getString(R.string.tvDocIVALabel), NumberFormatter.formatFloatDecimal(doc.getIvaPercent(), settings.getCompanyPriceDecimals(), false)));

                tvDocIva.setText(String.format(getString(R.string.tvDocValorPrecio), NumberFormatter.formatDoubleDecimal(doc.getIvaAmount(), docDecimals, false)));

                if (doc.getRecargoPercent() > 0) {
                    TextView tvDocReLabel = findViewById(R.id.tvDocReLabel);
                    TextView tvDocRe = findViewById(R.id.tvDocRe);
                    tvDocReLabel.setText(String.format(getString(R.string.tvDocReLabel), NumberFormatter.formatFloatDecimal(doc.getRecargoPercent(), settings.getCompanyPriceDecimals(), false)));

                    tvDocRe.setText(String.format(getString(R.string.tvDocValorPrecio), NumberFormatter.formatDoubleDecimal(doc.getReAmount(), docDecimals, false)));
                    findViewById(R.id.lytDocRecargo).setVisibility(View.VISIBLE);
                }

                tvDocTotalNeto.setText(String.format(getString(R.string.tvDocValorPrecio), NumberFormatter.formatDoubleDecimal(doc.getTotalAmount(), docDecimals, false)));
            }

            // Applies to every document kind, after the totals have been filled.
            if (settings.getDocVatTreatment().equals("precio")) {
                findViewById(R.id.lytDocTotalBruto).setVisibility(View.GONE);
                findViewById(R.id.lytDocBaseImponible).setVisibility(View.GONE);
                findViewById(R.id.lytDocImpuestos).setVisibility(View.GONE);
                findViewById(R.id.lytDocRecargo).setVisibility(View.GONE);
            }

            String clientName = headerDoc.getName();
            String clientAddress = headerDoc.getAddress();

            if (!clientName.isEmpty()) {
                tvDocClienteNombre.setText(clientName);
            } else {
                tvDocClienteNombre.setVisibility(View.GONE);
            }

            if (!clientAddress.isEmpty()) {
                tvDocClienteDireccion.setText(clientAddress);
            } else {
                tvDocClienteDireccion.setVisibility(View.GONE);
            }

            // Builds the town line from postal code, town and province, each skipped when null or
            // empty. For postal code "28001", town "Madrid" and province "Madrid" the pieces are
            // "28001", ", Madrid" and " (Madrid)", and the joins below produce "28001 , Madrid
            // (Madrid)".
            String cp = "";
            if (headerDoc.getPostalCode() != null && !headerDoc.getPostalCode().isEmpty()) {
                cp = headerDoc.getPostalCode();
            }

            String town = "";
            if (headerDoc.getTown() != null && !headerDoc.getTown().isEmpty()) {
                town = cp.isEmpty() ? headerDoc.getTown() : ", " + headerDoc.getTown();
            }

            String province = "";
            if (headerDoc.getProvince() != null && !headerDoc.getProvince().isEmpty()) {
                // Without a town the province has only a leading space; joined below it becomes "
                // Province".
                province = town.isEmpty() ? " " + headerDoc.getProvince() : " (" + headerDoc.getProvince() + ")";
            }

            String clientAddressMore = "";

            if (!cp.isEmpty()) {
                clientAddressMore += (cp);
            }

            if (!town.isEmpty()) {
                clientAddressMore += (" " + town);
            }

            if (!province.isEmpty()) {
                clientAddressMore += (" " + province);
            }

            if (!clientAddressMore.isEmpty()) {
                tvDocClientePoblacion.setText(clientAddressMore);
            } else {
                tvDocClientePoblacion.setVisibility(View.GONE);
            }

            // Phone and fax are each followed by a space and joined by " | "; phone "1234" and fax
            // "5678" give "<phone label>: 1234  | <fax label>: 5678 ".
            String clientPhone = "";
            if (!headerDoc.getPhone().isEmpty()) {
                clientPhone += (getString(R.string.label_telefono) + ": " + headerDoc.getPhone() + " ");
            }
            if (!headerDoc.getFax().isEmpty()) {
                if (!clientPhone.isEmpty()) {
                    clientPhone += (" | ");
                }

                clientPhone += (getString(R.string.label_fax) + ": " + headerDoc.getFax() + " ");
            }

            if (!clientPhone.isEmpty()) {
                tvDocClienteTelefono.setText(clientPhone);
            } else {
                tvDocClienteTelefono.setVisibility(View.GONE);
            }

            if (headerDoc.getEmail() != null && !headerDoc.getEmail().isEmpty()) {
                tvDocClienteEmail.setVisibility(View.VISIBLE);
                tvDocClienteEmail.setText(headerDoc.getEmail());
            } else {
                tvDocClienteEmail.setVisibility(View.GONE);
            }

            // Invoices hide the general observations and show the signature block. The signature
            // fields are assigned here because loadSignature, start2 and printPage use them. Their
            // own observations show only when the text is non-empty and settings.getWorker1() is
            // 0.
            if (doc.isInvoiceType()) {
                lytDocObservaciones.setVisibility(View.GONE);

                lytFirma = findViewById(R.id.lytFirma);
                imgFirma = findViewById(R.id.imgAlbaranFirma);
                tvInfoFirmante = findViewById(R.id.tvAlbaranInfoFirmante);
                tvObservacionesAlbaranLabel = findViewById(R.id.tvObservacionesAlbaranLabel);
                tvObservacionesAlbaran = findViewById(R.id.tvDocObservacionesAlbaran);

                lytFirma.setVisibility(View.VISIBLE);

                LinearLayout lytObservaciones = findViewById(R.id.lytDocObservacionesAlbaran);
                String observaciones = doc.getObservations();
                
                if (observaciones != null && !observaciones.isEmpty() && settings.getWorker1()==0) {
                    tvObservacionesAlbaran.setText(observaciones);
                    lytObservaciones.setVisibility(View.VISIBLE);
                } else {
                    lytObservaciones.setVisibility(View.GONE);
                }
            } else if(settings.hasWorkers()){
                lytDocObservaciones.setVisibility(View.GONE);
            } else {
                // The payment schedule label, when found, is put before the observations on the
                // line above them; db is still open from the doc block.
                PaymentMethod programacion = db.findSchedule(doc.getPaymentTermId());
                if (programacion != null) {
                    String observInfo = (doc.getObservations() != null && !doc.getObservations().isEmpty() ? doc.getObservations() : "");
                    tvDocObservaciones.setText(getString(R.string.tvDocumentoFormaPagoLabel) + ": " + programacion.getLabel() + "\n" + observInfo);
                } else {
                    tvDocObservaciones.setText(doc.getObservations() != null && !doc.getObservations().isEmpty() ? doc.getObservations() : "");
                }

                lytDocObservaciones.setVisibility(View.VISIBLE);
            }
        }
        // Closes the connection opened at the start of the doc block.
        db.close();

        // Reset so the one-shot listener below supplies the measured size. measureAndRender, which
        // runs next, writes the declared layout parameters into these fields until that listener
        // fires on the first layout.
        originalWidth = originalHeight = 0;

        lytDocumentoPDF.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                originalWidth = lytDocumentoPDF.getWidth();
                originalHeight = lytDocumentoPDF.getHeight();

                lytDocumentoPDF.removeOnLayoutChangeListener(this);
            }
        });

        // Runs last; it reads doc.getStatus() and the toolbar view.
        applyStatusColors();
    }

    /**
     * Reads the logo off the main thread to learn its proportions, then, back on the UI thread,
     * loads it into the wide view when it is wider than tall and into the tall view otherwise,
     * hiding the unused one. A square logo goes to the tall view. A missing file hides both; an
     * IOException leaves both as they are.
     */
    private void loadCompanyLogo() {
        final ImageView companyLogoWide = findViewById(R.id.imgLogoEmpresaAncho);
        final ImageView companyLogoTall = findViewById(R.id.imgLogoEmpresaAlto);

        final String logoPath = FileTools.getLogoPath(this, true);
        final File logoFile = new File(logoPath);

        if (logoFile.exists()) {

            Thread mThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Picasso's synchronous get() must not run on the main thread, which is
                        // why the first decode happens on a separate thread and only the view
                        // updates go through runOnUiThread.
                        final Bitmap bitmap = Picasso.get()
                                .load(logoFile)
                                .get();

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                // A 400×100 logo goes to the wide view; 100×100 and 100×400 go to
                                // the tall view.
                                if (bitmap.getWidth() > bitmap.getHeight()) {
                                    Picasso.get()
                                            .load(new File(logoPath))
                                            .into(companyLogoWide);
                                    companyLogoTall.setVisibility(View.INVISIBLE);
                                } else {
                                    Picasso.get()
                                            .load(new File(logoPath))
                                            .into(companyLogoTall);
                                    companyLogoWide.setVisibility(View.INVISIBLE);
                                }
                            }
                        });
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });
            mThread.start();
        } else {
            companyLogoWide.setVisibility(View.INVISIBLE);
            companyLogoTall.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Sets the result on the launching intent, finishes, and replaces the exit animation with the
     * slide pair.
     */
    private void finishWithResult(int resultCode) {
        setResult(resultCode, getIntent());
        finish();
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

    @Override
    public void onBackPressed() {
        // Back always cancels, without a file path.
        finishWithResult(RESULT_CANCELED);
    }

    /**
     * Order matters: settings are needed to apply the locale, the locale must be set before
     * setContentView inflates the resources, and the document must be loaded before bindViews and
     * measureAndRender read it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = AppSettings.getInstance(getApplicationContext());
        LocaleUtils.applyLocale(this, settings);
        // When ScreenTools.getScreenSizeClass returns 21, orientation is locked to sensor portrait
        // before the layout is set.
        if (ScreenTools.getScreenSizeClass(this) == 21) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        setContentView(R.layout.activity_documento_pdf);

        View lytDocumentoPDFGenerando = findViewById(R.id.lytDocumentoPDFGenerando);
        // The "generating" view stays visible for the rest of the activity, which finishes once
        // the PDF result arrives.
        lytDocumentoPDFGenerando.setVisibility(View.VISIBLE);

        db = DatabaseFacade.getInstance(getApplicationContext());

        // The document key comes from four extras; without them the defaults are the current year,
        // number 0, the device's channel and type '*'.
        int docEjercicio = getIntent().getIntExtra("DOC_EJERCICIO", Calendar.getInstance().get(Calendar.YEAR));
        int docNumero = getIntent().getIntExtra("DOC_NUMERO", 0);
        int docCanal = getIntent().getIntExtra("DOC_CANAL", settings.getDeviceChannel());
        char docTipo = getIntent().getCharExtra("DOC_TIPO", '*');

        db.open();
        doc = db.getFor(docEjercicio, docNumero, docCanal, docTipo);
        db.close();

        // bindViews must come first: measureAndRender uses lytDocumentoPDF, the scroll view and
        // the signature views that it assigns.
        bindViews();
        measureAndRender();
    }

    /**
     * Genera el fichero PDF en dos pasos: primero calcula la paginación (número de páginas y
     * relleno inferior necesario en el último scroll) y después dibuja cada página y guarda el
     * documento en disco.
     */
    private class PdfGenerator {
        /**
         * Page being drawn; it starts at 0, so the first pageHandler message makes it 1.
         */
        private int currentPage;
        /**
         * Set in start2 from paginate; always at least 1.
         */
        private int pageCount;
        /**
         * Scroll position applied after the current page is drawn, i.e. the start of the next
         * page: viewport height plus the current scroll Y.
         */
        private int scrollOffset = 0;
        /**
         * Created in start2; writeFile writes it to disk and closes it after the last page.
         */
        private PrintedPdfDocument document;
        /**
         * Drives the page loop: each message draws the next page or, after the last one, writes
         * the file.
         */
        private Handler pageHandler;
        /**
         * generatePdf's handler, which receives the "result" and "pdf_path" bundle.
         */
        private final Handler resultHandler;

        PdfGenerator(Handler rHandler) {
            resultHandler = rHandler;
        }

        /**
         * Counts pages by walking the rows of the table inside the scroll view: page k (counting
         * from 0) takes the rows whose bottom is below viewport height × (k+1). Example with
         * height 1000 and row bottoms 300, 600, 900, 1200, 1500: page 1 takes three rows and stops
         * at 1200; page 2 takes the rest under 2000. That gives 2 pages and bottom padding of 2000
         * − 1500 = 500. An empty table gives 1 page and padding equal to the full height.
         */
        private int paginate() {
            boolean finished = false;
            int indexInicio = 0;
            int pageCount = 0;
            int pageHeight, lastRowBottom = 0;
            int padding = 0;
            boolean keepLooping = false;
            do {
                pageHeight = tblDocDetallesScroll.getHeight();

                TableLayout root = ((TableLayout) tblDocDetallesScroll.getChildAt(0));
                int indexFin = keepLooping ? indexInicio : 0;
                for (indexFin = indexFin; indexFin < root.getChildCount(); indexFin++) {
                    TableRow tr = (TableRow) root.getChildAt(indexFin);

                    if(keepLooping) {
                        // Buscamos la última fila que tiene que ir en esta página
                        if (tr.getBottom() < pageHeight * (pageCount + 1)) {
                            lastRowBottom = tr.getBottom();
                        } else {
                            indexInicio = indexFin;
                            break;
                        }
                    } else {
                        // Buscamos la última fila que entra en la primera página
                        if (tr.getBottom() < pageHeight) {
                            lastRowBottom = tr.getBottom();
                        } else {
                            indexInicio = indexFin;
                            keepLooping = true;
                            break;
                        }
                    }
                }

                // Reaching the end of the rows marks all of them as placed, which sets finished
                // below.
                if(indexFin == root.getChildCount()) {
                    indexInicio = indexFin;
                }

                if (pageCount == 0) {
                    pageHeight = tblDocDetallesScroll.getHeight();
                }
                pageCount++;

                if (indexInicio == root.getChildCount()) {
                    finished = true;

                    // The gap between the last row's bottom and the end of the last page; with
                    // rows ending at 900 on a single 1000-high page it is 100.
                    int difference = (pageHeight * pageCount) - lastRowBottom;
                    padding = difference;
                }

            } while (!finished);

            if (pageCount > 0 && padding != 0) {
                // The bottom padding extends the scrollable content to exactly pageCount viewport
                // heights, so scrolling by whole heights lines each page up with its rows.
                tblDocDetallesScroll.setPadding(0, 0, 0, padding);
            }

            // Returns to the top so page 1 starts at the first row.
            tblDocDetallesScroll.scrollTo(0, 0);

            return pageCount;
        }

        /**
         * Runs the page loop through pageHandler, starting 500 ms after the call. Each message
         * raises currentPage; while it is within pageCount, printPage draws the page and messages
         * back. With 2 pages of height 1000, message 1 draws page 1 and scrolls to 1000, message 2
         * draws page 2, and message 3 writes the file.
         */
        private void writeFile() {
            pageHandler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(final Message msg) {
                    currentPage++;

                    if (currentPage <= pageCount) {
                        final int pageHeight = tblDocDetallesScroll.getHeight();
                        final int scrollPosition = tblDocDetallesScroll.getScrollY();
                        scrollOffset = pageHeight + scrollPosition;

                        printPage(pageHandler);
                    } else {
                        tblDocDetallesScroll.scrollTo(0, 0);

                        // The file name comes from the document's formatted code, so generating
                        // the same document again targets the same path.
                        String fName = doc.getFormattedCode();

                        //Comprobamos si la carpeta de documentos existe, y si no es así, la creamos
                        File directory = new File(FileTools.getDocumentsDir(getApplicationContext()));
                        if (!directory.exists()) {
                            directory.mkdirs();
                        }

                        String fileName = FileTools.toSafeFileName(fName);

                        String pdfPath = directory.getPath() + "/" + fileName + ".pdf";

                        file = new File(pdfPath);
                        try {
                            // createNewFile returns false when the file already exists;
                            // FileOutputStream then truncates and rewrites it, and the flag only
                            // decides whether the success lines are logged.
                            boolean success = file.createNewFile();
                            try (OutputStream fOut = new FileOutputStream(file)) {
                                document.writeTo(fOut);
                            }

                            if (success) {
                                LogReporter.writeLogEntry(ActDocumentoPDF.this, "ActDocumentoVista", "INFO", fName + ": PDF generado correctamente -  PATH: " + pdfPath);
                                LogReporter.logInfo("ActDocumentoVista", fName + ": PDF generado correctamente -  PATH: " + pdfPath);
                            }

                            Bundle bundle = new Bundle();
                            // Keys "result" and "pdf_path" are the ones generatePdf's handler
                            // reads.
                            bundle.putInt("result", 1);
                            bundle.putString("pdf_path", file.getPath());
                            Message m = new Message();
                            m.setData(bundle);
                            resultHandler.sendMessage(m);

                        } catch (IOException e) {
                            e.printStackTrace();
                            LogReporter.recordCrashlyticsException(e);
                            LogReporter.writeLogEntry(ActDocumentoPDF.this, "ActDocumentoVista", "ERROR", "Error al generar PDF: " + e.getMessage());
                            Bundle bundle = new Bundle();
                            bundle.putInt("result", 0);
                            bundle.putString("error", e.getMessage());

                            Message m = new Message();
                            m.setData(bundle);
                            resultHandler.sendMessage(m);
                        }
                        // Runs after both the success and the IOException path; no pages can be
                        // added after this.
                        document.close();
                    }
                    return false;
                }
            });

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    pageHandler.sendEmptyMessage(1);
                }
            }, 500);
        }

        /**
         * On multi-page documents it writes the current page number into tvPagina. On their last
         * page it shows again the views start2 hid. For type 'A', only "cliente" with valuation
         * value 2, or the setting "si", shows the totals; any other value leaves them hidden. It
         * then draws after a delay.
         */
        private void printPage(final Handler handler) {
            if(pageCount > 1) {
                TextView output = findViewById(R.id.tvPagina);
                output.setText(String.valueOf(currentPage));
            }

            if (pageCount > 1 && currentPage == pageCount) {
                if(doc.getType() == 'A') {
                    switch (settings.getDeliveryNotesValued()) {
                        case "cliente":
                            // bindViews closed the connection, so this client lookup opens and
                            // closes its own.
                            db.open();
                            Client headerDoc = doc.getStoredDocument(db);
                            db.close();
                            if(headerDoc.getValorarDocumentos() == 2) {
                                lytDocTotales.setVisibility(View.VISIBLE);
                            }
                            break;
                        case "si":
                            lytDocTotales.setVisibility(View.VISIBLE);
                            break;
                    }
                }
                else {
                    lytDocTotales.setVisibility(View.VISIBLE);
                }

                if (doc.isInvoiceType()) {
                    lytFirma.setVisibility(View.VISIBLE);

                    tvObservacionesAlbaranLabel.setVisibility(View.VISIBLE);
                    tvObservacionesAlbaran.setVisibility(View.VISIBLE);

                } else if (!settings.hasWorkers()) {
                    lytDocObservaciones.setVisibility(View.VISIBLE);
                }
            }

            Handler h = new Handler();
            // The 500 ms delay lets the visibility and text changes above be laid out and drawn
            // before the layout is captured.
            h.postDelayed(new Runnable() {
                public void run() {
                    // The page size is the page layout's current measured size, and currentPage is
                    // the PDF page number.
                    PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(lytDocumentoPDF.getWidth(), lytDocumentoPDF.getHeight(), currentPage).create();
                    PdfDocument.Page page = document.startPage(pageInfo);

                    // The whole layout is drawn; inside it the scroll view shows only the rows at
                    // its current scroll position, which is what gives each page its slice of
                    // lines.
                    lytDocumentoPDF.draw(page.getCanvas());
                    document.finishPage(page);

                    // Moves to the next page's rows before pageHandler is signalled, so the next
                    // message finds the table already positioned.
                    tblDocDetallesScroll.scrollTo(0, scrollOffset);

                    handler.sendEmptyMessage(1);
                }
            }, 500);
        }

        /**
         * Creates the PDF with PdfDibujo's print attributes and paginates. For more than one page,
         * totals, signature and observations are made INVISIBLE before the loop starts; INVISIBLE
         * keeps their space, so the viewport height paginate measured stays valid. writeFile is
         * then called 500 ms later so the hidden state is drawn first. A single page goes to
         * writeFile at once, which waits its own 500 ms.
         */
        void start2() {
            PrintAttributes printAttrs = PdfDibujo.createPrintAttributes();
            document = new PrintedPdfDocument(ActDocumentoPDF.this, printAttrs);
            int pags=paginate();
            pageCount=pags;
            if (pags > 1) {
                lytDocTotales.setVisibility(View.INVISIBLE);

                if(doc.isInvoiceType()) {
                    lytFirma.setVisibility(View.INVISIBLE);
                    tvObservacionesAlbaranLabel.setVisibility(View.INVISIBLE);
                    tvObservacionesAlbaran.setVisibility(View.INVISIBLE);
                } else if (!settings.hasWorkers()) {
                    lytDocObservaciones.setVisibility(View.INVISIBLE);
                }

                final Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    public void run() {
                        writeFile();
                    }
                }, 500);
            } else {
                writeFile();
            }
        }
    }
}
