/*
 * Renders one ServiceReport as a multi-page A4 work-report PDF, writes it to a given path, and
 * posts the outcome to a Handler. generarParteTrabajo starts buildPdf on a background coroutine.
 * buildPdf loads the related service, order and client, then runs drawHeader, drawItems and
 * drawTotals in that order. Every drawing method draws on the shared canvas and moves the shared
 * cursorY down. newPage finishes the current page and redraws the header, and tabla holds the
 * column labels that set table geometry for each later row. An instance is single-use, because its
 * PdfDocument is created with the object and closed at the end of buildPdf.
 */
package app.work.task

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.Log
import androidx.core.content.ContextCompat
import app.database.DatabaseFacade
import app.jobs.JobLine
import app.jobs.Order
import app.jobs.ServiceReport
import app.jobs.Service
import app.jobs.ServiceMaterial
import app.prefs.AppSettings
import app.util.DateUtils
import app.util.FileTools
import app.util.LocaleUtils
import app.util.NumberFormatter
import es.brasalor.mobile.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.clients.Client
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.math.BigDecimal
import java.util.Locale

/**
 * The first page is started in init with page number 0, before buildPdf sets pageNumber to 1.
 * Later pages are created by newPage as 2, 3 and so on. All layout is in PDF points, with y
 * growing downwards from the top edge of a page 842 points high.
 */
class PartePDFDocumentTask {

    /**
     * Set only by buildPdf. It is the source of totals, notes, signature path, tax data and line
     * lists for every drawing method, so any of those runs before buildPdf throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var servicioParte: ServiceReport
    /**
     * Loaded from servicioParte through getSection. It supplies the task notes, the technicians
     * list, cost-centre and contract ids, and the billable and urgent flags printed in the header.
     */
    private lateinit var servicio: Service
    /**
     * Only its getItemId is read here, to print the order number in the header block when it is
     * non-zero.
     */
    private lateinit var ordenTrabajo: Order
    /**
     * Read for the address block, the order-info table, and two per-client switches:
     * getFormatoDocDetlin picks the line layout, and getValorarDocumentos hides amounts in the
     * totals.
     */
    private lateinit var cliente: Client
    /**
     * Opened in buildPdf before any lookup. Several drawing helpers also call open and close
     * around their own reads.
     */
    private lateinit var db: DatabaseFacade
    private lateinit var myPrefs: AppSettings
    /**
     * When true, work lines show price, discount and total columns, and drawTotals applies the
     * amount-hiding rules; when false, drawTotals uses its fixed "no prices" layout.
     */
    private var mostrarPrecios: Boolean = false

    // Objetos con que dibujamos el pdf
    private val pdfDocument = PdfDocument()
    /**
     * Left-aligned monospace body text at 8 points. buildClienteLines sets it to right alignment
     * and drawHeader sets it back to left before drawing. Any new caller that changes its
     * alignment has to restore it, because every later line is measured and drawn with it.
     */
    private val textPaint = Paint()
    /**
     * Shared between headers and row titles. drawHeader briefly makes it 12 points for the title,
     * and drawTableHeader switches its alignment per column. Both restore size 8 and left
     * alignment, which the remaining bold text depends on.
     */
    private val boldPaint = Paint()
    /**
     * Draws numeric columns anchored at their right edge, so the x passed to drawText is the
     * column's right border.
     */
    private val rightPaint = Paint()
    /**
     * Draws page numbers and the centred fourth column (index 3) of item rows, where the x passed
     * is the column's centre.
     */
    private val centerPaint = Paint()
    /**
     * Created in buildPdf because its colour comes from a Context resource. It strokes the table
     * borders and, through drawRect with the default fill style, also fills the highlight band
     * behind alternate rows.
     */
    private lateinit var paintTabla: Paint
    /**
     * The number printed at the foot of each finished page. newPage increments it after printing,
     * and buildPdf prints it on the last page only when more than one page exists.
     */
    private var pageNumber = 0
    /**
     * Not lateinit, so init must assign it. newPage replaces it, and it is the page that buildPdf
     * finishes before writing.
     */
    private var mPage: PdfDocument.Page
    /**
     * Always the canvas of mPage. It has to be reassigned together with mPage, otherwise drawing
     * would go to a page that is already finished.
     */
    private var canvas: Canvas
    /**
     * Number of decimals for totals, read once from the report. It is both the display precision
     * and the BigDecimal scale that every tax amount is rounded to.
     */
    private var decimalesTotales = 0
    /**
     * Baseline y of the next text line on the current page. Each draw method reads it to place
     * text and moves it forward. drawTotals and drawHeader also set it to absolute positions.
     */
    private var cursorY = 0f
    /**
     * Column labels of the table being drawn. Its size sets the column spacing 225/(size-1) and
     * drives the size checks in the line drawers, and drawTableHeader prints it again after each
     * page break.
     */
    private lateinit var tabla: ArrayList<String>

    /**
     * Sets up the four text paints and opens the first page. This has to happen in the
     * constructor, because canvas and mPage are non-null fields with no other initial value.
     */
    init {
        // Incializamos algunos paints
        textPaint.apply {
            typeface = Typeface.MONOSPACE
            textSize = 8f
        }
        boldPaint.apply {
            typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
            textSize = 8f
        }
        rightPaint.apply {
            typeface = Typeface.MONOSPACE
            textAlign = Paint.Align.RIGHT
            textSize = 8f
        }
        centerPaint.apply {
            typeface = Typeface.MONOSPACE
            textAlign = Paint.Align.CENTER
            textSize = 8f
        }
        // 595 by 842 points is A4 at 72 points per inch. The same size is used again in newPage,
        // so all pages match.
        val mPageInfo = PdfDocument.PageInfo.Builder(595, 842, pageNumber).create()
        mPage = pdfDocument.startPage(mPageInfo)
        canvas = mPage.canvas
    }

    /**
     * Draws only the outer border of a rows-by-cols grid, then writes each cell left-aligned with
     * 3 points of padding and the first row in bold. Rows in the border are 14 points tall but
     * text lines are 12 apart. Example: 2 rows starting at y 74 give a border from 74 to 102,
     * baselines at 86 and 98, and cursorY ends at 113.
     */
    private fun drawTable(data: Array<Array<String>>, tableWidth: Int, startX: Int, startY: Int) {
        val rows = data.size
        // The column count comes from the first row, so an empty data array throws here, and all
        // rows are expected to have that many cells.
        val cols = data[0].size
        var x = startX.toFloat()
        var y = startY.toFloat()

        val cellHeight = 14.0f
        // Example: a width of 269 with 4 columns gives cells 67.25 points wide. Text longer than
        // its cell is not clipped and runs into the next cell.
        val cellWidth: Float = tableWidth / cols.toFloat()

        // Outer rectangle
        var i: Int
        i = 0
        // The first pass draws the top edge and the second the bottom edge, after y has moved down
        // by rows * 14.
        while (i < 2) {
            canvas.drawLine(
                x, y,
                x + tableWidth, y,
                paintTabla
            )
            y += rows * cellHeight
            i++
        }
        x = startX.toFloat()
        y = startY.toFloat()
        i = 0
        // Same two-pass idea for the left and right edges, moving x by the full table width
        // between passes.
        while (i < 2) {
            canvas.drawLine(
                x, y,
                x, y + rows * cellHeight,
                paintTabla
            )
            x += tableWidth.toFloat()
            i++
        }

        // Write the data in each cell
        x = startX.toFloat()
        y = startY.toFloat()

        // We'll write 12px inside cellHeight to let some space for the rectangle
        y += 12
        // The padding is added for X too
        x += 3.0f
        var rowText: Array<String>
        var cellText: String
        var row = 0
        while (row < data.size) {
            rowText = data[row]
            i = 0
            while (i < rowText.size) {
                cellText = rowText[i]
                // Los encabezados en negrita
                canvas.drawText(cellText, x, y, if (row == 0) boldPaint else textPaint)
                // Only x advances within a row. x and y are reset after each row, so every row
                // starts at startX + 3.
                x += cellWidth
                i++
            }
            x = startX.toFloat()
            y += 12f
            x += 3.0f
            row++
        }
        // Leaves cursorY 3 points below the last baseline plus one more 12-point step. Callers
        // that place content after the table rely on this value.
        cursorY = y + 3
    }

    /**
     * Runs the full render on the calling coroutine's thread and reports through sujetador. The
     * result Bundle always carries requestCode, FILEPATH and resultCode. resultCode is RESULT_OK
     * after a successful write, or RESULT_CANCELED when the write throws an IOException.
     */
    private fun buildPdf(context: Context, servicioPart: ServiceReport, mostrarPrecios: Boolean, rutaGuardado: String, sujetador: Handler, bundle: Bundle) {
        // Page numbering starts at 1 for printing, even though the first PdfDocument page was
        // created with number 0.
        pageNumber = 1
        // A fresh label list, filled by drawItems and later replaced by the notes and observations
        // sections.
        tabla = ArrayList()
        db = DatabaseFacade.getInstance(context)
        myPrefs = AppSettings.getInstance(context)

        // Incializamos algunos paints
        paintTabla = Paint().apply {
                color =  ContextCompat.getColor(context, R.color.light_blue)
                strokeCap = Paint.Cap.ROUND
                strokeWidth = 3f
        }

        // Inicializamos atributos de la clase para este orden
        this.mostrarPrecios = mostrarPrecios
        this.servicioParte = servicioPart
        // The database stays open until the drawing steps, which read it too, are done.
        db.open()
        // These four reads need the database opened just above. Everything later reads the fields
        // they fill instead of querying again.
        servicio = servicioParte.getSection(db)
        ordenTrabajo = servicio.loadReportOrder(context, db)
        cliente = servicio.loadSubtype(db)
        decimalesTotales = servicioParte.getDecimals(db)
        // Buscamos el fichero de la firma
        val signatureFileName = servicioParte.getRemarks()
        var signatureExist = false

        if (signatureFileName != null) {
            val name = File(signatureFileName).name
            val signatureFile =
                File(FileTools.getWorkerSignaturesDir(context) + name)
            signatureExist = signatureFile.exists()
        }
        // The order matters. drawHeader starts the page at cursorY 37, drawItems continues below
        // the header, and drawTotals reads where the items ended to decide whether it needs a new
        // page for its bottom-anchored box.
        drawHeader(context)
        drawItems(context)
        drawTotals(context, signatureExist)
        db.close()

        // Pone el pie de Pagina
        if (pageNumber > 1) {
            canvas.drawText("$pageNumber", (595 / 2).toFloat(), 827f, centerPaint)
        }
        // PdfDocument.writeTo requires that no page is still open, so the last page must be
        // finished before the write below.
        pdfDocument.finishPage(mPage)

        // Escribimos el documento pdf
        var outputStream: FileOutputStream
        val file = File(rutaGuardado)
        Log.d("PDF Ubicado en: ", rutaGuardado)
        // Preparamos el bundle al retorno de la tarea
        bundle.putInt("requestCode", bundle.getInt("requestCode", 0))
        bundle.putString("FILEPATH", rutaGuardado)
        val msg: Message = Message()
        try {
            // Creamos el directorio de los partes
            val dir = File(FileTools.getWorkerDir(context))
            if (!dir.exists()) {
                dir.mkdirs()
            }
            outputStream = FileOutputStream(file)
            // use closes the stream whether or not writeTo throws.
            outputStream.use { pdfDocument.writeTo(it) }
            bundle.putInt("resultCode", Activity.RESULT_OK)
        } catch (e: IOException) {
            e.printStackTrace()
            bundle.putInt("resultCode", Activity.RESULT_CANCELED)
        }
        // Closing the PdfDocument
        pdfDocument.close()
        msg.data = bundle
        // Lanzamos el resultado a handler
        sujetador.sendMessage(msg)
    }

