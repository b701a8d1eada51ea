/*
 * Renders a work report as a multi-page PDF from a layout stored in the database, saves it under
 * the worker directory and returns its path to the calling activity. onCreate loads the service,
 * report, order and employee into fields, then calls generatePdf. generatePdf reads the layout
 * records of three sections ('D', 'C' and 'P'), places product and service rows in the detail
 * section, and draws the other two sections on each page, filling their fields through
 * obtenerValorCampo. The description helpers build multi-row cell text, and contarLineasQueCaben,
 * ajustarTexto and quitarLineasSuperiores split such a cell between pages. paginaActual,
 * totalPaginas and mostrarNombreEmpleado are written during generation and read back by the field
 * lookups.
 */
package es.brasalor.mobile.features.work.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.text.TextPaint;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.clients.Client;
import app.database.DatabaseFacade;
import es.brasalor.mobile.R;
import app.jobs.ServiceMaterial;
import app.jobs.Order;
import app.jobs.CostCenter;
import app.jobs.MaintenanceContract;
import app.jobs.JobLine;
import app.jobs.ServiceReport;
import app.jobs.ServiceMaterialItem;
import app.jobs.Service;
import app.jobs.Employee;
import app.document.model.TaxRate;
import app.printer2.CollectionType;
import app.pdf.PdfDibujo;
import app.prefs.AppSettings;
import app.render.ReportDetail;
import app.render.ElementoImagen;
import app.render.ElementoRectangulo;
import app.render.PositionedText;
import app.render.ReportType;
import app.render.TextOffsetCalculator;
import app.util.DateUtils;
import app.util.FileTools;
import app.util.LocaleUtils;
import app.util.NumberFormatter;
import app.util.ScreenTools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Activity that builds the PDF inside onCreate and returns its location in the FILEPATH extra of a
 * RESULT_OK result.
 */
public class ActGenerarPartePDF extends AppCompatActivity {

    /**
     * Shared database facade; each read in this class is wrapped in its own open/close pair.
     */
    private DatabaseFacade db;
    /**
     * App-wide settings singleton that supplies the format id, the decimals, the company data and
     * the layout options.
     */
    private AppSettings settings;
    /**
     * Whether the report is printed with values; set from the intent and passed unchanged to every
     * drawing call.
     */
    private boolean parteValorado;
    /**
     * Number of the page being built. It starts at 0 so that the first pass increments it to 1,
     * and NUMERO_PAGINA reads it.
     */
    private int paginaActual = 0;
    /**
     * Page total printed by NUMERO_PAGINA; it stays 1 unless page 1 finds a description column and
     * recomputes it.
     */
    private int totalPaginas = 1;
    /**
     * Set at the start of generatePdf and read by EMPLEADO_NOMBRE and by every drawing call.
     */
    private boolean mostrarNombreEmpleado;
    /**
     * Report being printed, loaded in onCreate; it supplies the lines, totals, notes, signature
     * path and file name.
     */
    private ServiceReport parteTrabajo;
    /**
     * Order for the client fields and the order number; taken from the intent id or, when that id
     * is 0, from the service.
     */
    private Order orden;
    private Service servicio;
    /**
     * Loaded from the service type and read only by the EMPLEADO_NOMBRE field.
     */
    private Employee paso;

