/*
 * Turns database records into fixed-width plain-text tickets and sends text to a Bluetooth
 * printer. Each public build* method creates a private inner builder that opens DatabaseFacade,
 * appends padded cells to a buffer, closes the database, strips the text to ASCII and returns it.
 * The builders cover a collection receipt, a daily sales summary, a work order, an invoice or
 * delivery note, and a sales history report. Cell widths on each row add up to 48 columns.
 * PrintTask works on its own: it shows a progress dialog, runs the Bluetooth write on the IO
 * dispatcher, and posts the result to a Handler on the main thread.
 */
package app.ticket

import android.Manifest
import android.app.Activity
import android.app.ProgressDialog
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import androidx.core.content.ContextCompat
import app.database.DatabaseFacade
import app.document.DocumentLine
import app.document.Document
import app.document.model.TaxBreakdownLine
import app.incidence.Incidence
import app.jobs.ServiceReport
import app.log.LogReporter
import app.prefs.AppSettings
import app.printer2.CompletedCollection
import app.util.DateUtils
import app.util.NumberFormatter
import route.RouteVisitClient
import es.brasalor.mobile.R
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.IOException
import java.io.OutputStream
import java.math.BigDecimal
import java.text.Normalizer
import java.util.Calendar
import java.util.Locale

/**
 * Extends MatricialPrinter and has one build* entry point per kind of ticket. Each call makes a
 * new inner builder, so no builder state carries from one call to the next. The inner builders
 * reach toPrintableAscii through the outer instance. PrintTask is a nested class, not an inner
 * one, so it can be created without a formatter.
 */