    /**
     * Draws the item table. It prints the six-column header, then one row per work line, then a
     * 12-point gap, then the material lines in the layout chosen by getDocGroupLineDetails. It
     * finishes with the "work done" and observations sections starting at y 459 or on a new page.
     */
    private fun drawItems(context: Context) {
        // The results are used by type: getServiceLines gives the ServiceMaterial rows and
        // getProductLines gives the JobLine rows.
        val servicioMateriales = servicioParte.getServiceLines(db, false)
        val servicioTrabajos = servicioParte.getProductLines(db)
        // Añadir los encabezados de columna
        tabla.add(context.getString(R.string.label_descripcion_servicio_parte))
        tabla.add(context.getString(R.string.label_fecha))
        tabla.add(context.getString(R.string.tvDocCantidadLabel))
        tabla.add(context.getString(R.string.tvDocPrecioLabel))
        tabla.add(context.getString(R.string.tvDocDtoLabel))
        tabla.add(context.getString(R.string.tvDocTotalLabel))
        // Añadir el encabezado de la tabla
        drawTableHeader()

        for (i in servicioTrabajos.indices) {
            // True for even indexes, so rows 0, 2, 4 and so on get the highlight band and the
            // first row is always highlighted.
            val oddNumber = i % 2 != 1
            drawTrabajoLine(servicioTrabajos[i], context, oddNumber)
        }
        // The alternation counter restarts at 0 for materials, so the first material row is
        // highlighted again whatever the number of work lines.
        cursorY = cursorY + 12
        for (i in servicioMateriales.indices) {
            val oddNumber = i % 2 != 1
            val gruposLineas = myPrefs.getDocGroupLineDetails()
            // Layout choice: "vertical", or "cliente" with client format 1, uses
            // drawArticuloTabla. "horizontal", or "cliente" with format 0, uses
            // drawArticuloConDetalle for articles with size prices and drawArticuloLines
            // otherwise. Any other "cliente" format and any other setting use drawLineaSimple.
            if (gruposLineas == "vertical" || (gruposLineas == "cliente" && cliente.getFormatoDocDetlin() == 1)) {
                drawArticuloTabla(oddNumber, servicioMateriales[i], context)
            } else {
                // Se define el contenido de la línea de producto
                val artCat = servicioMateriales[i].loadArticle(db)
                when (gruposLineas) {
                    "horizontal" -> {
                        val conDet = artCat != null && artCat.hasSizePrices()
                        if (conDet)
                            drawArticuloConDetalle(oddNumber, servicioMateriales[i], context)
                        else
                            drawArticuloLines(oddNumber, servicioMateriales[i], context)
                    }
                    "cliente" -> {
                        if (cliente.getFormatoDocDetlin() == 0) {
                            val conDet = artCat != null && artCat.hasSizePrices()
                            if (conDet)
                                drawArticuloConDetalle(oddNumber, servicioMateriales[i], context)
                            else
                                drawArticuloLines(oddNumber, servicioMateriales[i], context)

                        } else {
                            val conDet = artCat != null && artCat.hasSizePrices()
                            drawLineaSimple(oddNumber, servicioMateriales[i], conDet, context)
                        }
                    }
                    else -> {
                        val conDet = artCat != null && artCat.hasSizePrices()
                        drawLineaSimple(oddNumber, servicioMateriales[i], conDet, context)
                    }
                }
            }
        }
        // Añadimos el Trabajo realizado y las observaciones
        // Iniciamos la página para Trabajo realizado, si no hay suficiente espacio
        if (cursorY > 459f) {
            newPage(context)
        } else {
            cursorY = 459f
        }
        // The observations section follows the work-done text directly, so it continues from
        // whatever cursorY and page that section ended on.
        drawTrabajoRealizado(context)
        drawObservaciones(context)
    }

    /**
     * Builds the totals box as alternating label/value strings, counts its rows, and draws it
     * anchored to the page bottom. It then draws the signature image above the box's last row and
     * the acceptance text at the box header's baseline. Example with 5 rows: the box top is at 842
     * - (5*14 + 25) = 747, the bottom at 807, the header baseline at 761, and the first pair at
     * 773.
     */
    private fun drawTotals(context: Context, signatureExist: Boolean) {
        var descuento1 = ""
        var importeDto1 = ""
        var hayDto1 = false
        var descuento2 = ""
        var importeDto2 = ""
        var hayDto2 = false
        val TotalRows: ArrayList<String>
        var sTotales: String
        var sImporteBruto: String
        var sImporteTotal: String
        var haybase: Boolean
        var haybruto: Boolean
        var hayTotales: Boolean
        var hayNeto: Boolean
        var hayImpuestos = false

        // Pintamos valores de descuentos, impuestos y Total
        if (myPrefs.getSyncProgram() != context.getString(R.string.PROGRAMA_SERVER_AUXILIAR)) {
            if (servicioParte.getDiscountPercent() > 0) {
                descuento1 = String.format(context.getString(R.string.tvDocumentoDto1Label), NumberFormatter.formatFloatDecimal(servicioParte.getDiscountPercent(), 2, true))
                hayDto1 = true
                // In "total" mode the stored double is formatted directly. In other modes it goes
                // through BigDecimal first. Both use decimalesTotales and the same format string.
                importeDto1 =
                    if (myPrefs.getDocVatTreatment() == "total") String.format(context.getString(R.string.format_importe_euros_sep), NumberFormatter.formatDoubleDecimal(servicioParte.getDiscountAmount(), decimalesTotales, false)) else String.format(
                        context.getString(R.string.format_importe_euros_sep),
                        NumberFormatter.formatDecimal(NumberFormatter.doubleToBigDecimal(servicioParte.getDiscountAmount()), decimalesTotales, false)
                    )
            }
        }
        // Same rule as above for the surcharge amount, which fills the second discount pair.
        if (myPrefs.getSyncProgram() != context.getString(R.string.PROGRAMA_SERVER_AUXILIAR)) {
            if (servicioParte.getSurchargePercent() > 0) {
                descuento2 = String.format(context.getString(R.string.tvDocumentoDto2Label), NumberFormatter.formatFloatDecimal(servicioParte.getSurchargePercent(), 2, true))
                hayDto2 = true
                importeDto2 =
                    if (myPrefs.getDocVatTreatment() == "total") String.format(context.getString(R.string.format_importe_euros_sep), NumberFormatter.formatDoubleDecimal(servicioParte.getSurchargeAmount(), decimalesTotales, false)) else String.format(
                        context.getString(R.string.format_importe_euros_sep),
                        NumberFormatter.formatDecimal(NumberFormatter.doubleToBigDecimal(servicioParte.getSurchargeAmount()), decimalesTotales, false)
                    )
            }
        }
        TotalRows = ArrayList()
        // Líneas de datos de impuestos
        val ligIget: ArrayList<String> = ArrayList()
        // One pair is built per tax subtotal. The amount is base * getWeight/100 when the tax
        // rate's getMinGrade is positive, plus base * getThreshold/100 when getMaxGrade is
        // positive, each rounded to decimalesTotales. Example: base 100.00, weight 21, threshold
        // 5.2 and 2 decimals give 21.00 + 5.20 = 26.20.
        if (myPrefs.isVatPerArticle()) {
            db.open()
            val subtotales = servicioParte.buildTaxSummary(decimalesTotales, db)
            val linDtos = servicioParte.getTaxRate(db)

            for (sbtTaxItem in subtotales) {
                // La base del impuesto
                val totBruto = sbtTaxItem.getAverage()
                var importeIVA: BigDecimal = BigDecimal.ZERO
                var importeRE: BigDecimal = BigDecimal.ZERO
                // The percentage is divided to 10 decimals first, and only the product is rounded
                // to the totals scale, so the rounding happens once per component.
                if (linDtos.getMinGrade() > 0) {
                    importeIVA = totBruto.multiply(
                        NumberFormatter.floatToBigDecimal(sbtTaxItem.getWeight())
                            .divide(NumberFormatter.intToBigDecimal(100), 10, NumberFormatter.roundingMode)
                    ).setScale(decimalesTotales, NumberFormatter.roundingMode)
                }
                if (linDtos.getMaxGrade() > 0) {
                    importeRE = totBruto.multiply(
                        NumberFormatter.floatToBigDecimal(sbtTaxItem.getThreshold())
                            .divide(NumberFormatter.intToBigDecimal(100), 10, NumberFormatter.roundingMode)
                    ).setScale(decimalesTotales, NumberFormatter.roundingMode)
                }
                val totalImpuesto = importeIVA.add(importeRE)
                // Writes the computed tax back into the subtotal item, so the caller's summary
                // objects change as a side effect of drawing.
                sbtTaxItem.setAdjusted(totalImpuesto)
                // Línea con la información del impuesto
                if (totalImpuesto.compareTo(BigDecimal.ZERO) > 0) {
                    ligIget.add(String.format(context.getString(R.string.format_documento_linea_impuesto), NumberFormatter.formatDecimal(totBruto, decimalesTotales, false), sbtTaxItem.getLabel()))
                    ligIget.add(String.format(context.getString(R.string.format_importe_euros_sep), NumberFormatter.formatDecimal(totalImpuesto, decimalesTotales, false)))
                }
            }
            db.close()
            // Set whenever per-article VAT is on, even if no subtotal produced a line. In that
            // case the tax section adds nothing, not even the blank placeholder row.
            hayImpuestos = true
        }
        // With prices requested, the mail-subject setting can still hide every amount. The values
        // "no" and "precios", or "cliente" when the client's getValorarDocumentos is 0 or 1, clear
        // all flags. Then hayNeto is false, no pairs are added and the "totals" title is not
        // drawn.
        if (mostrarPrecios) {
            val mailSubject = myPrefs.getMailSubject()
            val ocultarImportes = mailSubject == "no" || mailSubject == "precios" ||
                    (mailSubject == "cliente" && (cliente.getValorarDocumentos() == 0 || cliente.getValorarDocumentos() == 1))
            if (ocultarImportes) {
                // No se muestran importes
                sImporteTotal = ""
                sImporteBruto = ""
                sTotales = ""
                haybruto = false
                haybase = false
                hayNeto = false
                hayTotales = false
            } else {
                // El bruto solo se muestra si hay descuentos
                if (!hayDto1 && !hayDto2) {
                    sImporteBruto = ""
                    haybruto = false
                } else {
                    sImporteBruto = String.format(context.getString(R.string.tvDocValorPrecio), NumberFormatter.formatDoubleDecimal(servicioParte.getGrossTotal(), decimalesTotales, false))
                    haybruto = true
                }
                sTotales = String.format(context.getString(R.string.tvDocValorPrecio), NumberFormatter.formatDoubleDecimal(servicioParte.getNetTotal(), decimalesTotales, false))
                sImporteTotal = String.format(context.getString(R.string.tvDocValorPrecio), NumberFormatter.formatDoubleDecimal(servicioParte.getFinalTotal(), decimalesTotales, false))
                // In "precio" VAT mode the final total row is left out while base and net stay on.
                hayTotales = myPrefs.getDocVatTreatment() != "precio"
                haybase = true
                hayNeto = true
            }
        } else {        // No mostrar precios
            if (!hayDto1 && !hayDto2) {
                sImporteBruto = ""
                haybruto = false
            } else {
                sImporteBruto = String.format(context.getString(R.string.tvDocValorPrecio), NumberFormatter.formatDoubleDecimal(servicioParte.getGrossTotal(), decimalesTotales, false))
                haybruto = true
            }
            sImporteTotal = String.format(context.getString(R.string.tvDocValorPrecio), NumberFormatter.formatDoubleDecimal(servicioParte.getFinalTotal(), decimalesTotales, false))
            if (myPrefs.getDocVatTreatment() == "precio") {
                sTotales = ""
                haybruto = false
            } else {
                sTotales = ""
            }
            haybase = false
            hayNeto = true
            hayTotales = true
        }
        // Si se cobra en este momento se añade línea con el importe
        var hayCobro = false
        var cobrado: String
        cobrado=""
        var modoCobro: String=""
        // Any non-zero collected amount adds a payment row, whose label is the collected-amount
        // format filled with the payment type's pattern in lower case. A null type gives an empty
        // pattern instead of failing.
        if (servicioParte.getFixedAmount() != 0.0)  {
            cobrado = String.format(context.getString(R.string.format_importe_euros_sep), NumberFormatter.formatDecimal(NumberFormatter.doubleToBigDecimal(servicioParte.getFixedAmount()), decimalesTotales, false))

            db.open()
            val modoCobroItem = servicioParte.getTypeInfo(db)
            db.close()
            modoCobro = String.format(context.getString(R.string.parte_format_importe_cobrado), modoCobroItem?.getPattern()?.lowercase(Locale.ROOT) ?: "")
            hayCobro = true
        }
        // Añadir las líneas saltando títulos cuando corresponda
        var numTotalRows = 1
        if (hayNeto) {
            if (haybruto) {
                TotalRows.add(context.getString(R.string.tvDocumentoTotalBrutoLabel2))
                TotalRows.add(sImporteBruto)
                numTotalRows++
            }
            if (hayDto1) {
                TotalRows.add(descuento1)
                TotalRows.add(importeDto1)
                numTotalRows++
            }
            if (hayDto2) {
                TotalRows.add(descuento2)
                TotalRows.add(importeDto2)
                numTotalRows++
            }
            if (haybase) {
                TotalRows.add(context.getString(R.string.label_dialog_concepto_resumen_base_imp))
                TotalRows.add(sTotales)
                numTotalRows++
            }
            if (hayImpuestos) {
                // Añadir las líneas de impuestos
                for (i: Int in ligIget.indices) {
                    TotalRows.add(ligIget[i])
                    // Tax entries come in pairs, so the count grows once per odd index. Example: 4
                    // entries make 2 rows.
                    if (i % 2 == 1) {
                        numTotalRows++
                    }
                }
            } else {
                // With no tax data a blank pair keeps one empty row between base and total.
                TotalRows.add("")
                TotalRows.add("")
                numTotalRows++
            }
            if (hayTotales) {
                TotalRows.add(context.getString(R.string.label_total))
                TotalRows.add(sImporteTotal)
                numTotalRows++
            }
            if (hayCobro) {
                TotalRows.add(modoCobro)
                TotalRows.add(cobrado)
                numTotalRows++
            }
        }
        // Como mínimo se reservan 5 líneas
        if (numTotalRows < 5) {
            numTotalRows = 5
        }
        // Needs (rows + 1) * 12 + 6 points below the cursor before the 827 limit. Example: 5 rows
        // need 78 points, so a new page starts only when cursorY is beyond 749.
        if (isPageFull(cursorY + (numTotalRows + 1) * 12 + 6)) {
            newPage(context)
            // tabla here still holds the single observations label set by drawObservaciones, so
            // the new page gets that one-column header.
            drawTableHeader()
        }
        // Dibujar la tabla de totales al pie de la página
        var y = (842 - (numTotalRows * 14 + 25)).toFloat()
        cursorY = y
        var i: Int
        i = 0
        // The first pass draws the top edge at the computed y. The second draws the bottom edge
        // numTotalRows * 12 lower, so the edges are 60 points apart for 5 rows.
        while (i < 2) {
            canvas.drawLine(25f, y, 570f, y, tablePaintOrDefault())
            y += (numTotalRows * 12).toFloat()
            i++
        }
        var x = 25f
        i = 0
        // Verticals at x 25 and x 570, the same left and right margins the item table uses.
        while (i < 2) {
            canvas.drawLine(x, cursorY, x, cursorY + numTotalRows * 12, paintTabla)
            x += 545f
            i++
        }
        val cabeceraY = cursorY + 14f
        cursorY = cabeceraY
        // Cabecera de Tabla de Totales centrada
        if (hayNeto) canvas.drawText(context.getString(R.string.tvDocTotalesLabel), 297f, cabeceraY, boldPaint)
        cursorY = cursorY + 12
        // Pintar las líneas de Totales
        for (idx in TotalRows.indices) {
            // Even indexes are labels drawn from x 297. Odd indexes are values right-aligned at
            // 567, and each value moves the cursor 10 points down, so each pair takes one 10-point
            // row.
            if (idx % 2 == 0) {
                canvas.drawText(TotalRows[idx], 297f, cursorY, textPaint)
            } else {
                canvas.drawText(TotalRows[idx], 567f, cursorY, rightPaint)
                cursorY = cursorY + 10
            }
        }
        // Dibujar la imagen de la firma
        if (signatureExist) {
            // The file lookup is repeated from buildPdf so the existence check is current at
            // drawing time. If the file disappeared, nothing is drawn.
            val signatureFileName = servicioParte.getRemarks()
            if (signatureFileName != null) {
                val name = File(signatureFileName).name
                val signatureFile = File(FileTools.getWorkerSignaturesDir(context) + name)
                if (signatureFile.exists()) {
                    val options = BitmapFactory.Options()
                    // decodeFile returns null for a missing or unreadable image, and then neither
                    // the signature nor the signer name is drawn.
                    val bitmap = BitmapFactory.decodeFile(signatureFile.path, options)
                    if (bitmap != null) {
                        // Escala la imagen proporcionalmente a un recuadro de 200*40
                        val origWidth = bitmap.width
                        val origHeight = bitmap.height
                        var destWidth: Int
                        var destHeight: Int
                        // Scales to fit a 200 by 40 box while keeping proportions, using whichever
                        // side hits its limit first. Example: 600 by 100 gives ratios 2.5 and 3,
                        // so it is divided by 3 to 200 by 33; 300 by 150 gives 3.75 and 1.5, so it
                        // is divided by 3.75 to 80 by 40.
                        if (origHeight / 40.toFloat() < origWidth / 200.toFloat()) {
                            destHeight = (origHeight / (origWidth / 200.toFloat())).toInt()
                            destWidth = (origWidth / (origWidth / 200.toFloat())).toInt()
                        } else {
                            destHeight = (origHeight / (origHeight / 40.toFloat())).toInt()
                            destWidth = (origWidth / (origHeight / 40.toFloat())).toInt()
                        }
                        val bos = ByteArrayOutputStream()
                        // The image is re-encoded as JPEG at full quality and decoded again, and
                        // that copy is what gets drawn. JPEG has no alpha channel, so the drawn
                        // signature has none.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos)
                        val buffer = bos.toByteArray()
                        val bitmapNew = BitmapFactory.decodeStream(ByteArrayInputStream(buffer))
                        val origNewWidth = bitmapNew.width
                        val origNewHeight = bitmapNew.height
                        val src = Rect(0, 0, origNewWidth, origNewHeight)
                        // The image's bottom edge sits on the current cursorY, below the last
                        // totals pair, with its left edge at x 100.
                        val dst = Rect(100, cursorY.toInt() - destHeight, 100 + destWidth, cursorY.toInt())
                        canvas.drawBitmap(bitmapNew, src, dst, null)
                        // A null description prints as an empty name, 10 points above the
                        // signature's bottom edge at the left margin.
                        val nombreFirma = servicioParte.getDescription() ?: ""
                        canvas.drawText(nombreFirma, (28).toFloat(), cursorY - 10, textPaint)
                    }
                }
            }
        }
        // Escribir la advertencia de Aceptación del trabajo
        canvas.drawText(context.getString(R.string.tvDocConformidad), 28f, cabeceraY, boldPaint)
    }

