/*
 * Builds a tax breakdown table for a document inside the given TableLayout. execute clears the
 * table and launches doInBackground on an IO coroutine, which reads the breakdown lines and the
 * tax exemption record, works out an adjusted amount for each line from its weight and threshold
 * percentages, and switches to the main thread once per line so addRow can inflate and append a
 * TableRow. After the last row, sendUpdate sends message 1 to the handler. The decimals field is
 * read once in init and drives the number formatting in addRow, while pdfMode selects the row
 * layout and a fixed pixel text size.
 */
package app.pdf3

import android.content.Context
import android.os.Handler
import android.util.TypedValue
import android.view.LayoutInflater
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import app.database.LocalDatabase
import app.document.Document
import es.brasalor.mobile.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.document.model.TaxBreakdownLine
import app.prefs.AppSettings
import app.util.NumberFormatter
import java.math.BigDecimal

// Presents Document Tax breakdown in a Table layout.
class BreakdownTable(
        private val handler: Handler,
        private val tableLayout: TableLayout,
        private val documento: Document,
        private val pdfMode: Boolean
) {
        private val context: Context = tableLayout.context
        private val database: LocalDatabase = LocalDatabase.getInstance(tableLayout.context)
        private val settings: AppSettings = AppSettings.getInstance(tableLayout.context)
        /**
         * Number of decimals addRow uses to format amounts. It is set once in init from
         * getPaymentType, and doInBackground never changes it, because its own decimals value is a
         * separate local that only sets the scale of the computed shares.
         */
        private var decimals = 0

        init {
                // The constructor reads the database synchronously on whichever thread creates
                // this object, opening and closing the connection around that single call.
                database.open()
                decimals = documento.getPaymentType(database)
                database.close()
        }

        // Computes the breakdown in the background and adds each row on the main thread.
        suspend fun doInBackground() {

                // Gets breakdown list.
                database.open()
                // This local shadows the field and is used only as the scale of the adjusted
                // amounts below. The field keeps its init value for display.
                val decimals = documento.getPaymentType(database)
                val breakdownList = documento.buildTaxBreakdown(decimals, database)
                val taxType = documento.getTaxExemption(database)
                database.close()

                // Cycles + records breakdown list.
                val breakdownListSize = breakdownList.size
                // Lines are handled in list order, and setIndex stores each line's position before
                // it is shown. An empty list adds no rows, and execute still sends the update
                // afterwards.
                for (index in 0 ..< breakdownListSize) {
                        val taxResult = breakdownList[index]
                        taxResult.setIndex(index)
                        val taxBase = taxResult.average
                        // Weight share: only when the tax type's minimum grade is positive, the
                        // base is multiplied by weight/100, with the quotient kept at 10 places,
                        // and then rounded to decimals. Example: base 200, weight 21, decimals 2
                        // gives 0.21 × 200 = 42.00. Otherwise the share is zero.
                        val weightTotal = when {
                                taxType.getMinGrade() > 0f -> taxBase.multiply(
                                        NumberFormatter.floatToBigDecimal(taxResult.getWeight()).divide(
                                                NumberFormatter.intToBigDecimal(100),
                                                10,
                                                NumberFormatter.roundingMode
                                        )
                                ).setScale(
                                        decimals,
                                        NumberFormatter.roundingMode
                                )
                                else -> BigDecimal.ZERO
                        }
                        // The threshold share is computed the same way, gated on the maximum grade
                        // instead. Continuing the example, threshold 5 gives 0.05 × 200 = 10.00,
                        // so setAdjusted stores 52.00.
                        val thresholdTotal = when {
                                taxType.getMaxGrade() > 0f -> taxBase.multiply(
                                        NumberFormatter.floatToBigDecimal(taxResult.getThreshold()).divide(
                                                NumberFormatter.intToBigDecimal(100),
                                                10,
                                                NumberFormatter.roundingMode
                                        )
                                ).setScale(
                                        decimals,
                                        NumberFormatter.roundingMode
                                )
                                else -> BigDecimal.ZERO
                        }
                        val total: BigDecimal = weightTotal.add(thresholdTotal)
                        taxResult.setAdjusted(total)
                        // Each row is added in its own switch to the main thread, and the loop
                        // suspends until that row is appended, so rows keep list order and show up
                        // one at a time.
                        withContext(Dispatchers.Main) { addRow(taxResult) }
                }
        }

        fun execute() {
                clear()
                // A fresh scope is created on each call and is not tied to any lifecycle, so the
                // work runs to the end once started. sendUpdate waits until every row has been
                // added.
                CoroutineScope(Dispatchers.IO).launch {
                        doInBackground()
                        withContext(Dispatchers.Main) { sendUpdate() }
                }
        }

        fun sendUpdate() {
                // An empty message with what = 1 and no payload. It is sent only after the whole
                // loop has finished.
                handler.sendEmptyMessage(1)
        }

        fun clear() {
                tableLayout.removeAllViews()
        }

        // Adds condition as a Table Row.
        fun addRow(filaTabla: TaxBreakdownLine) {
                val layout = if (pdfMode) R.layout.tablerow_desglose_pdf
                else R.layout.tablerow_desglose_vista
                val inflater = LayoutInflater.from(context)
                // The row is inflated with the table as parent, only for layout parameters, and is
                // not attached. addView at the end appends it once both cells are filled.
                val row = inflater.inflate(layout, tableLayout, false) as TableRow
                val tvCondicionTitulo = row.findViewById<TextView>(R.id.tvCondicionTitulo)
                val tvCondicionImporte = row.findViewById<TextView>(R.id.tvCondicionImporte)
                if (pdfMode) {
                        tvCondicionTitulo.setTextSize(
                                TypedValue.COMPLEX_UNIT_PX,
                                context.resources.getDimension(R.dimen.textsize_pdf)
                        )
                        tvCondicionImporte.setTextSize(
                                TypedValue.COMPLEX_UNIT_PX,
                                context.resources.getDimension(R.dimen.textsize_pdf)
                        )
                }

                val taxBase: BigDecimal = filaTabla.average
                val total: BigDecimal = filaTabla.sum
                // The title passes the formatted base and the line label to the format resource.
                // The amount cell shows filaTabla.sum. Both are formatted with the decimals field.
                var text = String.format(
                        context.getString(R.string.format_documento_linea_impuesto),
                        NumberFormatter.formatDecimal(taxBase, decimals, false), filaTabla.getLabel()
                )
                tvCondicionTitulo.text = text
                text = String.format(
                        context.getString(R.string.format_importe_euros_sep),
                        NumberFormatter.formatDecimal(total, decimals, false)
                )
                tvCondicionImporte.text = text
                tableLayout.addView(row)
        }

}
