/*
 * Fills a TableLayout with payment rows built from a list of ReportField entries, in three forms:
 * entries marked required, entries not marked required, and per-symbol totals of the non-required
 * ones. Each start method builds a task whose execute clears the table at once, then launches a
 * coroutine on the Default dispatcher that adds each row on the Main dispatcher and finally sends
 * message 1 to the given Handler. Rows read the cell, source and payment type through a
 * DatabaseFacade that is opened just before these lookups and closed after them. In the totals
 * form, a row whose symbol matches the configured payment terminal type gets a tappable icon that
 * launches a payment screen with that row's amount.
 */
package app.pdf3

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import app.database.DatabaseFacade
import app.document.Document
import app.document.ReportField
import app.printer2.PendingCollection
import app.prefs.AppSettings
import app.util.NumberFormatter
import es.brasalor.mobile.R
import es.brasalor.mobile.features.charges.ui.ActPasarelaPago
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds no state; each start method creates a new task and returns as soon as its coroutine is
 * launched, before any row is added.
 */
class DocumentoCobrosTask {

    fun startProcesados(handler: Handler, docCobroList: List<ReportField>, tableLayout: TableLayout) {
        CobrosProcesadosTask(handler, docCobroList, tableLayout).execute()
    }

    fun startSeleccionados(handler: Handler, docCobroList: List<ReportField>, tableLayout: TableLayout) {
        CobrosSeleccionadosTask(handler, docCobroList, tableLayout).execute()
    }

    fun startTotales(handler: Handler, docCobroList: List<ReportField>, tableLayout: TableLayout,
                     pagoBBVALauncher: ActivityResultLauncher<Intent>) {
        TotalesTask(handler, docCobroList, tableLayout, pagoBBVALauncher).execute()
    }

    /**
     * Shows only the entries whose isRequired is true, in list order.
     */
    class CobrosProcesadosTask(private val handler: Handler, private val docCobros: List<ReportField>,
                               private val tableLayout: TableLayout) {

        /**
         * clearTable removes views, so execute has to be called on the main thread.
         */
        fun execute() {
            clearTable()
            // The scope is created per call and is not tied to any lifecycle, so the work runs to
            // the end even if the screen goes away; message 1 is sent only after every withContext
            // row step has returned.
            CoroutineScope(Dispatchers.Default).launch {
                doInBackground()
                withContext(Dispatchers.Main) {
                    notifyFinished()
                }
            }
        }
        
        /**
         * Only the filtering happens off the main thread; every matching row is built and added
         * through its own switch to the Main dispatcher, which keeps the rows in list order.
         */
        suspend fun doInBackground() {
            val docCobroCount = docCobros.size
            for (j in 0 until docCobroCount) {
                if (docCobros[j].isRequired) {
                    val utilProcess = Runnable {
                        addRow(docCobros[j])
                    }
                    withContext(Dispatchers.Main) {
                        utilProcess.run()
                    }
                }
            }
        }

        fun clearTable() {
            tableLayout.removeAllViews()
        }

        @SuppressLint("SetTextI18n")
        fun addRow(docCobro: ReportField) {
            val context = tableLayout.context
            val layoutInflater = LayoutInflater.from(context)
            val tableRow = layoutInflater.inflate(R.layout.tablerow_cobro_seleccion,
                    tableLayout, false) as TableRow
            val tvLabel = tableRow.findViewById<TextView>(R.id.tvRowCobroSeleccionLabel)
            val tvImporte = tableRow.findViewById<TextView>(R.id.tvRowCobroSeleccionImporte)

            // The database is opened and closed once per row, on the Main dispatcher, since addRow
            // runs there.
            val database = DatabaseFacade.getInstance(context)
            database.open()
            val docCell = docCobro.resolveCell(database)
            var label = ""
            val docSource = docCobro.resolveSource(database)
            val paymentType = docSource.getPaymentType(database)
            database.close()

            // A null cell or a page count of 0 shows the no-data text; otherwise the page count
            // fills the invoice format string, and because label starts empty the text is just
            // that formatted string.
            if (docCell != null && docCell.pageCount != 0) {
                label += String.format(context.getString(R.string.format_cobro_factura), docCell.pageCount)
                tvLabel.text = label

            } else {
                tvLabel.text = context.getString(R.string.info_factura_sindatos)
            }
            // The amount is always the entry's own ratio, formatted with the payment type read
            // from its source.
            val formattedAmount = String.format(context.getString(
                    R.string.format_importe_euros_sep),
                    NumberFormatter.formatDoubleDecimal(docCobro.ratio, paymentType, false))
            tvImporte.text = formattedAmount
            tableLayout.addView(tableRow)
        }

        fun notifyFinished() {
            handler.sendEmptyMessage(1)
        }
    }