    /**
     * Always returns paintTabla. The box's horizontal edges use it and the vertical edges use the
     * field directly, so both get the same paint.
     */
    private fun tablePaintOrDefault(): Paint = paintTabla

    /**
     * Draws the page header used on the first page and again by newPage. It contains the title,
     * company lines at top left, a logo fitted to the top right, the order-info table beside the
     * company lines, and the client and report boxes side by side. It leaves cursorY below the
     * taller of the two boxes.
     */
    private fun drawHeader(context: Context) {
        // Resets the cursor for every call, which is why newPage's reset to 0 has no lasting
        // effect.
        cursorY = 37f
        // The shared bold paint grows to 12 points only for the title and returns to 8 right
        // after, because all other bold text expects 8.
        boldPaint.apply { textSize = 12f }
        canvas.drawText(context.getText(R.string.label_titulo_parte_trabajo).toString(), 25f, cursorY, boldPaint)
        boldPaint.apply { textSize = 8f }
        cursorY += 27f // Mueve el cursor hacia abajo 27 unidades
        // Datos de Empresa --------------------------------
        val dataRows = buildEmpresaLines(context).toTypedArray()
        for (i in dataRows.indices) {
            if (i == 0) {
                canvas.drawText(dataRows[i], 25f, cursorY, boldPaint)
            } else {
                canvas.drawText(dataRows[i], 25f, cursorY, textPaint)
            }
            cursorY += 10f // Salto de línea
        }
        // Tamaño del recuadro
        val boxWidth = 160
        val boxHeight = 60
        // Coordenadas del recuadro
        val boxX = 570 // Coordenada X del borde derecho
        val boxY = 25 // Coordenada Y
        // Carga y calcula el tamaño de la imagen
        val originalLogo = BitmapFactory.decodeFile(FileTools.getLogoPath(context, false))
        // A missing or undecodable logo decodes to null, and then no logo is drawn.
        if (originalLogo != null) {
            val origWidth = originalLogo.width
            val origHeight = originalLogo.height
            var destWidth: Int
            var destHeight: Int
            // The same proportional fit as the signature. Example: a 320 by 60 logo has ratios 1
            // and 2, so it is divided by 2 to 160 by 30 and drawn in Rect(410, 25, 570, 55).
            if (origHeight / boxHeight.toFloat() < origWidth / boxWidth.toFloat()) {
                destHeight = (origHeight / (origWidth / boxWidth.toFloat())).toInt()
                destWidth = (origWidth / (origWidth / boxWidth.toFloat())).toInt()
            } else {
                destHeight = (origHeight / (origHeight / boxHeight.toFloat())).toInt()
                destWidth = (origWidth / (origHeight / boxHeight.toFloat())).toInt()
            }
            val bos = ByteArrayOutputStream()
            // What gets drawn is the bitmap decoded back from this PNG, not the original file; PNG
            // keeps the logo's transparent areas.
            originalLogo.compress(Bitmap.CompressFormat.PNG, 100, bos)
            val buffer = bos.toByteArray()
            val bitmap = BitmapFactory.decodeStream(ByteArrayInputStream(buffer))
            // Obtén las dimensiones de la imagen
            val imgWidth = bitmap.width
            val imgHeight = bitmap.height
            val src = Rect(0, 0, imgWidth, imgHeight) // Dimensiones de la imagen original
            // Ajustar la imagen teniendo en cuenta la altura de la caja
            val dst = Rect(boxX - destWidth, boxY, boxX, boxY + destHeight) // Dimensiones en el PDF
            canvas.drawBitmap(bitmap, src, dst, null)
        }

        //--------------------------------------------Empieza a pintar la Orden de trabajo
        val ordenInfo = buildOrdenInfo(context)

        // The order table's right edge is at 569, matching the report box below it.
        val tableWidth = 269
        val startX = 300
        // Starts 40 points above the end of the company lines so the table sits beside them.
        // drawTable then sets cursorY to startY + 39: with 5 company lines, 114 gives a table from
        // 74 and a new cursor at 113.
        val startY = cursorY.toInt() - 40

        drawTable(ordenInfo, tableWidth, startX, startY)

        //--------------------------------------------Empieza a pintar los datos del parte
        val clientLines = buildClienteLines(context)
        val parteLines = buildParteLines(context)

        val numCliente = clientLines.size
        val numPartes = parteLines.size

        // La mayor de las dos listas marca el alto de las celdas
        val numRows = maxOf(numPartes, numCliente)
        val startXCliente = 25
        val startYCliente = cursorY
        // Outer rectangle
        var i: Int
        var x: Int
        var y: Float
        x = startXCliente
        y = startYCliente
        i = 0
        // Hacemos dos iteraciones. En la primera dibujamos la horizontal
        // superior y en la segunda dibujamos la horizontal inferior
        while (i < 2) {
            canvas.drawLine(
                x.toFloat(), y,     // Desde extremo sup-izq
                (x + 269).toFloat(), y,         // Hasta final de línea horizontal
                paintTabla
            )
            y = (y + numRows * 12)
            i++
        }
        x = startXCliente
        y = startYCliente
        i = 0
        // Hacemos dos iteraciones. En la primera dibujamos la vertical izquierda y
        // en la segunda la vertical derecha
        while (i < 2) {
            canvas.drawLine(
                x.toFloat(), y,         // Desde extremo sup-izq
                x.toFloat(), (y + numRows * 12),   // Hasta final de línea vertical
                paintTabla
            )
            // After the right edge at 294 the extra 6 points leave x at 300, the report box's left
            // edge, so a 6-point gutter separates the boxes.
            x += if (i == 0) {
                269
            } else {
                6
            }
            i++
        }
        // x se queda en 300
        val startXParte = x + 3
        y = startYCliente
        i = 0
        // Hacemos dos iteraciones. En la primera dibujamos la horizontal
        // superior y en la segunda dibujamos la horizontal inferior
        while (i < 2) {
            canvas.drawLine(
                x.toFloat(), y,     // Desde x hasta el ancho de la tabla
                569f, y,         // Hasta lado derecho en altura y
                paintTabla
            )
            y = (y + numRows * 12)
            i++
        }
        y = startYCliente
        i = 0
        // Hacemos dos iteraciones. En la primera dibujamos la vertical izquierda y
        // en la segunda la vertical derecha
        while (i < 2) {
            // The left edge is drawn at 300 and the right at 569 after adding 269.
            canvas.drawLine(
                x.toFloat(), y,         // Desde extremo sup-izq
                x.toFloat(), (y + numRows * 12),   // Hasta final de línea vertical
                paintTabla
            )
            x += 269
            i++
        }
        //--- fin dibujo del rectángulo
        // Movemos el cursor al final de la cabecera y comenzamos la tabla
        cursorY = cursorY + 12
        var clienteY = cursorY

        // buildClienteLines left textPaint right-aligned. It must be left-aligned again before
        // drawing, or every client and report line would end at x 28 and 303 instead of starting
        // there.
        textPaint.textAlign = Paint.Align.LEFT
        // Dibujar las lineas de datos del cliente
        for (clienteLine in clientLines) {
            // Bold is chosen by comparing text with the first entry, so any later entry with the
            // same text is drawn bold too. The same applies to the report lines below.
            if (clienteLine == clientLines[0]) {
                canvas.drawText(clienteLine, 28f, clienteY, boldPaint)
            } else {
                canvas.drawText(clienteLine, 28f, clienteY, textPaint)
            }
            clienteY += 10f // Salto de línea
        }
        // Dibujar las líneas de datos del Parte
        for (parteLine in parteLines) {
            if (parteLine == parteLines[0]) {
                canvas.drawText(parteLine, (startXParte).toFloat(), cursorY, boldPaint)
            } else {
                canvas.drawText(parteLine, (startXParte).toFloat(), cursorY, textPaint)
            }
            cursorY += 10f // Salto de línea
        }
        // Encontrar la máxima posición del cursor para usarla en la siguiente tabla
        cursorY = maxOf(cursorY, clienteY)
    }