class TicketFormatter: MatricialPrinter() {
	/**
	 * Maps the listed accented vowels and ñ to plain letters and the ordinal marks º and ª to a
	 * period. It then drops every character outside printable ASCII except \n, \r and \t.
	 * Characters missing from the list are removed, not transliterated: "Pingüino 1º" becomes
	 * "Pingino 1.". Without Unicode flags, \p{Print} covers only ASCII, so a euro sign is dropped
	 * as well.
	 */
	private fun toPrintableAscii(s: String): String {
		// The replacements must run before the filter; if they ran after it, the filter would
		// already have deleted these letters instead of keeping their base form.
		val s2 = s
			.replace('á','a')
			.replace('Á','A')
			.replace('é','e')
			.replace('É','E')
			.replace('í','i')
			.replace('Í','I')
			.replace('ó','o')
			.replace('Ó','O')
			.replace('ú','u')
			.replace('Ú','U')
			.replace('ñ','n')
			.replace('Ñ','N')
			.replace('º','.')
			.replace('ª','.')
		// elimina cualquier carácter no imprimible ASCII salvo saltos de línea y tabuladores
		return s2.replace(Regex("[^\\n\\r\\t\\p{Print}]"), "")
	}
	/**
	 * Builds the receipt for one completed collection. It combines the client profile, the pending
	 * collection it settles (when one resolves), the amount and date collected, and the payment
	 * format description. Unlike the other builders, it strips non-ASCII text through NFD
	 * normalisation instead of toPrintableAscii, and it appends no trailing printerLines.
	 */
	private inner class CollectionTicket(
		private val context: Context,
		private val cobroRealizado: CompletedCollection
	) {
		/**
		 * Both singletons are fetched once per builder from the context; build opens the database
		 * before its first query and closes it after the last one.
		 */
		private val db: DatabaseFacade
		private val prefs: AppSettings
		init {
			this.db = DatabaseFacade.getInstance(context)
			this.prefs = AppSettings.getInstance(context)
		}
		fun build(): String {
			val ticket = StringBuilder()
			// Every resolve and find call below takes db, so the database must be open before
			// resolveProfile and stay open until findFormat has run.
			db.open()
			// resolve info
			val cliente = cobroRealizado.resolveProfile(db)
			// createPrintJob may return null, and together with columns this chooses one of three
			// headers. A non-zero columns numbers the receipt from the completed collection.
			// Otherwise the pending record's pageCount is used. With neither, a generic
			// unknown-receipt title is printed. Example: columns 0 and a pending record with
			// pageCount 57 gives a header formatted from 57.
			val cobroPendiente = cobroRealizado.createPrintJob(db)
			// header
			if (cobroRealizado.columns != 0) {
				// factura del cobro realizado
				ticket.append(MatricialPrinter.pad("- ${String.format(context.getString(R.string.format_cobro_factura_recibo, cobroRealizado.columns))} -".uppercase(Locale.getDefault()), 0, 48))
				ticket.append("\n")
				// In this branch, the bracketed model line appears only when a pending record also
				// exists. A blank model still adds one empty line after the header. With no
				// pending record, nothing follows the header line.
				if (cobroPendiente != null) {
					if (!cobroRealizado.model.isNullOrEmpty()) {
						ticket.append(
							MatricialPrinter.pad(
							"[${cobroRealizado.model.uppercase(Locale.getDefault())}]", 0, 48
						))
						ticket.append("\n\n")
					} else ticket.append("\n")
				}
			} else {
				// factura del cobro pendiente
				if (cobroPendiente != null) {
					ticket.append(MatricialPrinter.pad(
						"- ${String.format(context.getString(R.string.format_cobro_factura_recibo, cobroPendiente.pageCount))} -".uppercase(Locale.getDefault()), 0, 48
					))
					ticket.append("\n")
					// Same pattern using the pending record's label: a bracketed uppercase line
					// and a blank line when the label is present, otherwise a single blank line.
					if (!cobroPendiente.label.isNullOrEmpty()) {
						ticket.append(
							MatricialPrinter.pad(
							"[${cobroPendiente.label.uppercase(Locale.getDefault())}]", 0, 48
						))
						ticket.append("\n\n")
					} else ticket.append("\n")
				} else {
					// Reached only when columns is zero and no pending record resolved; the title
					// is followed by one blank line.
					ticket.append(MatricialPrinter.pad(
						"- ${context.getString(R.string.format_cobro_factura_recibo_desconocido)} -".uppercase(Locale.getDefault()), 0, 48
					))
					ticket.append("\n\n")
				}
			}
			// client
			if (cliente != null) {
				// The client block is printed only when resolveProfile returned a record. A
				// missing name or brand falls back to a placeholder string and a missing NIF to
				// "-", so the block always has a title plus three lines.
				ticket.append(MatricialPrinter.pad(context.getString(R.string.label_cliente).uppercase(Locale.getDefault()), 1, 48))
				ticket.append("\n")
				val code = String.format(context.getString(R.string.format_cliente_codigo), cliente.seq)
				val name = if (!cliente.label.isNullOrEmpty()) cliente.label else context.getString(R.string.info_sin_nombre)
				val brand = if (!cliente.type.isNullOrEmpty()) cliente.type else context.getString(R.string.info_sin_marca)
				val nif = if (!cliente.category.isNullOrEmpty()) cliente.category else "-"
				ticket.append(MatricialPrinter.pad("$name ($code)", 1, 48))
				ticket.append("\n")
				ticket.append(MatricialPrinter.pad(brand, 1, 48))
				ticket.append("\n")
				ticket.append(MatricialPrinter.pad(nif, 1, 48))
				ticket.append("\n\n")
			}
			// payment
			ticket.append(MatricialPrinter.pad(context.getString(R.string.label_cobro).uppercase(Locale.getDefault()),
				1, 24))
			ticket.append("\n")
			// Issue date, due date and amount exist only on the pending record, so these three
			// rows are skipped without one. Each label and each value takes 24 columns to fill a
			// 48-column row. The amount uses companyPriceDecimals.
			if (cobroPendiente != null) {
				ticket.append(MatricialPrinter.pad("${context.getString(R.string.tvCobroFechaEmisionLabel)}: ", 1, 24))
				ticket.append(MatricialPrinter.pad(
					DateUtils.formatNumericDate(cobroPendiente.startDate, false, true, true), 2, 24))
				ticket.append("\n")
				ticket.append(MatricialPrinter.pad("${context.getString(R.string.tvCobroFechaVencimientoLabel)}: ", 1, 24))
				ticket.append(MatricialPrinter.pad(
					DateUtils.formatNumericDate(cobroPendiente.endDate, false, true, true), 2, 24))
				ticket.append("\n")
				ticket.append(MatricialPrinter.pad("${context.getString(R.string.tvCobroImporteLabel)}: ", 1, 24))
				ticket.append(MatricialPrinter.pad(String.format(
					context.getString(R.string.format_impresion_matrix_moneda),
					NumberFormatter.formatDoubleDecimal(cobroPendiente.weight, prefs.companyPriceDecimals, false)
				), 2, 24))
				ticket.append("\n")
			}
			// The amount collected comes from the completed collection's offset. It prints whether
			// or not a pending record exists, followed by the collection date.
			ticket.append(MatricialPrinter.pad("${context.getString(R.string.tvCobroTotalCobradoLabel)}: ", 1, 24))
			ticket.append(MatricialPrinter.pad(String.format(
				context.getString(R.string.format_impresion_matrix_moneda),
				NumberFormatter.formatDoubleDecimal(
					cobroRealizado.offset,
					prefs.companyPriceDecimals,
					false
				)
			), 2, 24))
			ticket.append("\n")
			ticket.append(MatricialPrinter.pad("${context.getString(R.string.tvCobroFechaCobradoLabel)}: ", 1, 24))
			ticket.append(MatricialPrinter.pad(DateUtils.formatNumericDate(cobroRealizado.date, false, true, true), 2, 24))
			ticket.append("\n")
			// findFormat may return null, in which case no payment-method row is printed; when
			// present, its pattern is the text shown. This last row ends without a newline.
			val cobroTipo = cobroRealizado.findFormat(db)
			if (cobroTipo != null) {
				val descripcion = cobroTipo.pattern
				ticket.append(MatricialPrinter.pad("${context.getString(R.string.tvCobroFormaCobroLabel)}: ", 1, 24))
				ticket.append(MatricialPrinter.pad(descripcion, 2, 24))
			}
			// The database is closed before the text cleanup because no query follows.
			db.close()
			// devolver resultado
			val texto = ticket.toString()
			// NFD splits accented letters into a base letter plus a combining mark, and the regex
			// then deletes every non-ASCII code point. So "Línea" becomes "Linea" and "ñ" becomes
			// "n", while characters with no canonical decomposition, such as "€" or "º", disappear
			// entirely.
			val s2 = Normalizer.normalize(texto, Normalizer.Form.NFD)
			return Regex("[^\\p{ASCII}]").replace(s2, "")
		}
	}
	/**
	 * Builds the sales summary for a date range, limited to one document series and filter. It
	 * covers period and month-to-date totals against the representative's target, collections per
	 * payment point, visit counts, incidences, promotion lines, stock, and the balance pending
	 * collection. Sections are appended in that order to the ticket field and filtered by
	 * toPrintableAscii at the end.
	 */
	private inner class DailySummaryReport(
		private val context: Context,
		private val fechaDe: Calendar,
		private val fechaHasta: Calendar,
		private val documentSeries: Char,
		private val documentFilter: Int
	) {
		private val db: DatabaseFacade
		private val prefs: AppSettings
		/**
		 * The buffer is a field, so each build call on the same instance appends to it; a second
		 * call would return both reports one after the other.
		 */
		private val ticket: StringBuilder
		init {
			this.db = DatabaseFacade.getInstance(context)
			this.prefs = AppSettings.getInstance(context)
			this.ticket = StringBuilder()
		}
		// recorta o rellena con puntos hasta la longitud indicada
		private fun padText(what: String, length: Int): String {
			// Example: padText("TOTAL", 12) gives "TOTAL......." with seven dots, and a
			// 20-character label cut to 12 loses its last eight characters.
			val stringBuilder = StringBuilder(what)
			if (stringBuilder.length > length) {
				stringBuilder.replace(length, stringBuilder.length, "")
			} else if (stringBuilder.length < length) {
				for (i in 0 until (length - stringBuilder.length)) {
					stringBuilder.append(".")
				}
			}
			return stringBuilder.toString()
		}
		/**
		 * Queries everything inside one db.open/db.close pair and returns the filtered text
		 * followed by printerLines newlines.
		 */
		fun build(): String {
			// conectar con BD e inicializar valores
			db.open()
			// getDetailById may return null; the target rows then compute as zero and the
			// representative name prints as a blank.
			val representante = db.getDetailById(prefs.representative1)
			// fromMonth is the first day of fechaHasta's month at the minimum time of day.
			// Clearing the Calendar first stops stray fields from the current time leaking in.
			// Example: with fechaHasta on day 17, fromMonth is day 1 at 00:00:00.000.
			val fromMonth = Calendar.getInstance()
			fromMonth.clear()
			fromMonth.set(Calendar.YEAR,fechaHasta.get(Calendar.YEAR))
			fromMonth.set(Calendar.MONTH,fechaHasta.get(Calendar.MONTH))
			fromMonth.set(Calendar.DATE,fechaHasta.getActualMinimum(Calendar.DATE))
			fromMonth.set(Calendar.HOUR_OF_DAY,fechaHasta.getMinimum(Calendar.HOUR_OF_DAY))
			fromMonth.set(Calendar.MINUTE,fechaHasta.getMinimum(Calendar.MINUTE))
			fromMonth.set(Calendar.SECOND,fechaHasta.getMinimum(Calendar.SECOND))
			fromMonth.set(Calendar.MILLISECOND,fechaHasta.getMinimum(Calendar.MILLISECOND))
			// toMonth is fechaHasta's own day at 23:59:59.999, so the month window covers the
			// month to date, not the whole month: day 1 to day 17 in the example above.
			val toMonth = Calendar.getInstance()
			toMonth.clear()
			toMonth.set(Calendar.YEAR,fechaHasta.get(Calendar.YEAR))
			toMonth.set(Calendar.MONTH,fechaHasta.get(Calendar.MONTH))
			toMonth.set(Calendar.DATE,fechaHasta.get(Calendar.DATE))
			toMonth.set(Calendar.HOUR_OF_DAY,fechaHasta.getMaximum(Calendar.HOUR_OF_DAY))
			toMonth.set(Calendar.MINUTE,fechaHasta.getMaximum(Calendar.MINUTE))
			toMonth.set(Calendar.SECOND,fechaHasta.getMaximum(Calendar.SECOND))
			toMonth.set(Calendar.MILLISECOND,fechaHasta.getMaximum(Calendar.MILLISECOND))
			// imprimir cabecera
			ticket.append(MatricialPrinter.pad("RESUMEN DE VENTAS DIARIO", 0, 48))
			ticket.append("\n\n")
			ticket.append(MatricialPrinter.pad(prefs.companyName, 0, 48))
			ticket.append("\n")
			ticket.append(MatricialPrinter.pad("REPRESENTANTE: ${prefs.representative1} ${ if (representante != null) toPrintableAscii(representante.name) else " " }", 1, 48))
			ticket.append("\n")
			ticket.append(MatricialPrinter.pad("------------------------------------------------", 0, 48))
			ticket.append("\n")
			// compareTo returns 0 only when both Calendars hold the same instant. A range on one
			// day but with different times prints both dates.
			if (fechaDe.compareTo(fechaHasta) == 0)
				ticket.append(MatricialPrinter.pad("VENTAS DEL ${DateUtils.formatNumericDate(fechaDe, false, true, true)}", 0, 48))
			else
				ticket.append(MatricialPrinter.pad("VENTAS DEL ${DateUtils.formatNumericDate(fechaDe, false, true, true)} - ${DateUtils.formatNumericDate(fechaHasta,  false, true, true)}", 0, 48))
			ticket.append("\n")
			ticket.append(MatricialPrinter.pad("------------------------------------------------", 0, 48))
			ticket.append("\n\n")
			// datos totales
			val periodDocuments = db.listDocuments(
				"fecha", prefs.documentsSort, documentSeries, null, null, '*',
				fechaDe, fechaHasta, documentFilter, -1, false
			)
			// Same query as periodDocuments, but over the month-to-date window, so its totals feed
			// the ACUMULADO column.
			val monthDocuments = db.listDocuments(
				"fecha", prefs.documentsSort, documentSeries, null, null, '*',
				fromMonth, toMonth, documentFilter, -1, false
			)
			// Net base and total amount are summed separately. Net base feeds the target
			// comparison, and total amount feeds the VENTAS row. An empty list leaves both at 0.0.
			var totalPeriodHt = 0.0
			var totalPeriodTa = 0.0
			for (x in periodDocuments.indices) {
				totalPeriodHt += periodDocuments[x].netBase
				totalPeriodTa += periodDocuments[x].totalAmount
			}
			var totalMonthHt = 0.0
			var totalMonthTa = 0.0
			for (x in monthDocuments.indices) {
				totalMonthHt += monthDocuments[x].netBase
				totalMonthTa += monthDocuments[x].totalAmount
			}
			// ritmo de venta
			val cDays = DateUtils.countBusinessDaysBetween(fechaDe, fechaHasta)
			// cRhythm is getTarget(fechaHasta) times the business days in the period. tRhythm is
			// the same target times the business days in fechaHasta's whole month. Deviation is
			// the percentage above or below it: a target of 100, 5 period days (cRhythm 500) and a
			// period net base of 450 give (450 - 500) * 100 / 500 = -10. A zero rhythm yields a
			// deviation of 0, not a division by zero.
			val tDays = DateUtils.countBusinessDaysInMonth(fechaHasta)
			val cRhythm = if (representante != null) cDays * representante.getTarget(fechaHasta) else 0.0
			val tRhythm = if (representante != null) representante.getTarget(fechaHasta) * tDays else 0.0
			val cDeviation = if (cRhythm != 0.0) (totalPeriodHt - cRhythm) * 100 / cRhythm else 0.0
			val tDeviation = if (tRhythm != 0.0) (totalMonthHt - tRhythm) * 100 / tRhythm else 0.0
			// imprimir resumen actual
			ticket.append(MatricialPrinter.pad("", 0, 16))
			// The table uses three 16-column cells: an empty label cell, then PERIODO and
			// ACUMULADO. The underline that follows writes 32 one-column dashes, under the two
			// value cells only.
			ticket.append(MatricialPrinter.pad("PERIODO", 0, 16))
			ticket.append(MatricialPrinter.pad("ACUMULADO", 0, 16))
			ticket.append("\n")
			ticket.append(MatricialPrinter.pad("", 0, 16))
			ticket.append("")
			for (i in 0 until 16)
				ticket.append(MatricialPrinter.pad("-", 1, 1))
			for (i in 0 until 16)
				ticket.append(MatricialPrinter.pad("-", 1, 1))
			ticket.append("\n")
			// The target rows print only when both rhythms are positive, so a missing
			// representative or a zero target hides them. tDeviation compares month-to-date net
			// base against the full-month target.
			if (tRhythm > 0 && cRhythm > 0) {
				ticket.append(MatricialPrinter.pad("VENTAS REALIZADAS...:", 1, 16))
				ticket.append(MatricialPrinter.pad(NumberFormatter.formatDoubleDecimal(totalPeriodHt, 2, false), 2, 16))
				ticket.append(MatricialPrinter.pad(NumberFormatter.formatDoubleDecimal(totalMonthHt, 2, false), 2, 16))
				ticket.append("\n")
				ticket.append(MatricialPrinter.pad("OBJETIVO PREVISTO...:", 1, 16))
				ticket.append(MatricialPrinter.pad(NumberFormatter.formatDoubleDecimal(cRhythm, 2, false), 2, 16))
				ticket.append(MatricialPrinter.pad(NumberFormatter.formatDoubleDecimal(tRhythm, 2, false), 2, 16))
				ticket.append("\n")
				ticket.append(MatricialPrinter.pad("DESVIACION OBJETIVO.:", 1, 16))
				// Each deviation value takes 15 columns plus a '%' so the cell stays 16 wide, and
				// it is formatted with zero decimals.
				ticket.append(MatricialPrinter.pad(NumberFormatter.formatDoubleDecimal(cDeviation, 0, false), 2, 15)).append("%")
				ticket.append(MatricialPrinter.pad(NumberFormatter.formatDoubleDecimal(tDeviation, 0, false), 2, 15)).append("%")
				ticket.append("\n\n")
			}
			// This row always prints and uses total amounts, not the net base used above.
			ticket.append(MatricialPrinter.pad("VENTAS......:", 1, 16))
			ticket.append(MatricialPrinter.pad(NumberFormatter.formatDoubleDecimal(totalPeriodTa, 2, false), 2, 16))
			ticket.append(MatricialPrinter.pad(NumberFormatter.formatDoubleDecimal(totalMonthTa, 2, false), 2, 16))
			ticket.append("\n\n")
			// histórico de formas de cobro
			val points = db.listPoints()
			// Every add returns a new BigDecimal, so the three accumulators starting from the same
			// ZERO do not affect one another.
			var totalContado = BigDecimal.ZERO
			var totalVencimiento = totalContado
			var totalFinal = totalVencimiento
			// The header is a 12-column empty cell plus CONTADO, REPOSICION and TOTAL, filling 48
			// columns. Three runs of 12 dashes then underline the value columns.
			ticket.append(MatricialPrinter.pad("* COBROS *", 0, 48)).append("\n")
			ticket.append(MatricialPrinter.pad("", 1, 12))
			ticket.append(MatricialPrinter.pad("CONTADO", 0, 12))
			ticket.append(MatricialPrinter.pad("REPOSICION", 0, 12))
			ticket.append(MatricialPrinter.pad("TOTAL", 0, 12))
			ticket.append("\n")
			ticket.append(MatricialPrinter.pad("", 1, 12))
			for (i in 0 until 12) ticket.append(MatricialPrinter.pad("-", 0, 1))
			for (i in 0 until 12) ticket.append(MatricialPrinter.pad("-", 0, 1))
			for (i in 0 until 12) ticket.append(MatricialPrinter.pad("-", 0, 1))
			ticket.append("\n")
			// For each payment point, the first column is sumTotals and the second is sumRange
			// plus sumAmounts (called with the extra argument 2). The third is their sum. Each
			// value is also added to its running total. Example: sumTotals 30, sumRange 10 and
			// sumAmounts 5 give the row 30 / 15 / 45.
			for (i in points.indices) {
				val cobroTipo = points[i]
				val sumContado = db.sumTotals(fechaDe, fechaHasta, cobroTipo.startChar, documentSeries, documentFilter)
				val sumVencimiento = db.sumRange(
					fechaDe, fechaHasta, cobroTipo.startChar, documentSeries, documentFilter
				).add(
					db.sumAmounts(
						fechaDe, fechaHasta, cobroTipo.startChar, documentSeries, documentFilter, 2
					)
				)
				val totalPoint = sumContado.add(sumVencimiento)
				totalContado = totalContado.add(sumContado)
				totalVencimiento = totalVencimiento.add(sumVencimiento)
				totalFinal = totalFinal.add(totalPoint)
				// The point's pattern is dot-padded or cut to 12 characters so the label fills its
				// cell exactly.
				ticket.append(MatricialPrinter.pad(padText(cobroTipo.pattern, 12), 1, 12))
				ticket.append(MatricialPrinter.pad(NumberFormatter.formatDecimal(sumContado, 2, false), 2, 12))
				ticket.append(MatricialPrinter.pad(NumberFormatter.formatDecimal(sumVencimiento, 2, false), 2, 12))
				ticket.append(MatricialPrinter.pad(NumberFormatter.formatDecimal(totalPoint, 2, false), 2, 12))
				ticket.append("\n")
			}
			// The 'A' total from sumBetween is a double. It goes into the first and third totals
			// but not the second, whose cell prints zero for this row. doubleToBigDecimal keeps
			// the totals in BigDecimal.
			val totalAlbaranes = db.sumBetween(fechaDe, fechaHasta, 'A')
			ticket.append(MatricialPrinter.pad(padText("ALBARANES PENDIENTES", 12), 1, 12))
			ticket.append(MatricialPrinter.pad(NumberFormatter.formatDoubleDecimal(totalAlbaranes, 2, false), 2, 12))
			ticket.append(MatricialPrinter.pad(NumberFormatter.formatDoubleDecimal(0.0, 2, false), 2, 12))
			ticket.append(MatricialPrinter.pad(NumberFormatter.formatDoubleDecimal(totalAlbaranes, 2, false), 2, 12))
			ticket.append("\n")
			totalContado = totalContado.add(NumberFormatter.doubleToBigDecimal(totalAlbaranes))
			totalFinal = totalFinal.add(NumberFormatter.doubleToBigDecimal(totalAlbaranes))
			ticket.append(MatricialPrinter.pad(padText("TOTAL", 12), 1, 12))
			ticket.append(MatricialPrinter.pad(NumberFormatter.formatDecimal(totalContado, 2, false), 2, 12))
			ticket.append(MatricialPrinter.pad(NumberFormatter.formatDecimal(totalVencimiento, 2, false), 2, 12))
			ticket.append(MatricialPrinter.pad(NumberFormatter.formatDecimal(totalFinal, 2, false), 2, 12))
			ticket.append("\n\n")
			// procesar visitas
			val dates = ArrayList<Calendar>()
			// Collects one Calendar per day from fechaDe up to fechaHasta, cloned so the later add
			// does not change stored entries. The time of day comes from fechaDe. Example: fechaDe
			// at 10:00 on day 1 and fechaHasta at 09:00 on day 3 yield days 1 and 2 only. If
			// fechaDe is after fechaHasta, the list is empty.
			val day = fechaDe.clone() as Calendar
			while (!day.after(fechaHasta)) {
				dates.add(day.clone() as Calendar)
				day.add(Calendar.DATE, 1)
			}
			// Route visits are gathered day by day, so a client scheduled on several days is
			// counted once for each day.
			val visits = ArrayList<RouteVisitClient>()
			for (i in dates.indices) {
				val calendar = dates[i]
				val todayEvents = db.obtenerRutasVisitaDia(context, calendar)
				visits.addAll(todayEvents)
			}
			// Scheduled visits count every route entry, and executed visits count those whose
			// lastVisit is non-zero.
			val scheduledVisits = visits.size
			var executedVisits = 0
			for (i in visits.indices) {
				val visit = visits[i]
				if (visit.lastVisit != 0L)
					executedVisits++
			}
			// Same query as periodDocuments but with the last flag true. Its size is printed as
			// visits with sale, so two documents for one client count twice.
			val ordersDone = db.listDocuments(
				"fecha", prefs.documentsSort, documentSeries, null, null, '*',
				fechaDe, fechaHasta, documentFilter, -1, true
			)
			val visitsWithSale = ordersDone.size
			// The number of records returned is printed as visits without sale; the "fecha"/"DESC"
			// ordering does not change that count.
			val dLog = db.listNotNormalIncidences(
				fechaDe, fechaHasta, documentFilter, prefs.deviceChannel,
				"fecha", "DESC"
			)
			// imprimir visitas
			ticket.append(MatricialPrinter.pad("* VISITAS *", 0, 48)).append("\n")
			// Labels are dot-padded to 32 columns and counts take the remaining 16 on the right.
			ticket.append(MatricialPrinter.pad(padText("VISITAS PROGRAMADAS", 32), 1, 32))
			ticket.append(MatricialPrinter.pad("" + scheduledVisits, 2, 16))
			ticket.append("\n")
			ticket.append(MatricialPrinter.pad(padText("VISITAS REALIZADAS", 32), 1, 32))
			ticket.append(MatricialPrinter.pad("" + executedVisits, 2, 16))
			ticket.append("\n")
			ticket.append(MatricialPrinter.pad(padText("VISITAS CON VENTA", 32), 1, 32))
			ticket.append(MatricialPrinter.pad("" + visitsWithSale, 2, 16))
			ticket.append("\n")
			ticket.append(MatricialPrinter.pad(padText("VISITAS SIN VENTA", 32),1, 32))
			ticket.append(MatricialPrinter.pad("" + dLog.size, 2, 16))
			ticket.append("\n\n")
			// imprimir incidencias
			val types = Incidence.allTypes(context)
			// The section runs only when incidence types exist and the wildcard '*' query finds at
			// least one event. Each type is then queried again and printed only if it has events.
			if (types.size > 0) {
				val incidents = db.listEvents(null, null, '*', fechaDe, fechaHasta, documentFilter, prefs.deviceChannel)
				if (incidents.size > 0) {
					ticket.append(MatricialPrinter.pad("* INCIDENCIAS *", 0, 48))
					ticket.append("\n")
					for (i in types.indices) {
						val incidenciaTipo = types[i]
						val events = db.listEvents(null, null, incidenciaTipo.code, fechaDe, fechaHasta, documentFilter, prefs.deviceChannel)
						if (events.size > 0) {
							ticket.append(MatricialPrinter.pad("> ${toPrintableAscii(incidenciaTipo.label)}", 1, 48))
							ticket.append("\n")
							for (x in events.indices) {
								val event = events[x]
								// Each row is the client code dot-padded to 16 columns, then the
								// note in 32 columns.
								ticket.append(MatricialPrinter.pad(padText("COD." + event.findClient(db).seq, 16), 1, 16))
								// Newlines in the note become spaces so a multi-line note stays on
								// a single printed row.
								val incidenciaDet = event.note.replace('\n', ' ')
								ticket.append(MatricialPrinter.pad(toPrintableAscii(incidenciaDet), 1, 32))
								ticket.append("\n")
							}
						}
					}
					ticket.append("\n")
				}
			}
			// imprimir productos con promoción
			val promotions = ArrayList<DocumentLine>()
			// Promotions are the lines of kind 'X' across the period's documents; getLines runs
			// once per document while the database is open.
			for (i in periodDocuments.indices) {
				val lines = periodDocuments[i].getLines(db, false)
				for (x in lines.indices) {
					if (lines[x].kind == 'X') {
						promotions.add(lines[x])
					}
				}
			}
			// The header cells are 12 + 24 + 12 columns, and the dash runs below match those
			// widths.
			if (promotions.size > 0) {
				ticket.append(MatricialPrinter.pad("* PROMOCIONES *", 0, 48)).append("\n")
				ticket.append(MatricialPrinter.pad("CLIENTE", 1, 12))
				ticket.append(MatricialPrinter.pad("ARTICULO", 1, 24))
				ticket.append(MatricialPrinter.pad("CANTIDAD", 1, 12))
				for (i in 0 until 12) ticket.append(MatricialPrinter.pad("-", 0, 1))
				for (i in 0 until 24) ticket.append(MatricialPrinter.pad("-", 0, 1))
				for (i in 0 until 12) ticket.append(MatricialPrinter.pad("-", 0, 1))
				ticket.append("\n")
				for (i in promotions.indices) {
					val promotion = promotions[i]
					// The client code is reached through resolveFormat and then getStoredDocument.
					// If either yields null, or seq is 0, the cell shows "???". The quantity is
					// thirdTerm with 2 decimals.
					val articulo = promotion.loadArticle(db)
					val promoRecord = promotion.resolveFormat(db)
					val customer = promoRecord?.getStoredDocument(db)
					val code = if (customer != null) customer.seq else 0
					ticket.append(MatricialPrinter.pad(padText(if (code != 0) "COD.$code" else "???", 12), 1, 12))
					ticket.append(MatricialPrinter.pad(toPrintableAscii(articulo.description), 1, 24))
					ticket.append(MatricialPrinter.pad(NumberFormatter.formatFloatDecimal(promotion.thirdTerm, 2, true), 2, 12))
					ticket.append("\n")
				}
				ticket.append("\n")
			}
			// imprimir stock actual
			val stockTotal = db.getInfo(prefs.defaultWarehouse).inventoryValue
			// The inventory value of the default warehouse is printed, then the pending balance
			// for representative1, then their sum as TOTAL.
			ticket.append(MatricialPrinter.pad(padText("STOCK ALMACEN", 24), 1, 24))
			ticket.append(MatricialPrinter.pad(NumberFormatter.formatDoubleDecimal(stockTotal, 2, false), 2, 24))
			ticket.append("\n")
			val total = db.sumCounts(prefs.representative1)
			ticket.append(MatricialPrinter.pad(padText("PENDIENTE COBRO", 24), 1, 24))
			ticket.append(MatricialPrinter.pad(NumberFormatter.formatDoubleDecimal(total, 2, false), 2, 24))
			ticket.append("\n")
			ticket.append(MatricialPrinter.pad(padText("TOTAL", 24), 1, 24))
			ticket.append(MatricialPrinter.pad(NumberFormatter.formatDoubleDecimal(stockTotal + total, 2, false), 2, 24))
			ticket.append("\n\n")
			// pie
			ticket.append(MatricialPrinter.pad("Impreso: ${DateUtils.formatNumericDate(Calendar.getInstance(), true, true, true)}", 1, 48))
			ticket.append("\n\n\n")
			// An empty 24-column cell puts the signature label in the right half of the line.
			ticket.append(MatricialPrinter.pad("", 1, 24))
			ticket.append(MatricialPrinter.pad("FIRMA: ", 1, 24))
			ticket.append("\n")
			// devolver resultado
			val resultado = StringBuilder(toPrintableAscii(ticket.toString()))
			// printerLines newlines are added after toPrintableAscii, so they are kept; zero or a
			// negative value adds none, since the range is empty.
			val n = prefs.printerLines
			for (i in 0 until n) {
				resultado.append("\n")
			}
			// The database closes only after every query, including the per-document getLines
			// calls.
			db.close()
			return resultado.toString()
		}
	}
	/**
	 * Builds the work-order ticket. It contains the company header, the order number, date and
	 * worker, the client block, the product and time lines, the free text of the work done,
	 * amounts, notes and the legal notice. The result is filtered by toPrintableAscii and followed
	 * by printerLines newlines.
	 */
	private inner class WorkOrderTicket(
		private val context: Context,
		private val servicioParte: ServiceReport,
		private val impuestoLineas: List<TaxBreakdownLine>,
		private val includeDetail: Boolean
	) {
		private val db: DatabaseFacade
		private val myPrefs: AppSettings
		init {
			this.db = DatabaseFacade.getInstance(context)
			this.myPrefs = AppSettings.getInstance(context)
		}
		fun build(): String {
			val ticket = StringBuilder()
			// conectar con BD
			db.open()
			// inicializar información
			val decimalTotal = servicioParte.getDecimals(db)
			val cliente = servicioParte.getRecord(db)
			// cabecera
			ticket.append(MatricialPrinter.pad(myPrefs.companyName, 0, 48))
			ticket.append("\n")
			ticket.append(MatricialPrinter.pad(myPrefs.companyTaxId, 0, 48))
			ticket.append("\n")
			ticket.append(MatricialPrinter.pad(myPrefs.companyAddress, 0, 48))
			ticket.append("\n")
			ticket.append(
				MatricialPrinter.pad(
					context.getString(R.string.ticket_label_telefono).uppercase(Locale.getDefault()) + ": " + myPrefs.companyPhone1,
					0, 48
				)
			)
			ticket.append("\n")
			ticket.append(MatricialPrinter.pad("${myPrefs.companyTown} (${myPrefs.companyProvince})", 0, 48))
			ticket.append("\n\n")
			val du = "${context.getString(R.string.label_parte_trabajo).uppercase(Locale.getDefault())}: ${servicioParte.unit}"
			val f = context.getString(R.string.label_fecha).uppercase(Locale.getDefault()) + ": " + DateUtils.formatNumericDate(servicioParte.startCalendar, false, true, true)
			// The order number from getValue is printed in the right 24 columns beside the unit
			// label, and only when it is positive.
			val nParte = servicioParte.getValue(db)
			val nOrden = String.format(context.getString(R.string.format_parte_numero_orden), nParte).uppercase(Locale.getDefault())
			// The worker line uses the entry's description, or its name when the description is
			// empty.
			val empleado = db.findEntry(myPrefs.worker1)
			val du_empl = "${context.getString(R.string.label_empleado).uppercase(Locale.getDefault())}: ${if (!empleado.description.isNullOrEmpty()) empleado.description else empleado.name}"
			ticket.append(MatricialPrinter.pad(du, 1, 24))
			if (nParte > 0) ticket.append(MatricialPrinter.pad(nOrden, 2, 24))
			ticket.append("\n")
			ticket.append(MatricialPrinter.pad(f, 1, 48))
			ticket.append("\n")
			ticket.append(MatricialPrinter.pad(du_empl, 1, 48))
			ticket.append("\n\n")
			// customer info
			if (cliente != null) {
				// The client block is printed only when getRecord returns a record. Empty name and
				// brand fall back to placeholders, and empty NIF, address and phone fall back to
				// "-".
				ticket.append(
					MatricialPrinter.pad(
						"${context.getString(R.string.label_cliente).uppercase(Locale.getDefault())}: ${cliente.seq}",
						1, 48
					)
				)
				ticket.append("\n")
				val _name = if (!cliente.label.isNullOrEmpty()) cliente.label else context.getString(R.string.info_sin_nombre)
				val _brand = if (!cliente.type.isNullOrEmpty()) cliente.type else context.getString(R.string.info_sin_marca)
				val _nif = if (!cliente.category.isNullOrEmpty()) cliente.category else "-"
				val _address = if (!cliente.direccion.isNullOrEmpty()) cliente.direccion else "-"
				val _phone = if (!cliente.telefono1.isNullOrEmpty()) cliente.telefono1 else "-"
				val clientePoblacion = if (!cliente.poblacion.isNullOrEmpty()) cliente.poblacion else ""
				val clienteProvincia = if (!cliente.provincia.isNullOrEmpty()) cliente.provincia else ""
				ticket.append(MatricialPrinter.pad(_name, 1, 48))
				ticket.append("\n")
				ticket.append(MatricialPrinter.pad(_brand, 1, 48))
				ticket.append("\n")
				ticket.append(MatricialPrinter.pad(_nif, 1, 48))
				ticket.append("\n")
				ticket.append(MatricialPrinter.pad(_address, 1, 48))
				ticket.append("\n")
				ticket.append(
					MatricialPrinter.pad(
						"${context.getString(R.string.ticket_label_telefono).uppercase(Locale.getDefault())}: ${_phone}",
						1, 48
					)
				)
				ticket.append("\n")
				// With no town, only two blank lines are added. With a town but no province, the
				// town is printed alone. With both, the form is "Town (Province)".
				if (clientePoblacion.isEmpty()) ticket.append("\n\n")
				else if (clienteProvincia.isEmpty()) {
					ticket.append(MatricialPrinter.pad(clientePoblacion, 1, 48))
					ticket.append("\n\n")
				} else {
					ticket.append(
						MatricialPrinter.pad(
							"$clientePoblacion ($clienteProvincia)",
							1, 48
						)
					)
					ticket.append("\n\n")
				}
			}
			// lineas de orden
			val productParts = servicioParte.getProductLines(db)
			val timeParts = servicioParte.getServiceLines(db, false)
			if (productParts.size > 0 || timeParts.size > 0) {
				ticket.append(MatricialPrinter.pad(context.getString(R.string.ticket_label_cantidad), 1, 12))
				ticket.append(MatricialPrinter.pad("  " + context.getString(R.string.ticket_label_concepto), 0, 36))
				ticket.append("\n")
				ticket.append("====== =========================================\n")
				for (x in productParts.indices) {
					val line = productParts[x]
					// Product lines whose total is not above zero are skipped. A null note prints
					// the labour label instead.
					if (line.total > 0.0) {
						ticket.append(MatricialPrinter.pad(line.quantity.toString(), 1, 10))
						ticket.append(MatricialPrinter.pad(" ", 0, 1))
						ticket.append(MatricialPrinter.pad(line.note ?: context.getString(R.string.label_mano_obra), 2, 36))
						ticket.append("\n")
					}
				}
				// Every time line prints its subjectId and title; these are not filtered by total.
				for (x in timeParts.indices) {
					val part = timeParts[x]
					ticket.append(MatricialPrinter.pad(part.subjectId.toString(), 1, 10))
					ticket.append(MatricialPrinter.pad(" ", 0, 1))
					ticket.append(MatricialPrinter.pad(part.title, 2, 36))
					ticket.append("\n")
				}
				ticket.append("\n\n")
			}
			// trabajo realizado
			val realizado = context.getString(R.string.label_trabajo_realizado).uppercase(Locale.getDefault())
			// The work text is framed between two 48-character rules.
			ticket.append(MatricialPrinter.pad(realizado,0, 48))
			ticket.append("\n")
			ticket.append("================================================\n\n")
			// texto del trabajo, carácter a carácter
			var idx = 0
			// An empty unitCode appends no characters.
			while (idx < servicioParte.unitCode.length) {
				// unitCode is copied character by character, with no padding or wrapping.
				ticket.append(servicioParte.unitCode[idx])
				idx++
			}
			// After the loop, idx equals unitCode.length, so this newline is always appended, even
			// for an empty unitCode.
			if (idx >= servicioParte.unitCode.length) {
				ticket.append("\n")
			}
			ticket.append("================================================\n\n")
			// pie
			if (servicioParte.finalTotal > BigDecimal.ZERO.toDouble()) {
				// importes
				ticket.append(MatricialPrinter.pad("${context.getString(R.string.ticket_label_importe_total)}: ", 2, 29))
				// The amount rows print only when finalTotal is above 0.0. Labels take 29 columns
				// and values 19, and both values use decimalTotal decimals.
				ticket.append(MatricialPrinter.pad(NumberFormatter.formatDecimal(NumberFormatter.doubleToBigDecimal(servicioParte.finalTotal), decimalTotal, false), 2, 19))
				ticket.append("\n")
				ticket.append(MatricialPrinter.pad("${context.getString(R.string.ticket_label_importe_cobrado)}: ", 2, 29))
				ticket.append(MatricialPrinter.pad(NumberFormatter.formatDecimal(NumberFormatter.doubleToBigDecimal(servicioParte.fixedAmount), decimalTotal, false), 2, 19))
				ticket.append("\n")
			}
			// observaciones sin espacios en los extremos
			val observaciones = servicioParte.note
			if (!observaciones.isNullOrEmpty()) {
				ticket.append("\n")
				// trim { it <= ' ' } drops leading and trailing spaces and control characters but
				// keeps line breaks inside the text.
				ticket.append(observaciones.trim { it <= ' ' })
				ticket.append("\n")
			}
			// aviso legal sin espacios en los extremos
			val avisoLegalOrdenes = myPrefs.ordersLegalNotice
			if (!avisoLegalOrdenes.isNullOrEmpty()) {
				ticket.append("\n")
				// The legal notice from settings is trimmed the same way and printed after any
				// notes.
				ticket.append(avisoLegalOrdenes.trim { it <= ' ' })
				ticket.append("\n")
			}
			// get result
			val resultado = StringBuilder(toPrintableAscii(ticket.toString()))
			// add blank lines
			if (myPrefs.printerLines > 0) {
				// The newlines are added after filtering, so printerLines blank lines always
				// follow the ticket text.
				val n = myPrefs.printerLines
				for (i in 0 until n) {
					resultado.append("\n")
				}
			}
			// cerrar sesión bd
			db.close()
			// The database is closed only after all queries, since every getter above takes db.
			return resultado.toString()
		}
	}
	/**
	 * Builds the ticket for a Document. Column widths are article 14, quantity 5, price 9,
	 * discount 7 and total 9, plus four separators, which makes 48. Without detail, the article
	 * column widens to 42, so article, space and quantity again fill 48. Totals rows use labelSize
	 * 35 plus labelLength 13.
	 */
	private inner class InvoiceTicket(
		private val context: Context,
		private val documento: Document,
		private val impuestoLineas: List<TaxBreakdownLine>,
		private val detailed: Boolean
	) {
		/**
		 * articleSize and qtySize are var because build may widen articleSize to 42; that change
		 * persists on this instance.
		 */
		private var articleSize = 14
		private var qtySize = 5
		private val priceSize = 9
		private val discountSize = 7
		private val totalSize = 9
		private val labelSize = 35
		private val labelLength = 13
		private val db: DatabaseFacade
		private val prefs: AppSettings
		init {
			this.db = DatabaseFacade.getInstance(context)
			this.prefs = AppSettings.getInstance(context)
		}
		/**
		 * For each non-zero discount percent, prints a row with the percent and the amount. With
		 * showVat, the amount is increased by VAT when the exemption's minGrade is above 0 and by
		 * the surcharge when maxGrade is above 0, each rounded to decimalNumber before adding.
		 * Example: amount 10.00, VAT 21, surcharge 5.2 and 2 decimals give 10.00 + 2.10 + 0.52 =
		 * 12.62.
		 */
		private fun buildDiscounts(context: Context, doc: Document, decimalNumber: Int, showVat: Boolean): String {
			var disc = ""
			if (doc.discountPercent != 0.0f) {
				val bdDiscountAmount = NumberFormatter.doubleToBigDecimal(doc.discountAmount)
				var bdDiscountTotal = bdDiscountAmount
				if (showVat) {
					// A separate handle is opened just for getTaxExemption and closed right after
					// the lookup.
					val dbDescuento = DatabaseFacade.getInstance(context)
					dbDescuento.open()
					val documentTax = doc.getTaxExemption(dbDescuento)
					dbDescuento.close()
					if (documentTax.minGrade > 0f) {
						val percentTax = NumberFormatter.floatToBigDecimal(doc.ivaPercent)
						// The rate is divided by 100 to 10 places, so the product is rounded only
						// once, at setScale.
						val percentCalc = percentTax.divide(NumberFormatter.intToBigDecimal(100), 10, NumberFormatter.roundingMode)
						val taxAmount = bdDiscountAmount.multiply(percentCalc)
						val taxAmountScaled = taxAmount.setScale(decimalNumber, NumberFormatter.roundingMode)
						bdDiscountTotal = bdDiscountTotal.add(taxAmountScaled)
					}
					if (documentTax.maxGrade > 0f) {
						val percentTax = NumberFormatter.floatToBigDecimal(doc.recargoPercent)
						val percentCalc = percentTax.divide(NumberFormatter.intToBigDecimal(100), 10, NumberFormatter.roundingMode)
						val taxAmount = bdDiscountAmount.multiply(percentCalc)
						val taxAmountScaled = taxAmount.setScale(decimalNumber, NumberFormatter.roundingMode)
						bdDiscountTotal = bdDiscountTotal.add(taxAmountScaled)
					}
				} else {
					// Without showVat, the stored discount amount prints unchanged.
					bdDiscountTotal = NumberFormatter.doubleToBigDecimal(doc.discountAmount)
				}
				disc += MatricialPrinter.pad("${context.getString(R.string.ticket_label_dto1)} (${NumberFormatter.formatDecimal(NumberFormatter.floatToBigDecimal(doc.discountPercent), 2, true)}%):", 2, labelSize)
				disc += MatricialPrinter.pad(NumberFormatter.formatDecimal(bdDiscountTotal, decimalNumber, false), 2, labelLength) + "\n"
			}
			// The second discount repeats the same steps with discount2Percent and
			// discount2Amount, and its row uses the same 35 + 13 layout.
			if (doc.discount2Percent != 0.0f) {
				val bdDiscountAmount = NumberFormatter.doubleToBigDecimal(doc.discount2Amount)
				var bdDiscountTotal = bdDiscountAmount
				if (showVat) {
					val dbDescuento = DatabaseFacade.getInstance(context)
					dbDescuento.open()
					val documentTax = doc.getTaxExemption(dbDescuento)
					dbDescuento.close()
					if (documentTax.minGrade > 0f) {
						val percentTax = NumberFormatter.floatToBigDecimal(doc.ivaPercent)
						val percentCalc = percentTax.divide(NumberFormatter.intToBigDecimal(100), 10, NumberFormatter.roundingMode)
						val taxAmount = bdDiscountAmount.multiply(percentCalc)
						val taxAmountScaled = taxAmount.setScale(decimalNumber, NumberFormatter.roundingMode)
						bdDiscountTotal = bdDiscountTotal.add(taxAmountScaled)
					}
					if (documentTax.maxGrade > 0f) {
						val percentTax = NumberFormatter.floatToBigDecimal(doc.recargoPercent)
						val percentCalc = percentTax.divide(NumberFormatter.intToBigDecimal(100), 10, NumberFormatter.roundingMode)
						val taxAmount = bdDiscountAmount.multiply(percentCalc)
						val taxAmountScaled = taxAmount.setScale(decimalNumber, NumberFormatter.roundingMode)
						bdDiscountTotal = bdDiscountTotal.add(taxAmountScaled)
					}
				} else {
					bdDiscountTotal = NumberFormatter.doubleToBigDecimal(doc.discount2Amount)
				}
				disc += MatricialPrinter.pad("${context.getString(R.string.ticket_label_dto2)} (${NumberFormatter.formatDecimal(NumberFormatter.floatToBigDecimal(doc.discount2Percent), 2, true)}%):", 2, labelSize)
				disc += MatricialPrinter.pad(NumberFormatter.formatDecimal(bdDiscountTotal, decimalNumber, false), 2, labelLength) + "\n"
			}
			return disc
		}
		/**
		 * With detailed, prints one row per TaxBreakdownLine entry, showing its average as a euro
		 * amount and its adjusted value. Otherwise prints a single IVA row from the document's
		 * percentage and amount. The caller passes isVatPerArticle as detailed.
		 */
		private fun buildTaxes(context: Context, detailed: Boolean, taxLines: List<TaxBreakdownLine>, doc: Document, decimalNumber: Int): String {
			var taxes = ""
			// With detailed set and an empty taxLines list, no tax row is produced.
			if (detailed) {
				for (i in taxLines.indices) {
					val lines = taxLines[i]
					taxes += MatricialPrinter.pad("${lines.label} (${NumberFormatter.formatDecimal(lines.average,
						decimalNumber, false)}Eu.):", 2, labelSize)
					taxes += MatricialPrinter.pad(NumberFormatter.formatDecimal(lines.adjusted, decimalNumber, false), 2, labelLength)
					taxes += "\n"
				}
			}
			else {
				// The single-rate form shows ivaPercent with 2 decimals and ivaAmount with
				// decimalNumber decimals.
				taxes += MatricialPrinter.pad("${context.getString(R.string.ticket_label_iva)} (${NumberFormatter.formatDecimal(NumberFormatter.floatToBigDecimal(doc.ivaPercent), 2, true)}%):", 2, labelSize)
				taxes += MatricialPrinter.pad(NumberFormatter.formatDecimal(NumberFormatter.doubleToBigDecimal(doc.ivaAmount), decimalNumber, false), 2, labelLength)
				taxes += "\n"
			}
			return taxes
		}
		fun build(): String {
			/** DOCUMENTO **/
			// conectar con BD
			db.open()
			// inicializar información
			val decimalTotal = documento.getPaymentType(db)
			val cliente = documento.getStoredDocument(db)
			// establecer si se activa o no el detalle (columnas) y los totales
			var detail = detailed
			var today = detail
			if (detail && documento.type == 'A') {
				when (prefs.deliveryNotesValued) {
					"no" -> {
						today = false
						detail = false
					}
					"precios" -> {
						today = false
						detail = true
					}
					"cliente" -> {
						when (cliente.valorarPrecios) {
							0 -> {
								today = false
								detail = false
							}
							1 -> {
								today = false
								detail = true
							}
						}
					}
				}
			}
			// crear información
			val ticket = StringBuilder()
			// cabecera empresa
			if (documento.type != 'X') {
				// The company header is skipped for documents of type 'X'.
				ticket.append(MatricialPrinter.pad(prefs.companyName, 0, 48))
				ticket.append("\n")
				ticket.append(MatricialPrinter.pad(prefs.companyTaxId, 0, 48))
				ticket.append("\n")
				ticket.append(MatricialPrinter.pad(prefs.companyAddress, 0, 48))
				ticket.append("\n")
				ticket.append(
					MatricialPrinter.pad(
						"${context.getString(R.string.ticket_label_telefono)}: ${prefs.companyPhone1}",
						0, 48
					)
				)
				ticket.append("\n")
				ticket.append(
					MatricialPrinter.pad(
						"${prefs.companyPostalCode ?: ""} ${prefs.companyTown ?: ""} ${if (prefs.companyProvince != null) "(${prefs.companyProvince})" else ""}",
						0, 48
					)
				)
				ticket.append("\n\n")
			}
			// cabecera
			// tipo + número + fecha
			ticket.append(documento.getTypeLabel(context).uppercase(Locale.getDefault()))
			// A non-empty customNumber is printed instead of formattedCode.
			val numberToShow = if (!documento.customNumber.isNullOrEmpty()) documento.customNumber else documento.formattedCode
			ticket.append(": $numberToShow")
			ticket.append("\n")
			ticket.append("${context.getString(R.string.ticket_label_fecha)}: ${DateUtils.formatNumericDate(documento.date, true, true, true)}")
			ticket.append("\n")
			ticket.append("${context.getString(R.string.ticket_label_comercial)}: ${prefs.representative1}")
			ticket.append("\n\n")
			// info cliente
			ticket.append("${context.getString(R.string.ticket_label_cliente)}: \n")
			ticket.append(if (!cliente.label.isNullOrEmpty()) "${cliente.label}\n" else "")
			ticket.append(if (!cliente.type.isNullOrEmpty()) "${cliente.type}\n" else "")
			ticket.append(if (!cliente.category.isNullOrEmpty())"${cliente.category}\n" else "")
			ticket.append(if (!cliente.direccion.isNullOrEmpty())"${cliente.direccion}\n" else "")
			// With both phones, one line reads "label: phone1 / phone2". With one phone, the label
			// is followed by that number only. With none, no phone line is printed.
			if (!cliente.telefono1.isNullOrEmpty()) {
				ticket.append(context.getString(R.string.ticket_label_telefono))
				ticket.append(": ")
				ticket.append(cliente.telefono1)
				if (cliente.telefono2.isNullOrEmpty()) {
					ticket.append("\n")
				} else {
					ticket.append(" / ")
				}
			}
			if (!cliente.telefono2.isNullOrEmpty()) {
				if (cliente.telefono1.isNullOrEmpty()) {
					ticket.append(context.getString(R.string.ticket_label_telefono))
					ticket.append(": ")
				}
				ticket.append(cliente.telefono2)
				ticket.append("\n")
			}
			// This line is always written, even when postcode, town and province are all empty,
			// and it is followed by three newlines.
			ticket.append(if (!cliente.codigoPostal.isNullOrEmpty()) cliente.codigoPostal else "")
			ticket.append(" ")
			ticket.append(if (!cliente.poblacion.isNullOrEmpty()) cliente.poblacion else "")
			ticket.append(" ")
			ticket.append(if (!cliente.provincia.isNullOrEmpty()) "(${cliente.provincia})" else "")
			ticket.append("\n\n\n")
			// domicilio albarán
			if (documento.warehouseId > 0) {
				// A delivery address line is printed only when warehouseId is positive and
				// findSession returns a record.
				val domicilio = db.findSession(context, cliente.id, documento.warehouseId)
				if (domicilio != null) {
					ticket.append(MatricialPrinter.pad("${context.getString(R.string.ticket_label_domicilio)}: ${domicilio.address}", 1, 48))
					ticket.append("\n\n\n")
				}
			}
			// artículos
			// cabecera
			if (!detail) {
				// Without price columns, the article column takes the width they would have used.
				articleSize = 42
			}
			ticket.append(MatricialPrinter.pad(context.getString(R.string.ticket_label_articulo), 0, articleSize))
			ticket.append(" ")
			ticket.append(MatricialPrinter.pad(context.getString(R.string.ticket_label_cantidad), 0, qtySize))
			ticket.append(" ")
			// mostrar texto detalle
			if (detail) {
				// Headers and "=" underlines match the column widths exactly, so detail rows line
				// up beneath them.
				ticket.append(MatricialPrinter.pad(context.getString(R.string.ticket_label_precio), 0, priceSize))
				ticket.append(" ")
				ticket.append(MatricialPrinter.pad(context.getString(R.string.ticket_label_dto), 0, discountSize))
				ticket.append(" ")
				ticket.append(MatricialPrinter.pad(context.getString(R.string.ticket_label_total), 0, totalSize))
				ticket.append("\n")
				for (i in 0 until articleSize) {
					ticket.append("=")
				}
				ticket.append(" ")
				for (i in 0 until qtySize) {
					ticket.append("=")
				}
				ticket.append(" ")
				for (i in 0 until priceSize) {
					ticket.append("=")
				}
				ticket.append(" ")
				for (i in 0 until discountSize) {
					ticket.append("=")
				}
				ticket.append(" ")
				for (i in 0 until totalSize) {
					ticket.append("=")
				}
			}
			// mostrar texto resumido
			else {
				ticket.append("\n")
				for (i in 0 until articleSize) {
					ticket.append("=")
				}
				ticket.append(" ")
				for (i in 0 until qtySize) {
					ticket.append("=")
				}
			}
			ticket.append("\n")
			// obtiene documentLines
			val documentLines = documento.getLines(db, false)
			// artículos
			for (i in documentLines.indices) {
				// Every document line starts with a blank line.
				ticket.append("\n")
				val docLinea = documentLines[i]
				// línea artículo
				val descArt = if (docLinea.remarks != null) {
					// remarks is used as the description when note is null; it is also printed on
					// its own "- " line below, so it then appears twice.
					docLinea.remarks
				} else {
					""
				}
				// descripcion
				val descripcion = if (docLinea.note != null) {
					docLinea.note
				} else {
					descArt
				}
				ticket.append(MatricialPrinter.pad(descripcion, 1, articleSize))
				ticket.append(" ")
				// cantidad
				ticket.append(MatricialPrinter.pad(NumberFormatter.formatDecimal(NumberFormatter.floatToBigDecimal(docLinea.thirdTerm), prefs.companyQuantityDecimals, true), 2, qtySize))
				// The quantity comes from thirdTerm, formatted with companyQuantityDecimals.
				ticket.append(" ")
				// mostrar texto detalle
				if (detail) {
					// importes
					val fiPrice = NumberFormatter.floatToBigDecimal(docLinea.percentage)
					var bdTaxGross: BigDecimal
					var bdTaxGradeAverage: BigDecimal
					// With docVatTreatment "total", unitPrice and weight print as stored.
					// Otherwise, VAT and surcharge are added per line from ivaRate and reRate.
					// Example: unitPrice 4.00, weight 8.00 and ivaRate 10 print 4.40 and 8.80.
					if (prefs.docVatTreatment == "total") {
						bdTaxGross = NumberFormatter.floatToBigDecimal(docLinea.unitPrice)
						bdTaxGradeAverage = NumberFormatter.doubleToBigDecimal(docLinea.weight)
					}
					else {
						val bdTotal = NumberFormatter.floatToBigDecimal(docLinea.unitPrice)
						val bdGrade = NumberFormatter.doubleToBigDecimal(docLinea.weight)
						// getTaxExemption is read once per line through build's open db.
						val documentTax = documento.getTaxExemption(db)
						if (documentTax.minGrade > 0f) {
							val percentTax = NumberFormatter.floatToBigDecimal(docLinea.ivaRate)
							val taxAmount = bdTotal.multiply(percentTax.divide(NumberFormatter.intToBigDecimal(100), 10, NumberFormatter.roundingMode))
							val gradeTaxAmount = bdGrade.multiply(percentTax.divide(NumberFormatter.intToBigDecimal(100), 10, NumberFormatter.roundingMode))
							val taxAmountScaled = taxAmount.setScale(decimalTotal, NumberFormatter.roundingMode)
							val gradeTaxAmountScaled = gradeTaxAmount.setScale(decimalTotal, NumberFormatter.roundingMode)
							bdTaxGross = bdTotal.add(taxAmountScaled)
							bdTaxGradeAverage = bdGrade.add(gradeTaxAmountScaled)
						} else {
							bdTaxGross = bdTotal
							bdTaxGradeAverage = bdGrade
						}
						// The surcharge is computed from the untaxed bdTotal and bdGrade, so the
						// taxes do not compound. For example, 100 with 10% VAT and 1.4% surcharge
						// gives 100 + 10 + 1.40 = 111.40.
						if (documentTax.maxGrade > 0f) {
							val percentTax = NumberFormatter.floatToBigDecimal(docLinea.reRate)
							val taxAmount = bdTotal.multiply(percentTax.divide(NumberFormatter.intToBigDecimal(100), 10, NumberFormatter.roundingMode))
							val gradeTaxAmount = bdGrade.multiply(percentTax.divide(NumberFormatter.intToBigDecimal(100), 10, NumberFormatter.roundingMode))
							val taxAmountScaled = taxAmount.setScale(decimalTotal, NumberFormatter.roundingMode)
							val gradeTaxAmountScaled = gradeTaxAmount.setScale(decimalTotal, NumberFormatter.roundingMode)
							bdTaxGross = bdTaxGross.add(taxAmountScaled)
							bdTaxGradeAverage = bdTaxGradeAverage.add(gradeTaxAmountScaled)
						}
					}
					// imprimir texto detalle
					ticket.append(MatricialPrinter.pad(NumberFormatter.formatDecimal(bdTaxGross, prefs.companyPriceDecimals, false), 2, priceSize))
					ticket.append(" ")
					ticket.append(MatricialPrinter.pad(NumberFormatter.formatDecimal(fiPrice, 2, true), 2, discountSize))
					ticket.append(" ")
					ticket.append(MatricialPrinter.pad(NumberFormatter.formatDecimal(bdTaxGradeAverage, decimalTotal, false), 2, totalSize))
					ticket.append("\n")
				}
				// imprimir texto resumido
				else ticket.append("\n")
				// artículo descripcion en texto libre
				if (descArt.isNotEmpty()) {
					// Free-text remarks get their own "- " line across all 48 columns.
					ticket.append(MatricialPrinter.pad("- $descArt", 1, 48))
					ticket.append("\n")
				}
				// mostrar código lote (artículos con lote)
				val codLote = docLinea.courseName
				// Lot details print only when the line has a lot code. With isCompanyAutoLot, the
				// code and the date3 expiry come from the line itself. Otherwise, findProduct
				// looks up the lot and prints its own code, and nothing is printed when it returns
				// null. The expiry part is empty when the date is null.
				if (!codLote.isNullOrEmpty()) {
					// información lote de producto (autogenerado)
					if (prefs.isCompanyAutoLot) {
						val expiryDate = docLinea.date3
						val expiryDateLabel = if (expiryDate != null) DateUtils.formatNumericDate(expiryDate, false, true, true) else context.getString(R.string.info_no_valor)
						val expiryDateInfo = if (expiryDate != null) context.getString(R.string.tvDocLoteFechaCadLabel) + ": " + expiryDateLabel else ""
						ticket.append(
							MatricialPrinter.pad(
								"- ${context.getString(R.string.tvDocLoteLabel)}: $codLote $expiryDateInfo",
								1, 48
							)
						)
						ticket.append("\n")
					}
					// información lote de producto (principal)
					else {
						val productCourses = db.findProduct(codLote, docLinea.subjectId)
						if (productCourses != null) {
							val expiryDate = productCourses.expiryDate
							val expiryDateLabel = if (expiryDate != null) DateUtils.formatNumericDate(expiryDate, false, true, true) else context.getString(R.string.info_no_valor)
							val expiryDateInfo = if (expiryDate != null) context.getString(R.string.tvDocLoteFechaCadLabel) + ": " + expiryDateLabel else ""
							ticket.append(
								MatricialPrinter.pad(
									"- ${context.getString(R.string.tvDocLoteLabel)}: ${productCourses.code} $expiryDateInfo",
									1, 48
								)
							)
							ticket.append("\n")
						}
					}
				}
			}
			// total
			ticket.append("\n\n")
			// Totals print only when today is true. Unless docVatTreatment is "total", the
			// discounts (tax included) are followed by the total. With "total", the gross amount,
			// raw discounts, taxable base, tax rows (per article when isVatPerArticle) and total
			// are printed in that order.
			if (today) {
				if (prefs.docVatTreatment != "total") {
					ticket.append(buildDiscounts(context, documento, decimalTotal, true))
					ticket.append(MatricialPrinter.pad("${context.getString(R.string.ticket_label_total)}:", 2, labelSize))
					ticket.append(MatricialPrinter.pad(NumberFormatter.formatDecimal(NumberFormatter.doubleToBigDecimal(documento.totalAmount), decimalTotal, false), 2, labelLength))
					ticket.append("\n\n")
				} else {
					ticket.append(MatricialPrinter.pad("${context.getString(R.string.ticket_label_importe_bruto)}:", 2, labelSize))
					ticket.append(MatricialPrinter.pad(NumberFormatter.formatDecimal(NumberFormatter.doubleToBigDecimal(documento.baseAmount), decimalTotal, false), 2, labelLength))
					ticket.append("\n")
					ticket.append(buildDiscounts(context, documento, decimalTotal, false))
					ticket.append(MatricialPrinter.pad("${context.getString(R.string.ticket_label_base_imponible)}:", 2, labelSize))
					ticket.append(MatricialPrinter.pad(NumberFormatter.formatDecimal(NumberFormatter.doubleToBigDecimal(documento.netBase), decimalTotal, false), 2, labelLength))
					ticket.append("\n")
					ticket.append(buildTaxes(context, prefs.isVatPerArticle, impuestoLineas, documento, decimalTotal))
					ticket.append("\n")
					ticket.append(MatricialPrinter.pad("${context.getString(R.string.ticket_label_total)}:", 2, labelSize))
					ticket.append(MatricialPrinter.pad(NumberFormatter.formatDecimal(NumberFormatter.doubleToBigDecimal(documento.totalAmount), decimalTotal, false), 2, labelLength))
					ticket.append("\n\n\n")
				}
			}
			// determinar cobro de albarán
			val charged = if (documento.paymentAmount != 0.0) ("- " + context.getString(R.string.ticket_label_cobrado) + " -") else ("- " + context.getString(R.string.ticket_label_pendiente_cobro) + " -")
			// The paid or pending mark depends on whether paymentAmount is non-zero, and it prints
			// even when the totals are hidden.
			ticket.append(MatricialPrinter.pad(charged, 0, 48))
			ticket.append("\n\n")
			// firma de cliente (albaranes)
			if (documento.type == 'A') {
				// Delivery notes get a 40-character dotted frame for the client's signature.
				ticket.append(
					MatricialPrinter.pad(
						".......... ${context.getString(R.string.ticket_label_firma_cliente)} ...........",
						0, 48
					)
				)
				ticket.append("\n")
				ticket.append(MatricialPrinter.pad(".                                      .", 0, 48))
				ticket.append("\n")
				ticket.append(MatricialPrinter.pad(".                                      .", 0, 48))
				ticket.append("\n")
				ticket.append(MatricialPrinter.pad(".                                      .", 0, 48))
				ticket.append("\n")
				ticket.append(MatricialPrinter.pad(".                                      .", 0, 48))
				ticket.append("\n")
				ticket.append(MatricialPrinter.pad("........................................", 0, 48))
				ticket.append("\n")
			}
			// get result
			val resultado = StringBuilder(toPrintableAscii(ticket.toString()))
			// add blank lines
			if (prefs.printerLines > 0) {
				// The newlines are added after filtering, so they reach the printer intact; zero
				// adds none.
				val n = prefs.printerLines
				for (i in 0 until n) {
					resultado.append("\n")
				}
			}
			// cerrar sesión bd
			db.close()
			return resultado.toString()
		}
	}
	/**
	 * Sends text to a Bluetooth printer while showing a cancellable progress dialog, then reports
	 * success through a Handler. execute shows the dialog, then launches doInBackground on the IO
	 * dispatcher. notifyResult then runs on Main, even after a cancellation.
	 */
	class PrintTask(
		val activity: Activity,
		private val device: BluetoothDevice,
		private val texto: String,
		private val handler: Handler
	) {
		/**
		 * execute assigns job. doInBackground reads it with !!, so it has to run inside the
		 * coroutine that execute starts.
		 */
		private var job: Job? = null
		/**
		 * Replaced by showProgress; updateProgress and notifyResult always act on the latest
		 * dialog.
		 */
		private var progressDialog = ProgressDialog(activity)

		// envía el texto a la impresora bluetooth; devuelve si se imprimió
		suspend fun doInBackground() : Boolean {
			// no print
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
				// On Android 12 and later, a missing BLUETOOTH_CONNECT permission returns false
				// before any socket is opened, and notifyResult then reports an error.
				return false
			}
			// Both stay null until opened, so the cleanup below closes only what exists.
			var socket: BluetoothSocket? = null
			var outputStream: OutputStream? = null
			try {
				// Only the first service UUID the device reports is used. A null or empty array,
				// or a null entry, ends the attempt with false.
				val uuids = device.uuids
				if (uuids == null || uuids.isEmpty()) {
					return false
				}
				val uuid = uuids[0]
				if (uuid == null || uuid.uuid == null) {
					return false
				}
				// connect blocks until the link is up or throws an IOException, which is caught
				// below.
				socket = device.createRfcommSocketToServiceRecord(uuids[0].uuid)
				socket?.connect()
				// mostrar mensaje en la progress bar (Main Thread)
				withContext(Dispatchers.Main) {
					// The dialog may only be changed on the main thread, while this method runs on
					// IO.
					updateProgress(activity.getString(R.string.dialog_imprimir_bluetooth_iniciate))
				}
				// write stream
				outputStream = socket?.outputStream
				// Splitting on "\n" leaves a final empty element when the text ends with a
				// newline.
				val lines = texto.split("\n").toTypedArray()
				// print iniciate
				withContext(Dispatchers.Main) {
					updateProgress(activity.getString(R.string.dialog_imprimir_bluetooth_mensaje))
				}
				// Empty lines build up separators in retornos, and each run becomes one block just
				// before the next non-empty line. Example: "A\n\nB\n" splits into "A", "", "B", ""
				// and gives the blocks "A⏎", "⏎", "B⏎". Trailing empty lines are dropped.
				val s1 = ArrayList<String>()
				var retornos = StringBuilder()
				for (i in lines.indices) {
					// job is not active
					if (!job!!.isActive) break
					// agrupa las líneas vacías y añade cada línea con su salto
					val line = lines[i]
					if (line.isEmpty()) {
						retornos.append(System.getProperty("line.separator"))
					} else {
						if (retornos.isNotEmpty()) s1.add(retornos.toString())
						s1.add(line + System.getProperty("line.separator"))
						retornos = StringBuilder()
					}
				}
				// add lines (after bottom cut)
				val prefs = AppSettings.getInstance(activity)
				// These blocks are sent after the text and are in addition to any printerLines
				// newlines the builders already appended.
				if (prefs.printerLines > 0) {
					val n = prefs.printerLines
					for (idx in 0 until n) {
						s1.add("\n")
					}
				}
				// print lines
				for (idx in s1.indices) {
					// job is not active
					if (!job!!.isActive) break
					// write current block
					LogReporter.logInfo("PrintMatricialTools", s1[idx])
					// UTF-8 gives one byte per character for the ASCII text the builders return.
					outputStream?.write((s1[idx]).toByteArray(Charsets.UTF_8))
					// The 100 ms pause between blocks is also a suspension point: cancel() makes
					// delay throw CancellationException. Thirty blocks therefore take at least
					// three seconds.
					delay(100)
				}
				// close output stream
				outputStream?.close()
				// close socket
				socket?.close()
				// notify: print complete (Main Thread)
				withContext(Dispatchers.Main) {
					// If the job was cancelled, withContext throws CancellationException instead
					// of running the block. A loop left through break therefore still ends in the
					// catch and returns false.
					updateProgress(activity.getString(R.string.dialog_imprimir_bluetooth_completado))
				}
				// todo correcto
				return true
			}
			catch (e: IOException) {
				// Connect and write failures are logged, and the code falls through to the
				// cleanup.
				e.printStackTrace()
			}
			catch (e: CancellationException) {
				// Catching the cancellation here lets the coroutine carry on to notifyResult
				// instead of ending silently.
				e.printStackTrace()
			}
			// Reached only after an IOException or a cancellation. It closes whatever was opened
			// and reports failure; errors while closing are logged and ignored.
			try {
				// Each close may throw again; any such error is caught as a whole so false is
				// still returned.
				outputStream?.close()
				if (socket != null) {
					socket.close()
				}
			}
			catch (e: Exception) {
				e.printStackTrace()
			}
			return false
		}

		fun execute() {
			// The dialog exists before the coroutine starts, so updateProgress always has one to
			// update.
			showProgress() // UI en Main, antes de lanzar el IO
			// The scope is created here and is not tied to the activity lifecycle; only the
			// dialog's cancel button stops the job.
			job = CoroutineScope(Dispatchers.IO).launch {
				val result = doInBackground()
				// NonCancellable lets the result reach notifyResult even after job.cancel().
				withContext(NonCancellable + Dispatchers.Main) {
					notifyResult(result)
				}
			}
		}

		// informa del resultado al handler
		fun notifyResult(result: Boolean) {
			// cerrar el dialog si sigue abierto
			if (progressDialog.isShowing) {
				// Dismissing can throw when the window is already gone; the error is logged so
				// that the Handler is still notified.
				try {
					progressDialog.dismiss()
				}
				catch (ex: Exception) {
					ex.printStackTrace()
				}
			}
			// crear y enviar un mensaje al handler
			val msg = Message()
			val bundle = Bundle()
			bundle.putString("message", "")
			bundle.putBoolean("error", !result)
			bundle.putBoolean("success", result)
			msg.data = bundle
			handler.sendMessage(msg)
		}
		fun showProgress() {
			// A new dialog per call, so an earlier dismissed dialog is never reused.
			progressDialog = ProgressDialog(activity)
			progressDialog.setTitle(activity.getString(R.string.dialog_imprimir_bluetooth_titulo))
			progressDialog.setMessage(activity.getString(R.string.dialog_imprimir_bluetooth_iniciate))
			progressDialog.isIndeterminate = false
			progressDialog.setCancelable(false)
			// define action on cancel button pressed
			progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.boton_cancelar)) { di: DialogInterface?, i: Int ->
				if (job != null) {
					// job can still be null if the button is pressed before execute has assigned
					// it, hence the check.
					job!!.cancel()
				}
			}
			// show progress
			try {
				// show can fail if the activity window is no longer valid; the failure is logged
				// and printing continues without a dialog.
				progressDialog.show()
			}
			catch (ex: Exception) {
				ex.printStackTrace()
			}
		}
		/**
		 * Must be called on the main thread; doInBackground wraps each call in
		 * withContext(Dispatchers.Main).
		 */
		fun updateProgress(progress: String) {
			progressDialog.setMessage(progress)
		}
	}

	/**
	 * detailed may be overridden inside for delivery notes, according to deliveryNotesValued.
	 */
	fun buildInvoice(
		context: Context,
		documento: Document,
		impuestoLineas: List<TaxBreakdownLine>,
		detailed: Boolean
	): String {
		return InvoiceTicket(context, documento, impuestoLineas, detailed).build()
	}
	/**
	 * Forwards the tax lines and the detail flag unchanged to a new work-order builder.
	 */
	fun buildWorkOrder(
		context: Context,
		servicioParte: ServiceReport,
		impuestoLineas: List<TaxBreakdownLine>,
		detailed: Boolean
	): String {
		return WorkOrderTicket(context, servicioParte, impuestoLineas, detailed).build()
	}
	/**
	 * Lists sales history lines for representative1 between the two dates.
	 */
	fun buildSalesReport(
		context: Context,
		fechaDesde: Calendar,
		fechaHasta: Calendar
	): String {
		return SalesReport(context, fechaDesde, fechaHasta).build()
	}
	/**
	 * Builds the receipt for one completed collection.
	 */
	fun buildCollection(
		context: Context,
		cobroRealizado: CompletedCollection
	): String {
		return CollectionTicket(context, cobroRealizado).build()
	}
	/**
	 * documentSeries and documentFilter restrict every document, collection and incidence query in
	 * the summary.
	 */
	fun buildDailySummary(
		context: Context,
		fechaDesde: Calendar,
		fechaHasta: Calendar,
		documentSeries: Char,
		documentFilter: Int
	): String {
		return DailySummaryReport(context, fechaDesde, fechaHasta, documentSeries, documentFilter).build()
	}

	/**
	 * Lists sales history for representative1, with a heading whenever the price list changes.
	 * Column widths are code 6, description 22, units 5, boxes 3 and amount 8, plus four
	 * separators, which makes 48. The context is used only in init and is not kept.
	 */
	private inner class SalesReport(
		context: Context,
		private val fechaDesde: Calendar,
		private val fechaHasta: Calendar
	) {
		private val descriptionLength = 22
		private val qtyLength = 5
		private val codLength = 6
		private val salTotalLength = 3
		private val totalLength = 8
		private val db: DatabaseFacade
		private val prefs: AppSettings
		private var texto = ""

		init {
			db = DatabaseFacade.getInstance(context)
			prefs = AppSettings.getInstance(context)
		}

		/**
		 * The accented labels written here are reduced to plain ASCII in build's final NFD pass,
		 * so "CÓDIGO" prints as "CODIGO".
		 */
		private fun writeHeader(from: Calendar, to: Calendar) {
			val fromStr = DateUtils.formatNumericDate(from, false, true, true)
			val toStr = DateUtils.formatNumericDate(to, false, true, true)
			// imprimir cabecera del informe
			append(MatricialPrinter.pad(prefs.companyName, 1, 48) + "\n")
			append(MatricialPrinter.pad("INFORME DE VENTAS", 0, 48) + "\n")
			val rep = db.getDetailById(prefs.representative1)
			val repName = if (rep != null) rep.name else ""
			append(MatricialPrinter.pad(
				"REPRESENTANTE: ${prefs.representative1} $repName",
				1, 48
			) + "\n")
			append(MatricialPrinter.pad(
				"DESDE: $fromStr   HASTA: $toStr",
				0, 48
			) + "\n")
			append(MatricialPrinter.pad("CÓDIGO", 0, codLength) + " ")
			append(MatricialPrinter.pad("DENOMINACIÓN", 0, descriptionLength) + " ")
			append(MatricialPrinter.pad(" UND ", 0, qtyLength) + " ")
			append(MatricialPrinter.pad("CAJ", 0, salTotalLength) + " ")
			append(MatricialPrinter.pad("IMPORTE", 0, totalLength) + "\n")
			append(MatricialPrinter.pad("------", 0, codLength) + " ")
			append(MatricialPrinter.pad("-----------------------", 0, descriptionLength) + " ")
			append(MatricialPrinter.pad("-----", 0, qtyLength) + " ")
			append(MatricialPrinter.pad("---", 0, salTotalLength) + " ")
			append(MatricialPrinter.pad("--------", 0, totalLength) + "\n")
		}

		/**
		 * Each append copies the whole accumulated string into a new one.
		 */
		private fun append(what: String) {
			texto += what
		}

		/**
		 * Reads the history inside one database session, writes the header, then one row per line,
		 * then the print timestamp, and finally strips the text to ASCII.
		 */
		fun build(): String {
			db.open()
			// imprimir histórico de ventas
			val _history = db.listHistory(fechaDesde, fechaHasta, prefs.representative1)
			// Starting at 0, a heading prints before the first line unless its priceListId is 0. A
			// new heading prints each time the id differs from the previous line's. Lines that
			// alternate between price lists therefore repeat headings.
			var priceChange = 0
			// initialize and print report header
			writeHeader(fechaDesde, fechaHasta)
			for (idx in _history.indices) {
				val linea = _history[idx]
				// obtiene tariff
				if (priceChange != linea.priceListId) {
					// The heading shows the price list's label followed by its id.
					val tarifa = db.getPriceList(linea.priceListId)
					append(MatricialPrinter.pad("> TARIFA: ${tarifa.label} ${tarifa.id}", 1, 48) + "\n")
					priceChange = linea.priceListId
				}
				// obtiene article
				val articulo = db.getArticle(linea.articuloAutonum)
				// código
				append(MatricialPrinter.pad(linea.code, 1, codLength) + " ")
				// descripción
				append(MatricialPrinter.pad(if (articulo != null) articulo.descripcion else "???", 1, descriptionLength) + ' ')
				// unidades
				append(MatricialPrinter.pad(NumberFormatter.formatDecimal(NumberFormatter.floatToBigDecimal(linea.units), prefs.companyQuantityDecimals, true), 2, qtyLength) + " ")
				// cajas
				append(MatricialPrinter.pad(NumberFormatter.formatDecimal(NumberFormatter.floatToBigDecimal(linea.boxes), prefs.companyQuantityDecimals, true), 2, salTotalLength) + " ")
				// importe bruto - descuento
				val salidas = (linea.grossAmount - linea.discountAmount).toDouble()
				// Net amount, less discountPercent when it is non-zero, as the sales report
				// screen does. The value prints with companyPriceDecimals minus 2 decimals.
				val salidasDescuento: Double = if (linea.discountPercent == 0.0f) {
					// Example: gross 200, discount amount 20 and discountPercent 10 give (200 -
					// 20) * (1 - 10 / 100.0) = 162.
					salidas
				} else {
					salidas * (1 - linea.discountPercent / 100.0)
				}
				// total
				append(MatricialPrinter.pad(
					NumberFormatter.formatDecimal(
						NumberFormatter.doubleToBigDecimal(salidasDescuento),
						prefs.companyPriceDecimals - 2,
						false
					), 2, totalLength
				) + "\n")
			}
			// Imprimido
			val currentFecha = Calendar.getInstance()
			// The newline inside the padded text puts a blank line before the timestamp.
			append(MatricialPrinter.pad(
				"\nImpreso: ${DateUtils.formatNumericDate(currentFecha, true, true, true)}",
				1, 48
			) + "\n")
			// Eliminar acentos y diéresis
			texto += " "
			// NFD plus the non-ASCII filter turns accented letters into their base letters. No
			// printerLines newlines are added to this report.
			texto = Normalizer.normalize(texto, Normalizer.Form.NFD)
			texto = Regex("[^\\p{ASCII}]").replace(texto, "")
			// cerrar sesión bd
			db.close()
			// devolver resultado
			return texto
		}
	}

	companion object
}