    /**
     * Complement of CobrosProcesadosTask: shows only the entries whose isRequired is false, with a
     * richer label.
     */
    class CobrosSeleccionadosTask(private val handler: Handler, private val docCobros: List<ReportField>,
                                  private val tableLayout: TableLayout) {

        fun execute() {
            clearTable()
            CoroutineScope(Dispatchers.Default).launch {
                doInBackground()
                withContext(Dispatchers.Main) {
                    notifyFinished()
                }
            }
        }

        suspend fun doInBackground() {
            val docCobroCount = docCobros.size
            for (j in 0 until docCobroCount) {
                if (!docCobros[j].isRequired) {
                    val utilProcess = Runnable {
                        addRow(docCobros[j])
                    }
                    withContext(Dispatchers.Main) {
                        utilProcess.run()
                    }
                }
            }
        }

        fun clearTable() {
            tableLayout.removeAllViews()
        }

        @SuppressLint("SetTextI18n")
        fun addRow(docCobro: ReportField) {
            val context = tableLayout.context
            val layoutInflater = LayoutInflater.from(context)
            val tableRow = layoutInflater.inflate(R.layout.tablerow_cobro_seleccion,
                    tableLayout, false) as TableRow
            val tvLabel = tableRow.findViewById<TextView>(R.id.tvRowCobroSeleccionLabel)
            val tvImporte = tableRow.findViewById<TextView>(R.id.tvRowCobroSeleccionImporte)

            val database = DatabaseFacade.getInstance(context)
            database.open()
            val docCell = docCobro.resolveCell(database)
            val docSource = docCobro.resolveSource(database)
            val paymentType = docSource.getPaymentType(database)
            database.close()
            // The resolved cell is used here without a null check; a page count of 0 shows the
            // no-value text instead of the invoice number.
            var label = if (docCell.pageCount != 0) {
                context.getString(R.string.format_cobro_factura).format(docCell.pageCount)
            } else {
                context.getString(R.string.info_no_valor)
            }
            // A non-empty cell label is uppercased with the default locale and appended in
            // brackets with a space on each side, so a label "ab" turns "Invoice 3" into "Invoice
            // 3 [AB] ".
            docCell.label?.also { docCellLabel ->
                if (docCellLabel.isNotEmpty()) {
                    label += " [" + docCellLabel.uppercase(Locale.getDefault()) + "] "
                }
            }
            tvLabel.text = label

            // Both branches print the same number: the ratio when it differs from the cell
            // density, and the density only when the two are equal.
            val formattedAmount = if (docCell.density != docCobro.ratio) {
                String.format(context.getString(
                        R.string.format_importe_euros_sep),
                        NumberFormatter.formatDoubleDecimal(docCobro.ratio, paymentType, false))

            } else {
                String.format(context.getString(
                        R.string.format_importe_euros_sep),
                        NumberFormatter.formatDoubleDecimal(docCell.density, paymentType, false))
            }
            tvImporte.text = formattedAmount
            tableLayout.addView(tableRow)
        }

        fun notifyFinished() {
            handler.sendEmptyMessage(1)
        }
    }