    /**
     * Draws a 545 by 16 header strip 10 points below the cursor and prints tabla in it. The first
     * column is 320 wide and the other columns share 225 equally. It leaves cursorY 39 points
     * below its starting value, so the first data baseline is 13 points under the strip.
     */
    private fun drawTableHeader() {
        val columns = tabla.size
        val tableWidth = 545

        val rowTopY = cursorY + 10
        val firstCellWidth = 320
        val firstCellStartX = 3
        // Example: 6 labels give 225 / 5 = 45 per column. With one label the float division by
        // zero gives Infinity without throwing, and that value is never used because only index 0
        // is drawn.
        val subHeaderWidth: Float = (tableWidth - firstCellWidth).toFloat() / (columns - 1)
        var columnX: Float
        var rowY = rowTopY
        var x = 25f
        var i: Int
        // Outer rectangle
        i = 0
        // Each pass draws one horizontal edge and one vertical edge: first the top at rowTopY and
        // the left at x 25, then the bottom 16 lower and the right at x 570.
        while (i < 2) {
            canvas.drawLine(25f, rowY, 25f + tableWidth, rowY, paintTabla)
            rowY += 16f
            canvas.drawLine(x, rowTopY, x, rowTopY + 16, paintTabla)
            x += tableWidth.toFloat()
            i++
        }
        cursorY = rowY // Guardar la posición en Y
        //-----------------------
        // Escribir el texto de los encabezados; la primera columna es más ancha
        columnX = 25f
        // With 6 columns the positions are: the first label from x 28, then right edges at 390,
        // 435, 525 and 570, and index 3 centred on 480.
        for (col in 0..<columns) {
            when (col) {
                0 -> {
                    canvas.drawText(tabla[col], columnX + firstCellStartX, 12 + rowTopY, boldPaint)
                    columnX += firstCellWidth.toFloat()
                    // Every label after the first ends at its column's right edge, which lines it
                    // up with the right-aligned numbers below.
                    boldPaint.textAlign = Paint.Align.RIGHT // Alinear a la derecha los siguientes
                }
                3 -> {
                    // Centrar el encabezado de Dto
                    columnX += subHeaderWidth
                    boldPaint.textAlign = Paint.Align.CENTER
                    canvas.drawText(tabla[col], columnX, 12 + rowTopY, boldPaint)
                    boldPaint.textAlign = Paint.Align.RIGHT
                }
                else -> {
                    columnX += subHeaderWidth
                    canvas.drawText(tabla[col], columnX, 12 + rowTopY, boldPaint)
                }
            }
        }
        // Together with the strip's 32 points, the first row baseline ends up 39 points below the
        // cursor value on entry.
        cursorY -= 3f
        // Puts the shared bold paint back to left alignment, which the bold first-column text of
        // later rows expects.
        boldPaint.textAlign = Paint.Align.LEFT
    }

    /**
     * Prints the "work done" section under a one-column header. Each line of the service's task
     * notes is wrapped to the full 545-point width and drawn 12 points apart. A page break redraws
     * the page header and this one-column header before continuing.
     */
    private fun drawTrabajoRealizado(context: Context) {
        val tableWidth = 545
        // Geometría de la tabla
        val cellWidth = tableWidth
        val cellMargin = 3
        // Añadir encabezado
        tabla.clear()
        tabla.add(context.getText(R.string.title_activity_act_trabajo_realizado).toString())
        drawTableHeader()
        // Añadir contenido de la tabla
        val notas = servicio.joinTaskNotes(db)
        // Each newline in the notes starts a new printed line, and every piece is wrapped on its
        // own. An empty piece still takes one 12-point line.
        val notasLineas = notas.split("\n".toRegex()).toTypedArray()
        var cellLines: Array<String>
        var auxline: String
        for (notaLinea in notasLineas) {
            // wrapText breaks once a piece exceeds 545 - 10 = 535 points.
            cellLines = wrapText(notaLinea, cellWidth)
            // Si se excede el final de página se añade la nueva página
            for (cellLine in cellLines) {
                // Checks the baseline after this one, so a break happens before the last line that
                // would still fit.
                if (isPageFull(cursorY + 12)) {
                    newPage(context)
                    drawTableHeader()
                }
                auxline = cellLine
                canvas.drawText(auxline, (25 + cellMargin).toFloat(), cursorY, textPaint)
                cursorY += 12f
            }
        }
    }

    /**
     * Prints the report's note and the company legal notice under an observations header, note
     * first. The header appears when either source is non-null, so if both are present but blank,
     * it is drawn with nothing under it.
     */
    private fun drawObservaciones(context: Context) {
        tabla.clear()
        tabla.add(context.getText(R.string.label_observaciones).toString())
        // Buscar las observaciones y el aviso legal
        val obserLineas = servicioParte.note
        val legalLineas = myPrefs.companyLegalNotice
        var notas = ""
        var avisoLegal = ""
        var hayAviso: Boolean
        var hayObs: Boolean
        var hayTexto = false
        // Contienen texto
        hayObs = false
        hayAviso = false
        if (obserLineas != null || legalLineas != null) {
            // trim with it <= ' ' strips spaces and control characters, so text made only of
            // blanks or line breaks counts as empty.
            if (obserLineas != null && obserLineas.trim { it <= ' ' }.isNotEmpty()) {
                notas = obserLineas
                hayObs = true
            }
            if (legalLineas != null && legalLineas.trim { it <= ' ' }.isNotEmpty()) {
                avisoLegal = legalLineas
                hayAviso = true
            }
            hayTexto = true
        }
        if (hayTexto) {
            // Dibujar el encabezado
            drawTableHeader()
            // Añadir contenido de la tabla
            var cellLines: Array<String>
            var aux: String
            var auxline: String
            // Observaciones
            if (hayObs) {
                // Same newline splitting and 545-point wrapping as the work-done notes, with text
                // starting 3 points inside the left margin.
                val notasNuevaLinea: Array<String> = notas.split("\n".toRegex()).toTypedArray()
                for (i in notasNuevaLinea.indices) {
                    cellLines = wrapText(notasNuevaLinea[i], 545)
                    // Si se excede el final de página se añade la nueva página
                    for (cellLine in cellLines) {
                        if (isPageFull(cursorY + 12)) {
                            newPage(context)
                            drawTableHeader()
                        }
                        auxline = cellLine
                        canvas.drawText(auxline, 28f, cursorY, textPaint)
                        cursorY += 12f
                    }
                }
            }
            // Aviso legal
            if (hayAviso) {
                // The legal notice continues straight after the note under the same header, with
                // no separator line.
                val avisoLineas: Array<String> = avisoLegal.split("\n".toRegex()).toTypedArray()
                for (i in avisoLineas.indices) {
                    cellLines = wrapText(avisoLineas[i], 545)
                    // Si se excede el final de página se añade la nueva página
                    //   e inserta el encabezado.
                    for (cellLine in cellLines) {
                        if (isPageFull(cursorY + 12)) {
                            newPage(context)
                            drawTableHeader()
                        }
                        aux = cellLine
                        canvas.drawText(aux, 28f, cursorY, textPaint)
                        cursorY += 12f
                    }
                }
            }
        }
    }

    /**
     * Builds the client block as a header label followed by name, address, postal line, phone and
     * fax line, and email, leaving out empty parts. The first entry is always the label, so
     * drawHeader's bold-first rule applies to it.
     */
    private fun buildClienteLines(context: Context)  : List<String> {
        val dataRows = ArrayList<String>()
        var nombreCli: String = ""
        var direccCli: String = ""
        var codPosCli: String = ""
        var pobCli: String = ""
        var provCli: String = ""
        var clieEmail: String? = ""
        var linea: String = ""

        // Encabezado Cliente
        dataRows.add(context.getText(R.string.tvDocCliente).toString())

        // getName and getAddress are used as non-null strings; only emptiness decides whether they
        // get a line.
        nombreCli = cliente.getName()
        direccCli = cliente.getAddress()
        if (nombreCli.isNotEmpty()) {
            dataRows.add(nombreCli)
        }
        if (direccCli.isNotEmpty()) {
            dataRows.add(direccCli)
        }

        // Postal code, town and province are joined with fixed prefixes. Example: code "12345",
        // town "T", province "P" give "12345 , T  (P)". Without a code the result is " T  (P)",
        // and with only a province it is "  P".
        val aux1 = cliente.postalCode
        if (!aux1.isNullOrEmpty()) {
            codPosCli = aux1
        }
        val aux2 = cliente.poblacion
        if (!aux2.isNullOrEmpty()) {
            pobCli = if (codPosCli.isEmpty()) {
                cliente.poblacion ?: ""
            } else {
                ", " + cliente.poblacion
            }
        }
        val aux3 = cliente.provincia
        if (!aux3.isNullOrEmpty()) {
            provCli= if (pobCli.isEmpty()) {
                " " + cliente.provincia
            } else {
                " (" + cliente.provincia + ")"
            }
        }
        if (codPosCli.isNotEmpty()) linea += codPosCli
        if (pobCli.isNotEmpty()) linea += " $pobCli"
        if (provCli.isNotEmpty()) linea += " $provCli"
        if (linea.isNotEmpty()) {
            dataRows.add(linea)
        }
        linea = ""
        val aux4 = cliente.telefono1
        if (aux4.isNotEmpty()) {
            // The phone part ends with a space, and the fax is appended after " | ", so both
            // together read "label: n  | label: m ".
            linea = context.getString(R.string.label_telefono) + ": " + cliente.telefono1 + " "
        }
        val aux5 = cliente.fax
        if (aux5.isNotEmpty()) {
            if (linea.isNotEmpty()) {
                linea += " | "
            }
            linea += context.getString(R.string.label_fax) + ": " + cliente.fax + " "
        }
        // This changes the shared paint while only strings are being built. drawHeader sets left
        // alignment again before any client text is drawn, and that order has to stay.
        textPaint.textAlign = Paint.Align.RIGHT
        if (linea.isNotEmpty()) {
            dataRows.add(linea)
        }
        clieEmail = cliente.email
        if (!clieEmail.isNullOrEmpty()) {
            dataRows.add(clieEmail)
        }
        return dataRows
    }

    /**
     * Returns a 2-by-4 array for drawTable: the first row holds the labels for report number,
     * date, client code and tax id, the second their values. The number comes from getUnit and the
     * date from getStartCalendar.
     */
    private fun buildOrdenInfo(context: Context): Array<Array<String>> {
        val idDocumento = servicioParte.getUnit()
        val fecha = DateUtils.formatNumericDate(servicioParte.getStartCalendar(), false, true, true)
        val workerCliente = cliente.getCode().toString()
        val cifNif = cliente.getTaxId()

        val headers = arrayOf(
            context.getString(R.string.valor_orden_trabajo_numero),
            context.getString(R.string.label_fecha),
            context.getString(R.string.tvDocCodClienteLabel),
            context.getString(R.string.tvClientePersonalCIF)
        )

        val data = arrayOf(
            idDocumento,
            fecha,
            workerCliente,
            cifNif
        )

        return arrayOf(headers, data)
    }

    /**
     * Returns the company lines for the top-left block: name, tax id, address and the
     * postal/town/province line always, then the phone line, then email only when set. The first
     * entry is drawn bold by drawHeader.
     */
    private fun buildEmpresaLines(context: Context):ArrayList<String> {
        var aux = ""
        val listaRows = ArrayList<String>()
        aux = myPrefs.getCompanyName()
        listaRows.add(aux)
        aux = myPrefs.getCompanyTaxId()
        listaRows.add(aux)
        aux = myPrefs.getCompanyAddress()
        listaRows.add(aux)
        // Built even when parts are empty, so missing values still leave the spaces and the "()"
        // in the printed line.
        aux = (myPrefs.getCompanyPostalCode() + " " + myPrefs.getCompanyTown() + " (" + myPrefs.getCompanyProvince()) + ")"
        listaRows.add(aux)
        // Añadimos las líneas necesarias para formatear el teléfono y el email
        val telefono = myPrefs.companyPhone1
        val fax = myPrefs.companyFax
        // With both phone and fax the combined format is used. Otherwise only the phone format is
        // used, even when the phone is empty. Spaces are stripped from the numbers in both cases.
        if (telefono.isNotEmpty() && fax.isNotEmpty()) { // Si hay teléfono y fax
            // Teléfono y fax
            aux = String.format(context.getString(R.string.format_servicio_parte_telefono_fax),telefono.replace(" ", ""),
                    fax.replace(" ", "")
            )
        } else {                // Teléfono solo
            aux = String.format(context.getString(R.string.tvDocTelefono), myPrefs.companyPhone1.replace(" ", ""))
        }
        listaRows.add(aux)
        aux = myPrefs.companyEmail
        if (aux.isNotEmpty()) {
            aux = String.format(context.getString(R.string.format_servicio_parte_email), myPrefs.companyEmail)
            listaRows.add(aux)
        }
        return listaRows
    }

    /**
     * Builds the report-details column: a header label, a cost-centre and contract line, the order
     * number, two flag labels, and the technicians. Each item is added only when it has data.
     */
    private fun buildParteLines(context: Context): List<String> {
        var infoLine = ""
        val dataRows = ArrayList<String>()
        val centroCoste = db.findItem(servicio.getCategoryId())
        val contrato = db.getLink(servicio.getPlanId())
        dataRows.add(context.getString(R.string.label_parte_otros_datos))
        val equipo = servicio.listServiceTypes(db)
        // Centro de Coste
        infoLine = ""
        // The cost centre contributes text only when found and its code is non-empty, formatted
        // with the configurable cost-centre name from settings.
        if (centroCoste != null && centroCoste.code != null) {
            if (centroCoste.code.isNotEmpty()) {
                infoLine = String.format(
                    context.getString(R.string.format_servicio_parte_centro_coste),
                    myPrefs.getCostCenterDesc(),
                    centroCoste.code
                )
            }
        }
        // Información de contrato
        if (contrato != null) {
            // " - " separates cost centre and contract only when some cost-centre text was already
            // written and the contract has a number.
            if (centroCoste != null && contrato.getId() != 0) {
                infoLine += if (infoLine.trim { it <= ' ' }.isNotEmpty()) " - " else ""
            }
            // Añadir la información del contrato
            infoLine += if (contrato.getId() != 0) {
                String.format(context.getString(R.string.orden_trabajo_format_contrato_mant), contrato.getId())
            } else {
                ""
            }
        }
        if (infoLine.trim { it <= ' ' }.isNotEmpty()) {
            dataRows.add(infoLine)
        }
        //Número de la orden de trabajo
        if (ordenTrabajo.getItemId() != 0) {
            infoLine = String.format(
                context.getString(R.string.format_parte_numero_orden),
                ordenTrabajo.getItemId()
            )
            dataRows.add(infoLine)
        }
        // En Garantía
        if (servicio.isBillable()) {
            infoLine = context.getString(R.string.label_en_garantia)
            dataRows.add(infoLine)
        }
        // Revisión
        if (servicio.isUrgent()) {
            infoLine = context.getString(R.string.label_revision)
            dataRows.add(infoLine)
        }
        //Técnicos
        if (equipo.size > 0) {
            infoLine = ""
            for (i in equipo.indices) {
                val empleado = equipo[i]
                // Si hay alias lo usamos
                if (empleado.description != null && empleado.description.isNotEmpty()) {
                    infoLine += String.format(
                        context.getString(R.string.format_servicio_parte_empleado_cont),
                        i + 1,
                        empleado.description
                    )
                } else {
                    if (servicioParte.getType() == 2 && !myPrefs.isOrderDpt2ShowCompanyInfo()) {
                        infoLine += String.format(
                            context.getString(R.string.format_servicio_parte_empleado_cont),
                            (i + 1),
                            empleado.getId().toString()
                        )
                    } else {
                        // Usamos el nombre si lo hay, si no su código
                        val nombre = empleado.name
                        val desc =
                            if (!nombre.isNullOrEmpty()) nombre else empleado.getId().toString()
                        infoLine += String.format(
                            context.getString(R.string.format_servicio_parte_empleado_cont),
                            i + 1,
                            desc
                        )
                    }
                }
                // At most three technicians are named. Trace: with 3, rows 0 and 1 are added here
                // and row 2 in the last branch. With 4 or more, rows 0 to 2 are added, and at
                // index 3 the "more employees" line is added and the method returns, so the fourth
                // name is built but not printed.
                if (i < equipo.size - 1 && i < 3) {
                    // Un técnico por línea
                    dataRows.add(infoLine)
                    infoLine = ""
                } else if (i >= 3) {
                    dataRows.add(context.getString(R.string.info_mas_empleados))
                    return dataRows
                } else {
                    dataRows.add(infoLine)
                }
            }
        }
        return dataRows
    }

