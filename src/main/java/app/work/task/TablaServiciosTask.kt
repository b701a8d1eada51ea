/*
 * Fills the activity's service-report table with one row per product line, using either the screen
 * layout or the PDF layout. execute clears the table and shows the loading view, then reads the
 * lines on an IO coroutine and adds each row on the main thread. The first row added is an
 * invisible copy of the header labels, which alignHeaderColumns later measures to size the
 * separate header row. rowIndex is shared by addRow and addLineItem to shade alternate rows, and
 * the database facade is opened and closed around each query.
 */
package app.work.task

import android.os.Build
import android.os.Handler
import android.text.Html
import android.util.TypedValue
import android.view.View
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import app.clients.Client
import app.database.DatabaseFacade
import app.jobs.JobLine
import app.jobs.ServiceReport
import app.prefs.AppSettings
import app.util.DateUtils
import app.util.LocaleUtils
import app.util.NumberFormatter
import es.brasalor.mobile.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * handler, when present, is told when the table is done; showTotals controls the price, discount
 * and total columns; pdfMode picks the PDF row layout and text size.
 */
class TablaServiciosTask constructor(
    private val handler: Handler?,
    private val activity: AppCompatActivity,
    private val servicioParte: ServiceReport,
    private val showTotals: Boolean,
    private val pdfMode: Boolean
) {

    /**
     * A shared facade: every read below opens it, queries and closes it straight away.
     */
    private val db: DatabaseFacade = DatabaseFacade.getInstance(activity)
    private val preferences: AppSettings = AppSettings.getInstance(activity)
    private var client: Client
    /**
     * Counts every row passed through addRow, the hidden header row included, and its parity
     * decides the shading.
     */
    private var rowIndex: Int
    /**
     * Decimal places for the line total column, read once from the report rather than from the
     * company settings.
     */
    private val decimals: Int

    /**
     * Runs two database reads on whatever thread builds the task, before execute is called.
     */
    init {
        rowIndex = 0
        this.db.open()
        this.client = servicioParte.getRecord(db)
        this.decimals= servicioParte.getDecimals(db)
        this.db.close()
    }


    /**
     * Runs on the IO dispatcher when called from execute, and switches to the main thread only to
     * touch views.
     */
    suspend fun doInBackground() {
        withContext(Dispatchers.Main) {
            // The header row goes in first so it becomes child 0 of the table, which
            // alignHeaderColumns relies on.
            addRow(null)
        }

        this.db.open()
        // If there are no lines, the table holds only the hidden header row.
        val jobLines= servicioParte.getProductLines(this.db)
        this.db.close()
        // Each line is added in its own switch to the main thread, so rows appear one at a time.
        for (jobLine in jobLines) {

                withContext(Dispatchers.Main) {
                    addRow(jobLine)
                }

        }
    }

    /**
     * Entry point; it must be called on the main thread because clearTable touches views before
     * the coroutine starts.
     */
    fun execute() {
        clearTable()
        CoroutineScope(Dispatchers.IO).launch {
            doInBackground()
            // Alignment waits until every row is in the table.
            withContext(Dispatchers.Main) {
                //align header columns
                alignHeaderColumns()
            }
        }

    }
    /**
     * Copies each cell width of the hidden first row onto the header row cell in the same
     * position, so columns match by order.
     */
    private fun adjustColumnWidths(firstRow: TableRow, headerRow: TableRow, tblParteDetalles: TableLayout) {
        // set columns width
        val cellCountRow1 = firstRow.childCount
        for (i in 0 until cellCountRow1) {
            val v1 = firstRow.getChildAt(i)
            val wV1 = v1.width
            val layoutParams = headerRow.getChildAt(i).layoutParams
            layoutParams.width = wV1
        }

        // The negative top padding pulls the table up by the hidden row's height, e.g. a 40 px row
        // gives padding (5, -40, 5, 5), so its empty space is covered.
        tblParteDetalles.setPadding(5, -(firstRow.height), 5, 5)
        tblParteDetalles.requestLayout()
        // The loading view is hidden only once the widths are applied.
        activity.findViewById<View>(R.id.lytCargando).visibility = View.GONE

    }
    fun alignHeaderColumns(){


        // get first row to set columns width
        val tblParteDetalles = activity.findViewById<TableLayout>(R.id.tblParteDetalles)
        // Child 0 is the invisible row added by addRow(null), whose cells hold the real column
        // widths.
        val firstRow = tblParteDetalles.getChildAt(0) as TableRow
        val headerRow = activity.findViewById<TableRow>(R.id.tblParteRowCabecera)
        // Ensure layout is complete before measuring
        firstRow.post {
            adjustColumnWidths(firstRow, headerRow, tblParteDetalles)
        }

        // Sent right away, before the posted width change runs; with a null handler no message is
        // sent.
        handler?.sendEmptyMessage(1)
    }

    /**
     * Shows the loading view and empties the table, so a repeated execute starts from
     * rowIndex-based shading on a fresh table only if the task is new.
     */
    fun clearTable() {
        val tblLayout = activity.findViewById<TableLayout>(R.id.tblParteDetalles)
        activity.findViewById<View>(R.id.lytCargando).visibility = View.VISIBLE;
        // remove previous rows
        tblLayout.removeAllViews()
    }

    /**
     * Called from addRow on the main thread for one product line, and reads its description from
     * the database first.
     */
    private fun addLineItem(jobLine: JobLine) {
        var description: String?
        this.db.open()
        // If the task has no reference article, or the article has no description, the labor label
        // is shown instead.
        val article = jobLine.findTask(this.db).getReference(this.db)
        this.db.close()
        if(article!=null) {
            description = article.description
        }
        else {
            description = null
        }
        if (description == null) {
            description =activity.getString(R.string.label_mano_obra)
        }
        val tblLayout = activity.findViewById<TableLayout>(R.id.tblParteDetalles)
        // Same layout choice as addRow, so line rows and the hidden header row have matching
        // cells.
        val rowResId= if (pdfMode) R.layout.tablerow_linea_servicio_parte_pdf else R.layout.tablerow_linea_servicio_parte
        val row = activity.getLayoutInflater().inflate(rowResId,tblLayout, false) as TableRow

        // row color format
        if (rowIndex % 2 == 1) {
            if (pdfMode) {
                row.setBackgroundColor(ContextCompat.getColor(activity, R.color.light_blue))
            }
            else {
                row.setBackgroundColor(
                    ContextCompat.getColor(
                        activity,
                        R.color.colorBackgroundContainerTerciary
                    )
                )
            }

        }

        val tvItemDescripcion = row.findViewById<TextView>(R.id.tvItemParteArticulo)
        val tvItemFecha = row.findViewById<TextView>(R.id.tvItemParteFecha)
        val tvItemCantidad = row.findViewById<TextView>(R.id.tvItemParteCantidad)
        val tvItemPrecio = row.findViewById<TextView>(R.id.tvItemPartePrecio)
        val tvItemDto = row.findViewById<TextView>(R.id.tvItemParteDto)
        val tvItemTotal = row.findViewById<TextView>(R.id.tvItemParteTotal)

        // PDF text sizes are set in pixels from the dimension, not scaled again.
        if (pdfMode) {
            tvItemDescripcion.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                activity.getResources().getDimension(R.dimen.textsize_pdf)
            )
            tvItemFecha.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                activity.getResources().getDimension(R.dimen.textsize_pdf)
            )
            tvItemCantidad.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                activity.getResources().getDimension(R.dimen.textsize_pdf)
            )
            tvItemPrecio.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                activity.getResources().getDimension(R.dimen.textsize_pdf)
            )
            tvItemDto.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                activity.getResources().getDimension(R.dimen.textsize_pdf)
            )
            tvItemTotal.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                activity.getResources().getDimension(R.dimen.textsize_pdf)
            )
        }

        // The description is parsed as HTML, so any markup it holds is rendered rather than shown
        // as text.
        tvItemDescripcion.text = Html.fromHtml(description)
        //Mostrar fecha
        tvItemFecha.text = DateUtils.formatNumericDate(jobLine.startTime, false,  true, true)
        tvItemFecha.visibility = View.VISIBLE
        // Quantity always uses 2 decimals, the unit price uses the company price decimals and the
        // total uses the report's decimals.
        tvItemCantidad.text =
            NumberFormatter.formatFloatDecimal(
                jobLine.quantity,
                2,
                true
            )

        tvItemPrecio.text = NumberFormatter.formatFloatDecimal(
            jobLine.unitPrice,
            preferences.getCompanyPriceDecimals(),
            false
        )
        // A discount is shown only when above zero; otherwise the cell is INVISIBLE so it keeps
        // its width and the columns stay aligned.
        if (jobLine.discountPercent > 0) {
            tvItemDto.text = String.format(
                LocaleUtils.getLocale(),
                activity.getString(R.string.valor_porcentaje),
                NumberFormatter.formatFloatDecimal(
                    (jobLine.discountPercent),
                    (preferences.getCompanyPriceDecimals()), true)
            )
        }
        else {
            tvItemDto.visibility = View.INVISIBLE
        }

        tvItemTotal.text = NumberFormatter.formatDoubleDecimal(
            jobLine.total,
            (this.decimals),
            false
        )

        // Hiding the money columns runs last, so GONE overrides the INVISIBLE set for a zero
        // discount.
        if (!showTotals) {
            tvItemPrecio.visibility = View.GONE
            tvItemDto.visibility = View.GONE
            tvItemTotal.visibility = View.GONE
        }

        tblLayout.addView(row)

        // Each row is registered for the activity's context menu.
        activity.registerForContextMenu(row)

    }

    /**
     * A null jobLine adds the hidden header row; any other value is handed to addLineItem, and
     * rowIndex grows either way.
     */
    fun addRow( jobLine: JobLine?) {
        val tblLayout = activity.findViewById<TableLayout>(R.id.tblParteDetalles)
        val rowResId= if (pdfMode) R.layout.tablerow_linea_servicio_parte_pdf else R.layout.tablerow_linea_servicio_parte
        val row = activity.getLayoutInflater().inflate(rowResId,tblLayout, false) as TableRow

        // row color format
        if (this.rowIndex % 2 == 1) {
            if (pdfMode) {
                row.setBackgroundColor(ContextCompat.getColor(activity, R.color.light_blue))
            }
            else {
                row.setBackgroundColor(
                    ContextCompat.getColor(
                        activity,
                        R.color.colorBackgroundContainerTerciary
                    )
                )
            }

        }

        // These three header views are looked up in the activity, not the new row, since they
        // belong to the separate visible header row.
        val tvHeaderPrecio = activity.findViewById<TextView>(R.id.tvPartePrecio)
        val tvHeaderDto = activity.findViewById<TextView>(R.id.tvParteDto)
        val tvHeaderTotal = activity.findViewById<TextView>(R.id.tvParteTotal)
        val tvItemDescripcion = row.findViewById<TextView>(R.id.tvItemParteArticulo)
        val tvItemFecha = row.findViewById<TextView>(R.id.tvItemParteFecha)
        val tvItemCantidad = row.findViewById<TextView>(R.id.tvItemParteCantidad)
        val tvItemPrecio = row.findViewById<TextView>(R.id.tvItemPartePrecio)
        val tvItemDto = row.findViewById<TextView>(R.id.tvItemParteDto)
        val tvItemTotal = row.findViewById<TextView>(R.id.tvItemParteTotal)

        // In PDF mode the visible header cells get the same text size as the rows, so both measure
        // alike.
        if (pdfMode) {
            tvHeaderPrecio.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                activity.getResources().getDimension(R.dimen.textsize_pdf)
            )
            tvHeaderDto.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                activity.getResources().getDimension(R.dimen.textsize_pdf)
            )
            tvHeaderTotal.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                activity.getResources().getDimension(R.dimen.textsize_pdf)
            )
            tvItemDescripcion.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                activity.getResources().getDimension(R.dimen.textsize_pdf)
            )
            tvItemFecha.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                activity.getResources().getDimension(R.dimen.textsize_pdf)
            )
            tvItemCantidad.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                activity.getResources().getDimension(R.dimen.textsize_pdf)
            )
            tvItemPrecio.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                activity.getResources().getDimension(R.dimen.textsize_pdf)
            )
            tvItemDto.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                activity.getResources().getDimension(R.dimen.textsize_pdf)
            )
            tvItemTotal.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                activity.getResources().getDimension(R.dimen.textsize_pdf)
            )
        }


        if (jobLine == null) {
            // check os version for html format
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                tvItemDescripcion.setText(
                    Html.fromHtml(
                        "<b>" + activity.getString(R.string.label_descripcion) + "</b>",
                        Html.FROM_HTML_MODE_LEGACY
                    )
                )
                tvItemFecha.setText(
                    Html.fromHtml(
                        "<b>" + activity.getString(R.string.label_fecha) + "</b>",
                        Html.FROM_HTML_MODE_LEGACY
                    )
                )
                tvItemCantidad.setText(
                    Html.fromHtml(
                        "<b>" + activity.getString(R.string.tvDocCantidadLabel) + "</b>",
                        Html.FROM_HTML_MODE_LEGACY
                    )
                )
                tvItemPrecio.setText(
                    Html.fromHtml(
                        "<b>" + activity.getString(R.string.tvDocPrecioLabel) + "</b>",
                        Html.FROM_HTML_MODE_LEGACY
                    )
                )
                tvItemDto.setText(
                    Html.fromHtml(
                        "<b>" + activity.getString(R.string.tvDocDtoLabel) + "</b>",
                        Html.FROM_HTML_MODE_LEGACY
                    )
                )
                tvItemTotal.setText(
                    Html.fromHtml(
                        "<b>" + activity.getString(R.string.tvDocTotalLabel) + "</b>",
                        Html.FROM_HTML_MODE_LEGACY
                    )
                )
            } else {
                @Suppress("DEPRECATION")
                tvItemDescripcion.setText(
                    Html.fromHtml(
                        "<b>" + activity.getString(R.string.label_descripcion) + "</b>"
                    )
                )
                @Suppress("DEPRECATION")
                tvItemFecha.setText(
                    Html.fromHtml(
                        "<b>" + activity.getString(R.string.label_fecha) + "</b>"
                    )
                )
                @Suppress("DEPRECATION")
                tvItemCantidad.setText(
                    Html.fromHtml(
                        "<b>" + activity.getString(R.string.tvDocCantidadLabel) + "</b>"
                    )
                )
                @Suppress("DEPRECATION")
                tvItemPrecio.setText(
                    Html.fromHtml(
                        "<b>" + activity.getString(R.string.tvDocPrecioLabel) + "</b>"
                    )
                )
                @Suppress("DEPRECATION")
                tvItemDto.setText(
                    Html.fromHtml(
                        "<b>" + activity.getString(R.string.tvDocDtoLabel) + "</b>"
                    )
                )
                @Suppress("DEPRECATION")
                tvItemTotal.setText(
                    Html.fromHtml(
                        "<b>" + activity.getString(R.string.tvDocTotalLabel) + "</b>"
                    )
                )
            }
            // Columns are hidden both in the visible header and in the hidden row, so the cells
            // whose widths are copied line up with the header cells by position.
            if (!showTotals) {
                tvHeaderPrecio.visibility = View.GONE
                tvItemPrecio.visibility = View.GONE
                tvHeaderDto.visibility = View.GONE
                tvItemDto.visibility = View.GONE
                tvHeaderTotal.visibility = View.GONE
                tvItemTotal.visibility = View.GONE
            }

            //Add as a header row and hide it
            row.visibility = View.INVISIBLE
            tblLayout.addView(row)

            activity.registerForContextMenu(row)
        }
        else {
            // The shading check in addLineItem reads rowIndex before the increment below.
            addLineItem(jobLine)
        }

        // Increments for the header row and for every line alike.
        this.rowIndex++
    }

}