    /**
     * The single DatabaseFacade, taken from the table's context by default, is shared by the
     * grouping step and by every addRow call, each of which opens and closes it.
     */
    class TotalesTask(private val handler: Handler, private val docCobros: List<ReportField>,
                      private val tableLayout: TableLayout,
                      private val pagoBBVALauncher: ActivityResultLauncher<Intent>,
                      private val db: DatabaseFacade = DatabaseFacade.getInstance(tableLayout.context)) {

        fun execute() {
            clearTable()
            CoroutineScope(Dispatchers.Default).launch {
                doInBackground()
                withContext(Dispatchers.Main) {
                    notifyFinished()
                }
            }
        }

        suspend fun doInBackground() {
            // Holds the first non-required entry seen for each symbol; these are the caller's own
            // objects, so the ratio sums written into them are visible through docCobros
            // afterwards.
            val listDocCobroGroupBySymbol = ArrayList<ReportField>()
            // Indices of groups that have already taken a merge, so the density substitution below
            // happens at most once per group.
            val mergedGroupIndices = HashSet<Int>()
            var docCell: PendingCollection
            var docSource: Document

            db.open()
            // Group the non-required charges by symbol, accumulating their amounts
            for (j in 0 until docCobros.size) {
                val docCobroTmp = docCobros[j]
                if (!docCobroTmp.isRequired) {
                    // Index 0 skips the search; for a later index the search over an empty group
                    // list finds nothing, so the element is added either way.
                    if (j != 0) {
                        val cobrosSize = listDocCobroGroupBySymbol.size
                        var found = false
                        for (i in 0 until cobrosSize) {
                            val docCobro = listDocCobroGroupBySymbol[i]
                            // Groups are matched by equal symbol, and the break stops at the first
                            // matching group.
                            if (docCobro.symbol == docCobroTmp.symbol) {
                                docCell = docCobro.resolveCell(db)
                                // On a group's first merge, its amount is replaced by its resolved
                                // cell density when the two differ, and then this element's ratio
                                // is added. For example, a ratio of 10 with density 12, plus 5,
                                // gives 17.
                                docCobro.ratio = (if (i !in mergedGroupIndices && docCell.density != docCobro.ratio) docCell.density else docCobro.ratio) + docCobroTmp.ratio
                                mergedGroupIndices.add(i)
                                found = true
                                break
                            }
                        }
                        if (!found) {
                            listDocCobroGroupBySymbol.add(docCobroTmp)
                        }
                    }
                    else {
                        listDocCobroGroupBySymbol.add(docCobroTmp)
                    }
                }
            }
            // Add the source's payment amount to the first group paid with its payment method
            for (docCobro in listDocCobroGroupBySymbol) {
                docSource = docCobro.resolveSource(db)
                if (docCobro.symbol == docSource.paymentMethodCode) {
                    docCobro.ratio += docSource.paymentAmount
                    break
                }
            }
            // Closed before any UI work; addRow opens the same facade again for each row.
            db.close()

            val listDocCobroGroupBySymbolCount = listDocCobroGroupBySymbol.size
            for (j in 0 until listDocCobroGroupBySymbolCount) {
                val finalJ = j
                val task = {
                    addRow(listDocCobroGroupBySymbol[finalJ])
                }
                // Rows are added on the Main dispatcher one at a time, in the order the groups
                // were first seen.
                withContext(Dispatchers.Main) {
                    task.invoke()
                }
            }
        }

        fun clearTable() {
            tableLayout.removeAllViews()
        }

        @SuppressLint("SetTextI18n")
        fun addRow(docCobro: ReportField) {
            val context = tableLayout.context
            val layoutInflater = LayoutInflater.from(context)
            val tableRow = layoutInflater.inflate(
                R.layout.tablerow_linea_documento_totales, tableLayout, false
            ) as TableRow
            val tvLabelTipoCobro = tableRow.findViewById<TextView>(R.id.tvItemDocTipoCobro)
            val ivBBVA = tableRow.findViewById<ImageView>(R.id.ivPayBbva)
            val tvTotal = tableRow.findViewById<TextView>(R.id.tvItemDocTotal)
            val settings = AppSettings.getInstance(context)
            // The icon shows only for a symbol other than '*' that equals the configured payment
            // terminal type; the click reads docCobro.ratio when tapped and passes it as
            // "extra_importe_cobrado".
            if (docCobro.symbol != '*' && docCobro.symbol == settings.paymentTerminalType) {
                ivBBVA.visibility = View.VISIBLE
                ivBBVA.setOnClickListener {
                    val intent = Intent(context, ActPasarelaPago::class.java)
                    intent.putExtra("extra_importe_cobrado", docCobro.ratio)
                    pagoBBVALauncher.launch(intent)
                }
            }
            else {
                // INVISIBLE rather than GONE keeps the icon's space in the row.
                ivBBVA.visibility = View.INVISIBLE
            }

            db.open()
            val paymentStyle = docCobro.resolveStyle(db)
            val docSource = docCobro.resolveSource(db)
            val paymentType = docSource.getPaymentType(db)
            db.close()

            // A null style leaves the type label as the layout left it; a null or empty pattern
            // falls back to the style's start character in brackets, for example "[E]".
            paymentStyle?.also { style ->
                var label = style.pattern
                if (label.isNullOrEmpty()) {
                    label = "[" + style.startChar + "]"
                }
                tvLabelTipoCobro.text = label
            }
            // Shows the group's ratio after merging and after any payment amount added in
            // doInBackground.
            val formattedAmount = String.format(
                context.getString(R.string.format_importe_euros_sep),
                NumberFormatter.formatDoubleDecimal(docCobro.ratio, paymentType, false)
            )
            tvTotal.text = formattedAmount
            tableLayout.addView(tableRow)
        }

        fun notifyFinished() {
            // All three tasks send the same code 1, so the handler cannot tell from the message
            // which table has finished.
            handler.sendEmptyMessage(1)
        }
    }

}