    /**
     * Draws a material as one block. The description, colour, measures, lot and observation are
     * joined into one string with "¨" where a new printed line must start. The block is split
     * there, each piece is wrapped to 320, and the numeric columns go on the first baseline.
     */
    private fun drawArticuloLines(oddNumber: Boolean, docLinea: ServiceMaterial, context: Context) {
        var descLinea = docLinea.getDescription()
        if (descLinea.isNullOrEmpty()) {
            descLinea = context.getString(R.string.info_sin_nombre)
        }
        // A present article code is prefixed in brackets, for example "[A12] Name". A missing
        // description is replaced by the "no name" text first.
        if (docLinea.getArticleCode() != null) descLinea = "[" + docLinea.getArticleCode() + "] " + descLinea
        var descArticulo = StringBuilder(descLinea)
        // A line with no article code and zero quantity is drawn as free text, without the
        // measures separator and without numeric columns.
        val whitespace: Boolean = (docLinea.getArticleCode() == null) && (docLinea.getQuantity() == 0F)

        // Añadir el color
        if (myPrefs.getSyncProgram() != context.getString(R.string.PROGRAMA_SERVER_AUXILIAR) && docLinea.color != null) {
            // A colour of three spaces counts as no colour. Otherwise the colour's description is
            // looked up and shown with only its first letter upper case.
            if (docLinea.color.isNotEmpty() && docLinea.color != "   ") {
                val descColor = db.getMatch(docLinea.getArticleId(), docLinea.color).description
                val colorIdLabel = descColor.substring(0, 1).uppercase(Locale.getDefault()) +
                        descColor.substring(1).lowercase(Locale.getDefault())
                descArticulo.append(" · ")
                descArticulo.append(colorIdLabel)
            }
        }
        // Añadir las medidas si hay; en una miscelánea no se añaden
        val measures = docLinea.listMeasures(db, false)
        // Starts the measures on a new printed line. Each measure with a non-zero quantity adds
        // "<size label> <name>: <qty>".
        if (!whitespace && measures.size > 0) descArticulo.append("¨· ")
        for (j in measures.indices) {
            val m = measures[j]
            if (m.getQuantity() != 0f) {
                descArticulo.append(myPrefs.getCompanySizeDesc())
                descArticulo.append(" ")
                descArticulo.append(m.description)
                descArticulo.append(": ")
                descArticulo.append(
                    NumberFormatter.formatFloatDecimal(
                        m.getQuantity(), myPrefs.getCompanyQuantityDecimals(),
                        true)
                )
                // Se agregan separadores entre medidas
                if (j < measures.size - 1) descArticulo.append(" | ")
            }
        }
        // Comprueba si al final del bucle se ha agregado un separador de más
        if (descArticulo.length > 2 && descArticulo[descArticulo.length - 2] == '|') {
            descArticulo = StringBuilder(descArticulo.substring(0, descArticulo.length - 3))
        }
        // Añadir valores de Lote del detalle
        val codLote = docLinea.lotCode
        if (codLote != null && codLote.isNotEmpty()) {
            val avisoLote = context.getString(R.string.tvDocLoteLabel) + ": " + docLinea.lotCode
            val aviso2 =
                context.getString(R.string.tvDocLoteFechaCadLabel) + ": " +
                        (if (docLinea.getDate2() != null) DateUtils.formatNumericDate(docLinea.getDate2(), false, true, true)
                        else context.getString(R.string.info_no_valor))
            descArticulo.append("¨· ")
            descArticulo.append(avisoLote)
            descArticulo.append(" - ")
            descArticulo.append(aviso2)
        }
        // Añadir las observaciones del detalle, si hay
        if (docLinea.observation != null && docLinea.observation.isNotEmpty()) {
            descArticulo.append("¨· ")
            descArticulo.append(docLinea.observation)
        }
        // Dividimos con el código ¨
        val cellLines = ArrayList(descArticulo.toString().split("¨".toRegex()))

        val subRows = ArrayList<String>()
        // Si no es una miscelánea se procesan las columnas
        if (!whitespace) {
            val cantidad = NumberFormatter.formatFloatDecimal(docLinea.getQuantity(),
                myPrefs.getCompanyQuantityDecimals(), true)
            val precioStr: String
            val totalStr: String
            // In "total" mode stored values are printed as they are. Otherwise taxes are added,
            // each percentage rounded to the totals scale. Example: price 10.00 with 21 and 5.2
            // gives 10.00 + 2.10 + 0.52 = 12.62, and the line total is handled the same way.
            if (myPrefs.getDocVatTreatment() == "total") {
                precioStr = NumberFormatter.formatFloatDecimal(docLinea.getUnitPrice(),
                    myPrefs.getCompanyPriceDecimals(), false)
                totalStr = NumberFormatter.formatDoubleDecimal(docLinea.getTotal(), decimalesTotales, false)
            } else {
                val precio = NumberFormatter.floatToBigDecimal(docLinea.getUnitPrice())
                val total = NumberFormatter.doubleToBigDecimal(docLinea.getTotal())
                val linDtos = servicioParte.getTaxRate(db)
                var precioImp: BigDecimal
                var totalImp: BigDecimal
                if (linDtos.getMinGrade() > 0) {
                    val pct = NumberFormatter.floatToBigDecimal(docLinea.getIvaPercent())
                    precioImp = precio.add(precio.multiply(pct.divide(NumberFormatter.intToBigDecimal(100), 10, NumberFormatter.roundingMode))
                        .setScale(decimalesTotales, NumberFormatter.roundingMode))
                    totalImp = total.add(total.multiply(pct.divide(NumberFormatter.intToBigDecimal(100), 10, NumberFormatter.roundingMode))
                        .setScale(decimalesTotales, NumberFormatter.roundingMode))
                } else {
                    precioImp = precio
                    totalImp = total
                }
                if (linDtos.getMaxGrade() > 0) {
                    val pct = NumberFormatter.floatToBigDecimal(docLinea.getSurchargePercent())
                    // The second percentage is applied to the original price and not to the
                    // already taxed one, so the two tax parts add up instead of compounding.
                    precioImp = precioImp.add(precio.multiply(pct.divide(NumberFormatter.intToBigDecimal(100), 10, NumberFormatter.roundingMode))
                        .setScale(decimalesTotales, NumberFormatter.roundingMode))
                    totalImp = totalImp.add(total.multiply(pct.divide(NumberFormatter.intToBigDecimal(100), 10, NumberFormatter.roundingMode))
                        .setScale(decimalesTotales, NumberFormatter.roundingMode))
                }
                precioStr = NumberFormatter.formatDecimal(precioImp, myPrefs.getCompanyPriceDecimals(), false)
                totalStr = NumberFormatter.formatDecimal(totalImp, decimalesTotales, false)
            }
            var descuento = ""
            subRows.add("")
            subRows.add(cantidad)
            subRows.add(precioStr)
            // Descuento lineal
            if (myPrefs.isDocZeroDiscount() || (docLinea.getDiscountPercent() != .0f)) {
                val locale = LocaleUtils.getLocale()
                val discountString =
                    context.getString(R.string.valor_porcentaje)
                descuento = String.format(
                    locale, discountString,
                    NumberFormatter.formatFloatDecimal(docLinea.getDiscountPercent(), myPrefs.getCompanyPriceDecimals(), true)
                )
            }
            subRows.add(descuento)
            subRows.add(totalStr)
            // With a two-label table only the quantity remains. ArrayList.remove with an object
            // removes the first equal entry, so when two cells hold the same text the earlier one
            // is removed.
            if (tabla.size == 2) {
                subRows.remove(totalStr)
                subRows.remove(precioStr)
                subRows.remove(descuento)
            }
        }
        // Integer division before conversion: with 6 labels the gap is 225 / 5 = 45, with 3 labels
        // 112.
        val gap = (225 / (tabla.size - 1)).toFloat()
        var numRows1 = 0
        // Número de líneas que ocupa la línea de detalle
        for (texto in cellLines) {
            val wrapped = wrapText(texto.replace("\n","- ").replace("\r","- "),320)
            numRows1 += wrapped.size
        }
        // Si se excede el final, añade la nueva página
        if (isPageFull(cursorY + numRows1*12)) {
            newPage(context)
            drawTableHeader()
        }
        // The band is drawn before the text so the text stays on top of it.
        if (oddNumber) {
            drawRowHighlight(numRows1)
        }
        // With a 45-point gap the cells land at 390, 435, 480 (centred), 525 and 570. These are
        // the same x positions as the header columns 1 to 5.
        for (i in subRows.indices) {
            if (tabla.size == 2) {
                canvas.drawText(subRows[i], 570f, cursorY, rightPaint)
            } else if (i == 2) {
                canvas.drawText(subRows[i], 345 + (i + 1) * gap, cursorY, centerPaint)
            } else {
                canvas.drawText(subRows[i], 345 + (i + 1) * gap, cursorY, rightPaint)
            }
        }
        // Escribir el texto que ya se ha preparado
        for (art in cellLines) {
            val cellLines2 = wrapText(art, 320)         // La primera columna es más ancha
            for (cellLine in cellLines2) {
                var aux: String = cellLine
                aux = aux.replace("\n","- ")
                aux = aux.replace("\r","- ")
                canvas.drawText(aux, 25f, cursorY, textPaint)
                // A block that is a single piece advances 14 points per line instead of 12, which
                // adds room after a one-line item. The page check above counted 12 per line.
                cursorY += if (cellLines.size == 1) 14f else 12f
            }
        }
    }

