/*
 * Builds a tax breakdown table. execute clears the TableLayout on the calling thread. An IO
 * coroutine then loads the summary lines and tax settings, computes each line's amount and adds
 * one inflated row per line on the main thread. Finally it sends message 1 to the optional
 * handler. The database is opened and closed around each read, and decimals, read once in the
 * constructor, sets both rounding and display.
 */
package app.work.task

import android.content.Context
import android.os.Handler
import android.util.TypedValue
import android.view.LayoutInflater
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import app.database.DatabaseFacade
import app.document.model.TaxBreakdownLine
import app.jobs.ServiceReport
import app.prefs.AppSettings
import app.util.NumberFormatter
import es.brasalor.mobile.R
import java.math.BigDecimal
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TablaDesgloseTask {

    private val context: Context
    private val database: DatabaseFacade
    private val preferences: AppSettings
    private val handler: Handler?
    private val table: TableLayout
    private val part: ServiceReport
    private val printing: Boolean
    /**
     * Scale used both for rounding computed amounts and for formatting them in addRow.
     */
    private var decimals: Int = 0

    constructor(handler: Handler?, tableLayout: TableLayout, servicioParte: ServiceReport, printing: Boolean) {
        this.handler = handler
        this.table = tableLayout
        this.context = tableLayout.context
        this.database = DatabaseFacade.getInstance(tableLayout.context)
        this.preferences = AppSettings.getInstance(tableLayout.context)
        this.part = servicioParte
        this.printing = printing

        // This read runs synchronously on the constructing thread, so decimals is ready before any
        // background work or row rendering.
        database.open()
        decimals = part.getDecimals(database)
        database.close()
    }

    suspend fun doInBackground() {
        database.open();

        val grades = part.buildTaxSummary(decimals, database);
        val taxes = part.getTaxRate(database)

        database.close();

        // Each line is numbered by its position before its row is built, and rows are added in
        // list order.
        for (index in grades.indices) {
            val lineaCondicion = grades[index];
            lineaCondicion.setIndex(index);
            val notaMedia = lineaCondicion.average

            // The weight is used as a percentage. For example, an average of 200 with a weight of
            // 21 gives 21/100 = 0.21 (division at scale 10), so 200 × 0.21 = 42.00 at 2 decimals.
            // If minGrade is not positive, the amount is zero.
            val importeIVA =
                if (taxes.minGrade > 0) {
                    val tipo = NumberFormatter.floatToBigDecimal(lineaCondicion.weight)
                    notaMedia.multiply(tipo.divide(NumberFormatter.intToBigDecimal(100), 10, NumberFormatter.roundingMode))
                        .setScale(decimals, NumberFormatter.roundingMode)
                } else BigDecimal.ZERO
            // The same percentage step is applied with threshold, gated by maxGrade. With
            // threshold 5.2 on 200, the result is 10.40.
            val importeRE =
                if (taxes.maxGrade > 0) {
                    val tipo = NumberFormatter.floatToBigDecimal(lineaCondicion.threshold)
                    notaMedia.multiply(tipo.divide(NumberFormatter.intToBigDecimal(100), 10, NumberFormatter.roundingMode))
                        .setScale(decimals, NumberFormatter.roundingMode)
                } else BigDecimal.ZERO

            // The stored amount is the sum of both parts. Following the examples above, 42.00 +
            // 10.40 = 52.40.
            val notaFinal = importeIVA.add(importeRE);

            lineaCondicion.adjusted = notaFinal;

            withContext(Dispatchers.Main) {
                addRow(lineaCondicion)
            }
        }
    }

    fun execute() {
        //onPreExecute
        clearRows();

        // Rows are cleared before the launch, so stale rows are gone before new ones are appended.
        // clearRows touches views, so execute must be called on the main thread.
        CoroutineScope(Dispatchers.IO).launch {
            doInBackground();

            withContext(Dispatchers.Main) {
                //onPostExecute
                notifyFinished();
            }
        }
    }

    fun notifyFinished() {
        // Sends what = 1. Nothing is sent when no handler was given.
        handler?.sendEmptyMessage(1);
    }

    fun clearRows() {
        table.removeAllViews();
    }

    fun addRow(filaTabla: TaxBreakdownLine) {

        // The table is passed as parent only for layout parameters. The row is attached explicitly
        // by addView below.
        var row = LayoutInflater.from(context).inflate(if(printing) R.layout.tablerow_desglose_pdf else R.layout.tablerow_desglose_vista, table, false) as TableRow;

        val tvTitulo = row.findViewById<TextView>(R.id.tvCondicionTitulo);
        val tvImporte = row.findViewById<TextView>(R.id.tvCondicionImporte);
        // For printing, the text size is set in raw pixels from the PDF dimension, overriding the
        // layout's size.
        if (printing) {
            tvTitulo.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.textsize_pdf));
            tvImporte.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.textsize_pdf));
        }

        val base = filaTabla.average;
        val importe = filaTabla.adjusted;

        // The title shows the base average with its label, and the amount column shows the
        // adjusted value, both formatted with the same decimals.
        tvTitulo.text = String.format(context.getString( R.string.format_documento_linea_impuesto), NumberFormatter.formatDecimal(base, decimals, false), filaTabla.label);
        tvImporte.text = String.format(context.getString( R.string.format_importe_euros_sep), NumberFormatter.formatDecimal(importe, decimals, false));

        table.addView(row);
    }
}