    /**
     * Builds every page in one do-while loop, writes the document and finishes with RESULT_OK and
     * the file path, or shows a toast and cancels when no layout record exists. Each pass draws
     * the detail section shifted by the format margin, then the 'C' section at unshifted
     * coordinates, then the 'P' section shifted by margin plus padding. It must run after onCreate
     * has loaded parteTrabajo, servicio, orden and paso, because the field lookups dereference
     * them.
     */
    private void generatePdf() {
        PdfDocument document = new PdfDocument();
        boolean edicionPlus;
        // Reads the three layout sections, the layout header, both line lists and the client in a
        // single open/close pair, before any page is built.
        db.open();
        // Each section is a list of ReportDetail rows keyed by the format id and a one-letter
        // code. 'D' drives the repeated detail rows, while 'C' and 'P' are drawn as fixed blocks
        // on each page.
        List<ReportDetail> glyphsD = db.listByCode(settings.getJobFormatId(), 'D');
        List<ReportDetail> glyphsC = db.listByCode(settings.getJobFormatId(), 'C');
        List<ReportDetail> glyphsP = db.listByCode(settings.getJobFormatId(), 'P');
        // A null layout header sends control to the else branch at the end, which reports the
        // error and closes with RESULT_CANCELED.
        ReportType box = db.findRecord(settings.getJobFormatId());
        List<JobLine> lineasParte = parteTrabajo.getProductLines(db);
        // Service lines are spread over as many pages as needed; product lines print only on the
        // first page.
        List<ServiceMaterial> lineas = parteTrabajo.getServiceLines(db, false);
        // The client is used only for the grouping choice below. A null client counts as not using
        // the client format.
        Client cliente = parteTrabajo.getRecord(db);
        db.close();
        // Row mode (edicionPlus) is off when the grouping setting is "vertical", or when it is
        // "cliente" and this client's format flag is 1. In row mode each service line prints as
        // one row taken from the line itself; otherwise a line prints as a block with one row per
        // measure.
        edicionPlus = !settings.getDocGroupLineDetails().equals("vertical") &&
                !(settings.getDocGroupLineDetails().equals("cliente") && cliente != null && cliente.getFormatoDocDetlin() == 1);
        // Employee names may print unless the report type is 2 and the company-info setting is
        // off.
        mostrarNombreEmpleado = parteTrabajo.getType() != 2 || settings.isOrderDpt2ShowCompanyInfo();
        // Compared with size class 22 here, while onCreate compares with 21. The flag is passed
        // only to the text and image drawing calls.
        boolean isTablet = ScreenTools.getScreenSizeClass(this) != 22;

        if (box != null) {
            // contador is the index of the first service line not yet fully printed. It carries
            // across pages and is rewritten from indiceLinea when each page finishes.
            int contador = 0;
            // The layout's padding value serves as the height limit for rows: a row fits while its
            // top plus its height stays at or below this number.
            int formatoAltoPixeles = box.getPadding();
            boolean finalizado = false;
            // corte counts the rows of a split service line already printed on the previous page;
            // zero means no line is split.
            int corte = 0;
            do {
                // Generation ends once every service line is consumed and no split is pending.
                // With 3 lines, contador reaches 3 when the last one fits, and the next pass sets
                // finalizado without drawing anything.
                if ((contador == lineas.size()) && (corte == 0)) finalizado = true;
                int altoTotal = 0;
                // The paginaActual == 0 clause gives one page even when lineas is empty, because
                // finalizado is already true on the first pass in that case.
                if ((!finalizado) || (paginaActual == 0)) {
                    paginaActual++;
                    // crea una página PDF con la misma orientación del formato
                    PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(box.getX(), box.getY(), paginaActual).create();
                    PdfDocument.Page page = document.startPage(pageInfo);
                    Canvas canvas = page.getCanvas();
                    // The head calculator uses the unshifted layout. The detail calculator is
                    // built from its Y offset of the format margin, so every detail coordinate is
                    // relative to that margin.
                    TextOffsetCalculator offsetCalculatorHead = new TextOffsetCalculator(box.getWidth(), box.getHeight());
                    // Canvas.clipRect takes left, top, right and bottom. Drawing is therefore
                    // confined to a rectangle inset from the page edges by box.getWidth() on both
                    // sides and box.getHeight() at the bottom, with the top edge raised by
                    // scale13(1).
                    canvas.clipRect(box.getWidth(), box.getHeight() - offsetCalculatorHead.scale13(1), box.getX() - box.getWidth(), box.getY() - box.getHeight());
                    int margenRelativo = box.getMargin();
                    TextOffsetCalculator offsetCalculator = new TextOffsetCalculator(box.getWidth(), offsetCalculatorHead.computeOffsetY(margenRelativo));
                    // listaCamposHorizontales collects the column fields of the detail section.
                    // They are not drawn in this loop but once per product or service row below,
                    // at that row's vertical position.
                    List<ReportDetail> listaCampos, listaCamposHorizontales = new ArrayList<>();
                    List<ElementoRectangulo> listaRectangulos = new ArrayList<>();
                    List<ElementoRectangulo> listaRellenos = new ArrayList<>();
                    List<PositionedText> listaTextos = new ArrayList<>();
                    List<ElementoImagen> listaLogotipos = new ArrayList<>();
                    // Detail records are first sorted into one list per kind and drawn only after
                    // all rows are added, so the drawing order follows the kind, not the record
                    // order.
                    listaCampos = glyphsD;
                    for (int i = 0; i < listaCampos.size(); i++) {
                        // For CONS records the subtitle itself is the printed text; for CAMP
                        // records it names the value to show.
                        String grupo = listaCampos.get(i).getSubtitle();
                        String codigo = listaCampos.get(i).getLabel();
                        switch (codigo) {
                            case "RECT":
                                listaRectangulos.add(new ElementoRectangulo(
                                        offsetCalculator.computeOffsetX(listaCampos.get(i).getLeft()),
                                        offsetCalculator.computeOffsetY(listaCampos.get(i).getTop()),
                                        offsetCalculator.scale13(listaCampos.get(i).getHeight()),
                                        offsetCalculator.scale8(listaCampos.get(i).getMargin()),
                                        listaCampos.get(i).getBottom(),
                                        listaCampos.get(i).getDepth(),
                                        listaCampos.get(i).getZIndex()));
                                break;
                            case "RELL":
                                listaRellenos.add(new ElementoRectangulo(
                                        offsetCalculator.computeOffsetX(listaCampos.get(i).getLeft()),
                                        offsetCalculator.computeOffsetY(listaCampos.get(i).getTop()),
                                        offsetCalculator.scale13(listaCampos.get(i).getHeight()),
                                        offsetCalculator.scale8(listaCampos.get(i).getMargin()),
                                        listaCampos.get(i).getBottom(),
                                        listaCampos.get(i).getDepth(),
                                        listaCampos.get(i).getZIndex()));
                                break;
                            case "LOGO":
                                // A null file, for an unknown code or a report without a signature
                                // path, simply leaves the logo out.
                                File archivo = obtenerArchivoImagen(listaCampos.get(i).getSubtitle());
                                if (archivo != null) {
                                    listaLogotipos.add(new ElementoImagen(
                                            archivo,
                                            offsetCalculator.computeOffsetX(listaCampos.get(i).getLeft()),
                                            offsetCalculator.computeOffsetY(listaCampos.get(i).getTop()),
                                            listaCampos.get(i).getMargin(),
                                            listaCampos.get(i).getHeight(),
                                            listaCampos.get(i).getDepth(),
                                            listaCampos.get(i).getZIndex()));
                                }
                                break;
                            case "CONS":
                                listaTextos.add(new PositionedText(grupo,
                                        offsetCalculator.computeOffsetX(listaCampos.get(i).getLeft()),
                                        offsetCalculator.computeOffsetY(listaCampos.get(i).getTop()),
                                        listaCampos.get(i).getMargin(),
                                        listaCampos.get(i).getHeight(),
                                        listaCampos.get(i).getCaption(),
                                        listaCampos.get(i).getStyle(),
                                        listaCampos.get(i).getFormat(),
                                        listaCampos.get(i).getDepth(),
                                        listaCampos.get(i).getZIndex()));
                                break;
                            case "CAMP":
                                // Only these five column names are collected from the detail
                                // section; any other CAMP name is ignored here.
                                switch (grupo) {
                                    case "CODIGO_ARTICULO_VALOR":
                                    case "PRECIO_VALOR":
                                    case "CANTIDAD_VALOR":
                                    case "DTO_VALOR":
                                    case "TOTAL_VALOR":
                                        listaCamposHorizontales.add(listaCampos.get(i));
                                        break;
                                    case "DESCRIPCION_VALOR":
                                        // The description column's top becomes the Y where the
                                        // first row starts. If the layout has no DESCRIPCION_VALOR
                                        // field, altoTotal stays 0 and rows start at the top of
                                        // the detail area.
                                        altoTotal = listaCampos.get(i).getTop();
                                        listaCamposHorizontales.add(listaCampos.get(i));
                                        // si es la primera página calculo el número de páginas total
                                        if (paginaActual == 1) {
                                            // Measures all product lines, then all service lines,
                                            // at the width of the description column; the non-row
                                            // variant also receives contador, which is still 0 on
                                            // page 1.
                                            int altoLineas = PdfDibujo.measureProductLines(this, lineasParte, offsetCalculator.scale8(listaCampos.get(i).getMargin()));
                                            int altoDatosEnvio = 0;
                                            if (edicionPlus)
                                                altoDatosEnvio = PdfDibujo.measureServiceDetails(this, db, settings, lineas, offsetCalculator.scale8(listaCampos.get(i).getMargin()));
                                            else
                                                altoDatosEnvio = PdfDibujo.measureServiceDetailsAt(this, db, settings, lineas, offsetCalculator.scale8(listaCampos.get(i).getMargin()), contador);
                                            // Calcula el número de páginas
                                            totalPaginas = calcularPaginas(altoTotal, formatoAltoPixeles, altoLineas + altoDatosEnvio);
                                        }
                                        break;
                                }
                                break;
                        }
                    }
                    // altoFinal accumulates row heights and is copied into altoTotal after each
                    // row. altoInicio keeps the first row position so forzarLinea can tell whether
                    // anything has been placed on this page yet.
                    int altoFinal = altoTotal;
                    int altoLinea = 0;
                    int altoInicio = altoTotal;
                    // Líneas de producto del parte
                    if (paginaActual < 2)
                        for (int i = 0; i < lineasParte.size(); i++) {
                            // Lines with a total of zero or less are skipped, but they still
                            // advance i, which decides the striping below.
                            if (lineasParte.get(i).getTotal() > (BigDecimal.ZERO).doubleValue()) {
                                for (int j = 0; j < listaCamposHorizontales.size(); j++) {
                                    String texto = "";
                                    switch (listaCamposHorizontales.get(j).getLabel()) {
                                        case "RECT":
                                            listaRectangulos.add(new ElementoRectangulo(
                                                    offsetCalculator.computeOffsetX(listaCamposHorizontales.get(j).getLeft()),
                                                    offsetCalculator.computeOffsetY(listaCamposHorizontales.get(j).getTop()),
                                                    offsetCalculator.scale13(listaCamposHorizontales.get(j).getHeight()),
                                                    offsetCalculator.scale8(listaCamposHorizontales.get(j).getMargin()),
                                                    listaCamposHorizontales.get(j).getBottom(),
                                                    listaCamposHorizontales.get(j).getDepth(),
                                                    listaCamposHorizontales.get(j).getZIndex()));
                                            break;
                                        case "RELL":
                                            listaRellenos.add(new ElementoRectangulo(
                                                    offsetCalculator.computeOffsetX(listaCamposHorizontales.get(j).getLeft()),
                                                    offsetCalculator.computeOffsetY(listaCamposHorizontales.get(j).getTop()),
                                                    offsetCalculator.scale13(listaCamposHorizontales.get(j).getHeight()),
                                                    offsetCalculator.scale8(listaCamposHorizontales.get(j).getMargin()),
                                                    listaCamposHorizontales.get(j).getBottom(),
                                                    listaCamposHorizontales.get(j).getDepth(),
                                                    listaCamposHorizontales.get(j).getZIndex()));
                                            break;
                                        case "LOGO":
                                            File archivo = obtenerArchivoImagen(listaCamposHorizontales.get(j).getSubtitle());
                                            if (archivo != null) {
                                                listaLogotipos.add(new ElementoImagen(
                                                        archivo,
                                                        offsetCalculator.computeOffsetX(listaCamposHorizontales.get(j).getLeft()),
                                                        offsetCalculator.computeOffsetY(listaCamposHorizontales.get(j).getTop()),
                                                        listaCamposHorizontales.get(j).getMargin(),
                                                        listaCamposHorizontales.get(j).getHeight(),
                                                        listaCamposHorizontales.get(j).getDepth(),
                                                        listaCamposHorizontales.get(j).getZIndex()));
                                            }
                                            break;
                                        case "CONS":
                                            listaTextos.add(new PositionedText("",
                                                    offsetCalculator.computeOffsetX(listaCamposHorizontales.get(j).getLeft()),
                                                    offsetCalculator.computeOffsetY(altoTotal),
                                                    listaCamposHorizontales.get(j).getMargin(),
                                                    listaCamposHorizontales.get(j).getHeight(),
                                                    listaCamposHorizontales.get(j).getCaption(),
                                                    listaCamposHorizontales.get(j).getStyle(),
                                                    listaCamposHorizontales.get(j).getFormat(),
                                                    listaCamposHorizontales.get(j).getDepth(),
                                                    listaCamposHorizontales.get(j).getZIndex()));
                                            break;
                                        case "CAMP":
                                            JobLine linea = lineasParte.get(i);
                                            switch (listaCamposHorizontales.get(j).getSubtitle()) {
                                                case "CODIGO_ARTICULO_VALOR":
                                                    // no lo tenemos en las líneas del parte
                                                    break;
                                                case "DESCRIPCION_VALOR":
                                                    // A line without a description prints the labour
                                                    // label. Its measured height is the only amount
                                                    // added to altoFinal, so the other columns never add
                                                    // height to the row on their own.
                                                    if (linea.getDescription() != null)
                                                        texto = linea.getDescription();
                                                    else texto = getString(R.string.label_mano_obra);
                                                    altoLinea = PdfDibujo.measureText(texto, offsetCalculator.scale8(listaCamposHorizontales.get(j).getMargin()));
                                                    altoFinal = altoFinal + altoLinea;
                                                    break;
                                                case "CANTIDAD_VALOR":
                                                    // Quantities use the company's quantity decimals,
                                                    // while prices and totals use the price decimals.
                                                    texto = NumberFormatter.formatFloatDecimal(linea.getQuantity(), settings.getCompanyQuantityDecimals(), true);
                                                    break;
                                                case "PRECIO_VALOR":
                                                    texto = NumberFormatter.formatDoubleDecimal(linea.getUnitPrice(), settings.getCompanyPriceDecimals(), false);
                                                    break;
                                                case "DTO_VALOR":
                                                    // A zero discount prints only when the zero-discount
                                                    // setting is on. With the setting off, 0 gives an
                                                    // empty cell and 10 prints with the quantity
                                                    // decimals.
                                                    if (settings.isDocZeroDiscount() || (!settings.isDocZeroDiscount() && linea.getDiscountPercent() > (BigDecimal.ZERO).floatValue()))
                                                        texto = NumberFormatter.formatFloatDecimal(linea.getDiscountPercent(), settings.getCompanyQuantityDecimals(), true);
                                                    break;
                                                case "TOTAL_VALOR":
                                                    texto = NumberFormatter.formatDoubleDecimal(linea.getTotal(), settings.getCompanyPriceDecimals(), false);
                                                    break;
                                            }
                                            listaTextos.add(new PositionedText(texto,
                                                    offsetCalculator.computeOffsetX(listaCamposHorizontales.get(j).getLeft()),
                                                    offsetCalculator.computeOffsetY(altoTotal),
                                                    listaCamposHorizontales.get(j).getMargin(),
                                                    listaCamposHorizontales.get(j).getHeight(),
                                                    listaCamposHorizontales.get(j).getCaption(),
                                                    listaCamposHorizontales.get(j).getStyle(),
                                                    listaCamposHorizontales.get(j).getFormat(),
                                                    listaCamposHorizontales.get(j).getDepth(),
                                                    listaCamposHorizontales.get(j).getZIndex()));
                                            // Relleno alterno entre líneas
                                            if ((listaCamposHorizontales.get(j).getSubtitle().equals("DESCRIPCION_VALOR")) && (i % 2 != 0)) {
                                                // Stripe width is the page width minus two and a
                                                // half times box.getWidth(): with a page of 595 and
                                                // a width of 20 it is 595 - 40 - 10 = 545.
                                                int anchoEspacioMedio = box.getWidth() * 2;
                                                int anchoFacturaMenosMargenes = box.getX() - anchoEspacioMedio - box.getWidth() / 2;
                                                // The stripe starts one unit above the row top and
                                                // is as tall as the description just measured.
                                                listaRellenos.add(new ElementoRectangulo(
                                                        offsetCalculator.computeOffsetX(1),
                                                        offsetCalculator.computeOffsetY(altoTotal - 1),
                                                        offsetCalculator.scale13(altoLinea),
                                                        anchoFacturaMenosMargenes,
                                                        5,
                                                        listaCamposHorizontales.get(j).getDepth(),
                                                        listaCamposHorizontales.get(j).getZIndex()));
                                            }
                                            break;
                                    }
                                }
                                // altoTotal advances only after all columns, so every column of a
                                // row shares the same Y.
                                altoTotal = altoFinal;
                            }
                        }
                    else altoFinal = altoTotal;
                    // Líneas de servicio
                    // contador = primera línea pendiente de imprimir
                    int indiceLinea;
                    // indiceLinea is declared outside the loop because its final value, the first
                    // line not finished on this page, becomes contador once the page is drawn.
                    for (indiceLinea = contador; indiceLinea < lineas.size(); indiceLinea++) {
                        ServiceMaterial linea = lineas.get(indiceLinea);
                        // In row mode the first row of a page is placed even if it is taller than
                        // the space left, instead of being deferred again. On page 1, once product
                        // rows have moved altoTotal past altoInicio, no row is forced.
                        boolean forzarLinea = edicionPlus && altoTotal == altoInicio;
                        for (int j = 0; j < listaCamposHorizontales.size(); j++) {
                            String texto = "";
                            switch (listaCamposHorizontales.get(j).getLabel()) {
                                case "RECT":
                                    listaRectangulos.add(new ElementoRectangulo(
                                            offsetCalculator.computeOffsetX(listaCamposHorizontales.get(j).getLeft()),
                                            offsetCalculator.computeOffsetY(listaCamposHorizontales.get(j).getTop()),
                                            offsetCalculator.scale13(listaCamposHorizontales.get(j).getHeight()),
                                            offsetCalculator.scale8(listaCamposHorizontales.get(j).getMargin()),
                                            listaCamposHorizontales.get(j).getBottom(),
                                            listaCamposHorizontales.get(j).getDepth(),
                                            listaCamposHorizontales.get(j).getZIndex()));
                                    break;
                                case "RELL":
                                    listaRellenos.add(new ElementoRectangulo(
                                            offsetCalculator.computeOffsetX(listaCamposHorizontales.get(j).getLeft()),
                                            offsetCalculator.computeOffsetY(listaCamposHorizontales.get(j).getTop()),
                                            offsetCalculator.scale13(listaCamposHorizontales.get(j).getHeight()),
                                            offsetCalculator.scale8(listaCamposHorizontales.get(j).getMargin()),
                                            listaCamposHorizontales.get(j).getBottom(),
                                            listaCamposHorizontales.get(j).getDepth(),
                                            listaCamposHorizontales.get(j).getZIndex()));
                                    break;
                                case "LOGO":
                                    File archivo = obtenerArchivoImagen(listaCamposHorizontales.get(j).getSubtitle());
                                    if (archivo != null) {
                                        listaLogotipos.add(new ElementoImagen(
                                                archivo,
                                                offsetCalculator.computeOffsetX(listaCamposHorizontales.get(j).getLeft()),
                                                offsetCalculator.computeOffsetY(listaCamposHorizontales.get(j).getTop()),
                                                listaCamposHorizontales.get(j).getMargin(),
                                                listaCamposHorizontales.get(j).getHeight(),
                                                listaCamposHorizontales.get(j).getDepth(),
                                                listaCamposHorizontales.get(j).getZIndex()));
                                    }
                                    break;
                                case "CONS":
                                    listaTextos.add(new PositionedText("",
                                            offsetCalculator.computeOffsetX(listaCamposHorizontales.get(j).getLeft()),
                                            offsetCalculator.computeOffsetY(altoTotal),
                                            listaCamposHorizontales.get(j).getMargin(),
                                            listaCamposHorizontales.get(j).getHeight(),
                                            listaCamposHorizontales.get(j).getCaption(),
                                            listaCamposHorizontales.get(j).getStyle(),
                                            listaCamposHorizontales.get(j).getFormat(),
                                            listaCamposHorizontales.get(j).getDepth(),
                                            listaCamposHorizontales.get(j).getZIndex()));
                                    break;
                                case "CAMP":
                                    // In row mode the values come straight from the line.
                                    // Otherwise obtenerValorLinea returns one text row per
                                    // measure, so the columns line up with the rows of the compact
                                    // description.
                                    switch (listaCamposHorizontales.get(j).getSubtitle()) {
                                        case "CODIGO_ARTICULO_VALOR":
                                            // The code column prints the line's note in row mode,
                                            // or an empty cell when the note is null.
                                            if (edicionPlus) {
                                                if (linea.getNote() != null) {
                                                    texto = linea.getNote();
                                                } else texto = "";
                                            } else
                                                texto = obtenerValorLinea(linea, listaCamposHorizontales.get(j).getSubtitle());
                                            break;
                                        case "DESCRIPCION_VALOR":
                                            // altoLinea is refreshed only in this column, so
                                            // columns placed before the description in the layout
                                            // order are tested with the height left from the
                                            // previous row.
                                            if (edicionPlus) {
                                                texto = formatearDescripcion(linea);
                                                altoLinea = PdfDibujo.measureText(texto, offsetCalculator.scale8(listaCamposHorizontales.get(j).getMargin()));
                                            } else {
                                                texto = formatearDescripcionCompacta(linea);
                                                // Block measurement is used for the compact text,
                                                // which holds explicit line breaks between measure
                                                // rows.
                                                altoLinea = PdfDibujo.measureTextBlock(texto, offsetCalculator.scale8(listaCamposHorizontales.get(j).getMargin()));
                                            }
                                            break;
                                        case "CANTIDAD_VALOR":
                                            if (edicionPlus)
                                                texto = NumberFormatter.formatFloatDecimal(linea.getThirdTerm(), settings.getCompanyQuantityDecimals(), true);
                                            else
                                                texto = obtenerValorLinea(linea, listaCamposHorizontales.get(j).getSubtitle());
                                            break;
                                        case "PRECIO_VALOR":
                                            if (edicionPlus)
                                                texto = NumberFormatter.formatDoubleDecimal(linea.getAverage(), settings.getCompanyPriceDecimals(), false);
                                            else
                                                texto = obtenerValorLinea(linea, listaCamposHorizontales.get(j).getSubtitle());
                                            break;
                                        case "DTO_VALOR":
                                            if (edicionPlus) {
                                                // Same zero-discount rule as for product lines,
                                                // applied to getPractical in both modes.
                                                if (settings.isDocZeroDiscount() || (!settings.isDocZeroDiscount() && linea.getPractical() > (BigDecimal.ZERO).floatValue()))
                                                    texto = NumberFormatter.formatDoubleDecimal(linea.getPractical(), settings.getCompanyPriceDecimals(), true);
                                            } else {
                                                if (settings.isDocZeroDiscount() || (!settings.isDocZeroDiscount() && linea.getPractical() > (BigDecimal.ZERO).floatValue()))
                                                    texto = obtenerValorLinea(linea, listaCamposHorizontales.get(j).getSubtitle());
                                            }
                                            break;
                                        case "TOTAL_VALOR":
                                            if (edicionPlus)
                                                texto = NumberFormatter.formatDoubleDecimal(linea.getWeight(), settings.getCompanyPriceDecimals(), false);
                                            else
                                                texto = obtenerValorLinea(linea, listaCamposHorizontales.get(j).getSubtitle());
                                            break;
                                    }
                                    // A column is drawn whole when it is forced or when the row
                                    // ends at or below the limit. With a limit of 500, a row at
                                    // 460 with height 30 fits; one with height 50 does not.
                                    if (forzarLinea || altoTotal + altoLinea <= formatoAltoPixeles) {
                                        // When a split line continues, the rows printed on the
                                        // previous page are removed and the rest is remeasured, so
                                        // the break test after the columns uses the shorter
                                        // height.
                                        if (!edicionPlus && corte != 0) {
                                            texto = quitarLineasSuperiores(texto, corte);
                                            altoLinea = PdfDibujo.measureTextBlock(texto, offsetCalculator.scale8(listaCamposHorizontales.get(j).getMargin()));
                                        }
                                        listaTextos.add(new PositionedText(texto,
                                                offsetCalculator.computeOffsetX(listaCamposHorizontales.get(j).getLeft()),
                                                offsetCalculator.computeOffsetY(altoTotal),
                                                listaCamposHorizontales.get(j).getMargin(),
                                                listaCamposHorizontales.get(j).getHeight(),
                                                listaCamposHorizontales.get(j).getCaption(),
                                                listaCamposHorizontales.get(j).getStyle(),
                                                listaCamposHorizontales.get(j).getFormat(),
                                                listaCamposHorizontales.get(j).getDepth(),
                                                listaCamposHorizontales.get(j).getZIndex()));
                                        // Relleno alterno entre líneas
                                        if ((listaCamposHorizontales.get(j).getSubtitle().equals("DESCRIPCION_VALOR")) && (indiceLinea % 2 == 0)) {
                                            int anchoEspacioMedio = box.getWidth() * 2;
                                            int anchoFacturaMenosMargenes = box.getX() - anchoEspacioMedio - box.getWidth() / 2;
                                            listaRellenos.add(new ElementoRectangulo(
                                                    offsetCalculator.computeOffsetX(1),
                                                    offsetCalculator.computeOffsetY(altoTotal - 1),
                                                    offsetCalculator.scale13(altoLinea),
                                                    anchoFacturaMenosMargenes,
                                                    5,
                                                    listaCamposHorizontales.get(j).getDepth(),
                                                    listaCamposHorizontales.get(j).getZIndex()));
                                        }

                                    } else if (!edicionPlus) {
                                        db.open();
                                        // Only a line with measures has rows to cut at; a line
                                        // without measures draws nothing here and moves whole to
                                        // the next page.
                                        List<ServiceMaterialItem> medidas = linea.listMeasures(db, false);
                                        db.close();
                                        // si dispone de medidas de control se imprime la parte que cabe y el resto pasa a la página siguiente
                                        if (medidas.size() > 0) {
                                            // corte is the number of rows that fit in the vertical
                                            // space still free on this page, below altoTotal.
                                            // Setting it non-zero marks the line
                                            // as split, so the lines after it stay off this page
                                            // and the next page drops the part already drawn. Both
                                            // ajustarTexto and quitarLineasSuperiores receive this
                                            // value as their count of lines.
                                            int espacioLibre = formatoAltoPixeles - altoTotal;
                                            corte = contarLineasQueCaben(texto, espacioLibre, offsetCalculator.scale8(listaCamposHorizontales.get(j).getMargin()));
                                            // When no row fits, the cell is drawn empty and corte
                                            // stays 0, so the next page starts the line from its
                                            // first row.
                                            texto = corte > 0 ? ajustarTexto(texto, corte, offsetCalculator.scale8(listaCamposHorizontales.get(j).getMargin())) : "";
                                            listaTextos.add(new PositionedText(texto,
                                                    offsetCalculator.computeOffsetX(listaCamposHorizontales.get(j).getLeft()),
                                                    offsetCalculator.computeOffsetY(altoTotal),
                                                    listaCamposHorizontales.get(j).getMargin(),
                                                    listaCamposHorizontales.get(j).getHeight(),
                                                    listaCamposHorizontales.get(j).getCaption(),
                                                    listaCamposHorizontales.get(j).getStyle(),
                                                    listaCamposHorizontales.get(j).getFormat(),
                                                    listaCamposHorizontales.get(j).getDepth(),
                                                    listaCamposHorizontales.get(j).getZIndex()));
                                            // Relleno alterno entre líneas
                                            if ((corte > 0) && (listaCamposHorizontales.get(j).getSubtitle().equals("DESCRIPCION_VALOR")) && (indiceLinea % 2 == 0)) {
                                                int anchoEspacioMedio = box.getWidth() * 2;
                                                int anchoFacturaMenosMargenes = box.getX() - anchoEspacioMedio - box.getWidth() / 2;
                                                listaRellenos.add(new ElementoRectangulo(
                                                        offsetCalculator.computeOffsetX(1),
                                                        offsetCalculator.computeOffsetY(altoTotal - 1),
                                                        offsetCalculator.scale13(espacioLibre),
                                                        anchoFacturaMenosMargenes,
                                                        5,
                                                        listaCamposHorizontales.get(j).getDepth(),
                                                        listaCamposHorizontales.get(j).getZIndex()));
                                            }
                                        }
                                    }
                                    break;
                            }
                        }
                        // A service line that overflows the page ends this page's row loop, unless
                        // in row mode it is the first row of the page, which is placed anyway.
                        // indiceLinea stays on that line, and it becomes contador at the end of
                        // the page, so the same line is retried at the top of the next page. If
                        // part of it was already drawn through ajustarTexto, corte is still
                        // non-zero at that point and tells the next page to skip the rows already
                        // printed.
                        if (!forzarLinea && (altoTotal + altoLinea) > formatoAltoPixeles) {
                            break;
                        }
                        // Heights are added only after the whole line has fit, so a deferred line
                        // leaves altoTotal unchanged.
                        altoFinal = altoFinal + altoLinea;
                        // contador moves past the line only when it is the last one. Otherwise it
                        // stays on the line just placed and is replaced at the end of the page by
                        // indiceLinea, which then points at the first unprinted line.
                        if (lineas.size() - 1 == indiceLinea) contador = indiceLinea + 1;
                        else contador = indiceLinea;
                        altoTotal = altoFinal;
                        // A line that fits ends any split, so the next line starts from its first
                        // row.
                        corte = 0;
                    }
                    // After a full pass the loop index equals lineas.size(). Setting it to
                    // contador, which the last line set to that same size, keeps the end-of-page
                    // assignment right, also when lineas is empty and both are 0.
                    if (indiceLinea >= lineas.size()) indiceLinea = contador;
                    // Detail shapes are drawn outlines first, then fills, texts and logos. On a
                    // Canvas later calls paint over earlier ones, so texts lie on top of the
                    // stripes.
                    for (int i = 0; i < listaRectangulos.size(); i++) {
                        // Dibuja contorno
                        PdfDibujo.drawBox(
                                listaRectangulos.get(i).getX(),
                                listaRectangulos.get(i).getY(),
                                listaRectangulos.get(i).getWidth(),
                                0,
                                listaRectangulos.get(i).getHeight(),
                                listaRectangulos.get(i).getY(),
                                listaRectangulos.get(i).getBorderWidth(),
                                2,
                                listaRectangulos.get(i).getRotation(),
                                parteValorado,
                                listaRectangulos.get(i).getFilled(),
                                mostrarNombreEmpleado,
                                canvas,
                                this);
                    }
                    for (int i = 0; i < listaRellenos.size(); i++) {
                        // Crea relleno
                        PdfDibujo.drawBorder(
                                listaRellenos.get(i).getX(),
                                listaRellenos.get(i).getY(),
                                listaRellenos.get(i).getWidth(),
                                5,
                                listaRellenos.get(i).getHeight(),
                                listaRellenos.get(i).getY(),
                                listaRellenos.get(i).getBorderWidth(),
                                0,
                                listaRellenos.get(i).getRotation(),
                                parteValorado,
                                listaRellenos.get(i).getFilled(),
                                mostrarNombreEmpleado,
                                canvas,
                                this);
                    }
                    // Each text is drawn with its own length and with the flags shared by the
                    // whole page.
                    for (int i = 0; i < listaTextos.size(); i++) {
                        PdfDibujo.drawText(
                                listaTextos.get(i).getLabel(),
                                listaTextos.get(i).getX(),
                                listaTextos.get(i).getY(),
                                listaTextos.get(i).getHeight(),
                                listaTextos.get(i).getLabel().length(),
                                listaTextos.get(i).getWidth(),
                                listaTextos.get(i).getTextSize(),
                                listaTextos.get(i).getRotation(),
                                parteValorado,
                                listaTextos.get(i).getGravity(),
                                mostrarNombreEmpleado,
                                listaTextos.get(i).getName(),
                                listaTextos.get(i).getAlign(),
                                0,
                                edicionPlus,
                                isTablet,
                                canvas);
                    }
                    // Logos are drawn last, so images cover any detail text or shape beneath them.
                    for (int i = 0; i < listaLogotipos.size(); i++) {
                        PdfDibujo.drawImage(
                                listaLogotipos.get(i).getFile(),
                                listaLogotipos.get(i).getX(),
                                listaLogotipos.get(i).getY(),
                                listaLogotipos.get(i).getHeight(),
                                listaLogotipos.get(i).getWidth(),
                                listaLogotipos.get(i).getRotation(),
                                parteValorado,
                                listaLogotipos.get(i).getAlign(),
                                mostrarNombreEmpleado,
                                isTablet,
                                canvas,
                                FileTools.getFileExtension(listaLogotipos.get(i).getFile().getPath()));
                    }
                    // The 'C' section uses an unshifted calculator, so its coordinates are
                    // absolute within the layout, unlike those of the detail and 'P' sections.
                    TextOffsetCalculator offsetCalculatorFoot = new TextOffsetCalculator(box.getWidth(), box.getHeight());
                    // New lists are created rather than reusing the detail ones, so this section
                    // starts from empty lists.
                    listaCampos = glyphsC;
                    listaRectangulos = new ArrayList<>();
                    listaRellenos = new ArrayList<>();
                    listaTextos = new ArrayList<>();
                    listaLogotipos = new ArrayList<>();
                    for (int i = 0; i < listaCampos.size(); i++) {
                        String grupo = listaCampos.get(i).getSubtitle();
                        String codigo = listaCampos.get(i).getLabel();
                        switch (codigo) {
                            case "RECT":
                                listaRectangulos.add(new ElementoRectangulo(
                                        offsetCalculatorFoot.computeOffsetX(listaCampos.get(i).getLeft()),
                                        offsetCalculatorFoot.computeOffsetY(listaCampos.get(i).getTop()),
                                        offsetCalculatorFoot.scale13(listaCampos.get(i).getHeight()),
                                        offsetCalculatorFoot.scale8(listaCampos.get(i).getMargin()),
                                        listaCampos.get(i).getBottom(),
                                        listaCampos.get(i).getDepth(),
                                        listaCampos.get(i).getZIndex()));
                                break;
                            case "RELL":
                                listaRellenos.add(new ElementoRectangulo(
                                        offsetCalculatorFoot.computeOffsetX(listaCampos.get(i).getLeft()),
                                        offsetCalculatorFoot.computeOffsetY(listaCampos.get(i).getTop()),
                                        offsetCalculatorFoot.scale13(listaCampos.get(i).getHeight()),
                                        offsetCalculatorFoot.scale8(listaCampos.get(i).getMargin()),
                                        listaCampos.get(i).getBottom(),
                                        listaCampos.get(i).getDepth(),
                                        listaCampos.get(i).getZIndex()));
                                break;
                            case "LOGO":
                                File archivo = obtenerArchivoImagen(listaCampos.get(i).getSubtitle());
                                if (archivo != null) {
                                    listaLogotipos.add(new ElementoImagen(
                                            archivo,
                                            offsetCalculatorFoot.computeOffsetX(listaCampos.get(i).getLeft()),
                                            offsetCalculatorFoot.computeOffsetY(listaCampos.get(i).getTop()),
                                            listaCampos.get(i).getMargin(),
                                            listaCampos.get(i).getHeight(),
                                            listaCampos.get(i).getDepth(),
                                            listaCampos.get(i).getZIndex()));
                                }
                                break;
                            case "CONS":
                                listaTextos.add(new PositionedText(grupo,
                                        offsetCalculatorFoot.computeOffsetX(listaCampos.get(i).getLeft()),
                                        offsetCalculatorFoot.computeOffsetY(listaCampos.get(i).getTop()),
                                        listaCampos.get(i).getMargin(),
                                        listaCampos.get(i).getHeight(),
                                        listaCampos.get(i).getCaption(),
                                        listaCampos.get(i).getStyle(),
                                        listaCampos.get(i).getFormat(),
                                        listaCampos.get(i).getDepth(),
                                        listaCampos.get(i).getZIndex()));
                                break;
                            case "CAMP":
                                // CAMP values here come from obtenerValorCampo, which reads the
                                // report, the order, the settings and the page counters.
                                String valor = obtenerValorCampo(grupo);
                                listaTextos.add(new PositionedText(valor,
                                        offsetCalculatorFoot.computeOffsetX(listaCampos.get(i).getLeft()),
                                        offsetCalculatorFoot.computeOffsetY(listaCampos.get(i).getTop()),
                                        listaCampos.get(i).getMargin(),
                                        listaCampos.get(i).getHeight(),
                                        listaCampos.get(i).getCaption(),
                                        listaCampos.get(i).getStyle(),
                                        listaCampos.get(i).getFormat(),
                                        listaCampos.get(i).getDepth(),
                                        listaCampos.get(i).getZIndex()));
                                break;
                        }
                    }
                    // In this section fills are drawn before outlines, the reverse of the detail
                    // section, so borders stay visible over filled areas.
                    for (int i = 0; i < listaRellenos.size(); i++) {
                        // Crea relleno
                        PdfDibujo.drawBorder(
                                listaRellenos.get(i).getX(),
                                listaRellenos.get(i).getY(),
                                listaRellenos.get(i).getWidth(),
                                0,
                                listaRellenos.get(i).getHeight(),
                                listaRellenos.get(i).getY(),
                                listaRellenos.get(i).getBorderWidth(),
                                2,
                                listaRellenos.get(i).getRotation(),
                                parteValorado,
                                listaRellenos.get(i).getFilled(),
                                mostrarNombreEmpleado,
                                canvas,
                                this);
                    }
                    for (int i = 0; i < listaRectangulos.size(); i++) {
                        // Dibuja contorno
                        PdfDibujo.drawBox(
                                listaRectangulos.get(i).getX(),
                                listaRectangulos.get(i).getY(),
                                listaRectangulos.get(i).getWidth(),
                                0,
                                listaRectangulos.get(i).getHeight(),
                                listaRectangulos.get(i).getY(),
                                listaRectangulos.get(i).getBorderWidth(),
                                5,
                                listaRectangulos.get(i).getRotation(),
                                parteValorado,
                                listaRectangulos.get(i).getFilled(),
                                mostrarNombreEmpleado,
                                canvas,
                                this);
                    }
                    for (int i = 0; i < listaTextos.size(); i++) {
                        PdfDibujo.drawText(
                                listaTextos.get(i).getLabel(),
                                listaTextos.get(i).getX(),
                                listaTextos.get(i).getY(),
                                listaTextos.get(i).getHeight(),
                                listaTextos.get(i).getLabel().length(),
                                listaTextos.get(i).getWidth(),
                                listaTextos.get(i).getTextSize(),
                                listaTextos.get(i).getRotation(),
                                parteValorado,
                                listaTextos.get(i).getGravity(),
                                mostrarNombreEmpleado,
                                listaTextos.get(i).getName(),
                                listaTextos.get(i).getAlign(),
                                0,
                                edicionPlus,
                                isTablet,
                                canvas);
                    }
                    for (int i = 0; i < listaLogotipos.size(); i++) {
                        PdfDibujo.drawImage(
                                listaLogotipos.get(i).getFile(),
                                listaLogotipos.get(i).getX(),
                                listaLogotipos.get(i).getY(),
                                listaLogotipos.get(i).getHeight(),
                                listaLogotipos.get(i).getWidth(),
                                listaLogotipos.get(i).getRotation(),
                                parteValorado,
                                listaLogotipos.get(i).getAlign(),
                                mostrarNombreEmpleado,
                                isTablet,
                                canvas,
                                FileTools.getFileExtension(listaLogotipos.get(i).getFile().getPath()));
                    }
                    // The 'P' calculator is built the same way as the detail one but from margin
                    // plus padding, where padding is the row height limit used above.
                    offsetCalculatorFoot = new TextOffsetCalculator(box.getWidth(), box.getHeight());
                    margenRelativo = box.getMargin() + box.getPadding();
                    offsetCalculator = new TextOffsetCalculator(box.getWidth(), offsetCalculatorFoot.computeOffsetY(margenRelativo));
                    listaCampos = glyphsP;
                    listaRectangulos = new ArrayList<>();
                    listaRellenos = new ArrayList<>();
                    listaTextos = new ArrayList<>();
                    listaLogotipos = new ArrayList<>();
                    for (int i = 0; i < listaCampos.size(); i++) {
                        String grupo = listaCampos.get(i).getSubtitle();
                        String codigo = listaCampos.get(i).getLabel();
                        switch (codigo) {
                            case "RECT":
                                listaRectangulos.add(new ElementoRectangulo(
                                        offsetCalculator.computeOffsetX(listaCampos.get(i).getLeft()),
                                        offsetCalculator.computeOffsetY(listaCampos.get(i).getTop()),
                                        offsetCalculator.scale13(listaCampos.get(i).getHeight()),
                                        offsetCalculator.scale8(listaCampos.get(i).getMargin()),
                                        listaCampos.get(i).getBottom(),
                                        listaCampos.get(i).getDepth(),
                                        listaCampos.get(i).getZIndex()));
                                break;
                            case "RELL":
                                listaRellenos.add(new ElementoRectangulo(
                                        offsetCalculator.computeOffsetX(listaCampos.get(i).getLeft()),
                                        offsetCalculator.computeOffsetY(listaCampos.get(i).getTop()),
                                        offsetCalculator.scale13(listaCampos.get(i).getHeight()),
                                        offsetCalculator.scale8(listaCampos.get(i).getMargin()),
                                        listaCampos.get(i).getBottom(),
                                        listaCampos.get(i).getDepth(),
                                        listaCampos.get(i).getZIndex()));
                                break;
                            case "LOGO":
                                File archivo = obtenerArchivoImagen(listaCampos.get(i).getSubtitle());
                                if (archivo != null) {
                                    listaLogotipos.add(new ElementoImagen(
                                            archivo,
                                            offsetCalculator.computeOffsetX(listaCampos.get(i).getLeft()),
                                            offsetCalculator.computeOffsetY(listaCampos.get(i).getTop()),
                                            listaCampos.get(i).getMargin(),
                                            listaCampos.get(i).getHeight(),
                                            listaCampos.get(i).getDepth(),
                                            listaCampos.get(i).getZIndex()));
                                }
                                break;
                            case "CONS":
                                listaTextos.add(new PositionedText(grupo,
                                        offsetCalculator.computeOffsetX(listaCampos.get(i).getLeft()),
                                        offsetCalculator.computeOffsetY(listaCampos.get(i).getTop()),
                                        listaCampos.get(i).getMargin(),
                                        listaCampos.get(i).getHeight(),
                                        listaCampos.get(i).getCaption(),
                                        listaCampos.get(i).getStyle(),
                                        listaCampos.get(i).getFormat(),
                                        listaCampos.get(i).getDepth(),
                                        listaCampos.get(i).getZIndex()));
                                break;
                            case "CAMP":
                                String valor = obtenerValorCampo(grupo);
                                listaTextos.add(new PositionedText(valor,
                                        offsetCalculator.computeOffsetX(listaCampos.get(i).getLeft()),
                                        offsetCalculator.computeOffsetY(listaCampos.get(i).getTop()),
                                        listaCampos.get(i).getMargin(),
                                        listaCampos.get(i).getHeight(),
                                        listaCampos.get(i).getCaption(),
                                        listaCampos.get(i).getStyle(),
                                        listaCampos.get(i).getFormat(),
                                        listaCampos.get(i).getDepth(),
                                        listaCampos.get(i).getZIndex()));
                                break;
                        }
                    }
                    for (int i = 0; i < listaRellenos.size(); i++) {
                        // Crea relleno
                        PdfDibujo.drawBorder(
                                listaRellenos.get(i).getX(),
                                listaRellenos.get(i).getY(),
                                listaRellenos.get(i).getWidth(),
                                0,
                                listaRellenos.get(i).getHeight(),
                                listaRellenos.get(i).getY(),
                                listaRellenos.get(i).getBorderWidth(),
                                2,
                                listaRellenos.get(i).getRotation(),
                                parteValorado,
                                listaRellenos.get(i).getFilled(),
                                mostrarNombreEmpleado,
                                canvas,
                                this);
                    }
                    for (int i = 0; i < listaRectangulos.size(); i++) {
                        // Dibuja contorno
                        PdfDibujo.drawBox(
                                listaRectangulos.get(i).getX(),
                                listaRectangulos.get(i).getY(),
                                listaRectangulos.get(i).getWidth(),
                                0,
                                listaRectangulos.get(i).getHeight(),
                                listaRectangulos.get(i).getY(),
                                listaRectangulos.get(i).getBorderWidth(),
                                5,
                                listaRectangulos.get(i).getRotation(),
                                parteValorado,
                                listaRectangulos.get(i).getFilled(),
                                mostrarNombreEmpleado,
                                canvas,
                                this);
                    }
                    for (int i = 0; i < listaTextos.size(); i++) {
                        PdfDibujo.drawText(
                                listaTextos.get(i).getLabel(),
                                listaTextos.get(i).getX(),
                                listaTextos.get(i).getY(),
                                listaTextos.get(i).getHeight(),
                                listaTextos.get(i).getLabel().length(),
                                listaTextos.get(i).getWidth(),
                                listaTextos.get(i).getTextSize(),
                                listaTextos.get(i).getRotation(),
                                parteValorado,
                                listaTextos.get(i).getGravity(),
                                mostrarNombreEmpleado,
                                listaTextos.get(i).getName(),
                                listaTextos.get(i).getAlign(),
                                0,
                                edicionPlus,
                                isTablet,
                                canvas);
                    }
                    for (int i = 0; i < listaLogotipos.size(); i++) {
                        PdfDibujo.drawImage(
                                listaLogotipos.get(i).getFile(),
                                listaLogotipos.get(i).getX(),
                                listaLogotipos.get(i).getY(),
                                listaLogotipos.get(i).getHeight(),
                                listaLogotipos.get(i).getWidth(),
                                listaLogotipos.get(i).getRotation(),
                                parteValorado,
                                listaLogotipos.get(i).getAlign(),
                                mostrarNombreEmpleado,
                                isTablet,
                                canvas,
                                FileTools.getFileExtension(listaLogotipos.get(i).getFile().getPath()));
                    }


                    // The page is closed before contador takes indiceLinea. The next pass resumes
                    // from that line, and corte tells how many of its rows are already printed.
                    document.finishPage(page);
                    contador = indiceLinea;
                }
            } while (!finalizado);

            // guarda archivo
            // Crea directorio que contendrá el archivo
            File rutaParteTrabajo = new File(FileTools.getWorkerDir(getApplicationContext()));
            if (!rutaParteTrabajo.exists()) {
                rutaParteTrabajo.mkdirs();
            }
            // The report key goes through toSafeFileName. Writing the same report again reuses the
            // name, and FileOutputStream truncates the earlier file.
            String nombre = FileTools.toSafeFileName(parteTrabajo.getPartKey());
            String archivo = nombre + ".pdf";
            String ruta = FileTools.getWorkerDir(this) + archivo;

            File filePath = new File(ruta);
            try {
                filePath.createNewFile();
                OutputStream out = new FileOutputStream(filePath);
                // The finally block closes the document and the stream even when writeTo throws;
                // that IOException then reaches the catch below.
                try {
                    document.writeTo(out);
                } finally {
                    document.close();
                    out.close();
                }
                Toast.makeText(getBaseContext(), String.format(getString(R.string.toast_archivo_guardado_mensaje), archivo), Toast.LENGTH_LONG).show();
                // Devuelve a la actividad llamante la ruta del pdf generado
                Intent fileIntent = new Intent();
                // Callers read the PDF location from the FILEPATH extra.
                fileIntent.putExtra("FILEPATH", filePath.getPath());
                setResult(RESULT_OK, fileIntent);
                finish();
            } catch (IOException ex) {
                // On an I/O error only a toast is shown; no result is set and the activity is not
                // finished.
                Toast.makeText(getBaseContext(), getString(R.string.info_error_generico), Toast.LENGTH_LONG).show();
            }
        } else {
            // A format id of 0 gets the format-specific message; any other missing layout shows
            // the generic error.
            if (settings.getJobFormatId() == 0)
                Toast.makeText(this, R.string.toast_error_formato_pdf, Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(this, R.string.info_error_generico, Toast.LENGTH_SHORT).show();
            cerrarConResultado(RESULT_CANCELED);
        }
    }

    /**
     * Builds one column cell for block mode. With measures, it emits one text row per measure
     * whose minimum is positive, using the measure's minimum, maximum or threshold, or the line's
     * note or discount. Each kept row is followed by a line break, because i is always below
     * measures.size() inside the loop; quitarLineasSuperiores and contarLineasQueCaben split on
     * those breaks. Without measures it returns a single value taken from the line, and a null
     * value becomes an empty string.
     */
    private String obtenerValorLinea(ServiceMaterial linea, String grupo) {
        String valor = "";
        db.open();
        // The database is opened on each call, once per column of each line, because measures are
        // read here rather than passed in.
        List<ServiceMaterialItem> measures = linea.listMeasures(db, false);
        db.close();
        if (measures.size() > 0) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < measures.size(); i++) {
                ServiceMaterialItem medida = measures.get(i);
                // Measures with a minimum of zero or less add nothing, so they get no row.
                if (medida.getMinValue() > (BigDecimal.ZERO).floatValue()) {
                    switch (grupo) {
                        case "CODIGO_ARTICULO_VALOR":
                            valor = linea.getNote();
                            break;
                        case "PRECIO_VALOR":
                            valor = NumberFormatter.formatDoubleDecimal(medida.getMaxValue(), settings.getCompanyPriceDecimals(), false);
                            break;
                        case "CANTIDAD_VALOR":
                            valor = NumberFormatter.formatFloatDecimal(medida.getMinValue(), settings.getCompanyQuantityDecimals(), true);
                            break;
                        case "DTO_VALOR":
                            valor = NumberFormatter.formatDoubleDecimal(linea.getPractical(), settings.getCompanyPriceDecimals(), true);
                            break;
                        case "TOTAL_VALOR":
                            valor = NumberFormatter.formatDoubleDecimal(medida.getThreshold(), settings.getCompanyPriceDecimals(), false);
                            break;
                    }
                    sb.append(valor);
                    if (i < measures.size()) sb.append("\n");
                } else sb.append("");
            }
            valor = sb.toString();
        } else {
            switch (grupo) {
                case "CODIGO_ARTICULO_VALOR":
                    valor = linea.getNote();
                    break;
                case "PRECIO_VALOR":
                    valor = NumberFormatter.formatDoubleDecimal(linea.getAverage(), settings.getCompanyPriceDecimals(), false);
                    break;
                case "CANTIDAD_VALOR":
                    valor = NumberFormatter.formatFloatDecimal(linea.getThirdTerm(), settings.getCompanyQuantityDecimals(), true);
                    break;
                case "DTO_VALOR":
                    valor = NumberFormatter.formatDoubleDecimal(linea.getPractical(), settings.getCompanyPriceDecimals(), true);
                    break;
                case "TOTAL_VALOR":
                    valor = NumberFormatter.formatDoubleDecimal(linea.getWeight(), settings.getCompanyPriceDecimals(), false);
                    break;
            }
        }