    /**
     * Draws a material with size prices as a description line followed by one row per measure with
     * a non-zero quantity. Each row has the measure's own quantity, price and total, the line's
     * discount, and a trailing row for the observation. A free-text line is passed on to
     * drawArticuloLines instead.
     */
    private fun drawArticuloConDetalle(oddNumber: Boolean, docLinea: ServiceMaterial, context: Context) {
        val measures = docLinea.listMeasures(db, false)
        val whitespace: Boolean = (docLinea.getArticleCode() == null && docLinea.getQuantity() == 0f)

        // Una fila por cada medida
        val subRows = ArrayList<ArrayList<String>>()
        var detalles = docLinea.getDescription()
        if (detalles.isNullOrEmpty()) {
            detalles = context.getString(R.string.info_sin_nombre)
        }
        if (docLinea.getArticleCode() != null) detalles = "[" + docLinea.getArticleCode() + "] " + detalles
        // Se juntan la descripción y el color en un mismo campo
        if (myPrefs.getSyncProgram() != context.getString(R.string.PROGRAMA_SERVER_AUXILIAR) && docLinea.color != null) {
            if (docLinea.color.isNotEmpty() && docLinea.color != "   ") {
                val descColor = db.getMatch(docLinea.getArticleId(), docLinea.color).description
                val colorIdLabel = descColor.substring(0, 1).uppercase(Locale.getDefault()) +
                        descColor.substring(1).lowercase(Locale.getDefault())
                detalles = "$detalles · $colorIdLabel"
            }
        }
        val insertDetails: Boolean
        // Si no es una miscelánea se procesan las columnas
        if (!whitespace) {
            // When there are no measures, only the description line is drawn, without numbers,
            // since subRows stays empty.
            if (measures != null && measures.size > 0) {
                for (j in measures.indices) {
                    val m = measures[j]
                    if (m.getQuantity() != 0f) {
                        val talla = ArrayList<String>()
                        // Concepto
                        val concepto = "· " + myPrefs.getCompanySizeDesc() + " " + m.description + ": " +
                            NumberFormatter.formatFloatDecimal(m.getQuantity(), myPrefs.getCompanyQuantityDecimals(), true)
                        // Cantidad
                        val cantidad = NumberFormatter.formatFloatDecimal(m.getQuantity(), myPrefs.getCompanyQuantityDecimals(), true)
                        val precioStr: String
                        val totalStr: String
                        if (myPrefs.getDocVatTreatment() == "total") {
                            precioStr = NumberFormatter.formatFloatDecimal(
                                m.getPrice(),
                                myPrefs.getCompanyPriceDecimals(),
                                false
                            )
                            totalStr = NumberFormatter.formatDoubleDecimal(
                                m.getTotal(),
                                decimalesTotales,
                                false
                            )
                        } else {
                            val precio = NumberFormatter.floatToBigDecimal(m.getPrice())
                            val total = NumberFormatter.doubleToBigDecimal(m.getTotal())
                            val ivaRate = servicioParte.getTaxRate(db)
                            var precioImp: BigDecimal
                            var totalImp: BigDecimal
                            // Taxes use the line's percentages applied to the measure's own price
                            // and total, with the same rounding as in drawArticuloLines.
                            if (ivaRate.getMinGrade() > 0) {
                                val pct = NumberFormatter.floatToBigDecimal(docLinea.getIvaPercent())
                                precioImp = precio.add(precio.multiply(pct.divide(NumberFormatter.intToBigDecimal(100), 10, NumberFormatter.roundingMode))
                                    .setScale(decimalesTotales, NumberFormatter.roundingMode))
                                totalImp = total.add(total.multiply(pct.divide(NumberFormatter.intToBigDecimal(100), 10, NumberFormatter.roundingMode))
                                    .setScale(decimalesTotales, NumberFormatter.roundingMode))
                            } else {
                                precioImp = precio
                                totalImp = total
                            }
                            if (ivaRate.getMaxGrade() > 0) {
                                val pct = NumberFormatter.floatToBigDecimal(docLinea.getSurchargePercent())
                                precioImp = precioImp.add(precio.multiply(pct.divide(NumberFormatter.intToBigDecimal(100), 10, NumberFormatter.roundingMode))
                                    .setScale(decimalesTotales, NumberFormatter.roundingMode))
                                totalImp = totalImp.add(total.multiply(pct.divide(NumberFormatter.intToBigDecimal(100), 10, NumberFormatter.roundingMode))
                                    .setScale(decimalesTotales, NumberFormatter.roundingMode))
                            }
                            precioStr = NumberFormatter.formatDecimal(precioImp, myPrefs.getCompanyPriceDecimals(), false)
                            totalStr = NumberFormatter.formatDecimal(totalImp, decimalesTotales, false)
                        }
                        // Descuento
                        var descuento = ""
                        if (myPrefs.isDocZeroDiscount() || (docLinea.getDiscountPercent() != .0f)) {
                            val locale = LocaleUtils.getLocale()
                            val discountString =
                                context.getString(R.string.valor_porcentaje)
                            descuento = String.format(locale, discountString, NumberFormatter.formatFloatDecimal(docLinea.getDiscountPercent(), myPrefs.getCompanyPriceDecimals(), true))
                        }
                        talla.add(concepto)
                        talla.add("")
                        talla.add(cantidad)
                        talla.add(precioStr)
                        talla.add(descuento)
                        talla.add(totalStr)
                        subRows.add(talla)
                    }
                }
                // Añadir la observación si la hay
                if (docLinea.observation.isNotEmpty()) {
                    val talla = ArrayList<String>()
                    talla.add("· " + docLinea.observation)
                    talla.add("")
                    talla.add("")
                    talla.add("")
                    talla.add("")
                    talla.add("")
                    subRows.add(talla)
                }
            }
            insertDetails = true
        } else {
            // Una miscelánea se dibuja como línea normal
            drawArticuloLines(oddNumber, docLinea, context)
            insertDetails = false
        }
        if (insertDetails) {
            val gap = (225 / (tabla.size - 1)).toFloat()
            // Número de líneas que ocupa la línea de detalle
            val descRows = countLines(detalles, 320)
            var numRows1 = if (descRows <= 1) descRows + 1 else 1
            for (talla in subRows) {
                numRows1 += maxOf(countLines(talla[0], 320), 1)
            }
            // Si se excede el final, añade la nueva página
            if (isPageFull(cursorY + numRows1*12)) {
                newPage(context)
                drawTableHeader()
            }
            if (oddNumber)
                drawRowHighlight(numRows1)
            // Escribir la descripción
            var y = cursorY
            for (cellLine in wrapText(detalles, 320)) {
                canvas.drawText(cellLine, 25f, y, textPaint)
                y += 12f
            }
            cursorY = y
            // Se escriben las celdas de cada medida
            for (talla in subRows) {
                for (i in talla.indices) {
                    when (i) {
                        0 -> {
                            for (cellLine in wrapText(talla[i], 320)) {
                                canvas.drawText(cellLine, 25f, y, textPaint)
                                y += 12f
                            }
                        }
                        // Cell i is drawn at 345 + i * gap. With gap 45 the quantity is at 435,
                        // the price centred on 480, the discount at 525 and the total at 570.
                        3 -> canvas.drawText(talla[i], 345 + i * gap, cursorY, centerPaint)
                        else -> canvas.drawText(talla[i], 345 + i * gap, cursorY, rightPaint)
                    }
                }
                // The next measure row starts below the last wrapped line of this row's label.
                cursorY = y
            }
        }
    }

    /**
     * Draws a material as one compact block: the description with code, colour in parentheses, lot
     * and observation, and a single set of numbers. When artPrics is true and measures exist, the
     * price cell shows the lowest and highest measure price as a range, or one value if they are
     * equal.
     */
    private fun drawLineaSimple(oddNumber: Boolean, docLinea: ServiceMaterial, artPrics: Boolean, context: Context) {
        val whitespace: Boolean = (docLinea.getArticleCode() == null) && (docLinea.getQuantity() == 0f)
        val datos = ArrayList<String>()

        var detalles = docLinea.getDescription()
        if (detalles.isNullOrEmpty()) {
            detalles = context.getString(R.string.info_sin_nombre)
        }
        if (docLinea.getArticleCode() != null) detalles = "[" + docLinea.getArticleCode() + "] $detalles"

        // Añadir el color al detalle
        if (myPrefs.getSyncProgram() != context.getString(R.string.PROGRAMA_SERVER_AUXILIAR) && docLinea.color != null) {
            if (docLinea.color.isNotEmpty() && docLinea.color != "   ") {
                val descColor = db.getMatch(docLinea.getArticleId(), docLinea.color).description
                val colorIdLabel = descColor.substring(0, 1).uppercase(Locale.getDefault()) +
                        descColor.substring(1).lowercase(Locale.getDefault())
                detalles += " ($colorIdLabel)"
            }
        }
        val codLote = docLinea.lotCode
        if (codLote != null && codLote.isNotEmpty()) {
            val avisoLote = context.getString(R.string.tvDocLoteLabel) + ": " + docLinea.lotCode
            // Se añade la fecha de caducidad
            val aviso2 =
                context.getString(R.string.tvDocLoteFechaCadLabel) + ": " +
                        (if (docLinea.getDate2() != null) DateUtils.formatNumericDate(docLinea.getDate2(), false, true, true)
                        else context.getString(R.string.info_no_valor))
            detalles += ("· $avisoLote" + " - " +
                    context.getString(R.string.tvDocLoteFechaCadLabel) + ": " +
                    aviso2)
        }

        // Añadir las observaciones del detalle si se han introducido
        if (docLinea.observation != null && docLinea.observation.isNotEmpty()) {
            // "<br/>" marks where the observation starts a new printed line. It is split on below
            // and never printed.
            detalles += "<br/>· " + docLinea.observation // Para luego separar en líneas
        }
        datos.add(detalles)

        var orderBaseInfo  = ""
        var orderQuantityInfo = ""
        var orderImporteInfo  = ""

        if (!whitespace) {
            val measures = docLinea.listMeasures(db, false)
            if (myPrefs.getDocVatTreatment() == "total") {
                // Every measure takes part in the minimum and maximum, including those with zero
                // quantity. Example: prices 5, 7 and 5 give the interval format filled with 5 and
                // 7.
                if (artPrics && measures.size > 0) {
                    // Buscar los precios máximo y mínimo
                    var minPrice = .0f
                    var maxPrice = .0f
                    for (i in measures.indices) {
                        val m = measures[i]
                        if (i == 0) {
                            minPrice = m.getPrice()
                            maxPrice = m.getPrice()
                        } else {
                            if (m.getPrice() < minPrice) {
                                minPrice = m.getPrice()
                            }
                            if (m.getPrice() > maxPrice) {
                                maxPrice = m.getPrice()
                            }
                        }
                    }
                    if (minPrice != maxPrice) {
                        val locale = LocaleUtils.getLocale()
                        val tarifaString = context.getString(R.string.format_importe_intervalo)
                        orderBaseInfo = String.format(
                            locale, tarifaString,
                            NumberFormatter.formatFloatDecimal(minPrice, myPrefs.getCompanyPriceDecimals(), false),
                            NumberFormatter.formatFloatDecimal(maxPrice, myPrefs.getCompanyPriceDecimals(), false)
                        )
                    } else {    // Todos los precios con el mismo valor
                        orderBaseInfo = NumberFormatter.formatFloatDecimal(
                            minPrice,
                            myPrefs.getCompanyPriceDecimals(),
                            false
                        )
                    }
                } else {    // El precio es el de la línea
                    orderBaseInfo = NumberFormatter.formatFloatDecimal(
                        docLinea.getUnitPrice(),
                        myPrefs.getCompanyPriceDecimals(),
                        false
                    )
                }
                orderQuantityInfo  = NumberFormatter.formatFloatDecimal(
                    docLinea.getQuantity(),
                    myPrefs.getCompanyQuantityDecimals(),
                    true
                )
                orderImporteInfo  = NumberFormatter.formatDoubleDecimal(
                    docLinea.getTotal(),
                    decimalesTotales,
                    false
                )
            } else {
                // Outside "total" mode each measure price first gets both taxes, each rounded to
                // the totals scale, and the comparison uses those taxed amounts.
                var importeDto: BigDecimal
                val linDto =
                    NumberFormatter.floatToBigDecimal(docLinea.getIvaPercent())
                val docDto =
                    NumberFormatter.floatToBigDecimal(docLinea.getSurchargePercent())
                if (artPrics && measures.size > 0) { // Buscamos precio mínimo y máximo
                    var minPrice: BigDecimal = BigDecimal.ZERO
                    var maxPrice: BigDecimal = minPrice
                    for (i in measures.indices) {
                        val importe = NumberFormatter.floatToBigDecimal(measures[i].getPrice())
                        val ivaRate = servicioParte.getTaxRate(db)
                        if (ivaRate.getMinGrade() > 0) {
                            importeDto = importe.add(importe.multiply(linDto.divide(
                                NumberFormatter.intToBigDecimal(100),
                                10, NumberFormatter.roundingMode
                            )).setScale(decimalesTotales, NumberFormatter.roundingMode))
                        } else {
                            importeDto = importe
                        }
                        if (ivaRate.getMaxGrade() > 0) {
                            importeDto = importeDto.add(importe.multiply(docDto.divide(
                                NumberFormatter.intToBigDecimal(100),
                                10, NumberFormatter.roundingMode
                            )).setScale(decimalesTotales, NumberFormatter.roundingMode))
                        }
                        if (i == 0) {
                            minPrice = importeDto
                            maxPrice = minPrice
                        } else {
                            if (importeDto.compareTo(minPrice) < 0) {
                                minPrice = importeDto
                            }
                            if (importeDto.compareTo(maxPrice) > 0)
                                maxPrice = importeDto
                        }
                    }
                    if (minPrice.compareTo(maxPrice) != 0) {
                        val locale = LocaleUtils.getLocale()
                        val tarifaString =
                            context.getString(R.string.format_importe_intervalo)
                        orderBaseInfo = String.format(locale, tarifaString,
                            NumberFormatter.formatDecimal(minPrice, myPrefs.getCompanyPriceDecimals(), false),
                            NumberFormatter.formatDecimal(maxPrice, myPrefs.getCompanyPriceDecimals(), false)
                        )
                    } else {    // Todos los precios con el mismo valor
                        orderBaseInfo = NumberFormatter.formatDecimal(minPrice, myPrefs.getCompanyPriceDecimals(), false)
                    }
                } else {
                    // El precio es el de la línea
                    val importe = NumberFormatter.floatToBigDecimal(docLinea.getUnitPrice())
                    val ivaRate = servicioParte.getTaxRate(db)
                    if (ivaRate.getMinGrade() > 0) {
                        importeDto = importe.add(importe.multiply(linDto.divide(
                            NumberFormatter.intToBigDecimal(100),
                            10, NumberFormatter.roundingMode)).setScale(
                            decimalesTotales, NumberFormatter.roundingMode))
                    } else {
                        importeDto = importe
                    }
                    if (ivaRate.getMaxGrade() > 0) {
                        importeDto = importeDto.add(importe.multiply(docDto.divide(
                            NumberFormatter.intToBigDecimal(100),
                            10, NumberFormatter.roundingMode)).setScale(
                            decimalesTotales, NumberFormatter.roundingMode))
                    }
                    // The single taxed price is turned into text by BigDecimal.toString instead of
                    // NumberFormatter, so it shows the value's own scale with a dot as the decimal
                    // separator.
                    orderBaseInfo  = "" + importeDto
                }
                // Total de línea con impuestos
                val total =
                    NumberFormatter.doubleToBigDecimal(docLinea.getTotal())
                val ldtosTotal = servicioParte.getTaxRate(db)
                if (ldtosTotal.getMinGrade() > 0) {
                    importeDto = total.add(total.multiply(linDto.divide(
                        NumberFormatter.intToBigDecimal(100), 10, NumberFormatter.roundingMode))
                        .setScale(decimalesTotales, NumberFormatter.roundingMode))
                } else {
                    importeDto = total
                }
                if (ldtosTotal.getMaxGrade() > 0) {
                    importeDto = importeDto.add(total.multiply(docDto.divide(
                        NumberFormatter.intToBigDecimal(100), 10, NumberFormatter.roundingMode))
                        .setScale(decimalesTotales, NumberFormatter.roundingMode))
                }
                orderQuantityInfo = NumberFormatter.formatFloatDecimal(
                    docLinea.getQuantity(),
                    myPrefs.getCompanyQuantityDecimals(),
                    true
                )
                orderImporteInfo  = NumberFormatter.formatDecimal(
                    importeDto,
                    decimalesTotales,
                    false
                )
            }
        }
        var orderPctInfo  = ""
        if (myPrefs.isDocZeroDiscount() || (docLinea.getDiscountPercent() != .0f)) {
            val locale = LocaleUtils.getLocale()
            val discountString = context.getString(R.string.valor_porcentaje)
            orderPctInfo  = String.format(
                locale, discountString,
                NumberFormatter.formatFloatDecimal(
                    docLinea.getDiscountPercent(),
                    myPrefs.getCompanyPriceDecimals(),
                    true
                )
            )
        }
        // The cells are 0 description, 1 blank, 2 quantity, 3 price, 4 discount and 5 total,
        // matching the tabla indexes.
        datos.add("")
        datos.add(orderQuantityInfo)
        datos.add(orderBaseInfo)
        datos.add(orderPctInfo)
        datos.add(orderImporteInfo)

        // With three labels the price, discount and total are dropped by value, so an identical
        // earlier cell such as the blank one would be dropped instead.
        if (tabla.size == 3) {
            datos.remove(orderImporteInfo)
            datos.remove(orderBaseInfo)
            datos.remove(orderPctInfo)
        }
        val gap = (225 / (tabla.size - 1)).toFloat()
        // La descripción se divide por los saltos <br/>
        val lineas = datos[0].split("<br/>".toRegex()).toTypedArray()
        var numRows1 = 0
        for (linea in lineas) {
            for (cellLine in wrapText(linea, 320)) {
                numRows1++
            }
        }
        val alto = (numRows1 * 12).toFloat()
        // Si se excede el final, añade la nueva página
        if (isPageFull(cursorY + alto)) {
            newPage(context)
            drawTableHeader()
        }
        if (oddNumber) drawRowHighlight(numRows1)
        var y = cursorY
        for (linea in lineas) {
            for (cellLine in wrapText(linea, 320)) {
                canvas.drawText(cellLine, 25f, y, textPaint)
                y += 12f
            }
        }
        // A separate sans-serif centred paint is made here for the price cell, so that cell uses a
        // different typeface from the other monospace text.
        val paint = Paint()
        paint.typeface = Typeface.SANS_SERIF
        paint.textAlign = Paint.Align.CENTER
        paint.textSize = 8f
        // Starting at 1 skips the description. With gap 45 the cells land at 390, 435, 480
        // (centred), 525 and 570.
        for (i in 1 until datos.size) {
            if (tabla.size == 2) {
                canvas.drawText(datos[i], 570f, cursorY, rightPaint)
            } else if (i == 3) {
                canvas.drawText(datos[i], 345 + i * gap, cursorY, paint)
            } else {
                canvas.drawText(datos[i], 345 + i * gap, cursorY, rightPaint)
            }
        }
        // Moves by the block height counted above, so numbers and text share the block's first
        // baseline.
        cursorY += alto
    }

