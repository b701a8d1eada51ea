/*
 * Fills the document detail table with a hidden header row and then one or more rows per document
 * line, in the order the document returns them. execute clears the table and shows the loading
 * view, and an IO coroutine runs doInBackground, which reads the lines and switches to the main
 * thread for each addRow call. refreshTable then copies the hidden header's column widths to the
 * activity's separate header and notifies the handler. addRow picks one of four builders from
 * docGroupLineDetails, client.stateCode and whether the article has sizes. The builders share
 * rowIndex for alternating backgrounds and the database facade, which addRow opens around each
 * line.
 */
package app.pdf3

import android.os.Build
import android.os.Handler
import android.text.Html
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import app.database.DatabaseFacade
import app.document.DocumentLine
import app.document.Document
import app.prefs.AppSettings
import app.util.DateUtils
import app.util.FileTools
import app.util.LocaleUtils
import app.util.NumberFormatter
import com.squareup.picasso.Picasso
import es.brasalor.mobile.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.clients.Client
import java.io.File
import java.math.BigDecimal
import java.util.Locale

/**
 * Task to add document lines into the table.
 */
class DocumentLinesTableTask(
    private val handler: Handler?,
    private val activity: AppCompatActivity,
    private val document: Document,
    private val pdfMode: Boolean
) {
    /**
     * Counts addRow calls, the header included, and is never reset. Odd values tint a row, so the
     * header takes index 0 and the first document line, at index 1, gets the alternate background.
     * The counter moves once per line, so every row a single line produces shares that line's
     * parity.
     */
    private var rowIndex = 0
    /**
     * Shared connection facade. addRow opens it before calling a builder and closes it afterwards,
     * and all four builders read through it while it is open, loading articles, color records,
     * items, tax records and color descriptions.
     */
    private val database: DatabaseFacade = DatabaseFacade.getInstance(activity)
    private val settings: AppSettings = AppSettings.getInstance(activity)
    /**
     * The client of the stored document, loaded once in init. Its mode decides which price columns
     * a delivery note hides, and its stateCode picks the grouped or horizontal layout when
     * docGroupLineDetails is set to cliente.
     */
    private var client: Client
    /**
     * Decimals from getPaymentType. This is the scale every tax share is rounded to and the format
     * of every total, while unit prices and discount percentages use companyPriceDecimals and
     * quantities use companyQuantityDecimals.
     */
    private var decimals: Int

    init {
        // Runs synchronously on the thread that builds the task, so construction itself reads the
        // database.
        database.open()
        // The client and the decimals are read once and kept for the life of the task. Every row
        // built later uses these values, even if the stored data changes in between.
        client = document.getStoredDocument(database)
        decimals = document.getPaymentType(database)
        database.close()
    }

    /**
     * This is the main method for adding document lines into the table.
     */
    suspend fun doInBackground() {

        // Adding the header row
        withContext(Dispatchers.Main) {
            // The header is added before any line, so it becomes child 0 of the table.
            // refreshTable reads that child to copy the column widths.
            addRow(null)
        }
        database.open()
        // All lines are read in one call, and the connection is closed before any row is built.
        // addRow reopens it for each line.
        val lineSpot = document.getLines(database, false)
        database.close()

        // Adding document lines into the table
        for (i in lineSpot.indices) {
            // Each line gets its own switch to the main thread, so the UI thread is never held for
            // the whole list. The loop waits for each addRow to return, which keeps the rows in
            // list order and makes the rowIndex updates strictly sequential.
            withContext(Dispatchers.Main) {
                addRow(lineSpot[i])
            }
        }
    }

    /**
     * Starts the task.
     */
    fun execute() {
        // showLoading touches views, so execute has to be called on the main thread.
        showLoading()
        // The scope is created per call and not bound to the activity, so the work continues to
        // the end once launched. refreshTable runs only after doInBackground has added the header
        // and every line.
        CoroutineScope(Dispatchers.IO).launch {
            doInBackground()
            withContext(Dispatchers.Main) {
                refreshTable()
            }
        }
    }

    /**
     * It sets the container padding to fix document header and subheader over table.
     */
    fun refreshTable() {

        // Setting container table padding to prevent hidden table header over the table
        val documentLinesTable = activity.findViewById<TableLayout>(R.id.tblDocDetalles)
        // Child 0 is the invisible header row added by addRow(null). doInBackground always adds it
        // before refreshTable runs, so the cast finds a TableRow.
        val tableRowHeader = documentLinesTable.getChildAt(0) as TableRow
        val documentLinesTableHeader = activity.findViewById<TableRow>(R.id.tblDocRowCabecera)
        // Deferred with post, so the widths and height are read later on the UI thread rather than
        // right after the rows were added, when they may not have been measured yet.
        tableRowHeader.post {
            for (i in 0 until tableRowHeader.childCount) {
                // Copies each column width from the hidden header inside the table to the
                // activity's separate header row. The visible header then lines up with the data
                // columns below it. The loop runs over the hidden row's children, so the separate
                // header needs at least as many.
                documentLinesTableHeader.getChildAt(i).layoutParams.width =
                    tableRowHeader.getChildAt(i).width
            }
            // A negative top padding equal to the hidden header's height pulls the table up, so
            // that row sits under the separate header instead of showing a blank band. Example: a
            // 48 px header gives padding 5, -48, 5, 5. requestLayout then applies the new widths
            // and padding.
            documentLinesTable.setPadding(5, -tableRowHeader.height, 5, 5)
            documentLinesTable.requestLayout()
            val loadingLayout = activity.findViewById<View>(R.id.lytCargando)
            // The loading view is optional in the layout, so it is hidden only when it exists. The
            // same check guards showLoading.
            if (loadingLayout != null) {
                loadingLayout.visibility = View.GONE
            }
        }

        // Notifying the handler
        handler?.sendEmptyMessage(1)
    }

    /**
     * Shows the table loading view.
     */
    fun showLoading() {
        // The table and loading view are looked up by id on each call, as everywhere in this
        // class, rather than held in fields.
        val table = activity.findViewById<TableLayout>(R.id.tblDocDetalles)
        val loadingLayout = activity.findViewById<View>(R.id.lytCargando)
        if (loadingLayout != null) {
            // Shown while the rows are built. refreshTable hides it again from inside its posted
            // block.
            loadingLayout.visibility = View.VISIBLE
        }
        // Empties the table so each run starts from nothing. The header that doInBackground adds
        // next becomes child 0 again.
        table.removeAllViews()
    }

    /**
     * It adds a document line to the table.
     * @param line The document line, or null for the header row.
     */
    @Suppress("DEPRECATION")
    fun addRow(line: DocumentLine?) {

        // Getting table from view to add document line
        val lineTable = activity.findViewById<TableLayout>(R.id.tblDocDetalles)
        // The PDF layout and the on-screen layout have to declare the same view ids, since every
        // lookup and cast below runs unchanged for either one.
        val lineLayout =
            if (pdfMode) R.layout.tablerow_linea_documento_pdf else R.layout.tablerow_linea_documento
        // Inflated against lineTable only for layout parameters and not attached. addView adds it
        // after its cells are filled.
        val lineView = activity.layoutInflater.inflate(lineLayout, lineTable, false) as TableRow
        // Odd rowIndex values get the alternate background: light_blue in PDF mode and the
        // tertiary container color on screen. Even rows keep the layout's own background.
        if (rowIndex % 2 == 1) {
            if (pdfMode) {
                lineView.setBackgroundColor(
                    ContextCompat.getColor(
                        activity,
                        R.color.light_blue
                    )
                )
            } else {
                lineView.setBackgroundColor(
                    ContextCompat.getColor(
                        activity,
                        R.color.colorBackgroundContainerTerciary
                    )
                )
            }
        }

        // Filling document table header row only in first line
        val tvTblDocPrecio = activity.findViewById<TextView>(R.id.tvDocPrecio)
        val tvTblDocDto = activity.findViewById<TextView>(R.id.tvDocDto)
        val tvTblDocTotal = activity.findViewById<TextView>(R.id.tvDocTotal)
        // The row's own cells. On the header call they receive the bold labels; the activity-level
        // cells above only get their text size and visibility changed.
        val tvDocArticulo = lineView.findViewById<TextView>(R.id.tvDocArticulo)
        val tvDocCantidad = lineView.findViewById<TextView>(R.id.tvDocCantidad)
        val tvDocPrecio = lineView.findViewById<TextView>(R.id.tvDocPrecio)
        val tvDocDto = lineView.findViewById<TextView>(R.id.tvDocDto)
        val tvDocTotal = lineView.findViewById<TextView>(R.id.tvDocTotal)
        // In PDF mode every cell, the three activity-level ones included, is set to the
        // textsize_pdf dimension in raw pixels. This runs on every addRow call, not only for the
        // header.
        if (pdfMode) {
            tvTblDocPrecio.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                activity.resources.getDimension(R.dimen.textsize_pdf)
            )
            tvTblDocDto.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                activity.resources.getDimension(R.dimen.textsize_pdf)
            )
            tvTblDocTotal.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                activity.resources.getDimension(R.dimen.textsize_pdf)
            )
            tvDocArticulo.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                activity.resources.getDimension(R.dimen.textsize_pdf)
            )
            tvDocCantidad.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                activity.resources.getDimension(R.dimen.textsize_pdf)
            )
            tvDocPrecio.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                activity.resources.getDimension(R.dimen.textsize_pdf)
            )
            tvDocDto.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                activity.resources.getDimension(R.dimen.textsize_pdf)
            )
            tvDocTotal.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                activity.resources.getDimension(R.dimen.textsize_pdf)
            )
        }
        if (line == null) {
            // Html.fromHtml with a mode flag exists from API 24. Older devices use the
            // one-argument form, which the Suppress annotation allows.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Each label is wrapped in bold tags, so the hidden row's columns are measured for
                // bold text before refreshTable copies their widths.
                tvDocArticulo.text = Html.fromHtml(
                    "<b>" + activity.getString(R.string.tvDocArticuloLabel) + "</b>",
                    Html.FROM_HTML_MODE_LEGACY
                )
                tvDocCantidad.text = Html.fromHtml(
                    "<b>" + activity.getString(R.string.tvDocCantidadLabel) + "</b>",
                    Html.FROM_HTML_MODE_LEGACY
                )
                tvDocPrecio.text = Html.fromHtml(
                    "<b>" + activity.getString(R.string.tvDocPrecioLabel) + "</b>",
                    Html.FROM_HTML_MODE_LEGACY
                )
                tvDocDto.text = Html.fromHtml(
                    "<b>" + activity.getString(R.string.tvDocDtoLabel) + "</b>",
                    Html.FROM_HTML_MODE_LEGACY
                )
                tvDocTotal.text = Html.fromHtml(
                    "<b>" + activity.getString(R.string.tvDocTotalLabel) + "</b>",
                    Html.FROM_HTML_MODE_LEGACY
                )
            } else {
                // Same bold labels for devices below API 24, parsed without a mode flag.
                tvDocArticulo.text = Html.fromHtml(
                    "<b>" + activity.getString(R.string.tvDocArticuloLabel) + "</b>"
                )
                tvDocCantidad.text = Html.fromHtml(
                    "<b>" + activity.getString(R.string.tvDocCantidadLabel) + "</b>"
                )
                tvDocPrecio.text = Html.fromHtml(
                    "<b>" + activity.getString(R.string.tvDocPrecioLabel) + "</b>"
                )
                tvDocDto.text = Html.fromHtml(
                    "<b>" + activity.getString(R.string.tvDocDtoLabel) + "</b>"
                )
                tvDocTotal.text = Html.fromHtml(
                    "<b>" + activity.getString(R.string.tvDocTotalLabel) + "</b>"
                )
            }
            // Delivery notes (type 'A') can hide columns, depending on deliveryNotesValued.
            // "cliente" defers to client.mode: 0 hides price, discount and total, while 1
            // hides discount and total. "no" hides all three, and "precios" keeps only the price.
            // A null or any other value hides nothing. In the header, both the row's own cells and
            // the activity-level cells are hidden, so the column counts match.
            if (document.type == 'A') {
                if (settings.deliveryNotesValued != null) {
                    when (settings.deliveryNotesValued) {
                        "cliente" -> {
                            if (client.mode == 0) {
                                tvDocPrecio.visibility = View.GONE
                                tvDocDto.visibility = View.GONE
                                tvDocTotal.visibility = View.GONE
                                tvTblDocPrecio.visibility = View.GONE
                                tvTblDocDto.visibility = View.GONE
                                tvTblDocTotal.visibility = View.GONE
                            } else if (client.mode == 1) {
                                tvDocDto.visibility = View.GONE
                                tvDocTotal.visibility = View.GONE
                                tvTblDocDto.visibility = View.GONE
                                tvTblDocTotal.visibility = View.GONE
                            }
                        }
                        "no" -> {
                            tvDocPrecio.visibility = View.GONE
                            tvDocDto.visibility = View.GONE
                            tvDocTotal.visibility = View.GONE
                            tvTblDocPrecio.visibility = View.GONE
                            tvTblDocDto.visibility = View.GONE
                            tvTblDocTotal.visibility = View.GONE
                        }
                        "precios" -> {
                            tvDocDto.visibility = View.GONE
                            tvDocTotal.visibility = View.GONE
                            tvTblDocDto.visibility = View.GONE
                            tvTblDocTotal.visibility = View.GONE
                        }
                    }
                }
            }
            // INVISIBLE rather than GONE: the row keeps its space and still sizes the table
            // columns that refreshTable copies to the separate header.
            lineView.visibility = View.INVISIBLE
            lineTable.addView(lineView)
        } else {

            // Adding document line to table
            database.open()

            // Checking what layout has to be used
            if (settings.docGroupLineDetails == "vertical"
                || settings.docGroupLineDetails == "cliente" && client.stateCode == 1
            ) {

                // This code depends on detailed document line layout option
                addGroupedRows(activity, line)
            } else if (settings.docGroupLineDetails == "horizontal"
                || settings.docGroupLineDetails == "cliente" && client.stateCode == 0
            ) {

                // This code depends on detailed document line layout option
                val article = line.loadArticle(database)
                // This is the horizontal layout: setting "horizontal", or "cliente" with
                // client.stateCode 0. Articles with a range get the main row plus per-size
                // rows; all other lines, including lines without an article, get one compact row.
                // The vertical test above is checked first. Because && binds tighter than ||, it
                // reads "vertical" or ("cliente" and layoutMode 1).
                if (article != null && article.hasSizes()) {
                    // Articles with sizes get a main row with the description, then one row per
                    // size with a quantity, and an optional batch and remarks row.
                    addSubLineRows(activity, line)
                } else {
                    // Compact row: the size quantities are folded into the description text, and
                    // the amounts come from the line itself.
                    addCompactRow(activity, line)
                }
            } else {

                // This code depends on detailed document line layout option
                val article = line.loadArticle(database)
                // Any other docGroupLineDetails value lands here, as does a "cliente" client whose
                // layoutMode is neither 0 nor 1. The range display follows article.hasSizes(), and
                // is off when the line has no article.
                if (article != null) {
                    // The ordinary row shows a price range across the items only when showRange is
                    // true and items exist; otherwise it shows the line's unit price.
                    addArticleRow(
                        activity,
                        line, article.hasSizes()
                    )
                } else {
                    addArticleRow(
                        activity,
                        line, false
                    )
                }
            }
            database.close()
        }
        // One increment per addRow call, however many rows the builder appended, so the
        // alternation is per document line, not per table row. Example: a line at index 3 whose
        // builder adds a main row, two size rows and a batch row tints all four.
        rowIndex++
    }

    /**
     * Adds the document line as an ordinary line to the table.
     * @param activity The activity that holds the table.
     * @param line The document line.
     * @param showRange It indicates if price range has to be displayed.
     */
    private fun addArticleRow(
        activity: AppCompatActivity, line: DocumentLine,
        showRange: Boolean
    ) {
        // True when the line has no note and a zero quantity. Such a line still gets a row, but
        // its quantity, price and total cells are left blank. Example: note null and thirdTerm 0f
        // give true, so the else branch near the end clears those three cells.
        val extraInfo: Boolean = line.note == null && line.thirdTerm == 0f

        // Getting table from view to add document line
        val lineTable = activity.findViewById<TableLayout>(R.id.tblDocDetalles)
        // Each builder inflates its own row from the same pair of layouts; the one addRow inflated
        // is used only for the header.
        val lineLayout =
            if (pdfMode) R.layout.tablerow_linea_documento_pdf else R.layout.tablerow_linea_documento
        val lineView = activity.layoutInflater.inflate(lineLayout, lineTable, false) as TableRow
        if (rowIndex % 2 == 1) {
            if (pdfMode) {
                lineView.setBackgroundColor(
                    ContextCompat.getColor(
                        activity,
                        R.color.light_blue
                    )
                )
            } else {
                lineView.setBackgroundColor(
                    ContextCompat.getColor(
                        activity,
                        R.color.colorBackgroundContainerTerciary
                    )
                )
            }
        }

        // Getting text views and image view to set article details
        val tvDocArticulo = lineView.findViewById<TextView>(R.id.tvDocArticulo)
        val tvDocCantidad = lineView.findViewById<TextView>(R.id.tvDocCantidad)
        val tvDocPrecio = lineView.findViewById<TextView>(R.id.tvDocPrecio)
        val tvDocDto = lineView.findViewById<TextView>(R.id.tvDocDto)
        val tvDocTotal = lineView.findViewById<TextView>(R.id.tvDocTotal)
        val imgItemDocArticulo = lineView.findViewById<ImageView>(R.id.imgItemDocArticulo)

        // Adding font size stored in resources only in pdf mode
        if (pdfMode) {
            tvDocArticulo.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                activity.resources.getDimension(R.dimen.textsize_pdf)
            )
            tvDocCantidad.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                activity.resources.getDimension(R.dimen.textsize_pdf)
            )
            tvDocPrecio.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                activity.resources.getDimension(R.dimen.textsize_pdf)
            )
            tvDocDto.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                activity.resources.getDimension(R.dimen.textsize_pdf)
            )
            tvDocTotal.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                activity.resources.getDimension(R.dimen.textsize_pdf)
            )
        }

        // Show/hide image
        if (settings.isDocShowImages) {
            // The image comes first from the article color record, then from the article record,
            // each found by file name in the local minimum-items directory. A missing record, a
            // null name or a file that is not on disk all show img_photo_error.
            imgItemDocArticulo.visibility = View.VISIBLE
            // Both records are loaded before checking either, even when the color record alone
            // decides the image.
            val articleRecord = line.loadArticle(database)
            val articleColorRecord = line.loadArticleColor(database)
            if (articleColorRecord != null && articleColorRecord.imagePath != null) {
                // File(imagePath).name keeps only the last path segment. The directory and the
                // name are joined by plain string concatenation, so any separator has to come from
                // getMinItemsDir.
                if (File(
                        FileTools.getMinItemsDir(activity.applicationContext)
                                + File(articleColorRecord.imagePath).name
                    ).exists()
                ) {
                    val file = FileTools.getMinItemsDir(activity.applicationContext) +
                            File(articleColorRecord.imagePath).name
                    // Picasso loads and sets the image asynchronously, so the picture may appear
                    // after the row has already been added to the table.
                    Picasso.get().load(File(file)).into(imgItemDocArticulo)
                } else {
                    // A color record whose file is not on disk shows the error drawable; it does
                    // not fall through to the article's own image.
                    Picasso.get().load(R.drawable.img_photo_error)
                        .into(imgItemDocArticulo)
                }
            } else {
                // Reached only when there is no color record or it has no image path; the
                // article's imageName is used as a plain file name in the same directory.
                if (articleRecord != null && articleRecord.imageName != null) {
                    if (File(
                            FileTools.getMinItemsDir(activity.applicationContext)
                                    + articleRecord.imageName
                        ).exists()
                    ) {
                        val file = FileTools.getMinItemsDir(activity.applicationContext) +
                                articleRecord.imageName
                        Picasso.get().load(File(file)).into(imgItemDocArticulo)
                    } else {
                        Picasso.get().load(R.drawable.img_photo_error)
                            .into(imgItemDocArticulo)
                    }
                } else {
                    Picasso.get().load(R.drawable.img_photo_error).into(imgItemDocArticulo)
                }
            }
        } else {
            imgItemDocArticulo.visibility = View.GONE
        }

        // Getting article description
        var articleDescription = line.gradeCode

        // Checking if description has to be filled with empty value
        if (articleDescription == null || articleDescription.isEmpty()) {
            // A null or empty gradeCode falls back to the info_sin_nombre text, so the description
            // cell is never blank.
            articleDescription = activity.getString(R.string.info_sin_nombre)
        }

        // Checking if line has a related tag
        if (line.note != null) {
            // The note is prefixed in square brackets. Example: note N1 and gradeCode Shirt give
            // [N1] Shirt.
            articleDescription = "[" + line.note + "] " + articleDescription
        }

        // Checking if line has color information
        if (settings.syncProgram != activity.getString(R.string.PROGRAMA_SERVER_AUXILIAR)) {
            if (line.sectionCode != null && line.sectionCode!!
                    .isNotEmpty() && line.sectionCode != "   "
            ) {

                // Adding color description to article description
                var colorDescription = database.findByKey2(line.loadArticleColor(database).color).description
                // The color description is recased to one capital followed by lowercase, using the
                // default locale. Example: NAVY BLUE becomes Navy blue.
                colorDescription = colorDescription.substring(0, 1).uppercase(Locale.getDefault()) +
                        colorDescription.substring(1).lowercase(Locale.getDefault())
                // In this row the color goes in parentheses. Example: Shirt (Navy blue).
                articleDescription += " (" + colorDescription + ")"
            }
        }

        // Filling article sub-line description
        articleDescription += "<i>"

        // Checking if batch has to be displayed
        if (line.courseName != null && line.courseName!!.isNotEmpty()) {
            // Only a non-empty courseName produces the batch sub-line, joining the batch label and
            // name with the expiry label and date.
            val batch =
                activity.getString(R.string.tvDocLoteLabel) + ": " + line.courseName
            // date3 is formatted with withSeparators and dayFirst set; a null date3 shows info_no_valor
            // instead.
            val batchDate =
                activity.getString(R.string.tvDocLoteFechaCadLabel) + ": " +
                        if (line.date3 != null) DateUtils.formatNumericDate(
                            line.date3, false,
                            true, true
                        ) else
                            activity.getString(R.string.info_no_valor)
            // Each sub-line starts with a line break and a middle dot, inside the italic span
            // opened after the description.
            articleDescription += "<br/>· " + batch + " - " + batchDate
        }

        // Checking if observation has to be displayed
        if (line.remarks != null && line.remarks!!.isNotEmpty()) {
            // Remarks go in as raw text inside the HTML, so any markup they contain is interpreted
            // by fromHtml, as is any in the note and description.
            articleDescription += "<br/>· " + line.remarks
        }

        // Adding article description and article sub-line information to table row
        tvDocArticulo.text = Html.fromHtml("$articleDescription</i>")

        // Filling line amounts
        if (!extraInfo) {

            // Taking item quantities from local list
            val itemSpot = line.loadItems(database, false)
            // With docVatTreatment set to total, the stored values are shown as they are. Any
            // other value adds tax shares to each shown price and total, according to the
            // document's tax exemption record.
            if (settings.docVatTreatment == "total") {

                // Checking if item amount has to be displayed as range
                if (showRange && itemSpot.size > 0) {
                    // The range shows the lowest and highest item price. Equal bounds show a
                    // single price; otherwise both go through format_importe_intervalo. Example:
                    // prices 12.5, 10 and 12.5 give the bounds 10 and 12.5. An empty item list
                    // falls back to line.unitPrice.
                    val size = itemSpot.size
                    var minimum = 0f
                    var maximum = 0f
                    for (i in 0 until size) {

                        // Getting item price from local list
                        val item = itemSpot[i]
                        if (i == 0) {
                            // The first item seeds both bounds. Starting from the initial 0f would
                            // make zero the minimum whenever every price is positive.
                            minimum = item.maxValue
                            maximum = item.maxValue
                        } else {

                            // Getting if price is lower than minimum
                            if (item.maxValue < minimum) {
                                minimum = item.maxValue
                            }

                            // Getting if price is upper than maximum
                            if (item.maxValue > maximum) {
                                maximum = item.maxValue
                            }
                        }
                    }

                    // Checking value of boundaries
                    if (minimum == maximum) {

                        // Displaying fixed amount in table row
                        tvDocPrecio.text = NumberFormatter.formatFloatDecimal(
                            minimum,
                            settings.companyPriceDecimals, false
                        )
                    } else {

                        // Displaying range in table row
                        val minimumText =
                            NumberFormatter.formatFloatDecimal(
                                minimum,
                                settings.companyPriceDecimals, false
                            )
                        val maximumText =
                            NumberFormatter.formatFloatDecimal(
                                maximum,
                                settings.companyPriceDecimals, false
                            )
                        // The range text comes from format_importe_intervalo with the locale from
                        // LocaleUtils, minimum first and maximum second, each formatted with
                        // companyPriceDecimals.
                        val priceText = String.format(
                            LocaleUtils.getLocale(),
                            activity.getString(R.string.format_importe_intervalo),
                            minimumText, maximumText
                        )
                        tvDocPrecio.text = priceText
                    }
                } else {

                    // Displaying amount from local list
                    val price = line.unitPrice
                    // Without a range, or with no items, the line's unit price is shown as stored.
                    tvDocPrecio.text =
                        NumberFormatter.formatFloatDecimal(
                            price,
                            settings.companyPriceDecimals, false
                        )
                }

                // Fill amounts in table row
                tvDocCantidad.text =
                    NumberFormatter.formatFloatDecimal(
                        line.thirdTerm,
                        settings.companyQuantityDecimals, true
                    )
                // The total is line.weight as stored, formatted with the document decimals rather
                // than the price decimals. The quantity above uses companyQuantityDecimals.
                tvDocTotal.text =
                    NumberFormatter.formatDoubleDecimal(line.weight, decimals, false)
            } else {

                // Converting amounts to use high precission math
                val discountPercent = NumberFormatter.floatToBigDecimal(line.ivaRate)
                val surchargePercent = NumberFormatter.floatToBigDecimal(line.reRate)

                // Checking if item amount has to be displayed as range
                if (showRange && itemSpot.size > 0) {

                    // Calculating item tax lines
                    var minimum = BigDecimal.ZERO
                    var maximum = BigDecimal.ZERO
                    val size = itemSpot.size
                    for (i in 0 until size) {
                        // Each item price is converted to BigDecimal before the shares are added,
                        // so the bounds are compared as exact decimals.
                        val basePrice = NumberFormatter.floatToBigDecimal(itemSpot[i].maxValue)
                        var itemPrice = basePrice

                        // Loading document's tax type
                        val taxRecord = document.getTaxExemption(database)
                        // Both shares are taken from the same base price and added, never
                        // compounded, and each is rounded to the document decimals. Example: base
                        // 10, ivaRate 21, reRate 5, decimals 2, both grades positive: 2.10 + 0.50
                        // gives 12.60.
                        if (taxRecord.minGrade > 0f) {
                            val discountAmount = basePrice.multiply(
                                discountPercent.divide(
                                    NumberFormatter.intToBigDecimal(100), 10,
                                    NumberFormatter.roundingMode
                                )
                            ).setScale(decimals, NumberFormatter.roundingMode)
                            itemPrice = itemPrice.add(discountAmount)
                        }
                        if (taxRecord.maxGrade > 0f) {
                            val surchargeAmount = basePrice.multiply(
                                surchargePercent.divide(
                                    NumberFormatter.intToBigDecimal(100), 10,
                                    NumberFormatter.roundingMode
                                )
                            ).setScale(decimals, NumberFormatter.roundingMode)
                            itemPrice = itemPrice.add(surchargeAmount)
                        }
                        if (i == 0) {
                            minimum = itemPrice
                            maximum = itemPrice
                        } else {

                            // Getting if price is lower than minimum
                            if (itemPrice.compareTo(minimum) < 0) {
                                minimum = itemPrice
                            }

                            // Getting if price is upper than maximum
                            if (itemPrice.compareTo(maximum) > 0) {
                                maximum = itemPrice
                            }
                        }
                    }

                    // Checking value of boundaries
                    if (minimum.compareTo(maximum) != 0) {

                        // Displaying range in table row
                        val minimumText =
                            NumberFormatter.formatDecimal(
                                minimum,
                                settings.companyPriceDecimals, false
                            )
                        val maximumText =
                            NumberFormatter.formatDecimal(
                                maximum,
                                settings.companyPriceDecimals, false
                            )
                        val priceText = String.format(
                            LocaleUtils.getLocale(),
                            activity.getString(R.string.format_importe_intervalo),
                            minimumText, maximumText
                        )
                        tvDocPrecio.text = priceText
                    } else {

                        // Displaying fixed amount in table row
                        tvDocPrecio.text =
                            NumberFormatter.formatDecimal(
                                minimum,
                                settings.companyPriceDecimals, false
                            )
                    }
                } else {

                    // Displaying amount from local list with taxes
                    val basePrice = NumberFormatter.floatToBigDecimal(line.unitPrice)
                    // Starts from the unit price; each share is added only when its grade is
                    // positive, so a record with both grades at zero shows the stored price.
                    var price = basePrice

                    // Loading document's tax type
                    val taxRecord = document.getTaxExemption(database)
                    // Same shares and rounding as for the range, applied to line.unitPrice.
                    if (taxRecord.minGrade > 0f) {
                        val discountAmount = basePrice.multiply(
                            discountPercent.divide(
                                NumberFormatter.intToBigDecimal(100), 10,
                                NumberFormatter.roundingMode
                            )
                        ).setScale(decimals, NumberFormatter.roundingMode)
                        price = price.add(discountAmount)
                    }
                    if (taxRecord.maxGrade > 0f) {
                        val surchargeAmount = basePrice.multiply(
                            surchargePercent.divide(
                                NumberFormatter.intToBigDecimal(100), 10,
                                NumberFormatter.roundingMode
                            )
                        ).setScale(decimals, NumberFormatter.roundingMode)
                        price = price.add(surchargeAmount)
                    }
                    tvDocPrecio.text =
                        NumberFormatter.formatDecimal(price, settings.companyPriceDecimals, false)
                }

                // Converting amount to use high precission math
                val baseAmount = NumberFormatter.doubleToBigDecimal(line.weight)
                var amount = baseAmount

                // Loading document's tax type
                val taxRecord = document.getTaxExemption(database)
                if (taxRecord.minGrade > 0f) {
                    val discountAmount = baseAmount.multiply(
                        discountPercent.divide(
                            NumberFormatter.intToBigDecimal(100), 10,
                            NumberFormatter.roundingMode
                        )
                    ).setScale(decimals, NumberFormatter.roundingMode)
                    amount = amount.add(discountAmount)
                }
                if (taxRecord.maxGrade > 0f) {
                    val surchargeAmount = baseAmount.multiply(
                        surchargePercent.divide(
                            NumberFormatter.intToBigDecimal(100), 10,
                            NumberFormatter.roundingMode
                        )
                    ).setScale(decimals, NumberFormatter.roundingMode)
                    amount = amount.add(surchargeAmount)
                }

                // Fill amounts in table row
                tvDocCantidad.text =
                    NumberFormatter.formatFloatDecimal(
                        line.thirdTerm,
                        settings.companyQuantityDecimals, true
                    )
                // The taxed total is formatted with the document decimals, while the taxed price
                // uses companyPriceDecimals.
                tvDocTotal.text = NumberFormatter.formatDecimal(amount, decimals, false)
            }
        } else {
            // When extraInfo holds, the amount cells are cleared but keep their visibility, so the
            // columns stay aligned.
            tvDocCantidad.text = ""
            tvDocPrecio.text = ""
            tvDocTotal.text = ""
        }

        // Checking if discount has to be filled
        if (settings.isDocZeroDiscount || !settings.isDocZeroDiscount && line.percentage != 0f) {

            // Filling discount amount
            val percent = activity.getString(R.string.valor_porcentaje)
            val taxPercent = String.format(
                LocaleUtils.getLocale(),
                percent,
                NumberFormatter.formatFloatDecimal(
                    line.percentage,
                    settings.companyPriceDecimals, true
                )
            )
            // valor_porcentaje is used as a format pattern with the LocaleUtils locale, taking the
            // percentage formatted with companyPriceDecimals.
            tvDocDto.text = taxPercent
            // The discount is made visible here, before the delivery-note rules below. Those rules
            // run afterwards, so they can still hide the cell.
            tvDocDto.visibility = View.VISIBLE
        } else {
            // An empty text keeps the column in place while showing nothing.
            tvDocDto.text = ""
        }

        // Checking if delivery note document has to be filled with detailed information
        if (document.type == 'A') {
            // The same delivery-note rules as in the header, applied to this row's own cells. The
            // activity-level cells were handled once, on the header call.
            if (settings.deliveryNotesValued != null) {
                when (settings.deliveryNotesValued) {
                    "cliente" -> {
                        if (client.mode == 0) {
                            tvDocPrecio.visibility = View.GONE
                            tvDocDto.visibility = View.GONE
                            tvDocTotal.visibility = View.GONE
                        } else if (client.mode == 1) {
                            tvDocDto.visibility = View.GONE
                            tvDocTotal.visibility = View.GONE
                        }
                    }
                    "no" -> {
                        tvDocPrecio.visibility = View.GONE
                        tvDocDto.visibility = View.GONE
                        tvDocTotal.visibility = View.GONE
                    }
                    "precios" -> {
                        tvDocDto.visibility = View.GONE
                        tvDocTotal.visibility = View.GONE
                    }
                }
            }
        }

        // Adding row to table view
        lineTable.addView(lineView)
    }

    /**
     * Adds the document line as a compact/horizontal line to the table.
     * @param activity The activity that holds the table.
     * @param line The document line.
     */
    private fun addCompactRow(activity: AppCompatActivity, line: DocumentLine) {

        // Getting article description
        var articleDescription = line.gradeCode

        // Checking if description has to be filled with empty value
        if (articleDescription == null || articleDescription.isEmpty()) {
            // Same name fallback as the ordinary row.
            articleDescription = activity.getString(R.string.info_sin_nombre)
        }

        // Checking if line has a related tag
        if (line.note != null) {
            articleDescription = "[" + line.note + "] " + articleDescription
        }

        // Filling article sub-line description
        val rowDescription = StringBuilder(articleDescription)
        // Same rule as the ordinary row: no note and zero quantity blank the amounts. Here it also
        // suppresses the bullet that opens the size list.
        val extraInfo = line.note == null && line.thirdTerm == 0f

        // Checking if line has color information
        if (settings.syncProgram != activity.getString(R.string.PROGRAMA_SERVER_AUXILIAR)) {
            if (line.sectionCode != null && line.sectionCode!!
                    .isNotEmpty() && line.sectionCode != "   "
            ) {

                // Adding color description to article description
                var colorDescription = database.findByKey2(line.loadArticleColor(database).color).description
                // Same recasing as the ordinary row: first letter upper case, the rest lower case,
                // in the default locale.
                colorDescription =
                    colorDescription.substring(0, 1).uppercase(Locale.getDefault()) +
                            colorDescription.substring(1).lowercase(Locale.getDefault())
                // Here the color follows a middle dot instead of the parentheses the ordinary row
                // uses. Example: Shirt · Navy blue.
                rowDescription.append(" · ").append(colorDescription)
            }
        }

        // Getting table from view to add document line
        val lineTable = activity.findViewById<TableLayout>(R.id.tblDocDetalles)
        // The row is inflated only after the description text is ready; its cells are filled
        // below.
        val lineLayout =
            if (pdfMode) R.layout.tablerow_linea_documento_pdf else R.layout.tablerow_linea_documento
        val lineView = activity.layoutInflater.inflate(lineLayout, lineTable, false) as TableRow
        if (rowIndex % 2 == 1) {
            if (pdfMode) {
                lineView.setBackgroundColor(
                    ContextCompat.getColor(
                        activity,
                        R.color.light_blue
                    )
                )
            } else {
                lineView.setBackgroundColor(
                    ContextCompat.getColor(
                        activity,
                        R.color.colorBackgroundContainerTerciary
                    )
                )
            }
        }

        // Getting text views and image view to set article details
        val imgItemDocArticulo = lineView.findViewById<ImageView>(R.id.imgItemDocArticulo)
        val tvDocArticulo = lineView.findViewById<TextView>(R.id.tvDocArticulo)
        val tvDocCantidad = lineView.findViewById<TextView>(R.id.tvDocCantidad)
        val tvDocPrecio = lineView.findViewById<TextView>(R.id.tvDocPrecio)
        val tvDocDto = lineView.findViewById<TextView>(R.id.tvDocDto)
        val tvDocTotal = lineView.findViewById<TextView>(R.id.tvDocTotal)

        // Adding font size stored in resources only in pdf mode
        if (pdfMode) {
            tvDocArticulo.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                activity.resources.getDimension(R.dimen.textsize_pdf)
            )
            tvDocCantidad.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                activity.resources.getDimension(R.dimen.textsize_pdf)
            )
            tvDocPrecio.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                activity.resources.getDimension(R.dimen.textsize_pdf)
            )
            tvDocDto.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                activity.resources.getDimension(R.dimen.textsize_pdf)
            )
            tvDocTotal.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                activity.resources.getDimension(R.dimen.textsize_pdf)
            )
        }

        // Show/hide image
        if (settings.isDocShowImages) {
            // Same image lookup order as the ordinary row: the color record's file name first,
            // then the article's image name, else the error drawable.
            imgItemDocArticulo.visibility = View.VISIBLE
            val articleRecord = line.loadArticle(database)
            val articleColorRecord = line.loadArticleColor(database)
            if (articleColorRecord != null && articleColorRecord.imagePath != null) {
                if (File(
                        FileTools.getMinItemsDir(activity.applicationContext)
                                + File(articleColorRecord.imagePath).name
                    ).exists()
                ) {
                    val file = FileTools.getMinItemsDir(activity.applicationContext) +
                            File(articleColorRecord.imagePath).name
                    Picasso.get().load(File(file)).into(imgItemDocArticulo)
                } else {
                    Picasso.get().load(R.drawable.img_photo_error)
                        .into(imgItemDocArticulo)
                }
            } else {
                if (articleRecord != null && articleRecord.imageName != null) {
                    // The path is built once for the existence check and again for loading; both
                    // give the same string.
                    val file =
                        FileTools.getMinItemsDir(activity.applicationContext) + articleRecord.imageName
                    if (File(file).exists()) {
                        val file2 =
                            FileTools.getMinItemsDir(activity.applicationContext) + articleRecord.imageName
                        Picasso.get().load(File(file2)).into(imgItemDocArticulo)
                    } else {
                        Picasso.get().load(R.drawable.img_photo_error)
                            .into(imgItemDocArticulo)
                    }
                } else {
                    Picasso.get().load(R.drawable.img_photo_error).into(imgItemDocArticulo)
                }
            }
        } else {
            imgItemDocArticulo.visibility = View.GONE
        }

        // Getting item quantities from local list
        val itemSpot = line.loadItems(database, false)
        // Everything appended from here until the closing tag is shown in italics.
        rowDescription.append("<i>")
        // A line break and a bullet open the size list only when amounts are shown and items
        // exist.
        if (!extraInfo && itemSpot.size > 0) {
            rowDescription.append("<br/>· ")
        }
        for (index in itemSpot.indices) {

            // Getting item quantity from local list
            val item = itemSpot[index]
            // Items with a zero quantity are skipped. Each other item adds companySizeDesc, its
            // label and its quantity. Example: sizes S with 2 and M with 3 give the size text, S:
            // 2, a bar, then M: 3.
            if (item.minValue != 0f) {

                // Adding articles sizes quantities to article description
                rowDescription.append(settings.companySizeDesc).append(" ")
                    .append(item.label).append(": ")
                    .append(
                        NumberFormatter.formatFloatDecimal(
                            item.minValue,
                            settings.companyQuantityDecimals, true
                        )
                    )
                // The separator depends on the list position, not on whether a later item is
                // shown. When the last items have zero quantity, a trailing separator is left, and
                // the check below removes it.
                if (index < itemSpot.size - 1) {
                    rowDescription.append(" | ")
                }
            }
        }

        // Checking if for loop has finished with separator
        if (rowDescription.length > 2) {
            // A trailing separator is three characters, space, bar, space, so the bar sits at
            // length minus 2, and the last three characters are deleted. Example: text of length L
            // ending in a separator has its bar at L-2 and loses indices L-3 to L-1.
            if (rowDescription[rowDescription.length - 2] == '|') {
                val lastIndex = rowDescription.length - 3
                rowDescription.delete(lastIndex, rowDescription.length)
            }
        }

        // Checking if batch has to be displayed
        if (line.courseName != null && line.courseName!!.isNotEmpty()) {
            val batch =
                activity.getString(R.string.tvDocLoteLabel) + ": " + line.courseName
            val batchDate =
                activity.getString(R.string.tvDocLoteFechaCadLabel) + ": " +
                        if (line.date3 != null) DateUtils.formatNumericDate(
                            line.date3, false,
                            true, true
                        ) else
                            activity.getString(R.string.info_no_valor)
            // The batch bullet uses the same labels and date fallback as the ordinary row,
            // appended after the size list.
            rowDescription.append("<br/>· ").append(batch).append(" - ").append(batchDate)
        }

        // Checking if observation has to be displayed
        if (line.remarks != null && line.remarks!!.isNotEmpty()) {
            rowDescription.append("<br/>· ").append(line.remarks)
        }

        // Adding article description and article sub-line information to table row
        rowDescription.append("</i>")
        // The whole description is parsed as HTML; the note, item labels and remarks are inserted
        // without escaping.
        tvDocArticulo.text = Html.fromHtml(rowDescription.toString())

        // Filling line amounts
        if (!extraInfo) {
            // The quantity uses companyQuantityDecimals with true as the last flag, unlike the
            // price and total, which pass false.
            tvDocCantidad.text = NumberFormatter.formatFloatDecimal(
                line.thirdTerm,
                settings.companyQuantityDecimals, true
            )
            // In total mode the stored unit price and line.weight are shown. This row never shows
            // a price range.
            if (settings.docVatTreatment == "total") {
                tvDocPrecio.text =
                    NumberFormatter.formatFloatDecimal(
                        line.unitPrice,
                        settings.companyPriceDecimals, false
                    )
                tvDocTotal.text =
                    NumberFormatter.formatDoubleDecimal(line.weight, decimals, false)
            } else {

                // Converting amounts to use high precission math
                val basePrice = NumberFormatter.floatToBigDecimal(line.unitPrice)
                val baseAmount = NumberFormatter.doubleToBigDecimal(line.weight)
                var price = basePrice
                var amount = baseAmount

                // Loading document's tax type
                val taxRecord = document.getTaxExemption(database)
                // The shares are rounded separately for the unit price and for the amount, so the
                // shown total need not equal quantity times the shown price. Example: price 10,
                // amount 30, rate 21, decimals 2: shares 2.10 and 6.30, shown as 12.10 and 36.30.
                if (taxRecord.minGrade > 0f) {
                    val discountPercent = NumberFormatter.floatToBigDecimal(line.ivaRate)
                    val discountAmount = basePrice.multiply(
                        discountPercent.divide(
                            NumberFormatter.intToBigDecimal(100), 10,
                            NumberFormatter.roundingMode
                        )
                    ).setScale(decimals, NumberFormatter.roundingMode)
                    val discountAnalytic = baseAmount.multiply(
                        discountPercent.divide(
                            NumberFormatter.intToBigDecimal(100), 10,
                            NumberFormatter.roundingMode
                        )
                    ).setScale(decimals, NumberFormatter.roundingMode)
                    price = price.add(discountAmount)
                    amount = amount.add(discountAnalytic)
                }
                // The reRate share follows the same pattern under maxGrade and is added on top of
                // any ivaRate share already in price and amount.
                if (taxRecord.maxGrade > 0f) {
                    val surchargePercent = NumberFormatter.floatToBigDecimal(line.reRate)
                    val surchargeAmount = basePrice.multiply(
                        surchargePercent.divide(
                            NumberFormatter.intToBigDecimal(100),
                            10, NumberFormatter.roundingMode
                        )
                    ).setScale(decimals, NumberFormatter.roundingMode)
                    val surchargeAnalytic = baseAmount.multiply(
                        surchargePercent.divide(
                            NumberFormatter.intToBigDecimal(100),
                            10, NumberFormatter.roundingMode
                        )
                    ).setScale(decimals, NumberFormatter.roundingMode)
                    price = price.add(surchargeAmount)
                    amount = amount.add(surchargeAnalytic)
                }
                // The price keeps companyPriceDecimals, while the total uses the document
                // decimals.
                tvDocPrecio.text =
                    NumberFormatter.formatDecimal(price, settings.companyPriceDecimals, false)
                tvDocTotal.text = NumberFormatter.formatDecimal(amount, decimals, false)
            }
        } else {
            tvDocCantidad.text = ""
            tvDocPrecio.text = ""
            tvDocTotal.text = ""
        }

        // Checking if discount has to be filled
        if (settings.isDocZeroDiscount || !settings.isDocZeroDiscount && line.percentage != 0f) {

            // Filling discount amount
            val percent = activity.getString(R.string.valor_porcentaje)
            // Same discount format as the ordinary row: valor_porcentaje with the percentage at
            // companyPriceDecimals.
            val taxPercent = String.format(
                LocaleUtils.getLocale(), percent,
                NumberFormatter.formatFloatDecimal(
                    line.percentage,
                    settings.companyPriceDecimals, true
                )
            )
            tvDocDto.text = taxPercent
            tvDocDto.visibility = View.VISIBLE
        } else {
            tvDocDto.text = ""
        }

        // Checking if delivery note document has to be filled with detailed information
        if (document.type == 'A') {
            // The same delivery-note rules hide this compact row's own price, discount and total
            // cells.
            if (settings.deliveryNotesValued != null) {
                when (settings.deliveryNotesValued) {
                    "cliente" -> {
                        if (client.mode == 0) {
                            tvDocPrecio.visibility = View.GONE
                            tvDocDto.visibility = View.GONE
                            tvDocTotal.visibility = View.GONE
                        } else if (client.mode == 1) {
                            tvDocDto.visibility = View.GONE
                            tvDocTotal.visibility = View.GONE
                        }
                    }
                    "no" -> {
                        tvDocPrecio.visibility = View.GONE
                        tvDocDto.visibility = View.GONE
                        tvDocTotal.visibility = View.GONE
                    }
                    "precios" -> {
                        tvDocDto.visibility = View.GONE
                        tvDocTotal.visibility = View.GONE
                    }
                }
            }
        }

        // Adding row to table view
        lineTable.addView(lineView)
    }

    /**
     * Adds the document line as multiple sub-line rows to the table.
     * @param activity The activity that holds the table.
     * @param line The document line.
     */
    private fun addSubLineRows(activity: AppCompatActivity, line: DocumentLine) {

        // Taking item quantities from local list
        val itemSpot = line.loadItems(database, false)
        // With no note and zero quantity, this layout adds no rows at all for the line, though
        // addRow still advances rowIndex.
        val extraInfo = line.note == null && line.thirdTerm == 0f
        var articleDescription = line.gradeCode

        // Checking if description has to be filled with empty value
        if (articleDescription == null || articleDescription.isEmpty()) {
            // Same name and note prefix as the other builders.
            articleDescription = activity.getString(R.string.info_sin_nombre)
        }

        // Checking if line has a related tag
        if (line.note != null) {
            articleDescription = "[" + line.note + "] " + articleDescription
        }

        // Checking if line has color information
        if (settings.syncProgram != activity.getString(R.string.PROGRAMA_SERVER_AUXILIAR)) {
            if (line.sectionCode != null && line.sectionCode!!
                    .isNotEmpty() && line.sectionCode != "   "
            ) {

                // Adding color description to article description
                var colorDescription = database.findByKey2(line.loadArticleColor(database).color).description
                colorDescription =
                    colorDescription.substring(0, 1).uppercase(Locale.getDefault()) +
                            colorDescription.substring(1).lowercase(Locale.getDefault())
                // The color joins with a middle dot, as in the compact row.
                articleDescription += " · $colorDescription"
            }
        }

        // Getting table from view to add document line
        val lineTable = activity.findViewById<TableLayout>(R.id.tblDocDetalles)
        val lineLayout =
            if (pdfMode) R.layout.tablerow_linea_documento_pdf else R.layout.tablerow_linea_documento
        // This inflated row becomes the main row: description, image and, when there are no items,
        // the line's amounts.
        val lineView = activity.layoutInflater.inflate(lineLayout, lineTable, false) as TableRow

        // Getting text views and image view to set article details
        val imgItemDocArticulo = lineView.findViewById<ImageView>(R.id.imgItemDocArticulo)
        val tvDocArticulo = lineView.findViewById<TextView>(R.id.tvDocArticulo)
        val tvDocCantidad = lineView.findViewById<TextView>(R.id.tvDocCantidad)
        val tvDocPrecio = lineView.findViewById<TextView>(R.id.tvDocPrecio)
        val tvDocDto = lineView.findViewById<TextView>(R.id.tvDocDto)
        val tvDocTotal = lineView.findViewById<TextView>(R.id.tvDocTotal)

        // Adding font size stored in resources only in pdf mode
        if (pdfMode) {
            tvDocArticulo.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                activity.resources.getDimension(R.dimen.textsize_pdf)
            )
            tvDocCantidad.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                activity.resources.getDimension(R.dimen.textsize_pdf)
            )
            tvDocPrecio.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                activity.resources.getDimension(R.dimen.textsize_pdf)
            )
            tvDocDto.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                activity.resources.getDimension(R.dimen.textsize_pdf)
            )
            tvDocTotal.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                activity.resources.getDimension(R.dimen.textsize_pdf)
            )
        }

        // Lines without tag and quantity are not displayed in this layout
        if (!extraInfo) {

            // Adding main article row
            tvDocArticulo.text = Html.fromHtml(articleDescription)
            // The main row is added before its background and image are set. The changes below
            // still show, because they apply to the same view object already in the table.
            lineTable.addView(lineView)

            // The main row gets the alternate background; this spare row is not added to the table
            val spareLayout =
                if (pdfMode) R.layout.tablerow_linea_documento_pdf else R.layout.tablerow_linea_documento
            val spareRow =
                activity.layoutInflater.inflate(spareLayout, lineTable, false) as TableRow
            // The alternate tint goes on lineView, the main row already in the table, under the
            // same parity rule as the other builders.
            if (rowIndex % 2 == 1) {
                if (pdfMode) {
                    lineView.setBackgroundColor(
                        ContextCompat.getColor(
                            activity,
                            R.color.light_blue
                        )
                    )
                } else {
                    lineView.setBackgroundColor(
                        ContextCompat.getColor(
                            activity,
                            R.color.colorBackgroundContainerTerciary
                        )
                    )
                }
            }

            // Show/hide image
            if (settings.isDocShowImages) {
                // Only the main row shows an image; size and batch rows hide theirs. The lookup
                // order is the same as in the ordinary row.
                imgItemDocArticulo.visibility = View.VISIBLE
                val articleRecord = line.loadArticle(database)
                val articleColorRecord = line.loadArticleColor(database)
                if (articleColorRecord != null && articleColorRecord.imagePath != null
                ) {
                    if (File(
                            FileTools.getMinItemsDir(activity.applicationContext)
                                    + File(articleColorRecord.imagePath).name
                        ).exists()
                    ) {
                        val file = FileTools.getMinItemsDir(activity.applicationContext) +
                                File(articleColorRecord.imagePath).name
                        Picasso.get().load(File(file)).into(imgItemDocArticulo)
                    } else {
                        Picasso.get().load(R.drawable.img_photo_error)
                            .into(imgItemDocArticulo)
                    }
                } else {
                    if (articleRecord != null && articleRecord.imageName != null
                    ) {
                        if (File(
                                FileTools.getMinItemsDir(activity.applicationContext)
                                        + articleRecord.imageName
                            ).exists()
                        ) {
                            val file = FileTools.getMinItemsDir(activity.applicationContext) +
                                    articleRecord.imageName
                            Picasso.get().load(File(file)).into(imgItemDocArticulo)
                        } else {
                            Picasso.get().load(R.drawable.img_photo_error)
                                .into(imgItemDocArticulo)
                        }
                    } else {
                        Picasso.get().load(R.drawable.img_photo_error).into(imgItemDocArticulo)
                    }
                }
            } else {
                imgItemDocArticulo.visibility = View.GONE
            }

            // With items, the main row's amount cells become INVISIBLE, which keeps their column
            // space while the amounts move to one row per size.
            if (itemSpot != null && itemSpot.size > 0) {

                // Amounts are shown in the item rows
                tvDocCantidad.visibility = View.INVISIBLE
                tvDocPrecio.visibility = View.INVISIBLE
                tvDocDto.visibility = View.INVISIBLE
                tvDocTotal.visibility = View.INVISIBLE
                val size = itemSpot.size
                for (i in 0 until size) {

                    // Getting item quantity list
                    val item = itemSpot[i]
                    // One row per item with a non-zero quantity; items at zero add nothing.
                    if (item.minValue != 0f) {

                        // Table row
                        val itemLayout =
                            if (pdfMode) R.layout.tablerow_linea_documento_pdf else R.layout.tablerow_linea_documento
                        // Each size row is inflated fresh from the same layout pair as the main
                        // row.
                        val line3 = activity.layoutInflater.inflate(
                            itemLayout, lineTable, false
                        ) as TableRow
                        // Size rows take the same parity as the main row, so a tinted line stays
                        // tinted across all its sub-rows.
                        if (rowIndex % 2 == 1) {
                            if (pdfMode) {
                                line3.setBackgroundColor(
                                    ContextCompat.getColor(
                                        activity,
                                        R.color.light_blue
                                    )
                                )
                            } else {
                                line3.setBackgroundColor(
                                    ContextCompat.getColor(
                                        activity,
                                        R.color.colorBackgroundContainerTerciary
                                    )
                                )
                            }
                        }

                        // Hiding image
                        val imgItemDocArticulo4 =
                            line3.findViewById<ImageView>(R.id.imgItemDocArticulo)
                        // Size rows carry no image, so the picture appears once per line. Their
                        // description cell shows a bullet and, in italics, companySizeDesc, the
                        // item label and its quantity, and the quantity cell repeats the same
                        // number.
                        imgItemDocArticulo4.visibility = View.GONE

                        // Getting text views with information
                        val tvDocArticulo4 = line3.findViewById<TextView>(R.id.tvDocArticulo)
                        val tvDocCantidad4 = line3.findViewById<TextView>(R.id.tvDocCantidad)
                        val tvDocPrecio4 = line3.findViewById<TextView>(R.id.tvDocPrecio)
                        val tvDocDto4 = line3.findViewById<TextView>(R.id.tvDocDto)
                        val tvDocTotal4 = line3.findViewById<TextView>(R.id.tvDocTotal)

                        // Adding font size stored in resources only in pdf mode
                        if (pdfMode) {
                            tvDocArticulo4.setTextSize(
                                TypedValue.COMPLEX_UNIT_PX,
                                activity.resources.getDimension(R.dimen.textsize_pdf)
                            )
                            tvDocCantidad4.setTextSize(
                                TypedValue.COMPLEX_UNIT_PX,
                                activity.resources.getDimension(R.dimen.textsize_pdf)
                            )
                            tvDocPrecio4.setTextSize(
                                TypedValue.COMPLEX_UNIT_PX,
                                activity.resources.getDimension(R.dimen.textsize_pdf)
                            )
                            tvDocDto4.setTextSize(
                                TypedValue.COMPLEX_UNIT_PX,
                                activity.resources.getDimension(R.dimen.textsize_pdf)
                            )
                            tvDocTotal4.setTextSize(
                                TypedValue.COMPLEX_UNIT_PX,
                                activity.resources.getDimension(R.dimen.textsize_pdf)
                            )
                        }

                        // Displaying item size and quantity
                        tvDocArticulo4.text = Html.fromHtml(
                            "· <i>" + settings.companySizeDesc + " " + item.label + ": " +
                                    NumberFormatter.formatFloatDecimal(
                                        item.minValue,
                                        settings.companyQuantityDecimals, true
                                    ) + "</i>"
                        )

                        // Fill amounts quantity in table row
                        tvDocCantidad4.text =
                            NumberFormatter.formatFloatDecimal(
                                item.minValue,
                                settings.companyQuantityDecimals, true
                            )
                        // For each size, the price comes from item.maxValue and the total from
                        // item.threshold. In total mode they are shown as stored.
                        if (settings.docVatTreatment == "total") {
                            tvDocPrecio4.text =
                                NumberFormatter.formatFloatDecimal(
                                    item.maxValue,
                                    settings.companyPriceDecimals, false
                                )
                            tvDocTotal4.text =
                                NumberFormatter.formatDoubleDecimal(
                                    item.threshold,
                                    decimals, false
                                )
                        } else {

                            // Converting amounts to use high precission math
                            val basePrice = NumberFormatter.floatToBigDecimal(item.maxValue)
                            val baseAmount = NumberFormatter.doubleToBigDecimal(item.threshold)
                            var price = basePrice
                            var amount = baseAmount

                            // Loading document's tax type
                            val taxRecord = document.getTaxExemption(database)
                            // Shares use the line's ivaRate and reRate but the item's own price
                            // and amount, each rounded to the document decimals. Example: item
                            // price 10, amount 20, rate 21, decimals 2: shown as 12.10 and 24.20.
                            if (taxRecord.minGrade > 0f) {
                                val discountPercent =
                                    NumberFormatter.floatToBigDecimal(line.ivaRate)
                                val discountAmount =
                                    basePrice.multiply(
                                        discountPercent.divide(
                                            NumberFormatter.intToBigDecimal(
                                                100
                                            ), 10,
                                            NumberFormatter.roundingMode
                                        )
                                    ).setScale(decimals, NumberFormatter.roundingMode)
                                val discountAnalytic =
                                    baseAmount.multiply(
                                        discountPercent.divide(
                                            NumberFormatter.intToBigDecimal(
                                                100
                                            ), 10,
                                            NumberFormatter.roundingMode
                                        )
                                    ).setScale(decimals, NumberFormatter.roundingMode)
                                price = price.add(discountAmount)
                                amount = amount.add(discountAnalytic)
                            }
                            if (taxRecord.maxGrade > 0f) {
                                val surchargePercent =
                                    NumberFormatter.floatToBigDecimal(line.reRate)
                                val surchargeAmount =
                                    basePrice.multiply(
                                        surchargePercent.divide(
                                            NumberFormatter.intToBigDecimal(
                                                100
                                            ), 10,
                                            NumberFormatter.roundingMode
                                        )
                                    ).setScale(decimals, NumberFormatter.roundingMode)
                                val surchargeAnalytic =
                                    baseAmount.multiply(
                                        surchargePercent.divide(
                                            NumberFormatter.intToBigDecimal(
                                                100
                                            ), 10,
                                            NumberFormatter.roundingMode
                                        )
                                    ).setScale(decimals, NumberFormatter.roundingMode)
                                price = price.add(surchargeAmount)
                                amount = amount.add(surchargeAnalytic)
                            }
                            tvDocPrecio4.text =
                                NumberFormatter.formatDecimal(
                                    price,
                                    settings.companyPriceDecimals, false
                                )
                            tvDocTotal4.text =
                                NumberFormatter.formatDecimal(amount, decimals, false)
                        }
                        // Every size row repeats line.percentage in its discount cell, under the
                        // same condition as the other builders.
                        if (settings.isDocZeroDiscount || !settings.isDocZeroDiscount && line.percentage != 0f) {

                            // Filling discount amount
                            val percent = activity.getString(R.string.valor_porcentaje)
                            // The discount text is formatted like the main row's, with
                            // valor_porcentaje and companyPriceDecimals.
                            tvDocDto4.text = String.format(
                                LocaleUtils.getLocale(), percent,
                                NumberFormatter.formatFloatDecimal(
                                    line.percentage,
                                    settings.companyPriceDecimals, true
                                )
                            )
                            tvDocDto4.visibility = View.VISIBLE
                        } else {
                            tvDocDto4.text = ""
                        }

                        // Checking if delivery note document has to be filled with detailed information
                        if (document.type == 'A') {
                            // The delivery-note hiding is applied row by row, so each size row
                            // follows the same column rules as a single-row line would.
                            if (settings.deliveryNotesValued != null) {
                                when (settings.deliveryNotesValued) {
                                    "cliente" -> {
                                        if (client.mode == 0) {
                                            tvDocPrecio4.visibility = View.GONE
                                            tvDocDto4.visibility = View.GONE
                                            tvDocTotal4.visibility = View.GONE
                                        } else if (client.mode == 1) {
                                            tvDocDto4.visibility = View.GONE
                                            tvDocTotal4.visibility = View.GONE
                                        }
                                    }
                                    "no" -> {
                                        tvDocPrecio4.visibility = View.GONE
                                        tvDocDto4.visibility = View.GONE
                                        tvDocTotal4.visibility = View.GONE
                                    }
                                    "precios" -> {
                                        tvDocDto4.visibility = View.GONE
                                        tvDocTotal4.visibility = View.GONE
                                    }
                                }
                            }
                        }

                        // Adding row to table view
                        lineTable.addView(line3)
                    }
                }
            } else {

                // Fill amounts quantity in table row
                tvDocCantidad.text = NumberFormatter.formatFloatDecimal(
                    line.thirdTerm,
                    settings.companyQuantityDecimals, true
                )

                // Fill amounts in table row
                if (settings.docVatTreatment == "total") {
                    // With no items, the main row shows the line's stored unit price and weight in
                    // total mode, as the compact row does.
                    tvDocPrecio.text =
                        NumberFormatter.formatFloatDecimal(
                            line.unitPrice,
                            settings.companyPriceDecimals,
                            false
                        )
                    tvDocTotal.text =
                        NumberFormatter.formatDoubleDecimal(line.weight, decimals, false)
                } else {

                    // Converting amounts to use high precission math
                    val basePrice = NumberFormatter.floatToBigDecimal(line.unitPrice)
                    val baseAmount = NumberFormatter.doubleToBigDecimal(line.weight)
                    var price = basePrice
                    var amount = baseAmount

                    // Loading document's tax type
                    val taxRecord = document.getTaxExemption(database)
                    // Otherwise the shares are rounded separately for price and amount, exactly as
                    // in the compact row.
                    if (taxRecord.minGrade > 0f) {
                        val discountPercent = NumberFormatter.floatToBigDecimal(line.ivaRate)
                        val discountAmount = basePrice.multiply(
                            discountPercent.divide(
                                NumberFormatter.intToBigDecimal(100), 10,
                                NumberFormatter.roundingMode
                            )
                        ).setScale(decimals, NumberFormatter.roundingMode)
                        val discountAnalytic = baseAmount.multiply(
                            discountPercent.divide(
                                NumberFormatter.intToBigDecimal(100), 10,
                                NumberFormatter.roundingMode
                            )
                        ).setScale(decimals, NumberFormatter.roundingMode)
                        price = price.add(discountAmount)
                        amount = amount.add(discountAnalytic)
                    }
                    if (taxRecord.maxGrade > 0f) {
                        val surchargePercent = NumberFormatter.floatToBigDecimal(line.reRate)
                        val surchargeAmount = basePrice.multiply(
                            surchargePercent.divide(
                                NumberFormatter.intToBigDecimal(100), 10,
                                NumberFormatter.roundingMode
                            )
                        ).setScale(decimals, NumberFormatter.roundingMode)
                        val surchargeAnalytic = baseAmount.multiply(
                            surchargePercent.divide(
                                NumberFormatter.intToBigDecimal(100), 10,
                                NumberFormatter.roundingMode
                            )
                        ).setScale(decimals, NumberFormatter.roundingMode)
                        price = price.add(surchargeAmount)
                        amount = amount.add(surchargeAnalytic)
                    }
                    tvDocPrecio.text =
                        NumberFormatter.formatDecimal(price, settings.companyPriceDecimals, false)
                    // Totals use the document decimals; prices use companyPriceDecimals.
                    tvDocTotal.text = NumberFormatter.formatDecimal(amount, decimals, false)
                }
                if (settings.isDocZeroDiscount || !settings.isDocZeroDiscount && line.percentage != 0f) {

                    // Filling discount amount
                    val percent = activity.getString(R.string.valor_porcentaje)
                    // The discount percentage for a line without items, formatted like the other
                    // builders.
                    tvDocDto.text = String.format(
                        LocaleUtils.getLocale(), percent,
                        NumberFormatter.formatFloatDecimal(
                            line.percentage,
                            settings.companyPriceDecimals, true
                        )
                    )
                    tvDocDto.visibility = View.VISIBLE
                } else {
                    // Here an absent discount also makes the cell INVISIBLE, where the other
                    // builders only clear its text.
                    tvDocDto.visibility = View.INVISIBLE
                    tvDocDto.text = ""
                }

                // The delivery-note rules run last, so they override the visibility set for the
                // discount cell just above.
                if (document.type == 'A') {
                    if (settings.deliveryNotesValued != null) {
                        when (settings.deliveryNotesValued) {
                            "cliente" -> {
                                if (client.mode == 0) {
                                    tvDocPrecio.visibility = View.GONE
                                    tvDocDto.visibility = View.GONE
                                    tvDocTotal.visibility = View.GONE
                                } else if (client.mode == 1) {
                                    tvDocDto.visibility = View.GONE
                                    tvDocTotal.visibility = View.GONE
                                }
                            }
                            "no" -> {
                                tvDocPrecio.visibility = View.GONE
                                tvDocDto.visibility = View.GONE
                                tvDocTotal.visibility = View.GONE
                            }
                            "precios" -> {
                                tvDocDto.visibility = View.GONE
                                tvDocTotal.visibility = View.GONE
                            }
                        }
                    }
                }
            }

            // Adding batch and observation data
            if (line.remarks != null && line.remarks!!
                    .isNotEmpty() || line.courseName != null && line.courseName!!
                    .isNotEmpty()
            ) {

                // Table row
                val itemLayout2 =
                    if (pdfMode) R.layout.tablerow_linea_documento_pdf else R.layout.tablerow_linea_documento
                // The extra row appears when remarks or courseName is non-empty. Because && binds
                // tighter than ||, each null check pairs with its own emptiness test.
                val line2 =
                    activity.layoutInflater.inflate(itemLayout2, lineTable, false) as TableRow
                // It takes the line's parity, like the main row and the size rows.
                if (rowIndex % 2 == 1) {
                    if (pdfMode) {
                        line2.setBackgroundColor(
                            ContextCompat.getColor(
                                activity,
                                R.color.light_blue
                            )
                        )
                    } else {
                        line2.setBackgroundColor(
                            ContextCompat.getColor(
                                activity,
                                R.color.colorBackgroundContainerTerciary
                            )
                        )
                    }
                }

                // Hiding image
                val imgItemDocArticulo2 =
                    line2.findViewById<ImageView>(R.id.imgItemDocArticulo)
                imgItemDocArticulo2.visibility = View.GONE

                // Getting text views to set article details
                val tvDocArticulo2 = line2.findViewById<TextView>(R.id.tvDocArticulo)
                // Only the description cell is shown; the four amount cells are GONE, and the
                // image is hidden above.
                tvDocArticulo2.visibility = View.VISIBLE
                val tvDocCantidad2 = line2.findViewById<TextView>(R.id.tvDocCantidad)
                tvDocCantidad2.visibility = View.GONE
                val tvDocPrecio2 = line2.findViewById<TextView>(R.id.tvDocPrecio)
                tvDocPrecio2.visibility = View.GONE
                val tvDocDto2 = line2.findViewById<TextView>(R.id.tvDocDto)
                tvDocDto2.visibility = View.GONE
                val tvDocTotal2 = line2.findViewById<TextView>(R.id.tvDocTotal)
                tvDocTotal2.visibility = View.GONE

                // Add font size stored in resources only in pdf mode
                if (pdfMode) {
                    tvDocArticulo2.setTextSize(
                        TypedValue.COMPLEX_UNIT_PX,
                        activity.resources.getDimension(R.dimen.textsize_pdf)
                    )
                    tvDocCantidad2.setTextSize(
                        TypedValue.COMPLEX_UNIT_PX,
                        activity.resources.getDimension(R.dimen.textsize_pdf)
                    )
                    tvDocPrecio2.setTextSize(
                        TypedValue.COMPLEX_UNIT_PX,
                        activity.resources.getDimension(R.dimen.textsize_pdf)
                    )
                    tvDocDto2.setTextSize(
                        TypedValue.COMPLEX_UNIT_PX,
                        activity.resources.getDimension(R.dimen.textsize_pdf)
                    )
                    tvDocTotal2.setTextSize(
                        TypedValue.COMPLEX_UNIT_PX,
                        activity.resources.getDimension(R.dimen.textsize_pdf)
                    )
                }

                // Checking if batch has to be displayed
                var articleDescription4 = "<i>"
                // batchText records whether a batch was written, so remarks get a line break only
                // when something precedes them. Example: remarks alone give an italic bullet with
                // the remarks; batch and remarks are split by a break.
                var batchText = ""
                if (line.courseName != null && line.courseName!!.isNotEmpty()) {
                    val batchDate =
                        activity.getString(R.string.tvDocLoteFechaCadLabel) + ": " +
                                if (line.date3 != null) DateUtils.formatNumericDate(
                                    line.date3, false,
                                    true, true
                                ) else
                                    activity.getString(R.string.info_no_valor)
                    // The batch bullet joins the batch label and courseName with the expiry text
                    // built just above.
                    batchText = "· " + activity.getString(R.string.tvDocLoteLabel) +
                            ": " + line.courseName + " - " + batchDate
                    articleDescription4 += batchText
                }

                // Checking if observation has to be displayed
                if (line.remarks != null && line.remarks!!.isNotEmpty()
                ) {
                    // The line break is added only after a batch bullet, so the cell never starts
                    // with an empty line.
                    if (batchText.isNotEmpty()) {
                        articleDescription4 += "<br/>"
                    }
                    articleDescription4 += "· " + line.remarks
                }
                articleDescription4 += "</i>"
                // The whole text is one italic span, parsed with the one-argument fromHtml.
                tvDocArticulo2.text = Html.fromHtml(articleDescription4)

                // Adding table row
                lineTable.addView(line2)
            }
        }
    }

    /**
     * Adds the document line as multiple special rows to the table.
     * @param activity The activity that holds the table.
     * @param line The document line.
     */
    private fun addGroupedRows(activity: AppCompatActivity, line: DocumentLine) {

        // Taking item quantities from local list
        val itemSpot = line.loadItems(database, false)
        // No note and zero quantity send the line to the single-row branch at the end, where its
        // amount cells are cleared.
        val extraInfo = line.note == null && line.thirdTerm == 0f

        // Getting table from view to add document line
        val lineTable = activity.findViewById<TableLayout>(R.id.tblDocDetalles)
        val lineLayout =
            if (pdfMode) R.layout.tablerow_linea_documento_pdf else R.layout.tablerow_linea_documento
        val lineView = activity.layoutInflater.inflate(lineLayout, lineTable, false) as TableRow

        // Getting text views and image view to set article details
        val imgItemDocArticulo = lineView.findViewById<ImageView>(R.id.imgItemDocArticulo)
        val tvDocArticulo = lineView.findViewById<TextView>(R.id.tvDocArticulo)
        val tvDocCantidad = lineView.findViewById<TextView>(R.id.tvDocCantidad)
        val tvDocPrecio = lineView.findViewById<TextView>(R.id.tvDocPrecio)
        val tvDocDto = lineView.findViewById<TextView>(R.id.tvDocDto)
        val tvDocTotal = lineView.findViewById<TextView>(R.id.tvDocTotal)

        // Adding font size stored in resources only in pdf mode
        if (pdfMode) {
            tvDocArticulo.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                activity.resources.getDimension(R.dimen.textsize_pdf)
            )
            tvDocCantidad.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                activity.resources.getDimension(R.dimen.textsize_pdf)
            )
            tvDocPrecio.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                activity.resources.getDimension(R.dimen.textsize_pdf)
            )
            tvDocDto.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                activity.resources.getDimension(R.dimen.textsize_pdf)
            )
            tvDocTotal.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                activity.resources.getDimension(R.dimen.textsize_pdf)
            )
        }

        // Show/hide image
        if (settings.isDocShowImages) {
            // The image is set only on lineView, which reaches the table only as the header row or
            // in the single-row branch.
            imgItemDocArticulo.visibility = View.VISIBLE
            val articleRecord = line.loadArticle(database)
            val articleColorRecord = line.loadArticleColor(database)
            if (articleColorRecord != null && articleColorRecord.imagePath != null) {
                if (File(
                        FileTools.getMinItemsDir(activity.applicationContext)
                                + File(articleColorRecord.imagePath).name
                    ).exists()
                ) {
                    val file = FileTools.getMinItemsDir(activity.applicationContext) +
                            File(articleColorRecord.imagePath).name
                    Picasso.get().load(File(file))
                        .into(imgItemDocArticulo)
                } else {
                    Picasso.get().load(R.drawable.img_photo_error)
                        .into(imgItemDocArticulo)
                }
            } else {
                if (articleRecord != null && articleRecord.imageName != null) {
                    if (File(
                            FileTools.getMinItemsDir(activity.applicationContext)
                                    + articleRecord.imageName
                        ).exists()
                    ) {
                        val file = FileTools.getMinItemsDir(activity.applicationContext) +
                                articleRecord.imageName
                        Picasso.get().load(File(file)).into(imgItemDocArticulo)
                    } else {
                        Picasso.get().load(R.drawable.img_photo_error)
                            .into(imgItemDocArticulo)
                    }
                } else {
                    Picasso.get().load(R.drawable.img_photo_error).into(imgItemDocArticulo)
                }
            }
        } else {
            imgItemDocArticulo.visibility = View.GONE
        }

        // Setting alternate background
        if (rowIndex % 2 == 1) {
            if (pdfMode) {
                lineView.setBackgroundColor(
                    ContextCompat.getColor(
                        activity,
                        R.color.light_blue
                    )
                )
            } else {
                lineView.setBackgroundColor(
                    ContextCompat.getColor(
                        activity,
                        R.color.colorBackgroundContainerTerciary
                    )
                )
            }
        }
        // Set when a separate header row is added. It decides whether the item at index 0 repeats
        // the full description.
        var multiRow = false

        // Filling line amounts
        if (!extraInfo && itemSpot != null && itemSpot.size > 0) {

            // Counting items with quantity and without description
            var flag = 0

            // Taking item quantities from local list
            if (settings.syncProgram == activity.getString(R.string.PROGRAMA_SERVER_AUXILIAR)) {
                // Only for this sync program are unlabelled items counted; for any other program
                // flag stays 0.
                val size = itemSpot.size
                for (i in 0 until size) {

                    // Getting item quantity list
                    val item = itemSpot[i]
                    if (item.minValue != 0f) {

                        // Checking if item description has to be filled
                        if (item.label == null || item.label!!
                                .isEmpty()
                        ) {
                            // Counts items that have a quantity but a null or empty label.
                            flag += 1
                        }
                    }
                }
            }

            // Checking if number of items is only one
            if (flag != 1) {
                // Any count other than exactly one adds a header row with the description and
                // hidden amount cells. Example: three labelled items give 0, so the header row
                // appears; a single unlabelled item with a quantity gives 1, and the size row at
                // index 0 carries the description instead.
                multiRow = true
                tvDocCantidad.visibility = View.GONE
                tvDocPrecio.visibility = View.GONE
                tvDocDto.visibility = View.GONE
                tvDocTotal.visibility = View.GONE
                // The header text uses the same name fallback and note prefix as the other
                // builders.
                var articleDescription4 = line.gradeCode
                if (articleDescription4 == null || articleDescription4.isEmpty()) {
                    articleDescription4 = activity.getString(R.string.info_sin_nombre)
                }
                if (line.note != null) {
                    articleDescription4 = "[" + line.note + "] " + articleDescription4
                }
                // The header text is set as plain text, without fromHtml or a color suffix, unlike
                // the size rows below.
                tvDocArticulo.text = articleDescription4

                // Adding table row
                lineTable.addView(lineView)
            }

            // Taking item quantities from local list
            val size = itemSpot.size
            // The size loop runs whether or not the header row was added.
            for (i in 0 until size) {

                // Getting item quantity list
                val item = itemSpot[i]
                // One row per item with a non-zero quantity, each with its own price, total and
                // discount.
                if (item.minValue != 0f) {
                    val itemLayout =
                        if (pdfMode) R.layout.tablerow_linea_documento_pdf else R.layout.tablerow_linea_documento
                    val line2 =
                        activity.layoutInflater.inflate(itemLayout, lineTable, false) as TableRow
                    // Size rows share the line's parity, so the header and every size row get the
                    // same background.
                    if (rowIndex % 2 == 1) {
                        if (pdfMode) {
                            line2.setBackgroundColor(
                                ContextCompat.getColor(
                                    activity,
                                    R.color.light_blue
                                )
                            )
                        } else {
                            line2.setBackgroundColor(
                                ContextCompat.getColor(
                                    activity,
                                    R.color.colorBackgroundContainerTerciary
                                )
                            )
                        }
                    }

                    // Hiding image
                    val imgItemDocArticulo2 =
                        line2.findViewById<ImageView>(R.id.imgItemDocArticulo)
                    // Size rows show no image; every amount cell is made visible here before the
                    // delivery-note rules below decide which stay.
                    imgItemDocArticulo2.visibility = View.GONE

                    // Getting text views to set article details
                    val tvDocArticulo2 = line2.findViewById<TextView>(R.id.tvDocArticulo)
                    tvDocArticulo2.visibility = View.VISIBLE
                    val tvDocCantidad2 = line2.findViewById<TextView>(R.id.tvDocCantidad)
                    tvDocCantidad2.visibility = View.VISIBLE
                    val tvDocPrecio2 = line2.findViewById<TextView>(R.id.tvDocPrecio)
                    tvDocPrecio2.visibility = View.VISIBLE
                    val tvDocDto2 = line2.findViewById<TextView>(R.id.tvDocDto)
                    tvDocDto2.visibility = View.VISIBLE
                    val tvDocTotal2 = line2.findViewById<TextView>(R.id.tvDocTotal)
                    tvDocTotal2.visibility = View.VISIBLE

                    // Adding font size stored in resources only in pdf mode
                    if (pdfMode) {
                        tvDocArticulo2.setTextSize(
                            TypedValue.COMPLEX_UNIT_PX,
                            activity.resources.getDimension(R.dimen.textsize_pdf)
                        )
                        tvDocCantidad2.setTextSize(
                            TypedValue.COMPLEX_UNIT_PX,
                            activity.resources.getDimension(R.dimen.textsize_pdf)
                        )
                        tvDocPrecio2.setTextSize(
                            TypedValue.COMPLEX_UNIT_PX,
                            activity.resources.getDimension(R.dimen.textsize_pdf)
                        )
                        tvDocDto2.setTextSize(
                            TypedValue.COMPLEX_UNIT_PX,
                            activity.resources.getDimension(R.dimen.textsize_pdf)
                        )
                        tvDocTotal2.setTextSize(
                            TypedValue.COMPLEX_UNIT_PX,
                            activity.resources.getDimension(R.dimen.textsize_pdf)
                        )
                    }

                    // Filling article information to article description
                    var articleDescription2: String
                    // Without a header row, the item at index 0 carries the full description.
                    // Otherwise each row shows a bracket tag of note and label, or nothing when
                    // the note is null. Example: note N1, label M gives [N1-M].
                    articleDescription2 = if (i == 0 && !multiRow) {
                        var description = line.gradeCode
                        if (description == null || description.isEmpty()) {
                            description = activity.getString(R.string.info_sin_nombre)
                        }
                        if (line.note != null) {
                            description = "[" + line.note + "] " + description
                        }
                        description!!
                    } else {
                        // With a header row, an item without a note starts from an empty
                        // description, so only a color suffix can appear in its cell.
                        if (line.note != null) "[" + line.note + "-" + item.label + "] " else ""
                    }

                    // Checking if line has color information
                    if (settings.syncProgram != activity.getString(R.string.PROGRAMA_SERVER_AUXILIAR)) {
                        if (line.sectionCode != null && line.sectionCode!!
                                .isNotEmpty() && line.sectionCode != "   "
                        ) {

                            // Adding color description to article description
                            var colorDescription =
                                database.findByKey2(line.loadArticleColor(database).color).description
                            colorDescription =
                                colorDescription.substring(0, 1).uppercase(Locale.getDefault()) +
                                        colorDescription.substring(1).lowercase(Locale.getDefault())
                            // The color is appended directly, with no separator. Example: [N1-M]
                            // followed by Red gives [N1-M] Red.
                            articleDescription2 += colorDescription
                        }
                    }

                    // Table row
                    tvDocArticulo2.text = Html.fromHtml(articleDescription2)

                    // Fill amounts quantity in table row
                    tvDocCantidad2.text =
                        NumberFormatter.formatFloatDecimal(
                            item.minValue,
                            settings.companyQuantityDecimals, true
                        )

                    // Fill amounts in table row
                    tvDocPrecio2.text =
                        NumberFormatter.formatFloatDecimal(
                            item.maxValue,
                            settings.companyPriceDecimals, false
                        )
                    // The price set just above is overwritten in both branches: total mode writes
                    // the same value again, and any other mode replaces it with the taxed price.
                    if (settings.docVatTreatment == "total") {
                        tvDocPrecio2.text =
                            NumberFormatter.formatFloatDecimal(
                                item.maxValue,
                                settings.companyPriceDecimals, false
                            )
                        // The size total is item.threshold, formatted with the document decimals.
                        tvDocTotal2.text =
                            NumberFormatter.formatDoubleDecimal(item.threshold, decimals, false)
                    } else {

                        // Converting amounts to use high precission math
                        val basePrice = NumberFormatter.floatToBigDecimal(item.maxValue)
                        val baseAmount = NumberFormatter.doubleToBigDecimal(item.threshold)
                        var price = basePrice
                        var amount = baseAmount

                        // Loading document's tax type
                        val taxRecord = document.getTaxExemption(database)
                        // Per-size shares work as in addSubLineRows: the line's rates on the
                        // item's price and amount, each rounded to the document decimals.
                        if (taxRecord.minGrade > 0f) {
                            val discountPercent =
                                NumberFormatter.floatToBigDecimal(line.ivaRate)
                            val discountAmount =
                                basePrice.multiply(
                                    discountPercent.divide(
                                        NumberFormatter.intToBigDecimal(
                                            100
                                        ), 10,
                                        NumberFormatter.roundingMode
                                    )
                                ).setScale(decimals, NumberFormatter.roundingMode)
                            val discountAnalytic =
                                baseAmount.multiply(
                                    discountPercent.divide(
                                        NumberFormatter.intToBigDecimal(
                                            100
                                        ), 10,
                                        NumberFormatter.roundingMode
                                    )
                                ).setScale(decimals, NumberFormatter.roundingMode)
                            price = price.add(discountAmount)
                            amount = amount.add(discountAnalytic)
                        }
                        if (taxRecord.maxGrade > 0f) {
                            val surchargePercent =
                                NumberFormatter.floatToBigDecimal(line.reRate)
                            val surchargeAmount =
                                basePrice.multiply(
                                    surchargePercent.divide(
                                        NumberFormatter.intToBigDecimal(
                                            100
                                        ), 10,
                                        NumberFormatter.roundingMode
                                    )
                                ).setScale(decimals, NumberFormatter.roundingMode)
                            val surchargeAnalytic =
                                baseAmount.multiply(
                                    surchargePercent.divide(
                                        NumberFormatter.intToBigDecimal(
                                            100
                                        ), 10,
                                        NumberFormatter.roundingMode
                                    )
                                ).setScale(decimals, NumberFormatter.roundingMode)
                            price = price.add(surchargeAmount)
                            amount = amount.add(surchargeAnalytic)
                        }
                        tvDocPrecio2.text =
                            NumberFormatter.formatDecimal(
                                price,
                                settings.companyPriceDecimals, false
                            )
                        tvDocTotal2.text =
                            NumberFormatter.formatDecimal(amount, decimals, false)
                    }
                    // Every size row repeats the line's discount percentage under the usual
                    // condition.
                    if (settings.isDocZeroDiscount || !settings.isDocZeroDiscount && line.percentage != 0f) {

                        // Filling discount amount
                        val percent = activity.getString(R.string.valor_porcentaje)
                        tvDocDto2.text = String.format(
                            LocaleUtils.getLocale(), percent,
                            NumberFormatter.formatFloatDecimal(
                                line.percentage,
                                settings.companyPriceDecimals, true
                            )
                        )
                        tvDocDto2.visibility = View.VISIBLE
                    } else {
                        tvDocDto2.text = ""
                    }

                    // Checking if delivery note document has to be filled with detailed information
                    if (document.type == 'A') {
                        // Each size row applies the delivery-note rules to its own cells.
                        if (settings.deliveryNotesValued != null) {
                            when (settings.deliveryNotesValued) {
                                "cliente" -> {
                                    if (client.mode == 0) {
                                        tvDocPrecio2.visibility = View.GONE
                                        tvDocDto2.visibility = View.GONE
                                        tvDocTotal2.visibility = View.GONE
                                    } else if (client.mode == 1) {
                                        tvDocDto2.visibility = View.GONE
                                        tvDocTotal2.visibility = View.GONE
                                    }
                                }
                                "no" -> {
                                    tvDocPrecio2.visibility = View.GONE
                                    tvDocDto2.visibility = View.GONE
                                    tvDocTotal2.visibility = View.GONE
                                }
                                "precios" -> {
                                    tvDocDto2.visibility = View.GONE
                                    tvDocTotal2.visibility = View.GONE
                                }
                            }
                        }
                    }

                    // Adding row to table view
                    lineTable.addView(line2)
                }
            }

            // Adding batch and observation data
            if (line.remarks != null && line.remarks!!
                    .isNotEmpty() || line.courseName != null && line.courseName!!
                    .isNotEmpty()
            ) {

                // Table row
                val itemLayout2 =
                    if (pdfMode) R.layout.tablerow_linea_documento_pdf else R.layout.tablerow_linea_documento
                // The batch and remarks row follows the size rows and is built the same way as in
                // addSubLineRows.
                val line2 =
                    activity.layoutInflater.inflate(itemLayout2, lineTable, false) as TableRow
                if (rowIndex % 2 == 1) {
                    if (pdfMode) {
                        line2.setBackgroundColor(
                            ContextCompat.getColor(
                                activity,
                                R.color.light_blue
                            )
                        )
                    } else {
                        line2.setBackgroundColor(
                            ContextCompat.getColor(
                                activity,
                                R.color.colorBackgroundContainerTerciary
                            )
                        )
                    }
                }

                // Hiding image
                val imgItemDocArticulo2 =
                    line2.findViewById<ImageView>(R.id.imgItemDocArticulo)
                // As in the other batch rows, the image is hidden and only the description cell
                // stays visible.
                imgItemDocArticulo2.visibility = View.GONE

                // Getting text views to set article details
                val tvDocArticulo2 = line2.findViewById<TextView>(R.id.tvDocArticulo)
                tvDocArticulo2.visibility = View.VISIBLE
                val tvDocCantidad2 = line2.findViewById<TextView>(R.id.tvDocCantidad)
                tvDocCantidad2.visibility = View.GONE
                val tvDocPrecio2 = line2.findViewById<TextView>(R.id.tvDocPrecio)
                tvDocPrecio2.visibility = View.GONE
                val tvDocDto2 = line2.findViewById<TextView>(R.id.tvDocDto)
                tvDocDto2.visibility = View.GONE
                val tvDocTotal2 = line2.findViewById<TextView>(R.id.tvDocTotal)
                tvDocTotal2.visibility = View.GONE

                // Add font size stored in resources only in pdf mode
                if (pdfMode) {
                    tvDocArticulo2.setTextSize(
                        TypedValue.COMPLEX_UNIT_PX,
                        activity.resources.getDimension(R.dimen.textsize_pdf)
                    )
                    tvDocCantidad2.setTextSize(
                        TypedValue.COMPLEX_UNIT_PX,
                        activity.resources.getDimension(R.dimen.textsize_pdf)
                    )
                    tvDocPrecio2.setTextSize(
                        TypedValue.COMPLEX_UNIT_PX,
                        activity.resources.getDimension(R.dimen.textsize_pdf)
                    )
                    tvDocDto2.setTextSize(
                        TypedValue.COMPLEX_UNIT_PX,
                        activity.resources.getDimension(R.dimen.textsize_pdf)
                    )
                    tvDocTotal2.setTextSize(
                        TypedValue.COMPLEX_UNIT_PX,
                        activity.resources.getDimension(R.dimen.textsize_pdf)
                    )
                }

                // Checking if batch has to be displayed
                var articleDescription4 = "<i>"
                // batchText again decides whether remarks need a leading line break.
                var batchText = ""
                if (line.courseName != null && line.courseName!!.isNotEmpty()) {
                    val batchDate =
                        activity.getString(R.string.tvDocLoteFechaCadLabel) + ": " +
                                if (line.date3 != null) DateUtils.formatNumericDate(
                                    line.date3, false,
                                    true, true
                                ) else
                                    activity.getString(R.string.info_no_valor)
                    batchText = "· " + activity.getString(R.string.tvDocLoteLabel) +
                            ": " + line.courseName + " - " + batchDate
                    articleDescription4 += batchText
                }

                // Checking if observation has to be displayed
                if (line.remarks != null && line.remarks!!.isNotEmpty()
                ) {
                    // The break separates a batch bullet from the remarks bullet and is skipped
                    // when there is no batch.
                    if (batchText.isNotEmpty()) {
                        articleDescription4 += "<br/>"
                    }
                    articleDescription4 += "· " + line.remarks
                }
                articleDescription4 += "</i>"
                tvDocArticulo2.text = Html.fromHtml(articleDescription4)

                // Adding table row
                lineTable.addView(line2)
            }
        } else {

            // Getting article description to add to subline
            var articleDescription3 = line.gradeCode
            // Single-row branch, taken when extraInfo holds or there are no items. The
            // description, color, batch and remarks share one cell, as in the ordinary row.
            if (articleDescription3 == null || articleDescription3.isEmpty()) {
                articleDescription3 = activity.getString(R.string.info_sin_nombre)
            }

            // Checking if line has a tag to add it to subline
            if (line.note != null) {
                articleDescription3 = "[" + line.note + "] " + articleDescription3
            }

            // Checking if line has color information
            if (settings.syncProgram != activity.getString(R.string.PROGRAMA_SERVER_AUXILIAR)) {
                if (line.sectionCode != null && line.sectionCode!!
                        .isNotEmpty() && line.sectionCode != "   "
                ) {

                    // Adding color description to article description
                    var colorDescription = database.findByKey2(line.loadArticleColor(database).color).description
                    colorDescription =
                        colorDescription.substring(0, 1).uppercase(Locale.getDefault()) +
                                colorDescription.substring(1).lowercase(Locale.getDefault())
                    // The color joins with a middle dot here, as in the compact row.
                    articleDescription3 += " · $colorDescription"
                }
            }

            // Filling article sub-line description
            articleDescription3 += "<i>"

            // Checking if batch has to be displayed
            if (line.courseName != null && line.courseName!!.isNotEmpty()) {
                val batch =
                    activity.getString(R.string.tvDocLoteLabel) + ": " + line.courseName
                val batchDate =
                    activity.getString(R.string.tvDocLoteFechaCadLabel) + ": " +
                            if (line.date3 != null) DateUtils.formatNumericDate(
                                line.date3, false,
                                true, true
                            ) else
                                activity.getString(R.string.info_no_valor)
                // The batch bullet is built with the same labels and date fallback as the other
                // builders.
                articleDescription3 += "<br/>· $batch - $batchDate"
            }

            // Checking if observation has to be displayed
            if (line.remarks != null && line.remarks!!.isNotEmpty()) {
                articleDescription3 += "<br/>· " + line.remarks
            }

            // Closing article subline
            articleDescription3 += "</i>"
            // The closing tag ends the italic span opened after the color.
            tvDocArticulo.text = Html.fromHtml(articleDescription3)

            // extraInfo false here means the line simply has no items, so its own quantity, unit
            // price and weight are shown.
            if (!extraInfo) {

                // Fill amounts quantity in table row
                tvDocCantidad.text = NumberFormatter.formatFloatDecimal(
                    line.thirdTerm,
                    settings.companyQuantityDecimals, true
                )

                // Fill amounts in table row
                if (settings.docVatTreatment == "total") {
                    tvDocPrecio.text =
                        NumberFormatter.formatFloatDecimal(
                            line.unitPrice,
                            settings.companyPriceDecimals,
                            false
                        )
                    tvDocTotal.text =
                        NumberFormatter.formatDoubleDecimal(line.weight, decimals, false)
                } else {

                    // Converting amounts to use high precission math
                    val basePrice = NumberFormatter.floatToBigDecimal(line.unitPrice)
                    val baseAmount = NumberFormatter.doubleToBigDecimal(line.weight)
                    var price = basePrice
                    var amount = baseAmount

                    // Loading document's tax type
                    val taxRecord = document.getTaxExemption(database)
                    // Shares are rounded separately on price and amount, as in the compact row.
                    if (taxRecord.minGrade > 0f) {
                        val discountPercent = NumberFormatter.floatToBigDecimal(line.ivaRate)
                        val discountAmount = basePrice.multiply(
                            discountPercent.divide(
                                NumberFormatter.intToBigDecimal(100), 10,
                                NumberFormatter.roundingMode
                            )
                        ).setScale(decimals, NumberFormatter.roundingMode)
                        val discountAnalytic = baseAmount.multiply(
                            discountPercent.divide(
                                NumberFormatter.intToBigDecimal(100), 10,
                                NumberFormatter.roundingMode
                            )
                        ).setScale(decimals, NumberFormatter.roundingMode)
                        price = price.add(discountAmount)
                        amount = amount.add(discountAnalytic)
                    }
                    if (taxRecord.maxGrade > 0f) {
                        val surchargePercent = NumberFormatter.floatToBigDecimal(line.reRate)
                        val surchargeAmount = basePrice.multiply(
                            surchargePercent.divide(
                                NumberFormatter.intToBigDecimal(100), 10,
                                NumberFormatter.roundingMode
                            )
                        ).setScale(decimals, NumberFormatter.roundingMode)
                        val surchargeAnalytic = baseAmount.multiply(
                            surchargePercent.divide(
                                NumberFormatter.intToBigDecimal(100), 10,
                                NumberFormatter.roundingMode
                            )
                        ).setScale(decimals, NumberFormatter.roundingMode)
                        price = price.add(surchargeAmount)
                        amount = amount.add(surchargeAnalytic)
                    }
                    tvDocPrecio.text =
                        NumberFormatter.formatDecimal(price, settings.companyPriceDecimals, false)
                    tvDocTotal.text = NumberFormatter.formatDecimal(amount, decimals, false)
                }
            } else {
                tvDocCantidad.text = ""
                tvDocPrecio.text = ""
                tvDocTotal.text = ""
            }
            // The discount cell uses the usual condition and format for this single row.
            if (settings.isDocZeroDiscount || !settings.isDocZeroDiscount && line.percentage != 0f) {

                // Filling discount amount
                val percent = activity.getString(R.string.valor_porcentaje)
                tvDocDto.text = String.format(
                    LocaleUtils.getLocale(), percent,
                    NumberFormatter.formatFloatDecimal(
                        line.percentage,
                        settings.companyPriceDecimals, true
                    )
                )
                tvDocDto.visibility = View.VISIBLE
            } else {
                tvDocDto.text = ""
            }

            // Checking if delivery note document has to be filled with detailed information
            if (document.type == 'A') {
                // The same delivery-note rules are applied to the single row before it is added to
                // the table.
                if (settings.deliveryNotesValued != null) {
                    when (settings.deliveryNotesValued) {
                        "cliente" -> {
                            if (client.mode == 0) {
                                tvDocPrecio.visibility = View.GONE
                                tvDocDto.visibility = View.GONE
                                tvDocTotal.visibility = View.GONE
                            } else if (client.mode == 1) {
                                tvDocDto.visibility = View.GONE
                                tvDocTotal.visibility = View.GONE
                            }
                        }
                        "no" -> {
                            tvDocPrecio.visibility = View.GONE
                            tvDocDto.visibility = View.GONE
                            tvDocTotal.visibility = View.GONE
                        }
                        "precios" -> {
                            tvDocDto.visibility = View.GONE
                            tvDocTotal.visibility = View.GONE
                        }
                    }
                }
            }

            // Adding row to table view
            lineTable.addView(lineView)
        }
    }
}

// Refreshes the line list table once all lines have been added.
internal fun DocumentLinesTableTask.linesRefreshTask(): suspend CoroutineScope.() -> Unit = {
        refreshTable()
}

// Adds the line at the given position to the line list table.
internal fun DocumentLinesTableTask.lineAddTask(lines: List<DocumentLine>, index: Int): suspend CoroutineScope.() -> Unit = {
        addRow(lines[index])
}