        if (valor == null) return "";
        return valor;
    }

    /**
     * Builds the row-mode description from the grade code (or the no-name label), an optional
     * capitalized section description, then, on a new line, the measures as "label / quantity"
     * separated by three spaces, followed by the lot title and the remarks. For code C1 with
     * measures A and B, the text before trimming is "C1   \nA / 2   B / 3", with the quantities
     * formatted using the company decimals.
     */
    private String formatearDescripcion(ServiceMaterial linea) {
        String codigos;
        db.open();
        String textoFinal = "";
        boolean sinMedidas = false;
        // sinMedidas is true only when the note is null and the third term is zero; either one
        // alone is enough for the measures to be listed.
        if (linea.getNote() == null && linea.getThirdTerm() == 0) sinMedidas = true;
        codigos = linea.getGradeCode();
        if (codigos == null || codigos.isEmpty())
            codigos = getString(R.string.info_sin_nombre);
        StringBuilder sb = new StringBuilder(codigos);
        // The section description is added unless the sync program equals the auxiliary server
        // value, or the section code is null, empty or three spaces.
        if (!settings.getSyncProgram().equals(getString(R.string.PROGRAMA_SERVER_AUXILIAR))
                && linea.getSectionCode() != null && !linea.getSectionCode().isEmpty()
                && !linea.getSectionCode().equals("   ")) {
            String aula = linea.loadDetail(db).getDescription();
            // Capitalizes the first character and lowercases the rest, so "AULA NORTE" becomes
            // "Aula norte".
            aula = aula.substring(0, 1).toUpperCase() + aula.substring(1).toLowerCase();
            sb.append("   ").append(aula);
        }
        List<ServiceMaterialItem> measures = linea.listMeasures(db, false);
        if (!sinMedidas && measures.size() > 0) {
            sb.append("   ").append("\n");
            for (int i = 0; i < measures.size(); i++) {
                ServiceMaterialItem medida = measures.get(i);
                if (medida.getMinValue() != 0) {
                    sb.append(medida.getLabel())
                            .append(" / ").append(NumberFormatter.formatFloatDecimal(medida.getMinValue(), settings.getCompanyQuantityDecimals(), true));
                    // Three spaces separate the measures; none is added after the last index.
                    if (i < measures.size() - 1) sb.append("   ");
                }
            }
        }
        // Si finaliza con separador de línea | lo eliminamos
        if ((sb.length() > 2) && (sb.charAt(sb.length() - 2) == '|')) {
            // Deleting three characters removes a trailing " | " when the pipe is second to last,
            // so "A | " becomes "A".
            sb.deleteCharAt(sb.length() - 1);
            sb.deleteCharAt(sb.length() - 1);
            sb.deleteCharAt(sb.length() - 1);
        }
        // The lot and the remarks are added with two spaces, after the pipe check, so a pipe at
        // their end is kept.
        if (linea.getTitle() != null && !linea.getTitle().isEmpty()) {
            String texto = getString(R.string.tvDocLoteLabel) + ": " + linea.getTitle();
            sb.append("  ").append(texto);
        }
        if (linea.getRemarks() != null && !linea.getRemarks().isEmpty())
            sb.append("  ").append(linea.getRemarks());

        sb.append("");
        textoFinal = sb.toString();
        db.close();
        // trim removes the separator left when no measure printed, so "C1   \n" becomes "C1".
        textoFinal = textoFinal.trim();
        return textoFinal;
    }

    /**
     * Builds the block-mode description as one text row per measure with a non-zero minimum. Each
     * row repeats the grade code, the optional section description and the measure label, with
     * line breaks between rows; contarLineasQueCaben and ajustarTexto cut at this row count.
     * Without measures, or when the note is null and the third term is zero, it holds only the
     * code and the section. Code C1 with measures A and B gives "C1 A\nC1 B".
     */
    private String formatearDescripcionCompacta(ServiceMaterial linea) {
        String codigos;
        db.open();
        String textoFinal = "";
        boolean sinMedidas = false;
        if (linea.getNote() == null && linea.getThirdTerm() == 0) sinMedidas = true;
        StringBuilder sb = new StringBuilder();
        List<ServiceMaterialItem> measures = linea.listMeasures(db, false);
        if (!sinMedidas && measures.size() > 0) {
            for (int i = 0; i < measures.size(); i++) {
                ServiceMaterialItem medida = measures.get(i);
                if (medida.getMinValue() != 0) {
                    codigos = linea.getGradeCode();
                    if (codigos == null || codigos.isEmpty())
                        codigos = getString(R.string.info_sin_nombre);
                    sb.append(codigos);
                    if (!settings.getSyncProgram().equals(getString(R.string.PROGRAMA_SERVER_AUXILIAR))
                            && linea.getSectionCode() != null && !linea.getSectionCode().isEmpty()
                            && !linea.getSectionCode().equals("   ")) {
                        String aula = linea.loadDetail(db).getDescription();
                        aula = aula.substring(0, 1).toUpperCase() + aula.substring(1).toLowerCase();
                        sb.append("   ").append(aula);
                    }
                    sb.append(" ").append(medida.getLabel());
                    // No break follows the last index, so the block has no empty trailing row.
                    if (i < measures.size() - 1) sb.append("\n");
                }
            }
        } else {
            codigos = linea.getGradeCode();
            if (codigos == null || codigos.isEmpty()) codigos = getString(R.string.info_sin_nombre);
            sb.append(codigos);
            if (!settings.getSyncProgram().equals(getString(R.string.PROGRAMA_SERVER_AUXILIAR))
                    && linea.getSectionCode() != null && !linea.getSectionCode().isEmpty()
                    && !linea.getSectionCode().equals("   ")) {
                String aula = linea.loadDetail(db).getDescription();
                aula = aula.substring(0, 1).toUpperCase() + aula.substring(1).toLowerCase();
                sb.append("   ").append(aula);
            }
        }
        // When every measure had a zero minimum nothing was appended, so the code and the section
        // are used as a single row.
        if (sb.toString().equals("")) {
            codigos = linea.getGradeCode();
            if (codigos == null || codigos.isEmpty()) codigos = getString(R.string.info_sin_nombre);
            sb.append(codigos);
            if (!settings.getSyncProgram().equals(getString(R.string.PROGRAMA_SERVER_AUXILIAR))
                    && linea.getSectionCode() != null && !linea.getSectionCode().isEmpty()
                    && !linea.getSectionCode().equals("   ")) {
                String aula = linea.loadDetail(db).getDescription();
                aula = aula.substring(0, 1).toUpperCase() + aula.substring(1).toLowerCase();
                sb.append("   ").append(aula);
            }
        }
        // Si finaliza con separador de línea | lo eliminamos
        if ((sb.length() > 2) && (sb.charAt(sb.length() - 2) == '|')) {
            sb.deleteCharAt(sb.length() - 1);
            sb.deleteCharAt(sb.length() - 1);
            sb.deleteCharAt(sb.length() - 1);
        }
        if (linea.getTitle() != null && !linea.getTitle().isEmpty()) {
            String texto = getString(R.string.tvDocLoteLabel) + ": " + linea.getTitle();
            sb.append("  ").append(texto);
        }
        if (linea.getRemarks() != null && !linea.getRemarks().isEmpty())
            sb.append("  ").append(linea.getRemarks());

        sb.append("");
        textoFinal = sb.toString();
        db.close();
        textoFinal = textoFinal.trim();
        return textoFinal;
    }

    /**
     * Returns the leading part of texto that fills altoLinea lines of width schemeWidth; altoLinea
     * is a line count, not a height. Text containing a line break returns its first altoLinea
     * rows, each ending with a break, so "A\nB\nC" with 2 gives "A\nB\n". Other text is wrapped
     * with TextPaint.breakText, cutting after the last '|' or else at the last space within the
     * width. Only a positive count ends the loop through salto, which is incremented before it is
     * compared.
     */
    private String ajustarTexto(String texto, int altoLinea, int schemeWidth) {
        String result = texto;
        boolean resuelto = false;
        Paint paint = new TextPaint();
        paint.setAntiAlias(true);
        // Obtiene el tamaño máximo del texto
        int breakPos = 0;
        int start = 0;
        int end = texto.length();
        String textoSplitted;
        int bw;
        int salto = 0;
        do {
            textoSplitted = texto.substring(start);
            // breakText returns how many characters from start fit in schemeWidth. breakPos takes
            // that count only when it reaches the end of the text.
            bw = paint.breakText(texto, start, end, true, schemeWidth, null);
            if (bw >= end) breakPos = bw;
            // Text with line breaks is cut by lines below even when it fits the width.
            if (breakPos == end && !textoSplitted.contains("\n")) resuelto = true;
            else {
                if (textoSplitted.contains("\n")) {
                    // The whole text is split, not just the part from start, so rows are counted
                    // from the first one. String.split drops trailing empty strings, so a final
                    // break adds no empty row.
                    String[] segmentos = texto.split("\n");
                    StringBuilder sb = new StringBuilder();
                    for (int k = 0; k < altoLinea && k < segmentos.length; k++) {
                        sb.append(segmentos[k]).append("\n");
                    }
                    return sb.toString();
                }
                // texto con separador de línea |, se corta tras el último que cabe
                else if (textoSplitted.contains("|")) {
                    // Scans the remaining text backwards for the last '|' whose index is below the
                    // fitting count bw, and resumes just after it.
                    for (int j = textoSplitted.length() - 1; j > start; j--) {
                        String aux = String.valueOf(textoSplitted.charAt(j));
                        if (aux.equals("|")) {
                            if (j < bw) {
                                breakPos = j + 1;
                                break;
                            }
                        }
                    }
                    start = breakPos;
                } else if ((end - breakPos) <= bw) {
                    start = end;
                    resuelto = true;
                } else {
                    // Otherwise the cut goes at the last space whose index is below bw, added to
                    // the current breakPos.
                    for (int j = textoSplitted.length() - 1; j > start; j--) {
                        String aux = String.valueOf(textoSplitted.charAt(j));
                        if (aux.equals(" ")) {
                            if (j < bw) {
                                breakPos = breakPos + j;
                                break;
                            }
                        }
                    }
                    start = breakPos;
                }
                breakPos = start;
            }
            salto++;
            // After altoLinea passes, the text before breakPos is returned.
            if (salto == altoLinea) {
                result = texto.substring(0, breakPos);
                resuelto = true;
            }
        } while (!resuelto);
        return result;
    }

    /**
     * Drops the first numeroLineas rows and adds a break after each kept row: "A\nB\nC" with 1
     * gives "B\nC\n". A count at or above the number of rows returns an empty string.
     */
    private String quitarLineasSuperiores(String texto, int numeroLineas) {
        String[] lineas = texto.split("\n");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lineas.length; i++) {
            if (i >= numeroLineas) sb.append(lineas[i]).append("\n");
        }
        return sb.toString();
    }

    /**
     * Counts how many leading rows of texto fit in espacio at width ancho, measuring the growing
     * block after each added row and stopping at the first that exceeds the space. If each row
     * adds 12 and the space is 30, the block measures 12, then 24, then 36, so 2 is returned. The
     * result is 0 when even the first row does not fit, and the full row count when all of them
     * fit.
     */
    private int contarLineasQueCaben(String texto, int espacio, int ancho) {
        String[] filas = texto.split("\n");
        StringBuilder sb = new StringBuilder();
        int n = 0;
        while (n < filas.length) {
            if (n > 0) sb.append("\n");
            sb.append(filas[n]);
            if (PdfDibujo.measureTextBlock(sb.toString(), ancho) > espacio) break;
            n++;
        }
        return n;
    }

    /**
     * Failure path: sets the given result with an empty intent, finishes the activity and plays
     * the slide animation.
     */
    private void cerrarConResultado(int result) {
        Intent intent = new Intent();
        setResult(result, intent);
        finish();
        this.overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

    /**
     * Maps a LOGO subtitle to an image file, or to null for any other code. For the client
     * signature, only the file name of the path stored in the report remarks is kept and placed
     * under the worker signatures directory, so a stored path ending in sig.png becomes that
     * directory plus "sig.png".
     */
    public File obtenerArchivoImagen(String codigo) {
        switch (codigo) {
            case "FIRMA_CLIENTE":
                if (parteTrabajo.getRemarks() != null && !parteTrabajo.getRemarks().isEmpty()) {
                    File file = new File(parteTrabajo.getRemarks());
                    String name = file.getName();
                    String pathWS = FileTools.getWorkerSignaturesDir(this) + name;
                    return new File(pathWS);
                }
                return null;
            case "LOGO_EMPRESA":
                String pathLogo = FileTools.getLogoPath(this, false);
                return new File(pathLogo);
        }
        return null;
    }

    /**
     * Sets up the database and settings singletons, applies the locale and, for screen size class
     * 21, locks the screen to sensor portrait before inflating the layout. Generation happens only
     * on a first creation with tipo_pdf set to "PARTE_TRABAJO"; with any other type, nothing is
     * loaded and the activity stays open.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        db = DatabaseFacade.getInstance(getApplicationContext());
        settings = AppSettings.getInstance(this.getApplicationContext());
        LocaleUtils.applyLocale(this, settings);
        boolean isTablet = ScreenTools.getScreenSizeClass(this) == 21;
        if (isTablet) this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        setContentView(R.layout.activity_generar_parte);
        // Skipped when restoring saved state, so a recreated activity does not write the PDF a
        // second time.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            if (intent != null) {
                String tipoPDF = intent.getStringExtra("tipo_pdf");
                if (tipoPDF != null && "PARTE_TRABAJO".equals(tipoPDF)) {
                    // ID del servicio
                    int servicioId = intent.getIntExtra("servicio_autonum", 0);
                    // ID del parte de trabajo
                    int parteTrabajoId = intent.getIntExtra("servicio_parte_autonum", 0);
                    // ID de la orden
                    int ordenId = intent.getIntExtra("orden_autonum", 0);
                    // When the caller does not pass the valued flag, it defaults to whether the
                    // parts-valued setting equals "si".
                    parteValorado = intent.getBooleanExtra("servicio_parte_valorado", settings.getPartsValued().equals("si"));

                    db.open();
                    servicio = db.getLimit(servicioId);
                    parteTrabajo = db.findPlan(parteTrabajoId);
                    // Without an explicit order id the order is taken from the service, so
                    // servicio must be loaded first.
                    orden = ordenId != 0 ? db.findLatest(ordenId) : servicio.loadReportOrder(this, db);
                    paso = servicio.loadServiceType(db);
                    db.close();
                    // Runs synchronously inside onCreate, after all four records are loaded,
                    // because the field lookups read them.
                    generatePdf();
                }
            }
        }
    }

    /**
     * Resolves a named field of the 'C' or 'P' section to its printed text. Unknown names and
     * missing data give an empty string, and a few fields build composite strings. It reads
     * parteTrabajo, orden, servicio and paso as well as the page counters, so it depends on
     * onCreate and on the progress of generatePdf.
     */
    public String obtenerValorCampo(String grupo) {
        String valor = "";
        switch (grupo) {
            case "CONTRATO_MANTENIMIENTO":
                db.open();
                CostCenter cat = servicio.loadCategory(db); // categoría
                MaintenanceContract contrato = servicio.loadPlan(db); // contrato
                db.close();
                String catDesc = "";
                if (cat != null && cat.getCode() != null && !cat.getCode().isEmpty())
                    catDesc = String.format(getString(R.string.format_servicio_parte_centro_coste), settings.getCostCenterDesc(), cat.getCode());

                String nombreContrato = "";
                if (contrato != null) {
                    // Construir base
                    String base = "";
                    // Cost-center code CC1 with contract 45 gives the cost-center text, " - " and
                    // the contract text. With contract id 0 only the cost-center text remains, and
                    // with no cost-center code no separator is added.
                    if (cat != null && !catDesc.trim().isEmpty() && contrato.getId() != 0) {
                        // Ya hay categoría y contrato -> añadir separador
                        base = catDesc + " - ";
                    } else {
                        // Sin categoría o sin contrato -> solo catDesc (probablemente vacío)
                        base = catDesc;
                    }

                    // Construir sufijo del contrato
                    if (contrato.getId() != 0) {
                        nombreContrato = String.format(getString(R.string.orden_trabajo_format_contrato_mant), contrato.getId());
                    }
                    valor = base + nombreContrato;
                } else {
                    valor = catDesc;
                }
                break;

            case "BASE_IMPONIBLE":
                // Amounts are converted to BigDecimal and formatted with the price decimals inside
                // the currency format string.
                valor = String.format(getString(R.string.format_importe_euros_sep), NumberFormatter.formatDecimal(NumberFormatter.doubleToBigDecimal(parteTrabajo.getNetTotal()), settings.getCompanyPriceDecimals(), false));
                break;
            case "CLIENTE_CODIGO":
                if (String.valueOf(orden.getClientId()) != null && !(String.valueOf(orden.getClientId())).isEmpty())
                    valor = String.valueOf(orden.getClientId());
                break;
            case "PARTE_IVA_DESGLOSE":
                String impuesto = "";
                db.open();
                TaxRate exento = parteTrabajo.getTaxRate(db);
                db.close();
                if (exento != null) {
                    // The EXENTO code prints the plain tax label. Other codes print the code with
                    // its minimum and maximum grades at 2 decimals, wrapped in the tax-type
                    // format.
                    if (exento.getCode().equals("EXENTO")) {
                        impuesto = getString(R.string.label_iva);
                    } else {
                        impuesto = String.format(getString(R.string.spinner_item_impuesto), exento.getCode(),
                                NumberFormatter.formatFloatDecimal(exento.getMinGrade(), 2, true), NumberFormatter.formatFloatDecimal(exento.getMaxGrade(), 2, true));
                        impuesto = String.format(getString(R.string.format_documento_impuesto_tipo), impuesto);
                    }
                } else {
                    impuesto = getString(R.string.label_iva);
                }
                valor = impuesto;
                break;
            case "TRABAJO_REALIZADO_VALOR":
                if (parteTrabajo.getUnitCode() != null && !parteTrabajo.getUnitCode().isEmpty())
                    valor = parteTrabajo.getUnitCode();
                break;
            case "TOTAL_COBRADO":
                db.open();
                CollectionType etqs = parteTrabajo.getTypeInfo(db);
                db.close();
                // The collected amount prints only when the report has a collection type.
                if (etqs != null)
                    valor = String.format(getString(R.string.format_importe_euros_sep), NumberFormatter.formatDecimal(NumberFormatter.doubleToBigDecimal(parteTrabajo.getFixedAmount()), settings.getCompanyPriceDecimals(), false));
                break;
            case "TOTAL_IVA1_RE1":
                // Tax and surcharge are summed before formatting, so 21.00 + 5.20 prints as 26.20
                // with two price decimals.
                double ival = parteTrabajo.getIvaAmount() + parteTrabajo.getReAmount();
                valor = String.format(getString(R.string.format_importe_euros_sep), NumberFormatter.formatDecimal(NumberFormatter.doubleToBigDecimal(ival), settings.getCompanyPriceDecimals(), false));
                break;
            case "GARANTIA":
                if (servicio.isBillable()) {
                    valor = getString(R.string.label_en_garantia);
                }
                if (!valor.trim().isEmpty()) valor = valor;
                else valor = "";
                break;
            case "FIRMA_CLIENTE_NOMBRE":
                if (parteTrabajo.getDescription() != null) valor = parteTrabajo.getDescription();
                break;
            case "PARTE_OBSERVACIONES":
                String orderLegalNotice = settings.getOrdersLegalNotice();
                // A present note goes on its own line above the legal notice; without a note only
                // the notice prints.
                if (parteTrabajo.getNote() != null && !parteTrabajo.getNote().isEmpty())
                    valor = parteTrabajo.getNote() + "\n";
                // ahora añadimos el aviso legal
                valor = valor + orderLegalNotice;
                break;
            case "FECHA_VALOR":
                valor = DateUtils.formatNumericDate(parteTrabajo.getStartCalendar(), false, true, true);
                break;
            case "TOTAL_PARTE":
                valor = String.format(getString(R.string.format_importe_euros_sep), NumberFormatter.formatDecimal(NumberFormatter.doubleToBigDecimal(parteTrabajo.getFinalTotal()), settings.getCompanyPriceDecimals(), false));
                break;
            case "NUMERO_ORDEN":
                valor = String.format(getString(R.string.format_parte_numero_orden), orden.getItemId());
                break;
            case "NUMERO_PARTE":
                if (parteTrabajo.getUnit() != null) valor = parteTrabajo.getUnit();
                break;
            case "NUMERO_PAGINA":
                // Prints the current page over the total, such as "2/3"; totalPaginas is fixed on
                // page 1 by calcularPaginas.
                valor = paginaActual + "/" + totalPaginas;
                break;
            case "COBRADO_LABEL":
                db.open();
                etqs = parteTrabajo.getTypeInfo(db);
                db.close();
                if (etqs != null)
                    valor = String.format(getString(R.string.parte_format_importe_cobrado), etqs.getPattern().toLowerCase());
                break;
            case "CLIENTE_DIRECCION":
                if (orden.getAddress() != null && !orden.getAddress().isEmpty())
                    valor = orden.getAddress();
                break;
            case "CLIENTE_PROVINCIA":
                String cp, pr, pai;
                cp = "";
                pr = "";
                pai = "";
                if (orden.getPostalCode() != null && !orden.getPostalCode().isEmpty()) {
                    cp = orden.getPostalCode();
                }
                if (orden.getProvince() != null && !orden.getProvince().isEmpty()) {
                    pr = orden.getProvince();
                }
                if (orden.getCountryName() != null && !orden.getCountryName().isEmpty()) {
                    pai = orden.getCountryName();
                }
                // Empty parts keep their separators, so a missing province gives "12345,(Country)"
                // and all parts missing give ",()".
                valor = cp + "," + pr + "(" + pai + ")";
                break;
            case "CLIENTE_NOMBRE":
                if (orden.getClientName() != null && !orden.getClientName().isEmpty())
                    valor = orden.getClientName();
                break;
            case "CLIENTE_NIF":
                if (orden.getClientCode() != null && !orden.getClientCode().isEmpty())
                    valor = orden.getClientCode();
                break;

            case "CLIENTE_TELEFONO_1":
                if (orden.getMobilePhone() != null && !orden.getMobilePhone().isEmpty())
                    valor = orden.getMobilePhone();
                break;
            case "EMPRESA_NOMBRE":
                valor = settings.getCompanyName();
                break;
            case "EMPRESA_DIRECCION":
                valor = settings.getCompanyAddress();
                break;
            case "EMPRESA_PROVINCIA":
                // Same comma and parenthesis layout as the client line, built from the postal
                // code, town and province without emptiness checks.
                valor = settings.getCompanyPostalCode() + "," + settings.getCompanyTown() + "(" + settings.getCompanyProvince() + ")";
                break;
            case "EMPRESA_NIF":
                valor = settings.getCompanyTaxId();
                break;
            case "EMPRESA_TELEFONO":
                valor = settings.getCompanyPhone1();
                break;
            case "EMPRESA_PAGINA_WEB":
                valor = settings.getCompanyWeb();
                break;
            case "EMPRESA_EMAIL":
                valor = settings.getCompanyEmail();
                break;
            case "EMPLEADO_NOMBRE":
                // The employee description takes priority. Otherwise the name prints only when
                // mostrarNombreEmpleado is set and the name is non-empty, and the id-code format
                // is the fallback.
                if (paso.getDescription() != null && !paso.getDescription().isEmpty())
                    valor = String.format(getString(R.string.format_servicio_parte_empleado), paso.getDescription());
                else {
                    if (mostrarNombreEmpleado) {
                        if (paso.getName() != null && !paso.getName().isEmpty())
                            valor = String.format(getString(R.string.format_servicio_parte_empleado), paso.getName());
                        else
                            valor = String.format(getString(R.string.format_servicio_parte_empleado_codigo), paso.getId());
                    } else
                        valor = String.format(getString(R.string.format_servicio_parte_empleado_codigo), paso.getId());
                }
                break;
        }
        return valor;
    }

    // calcula el número de páginas necesarias para el alto total
    private int calcularPaginas(int inicio, int altoFormato, int altoTotal) {
        // Adds the start offset to the content. While the total exceeds one page, it removes a
        // page height and adds the offset again, because each new page starts its rows at the same
        // offset. With start 100, page 500 and content 900, the total goes 1000, 600 (2 pages),
        // 200 (3 pages). inicio must be below altoFormato for the total to shrink.
        int acumulador = 1;
        altoTotal = altoTotal + inicio;
        while (altoTotal > altoFormato) {
            altoTotal = altoTotal - altoFormato + inicio;
            acumulador++;
        }
        return acumulador;

    }

}