    /**
     * Draws a material in the vertical layout: an article heading row, then one row per measure
     * with a non-zero quantity, each with its own label and numbers, then the lot and observation
     * lines under the block. Without measures, or for a free-text line, it draws one row with the
     * line's own numbers.
     */
    private fun drawArticuloTabla(oddNumber: Boolean, docLinea: ServiceMaterial, context: Context) {
        val measures = docLinea.listMeasures(db, false)
        val whitespace: Boolean = (docLinea.getArticleCode() == null && docLinea.getQuantity() == 0f)
        val soloUnaLinea = ArrayList<String>()   // Fila única cuando no hay medidas
        val subRows2 = ArrayList<ArrayList<String>>()  // Una fila por medida
        var descuentoLinea = ""
        // Observaciones y lote que se escriben al final
        var detalles: String
        if (!whitespace && measures != null && measures.size > 0) {
            // Si solo hay una medida sin nombre, el nombre del artículo va en su misma línea
            var unaSinNombre = false
            // This check runs only when the sync program is the R.string.PROGRAMA_SERVER_AUXILIAR
            // value. Exactly one measure with a non-zero quantity and no name makes the article
            // name go on that measure's row, with no separate heading.
            if (myPrefs.getSyncProgram() == context.getString(R.string.PROGRAMA_SERVER_AUXILIAR)) {
                var items = 0
                for (docLineaDetalle in measures) {
                    if (docLineaDetalle.getQuantity() != 0f) {
                        if (docLineaDetalle.description != null && docLineaDetalle.description.isNotEmpty()) {
                            continue
                        }
                        items++
                    }
                }
                unaSinNombre = items == 1
            }
            if (!unaSinNombre) {
                var descLinea = docLinea.getDescription()
                if (descLinea.isNullOrEmpty()) {
                    descLinea = context.getString(R.string.info_sin_nombre)
                }
                if (docLinea.getArticleCode() != null) descLinea = "[" + docLinea.getArticleCode() + "] " + descLinea
                val subRow = ArrayList<String>()
                subRow.add(descLinea)
                subRows2.add(subRow)
            }
            detalles = ""
            for (j in measures.indices) {
                val subRow = ArrayList<String>()
                val docLineaDetalle = measures[j]
                if (docLineaDetalle.getQuantity() != 0f) {
                    var concepto: String
                    // The article name replaces the label only for the measure at index 0. A
                    // nameless measure at another index falls to the code-based label.
                    if (j == 0 && unaSinNombre) {
                        concepto = docLinea.getDescription()
                        if (concepto.isNullOrEmpty()) {
                            concepto = context.getString(R.string.info_sin_nombre)
                        }
                        if (docLinea.getArticleCode() != null) {
                            concepto = "[" + docLinea.getArticleCode() + "] " + concepto
                        }
                    } else if (docLinea.getArticleCode() != null) {
                        // With an article code the label is "[code-measure] ". Without one the
                        // label is empty, and the colour below is appended straight after it
                        // without a separator.
                        concepto = "[" + docLinea.getArticleCode() + "-" + docLineaDetalle.description + "] "
                    } else {
                        concepto = ""
                    }
                    // Añadir el color
                    if (myPrefs.getSyncProgram() != context.getString(R.string.PROGRAMA_SERVER_AUXILIAR) && docLinea.color != null) {
                        if (docLinea.color.isNotEmpty() && docLinea.color != "   ") {
                            val descColor = db.getMatch(docLinea.getArticleId(), docLinea.color).description
                            val colorIdLabel = descColor.substring(0, 1).uppercase(Locale.getDefault()) +
                                    descColor.substring(1).lowercase(Locale.getDefault())
                            concepto += colorIdLabel
                        }
                    }
                    // Lote y observaciones del detalle
                    var observaciones: String
                    val codLote = docLinea.lotCode
                    if (codLote != null && codLote.isNotEmpty()) {
                        val avisoLote = context.getString(R.string.tvDocLoteLabel) + ": " + docLinea.lotCode
                        val aviso2 = context.getString(R.string.tvDocLoteFechaCadLabel) + ": " +
                                (if (docLinea.getDate2() != null) DateUtils.formatNumericDate(docLinea.getDate2(), false, true, true)
                                else context.getString(R.string.info_no_valor))
                        observaciones = "· $avisoLote - $aviso2<br/>"
                    } else {
                        observaciones = ""
                    }
                    if (docLinea.observation != null && docLinea.observation.isNotEmpty()) {
                        observaciones = observaciones + "· " + docLinea.observation
                    }
                    subRow.add(concepto)
                    val cantidad = NumberFormatter.formatFloatDecimal(docLineaDetalle.getQuantity(), myPrefs.getCompanyQuantityDecimals(), true)
                    val precioStr: String
                    val totalStr: String
                    // Rebuilt for every measure, but it comes only from the line's lot and
                    // observation, so every pass gives the same text.
                    detalles = observaciones
                    if (myPrefs.getDocVatTreatment() == "total") {
                        precioStr = NumberFormatter.formatFloatDecimal(
                            docLineaDetalle.getPrice(),
                            myPrefs.getCompanyPriceDecimals(),
                            false
                        )
                        totalStr = NumberFormatter.formatDoubleDecimal(docLineaDetalle.getTotal(), decimalesTotales, false)
                    } else {
                        val precio = NumberFormatter.floatToBigDecimal(docLineaDetalle.getPrice())
                        val total = NumberFormatter.doubleToBigDecimal(docLineaDetalle.getTotal())
                        val ldtosLine = servicioParte.getTaxRate(db)
                        var precioImp: BigDecimal
                        var totalImp: BigDecimal
                        if (ldtosLine.getMinGrade() > 0) {
                            val pct = NumberFormatter.floatToBigDecimal(docLinea.getIvaPercent())
                            precioImp = precio.add(precio.multiply(pct.divide(NumberFormatter.intToBigDecimal(100), 10, NumberFormatter.roundingMode))
                                .setScale(decimalesTotales, NumberFormatter.roundingMode))
                            totalImp = total.add(total.multiply(pct.divide(NumberFormatter.intToBigDecimal(100), 10, NumberFormatter.roundingMode))
                                .setScale(decimalesTotales, NumberFormatter.roundingMode))
                        } else {
                            precioImp = precio
                            totalImp = total
                        }
                        if (ldtosLine.getMaxGrade() > 0) {
                            val pct = NumberFormatter.floatToBigDecimal(docLinea.getSurchargePercent())
                            precioImp = precioImp.add(precio.multiply(pct.divide(NumberFormatter.intToBigDecimal(100), 10, NumberFormatter.roundingMode))
                                .setScale(decimalesTotales, NumberFormatter.roundingMode))
                            totalImp = totalImp.add(total.multiply(pct.divide(NumberFormatter.intToBigDecimal(100), 10, NumberFormatter.roundingMode))
                                .setScale(decimalesTotales, NumberFormatter.roundingMode))
                        }
                        precioStr = NumberFormatter.formatDecimal(precioImp, myPrefs.getCompanyPriceDecimals(), false)
                        totalStr = NumberFormatter.formatDecimal(totalImp, decimalesTotales, false)
                    }
                    // Descuento
                    var discount = ""
                    if (myPrefs.isDocZeroDiscount() || (docLinea.getDiscountPercent() != .0f)) {
                        val locale = LocaleUtils.getLocale()
                        val discountString = context.getString(R.string.valor_porcentaje)
                        discount = String.format(
                            locale, discountString,
                            NumberFormatter.formatFloatDecimal(
                                docLinea.getDiscountPercent(),
                                myPrefs.getCompanyPriceDecimals(),
                                true
                            )
                        )
                    }
                    subRow.add("")
                    subRow.add(cantidad)
                    subRow.add(precioStr)
                    subRow.add(discount)
                    subRow.add(totalStr)
                    // Same rule as the other layouts: with a two-label table only the quantity
                    // cell survives, removed by value.
                    if (tabla.size == 2) {
                        subRow.remove(totalStr)
                        subRow.remove(precioStr)
                        subRow.remove(discount)
                    }
                    subRows2.add(subRow)
                }
            }
        } else {
            var descLinea = docLinea.getDescription()
            if (descLinea.isNullOrEmpty()) {
                descLinea = context.getString(R.string.info_sin_nombre)
            }
            if (docLinea.getArticleCode() != null) descLinea = "[" + docLinea.getArticleCode() + "] " + descLinea
            // Añadir el color
            if (myPrefs.getSyncProgram() != context.getString(R.string.PROGRAMA_SERVER_AUXILIAR) && docLinea.color != null) {
                if (docLinea.color.isNotEmpty() && docLinea.color != "   ") {
                    val descColor = db.getMatch(docLinea.getArticleId(), docLinea.color).description
                    val colorIdLabel = descColor.substring(0, 1).uppercase(Locale.getDefault()) +
                            descColor.substring(1).lowercase(Locale.getDefault())
                    descLinea = "$descLinea · $colorIdLabel"
                }
            }
            // Lote y observaciones del detalle
            var observaciones: String
            val codLote = docLinea.lotCode
            if (codLote != null && codLote.isNotEmpty()) {
                val avisoLote = context.getString(R.string.tvDocLoteLabel) + ": " + docLinea.lotCode
                val aviso2 = context.getString(R.string.tvDocLoteFechaCadLabel) + ": " +
                        (if (docLinea.getDate2() != null) DateUtils.formatNumericDate(docLinea.getDate2(), false, true, true)
                        else context.getString(R.string.info_no_valor))
                observaciones = "· $avisoLote - $aviso2<br/>"
            } else {
                observaciones = ""
            }
            if (docLinea.observation != null && docLinea.observation.isNotEmpty()) {
                observaciones = observaciones + "· " + docLinea.observation
            }
            detalles = observaciones
            soloUnaLinea.add(descLinea)
            val cantidad: String
            val precioStr: String
            val totalStr: String
            // A free-text line has blank numeric cells. The discount cell below is still filled
            // under the same setting.
            if (!whitespace) {
                cantidad = NumberFormatter.formatFloatDecimal(docLinea.getQuantity(), myPrefs.getCompanyQuantityDecimals(), true)
                if (myPrefs.getDocVatTreatment() == "total") {
                    precioStr = NumberFormatter.formatFloatDecimal(docLinea.getUnitPrice(), myPrefs.getCompanyPriceDecimals(), false)
                    totalStr = NumberFormatter.formatDoubleDecimal(docLinea.getTotal(), decimalesTotales, false)
                } else {
                    val precio = NumberFormatter.floatToBigDecimal(docLinea.getUnitPrice())
                    val total = NumberFormatter.doubleToBigDecimal(docLinea.getTotal())
                    val ldtosLine = servicioParte.getTaxRate(db)
                    var precioImp: BigDecimal
                    var totalImp: BigDecimal
                    if (ldtosLine.getMinGrade() > 0) {
                        val pct = NumberFormatter.floatToBigDecimal(docLinea.getIvaPercent())
                        precioImp = precio.add(precio.multiply(pct.divide(NumberFormatter.intToBigDecimal(100), 10, NumberFormatter.roundingMode))
                            .setScale(decimalesTotales, NumberFormatter.roundingMode))
                        totalImp = total.add(total.multiply(pct.divide(NumberFormatter.intToBigDecimal(100), 10, NumberFormatter.roundingMode))
                            .setScale(decimalesTotales, NumberFormatter.roundingMode))
                    } else {
                        precioImp = precio
                        totalImp = total
                    }
                    if (ldtosLine.getMaxGrade() > 0) {
                        val pct = NumberFormatter.floatToBigDecimal(docLinea.getSurchargePercent())
                        precioImp = precioImp.add(precio.multiply(pct.divide(NumberFormatter.intToBigDecimal(100), 10, NumberFormatter.roundingMode))
                            .setScale(decimalesTotales, NumberFormatter.roundingMode))
                        totalImp = totalImp.add(total.multiply(pct.divide(NumberFormatter.intToBigDecimal(100), 10, NumberFormatter.roundingMode))
                            .setScale(decimalesTotales, NumberFormatter.roundingMode))
                    }
                    precioStr = NumberFormatter.formatDecimal(precioImp, myPrefs.getCompanyPriceDecimals(), false)
                    totalStr = NumberFormatter.formatDecimal(totalImp, decimalesTotales, false)
                }
            } else {
                cantidad = ""
                precioStr = ""
                totalStr = ""
            }
            soloUnaLinea.add("")
            soloUnaLinea.add(cantidad)
            soloUnaLinea.add(precioStr)
            if (myPrefs.isDocZeroDiscount() || (docLinea.getDiscountPercent() != .0f)) {
                val locale = LocaleUtils.getLocale()
                val discountString = context.getString(R.string.valor_porcentaje)
                descuentoLinea = String.format(
                    locale, discountString,
                    NumberFormatter.formatFloatDecimal(docLinea.getDiscountPercent(), myPrefs.getCompanyPriceDecimals(), true)
                )
            }
            soloUnaLinea.add(descuentoLinea)
            soloUnaLinea.add(totalStr)
            if (tabla.size == 2) {
                soloUnaLinea.remove(totalStr)
                soloUnaLinea.remove(precioStr)
                soloUnaLinea.remove(descuentoLinea)
            }
        }
        // 225 / (labels - 1) by integer division. With 6 labels it is 45, so cells land at 390,
        // 435, 480 (centred), 525 and 570.
        val gap = (225 / (tabla.size - 1)).toFloat()
        // Cálculo del número de líneas que ocupa el bloque
        var numRows: Int
        // Each row takes at least one line, and a row's height is its longest cell measured by
        // countLines. countLines gives 0 for text narrower than 320 points, so most rows count as
        // 1.
        if (subRows2.isEmpty()) {
            var maxRows = 1
            for (texto in soloUnaLinea) {
                val v = countLines(texto, 320)
                if (v > maxRows) {
                    maxRows = v
                }
            }
            numRows = maxRows
        } else {
            numRows = 0
            for (fila in subRows2) {
                var maxRows = 1
                for (texto in fila) {
                    val v = countLines(texto, 320)
                    if (v > maxRows) {
                        maxRows = v
                    }
                }
                numRows += maxRows
            }
        }
        var lineasObs: Array<String>? = null
        // Lot and observation are split at "<br/>" and wrapped to 320. Only non-empty wrapped
        // pieces are counted for the page check and the band.
        if (detalles.isNotEmpty()) {
            lineasObs = detalles.split("<br/>".toRegex()).toTypedArray()
            var obsRows = 0
            for (linea in lineasObs) {
                for (cellLine in wrapText(linea, 320)) {
                    if (cellLine.isNotEmpty()) {
                        obsRows++
                    }
                }
            }
            numRows += obsRows
        }
        // Si se excede el final, añade la nueva página
        if (isPageFull(cursorY + numRows * 12)) {
            newPage(context)
            drawTableHeader()
        }
        if (oddNumber) drawRowHighlight(numRows)
        if (subRows2.isNotEmpty()) {
            for (fila in subRows2) {
                for (col in fila.indices) {
                    val aux = fila[col].replace("\n", "- ").replace("\r", "- ")
                    when (col) {
                        0 -> canvas.drawText(aux, 25f, cursorY, textPaint)
                        3 -> canvas.drawText(aux, 345 + col * gap, cursorY, centerPaint)
                        else -> canvas.drawText(aux, 345 + col * gap, cursorY, rightPaint)
                    }
                }
                // A single measure row with no notes after it advances 14 points, like the other
                // layouts' one-line blocks. Otherwise rows are 12 apart.
                cursorY += if (subRows2.size == 1 && detalles.isEmpty()) 14f else 12f
            }
        } else {
            for (col in soloUnaLinea.indices) {
                val aux = soloUnaLinea[col].replace("\n", "- ").replace("\r", "- ")
                when (col) {
                    0 -> canvas.drawText(aux, 25f, cursorY, textPaint)
                    3 -> canvas.drawText(aux, 345 + col * gap, cursorY, centerPaint)
                    else -> canvas.drawText(aux, 345 + col * gap, cursorY, rightPaint)
                }
            }
            cursorY += 12f
        }
        // Observaciones y lote al final del bloque
        if (detalles.isNotEmpty()) {
            // lineasObs is assigned under the same non-empty condition above, so !! does not throw
            // here.
            for (linea in lineasObs!!) {
                for (cellLine in wrapText(linea, 320)) {
                    canvas.drawText(cellLine, 25f, cursorY, textPaint)
                    cursorY += 12f
                }
            }
        }
    }

    /**
     * Draws one work line as a single row: the task's catalog name or the labour label, the start
     * date, the quantity with 2 decimals, and price, discount and total only when mostrarPrecios
     * is true. The text is not wrapped.
     */
    private fun drawTrabajoLine(line: JobLine, context: Context, oddNumber: Boolean) {
        // Opens and closes the database around the task and catalog lookups, inside the span where
        // buildPdf has also opened it.
        db.open()
        val task = line.findTask(db)
        val catalog = task.getReference(db)
        db.close()
        val rowItems = ArrayList<String>()

        // A missing catalog entry prints the generic labour label instead of failing.
        rowItems.add(catalog?.getName() ?: context.getString(R.string.label_mano_obra))
        rowItems.add(
            DateUtils.formatNumericDate(
                line.getStartTime(),
                false,
                true,
                true
            )
        )
        rowItems.add(
            NumberFormatter.formatFloatDecimal(line.getQuantity(), 2, true)
        )
        val precio = NumberFormatter.formatFloatDecimal(
            line.getUnitPrice(),
            myPrefs.getCompanyPriceDecimals(),
            false
        )
        // Unlike the material drawers, only a positive discount is shown here; the zero-discount
        // setting is not consulted.
        val descuento = if (line.getDiscountPercent() > 0.0f) {
            val locale = LocaleUtils.getLocale()
            val discountString = context.getString(R.string.valor_porcentaje)
            String.format(
                locale,
                discountString,
                NumberFormatter.formatFloatDecimal(
                    line.getDiscountPercent(),
                    myPrefs.getCompanyPriceDecimals(),
                    true
                )
            )
        } else {
            ""
        }
        val total = NumberFormatter.formatDoubleDecimal(line.getTotal(), decimalesTotales, false)
        // Los importes solo se muestran si se piden precios
        if (mostrarPrecios) {
            rowItems.add(precio)
            rowItems.add(descuento)
            rowItems.add(total)
        }

        // Dibujar fila
        if (oddNumber) drawRowHighlight(1) // Dibujar un fondo destacado

        // Ancho de las columnas a partir de la segunda
        val colInitialMaxWidth = 225 / (tabla.size - 1)

        for (col in rowItems.indices) {
            when (col) {
                0 -> {
                    canvas.drawText(
                        rowItems[col], 25.toFloat(), cursorY, textPaint
                    )
                }
                1 -> {
                    canvas.drawText(
                        rowItems[col], 345f, cursorY, textPaint
                    )
                }
                3 -> {
                    canvas.drawText(
                        rowItems[col], (colInitialMaxWidth * col + 345
                                ).toFloat(), cursorY, centerPaint
                    )
                }
                else -> {
                    canvas.drawText(
                        rowItems[col], (colInitialMaxWidth * col + 348 - 3
                                ).toFloat(), cursorY, rightPaint
                    )
                }
            }
        }
        // Una línea de Trabajo ocupa una sola fila
        cursorY += 12f
    }

    /**
     * Prints the current page number centred at the foot, finishes the page, opens the next one
     * with the incremented number, and redraws the full page header. Callers then redraw the table
     * header themselves.
     */
    private fun newPage(context: Context) {
        canvas.drawText("$pageNumber", 297f, 827f, centerPaint)
        canvas.save()
        // Cerrar la página actual y crear la nueva
        pdfDocument.finishPage(mPage)
        // Incremented after printing, so the finished page shows its own number and the new page
        // is created with the next one.
        pageNumber++
        // Iniciar la página siguiente
        cursorY = 0f
        val mPageInfo = PdfDocument.PageInfo.Builder(595, 842, pageNumber).create()
        mPage = pdfDocument.startPage(mPageInfo)
        canvas = mPage.canvas
        // Escritura del encabezado
        drawHeader(context)
    }

    /**
     * A baseline deeper than 827 counts as full. The remaining 15 points hold the page number,
     * which is drawn at exactly 827.
     */
    private fun isPageFull(y: Float): Boolean {
        // Comprobar si hay espacio para escribir el texto actual
        val nexty = y
        // Dejamos margen al pie de página
        return if (nexty > 842 - 15) {
            true
        } else false
    }

    //----------------------------------------------------------------------------------------
    private fun countLines(text: String, cellWidth: Int): Int {
        val textCorregido = text.replace("\n", "- ").replace("\r", "- ")
        // Ancho del texto
        val textWidth = textPaint.measureText(textCorregido)
        return textWidth.toInt() / cellWidth
    }

    /**
     * Fills a band from 25 to 570 that starts 10 points above the current baseline and ends 3
     * points below the last of numLines baselines spaced 12 apart. Example: 1 line covers cursorY
     * - 10 to cursorY + 3, and 3 lines reach cursorY + 27.
     */
    private fun drawRowHighlight(numLines: Int) {
        val startX = 25f
        val endX = startX + 545
        val startY = cursorY - 10
        val endY = if (numLines == 1) {
            cursorY + 3
        } else {
            cursorY + (numLines - 1) * 12 + 3
        }
        canvas.drawRect(startX, startY, endX, endY, paintTabla)
    }

    /**
     * Wraps greedily character by character, ignoring word boundaries. It emits the first prefix
     * whose width exceeds cellWidth - 10, then restarts from that index. Each piece is trimmed of
     * blanks and control characters. Empty input returns one empty string, and newlines and
     * carriage returns become "- " before measuring.
     */
    private fun wrapText(text: String, cellWidth: Int): Array<String> {
        val lines: MutableList<String> = ArrayList()
        val aux = text.replace("\n", "- ").replace("\r", "- ")
        // Dividir el texto en líneas que se ajusten al ancho
        var start = 0
        for (i in 0 ..< aux.length) {
            val line = aux.substring(start, i)
            // Measuring every prefix makes the cost grow with the square of the text length.
            if (textPaint.measureText(line) > cellWidth - 10) {
                lines.add(aux.substring(start, i).trim { it <= ' ' })
                start = i
            }
        }
        lines.add(aux.substring(start).trim { it <= ' ' })
        return lines.toTypedArray()
    }

    // Método público para lanzar la generación en una corrutina
    fun generarParteTrabajo(context: Context, servicioPart: ServiceReport, mostrarPrecios: Boolean, rutaGuardado: String, sujetador: Handler, bundle: Bundle) {
        // Runs the render on the Default dispatcher so the file write and image decoding happen
        // off the caller's thread. The new scope is not kept or tied to any lifecycle, so the work
        // continues after the caller is gone and its result arrives only through the Handler.
        CoroutineScope(Dispatchers.Default).launch {
            buildPdf(context, servicioPart, mostrarPrecios, rutaGuardado, sujetador, bundle)
        }
    }

    companion object
}
